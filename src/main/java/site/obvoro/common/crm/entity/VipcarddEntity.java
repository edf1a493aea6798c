/*
 * Maps one points or top-up detail line of a member card in the VipCardD table, keyed by company
 * and UID_. Each line ties the card number and customer to a source document through its type TB_,
 * number TBNo_ and date. It carries a points value, a money amount and a final flag. Only setters
 * exist, so values are written through this class but not read back.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityTable;

/** 会员卡积分与充值的明细（表 VipCardD） */
@EntityTable(name = "VipCardD", keys = {"CorpNo_", "UID_"})
public class VipcarddEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String CardNo_;
    private String CusCode_;
    private FastDate TBDate_;
    private String TB_;
    private String TBNo_;
    // Value_ is a Double, while the card's own point counters in VipCardEntity are Integer.
    private Double Value_;
    private Double Amount_;
    private Boolean Final_;
    private String Remark_;

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setCardNo_(String CardNo_) {
        this.CardNo_ = CardNo_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public void setValue_(Double Value_) {
        this.Value_ = Value_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
