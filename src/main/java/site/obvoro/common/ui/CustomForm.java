/*
 * Base class for forms. init stores the session, request and response, and the getters hand them
 * out. _call passes a function name to callDefault, which invokes the matching public no-argument
 * method by reflection and executes any page it returns.
 */
package site.obvoro.common.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.cerc.db.core.Session;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;

/** 本项目表单的基类：所服务的请求、所运行的会话，以及按名称调用页面 */
public abstract class CustomForm implements IForm {
    private Session session;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private String name = "";

    @Override
    public void init(Session session, HttpServletRequest request, HttpServletResponse response) {
        // init must run before the other methods; until then session and request are null, and
        // isSuperUser and isPhone depend on them.
        this.session = session;
        this.request = request;
        this.response = response;
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    public AppClient getClient() {
        // A new AppClient is built from the request on each call.
        return new AppClient(request);
    }

    public boolean isSuperUser() {
        return session.isSuperUser();
    }

    /** 表单的名称，页面未设标题时作为其标题 */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isPhone() {
        return getClient().isPhone();
    }

    public abstract IPage execute() throws Exception;

    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }

    /** 执行该名称的公开方法（手机上执行其 {name}_phone，若表单有此方法）；其返回的页面自行输出 */
    public String callDefault(String funcId) throws Exception {
        Object result;
        try {
            String phoneId = funcId + "_phone";
            // The phone variant is used only when the client is a phone and some public method has
            // that name. For example, list on a phone with list_phone present runs list_phone.
            boolean phone = isPhone() && Arrays.stream(getClass().getMethods()).anyMatch(m -> m.getName().equals(phoneId));
            // getMethod finds only public no-argument methods; a missing one throws
            // NoSuchMethodException.
            result = getClass().getMethod(phone ? phoneId : funcId).invoke(this);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the method's own exception. A cause
            // that is not an Exception leaves the wrapper to be thrown.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        // A redirect without a form is given this one before it executes.
        if (result instanceof RedirectPage redirect && redirect.getForm() == null) {
            redirect.setForm(this);
        }
        // Results that are not pages, including null, give null.
        return result instanceof IPage ? ((IPage) result).execute() : null;
    }
}
