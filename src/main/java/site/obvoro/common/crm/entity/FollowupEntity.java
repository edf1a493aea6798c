/*
 * Maps one follow-up record of the followup table, keyed by company and UID_. UID_ can be read but
 * not set here, while the content, address and position can only be set.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.mis.ado.EntityTable;

/** 客户的跟进记录（表 followup） */
@EntityTable(name = "followup", keys = {"CorpNo_", "UID_"})
public class FollowupEntity {
    private Long UID_;
    private String CorpNo_;
    private String CusCode_;
    private String Content_;
    private String Address_;
    private String Position_;

    public Long getUID_() {
        return UID_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setCusCode_(String cusCode_) {
        CusCode_ = cusCode_;
    }

    public void setContent_(String content_) {
        Content_ = content_;
    }

    public void setAddress_(String address_) {
        Address_ = address_;
    }

    public void setPosition_(String position_) {
        Position_ = position_;
    }
}
