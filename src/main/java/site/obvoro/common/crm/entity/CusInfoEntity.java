package site.obvoro.common.crm.entity;

import cn.cerc.mis.ado.EntityTable;

/** A customer (table cusinfo). */
@EntityTable(name = "cusinfo", keys = {"CorpNo_", "Code_"})
public class CusInfoEntity {
    private String Name_;
    private String ShortName_;

    public String getName_() {
        return Name_;
    }

    public String getShortName_() {
        return ShortName_;
    }
}
