/*
 * Reads and saves online orders by passing the tranaih head table and tranaib body table to
 * TAppTranBE's shared helpers. Only customer, receiver and card number can change in the head; the
 * body uses the same fields as retail bills.
 */
package site.obvoro.trade.services;

import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 网购订单（表 tranaih、tranaib），由批零模块录入；会员登记后在此更新当前单据的会员与价格 */
@Component
@Scope("prototype")
public class TAppTranAI extends CustomService {
    /**
     * Head columns that modify copies from the input; body columns come from TAppTranBE's
     * BODY_FIELDS.
     */
    private static final String[] HEAD_FIELDS = {"CusCode_", "RecCode_", "CardNo_"};

    /** 下载单据：TBNo_；答单头及单身（依 It_ 排序） */
    @DataValidate(value = "TBNo_", message = "单据编号不允许为空！")
    public boolean download() throws DataValidateException {
        TAppTranBE.downloadBill(this, "tranaih", "tranaib");
        return true;
    }

    /** 保存单据：单头 TBNo_ 及 CusCode_、RecCode_、CardNo_，单身各行依 It_ 更新，无此项次者新增 */
    @DataValidate(value = "TBNo_", message = "单据编号不允许为空！")
    public boolean modify() throws DataValidateException {
        TAppTranBE.modifyBill(this, "tranaih", HEAD_FIELDS, "tranaib");
        return true;
    }
}
