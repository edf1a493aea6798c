/*
 * Gives account subject codes as fixed strings; get ignores the handle and returns a new factory
 * on each call.
 */
package site.obvoro.common.finance.core;

import cn.cerc.db.core.IHandle;

/** 帐套的会计科目：各帐套共用标准科目表，科目代码为常量 */
public class AccBaseFactory {

    public static AccBaseFactory get(IHandle handle) {
        return new AccBaseFactory();
    }

    /** 科目 5100-1030：营业收入-主营业外收入（会员充值赠送金额） */
    public String ACC_5100_1030() {
        return "5100-1030";
    }
}
