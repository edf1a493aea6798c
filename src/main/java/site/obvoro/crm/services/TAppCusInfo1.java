/*
 * Adds retail-only behaviour on top of the customer service. Append adds a member card for the new
 * customer inside the same transaction, and relies on the parent to write the customer and fill
 * dataOut's Code_ first. Download adds to each listed customer a count of its cards with Status_
 * below 2.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.CrmServices;

/** 零售客户资料：与客户资料同表（cusinfo），零售客户为 SalesMode_=1 */
@Component
@Scope("prototype")
public class TAppCusInfo1 extends TAppCusInfo {

    /** 新建零售客户，并同时建立一个同名的零售会员（有手机号码时，取客户的地址与其经纬度）；会员建立不了时客户也不建立 */
    @Override
    public boolean Append() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        try (Transaction tx = new Transaction(this)) {
            // A false from the parent returns before commit, so nothing from this call is
            // committed.
            if (!super.Append()) {
                return false;
            }
            if (headIn.hasValue("Mobile_")) {
                // The card takes the new customer's Code_ from dataOut, and its name, phone and
                // areas from the input head. Without Mobile_, no card is made.
                var svr = CrmServices.TAppVipCard.Append.callLocal(this, DataRow.of("CusCode_", this.dataOut().head().getString("Code_"),
                        "Name_", headIn.getString("ShortName_"), "Phone_", headIn.getString("Mobile_"), "Status_", 1,
                        "DisAcountType_", 0, "IntegralRate_", 1, "Exchange_", 100, "Discount_", 1, "Default_", true,
                        "Area1_", headIn.getString("Area1_"), "Area2_", headIn.getString("Area2_"), "Area3_", headIn.getString("Area3_"),
                        "Area4_", headIn.getString("Area4_"), "Area5_", headIn.getString("Area5_")));
                // A failed card call stops here, before commit, so the customer row is not
                // committed either.
                DataValidateException.stopRun(svr.message(), svr.isFail());
            }
            tx.commit();
        }
        return true;
    }

    /** 查询零售客户，并给出各客户使用中的会员数量（CardNum_） */
    @Override
    public boolean Download() {
        super.Download();
        MysqlQuery cdsCard = new MysqlQuery(this);
        cdsCard.add("select CusCode_,count(*) as CardNum_ from %s", "vipcard");
        // Status_ below 2 counts statuses 0 and 1 only: a customer with cards of status 0, 1 and 2
        // gets CardNum_ 2.
        cdsCard.addWhere().eq("CorpNo_", this.getCorpNo()).lt("Status_", 2).build();
        cdsCard.add("group by CusCode_");
        cdsCard.openReadonly();
        DataSet dataOut = this.dataOut();
        for (dataOut.first(); dataOut.fetch();) {
            // A customer with no counted card gets 0 rather than an empty value.
            dataOut.setValue("CardNum_", cdsCard.locate("CusCode_", dataOut.getString("Code_")) ? cdsCard.getInt("CardNum_") : 0);
        }
        // Leaves the cursor on the first row for whoever reads dataOut next.
        dataOut.first();
        return true;
    }
}
