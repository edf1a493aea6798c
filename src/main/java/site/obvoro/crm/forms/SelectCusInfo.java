/*
 * Builds a customer picker page: a search form whose values persist in a per-user buffer, a call
 * to the CRM customer download service, and a list where each row links to the buffered
 * selectTarget page with the chosen customer code. Values the calling page leaves in the buffer
 * (proirPage, selectTitle, salesMode, payForFast, isEntrust, selectTarget, msg) set the title,
 * back button, request filters and link target. Returned rows whose code starts with the category
 * prefix become category links in a group box and are removed from the list; the remaining rows
 * get level and repay code merged in from a second service call. Phones get a card layout and
 * other clients get a grid.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.LinkBothField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "my", name = "选择客户", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
public class SelectCusInfo extends CustomForm {
    /**
     * Serves two purposes: it is the default category option when the request has no ObjType_, and
     * it is the code prefix that marks a returned row as a category rather than a customer.
     */
    private static final String ObjCusType = "1001";

    @Override
    public IPage execute() throws WorkingException, UserNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("TFrmCusInfo").setName("批发客户");
        section.addUrl().setSite("TFrmCusInfo1").setName("零售会员");

        // The buffer is keyed by the user code plus this form's name, so it holds what the caller
        // stored for this user. Try-with-resources closes it once the page is built, after changes
        // such as clearing msg below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "SelectCusInfo"})) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("setFocusSelect('SearchText_');");
            });

            String proirPage = jspPage.getValue(buff, "proirPage");
            header.setPageTitle(jspPage.getValue(buff, "selectTitle"));
            UIFooter footer = jspPage.getFooter();
            footer.addButton("返回", proirPage);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("SelectCusInfo").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // Filter blocks start hidden on phones. On other clients they switch to selectable
            // display and the PC template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // The search row starts with MaxRecord_ at 500. The search box's record limit is bound
            // to that field.
            search.dataRow().setValue("MaxRecord_", 500);
            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
            objTypeMap.put("", "不启用");
            // The category toggle has two options: empty for off, and the requested ObjType_ for
            // on, or 1001 when the parameter is missing or blank. This keeps a drilled-down
            // category selectable. For example, no parameter gives the options "" and "1001".
            String objTypeParam = getRequest().getParameter("ObjType_");
            String newType = ((objTypeParam == null || "".equals(objTypeParam.trim())) ? ObjCusType : objTypeParam);
            objTypeMap.put(newType, "启用");
            search.addBlock(style.getString("客户分类", "ObjType_").toMap(objTypeMap)).display(display);
            // With ShowAllCus on, any salesperson can be chosen into SalesCode_. Otherwise a
            // separate salesCode field is prefilled with the current user.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName("责任业务", "SalesCode_", new String[]{DialogConfig.showsalesmanDialog()}).placeholder("请点击获取责任业务")).display(display);
            } else {
                //只判断自已的，与所有人无关
                search.addBlock(style.getCodeName("责任业务", "salesCode", new String[]{DialogConfig.showsalesmanDialog()})).display(display);
                //某个业务 编号=当前用户编号
                search.buffer().setValue("salesCode", this.getUserCode());
                //某个业务名称 = 当前用户名称
                search.buffer().setValue("salesCode_name", UserList.getName(this.getUserCode()));
            }
            search.addBlock(style.getString("生效状态", "Final_").toMap("", "所有客户").toMap("true", "已生效").toMap("false", "未生效")).display(display);
            search.addBlock(style.getString("取价设置", "OutUPLevel_").toMap("", "所有取价").toMap("0", "出厂价").toMap("1", "批发价").toMap("2", "零售价").toMap("3", "进货价"))
                    .display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            UrlMenu urlParent = null;
            String objType = search.dataRow().getString("ObjType_");
            // The parent category is taken as the code minus its last four characters, so only
            // codes longer than four get a 返回上级 link. For example, 10010002 links back to
            // ObjType_=1001 through updateBuff.
            if (objType != null && !"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName("返回上级");
                urlParent.setUrl(String.format("SelectCusInfo?%s=%s&submit=updateBuff", "ObjType_",
                        objType.substring(0, objType.length() - 4)));
            }
            // headIn starts as a copy of every search field, and the service flags are then
            // layered on top. Customers are always requested with Disable_ false.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("Disable_", false);
            String salesMode = jspPage.getValue(buff, "salesMode");
            // The sales mode is passed on unless it is "-2". PayForFast_ is added only when the
            // previous page name starts with FrmCollectionRegister.
            if (!"-2".equals(salesMode)) {
                headIn.setValue("SalesMode_", salesMode);
                String payForFast = jspPage.getValue(buff, "payForFast");
                if (proirPage.startsWith("FrmCollectionRegister")) {
                    headIn.setValue("PayForFast_", payForFast);
                }
            }
            // Reads whichever salesperson field the form declared, depending on ShowAllCus. An
            // empty value sends no salesperson filter.
            String salesCode = search.dataRow().getString(ShowAllCus.isOn(this) ? "SalesCode_" : "salesCode");
            if (salesCode != null && !"".equals(salesCode)) {
                headIn.setValue("SalesCode_", salesCode);
            }
            String pageno = getRequest().getParameter("pageno");
            String submit = getRequest().getParameter("submit");
            // A submit value or a page number sends the chosen category as a filter. A visit with
            // neither sets CusViewTop_ instead. Only submit=updateBuff, which the category links
            // use, stores the category in the buffer.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                if ("updateBuff".equals(submit)) { // 记住当前的分类
                    buff.setValue("ObjType_", objType);
                }
                headIn.setValue("ObjType_", objType);
            } else { // 首次进入时分类置前
                headIn.setValue("CusViewTop_", true);
            }
            // Final_ is forced to true here, replacing whatever the 生效状态 filter copied into
            // headIn.
            headIn.setValue("Final_", true);
            headIn.setValue("IsEntrust_", buff.getBoolean("isEntrust")); // 委托客户
            headIn.setValue("isCrmSearch", true);

            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
            // On failure only the service message is shown and no list is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 获取所有客户的等级
            DataSet levelCodes = CrmServices.TAppCusInfo.DownloadLevelCode.callLocal(this).dataOut();
            Map<String, DataRow> map = null;
            // When no level rows come back the map stays null, and the merge below is skipped.
            if (!levelCodes.eof()) {
                map = levelCodes.records().stream().collect(Collectors.toMap(item -> item.getString("CusCode_"), item -> item));
            }
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            // Each category row becomes a link that reloads this form with its code and
            // submit=updateBuff, and is then deleted so it is not listed as a customer. Each other
            // row gets Level_ and RepayCode_ from the map, or empty strings when its code has no
            // level row.
            for (dataOut.first(); dataOut.fetch(); ) {
                if (dataOut.getString("Code_").startsWith(ObjCusType)){
                    //行业分类器为 1001 时
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("ShortName_"));
                    url.setUrl(String.format("SelectCusInfo?ObjType_=%s&submit=updateBuff", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }else {
                    if (map!=null){
                        dataOut.setValue("Level_", map.get(dataOut.getString("Code_"))==null?"":map.get(dataOut.getString("Code_")).getString("Level_"));
                        dataOut.setValue("RepayCode_", map.get(dataOut.getString("Code_"))==null?"":map.get(dataOut.getString("Code_")).getString("RepayCode_"));
                    }
                }
            }
            // The parent link is added after the category links, so it comes last in the group
            // box.
            if(urlParent!=null)
                levels.addComponent(urlParent);
            // 指定帐套显示客户全称
            boolean isCustom = ("164003".equals(getCorpNo()) ||
                    "214009".equals(getCorpNo())||"214015".equals(getCorpNo()));
            if (getClient().isPhone()){
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // The loop above left the cursor at the end, so it is reset before the chunk
                // renders the rows.
                dataOut.first();
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                //Block1
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The three corp numbers listed above show the full Name_; all others show
                // ShortName_. The name opens CusInfo for the row's code in a new tab.
                block1.slot1(chunkCommonStyle.getLinkBothField(dataOut, "",
                        isCustom?"Name_":"ShortName_").url(()->{
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("CusInfo");
                    urlRecord.putParam("code", dataOut.getString("Code_"));
                    urlRecord.setTarget("_blank");
                    return urlRecord.getUrl();
                }));
                // selectTarget is read once, but the lambda reads Code_ at render time, so each
                // row links to its own customer. For example, target X and code C give "X?code=C".
                String selectTarget = buff.getString("selectTarget");
                block1.slot2(chunkStyle.getOpera(()->{
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite(String.format("%s?code=%s", selectTarget, dataOut.getString("Code_")));
                    return urlRecord.getUrl();
                }).text("选择"));

                //block2
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowNumber("应收账款", "ARAmount"));
                // OutUPLevel_ is shown as a label by index: 0 出厂价, 1 批发价, 2 零售价, 3 进货价, 4 会员价.
                block2.slot1(chunkStyle.getRowNumber("取价设置", "OutUPLevel_").toList("出厂价", "批发价", "零售价", "进货价", "会员价"));

                //block3
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("地址", "Address_"));
            }else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                new ItField(grid);
                AbstractField opera = new OperaField(grid).setShortName("");
                String selectTarget = buff.getString("selectTarget");
                opera.createText((record, html) -> {
                    String cusCode = record.getString("Code_");
                    // Produces the same selectTarget?code=… link as the phone layout, using the
                    // rendered record's Code_.
                    html.print("<a href=\"%s?code=%s\">选择</a>", selectTarget, cusCode);
                });
                LinkBothField col1 = new LinkBothField(grid, "客户简称",isCustom?"Name_":"ShortName_", "VineCorp_", "Level_",
                        "RepayCode_");
                col1.setShortName("");
                col1.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("CusInfo");
                    urlRecord.putParam("code", record.getString("Code_"));
                    urlRecord.setTarget("_blank");
                });
                // Uses the same five price labels by index as the phone layout.
                RadioField col3 = new RadioField(grid, "取价设置", "OutUPLevel_", 4);
                col3.setAlign("center");
                col3.add(new String[]{"出厂价", "批发价", "零售价", "进货价", "会员价"});
                new DoubleField(grid, "折扣率", "Discount_", 3).setAlign("center");
                new UserField(grid, "主责业务", "SalesCode_", "SalesName_");

                DoubleField col6 = new DoubleField(grid, "应收账款", "ARAmount", 4);
                col6.setAlign("center");
                new StringField(grid, "联系人", "Contact_", 4);
                new StringField(grid, "联系人手机", "Mobile_", 5);
                new StringField(grid, "电话号码", "Tel1_", 5);
                new StringField(grid, "地址", "Address_", 12);
                // Grid rows whose Address_ is an empty string are hidden.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Address_"))));
                jspPage.add("grid", grid);
            }

            // A message in the service result head is shown. A buffered msg set afterwards
            // replaces it.
            if (dataOut.head().exists("message"))
                jspPage.setMessage(dataOut.head().getString("message"));

            // The buffered msg is cleared after it is shown, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Delegates dispatch of funcId to the parent's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
