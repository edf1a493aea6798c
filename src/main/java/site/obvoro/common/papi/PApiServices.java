package site.obvoro.common.papi;

import cn.cerc.mis.client.ServiceSign;

/** The public API service functions that the forms call. */
public class PApiServices {
    public static class SvrGeocode {
        public static final ServiceSign execute = new ServiceSign("SvrGeocode.execute");
    }
}
