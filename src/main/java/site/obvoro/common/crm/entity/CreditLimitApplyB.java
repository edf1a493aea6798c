/*
 * Maps one line of a credit limit application to the creditlimitapplyb table, keyed by company,
 * document number and line number It_. Each setter returns this, so a line can be filled in one
 * chained expression.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityTable;

/** 信用额度申请单的单身：某一期间的额度 */
@EntityTable(name = "creditlimitapplyb", keys = {"CorpNo_", "TBNo_", "It_"})
public class CreditLimitApplyB extends CustomEntity {
    private Integer UID_;
    private String CorpNo_;
    private String TBNo_;
    // It_ numbers the line within document TBNo_, and with CorpNo_ and TBNo_ it forms the key, so
    // two lines of one document cannot share an It_.
    private Integer It_;
    private FastDate StartDate_;
    private FastDate EndDate_;
    private Double Amount_;
    private String Remark_;
    private Boolean Final_;
    private Integer CreditLimitID_;

    public Integer getUID_() {
        return UID_;
    }

    public CreditLimitApplyB setUID_(Integer value) {
        this.UID_ = value;
        return this;
    }

    public CreditLimitApplyB setCorpNo_(String value) {
        this.CorpNo_ = value;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public CreditLimitApplyB setIt_(Integer value) {
        this.It_ = value;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public CreditLimitApplyB setCreditLimitID_(Integer value) {
        this.CreditLimitID_ = value;
        return this;
    }
}
