package site.obvoro.common.crm.bo;

import cn.cerc.db.core.DataRow;

/** A customer's record as a page shows it. */
public class CusInfoRecord {
    private final DataRow row = new DataRow();

    public CusInfoRecord init(DataRow source) {
        row.copyValues(source);
        return this;
    }

    /** The customer's category (its code, or the name put in its place). */
    public String getObjType() {
        return row.getString("ObjType_");
    }

    public void setObjType(String objType) {
        row.setValue("ObjType_", objType);
    }
}
