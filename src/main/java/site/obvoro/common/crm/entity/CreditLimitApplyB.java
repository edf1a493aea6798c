package site.obvoro.common.crm.entity;

import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityTable;

/** A line of a credit limit application: a limit for a period. */
@EntityTable(name = "creditlimitapplyb", keys = {"CorpNo_", "TBNo_", "It_"})
public class CreditLimitApplyB extends CustomEntity {
    private Integer UID_;
    private String CorpNo_;
    private String TBNo_;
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

    public String getCorpNo_() {
        return CorpNo_;
    }

    public CreditLimitApplyB setCorpNo_(String value) {
        this.CorpNo_ = value;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public CreditLimitApplyB setTBNo_(String value) {
        this.TBNo_ = value;
        return this;
    }

    public Integer getIt_() {
        return It_;
    }

    public CreditLimitApplyB setIt_(Integer value) {
        this.It_ = value;
        return this;
    }

    public FastDate getStartDate_() {
        return StartDate_;
    }

    public CreditLimitApplyB setStartDate_(FastDate value) {
        this.StartDate_ = value;
        return this;
    }

    public FastDate getEndDate_() {
        return EndDate_;
    }

    public CreditLimitApplyB setEndDate_(FastDate value) {
        this.EndDate_ = value;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public CreditLimitApplyB setAmount_(Double value) {
        this.Amount_ = value;
        return this;
    }

    public String getRemark_() {
        return Remark_;
    }

    public CreditLimitApplyB setRemark_(String value) {
        this.Remark_ = value;
        return this;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public CreditLimitApplyB setFinal_(Boolean value) {
        this.Final_ = value;
        return this;
    }

    public Integer getCreditLimitID_() {
        return CreditLimitID_;
    }

    public CreditLimitApplyB setCreditLimitID_(Integer value) {
        this.CreditLimitID_ = value;
        return this;
    }
}
