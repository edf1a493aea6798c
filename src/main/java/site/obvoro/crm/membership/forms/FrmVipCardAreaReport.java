/*
 * Builds a drill-down report of member counts by region. The main page lists provinces with their
 * counts and shares from a province-level service. Each province link opens getArea2Report, which
 * shows city-level counts for that province, and the count links on either page open getVipCards
 * with an area1 and an optional area2 request parameter. The main page and the city page share one
 * per-user memory buffer named after the form, so their dropdown choices carry over between
 * visits, while the member list keeps its own buffer. On a failed service call, each page returns
 * showing only the service's message.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Crm", name = "会员区域统计", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope("prototype")
public class FrmVipCardAreaReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer key is the user code plus the form name; getArea2Report opens the same key,
        // so values stored by one page are seen by the other.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipCardAreaReport")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipCardAreaReport");
            // 省份下拉
            BaseArea base = Application.getBean(BaseArea.class);
            List<String> area1List = base.getBaseArea("Area1_");
            OptionField fdArea1 = new OptionField(search, "省", "Area1_");
            if (area1List.size() > 0) {
                for (String area : area1List) {
                    // The "请选择" placeholder is stored with an empty key, so choosing it submits an
                    // empty Area1_ rather than the label text.
                    if ("请选择".equals(area)) {
                        fdArea1.put("", area);
                    } else {
                        fdArea1.put(area, area);
                    }
                    // Restores the buffered province as the current selection. If nothing is
                    // buffered, the equals test never matches and the dropdown keeps its default.
                    if (area.equals(buff.getString("Area1_"))) {
                        search.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll runs after every field and button is added, so submitted values are in
            // search.current() before that row is passed to the service below.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("会员区域统计");
            section1.addLine("1、点击“省份”可查看会员市级区域统计");
            section1.addLine("2、点击“会员数量”可查看会员明细");

            //省级区域统计服务
            ServiceSign svr = CrmServices.SvrVipCardAreaReport.getArea1VipCardReport.callLocal(this,
                    search.current());
            // The page is returned at once with the error message, so no totals or grid are built
            // from a failed result.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The overall total comes from the result head, while the per-province counts are the
            // body rows shown in the grid.
            int vipTotal = dataOut.head().getInt("Total_");
            var section = new UISheetHelp(toolbar);
            section.setCaption("会员数量");
            section.addLine(String.format("会员数量: %s", vipTotal));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            var col1 = new StringField(grid, "省级", "Area1_", 3);
            // The province link carries the row's Area1_ as area1. Because the parameter is
            // present on that request, getArea2Report clears the buffered city.
            col1.createUrl((record, url) -> {
                url.setSite("FrmVipCardAreaReport.getArea2Report");
                url.putParam("area1", record.getString("Area1_"));
            });
            var col2 = new StringField(grid, "数量", "num_", 4);
            col2.createUrl((record, url) -> {
                url.setSite("FrmVipCardAreaReport.getVipCards");
                url.putParam("area1", record.getString("Area1_"));
            });
            var col3 = new StringField(grid, "占比", "scale_", 4);

            // On phones, the columns are regrouped into three lines: row number with province,
            // then count, then share. Other clients keep the plain column layout with the widths
            // given above.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage getArea2Report() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("会员市级区域统计");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipCardAreaReport")) {
            String area1 = jspPage.getValue(buff, "area1");
            // 换了省份，清除上次的市级条件
            if (getRequest().getParameter("area1") != null) {
                // This has to happen before createSearch reads the buffer, or the old city would
                // be preselected for the new province.
                buff.setValue("Area2_", "");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipCardAreaReport.getArea2Report");
            // 市下拉
            OptionField fdArea2 = new OptionField(search, "市", "Area2_");
            BaseArea base = Application.getBean(BaseArea.class);
            // The province name itself is the lookup key for its city list.
            List<String> area2List = base.getBaseArea(area1);
            for (String area2 : area2List) {
                if ("请选择".equals(area2)) {
                    fdArea2.put("", area2);
                } else {
                    fdArea2.put(area2, area2);
                }
                if (area2.equals(buff.getString("Area2_"))) {
                    search.current().setValue(fdArea2.getField(), area2);
                }
            }
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            var toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("会员区域统计");
            section1.addLine("1、点击“会员数量”可查看会员明细");

            var section2 = new UISheetHelp(toolbar);
            section2.setCaption("当前区域");
            section2.addLine(String.format("当前区域: %s", area1));
            //查询条件中加入省级区域
            DataRow headIn2 = new DataRow();
            // The search row holds only Area2_, so the province is added separately to build the
            // service input.
            headIn2.copyValues(search.current());
            headIn2.setValue("Area1_", area1);
            //市级区域统计服务
            ServiceSign svr = CrmServices.SvrVipCardAreaReport.getArea2VipCardReport.callLocal(this, headIn2);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            int vipTotal = dataOut.head().getInt("Total_");
            var section = new UISheetHelp(toolbar);
            section.setCaption("会员数量");
            section.addLine(String.format("会员数量: %s", vipTotal));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            var col1 = new StringField(grid, "市级", "Area2_", 6);
            var col2 = new DoubleField(grid, "数量", "num_", 6);
            col2.createUrl((record, url) -> {
                url.setSite("FrmVipCardAreaReport.getVipCards");
                // area1 comes from this page's province rather than from the row, so the member
                // list is filtered by both province and city.
                url.putParam("area1", area1);
                url.putParam("area2", record.getString("Area2_"));
            });
            var col3 = new StringField(grid, "占比", "scale_", 6);
            col3.setAlign("right");

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
        }
        return jspPage;
    }


    public IPage getVipCards() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("会员列表");
        // A separate buffer key keeps this page's search text apart from the region choices of the
        // report pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmVipCardAreaReport.getVipCards")) {

            // Region filters are read straight from the request parameters, not from the buffer.
            String area1 = getRequest().getParameter("area1");
            String area2 = getRequest().getParameter("area2");

            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("会员列表");

            var section2 = new UISheetHelp(toolbar);
            section2.setCaption("当前区域");
            // The label joins whichever parts are present. For example, area1 "A" and area2 "B"
            // give "A B", and area2 alone gives " B" with a leading space.
            String area = "";
            if (!Utils.isEmpty(area1)) {
                area += area1;
            }

            if (!Utils.isEmpty(area2)) {
                area += " " + area2;
            }
            section2.addLine(String.format("当前区域: %s", area));

            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            var headIn = new DataRow();
            headIn.copyValues(search.current());
            // A null parameter adds no condition for that level. The "<未知>" label is sent as an
            // empty value, after the header has already shown the label.
            if (area1 != null) {
                if ("<未知>".equals(area1)) {
                    area1 = "";
                }
                headIn.setValue("Area1_", area1);
            }
            if (area2 != null) {
                if ("<未知>".equals(area2)) {
                    area2 = "";
                }
                headIn.setValue("Area2_", area2);
            }

            ServiceSign svr = CrmServices.SvrVipCardAreaReport.getVipCards.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            var col1 = new StringField(grid, "会员代码", "Code_", 4);
            var col2 = new StringField(grid, "会员名称", "Name_", 6);
            col2.setShortName("");
            var col3 = new StringField(grid, "手机号码", "Phone_", 6);
            var col4 = new StringField(grid, "省", "Area1_", 2);
            var col5 = new StringField(grid, "市", "Area2_", 3);
            var col6 = new StringField(grid, "区", "Area3_", 3);
            var col7 = new StringField(grid, "镇", "Area4_", 4);
            var col8 = new StringField(grid, "详细地址", "Area5_", 12);

            // On phones, the member name leads each record, followed by code and phone, province
            // and city, district, and town with the detailed address.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
        }
        return jspPage;
    }

    @Override
    public String getName() {
        return "会员区域统计";
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids from the links, such as getArea2Report and getVipCards, are dispatched
        // through the default handler.
        return super.callDefault(funcId);
    }
}
