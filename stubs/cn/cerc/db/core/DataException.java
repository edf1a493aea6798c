// Stand-in for the summer framework's data failure (cn.cerc.db.core.DataException).
package cn.cerc.db.core;

public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
