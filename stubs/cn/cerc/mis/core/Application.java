// Stand-in for the summer framework's application holder (cn.cerc.mis.core.Application): the Spring context
// that the start class builds, and the bean look-up by class or by simple class name.
package cn.cerc.mis.core;

import java.beans.Introspector;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.IHandle;

public class Application {
    private static ApplicationContext context;

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    /** The form that the web host runs on this thread: a form got here by class shares its session and request. */
    private static final ThreadLocal<IForm> currentForm = new ThreadLocal<>();

    public static void setCurrentForm(IForm form) {
        currentForm.set(form);
    }

    public static <T> T getBean(Class<T> clazz) {
        T bean = context.getBean(clazz);
        IForm form = currentForm.get();
        if (bean instanceof IForm other && form != null)
            other.init(form.getSession(), form.getRequest(), form.getResponse());
        return bean;
    }

    /** The bean of the class; a service bean works under the handle's session. */
    public static <T> T getBean(IHandle handle, Class<T> clazz) {
        return withSession(handle, context.getBean(clazz));
    }

    /** The bean of that name (the class's simple name, decapitalized); a service bean works under the handle's session. */
    public static Object getBean(IHandle handle, String beanName) {
        return withSession(handle, context.getBean(beanName));
    }

    private static <T> T withSession(IHandle handle, T bean) {
        if (bean instanceof CustomService service)
            service.init(handle.getSession(), new cn.cerc.db.core.DataSet());
        return bean;
    }

    /** The bean of the class whose simple name is given (Spring names it after that name), or null. */
    public static Object getBean(String simpleName) {
        String beanName = Introspector.decapitalize(simpleName);
        return context.containsBean(beanName) ? context.getBean(beanName) : null;
    }
}
