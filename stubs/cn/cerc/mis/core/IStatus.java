// Stand-in for the summer framework's service result (cn.cerc.mis.core.IStatus): a state (above 0 is success)
// and a message.
package cn.cerc.mis.core;

public interface IStatus {
    int getState();

    String getMessage();
}
