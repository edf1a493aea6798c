// Stand-in for the summer framework's form: what the web host hands a request to, through _call.
package cn.cerc.mis.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Session;

public interface IForm extends IHandle {
    void init(Session session, HttpServletRequest request, HttpServletResponse response);

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    AppClient getClient();

    String _call(String funcId) throws Exception;
}
