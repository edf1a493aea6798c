package site.obvoro.common.csm.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The queue of customers sent to a cloud-warehouse corp (table queue_sync_cus): one message a pack. */
@Component
public class QueueSyncCus {

    public void pushByType(IHandle handle, String targetCorpNo, DataSet data, String type) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "queue_sync_cus");
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("TargetCorpNo_", targetCorpNo);
        query.setValue("Type_", type == null ? "" : type);
        query.setValue("Data_", data.json());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
