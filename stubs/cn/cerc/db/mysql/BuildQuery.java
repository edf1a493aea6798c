// Stand-in for the summer framework's query builder (cn.cerc.db.mysql.BuildQuery): the added text,
// then the conditions joined by "and", then the order.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

public class BuildQuery {
    private final IHandle handle;
    private final List<String> conditions = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private String orderText = "";
    private int maximum = -1;
    private MysqlQuery query;

    public BuildQuery(IHandle handle) {
        this.handle = handle;
    }

    /** The field equals the value; a text with * matches as a pattern (PY* : starts with PY). */
    public BuildQuery byField(String field, Object value) {
        if (value instanceof String text && text.contains("*"))
            conditions.add(field + " like " + SqlWhere.sqlValue(text.replace("*", "%")));
        else
            conditions.add(field + "=" + SqlWhere.sqlValue(value));
        return this;
    }

    public BuildQuery byBetween(String field, Object from, Object to) {
        conditions.add(String.format("%s between %s and %s", field, SqlWhere.sqlValue(from), SqlWhere.sqlValue(to)));
        return this;
    }

    /** The field is one of the values. */
    public BuildQuery byRange(String field, int[] values) {
        conditions.add(field + " in (" + String.join(",", java.util.Arrays.stream(values).mapToObj(String::valueOf).toList()) + ")");
        return this;
    }

    /** The text found in any of the fields: (f1 like '%text%' or f2 like '%text%' ...). */
    public BuildQuery byLink(String[] fields, String text) {
        String value = SqlWhere.sqlValue("%" + text.trim() + "%");
        List<String> items = new ArrayList<>();
        for (String field : fields)
            items.add(field + " like " + value);
        conditions.add("(" + String.join(" or ", items) + ")");
        return this;
    }

    /** A condition written as SQL text. */
    public BuildQuery byParam(String text) {
        conditions.add("(" + text + ")");
        return this;
    }

    public BuildQuery add(String format, Object... args) {
        text.append(args.length > 0 ? String.format(format, args) : format).append(' ');
        return this;
    }

    public void setOrderText(String orderText) {
        this.orderText = orderText;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /** The query that open() made. */
    public MysqlQuery dataSet() {
        return query;
    }

    public MysqlQuery open() {
        query = new MysqlQuery(handle);
        query.add(text.toString());
        if (!conditions.isEmpty())
            query.add("where " + String.join(" and ", conditions));
        query.add(orderText);
        query.setMaximum(maximum);
        query.open();
        return query;
    }

    public MysqlQuery openReadonly() {
        return open();
    }
}
