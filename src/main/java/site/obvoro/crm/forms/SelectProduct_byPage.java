/*
 * Builds two product-picking pages for a signed-in user. Each page reads a title, a back link and
 * a target address through a per-user memory buffer, draws a search form, passes the form's values
 * to the stock service's product query, and lists the returned rows in a grid. execute gives each
 * row a "选择" link that opens the target with that row's part and supplier codes. selectPart
 * instead adds checkboxes and a footer button that posts every checked code to the target in one
 * submit. Both pages show a message stored in the buffer once and then clear it.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;

/**
 * Registered as a web form that needs the "users" permission; Spring's prototype scope gives a new
 * instance on each lookup, so the page objects are not shared between requests.
 */
@Webform(module = "my", name = "选择商品", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-11")
public class SelectProduct_byPage extends CustomForm {

    /**
     * Single-choice page: each result row carries its own link, so choosing a product is one click
     * with no form post.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        // The buffer is keyed by user code and this form's name, so each user keeps separate
        // values; try-with-resources closes it after the page is built, including on the early
        // return when the query fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("SelectProduct_byPage"))) {
            // 获取目标页面标题
            String selectTitle = jspPage.getValue(buff, "selectTitle");
            String proirPage = jspPage.getValue(buff, "proirPage");
            String selectTarget = jspPage.getValue(buff, "selectTarget");
            header.setPageTitle(selectTitle);
            header.addLeftMenu(proirPage, "返回");

            // 查询框
            UIFormHorizontal search = jspPage.createSearch(buff);
            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击选择商品品牌");
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            AbstractField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            fdSearchText.setAutofocus(!isPhone());
            new StringField(search, "品名搜索", "Desc_");
            new StringField(search, "规格搜索", "Spec_");
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // Seeds the record limit with 500 before readAll reads the submitted form, so 500 is
            // what is in place before any submitted value is read.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Java's split on an empty string returns one empty element, so Class1_ is set to ""
            // when no class was chosen; "A->B->C" sets Class1_=A, Class2_=B and Class3_=C.
            String[] partClass = fdPartClass.getString().split("->"); // 切割商品类别
            DataRow headIn = search.current();
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // The search row, including the split class levels, is the query's input; the row
            // limit and filters come from this row.
            var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);

            // On failure the page returns with only the service message, and no grid is built.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());

            DataGrid grid = jspPage.createGrid(form, dataOut);

            ItField itField = new ItField(grid);
            StringField col1 = new StringField(grid, "品牌", "Brand_", 6);
            // The image column is added only when the company setting allows it; one shared OSS
            // process object (width 200, quality 80) is applied to every row's image.
            if (CorpConfig.showPartImage(this)) {
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    // Rows with an empty URL print nothing, so the cell stays blank instead of
                    // showing a broken image.
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setProcess(process);
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            StringField col10 = new StringField(grid, "商品料号", "Code_", 6);
            DescSpecField col2 = new DescSpecField(grid, "商品名称", "Code_");
            AbstractField col7 = new StringField(grid, "单位", "Unit_", 3);
            // Both branches bind the same Stock_ field; the option changes only the column label.
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            AbstractField col3;
            if (avaiStockOption) {
                col3 = new DoubleField(grid, "可用库存", "Stock_", 3);
            } else {
                col3 = new DoubleField(grid, "库存量", "Stock_", 3);
            }

            AbstractField col4 = new StringField(grid, "包装单位", "Unit1_", 4);
            AbstractField col5 = new DoubleField(grid, "包装量", "Rate1_", 3);
            AbstractField col8 = null;
            // The location column exists only under this setting, so col8 stays null otherwise.
            if (CorpConfig.showPartDefaultCW(this)) {
                col8 = new StringField(grid, "储位", "DefaultCW_", 3);
            }

            // The link's site is the target taken from the buffer, with partCode and supCode
            // filled from the row being drawn.
            AbstractField col9 = new OperaField(grid).setValue("选择")
                    .createUrl((ds, url) -> url.setSite(selectTarget)
                            .putParam("partCode", ds.getString("Code_"))
                            .putParam("supCode", ds.getString("SupCode_")));

            // The stored message is shown once, and then set to "" so a reload does not show it
            // again.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // On phones the columns are regrouped into stacked lines of one or two fields instead
            // of a single wide row.
            if (isPhone()) {
                grid.addLine().addItem(itField);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col8).setTable(true);
                grid.addLine().addItem(col7, col9).setTable(true);
                grid.addLine().addItem(col10);
            }
        }
        return jspPage;
    }

    /**
     * 多選
     */
    public IPage selectPart() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();

        // Adds a call to the page-side trCheck() function to the page's scripts.
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        // Uses a separate buffer key from execute, so the two pages keep their own title, back
        // link and target.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectProduct_byPage.selectPart")) {
            // 获取目标页面标题
            String selectTitle = jspPage.getValue(buff, "selectTitle");
            String proirPage = jspPage.getValue(buff, "proirPage");
            String selectTarget = jspPage.getValue(buff, "selectTarget");
            header.setPageTitle(selectTitle);
            header.addLeftMenu(proirPage, "返回");

            // 查询框
            UIFormHorizontal search = jspPage.createSearch();
            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击选择商品品牌");
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            AbstractField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            fdSearchText.setAutofocus(!isPhone());
            new StringField(search, "品名搜索", "Desc_");
            new StringField(search, "规格搜索", "Spec_");
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            String[] partClass = fdPartClass.getString().split("->"); // 切割商品类别
            // Fills at most three class levels; for "A->B->C->D" the fourth part D is ignored.
            for (int i = 0; i < partClass.length && i < 3; i++) {
                search.current().setValue("Class" + (i + 1) + "_", partClass[i]);
            }

            var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, search.current());

            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            // The id is set before the footer button is built, because that button's script
            // submits the form by this id.
            form.setId("form2");
            form.setAction(selectTarget);
            DataGrid grid = jspPage.createGrid(form, dataOut);

            StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
            // Each checkbox is named checkBoxName and carries the row's Code_, escaped by htmlAttr
            // because it is placed inside a single-quoted attribute.
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s'/>",
                        htmlAttr(record.getString("Code_")));
            });

            ItField itField = new ItField(grid);
            StringField col1 = new StringField(grid, "品牌", "Brand_", 6);
            if (CorpConfig.showPartImage(this)) {
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setProcess(process);
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            StringField col9 = new StringField(grid, "商品编号", "Code_", 5);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "Code_");
            AbstractField col7 = new StringField(grid, "单位", "Unit_", 3);
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            AbstractField col3;
            if (avaiStockOption) {
                col3 = new DoubleField(grid, "可用库存", "Stock_", 3);
            } else {
                col3 = new DoubleField(grid, "库存量", "Stock_", 3);
            }

            AbstractField col4 = new StringField(grid, "包装单位", "Unit1_", 4);
            AbstractField col5 = new DoubleField(grid, "包装量", "Rate1_", 3);
            AbstractField col8 = null;
            if (CorpConfig.showPartDefaultCW(this)) {
                col8 = new StringField(grid, "储位", "DefaultCW_", 3);
            }

            // The footer's check-all control targets the checkboxes by their shared name.
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("增加", String.format("javascript:submitForm('%s')", form.getId()));

            // Phone layout puts the checkbox, row number and name on the first line so they can be
            // chosen without scrolling sideways.
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, itField, col2);
                grid.addLine().addItem(col1, col8).setTable(true);
                grid.addLine().addItem(col3, col7).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Hands the call straight to CustomForm's default dispatch, which runs the method named by
     * funcId.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes &, <, >, " and ' so a value cannot end the attribute it is placed in; "a'b<c"
     * becomes "a&#39;b&lt;c", and null gives "".
     */
    private static String htmlAttr(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
