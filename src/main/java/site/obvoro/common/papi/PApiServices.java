/*
 * Holds the ServiceSign a form uses to call execute on SvrGeocode by name.
 */
package site.obvoro.common.papi;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的公共 API 服务 */
public class PApiServices {
    public static class SvrGeocode {
        public static final ServiceSign execute = new ServiceSign("SvrGeocode.execute");
    }
}
