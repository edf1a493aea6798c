/*
 * Copies customer rows into the cusinfo table of a target account set. Each row is inserted or
 * updated, keyed by CorpNo_ and Code_.
 */
package site.obvoro.common.csm.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** 同步到云仓帐套的客户：每批即时写入该帐套，作为其客户（按代码） */
@Component
public class QueueSyncCus {

    public void pushByType(IHandle handle, String targetCorpNo, DataSet data, String type) {
        for (DataRow row : data.records()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "cusinfo");
            query.addWhere().eq("CorpNo_", targetCorpNo).eq("Code_", row.getString("Code_")).build();
            query.open();
            // No match means the code is new in the target, so a record is appended. Otherwise the
            // existing record is overwritten field by field.
            if (query.eof()) {
                query.append();
            } else {
                query.edit();
            }
            row.items().forEach((field, value) -> {
                // UID_ is skipped, so the target row keeps its own UID_ instead of taking the
                // source's.
                if (!"UID_".equals(field)) {
                    query.setValue(field, value);
                }
            });
            // This is set after the copy so that a CorpNo_ field carried in the source row cannot
            // replace the target account set.
            query.setValue("CorpNo_", targetCorpNo);
            query.post();
        }
    }
}
