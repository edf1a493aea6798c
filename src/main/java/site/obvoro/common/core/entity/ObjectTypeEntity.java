/*
 * An entity for objtype keyed by CorpNo_ and Code_; only Code_ and Name_ are held, each with a
 * getter.
 */
package site.obvoro.common.core.entity;

import cn.cerc.mis.ado.EntityTable;

/** 对象的分类（客户分类 1001...，表 objtype） */
@EntityTable(name = "objtype", keys = {"CorpNo_", "Code_"})
public class ObjectTypeEntity {
    private String Code_;
    private String Name_;

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }
}
