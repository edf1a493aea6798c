// Stand-in for the Diaoyou mall server's HTTP API (the address MimrcMall.getApi gives, /mall/{api} on this host):
// UserClient answers the last login of the member of the POSTed mobile from the small table mall_user_client;
// DiaoyouIntergral the points entries of the member of the POSTed mobile and corpNo (mall_integral_log, the totals
// by SvrCollect.loadIntegral).
package site.obvoro.mall;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.Gson;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Session;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.mall.DiaoyouServices;

public class MallServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        String api = String.valueOf(req.getPathInfo());
        if (!"/UserClient".equals(api) && !"/DiaoyouIntergral".equals(api)) {
            resp.sendError(404);
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        try (Session session = new Session()) {
            if ("/DiaoyouIntergral".equals(api))
                diaoyouIntergral(session, req, answer);
            else
                userClient(session, req, answer);
        }
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().print(new Gson().toJson(answer));
    }

    private static void userClient(Session session, HttpServletRequest req, Map<String, Object> answer) {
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

    /** 会员在本店的积分明细：startDate、endDate（含当天）、mobile、corpNo；data 头 userCode、name、mobile、income、expend、balance，
     * 身 date_、order_sn_、category_（1 使用）、integral_、remark_ */
    private static void diaoyouIntergral(Session session, HttpServletRequest req, Map<String, Object> answer) {
        String start = req.getParameter("startDate"), end = req.getParameter("endDate"), mobile = req.getParameter("mobile");
        String error = Utils.isEmpty(start) ? "起始日期不允许为空" : Utils.isEmpty(end) ? "截止日期不允许为空"
                : start.compareTo(end) > 0 ? "起始日期不能大于截止日期" : "";
        DataSet members = DiaoyouServices.SvrCollect.loadIntegral.callLocal(() -> session,
                DataRow.of("shop_no_", req.getParameter("corpNo"), "SearchText_", mobile)).dataOut();
        if (error.isEmpty() && !members.locate("Mobile_", mobile))
            error = String.format("手机号 %s 不是本店的钓友", mobile);
        answer.put("result", error.isEmpty());
        answer.put("message", error);
        if (!error.isEmpty())
            return;
        MysqlQuery query = new MysqlQuery(() -> session);
        query.add("select create_time_ as date_,order_sn_,category_,integral_,remark_ from %s", "mall_integral_log");
        query.addWhere().eq("shop_no_", req.getParameter("corpNo")).eq("user_code_", members.getString("Code_"))
                .between("create_time_", start, end + " 23:59:59").build();
        query.add("order by create_time_,UID_");
        query.openReadonly();
        DataSet data = new DataSet().appendDataSet(query);
        data.head().copyValues(DataRow.of("userCode", members.getString("Code_"), "name", members.getString("Name_"), "mobile", mobile,
                "income", members.getDouble("integral_income_"), "expend", members.getDouble("integral_expend_"),
                "balance", members.getDouble("integral_balance_")));
        answer.put("data", data.json());
    }
}
