/*
 * Binds an owner user to a customer of the current account. It updates the row found for that user
 * rather than adding a second one.
 */
package site.obvoro.fpl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;

/** 货主资料（表 owner_info：货主用户 owner_user_code_ 属于客户 cus_code_） */
@Component
@Scope("prototype")
public class SvrOwnerInfo extends CustomService {

    /** 绑定货主用户所属的客户：头 cus_code_、owner_user_code_；已绑定别的客户时改为这个客户 */
    public boolean updateCusCode() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("cus_code_");
        String userCode = headIn.getString("owner_user_code_");
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
        DataValidateException.stopRun("货主用户代码不允许为空！", "".equals(userCode));
        DataValidateException.stopRun(String.format("客户 %s 不存在！", cusCode),
                EntityQuery.findOne(this, CusInfoEntity.class, cusCode).isEmpty());
        // A user code that exists under another account counts as not found.
        boolean isUser = EntityQuery.findOne(this, UserInfoEntity.class, userCode)
                .filter(user -> this.getCorpNo().equals(user.getCorpNo_())).isPresent();
        DataValidateException.stopRun(String.format("用户 %s 不存在！", userCode), !isUser);

        MysqlQuery cdsOwner = new MysqlQuery(this);
        cdsOwner.add("select * from %s", "owner_info");
        // The row is found by user alone, so calling again with another customer moves the user to
        // that customer.
        cdsOwner.addWhere().eq("CorpNo_", this.getCorpNo()).eq("owner_user_code_", userCode).build();
        cdsOwner.open();
        // A first binding writes the key fields; later bindings change only the customer and the
        // update fields.
        if (cdsOwner.eof()) {
            cdsOwner.append();
            cdsOwner.setValue("CorpNo_", this.getCorpNo());
            cdsOwner.setValue("owner_user_code_", userCode);
        } else {
            cdsOwner.edit();
        }
        cdsOwner.setValue("cus_code_", cusCode);
        cdsOwner.setValue("UpdateUser_", this.getUserCode());
        cdsOwner.setValue("UpdateDate_", new Datetime());
        cdsOwner.post();
        return true;
    }
}
