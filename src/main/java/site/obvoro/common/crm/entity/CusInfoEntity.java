/*
 * Maps customer fields from the cusinfo table, keyed by company and code, and declares the
 * price-level and sales-mode enums. Its fields have getters only.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.mis.ado.EntityTable;

/** 客户（表 cusinfo） */
@EntityTable(name = "cusinfo", keys = {"CorpNo_", "Code_"})
public class CusInfoEntity {
    private String Name_;
    private String ShortName_;
    private Boolean Final_;
    private String SalesCode_;
    private Double Discount_;
    private String Tel1_;

    /** 取价设置：客户所取的价格等级 */
    public enum OutUPLevelEnum {
        出厂价, 批发价, 零售价, 进货价, 会员价;

        /**
         * title() returns the constant's own name, so the label users see is the Chinese constant
         * itself, and renaming a constant changes that text.
         */
        public String title() {
            return name();
        }
    }

    /** 销售方式 */
    public enum SalesMode {
        批发模式, 零售模式
    }

    public String getName_() {
        return Name_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public Double getDiscount_() {
        return Discount_;
    }

    public String getTel1_() {
        return Tel1_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }
}
