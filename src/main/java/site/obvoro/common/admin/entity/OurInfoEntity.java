/*
 * A view of ourinfo keyed by CorpNo_, with getters and no setters. ServiceCenter_ and Disable_ are
 * Boolean objects and can be null: ObvoroCommon reads a null ServiceCenter_ as false, and
 * OurInfoList reads a null Disable_ as not disabled. A null or empty ParentCorp_ marks a corp with
 * no parent for GroupToken.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.mis.ado.EntityTable;

/** 帐套（表 ourinfo） */
@EntityTable(name = "ourinfo", keys = {"CorpNo_"})
public class OurInfoEntity {
    private String CorpNo_;
    private String ShortName_;
    private String IndustryCode_;
    private String ParentCorp_;
    private Boolean ServiceCenter_;
    private Boolean Disable_;

    public String getCorpNo_() {
        return CorpNo_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public String getIndustryCode_() {
        return IndustryCode_;
    }

    public String getParentCorp_() {
        return ParentCorp_;
    }

    public Boolean getServiceCenter_() {
        return ServiceCenter_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }
}
