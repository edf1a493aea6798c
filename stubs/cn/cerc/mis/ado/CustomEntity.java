// Stand-in for the summer framework's entity base (cn.cerc.mis.ado): an entity read through EntityOne or EntityMany
// remembers its row, and post() writes its fields back there; one that keeps who made and changed it (PostHooks)
// stamps itself before its row is written.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public abstract class CustomEntity {
    private transient MysqlQuery query;
    private transient DataRow row;

    void bind(MysqlQuery query, DataRow row) {
        this.query = query;
        this.row = row;
    }

    DataRow row() {
        return row;
    }

    /** The entity's place in the rows it was read with, from 1. */
    public int findRecNo() {
        return query.records().indexOf(row) + 1;
    }

    public void post() {
        query.setRecNo(query.records().indexOf(row) + 1);
        query.edit();
        EntityQuery.save(query, this);
    }

    /** The hooks of an entity that stamps itself before its row is written: new, or changed. */
    public interface PostHooks {
        void onInsertPost(IHandle handle);

        void onUpdatePost(IHandle handle);
    }
}
