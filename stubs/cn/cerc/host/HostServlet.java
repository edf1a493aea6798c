// Stand-in for the web host's dispatch: "/" lists the @Webform forms, /forms/{Form}[.{method}] runs a form through
// its _call, /services/{Service}.{function} runs a service on a JSON DataSet, {oss.host}/{name} gives a stored
// file (MongoOSS), /webjars/** a published browser library (its webjar; CKEditor 4 also at js/ckeditor/, where the
// pages name it), anything else is a static file.
package cn.cerc.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mongodb.client.gridfs.model.GridFSFile;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.core.Session;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlWriter;

public class HostServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(HostServlet.class);

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        resp.setCharacterEncoding("UTF-8");
        String path = req.getRequestURI();
        try (Session session = new Session()) {
            if ("/".equals(path))
                menu(resp);
            else if (path.startsWith("/forms/"))
                form(path.substring(7), session, req, resp);
            else if (path.startsWith("/services/"))
                service(path.substring(10), session, req, resp);
            else if (path.startsWith(ServerConfig.getProperty("oss.host") + "/"))
                storedFile(java.net.URI.create(path).getPath(), resp);
            else
                file(path, resp);
        } catch (Exception e) {
            log.error(path, e);
            if (!resp.isCommitted()) {
                resp.reset();
                resp.setStatus(500);
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().printf("<!DOCTYPE html><html><body><div class=\"message\">%s</div></body></html>",
                        HtmlWriter.escape(e.getMessage()));
            }
        }
    }

    private void menu(HttpServletResponse resp) throws IOException {
        Map<MenuGroupEnum, Map<String, String>> groups = new TreeMap<>();
        var context = Application.getContext();
        for (String bean : context.getBeanNamesForAnnotation(Webform.class)) {
            Class<?> clazz = context.getType(bean);
            Webform form = clazz.getAnnotation(Webform.class);
            groups.computeIfAbsent(form.group(), k -> new TreeMap<>()).put(clazz.getSimpleName(), form.name());
        }
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>obvoro CRM</title></head><body>");
        groups.forEach((group, forms) -> {
            html.println("<h2>%s</h2><ul>", group.name());
            forms.forEach((form, name) -> html.println("<li><a href=\"/forms/%s\">%s</a></li>", form, HtmlWriter.escape(name)));
            html.println("</ul>");
        });
        html.println("</body></html>");
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().print(html);
    }

    private void form(String name, Session session, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        int dot = name.indexOf('.');
        Object bean = Application.getBean(dot < 0 ? name : name.substring(0, dot));
        if (!(bean instanceof IForm form)) {
            resp.sendError(404, "no form " + name);
            return;
        }
        Permission permission = form.getClass().getAnnotation(Permission.class);
        if (permission != null && !session.hasPermission(permission.value())) {
            resp.sendError(403, "no permission " + permission.value());
            return;
        }
        form.init(session, req, resp);
        String funcId = dot < 0 ? "execute" : name.substring(dot + 1);
        try {
            form.getClass().getMethod(funcId);
        } catch (NoSuchMethodException e) {
            resp.sendError(404, "no page " + name);
            return;
        }
        String result;
        Application.setCurrentForm(form);
        try {
            result = form._call(funcId);
        } finally {
            Application.setCurrentForm(null);
        }
        if (result != null && !resp.isCommitted())
            resp.getWriter().print(result);
    }

    private void service(String name, Session session, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        DataSet dataIn = new DataSet();
        String body = new String(req.getInputStream().readAllBytes(), "UTF-8");
        if (!body.isBlank())
            dataIn.setJson(body);
        ServiceSign result = new ServiceSign(name).call(() -> session, dataIn);
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().print(result.dataOut().json());
    }

    private void storedFile(String path, HttpServletResponse resp) throws IOException {
        GridFSFile file = MongoOSS.find(path);
        if (file == null) {
            resp.sendError(404);
            return;
        }
        String type = getServletContext().getMimeType(path);
        resp.setContentType(type == null ? "application/octet-stream" : type);
        MongoOSS.bucket().downloadToStream(file.getObjectId(), resp.getOutputStream());
    }

    private void file(String path, HttpServletResponse resp) throws IOException {
        String resource = path.startsWith("/webjars/") ? "/META-INF/resources" + path
                : path.startsWith("/js/ckeditor/") ? "/META-INF/resources/webjars/ckeditor4/4.22.1" + path.substring(12)
                : "/static" + path;
        try (InputStream in = path.contains("..") ? null : HostServlet.class.getResourceAsStream(resource)) {
            if (in == null) {
                resp.sendError(404);
                return;
            }
            String type = getServletContext().getMimeType(path);
            resp.setContentType(type == null ? "application/octet-stream" : type);
            in.transferTo(resp.getOutputStream());
        }
    }
}
