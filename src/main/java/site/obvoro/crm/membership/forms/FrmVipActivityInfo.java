/*
 * Runs the back-office pages for member activities: a searchable list, an entry form for new
 * activities, a detail page for editing one activity, and two actions that audit or push it. Every
 * page and action goes through CrmServices.SvrVipActivityInfo, and the push also calls
 * DiaoyouServices. Status messages reach the next page through per-user MemoryBuffer entries.
 * Saving a new activity writes its message into the list page's buffer, then redirects there.
 * audit and push write into the buffer named "FrmVipActivityInfo.modify" and redirect without an
 * id. The detail page therefore relies on getValue supplying the id already kept in that buffer.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.ActivityStatus;
import site.obvoro.common.mall.DiaoyouServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a fresh instance each time the bean is requested, so
 * per-request state held by the form is not shared between users.
 */
@Webform(module = "Crm", name = "会员活动管理", group = MenuGroupEnum.定制菜单)
@Component
@Permission("users")
@Scope("prototype")
public class FrmVipActivityInfo extends CustomForm {

    /**
     * 列表
     */
    public IPage execute() {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);

        // 创建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 创建说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("活动管理");
        section1.addLine("1、主办方在系统发布活动自动同步到钓友商城");
        section1.addLine("2、钓友在参加完活动以后打开钓友投稿活动照片");
        section1.addLine("3、主办方在可以针对每个活动进行审核和发放奖品和积分");

        // 添加页脚
        jspPage.getFooter().addButton("增加", "FrmVipActivityInfo.append");

        // The buffer is keyed by user code and this form's name, so each user keeps their own
        // search values and pending "msg". try-with-resources closes it before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo")) {
            // The search's current row holds the status filter and search text once readAll has
            // run. That row is passed unchanged as the query to the search service.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipActivityInfo");
            // 活动状态
            new OptionField(search, "活动状态", "status_")
                    .put("", "全部状态").copyValues(ActivityStatus.values());
            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 获取活动数据
            ServiceSign svr = CrmServices.SvrVipActivityInfo.search.callLocal(this, search.current());
            // On failure the page returns with only the service message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 创建表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 创建列
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "活动标题", "title_", 12);
            col1.createText((row, html) -> {
                // All carriage returns, line feeds and whitespace are stripped before measuring,
                // then the text is cut to 12 characters. For example, a 20-character title prints
                // its first 12 characters followed by ". . .", while an 8-character title prints
                // unchanged.
                String title = row.getString("title_").replaceAll("\\r|\\n|\\s", "");
                if (title.length() > 12)
                    title = title.substring(0, 12) + ". . .";
                html.print(title);
            });
            StringField col2 = new StringField(grid, "活动内容", "content_", 12);
            col2.createText((row, html) -> {
                String content = row.getString("content_").replaceAll("\\r|\\n|\\s", "");
                if (content.length() > 12)
                    content = content.substring(0, 12) + ". . .";
                html.print(content);
            });
            StringField col3 = new StringField(grid, "开始时间", "start_time_", 6);
            col3.setAlign("center");
            StringField col4 = new StringField(grid, "结束时间", "end_time_", 6);
            col4.setAlign("center");
            StringField col5 = new StringField(grid, "奖励积分", "integral_", 3);
            StringField col6 = new StringField(grid, "负责人", "leader_", 3);
            StringField col7 = new StringField(grid, "活动状态", "status_", 3);
            col7.setAlign("center");
            // The stored status is an enum ordinal. It is used as an index into
            // ActivityStatus.values(), so status 0 prints the name of the first constant.
            col7.createText((row, html) -> {
                int status = row.getInt("status_");
                String value = ActivityStatus.values()[status].name();
                html.print(value);
            });
            BooleanField col8 = new BooleanField(grid, "审核否", "final_", 3);
            StringField col9 = new StringField(grid, "活动备注", "remark_", 12);
            col9.createText((row, html) -> {
                String remark = row.getString("remark_").replaceAll("\\r|\\n|\\s", "");
                if (remark.length() > 12)
                    remark = remark.substring(0, 12) + ". . .";
                html.print(remark);
            });
            StringField col10 = new StringField(grid, "参与人数", "number_", 3);
            col10.setAlign("center");
            col10.createUrl((row, url) -> {
                int number = row.getInt("number_");
                String id = row.getString("UID_");
                // A link to the registry list is set only when at least one member has joined.
                // With a count of zero no site is set.
                if (number > 0) {
                    url.setSite("FrmVipActivityRegistry")
                            .putParam("activityId", id);
                }

            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row's edit link passes its UID_ as "id", which modify reads through its buffer.
            opera.createUrl((row, url) -> {
                url.setSite("FrmVipActivityInfo.modify");
                url.putParam("id", row.getString("UID_"));
            });
            // On phones the columns are regrouped into six stacked lines per record. Other clients
            // keep the grid's default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            // 显示服务端返回消息
            String msg = jspPage.getValue(buff, "msg");
            // The message was left by append after a successful save. It is shown once and then
            // blanked, so reloading the list does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 新增活动
     */
    public IPage append() {
        setName("新增活动");
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 集成富文本编辑器
        jspPage.addScriptFile("js/ckeditor/ckeditor.js");
        // CKEditor replaces the "content_" textarea. The 100 ms timeout then widens the generated
        // "cke_content_" container once the editor has built it.
        jspPage.addScriptCode((html) -> {
            html.println("CKEDITOR.replace('content_');");
            html.println("widthStyle('content_');");
            // 设置定时任务延后触发，保障组件完成加载
            html.println("setTimeout(() => {$('#cke_content_').css('width', '100%');}, 100);");
        });
        // 菜单
        header.addLeftMenu("FrmVipActivityInfo", "会员活动管理");
        header.setPageTitle("新增活动");
        // 创建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("1、点击“保存”按钮，活动会进入到待开始状态");
        section.addLine("2、可以随时编辑内容，确认无误后再发布活动");
        section.addLine("3、奖励积分投稿时的默认积分，即会员只要参与活动投稿即可赠送积分，允许在投稿时对优秀的参与者修改积分");
        // Field values come from jspPage.getValue with this buffer, so text the user entered is
        // shown again if the save fails and the page is rebuilt.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo.append")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmVipActivityInfo.append");
            form.setId("form2");
            String start_time = jspPage.getValue(buff, "start_time_");
            form.current().setValue("start_time_", start_time);
            new DateField(form, "开始时间", "start_time_").setPlaceholder("请输入活动开始时间");
            String end_time = jspPage.getValue(buff, "end_time_");
            form.current().setValue("end_time_", end_time);
            new DateField(form, "截止时间", "end_time_").setPlaceholder("请输入活动结束时间，超过截止时间钓友不能投稿");
            String code = jspPage.getValue(buff, "code_");
            form.current().setValue("code_", code);
            new StringField(form, "活动代码", "code_").setPlaceholder("请输入活动代码（选填）");
            String title = jspPage.getValue(buff, "title_");
            form.current().setValue("title_", title);
            new StringField(form, "活动标题", "title_").setPlaceholder("请输入活动标题");
            String integral = jspPage.getValue(buff, "integral_");
            form.current().setValue("integral_", integral);
            new StringField(form, "奖励积分", "integral_").setPlaceholder("请输入参与奖励积分");
            String leader = jspPage.getValue(buff, "leader_");
            form.current().setValue("leader_", leader);
            new StringField(form, "负责人", "leader_").setPlaceholder("请输入活动负责人");
            String remark = jspPage.getValue(buff, "remark_");
            form.current().setValue("remark_", remark);
            new StringField(form, "活动备注", "remark_").setPlaceholder("请输入活动备注");
            String content = jspPage.getValue(buff, "content_");
            form.current().setValue("content_", content);
            new TextAreaField(form, "活动内容", "content_").setRows(8).setPlaceholder("请输入活动内容");
            // 添加页脚
            jspPage.getFooter().addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));
            String opera = getRequest().getParameter("opera");
            // Without "opera=save" the method only renders the form. The same values read for
            // display are the ones copied into the service request, so display and submission stay
            // in step.
            if ("save".equals(opera)) {
                // No status_ is sent on creation; per the help text the new activity starts in the
                // pending state.
                DataRow headIn = new DataRow();
                headIn.setValue("code_", code);
                headIn.setValue("title_", title);
                headIn.setValue("content_", content);
                headIn.setValue("leader_", leader);
                headIn.setValue("integral_", integral);
                headIn.setValue("start_time_", start_time);
                headIn.setValue("end_time_", end_time);
                headIn.setValue("remark_", remark);
                ServiceSign svr = CrmServices.SvrVipActivityInfo.append.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // 上传成功后清空缓存
                buff.clear();
                // The message goes into the list page's buffer, the one execute reads. The
                // redirect then shows it there once.
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo")) {
                    // 记录提示消息并跳转到列表页面
                    buff1.setValue("msg", "活动发布成功");
                    return new RedirectPage(this, "FrmVipActivityInfo");
                }
            }
            // 显示来自服务端返回的消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 修改活动
     */
    public IPage modify() {
        setName("活动详情");
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 集成富文本编辑器
        jspPage.addScriptFile("js/ckeditor/ckeditor.js");
        jspPage.addScriptCode((html) -> {
            html.println("CKEDITOR.replace('content_');");
            html.println("widthStyle('content_');");
            // 设置定时任务延后触发，保障组件完成加载
            html.println("setTimeout(() => {$('#cke_content_').css('width', '100%');}, 100);");
        });
        header.setPageTitle("活动详情");
        // 创建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、编辑活动内容请确认无误后再发布活动");
        section1.addLine("2、钓友只能看到 已发布且已审核 通过的活动");
        section1.addLine("3、审核通过的活动不允许修改，需要先进行反审核");
        section1.addLine("4、活动审核权限同会员管理权限保持一致");
        // This buffer also receives the messages written by audit and push, which redirect here
        // without any parameters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo.modify")) {
            String activityId = jspPage.getValue(buff, "id");
            // Without an id the page stops early, showing only the error and no form.
            if (Utils.isEmpty(activityId)) {
                jspPage.setMessage("活动id不允许为空");
                return jspPage;
            }
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("会员投稿");
            section2.addUrl()
                    .setName("会员投稿管理")
                    .setSite("FrmVipActivityRegistry")
                    .putParam("activityId", activityId);
            UIGroupBox uiGroupBox = new UIGroupBox(jspPage.getContent());
            uiGroupBox.setId("div1");

            // 获取活动数据
            ServiceSign svr = CrmServices.SvrVipActivityInfo.download.callLocal(this,
                    DataRow.of("UID_", activityId));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataRow row = svr.dataOut().head();
            // The audit flag drives the whole page: the toolbar caption, whether the action reads
            // "审核" or "反审核", whether the push link appears, and whether every field is read-only.
            boolean activityFinal = row.getBoolean("final_");
            // 审核
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption(String.format(
                    "审核状态：%s", activityFinal ? "已审核" : "未审核"));
            String action = activityFinal ? "反审核" : "审核";
            section3.addUrl().setName(action).setSite("FrmVipActivityInfo.audit").putParam("id", activityId);
            // Pushing is offered only for audited activities. push checks this flag again on the
            // server side before sending.
            if (activityFinal) {
                section3.addUrl().setName("推送活动给钓友App").setSite("FrmVipActivityInfo.push").putParam("activityId", activityId);
            }
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmVipActivityInfo.modify");
            form.setId("form2");
            // The form is filled from the downloaded record rather than the buffer, so each visit
            // shows the stored values.
            form.setRecord(row);
            new OptionField(form, "活动状态", "status_").copyValues(ActivityStatus.values()).setReadonly(activityFinal);
            new DateField(form, "开始时间", "start_time_").setPlaceholder("请输入活动开始时间").setReadonly(activityFinal);
            new DateField(form, "截止时间", "end_time_")
                    .setPlaceholder("请输入活动结束时间，超过截止时间钓友不能投稿").setReadonly(activityFinal);
            new StringField(form, "活动代码", "code_").setPlaceholder("请输入活动代码（选填）").setReadonly(activityFinal);
            new StringField(form, "活动标题", "title_").setPlaceholder("请输入活动标题").setReadonly(activityFinal);
            new StringField(form, "奖励积分", "integral_").setPlaceholder("请输入参与奖励积分").setReadonly(activityFinal);
            new StringField(form, "负责人", "leader_").setPlaceholder("请输入活动负责人").setReadonly(activityFinal);
            new StringField(form, "活动备注", "remark_").setPlaceholder("请输入活动备注").setReadonly(activityFinal);
            new TextAreaField(form, "活动内容", "content_").setRows(8).setPlaceholder("请输入活动内容")
                    .setReadonly(activityFinal);
            jspPage.getFooter().addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));

            String opera = getRequest().getParameter("opera");
            // The save sends request parameters directly, not the downloaded row. Any field the
            // browser omits is therefore sent as whatever getParameter returns for a missing name.
            // Unlike append, it also sends status_.
            if ("save".equals(opera)) {
                DataRow headIn = new DataRow();
                headIn.setValue("UID_", activityId);
                headIn.setValue("code_", getRequest().getParameter("code_"));
                headIn.setValue("status_", getRequest().getParameter("status_"));
                headIn.setValue("title_", getRequest().getParameter("title_"));
                headIn.setValue("content_", getRequest().getParameter("content_"));
                headIn.setValue("leader_", getRequest().getParameter("leader_"));
                headIn.setValue("integral_", getRequest().getParameter("integral_"));
                headIn.setValue("start_time_", getRequest().getParameter("start_time_"));
                headIn.setValue("end_time_", getRequest().getParameter("end_time_"));
                headIn.setValue("remark_", getRequest().getParameter("remark_"));
                ServiceSign svr2 = CrmServices.SvrVipActivityInfo.modify.callLocal(this, headIn);
                // On failure the page renders with the service message. The form still shows the
                // downloaded record, not the rejected input.
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }
                // 保存成功后重定向，避免刷新重复提交
                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            // 显示来自服务端返回的消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 活动审核
     */
    public IPage audit() {
        // Messages are written into the detail page's buffer, so the redirect at the end shows
        // them there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo.modify")) {
            String id = getRequest().getParameter("id");
            if (Utils.isEmpty(id)) {
                buff.setValue("msg", "活动id不允许为空");
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            // 审核或反审核活动
            ServiceSign svr = CrmServices.SvrVipActivityInfo.audit.callLocal(this, DataRow.of("UID_", id));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // The same success text is used whether the service audited or reversed the audit.
                buff.setValue("msg", "修改成功");
            }
        }
        return new RedirectPage(this, "FrmVipActivityInfo.modify");
    }

    /**
     * 主动推送活动通知
     */
    public IPage push() {
        // Every outcome, success or any of the rejections below, ends in a redirect to the detail
        // page with its message left in that page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo.modify")) {
            // 校验
            String activityId = getRequest().getParameter("activityId");
            if (Utils.isEmpty(activityId)) {
                buff.setValue("msg", "活动id不允许为空");
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            // The activity is reloaded from the service, so the checks below use stored data
            // rather than anything sent by the browser.
            ServiceSign svr1 = CrmServices.SvrVipActivityInfo.download.callLocal(this, DataRow.of("UID_", activityId));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            DataRow activity = svr1.dataOut().head();
            // 活动标题
            String activityTitle = activity.getString("title_");
            if (Utils.isEmpty(activityTitle)) {
                buff.setValue("msg", "活动标题不允许为空");
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            // 活动截止时间是否过期
            Datetime endTime = activity.getDatetime("end_time_");
            // A positive comparison means the current time is already past end_time_. For example,
            // an activity ending at 18:00 checked at 18:05 is rejected, while one checked at 17:59
            // passes.
            boolean isTimeOut = new Datetime().compareTo(endTime) > 0;
            if (isTimeOut) {
                buff.setValue("msg", "活动已过期，不支持推送");
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            // 活动未发布,则不推送消息
            boolean activityFinal = activity.getBoolean("final_");
            // The check order is: id, download, title, end time, audit flag, then status. The
            // first failing check decides which message the user sees.
            if (!activityFinal) {
                buff.setValue("msg", "活动未发布，不支持推送");
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            // 此状态为已取消
            int status = activity.getInt("status_");
            // Status is compared by ordinal, matching how the list page decodes status_.
            if (ActivityStatus.已取消.ordinal() == status) {
                buff.setValue("msg", "活动已取消，不支持推送");
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            // 推送消息
            DataRow headIn = DataRow.of(
                    "shop_no_", getCorpNo(),
                    "title_", "商家活动",
                    "message_", activityTitle,
                    "activityId_", activityId
            );
            ServiceSign svr2 = DiaoyouServices.ApiUserMessagePush.activity.callLocal(this, headIn);
            if (svr2.isFail()) {
                // Unlike the other failures in this class, this message is read from the
                // ServiceSign itself rather than from its dataOut().
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "推送成功");
            }
        }
        return new RedirectPage(this, "FrmVipActivityInfo.modify");
    }

    /**
     * The function id is handed to the base class's default dispatch, which selects the page
     * method to run.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
