// Stand-in for the summer framework's handle (cn.cerc.db.core.IHandle): what a form or service runs as.
package cn.cerc.db.core;

public interface IHandle {
    Session getSession();

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }
}
