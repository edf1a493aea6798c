/*
 * Records a change for the account set's own ERP as one erp_sync row, written only when
 * EnableSyncERP is on.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.options.Options;

/**
 * 上传变更到帐套自有的 ERP（本程序之外）：帐套参数 EnableSyncERP 开启时，每笔变更存于表 erp_sync，
 * 等待 ERP 取用。
 */
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    public void upload(DataSet dataIn, String type, DataSet data) {
        if (!Options.isCorpOn(handle, "EnableSyncERP")) {
            // With the switch off, nothing is written and no query runs.
            return;
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "erp_sync");
        // A maximum of 0 avoids loading existing rows before the single append.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Type_", type);
        // The whole DataSet is stored as its JSON text in one field.
        query.setValue("Data_", data.json());
        // AppUser_ and AppDate_ record who made the change and when.
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
