/*
 * Reads and writes per-customer option values. searchCusOption lists the options of a category,
 * showing the customer's own value where one is stored and the default otherwise. ownerModify
 * stores one value for a customer, inserting the row the first time and updating it after that.
 * Both check the customer first through checkCus.
 */
package site.obvoro.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.crm.services.TAppCusInfo;

/**
 * 对象参数：参数定义在表 obj_option（obj_option_ 对象类别，0 为客户；code_ 参数代码，即显示它的 IObjOption 的
 * bean 名；name_ 参数描述；value_ 默认值），各对象的设定值在表 obj_option_value（obj_code_、code_、value_）
 */
@Component
@Scope("prototype")
public class SvrObjOption extends CustomService {

    /**
     * 客户参数：头 obj_code_（客户代码），可选 obj_option_（对象类别，默认 0 客户）、code_（只查这个参数）；
     * 每个参数答一行 obj_code_、code_、name_、value_（客户的设定值，未设定时为默认值）
     */
    public boolean searchCusOption() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String objCode = headIn.getString("obj_code_");
        checkCus(objCode);

        MysqlQuery cdsOption = new MysqlQuery(this);
        // The customer code is echoed as a constant column so that each row carries it.
        cdsOption.add("select '%s' as obj_code_,o.code_,o.name_,coalesce(v.value_,o.value_) as value_", Utils.safeString(objCode));
        // The left join keeps options the customer has not set, and coalesce then falls back to
        // the default; a stored value of 5 wins over a default of 1.
        cdsOption.add("from %s o left join %s v on v.CorpNo_='%s' and v.obj_code_='%s' and v.code_=o.code_",
                "obj_option", "obj_option_value", Utils.safeString(this.getCorpNo()), Utils.safeString(objCode));
        cdsOption.add("where o.obj_option_=%d", headIn.getInt("obj_option_"));
        // Without code_, every option of the category is returned.
        if (headIn.hasValue("code_")) {
            cdsOption.add("and o.code_='%s'", Utils.safeString(headIn.getString("code_")));
        }
        cdsOption.add("order by o.code_");
        cdsOption.openReadonly();
        this.dataOut().appendDataSet(cdsOption);
        return true;
    }

    /** 修改客户参数：头 obj_code_（客户代码）、code_（参数代码）、value_（新值） */
    public boolean ownerModify() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String objCode = headIn.getString("obj_code_");
        String code = headIn.getString("code_");
        checkCus(objCode);
        DataValidateException.stopRun("参数代码不允许为空！", "".equals(code));

        MysqlQuery cdsOption = new MysqlQuery(this);
        cdsOption.add("select code_ from %s", "obj_option");
        // The code is checked against obj_option across all categories, not only the customer
        // category.
        cdsOption.addWhere().eq("code_", code).build();
        cdsOption.openReadonly();
        DataValidateException.stopRun(String.format("参数 %s 不存在！", code), cdsOption.eof());

        MysqlQuery cdsValue = new MysqlQuery(this);
        cdsValue.add("select * from %s", "obj_option_value");
        cdsValue.addWhere().eq("CorpNo_", this.getCorpNo()).eq("obj_code_", objCode).eq("code_", code).build();
        cdsValue.open();
        // No row for this account, customer and code means a first setting, so the key fields are
        // written only on insert.
        if (cdsValue.eof()) {
            cdsValue.append();
            cdsValue.setValue("CorpNo_", this.getCorpNo());
            cdsValue.setValue("obj_code_", objCode);
            cdsValue.setValue("code_", code);
        } else {
            cdsValue.edit();
        }
        cdsValue.setValue("value_", headIn.getString("value_"));
        cdsValue.setValue("UpdateUser_", this.getUserCode());
        cdsValue.setValue("UpdateDate_", new Datetime());
        cdsValue.post();
        return true;
    }

    /**
     * Passes this service's own empty-code and not-found messages to the shared customer check.
     */
    private void checkCus(String cusCode) throws DataValidateException {
        TAppCusInfo.checkCus(this, cusCode, "客户代码不允许为空！", "客户 %s 不存在！");
    }
}
