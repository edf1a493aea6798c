/*
 * Writes one historys row per call, tagged with the current account, the user and the level's
 * ordinal.
 */
package site.obvoro.mis.other;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** 操作日志（表 historys），按级别 */
public enum HistoryLevel {
    General, Year1;

    public void append(IHandle handle, String log) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "historys");
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("UserCode_", handle.getUserCode());
        // The level is stored as its position, so reordering the constants changes what stored
        // numbers mean.
        query.setValue("Level_", ordinal());
        query.setValue("Log_", log);
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
