/*
 * Maps one contact of a customer in the CusContact table, keyed by company, customer code and item
 * number It_. Setters return void, unlike the credit limit entities, so fields are set one
 * statement at a time. Only the contact name, mobile, email and reminder type can be read back
 * through this class.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityTable;

/** 客户的联系人（表 CusContact），It_ 从 1 起编号（1 为主联系人） */
@EntityTable(name = "CusContact", keys = {"CorpNo_", "CusCode_", "It_"})
public class CuscontactEntity extends CustomEntity {
    private String CorpNo_;
    private String CusCode_;
    // It_ forms the key together with CorpNo_ and CusCode_, so each contact of one customer needs
    // its own It_.
    private Integer It_;
    private String Contact_;
    private String Mobile_;
    private String Email_;
    private String QQ_;
    // Birthday_ is a FastDate, while InputBirthday_ and ReminderBirthday_ below are stored as
    // plain strings and are not parsed here.
    private FastDate Birthday_;
    private Integer ReminderType_;
    private String InputBirthday_;
    private String ReminderBirthday_;
    private String Remark_;

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setCusCode_(String cusCode_) {
        CusCode_ = cusCode_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getContact_() {
        return Contact_;
    }

    public void setContact_(String contact_) {
        Contact_ = contact_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String mobile_) {
        Mobile_ = mobile_;
    }

    public String getEmail_() {
        return Email_;
    }

    public void setEmail_(String email_) {
        Email_ = email_;
    }

    public void setQQ_(String qQ_) {
        QQ_ = qQ_;
    }

    public void setBirthday_(FastDate birthday_) {
        Birthday_ = birthday_;
    }

    public Integer getReminderType_() {
        return ReminderType_;
    }

    public void setReminderType_(Integer reminderType_) {
        ReminderType_ = reminderType_;
    }

    public void setInputBirthday_(String inputBirthday_) {
        InputBirthday_ = inputBirthday_;
    }

    public void setReminderBirthday_(String reminderBirthday_) {
        ReminderBirthday_ = reminderBirthday_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }
}
