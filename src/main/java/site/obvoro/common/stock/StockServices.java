package site.obvoro.common.stock;

import cn.cerc.mis.client.ServiceSign;

/** The stock service functions that the forms call. */
public class StockServices {
    public static class TAppPartStock {
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign UpdateObjType = new ServiceSign("TAppPartStock.UpdateObjType");
    }
}
