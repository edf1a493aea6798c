/*
 * Service that maintains a customer's list of allowed and blocked parts in the current company and
 * queries parts for that list. Append and SaveAreaByCus both go through save, differing only in
 * how each row's control flag is chosen and whether an area code is written; Delete removes
 * entries. DownloadAreaDetail lists the current entries, and the two Search_Detail methods list
 * parts from the customer's effective order or return bills so they can be picked. Writes run in
 * one transaction per call, with commit reached only after every row succeeds.
 */
package site.obvoro.crm.services;

import java.util.function.Predicate;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.stock.services.TAppPartStock;

/** 客户商品专卖（表 cusarea）：客户可卖（白名单）或不可卖（黑名单）的商品 */
@Component
@Scope("prototype")
public class TAppCusArea extends CustomService {

    /** 加入黑白名单：单头 CusCode_、Control_（false 黑名单，true 白名单），单身 PartCode_ */
    public boolean Append() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // Every row gets the head's Control_, whatever the row holds, and the area code is written
        // as empty.
        save(dataIn.head().getString("CusCode_"), "", dataIn, row -> dataIn.head().getBoolean("Control_"));
        return true;
    }

    /** 销售历史设为白名单、退货历史设为黑名单：单头 CusCode_、AreaCode_，单身 PartCode_、Control（2 白名单，1 黑名单） */
    public boolean SaveAreaByCus() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        save(dataIn.head().getString("CusCode_"), dataIn.head().getString("AreaCode_"), dataIn,
                row -> row.getInt("Control") == 2);
        return true;
    }

    /** 删除黑白名单：单头 CusCode_，单身 PartCode_ */
    public boolean Delete() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        String cusCode = dataIn.head().getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
        // Both checks run before the transaction opens.
        DataValidateException.stopRun("请选择需要删除的商品", dataIn.size() == 0);
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn.records()) {
                MysqlQuery cdsArea = openArea(cusCode, row.getString("PartCode_"));
                // A part missing from the list stops the run before tx.commit is reached.
                DataValidateException.stopRun("此商品不在客户的黑白名单中：" + row.getString("PartCode_"), cdsArea.eof());
                cdsArea.delete();
            }
            tx.commit();
        }
        return true;
    }

    /** 客户的黑白名单商品：CusCode_，及商品条件 Brand_、Class1_~Class3_、SearchText_ */
    public boolean DownloadAreaDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
        BuildQuery f = new BuildQuery(this);
        f.byField("a.CorpNo_", this.getCorpNo());
        f.byField("a.CusCode_", cusCode);
        // Part filters from the head are applied to the joined part table through the p. prefix.
        TAppPartStock.byPart(f, headIn, "p.");
        f.add("select p.*,a.Control_,a.AreaCode_ from %s a", "cusarea");
        // The inner join drops entries whose part code has no part record.
        f.add("inner join %s p on p.CorpNo_=a.CorpNo_ and p.Code_=a.PartCode_", "PartInfo");
        f.setOrderText("order by p.Code_");
        this.dataOut().appendDataSet(f.open());
        return true;
    }

    /** 客户订单（OD）中卖过的商品 */
    public boolean Search_Detail_OD() throws DataValidateException {
        searchHistory("OD");
        return true;
    }

    /** 客户退货单（AG）中退回的商品 */
    public boolean Search_Detail_AG() throws DataValidateException {
        searchHistory("AG");
        return true;
    }

    /** 客户已生效单据中的商品：CusCode_、TBDateFm_~TBDateTo_、TBNo_、CusOrdNo_、PushMonth_，及商品条件 */
    private void searchHistory(String tb) throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", tb);
        f.byField("h.CusCode_", cusCode);
        // Only bills with Status_ 1 are searched.
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBDateFm_")) {
            // Both date bounds are inclusive, and each is optional.
            f.byParam("h.TBDate_>=" + SqlWhere.sqlValue(headIn.getFastDate("TBDateFm_")));
        }
        if (headIn.hasValue("TBDateTo_")) {
            f.byParam("h.TBDate_<=" + SqlWhere.sqlValue(headIn.getFastDate("TBDateTo_")));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CusOrdNo_")) {
            f.byField("h.CusOrdNo_", headIn.getString("CusOrdNo_"));
        }
        if (headIn.hasValue("PushMonth_")) {
            f.byField("p.PushMonth_", headIn.getString("PushMonth_"));
        }
        TAppPartStock.byPart(f, headIn, "p.");
        // distinct keeps one row per part even when it appears on many bill lines.
        f.add("select distinct p.* from %s h", "TranB2H");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2B");
        f.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("order by p.Code_");
        this.dataOut().appendDataSet(f.open());
    }

    /** 写入客户的黑白名单，已有的商品改为新的管控 */
    private void save(String cusCode, String areaCode, DataSet dataIn, Predicate<DataRow> white) throws DataValidateException {
        DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
        // A missing customer stops the run before any write.
        DataValidateException.stopRun("客户不存在：" + cusCode,
                EntityQuery.findOne(this, CusInfoEntity.class, cusCode).isEmpty());
        DataValidateException.stopRun("请选择需要加入的商品", dataIn.size() == 0);
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn.records()) {
                String partCode = row.getString("PartCode_");
                MysqlQuery cdsPart = new MysqlQuery(this);
                cdsPart.add("select Code_ from %s", "PartInfo");
                cdsPart.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", partCode).build();
                cdsPart.openReadonly();
                // Each part is checked in the part table first, so an unknown code stops the run
                // before commit.
                DataValidateException.stopRun("商品不存在：" + partCode, cdsPart.eof());
                MysqlQuery cdsArea = openArea(cusCode, partCode);
                // A new entry records creator and time; an existing entry keeps them and only its
                // control and area code change, so a repeated part code in the input just rewrites
                // the same entry.
                if (cdsArea.eof()) {
                    cdsArea.append();
                    cdsArea.setValue("CorpNo_", this.getCorpNo());
                    cdsArea.setValue("CusCode_", cusCode);
                    cdsArea.setValue("PartCode_", partCode);
                    cdsArea.setValue("AppUser_", this.getUserCode());
                    cdsArea.setValue("AppDate_", new Datetime());
                } else {
                    cdsArea.edit();
                }
                cdsArea.setValue("Control_", white.test(row));
                cdsArea.setValue("AreaCode_", areaCode);
                // For example, SaveAreaByCus with Control 2 for a part already blocked edits that
                // entry to allowed and sets the given area code.
                cdsArea.post();
            }
            tx.commit();
        }
    }

    /**
     * Opens the entry for company, customer and part in editable mode, so callers can append, edit
     * or delete through it; eof means no entry exists.
     */
    private MysqlQuery openArea(String cusCode, String partCode) {
        MysqlQuery cdsArea = new MysqlQuery(this);
        cdsArea.add("select * from %s", "cusarea");
        cdsArea.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CusCode_", cusCode).eq("PartCode_", partCode).build();
        cdsArea.open();
        return cdsArea;
    }
}
