/*
 * Looks up the document of a given type that the signed-in user holds in the shopping table for
 * the current account set. It returns that document's type and number, or null.
 */
package site.obvoro.common.mall;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.core.TBType;
import site.obvoro.common.trade.purchase.ShoppingRecord;

/**
 * 用户当前正在录入（结帐中）的单据：表 shopping，每个用户每种单别一张。取自 Application.getBean(handle, ShoppingImpl.class)，
 * 以 CustomService 为基类，好在调用者的会话下读取。
 */
@Component
@Scope("prototype")
public class ShoppingImpl extends CustomService {

    /** 该单别的当前单据，没有时为 null */
    public ShoppingRecord read(TBType tb) {
        // Passing this as the handle runs the query in the caller's session, which also supplies
        // getCorpNo and getUserCode.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select TB_,TBNo_ from %s", "shopping");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).eq("TB_", tb.name()).build();
        query.openReadonly();
        // Only the first matching row is read. Because of the filter, its TB_ equals tb.name().
        return query.eof() ? null : new ShoppingRecord(query.getString("TB_"), query.getString("TBNo_"));
    }
}
