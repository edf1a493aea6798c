/*
 * Maps the header of a credit limit application to the creditlimitapplyh table, keyed by company
 * and document number TBNo_. Its fields hold the document type and date, the customer and
 * salesperson, a status, a final flag, the total amount, a remark, and who created and last
 * changed it and when. Each setter returns this, so a header can be built in one chained
 * expression.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityTable;

/** 信用额度申请单（CA）的单头 */
@EntityTable(name = "creditlimitapplyh", keys = {"CorpNo_", "TBNo_"})
public class CreditLimitApplyH extends CustomEntity {
    // UID_ is a Long here, while the line entity declares its UID_ as Integer.
    private Long UID_;
    private String CorpNo_;
    // TB_ holds the document type code and is kept separate from the document number TBNo_.
    private String TB_;
    private String TBNo_;
    private FastDate TBDate_;
    private String CusCode_;
    private String SalesCode_;
    // Status_ is a plain Integer, so nothing in this class limits it to particular values.
    private Integer Status_;
    private Boolean Final_;
    private Double Amount_;
    private String Remark_;
    // AppUser_/AppDate_ record creation and UpdateUser_/UpdateDate_ the last change. Unlike
    // VipCardEntity, this class has no post hooks to fill them, so callers must set them through
    // the setters.
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateUser_;
    private Datetime UpdateDate_;

    public CreditLimitApplyH setCorpNo_(String value) {
        this.CorpNo_ = value;
        return this;
    }

    public CreditLimitApplyH setTB_(String value) {
        this.TB_ = value;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public CreditLimitApplyH setTBNo_(String value) {
        this.TBNo_ = value;
        return this;
    }

    public CreditLimitApplyH setTBDate_(FastDate value) {
        this.TBDate_ = value;
        return this;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public CreditLimitApplyH setCusCode_(String value) {
        this.CusCode_ = value;
        return this;
    }

    public CreditLimitApplyH setSalesCode_(String value) {
        this.SalesCode_ = value;
        return this;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public CreditLimitApplyH setStatus_(Integer value) {
        this.Status_ = value;
        return this;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public CreditLimitApplyH setFinal_(Boolean value) {
        this.Final_ = value;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public CreditLimitApplyH setAmount_(Double value) {
        this.Amount_ = value;
        return this;
    }

    public CreditLimitApplyH setAppUser_(String value) {
        this.AppUser_ = value;
        return this;
    }

    public CreditLimitApplyH setAppDate_(Datetime value) {
        this.AppDate_ = value;
        return this;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public CreditLimitApplyH setUpdateUser_(String value) {
        this.UpdateUser_ = value;
        return this;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public CreditLimitApplyH setUpdateDate_(Datetime value) {
        this.UpdateDate_ = value;
        return this;
    }
}
