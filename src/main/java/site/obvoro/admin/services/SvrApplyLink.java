/*
 * Handles link applications between the current account set (upstream) and a customer's own
 * account set (downstream) through linkcard rows. getLinkStatus and searchLinkCus read card state
 * for one customer. createApply inserts a card with Final_ false through TAppLinkCard.appendCard,
 * and cancelApply deletes a card only while it is not yet final. updateFinal switches Final_ and
 * copies the result into the customer's VineCorp_ and CardNo_. Customers are read through
 * TAppCusInfo.openCus, and cards are filtered by this.getCorpNo().
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.crm.services.TAppCusInfo;

/** 互联申请（中央服务）：本帐套（上游）与客户的帐套（下游）以互联卡 linkcard 相连，Final_ 为互联生效 */
@Component
@Scope("prototype")
public class SvrApplyLink extends CustomService {

    /** 客户的互联状态：ExistLink 是否已有互联卡，及卡的 CardNo_、Final_、UpSupCode_ */
    public boolean getLinkStatus() throws DataValidateException {
        String cusCode = this.dataIn().head().getString("CusCode_");
        // openCus returns the query positioned on the customer, so eof means no such customer and
        // the call stops before any card is read.
        DataValidateException.stopRun(String.format("客户 %s 不存在！", cusCode), openCus(cusCode).eof());
        MysqlQuery cdsCard = new MysqlQuery(this);
        cdsCard.add("select * from %s", "linkcard");
        cdsCard.addWhere().eq("CorpNo_", this.getCorpNo()).eq("DownCusCode_", cusCode).build();
        cdsCard.open();
        DataRow headOut = this.dataOut().head();
        // With no card, ExistLink is false and every card field is set to an empty string, so the
        // caller receives the same fields in both cases.
        headOut.setValue("ExistLink", !cdsCard.eof());
        for (String field : new String[] { "CardNo_", "CusCode_", "UpSupCode_", "Final_" }) {
            headOut.setValue(field, cdsCard.eof() ? "" : cdsCard.getValue(field));
        }
        return true;
    }

    /** 可互联的帐套：查询的企业编号，否则管理员手机与客户手机相同或已与客户有互联卡的帐套 */
    public boolean searchLinkCus() {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        String mobile = openCus(cusCode).getString("Mobile_");
        MysqlQuery cds = new MysqlQuery(this);
        // ifnull turns a missing card into CardNo_ '' and Final_ 0, which is what the status
        // mapping below tests for.
        cds.add("select o.CorpNo_,o.ShortName_,ifnull(l.CardNo_,'') as CardNo_,ifnull(l.Final_,0) as Final_");
        // The card conditions sit in the ON clause of a left join, so account sets without a card
        // for this customer still appear with null card columns.
        cds.add("from %s o left join %s l on l.CorpNo_=%s and l.CusCode_=o.CorpNo_ and l.DownCusCode_=%s", "ourinfo",
                "linkcard", SqlWhere.sqlValue(this.getCorpNo()), SqlWhere.sqlValue(cusCode));
        // The caller's own account set and disabled account sets are never offered.
        cds.add("where o.CorpNo_<>%s and o.Disable_=0", SqlWhere.sqlValue(this.getCorpNo()));
        // An explicit CorpNo_ replaces the other filter. Otherwise only account sets that already
        // hold a card for this customer are listed, or those whose manager phone equals the
        // customer's mobile. With an empty mobile the or-part is omitted, leaving "and (l.CardNo_
        // is not null )".
        if (headIn.hasValue("CorpNo_")) {
            cds.add("and o.CorpNo_=%s", SqlWhere.sqlValue(headIn.getString("CorpNo_")));
        } else {
            cds.add("and (l.CardNo_ is not null %s)", "".equals(mobile) ? "" : "or o.ManagerPhone_=" + SqlWhere.sqlValue(mobile));
        }
        cds.openReadonly();
        this.dataOut().appendDataSet(cds);
        // Maps each row to a status: an empty CardNo_ gives 未申请互联, a card with Final_ true gives
        // 已互联, and any other card gives 互联申请中.
        this.dataOut().forEach(row -> row.setValue("StatusName_", "".equals(row.getString("CardNo_")) ? "未申请互联"
                : row.getBoolean("Final_") ? "已互联" : "互联申请中"));
        return true;
    }

    /** 向下游帐套 CorpNo_ 申请与客户 CusCode_ 互联：建立未生效的互联卡 */
    public boolean createApply() throws DataValidateException {
        String corpNo = this.dataIn().head().getString("CorpNo_");
        String cusCode = this.dataIn().head().getString("CusCode_");
        DataValidateException.stopRun(String.format("客户 %s 不存在！", cusCode), openCus(cusCode).eof());
        MysqlQuery cdsCorp = new MysqlQuery(this);
        cdsCorp.add("select CorpNo_ from %s", "ourinfo");
        cdsCorp.addWhere().eq("CorpNo_", corpNo).build();
        cdsCorp.open();
        // Applying to an unknown account set and applying to one's own account set stop with the
        // same message.
        DataValidateException.stopRun(String.format("帐套 %s 不存在！", corpNo), cdsCorp.eof() || this.getCorpNo().equals(corpNo));
        // The card number is the own account set number followed by the target's, e.g. "A01" and
        // "B02" give "A01B02".
        String cardNo = this.getCorpNo() + corpNo;
        MysqlQuery cdsCard = new MysqlQuery(this);
        cdsCard.add("select * from %s", "linkcard");
        // The duplicate check matches either the same card number or the same customer, so one
        // customer cannot apply to two account sets and the same pair cannot apply twice.
        cdsCard.add("where CorpNo_=%s and (CardNo_=%s or DownCusCode_=%s)", SqlWhere.sqlValue(this.getCorpNo()),
                SqlWhere.sqlValue(cardNo), SqlWhere.sqlValue(cusCode));
        cdsCard.openReadonly();
        DataValidateException.stopRun("已申请互联，不允许重复申请！", !cdsCard.eof());
        // Final_ false marks the card as applied but not yet in effect; updateFinal later switches
        // it.
        TAppLinkCard.appendCard(this, cardNo, corpNo, cusCode, false);
        this.dataOut().head().setValue("CardNo_", cardNo);
        return true;
    }

    /** 取消互联申请：删除未生效的互联卡 */
    public boolean cancelApply() throws DataValidateException {
        MysqlQuery cdsCard = openCard(this.dataIn().head().getString("CardNo_"));
        // openCard has already stopped on a missing card; only a card that is not final may be
        // deleted here.
        DataValidateException.stopRun("互联已生效，不允许取消申请！", cdsCard.getBoolean("Final_"));
        cdsCard.delete();
        return true;
    }

    /** 启用或停用互联卡，客户资料的 VineCorp_、CardNo_ 随之设置或清除 */
    public boolean updateFinal() throws DataValidateException {
        boolean final_ = this.dataIn().head().getBoolean("Final_");
        // The card and customer updates share one transaction that is committed only after both
        // posts.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsCard = openCard(this.dataIn().head().getString("CardNo_"));
            cdsCard.edit();
            cdsCard.setValue("Final_", final_);
            cdsCard.post();
            // The customer is found through the card's DownCusCode_. A missing customer is
            // skipped, and the card change is still committed.
            MysqlQuery cdsCus = openCus(cdsCard.getString("DownCusCode_"));
            if (!cdsCus.eof()) {
                cdsCus.edit();
                // When the card is enabled, the customer records the downstream account set (the
                // card's CusCode_) and the card number; when it is disabled, both are cleared.
                cdsCus.setValue("VineCorp_", final_ ? cdsCard.getString("CusCode_") : "");
                cdsCus.setValue("CardNo_", final_ ? cdsCard.getString("CardNo_") : "");
                cdsCus.setValue("UpdateUser_", this.getUserCode());
                cdsCus.setValue("UpdateDate_", new Datetime());
                cdsCus.post();
            }
            tx.commit();
        }
        return true;
    }

    private MysqlQuery openCus(String cusCode) {
        return TAppCusInfo.openCus(this, cusCode);
    }

    /**
     * openCard stops when the card does not exist, so callers can read fields without checking
     * eof.
     */
    private MysqlQuery openCard(String cardNo) throws DataValidateException {
        return TAppLinkCard.openCard(this, cardNo);
    }
}
