/*
 * Shows a member's points ledger, fetched over HTTP from a remote mall API instead of a local
 * service. execute reads the card code and mobile from the page buffer and builds a date-range
 * search. It then posts the dates, mobile and corporation number to the API and parses the JSON
 * reply. A missing address, an empty reply or a false result ends the method early with only a
 * message. Otherwise the reply's head row fills a summary help section and its rows fill the
 * ledger grid.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.mall.bo.ShopPlatformTieke;
import site.obvoro.common.mall.diaoyou.MimrcMall;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmDiaoyouIntergral extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // 获取页面标题名称
        String name = "钓友";
        if (ShopPlatformTieke.getCorpList(getSession()).contains(getCorpNo()))
            name = "铁科商城";
        String title = name + "积分明细";
        setName(title);

        // 基础数据
        UICustomPage jspPage = new UICustomPage(this);

        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVipCard", "客户会员维护");
        header.addLeftMenu("TFrmVipCard.modify", "修改会员卡");
        header.setPageTitle(title);

        // 工具栏与帮助按钮
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(title);

        // The buffer is keyed by user code and this form's name, so search values are kept per
        // user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDiaoyouIntergral")) {

            // 获取修改页面传递参数
            String vipCode = jspPage.getValue(buff, "code");
            String mobile = jspPage.getValue(buff, "mobile");

            // 创建搜索工具栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmDiaoyouIntergral");

            // The card number is read-only and is written to both the current row and the buffer,
            // so it always shows the card being viewed.
            StringField fdCardNo = new StringField(search, "会员卡号", "CardNo_");
            fdCardNo.setReadonly(true);
            search.current().setValue(fdCardNo.getField(), vipCode);
            search.getBuffer().setValue(fdCardNo.getField(), vipCode);

            DateField fdBeginTime = new DateField(search, "起始日期", "TBDate_From");
            fdBeginTime.setPlaceholder("yyyy-MM-dd");
            fdBeginTime.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            // The start defaults to 1 January of the current year, built as the year plus
            // "-01-01", so year Y gives Y-01-01. The end defaults to the last day of the month.
            // Both are required and must match yyyy-MM-dd.
            search.current().setValue(fdBeginTime.getField(), new Datetime().getYear() + "-01-01");

            DateField fdEndTime = new DateField(search, "截止日期", "TBDate_To");
            fdEndTime.setPlaceholder("yyyy-MM-dd");
            fdEndTime.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            search.current().setValue(fdEndTime.getField(), new Datetime().toMonthEof().getDate());

            // 查询按钮栏
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            //请求API
            Curl curl = new Curl();
            curl.put("startDate", search.current().getString("TBDate_From"));
            curl.put("endDate", search.current().getString("TBDate_To"));
            curl.put("mobile", mobile);
            curl.put("corpNo", getCorpNo());
            // An empty address ends the page with a message and no grid, before any request is
            // sent.
            String hostUrl = MimrcMall.getApi(this, MimrcMall.CMallUrlEnum.DiaoyouIntergral);
            if (Utils.isEmpty(hostUrl)) {
                jspPage.setMessage("帐套异常，获取数据错误");
                return jspPage;
            }
            String response = curl.doPost(hostUrl);
            // An empty reply also ends the page with a message and no grid.
            if (Utils.isEmpty(response)) {
                jspPage.setMessage("远程服务异常");
                return jspPage;
            }

            //解析返回数据
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(response);
            // When the reply's boolean result is false, the remote message text is shown and
            // nothing else is built.
            if (!jsonNode.get("result").asBoolean()) {
                jspPage.setMessage(jsonNode.get("message").asText());
                return jspPage;
            }
            DataSet dataOut = new DataSet();
            if (jsonNode.has("data")) {
                // data is read with Jackson's asText, so it must be a JSON string whose content is
                // itself DataSet JSON. If data is an object node, asText returns an empty string
                // and no rows or summary appear.
                String data = jsonNode.get("data").asText();
                if (!Utils.isEmpty(data)) {
                    //解析数据
                    dataOut.setJson(data);
                    // The head row carries the member summary: user code, name, mobile, and
                    // income, spent and available points.
                    DataRow headOut = dataOut.head();

                    UISheetHelp section2 = new UISheetHelp(toolbar);
                    section2.setCaption(name + "信息");
                    section2.addLine(String.format("用户编号：%s", headOut.getString("userCode")));
                    section2.addLine(String.format("用户名：%s", headOut.getString("name")));
                    section2.addLine(String.format("手机号码：%s", headOut.getString("mobile")));
                    section2.addLine(String.format("收入积分：%s", headOut.getString("income")));
                    section2.addLine(String.format("消费积分：%s", headOut.getString("expend")));
                    section2.addLine(String.format("可用积分：%s", headOut.getString("balance")));
                }
            }

            // 积分明细
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            // 异动时间
            DateTimeField col1 = new DateTimeField(grid, "异动时间", "date_", 6);
            // 异动单号
            StringField col2 = new StringField(grid, "异动单号", "order_sn_", 4);
            // 积分，category_ 为 1 时显示为负数
            DoubleField col3 = new DoubleField(grid, "调整积分", "integral_", 4);
            // A category_ of 1 marks spent points, so a minus sign is prepended; for example,
            // integral_ 12.5 with category_ 1 prints as -12.5. Any other category prints the value
            // as is, formatted with the #.## pattern.
            col3.createText((dataRow, html) -> {
                if (dataRow.getInt("category_") == 1) {
                    html.println("-" + Utils.formatFloat("#.##", dataRow.getDouble("integral_")));
                } else {
                    html.println(Utils.formatFloat("#.##", dataRow.getDouble("integral_")));
                }
            });
            // 备注
            StringField col4 = new StringField(grid, "备注", "remark_", 6);
            // On phones each of the four data columns gets its own line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col1);
                grid.addLine().addItem(col2);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col4);
            }

        }
        return jspPage;
    }

    /**
     * 默认方法
     *
     * @param funcId
     */
    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is passed unchanged to the base class's callDefault.
        return super.callDefault(funcId);
    }
}
