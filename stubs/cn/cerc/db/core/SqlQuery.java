// Stand-in for the summer framework's SQL record set (cn.cerc.db.core.SqlQuery): a record set read by SQL, which
// may be open to read only.
package cn.cerc.db.core;

public abstract class SqlQuery extends DataSet {
    private boolean readonly;

    public boolean isReadonly() {
        return readonly;
    }

    public SqlQuery setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    /** The records as data only: changes are no longer written to the table. */
    public SqlQuery disableStorage() {
        return setReadonly(true);
    }
}
