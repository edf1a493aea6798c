package site.obvoro.common.mall;

import cn.cerc.mis.client.ServiceSign;

/** The Diaoyou mall's service functions that the forms call (served by the mall stand-in in stubs/). */
public class DiaoyouServices {

    public static class SvrCollect {
        public static final ServiceSign loadIntegral = new ServiceSign("SvrCollect.loadIntegral");
    }
}
