/*
 * A view of userinfo keyed only by Code_, so UserList looks a user up without a corp. RolePassport
 * treats a null RoleCode_ as 0, and UserList.getName falls back to the code when the user is
 * missing.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.mis.ado.EntityTable;

/** 用户（表 userinfo）；用户代码在各帐套间唯一 */
@EntityTable(name = "userinfo", keys = {"Code_"})
public class UserInfoEntity {
    private String CorpNo_;
    private String Code_;
    private String Name_;
    private String Mobile_;
    private Integer RoleCode_;

    public String getCorpNo_() {
        return CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public Integer getRoleCode_() {
        return RoleCode_;
    }
}
