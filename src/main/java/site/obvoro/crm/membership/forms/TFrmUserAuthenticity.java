/*
 * Builds a three-level report of anti-counterfeit code checks. execute lists per-user check counts
 * for the corporation and adds a vipName field. That name comes from the member card whose Phone_
 * matches the user's mobile, or is the mobile itself when none matches. Each count links to
 * getUserDetail, which lists that user's checked codes plus user info. Each code there links to
 * getBarcodeDeatail, which lists every use of one code with its product name and spec. Left-menu
 * entries on the detail pages lead back up the chain, and phone clients get the grid columns
 * regrouped into stacked lines.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;

@Webform(module = "Pdm", name = "商品防伪码验证统计", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmUserAuthenticity extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        var page = new UICustomPage(this);

        var toolbar = page.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("1、点击“验证次数”可查看用户验证明细");

        // The buffer is keyed by user and this form name and is closed on every exit, including
        // the early return below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmUserAuthenticity")) {
            // Only CorpNo_ is passed to the count service.
            var query = CrmServices.SvrUserAuthenticity.getAuthenticityCount.callLocal(this,
                    DataRow.of("CorpNo_", this.getCorpNo()));
            // On failure only the service message is shown; the grid is not built and the buffered
            // msg stays in place.
            if (query.isFail()) {
                page.setMessage(query.dataOut().message());
                return page;
            }
            DataSet dataSet = query.dataOut();
            // Rewinds so the fetch loop visits each record starting from the first.
            dataSet.first();
            while (dataSet.fetch()) {
                String mobile = dataSet.getString("Mobile_");
                String vipName = mobile;
                // 找不到对应会员时，会员名称显示手机号
                VipCardEntity entity = EntityOne.open(this, VipCardEntity.class, head -> head.eq("Phone_", mobile)).get();
                if (entity != null) {
                    vipName = entity.getName_();
                }
                // vipName is a field added here and read by the member name column.
                dataSet.setValue("vipName", vipName);
            }
            // 创建表格对象
            var grid = page.createGrid(page.getContent(), dataSet);
            // 以下列的顺序则为表格的顺序
            ItField it = new ItField(grid);

            // 钓友用户名
            var col1 = new StringField(grid, "钓友用户", "Name_", 2);

            // 会员名称
            var col2 = new StringField(grid, "会员名称", "vipName", 2);

            // 手机号码
            var col3 = new StringField(grid, "手机号码", "Mobile_", 6);

            // 验证次数
            var col4 = new StringField(grid, "验证次数", "countNum", 4);
            // Each count links to the detail page with that row's user_code_, which getUserDetail
            // reads back as the userCode parameter.
            col4.createUrl((rs, url) -> {
                url.setSite( "TFrmUserAuthenticity.getUserDetail");
                url.putParam("userCode", rs.getString("user_code_"));
            });

            // On phones the row number and user name share the first line and each other column
            // gets its own line. Other clients keep one table row in column order.
            if (getClient().isPhone()) {
                // 第一栏
                grid.addLine().addItem(it, col1);
                // 第二栏
                grid.addLine().addItem(col2);
                // 第三栏
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col4);
            }

            var msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                // 清空错误信息
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Second level: the check history of the user named by the userCode request parameter.
     */
    public IPage getUserDetail() throws JsonMappingException, JsonProcessingException, WorkingException {
        setName("用户防伪码验证明细");

        String userCode = this.getRequest().getParameter("userCode");

        var page = new UICustomPage(this);

        var header = page.getHeader();
        // Left-menu link back to the summary page.
        header.addLeftMenu("TFrmUserAuthenticity", "真假防伪码验证统计");
        header.setPageTitle("用户防伪码验证明细");
        // Uses its own buffer key, so its msg is kept apart from the summary's.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmUserAuthenticity.getUserDetail")) {
            var query = CrmServices.SvrUserAuthenticity.getUserAuthenticityDeatail.callLocal(this,
                    DataRow.of("CorpNo_", this.getCorpNo(), "UserCode_", userCode));
            if (query.isFail()) {
                page.setMessage(query.dataOut().message());
                return page;
            }

            DataSet dataSet = query.dataOut();
            // 创建表格对象
            var grid = page.createGrid(page.getContent(), dataSet);
            // 以下列的顺序则为表格的顺序
            ItField it = new ItField(grid);

            // 防伪码
            var col1 = new StringField(grid, "防伪码", "Barcode_", 4);
            col1.createUrl((rs, url) -> {
                url.setSite("TFrmUserAuthenticity.getBarcodeDeatail");
                url.putParam("barcode", rs.getString("Barcode_"));
                // The userCode passed on to the code detail comes from the result head, not from
                // this request, and is the same for every row.
                url.putParam("userCode", dataSet.head().getString("user_code_"));
            });

            // 品名规格
            var col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");

            // 赠送积分
            var col3 = new StringField(grid, "赠送积分", "integral_", 4);

            // 验证时间
            var col4 = new DateTimeField(grid, "验证时间", "create_time_", 4);
            if (getClient().isPhone()) {
                // 第一栏
                grid.addLine().addItem(it, col1);
                // 第二栏
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            // 创建工具栏
            var toolbar = page.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("1、点击“防伪码”可查看防伪码明细");

            DataRow headOut = dataSet.head();
            // The user-info section is added only when the head has user_name_. The member name
            // falls back to the mobile, as in execute.
            if (headOut.hasValue("user_name_")) {
                var section2 = new UISheetHelp(toolbar);
                section2.setCaption("用户信息");
                section2.addLine(String.format("钓友用户：%s", headOut.getString("user_name_")));
                String mobile = headOut.getString("user_mobile_");
                String vipName = mobile;

                VipCardEntity entity = EntityOne.open(this, VipCardEntity.class, head -> head.eq("Phone_", mobile)).get();
                if(entity != null) {
                    vipName = entity.getName_();
                }
                section2.addLine(String.format("会员名称：%s", vipName));
                section2.addLine(String.format("手机号码：%s", mobile));
            }
            var msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                // 清空错误信息
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Third level: every use of one code, with links back to the summary and to the same user's
     * detail.
     */
    public IPage getBarcodeDeatail() throws JsonMappingException, JsonProcessingException {
        setName("防伪码明细");
        String barcode = this.getRequest().getParameter("barcode");
        String userCode = this.getRequest().getParameter("userCode");

        var page = new UICustomPage(this);

        var header = page.getHeader();
        header.addLeftMenu("TFrmUserAuthenticity", "真假防伪码验证统计");
        // userCode from the request goes into this link as received, so the entry returns to that
        // user's list.
        header.addLeftMenu(String.format("TFrmUserAuthenticity.getUserDetail?userCode=%s", userCode), "用户防伪码验证明细");
        header.setPageTitle("防伪码明细");

        // Only Barcode_ is sent, and no buffer is opened here, so no stored msg is shown on this
        // page.
        var query = CrmServices.SvrUserAuthenticity.getBarcodeDeatail.callLocal(this,
                DataRow.of("Barcode_", barcode));
        if (query.isFail()) {
            page.setMessage(query.dataOut().message());
            return page;
        }
        DataSet dataSet = query.dataOut();
        // 创建表格对象
        var grid = page.createGrid(page.getContent(), dataSet);
        // 以下列的顺序则为表格的顺序
        ItField it = new ItField(grid);

        // 防伪码
        var col1 = new StringField(grid, "防伪码", "Barcode_", 4);

        // 第N次使用
        var col2 = new StringField(grid, "第N次使用", "No_", 4);

        // 验证时间
        var col3 = new DateTimeField(grid, "验证时间", "AppDate_", 4);
        if (getClient().isPhone()) {
            // 第一栏
            grid.addLine().addItem(it, col1);
            // 第二栏
            grid.addLine().addItem(col2).setTable(true);
            grid.addLine().addItem(col3).setTable(true);
        }

        // 创建工具栏
        var toolbar = page.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("防伪码明细");

        var section2 = new UISheetHelp(toolbar);
        section2.setCaption("商品信息");
        // Product name and spec are taken from the head of the result.
        section2.addLine(String.format("品名：%s", dataSet.head().getString("Desc_")));
        section2.addLine(String.format("规格：%s", dataSet.head().getString("Spec_")));

        return page;
    }

    /**
     * Delegates function-code calls to the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
