// Stand-in for the summer framework's page result (cn.cerc.mis.core.IPage): writes itself to the response.
package cn.cerc.mis.core;

public interface IPage {
    String execute() throws Exception;
}
