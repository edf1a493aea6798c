/*
 * Saves and confirms expense bills of type RB, which lower a customer's receivable. It uses
 * TAppTranAR's bill helpers with the tranfyh and tranfyb tables. The customer is held in
 * DeptCode_, and the amount in OriAmount_ in the bill's currency.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;

/** 费用单（表 tranfyh、tranfyb）：应收减少单 RB，对象 DeptCode_ 为客户 */
@Component
@Scope("prototype")
public class TAppTranFY extends CustomService {
    private static final String[] HEAD_FIELDS = {"DeptCode_", "CardNo_", "SalesCode_", "Currency_", "ExRate_", "AccCode_",
            "AccName_", "OriAmount_", "Remark_", "Final_", "IsBE_"};

    /** 新增费用单（未生效）：单头 TB_（RB）、DeptCode_（客户）、OriAmount_、ExRate_ 等，单身 It_、OriAmount_、Subject_、Remark_、Final_；答单头 TBNo_ */
    @DataValidate(value = "DeptCode_", message = "客户代码不允许为空！")
    public boolean append() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataRow headIn = dataIn.head();
        String cusCode = headIn.getString("DeptCode_");
        // Only TB_ RB is accepted; an empty or different type stops here.
        DataValidateException.stopRun("不支持的单别：" + headIn.getString("TB_"), !TBType.RB.name().equals(headIn.getString("TB_")));
        DataValidateException.stopRun("客户不存在：" + cusCode, EntityQuery.findOne(this, CusInfoEntity.class, cusCode).isEmpty());
        DataValidateException.stopRun("金额必须大于0！", headIn.getDouble("OriAmount_") <= 0);
        String tbNo = TAppTranAR.appendBill(this, dataIn, TBType.RB, "tranfyh", HEAD_FIELDS, "tranfyb",
                new String[]{"It_", "OriAmount_", "Subject_", "Remark_", "Final_"});
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /** 费用单生效：TBNo_、Status_（1 已生效）；本币金额（OriAmount_×ExRate_）记为客户应收减少与会员本期调整 */
    @DataValidate(value = "TBNo_", message = "单据编号不允许为空！")
    public boolean update_status() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsH = TAppTranAR.finalBill(this, this.dataIn().head(), "tranfyh", "费用单");
            // Posts the status change before the tranar row is added, both within this
            // transaction.
            cdsH.post();
            // The amount is converted to local currency and made negative: OriAmount_ 100 at
            // ExRate_ 7 gives -700, which is written to tranar and to the member's AdjAmount_.
            double amount = -cdsH.getDouble("OriAmount_") * cdsH.getDouble("ExRate_");
            TAppTranAR.appendAR(this, cdsH, "DeptCode_", amount, "AdjAmount_", amount);
            tx.commit();
        }
        return true;
    }
}
