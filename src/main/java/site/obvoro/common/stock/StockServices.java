/*
 * Names stock services that forms call. Each ServiceSign's Class.method text selects the method
 * run on TAppPartStock.
 */
package site.obvoro.common.stock;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的库存服务 */
public class StockServices {
    public static class TAppPartStock {
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign UpdateObjType = new ServiceSign("TAppPartStock.UpdateObjType");
    }
}
