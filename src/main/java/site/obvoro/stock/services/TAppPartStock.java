/*
 * Queries PartInfo and moves parts into categories. SelectProduct and download both build a
 * BuildQuery filtered by corp and add the shared brand, class and search-text conditions from
 * byPart. Both answer all columns ordered by Code_. SelectProduct adds filters for name, spec,
 * non-zero stock and a row limit; download adds an exact code and clears the all-brands choice.
 * UpdateObjType moves a batch of parts into a category under root 1003, inside one transaction.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.ObjectTypeEntity;

/** 商品资料（表 PartInfo） */
@Component
@Scope("prototype")
public class TAppPartStock extends CustomService {
    /** 商品分类的根代码 */
    private static final String ObjPartType = "1003";

    /** 选择商品：品牌 Brand_、类别 Class1_~Class3_、料号品名规格 SearchText_、品名 Desc_、规格 Spec_、库存不为零 Stock_、笔数 MaxRecord_ */
    public boolean SelectProduct() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        byPart(f, headIn, "");
        if (headIn.hasValue("Desc_")) {
            // Desc_ and Spec_ each go through their own byLink on a single column, the same call
            // byPart uses for SearchText_ across three columns.
            f.byLink(new String[]{"Desc_"}, headIn.getString("Desc_"));
        }
        if (headIn.hasValue("Spec_")) {
            f.byLink(new String[]{"Spec_"}, headIn.getString("Spec_"));
        }
        if (headIn.getBoolean("Stock_")) {
            // A raw condition that keeps negative stock and drops only zero.
            f.byParam("Stock_<>0");
        }
        // When MaxRecord_ is 0 or absent, setMaximum is not called here.
        if (headIn.getInt("MaxRecord_") > 0) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select * from %s", "PartInfo");
        f.setOrderText("order by Code_");
        this.dataOut().appendDataSet(f.open());
        return true;
    }

    /** 商品资料：料号 Code_，或品牌 Brand_（所有品牌为不分）、大类 Class1_、料号品名规格 SearchText_ */
    public boolean download() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_")) {
            f.byField("Code_", headIn.getString("Code_"));
        }
        // The all-brands choice is cleared in the input head itself, so hasValue in byPart sees no
        // brand and adds no brand filter.
        if ("所有品牌".equals(headIn.getString("Brand_"))) {
            headIn.setValue("Brand_", "");
        }
        byPart(f, headIn, "");
        f.add("select * from %s", "PartInfo");
        f.setOrderText("order by Code_");
        this.dataOut().appendDataSet(f.open());
        return true;
    }

    /** 商品的查询条件：品牌 Brand_、类别 Class1_~Class3_ 与料号品名规格 SearchText_（商品表的别名 alias） */
    public static void byPart(BuildQuery f, DataRow headIn, String alias) {
        for (String field : new String[]{"Brand_", "Class1_", "Class2_", "Class3_"}) {
            if (headIn.hasValue(field)) {
                f.byField(alias + field, headIn.getString(field));
            }
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{alias + "Code_", alias + "Desc_", alias + "Spec_"}, headIn.getString("SearchText_"));
        }
    }

    /** 将商品移到分类下：头 ObjType_，每行 Code_（料号） */
    public boolean UpdateObjType() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        String objType = dataIn.head().getString("ObjType_");
        DataValidateException.stopRun("分类不能为空！", "".equals(objType));
        // This is a prefix check only; a code under another root, such as 10020001, stops here.
        DataValidateException.stopRun(String.format("分类 %s 不是商品分类！", objType), !objType.startsWith(ObjPartType));
        DataValidateException.stopRun(String.format("分类 %s 不存在！", objType),
                !ObjPartType.equals(objType) && EntityQuery.findOne(this, ObjectTypeEntity.class, objType).isEmpty());
        DataValidateException.stopRun("请先选择商品！", dataIn.size() == 0);
        // Every part is updated in one transaction, so a missing code in any row stops the call
        // before commit and leaves nothing committed.
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn.records()) {
                String code = row.getString("Code_");
                MysqlQuery cdsPart = new MysqlQuery(this);
                cdsPart.add("select * from %s", "PartInfo");
                cdsPart.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
                cdsPart.open();
                DataValidateException.stopRun("商品不存在：" + code, cdsPart.eof());
                cdsPart.edit();
                cdsPart.setValue("ObjType_", objType);
                cdsPart.setValue("UpdateUser_", this.getUserCode());
                cdsPart.setValue("UpdateDate_", new Datetime());
                cdsPart.post();
            }
            tx.commit();
        }
        return true;
    }
}
