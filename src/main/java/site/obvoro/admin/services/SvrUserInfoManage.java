/*
 * Looks up userinfo rows for a batch of user codes sent in the request body. The lookup can target
 * another account set through the head and can be limited to enabled users.
 */
package site.obvoro.admin.services;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 用户资料（表 userinfo） */
@Component
@Scope("prototype")
public class SvrUserInfoManage extends CustomService {

    /** 单身 UserCode_ 的用户（单头 CorpNo_ 帐套，Enabled_ 为 true 时只要启用的）：Code_、Name_、Mobile_ */
    public boolean getUserByUserCodes() {
        DataSet dataIn = this.dataIn();
        // Collects a code from every body row. An empty body returns success with no output and no
        // query.
        List<String> codes = dataIn.records().stream().map(row -> row.getString("UserCode_")).toList();
        if (codes.isEmpty()) {
            return true;
        }
        DataRow headIn = dataIn.head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Name_,Mobile_ from %s", "userinfo");
        // A CorpNo_ in the head replaces the caller's own account set.
        query.addWhere().eq("CorpNo_", headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : this.getCorpNo())
                .in("Code_", codes).build();
        if (headIn.getBoolean("Enabled_")) {
            // Added after build, so it extends the generated where clause.
            query.add("and Enabled_=1");
        }
        this.dataOut().appendDataSet(query.openReadonly());
        return true;
    }
}
