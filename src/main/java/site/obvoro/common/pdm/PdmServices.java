package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/** The product (PDM) service functions that the forms call. */
public class PdmServices {

    public static class SvrImage {
        public static final ServiceSign append = new ServiceSign("SvrImage.append");
        public static final ServiceSign delete = new ServiceSign("SvrImage.delete");
    }
}
