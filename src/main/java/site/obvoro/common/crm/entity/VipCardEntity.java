/*
 * Maps a member card row of the vipcard table, keyed by company and card code. It holds contact,
 * region, address and coordinate fields, discount and points settings, and four audit columns. As
 * a PostHooks implementer it stamps the acting user and the current time into those audit columns.
 * On insert it sets the creation pair and then, through onUpdatePost, the update pair. The audit
 * fields have no setters, so within this class these hooks are the only code that writes them.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityTable;

/** 会员卡（表 vipcard）：积分 Values_（累计）与 UseValues_（已用）；建档与最后修改的人员 */
@EntityTable(name = "vipcard", keys = {"CorpNo_", "Code_"})
public class VipCardEntity extends CustomEntity implements CustomEntity.PostHooks {
    private String CorpNo_;
    private String Code_;
    private String OldCode_;
    private String CusCode_;
    private String Phone_;
    private String Tel1_;
    private String Name_;
    private String PYCode_;
    // Sex_ is typed as SexEnum, so it can hold only one of the two constants or null.
    private SexEnum Sex_;
    private Datetime BirthDay_;
    private String WxCode_;
    private String Remark_;
    private Integer Status_;
    private Integer Level_;
    // Field names here match the column names, as the key list in the annotation shows, so
    // DisAcountType_ must keep its spelling.
    private Integer DisAcountType_;
    private Double Discount_;
    private Integer Exchange_;
    private Integer IntegralRate_;
    private Boolean Default_;
    // Values_ counts the points earned and UseValues_ the points used. Both are Integer and stay
    // null on a fresh entity until set.
    private Integer Values_;
    private Integer UseValues_;
    private Boolean AmountToARRB_;
    private String Area1_;
    private String Area2_;
    private String Area3_;
    private String Area4_;
    private String Area5_;
    private String Address_;
    // Longitude_ and Latitude_ are strings, so no numeric range is checked here.
    private String Longitude_;
    private String Latitude_;
    // The audit columns have no setters and are filled only by the hooks at the end of the class.
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateUser_;
    private Datetime UpdateDate_;

    /** 会员性别 */
    public enum SexEnum {
        男, 女
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public void setOldCode_(String OldCode_) {
        this.OldCode_ = OldCode_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public void setPhone_(String Phone_) {
        this.Phone_ = Phone_;
    }

    public void setTel1_(String Tel1_) {
        this.Tel1_ = Tel1_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public void setPYCode_(String PYCode_) {
        this.PYCode_ = PYCode_;
    }

    public void setSex_(SexEnum Sex_) {
        this.Sex_ = Sex_;
    }

    public void setBirthDay_(Datetime BirthDay_) {
        this.BirthDay_ = BirthDay_;
    }

    public void setWxCode_(String WxCode_) {
        this.WxCode_ = WxCode_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public void setLevel_(Integer Level_) {
        this.Level_ = Level_;
    }

    public void setDisAcountType_(Integer DisAcountType_) {
        this.DisAcountType_ = DisAcountType_;
    }

    public void setDiscount_(Double Discount_) {
        this.Discount_ = Discount_;
    }

    public void setExchange_(Integer Exchange_) {
        this.Exchange_ = Exchange_;
    }

    public void setIntegralRate_(Integer IntegralRate_) {
        this.IntegralRate_ = IntegralRate_;
    }

    public void setDefault_(Boolean Default_) {
        this.Default_ = Default_;
    }

    public Integer getValues_() {
        return Values_;
    }

    public void setValues_(Integer Values_) {
        this.Values_ = Values_;
    }

    public Integer getUseValues_() {
        return UseValues_;
    }

    public void setUseValues_(Integer UseValues_) {
        this.UseValues_ = UseValues_;
    }

    public void setAmountToARRB_(Boolean AmountToARRB_) {
        this.AmountToARRB_ = AmountToARRB_;
    }

    public void setArea1_(String Area1_) {
        this.Area1_ = Area1_;
    }

    public void setArea2_(String Area2_) {
        this.Area2_ = Area2_;
    }

    public void setArea3_(String Area3_) {
        this.Area3_ = Area3_;
    }

    public void setArea4_(String Area4_) {
        this.Area4_ = Area4_;
    }

    public void setArea5_(String Area5_) {
        this.Area5_ = Area5_;
    }

    public void setAddress_(String Address_) {
        this.Address_ = Address_;
    }

    public void setLongitude_(String Longitude_) {
        this.Longitude_ = Longitude_;
    }

    public void setLatitude_(String Latitude_) {
        this.Latitude_ = Latitude_;
    }

    /** 建档人员与时间（亦为首次更新） */
    @Override
    public void onInsertPost(IHandle handle) {
        // The acting user comes from the handle, and new Datetime() takes the current time at the
        // moment of insert.
        this.AppUser_ = handle.getUserCode();
        this.AppDate_ = new Datetime();
        // Calling onUpdatePost keeps the update stamp in step with creation. A card created by
        // user A at 10:00 therefore also shows A and 10:00 as its last updater, instead of empty
        // update fields.
        onUpdatePost(handle);
    }

    /** 更新人员与时间 */
    @Override
    public void onUpdatePost(IHandle handle) {
        // Runs on every update, and on insert through onInsertPost, overwriting any earlier
        // UpdateUser_ and UpdateDate_.
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }
}
