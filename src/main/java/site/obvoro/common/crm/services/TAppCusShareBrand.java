/*
 * Service methods for a company's sharing setup: which brands each link card may share, and which
 * top-level goods classes are shared and in what order. Each instance method reads its input from
 * the head of dataIn and works only on rows of the current company. The query methods append their
 * result rows to dataOut. Brand grants live in cus_share_brand, one row per card and brand. Class
 * grants live in cus_share_class with an It_ position, which the list, append and swap methods
 * read and maintain. GetCusVineCorp is a static helper that works with any handle.
 */
package site.obvoro.common.crm.services;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.services.TAppLinkCard;
import site.obvoro.common.crm.bo.CusNotFindException;

/** 互联卡的品牌授权（下游可分享的品牌库存），以及下游可见的商品大类与其显示顺序 */
@Component
@Scope("prototype")
public class TAppCusShareBrand extends CustomService {

    /** 客户 cusCode 对应的下游帐套（VineCorp_，未互联时为空） */
    public static String GetCusVineCorp(IHandle handle, String cusCode) throws CusNotFindException {
        // Reads only VineCorp_ for the caller's company and the given code. No row means the code
        // does not exist, which is a different case from a customer whose VineCorp_ is empty.
        MysqlQuery cdsCus = new MysqlQuery(handle);
        cdsCus.add("select VineCorp_ from %s", "cusinfo");
        cdsCus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        cdsCus.openReadonly();
        if (cdsCus.eof()) {
            throw new CusNotFindException(cusCode);
        }
        // Returns the first row's value as stored; a customer with no link does not raise an
        // exception.
        return cdsCus.getString("VineCorp_");
    }

    /** 互联卡 LinkCard_ 的品牌授权：本公司每个品牌一行，Brand_ 及是否已授权 Accredit_ */
    public boolean getAccredit() throws DataValidateException {
        String cardNo = this.dataIn().head().getString("LinkCard_");
        // The card number is checked by TAppLinkCard before any grant is read.
        TAppLinkCard.checkCard(this, cardNo);

        MysqlQuery cdsShare = new MysqlQuery(this);
        cdsShare.add("select Brand_ from %s", "cus_share_brand");
        cdsShare.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CardNo_", cardNo).build();
        cdsShare.openReadonly();
        // Grants are gathered into a set first, so each brand below is tested in constant time and
        // duplicate grant rows collapse into one.
        Set<String> accredits = new HashSet<>();
        while (cdsShare.fetch()) {
            accredits.add(cdsShare.getString("Brand_"));
        }

        // Every brand of the company is listed, sorted by name, so brands without a grant still
        // appear with Accredit_ false. Grants for brands no longer in the brand table do not
        // appear in the output.
        MysqlQuery cdsBrand = new MysqlQuery(this);
        cdsBrand.add("select Brand_ from %s", "brand");
        cdsBrand.addWhere().eq("CorpNo_", this.getCorpNo()).build();
        cdsBrand.add("order by Brand_");
        cdsBrand.openReadonly();
        DataSet dataOut = this.dataOut();
        while (cdsBrand.fetch()) {
            dataOut.append();
            dataOut.setValue("Brand_", cdsBrand.getString("Brand_"));
            // With brands A, B and C and a grant only for B, the output is A false, B true, C
            // false.
            dataOut.setValue("Accredit_", accredits.contains(cdsBrand.getString("Brand_")));
        }
        return true;
    }

    /** 授权（Accredit_ 为 true）或取消授权互联卡 CardNo_ 的品牌 Brand_ */
    public boolean setAccredit() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // This method reads the card number from CardNo_, whereas getAccredit reads it from
        // LinkCard_, so callers must send the key each method expects.
        String cardNo = headIn.getString("CardNo_");
        String brand = headIn.getString("Brand_");
        TAppLinkCard.checkCard(this, cardNo);
        // Only an empty brand is rejected here; an unknown brand name is caught by the lookup
        // below.
        DataValidateException.stopRun("品牌不允许为空！", "".equals(brand));

        MysqlQuery cdsBrand = new MysqlQuery(this);
        cdsBrand.add("select Brand_ from %s", "brand");
        cdsBrand.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Brand_", brand).build();
        cdsBrand.openReadonly();
        // A brand missing from the company's brand table cannot be granted or revoked.
        DataValidateException.stopRun(String.format("品牌 %s 不存在！", brand), cdsBrand.eof());

        MysqlQuery cdsShare = new MysqlQuery(this);
        cdsShare.add("select * from %s", "cus_share_brand");
        cdsShare.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CardNo_", cardNo).eq("Brand_", brand).build();
        // The query is opened for editing, not read-only, because a row may be appended to it or
        // deleted from it.
        cdsShare.open();
        // A grant adds a row only if none exists, and a revoke deletes only if one exists, so
        // repeating either request changes nothing.
        if (headIn.getBoolean("Accredit_") && cdsShare.eof()) {
            cdsShare.append();
            cdsShare.setValue("CorpNo_", this.getCorpNo());
            cdsShare.setValue("CardNo_", cardNo);
            cdsShare.setValue("Brand_", brand);
            cdsShare.setValue("AppUser_", this.getUserCode());
            cdsShare.setValue("AppDate_", new Datetime());
            cdsShare.post();
        } else if (!headIn.getBoolean("Accredit_") && !cdsShare.eof()) {
            cdsShare.delete();
        }
        return true;
    }

    /** 下游可见的大类：已授权的按显示顺序在前，其余商品大类在后；Class1_ 及是否已授权 Authorize_ */
    public boolean getClassAccredit() {
        // Granted classes come first, in It_ order, and are remembered so the second pass can skip
        // them. A granted class that no goods use any more still appears here as true.
        MysqlQuery cdsShare = new MysqlQuery(this);
        cdsShare.add("select Class1_ from %s", "cus_share_class");
        cdsShare.addWhere().eq("CorpNo_", this.getCorpNo()).build();
        cdsShare.add("order by It_");
        cdsShare.openReadonly();
        DataSet dataOut = this.dataOut();
        Set<String> authorized = new HashSet<>();
        while (cdsShare.fetch()) {
            authorized.add(cdsShare.getString("Class1_"));
            dataOut.append();
            dataOut.setValue("Class1_", cdsShare.getString("Class1_"));
            dataOut.setValue("Authorize_", true);
        }

        MysqlQuery cdsClass = new MysqlQuery(this);
        // The second pass lists each distinct non-empty Class1_ used by goods, sorted by name.
        cdsClass.add("select distinct Class1_ from %s", "PartInfo");
        cdsClass.addWhere().eq("CorpNo_", this.getCorpNo()).neq("Class1_", "").build();
        cdsClass.add("order by Class1_");
        cdsClass.openReadonly();
        while (cdsClass.fetch()) {
            // With grants X (It_ 1) and Z (It_ 2) and goods classes X, Y and Z, the output is X
            // true, Z true, Y false.
            if (authorized.contains(cdsClass.getString("Class1_"))) {
                continue;
            }
            dataOut.append();
            dataOut.setValue("Class1_", cdsClass.getString("Class1_"));
            dataOut.setValue("Authorize_", false);
        }
        return true;
    }

    /** 授权（Accredit_ 为 true，排在最后）或取消授权大类 Class1_ */
    public boolean setClassAccredit() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String class1 = headIn.getString("Class1_");
        DataValidateException.stopRun("授权大类不允许为空！", "".equals(class1));

        MysqlQuery cdsShare = new MysqlQuery(this);
        cdsShare.add("select * from %s", "cus_share_class");
        cdsShare.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Class1_", class1).build();
        cdsShare.open();
        // Revoke path: the row is deleted if present and the method returns either way, without
        // checking that the class exists among the goods.
        if (!headIn.getBoolean("Accredit_")) {
            if (!cdsShare.eof()) {
                cdsShare.delete();
            }
            return true;
        }
        // An existing grant is left as it is, so it keeps its position rather than moving to the
        // end.
        if (!cdsShare.eof()) {
            return true;
        }

        MysqlQuery cdsClass = new MysqlQuery(this);
        cdsClass.add("select Code_ from %s", "PartInfo");
        cdsClass.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Class1_", class1).build();
        // One matching goods row is enough to prove the class exists, so at most one row is read.
        cdsClass.setMaximum(1);
        cdsClass.openReadonly();
        DataValidateException.stopRun(String.format("商品大类 %s 不存在！", class1), cdsClass.eof());

        // The new grant is placed after the highest It_ of the company; for example, with
        // positions 1 to 3 taken, the new class gets 4.
        MysqlQuery cdsMax = new MysqlQuery(this);
        cdsMax.add("select max(It_) as MaxIt_ from %s", "cus_share_class");
        cdsMax.addWhere().eq("CorpNo_", this.getCorpNo()).build();
        cdsMax.openReadonly();

        cdsShare.append();
        cdsShare.setValue("CorpNo_", this.getCorpNo());
        cdsShare.setValue("Class1_", class1);
        cdsShare.setValue("It_", cdsMax.getInt("MaxIt_") + 1);
        cdsShare.setValue("AppUser_", this.getUserCode());
        cdsShare.setValue("AppDate_", new Datetime());
        cdsShare.post();
        return true;
    }

    /** 已授权大类 SrcClass 与 TarClass 互换显示顺序 */
    public boolean moveClass() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String srcClass = headIn.getString("SrcClass");
        String tarClass = headIn.getString("TarClass");
        // Both class names must be non-empty.
        DataValidateException.stopRun("移动的大类不允许为空！", "".equals(srcClass) || "".equals(tarClass));

        // The two position updates are committed together by tx.commit().
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsShare = new MysqlQuery(this);
            cdsShare.add("select * from %s", "cus_share_class");
            // Both rows are loaded in one query, and locate then moves the cursor to each row by
            // class name.
            cdsShare.addWhere().eq("CorpNo_", this.getCorpNo()).in("Class1_", List.of(srcClass, tarClass)).build();
            cdsShare.open();
            DataValidateException.stopRun(String.format("大类 %s 未授权，不允许移动！", srcClass),
                    !cdsShare.locate("Class1_", srcClass));
            // srcIt is read while the cursor is on the source row, before it moves to the target.
            int srcIt = cdsShare.getInt("It_");
            DataValidateException.stopRun(String.format("大类 %s 未授权，不允许与其互换顺序！", tarClass),
                    !cdsShare.locate("Class1_", tarClass));
            int tarIt = cdsShare.getInt("It_");

            // The cursor is on the target row here, so the target takes the source's old position
            // first. The cursor then returns to the source row, which takes the target's old
            // position. For example, src at 2 and tar at 5 end as src 5 and tar 2. If both names
            // are equal, the same row is written twice with its own It_, so nothing changes.
            cdsShare.edit();
            cdsShare.setValue("It_", srcIt);
            cdsShare.post();
            cdsShare.locate("Class1_", srcClass);
            cdsShare.edit();
            cdsShare.setValue("It_", tarIt);
            cdsShare.post();
            tx.commit();
        }
        return true;
    }
}
