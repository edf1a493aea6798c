/*
 * Holds its own DataRow, which init fills from a source row and returns this for chaining;
 * ObjType_ is then read and overwritten on that row.
 */
package site.obvoro.common.crm.bo;

import cn.cerc.db.core.DataRow;

/** 页面所显示的客户资料 */
public class CusInfoRecord {
    private final DataRow row = new DataRow();

    public CusInfoRecord init(DataRow source) {
        row.copyValues(source);
        return this;
    }

    /** 客户分类（其代码，或代替它的名称） */
    public String getObjType() {
        return row.getString("ObjType_");
    }

    public void setObjType(String objType) {
        row.setValue("ObjType_", objType);
    }
}
