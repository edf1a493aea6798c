/*
 * Looks up the customer's price level and the product's row, both scoped to the current
 * corporation, then answers the product row with GoodUP_ set to the price that level selects.
 * Either lookup finding nothing stops the call with a message naming the missing code.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 销售订单 */
@Component
@Scope("prototype")
public class TAppTranOD extends CustomService {
    /** 商品的各级售价，依客户取价设置 OutUPLevel_（出厂价、批发价、零售价、进货价、会员价）的顺序 */
    private static final String[] UP_FIELDS = {"OutUP_", "OutUP2_", "ListUP_", "InUP_", "VipUP_"};

    /** 商品对客户的售价：Code_（料号）、CusCode_（CWCode_ 仓别不影响售价）；答一行商品资料及 GoodUP_ */
    @DataValidate(value = "Code_", message = "料号不允许为空！")
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空！")
    public boolean SelectProduct() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select OutUPLevel_ from %s", "cusinfo");
        cdsCus.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", headIn.getString("CusCode_")).build();
        cdsCus.openReadonly();
        // Stops here when no customer row matches, so the product query never runs for an unknown
        // customer.
        DataValidateException.stopRun("客户不存在：" + headIn.getString("CusCode_"), cdsCus.eof());
        MysqlQuery cdsPart = new MysqlQuery(this);
        cdsPart.add("select * from %s", "PartInfo");
        cdsPart.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", headIn.getString("Code_")).build();
        cdsPart.openReadonly();
        DataValidateException.stopRun("商品不存在：" + headIn.getString("Code_"), cdsPart.eof());
        // The whole PartInfo row is copied so the caller gets every product field, and setValue on
        // the next line writes GoodUP_ into this newly appended row.
        this.dataOut().append().copyRecord(cdsPart.current());
        // OutUPLevel_ is used directly as an index into UP_FIELDS and is expected to be 0 to 4,
        // e.g. level 0 reads OutUP_ and level 2 reads ListUP_.
        this.dataOut().setValue("GoodUP_", cdsPart.getDouble(UP_FIELDS[cdsCus.getInt("OutUPLevel_")]));
        return true;
    }
}
