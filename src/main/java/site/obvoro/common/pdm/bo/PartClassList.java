/*
 * Lists the distinct, non-empty Class1_ values in PartInfo for a given account set, sorted and
 * wrapped as Class1Record.
 */
package site.obvoro.common.pdm.bo;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** 帐套的商品类别，取自其商品资料（PartInfo） */
public class PartClassList {

    /** 帐套的商品大类（Class1_），依序 */
    public static List<Class1Record> getClass1(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct Class1_ from %s", "PartInfo");
        // The filter uses corpNo instead of the handle's account set, so callers can list another
        // account set's classes.
        query.addWhere().eq("CorpNo_", corpNo).neq("Class1_", "").build();
        query.add("order by Class1_");
        query.openReadonly();
        return query.records().stream().map(row -> new Class1Record(row.getString("Class1_"))).toList();
    }
}
