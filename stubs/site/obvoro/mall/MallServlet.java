// Stand-in for the Diaoyou mall server's HTTP API (the address MimrcMall.getApi gives, /mall/{api} on this host):
// UserClient answers the last login of the member of the POSTed mobile from the small table mall_user_client.
package site.obvoro.mall;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.Gson;

import cn.cerc.db.core.Session;
import cn.cerc.db.mysql.MysqlQuery;

public class MallServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        if (!"/UserClient".equals(req.getPathInfo())) {
            resp.sendError(404);
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        try (Session session = new Session()) {
            MysqlQuery query = new MysqlQuery(() -> session);
            query.add("select ClientIP_,Country_,Region_,City_,Isp_,LoginTime_ from %s", "mall_user_client");
            query.addWhere().eq("Mobile_", req.getParameter("mobile")).build();
            query.add("order by LoginTime_ desc");
            query.setMaximum(1);
            query.openReadonly();
            answer.put("result", !query.eof());
            answer.put("message", query.eof() ? "no login" : "");
            if (!query.eof())
                answer.put("data", query.json());
        }
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().print(new Gson().toJson(answer));
    }
}
