// Stand-in for the summer framework's where-clause builder (cn.cerc.db.core.SqlWhere): conditions joined by "and";
// made by a query (its where clause goes into the query) or for an entity's table (its select of the handle's
// corp); a condition named by its field alone takes the value from the data row set, and is left out without one.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.mis.ado.EntityTable;

public class SqlWhere {
    private final List<String> conditions = new ArrayList<>();
    private final Consumer<String> target;
    private String select = "";
    private DataRow dataRow = new DataRow();

    public SqlWhere(Consumer<String> target) {
        this.target = target;
    }

    /** The select of the entity's table, in the handle's corp. */
    public static SqlWhere create(IHandle handle, Class<?> entityClass) {
        SqlWhere where = new SqlWhere(null);
        where.select = "select * from " + entityClass.getAnnotation(EntityTable.class).name();
        where.eq("CorpNo_", handle.getCorpNo());
        return where;
    }

    /** A value as SQL text: numbers and booleans bare, enums by ordinal, the rest quoted. */
    public static String sqlValue(Object value) {
        if (value == null)
            return "null";
        if (value instanceof Boolean)
            return (Boolean) value ? "1" : "0";
        if (value instanceof Number)
            return value.toString();
        if (value instanceof Enum<?>)
            return String.valueOf(((Enum<?>) value).ordinal());
        return "'" + Utils.safeString(value.toString()) + "'";
    }

    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public SqlWhere eq(String field, Object value) {
        conditions.add(field + "=" + sqlValue(value));
        return this;
    }

    /** The field equals the data row's value of it, where the row has one. */
    public SqlWhere eq(String field) {
        return dataRow.hasValue(field) ? eq(field, dataRow.getValue(field)) : this;
    }

    public SqlWhere neq(String field, Object value) {
        conditions.add(field + "<>" + sqlValue(value));
        return this;
    }

    public SqlWhere lt(String field, Object value) {
        conditions.add(field + "<" + sqlValue(value));
        return this;
    }

    public SqlWhere gt(String field, Object value) {
        conditions.add(field + ">" + sqlValue(value));
        return this;
    }

    public SqlWhere between(String field, Object from, Object to) {
        conditions.add(String.format("%s between %s and %s", field, sqlValue(from), sqlValue(to)));
        return this;
    }

    /** The field contains the text. */
    public SqlWhere like(String field, String text) {
        conditions.add(field + " like " + sqlValue("%" + text.replace("%", "\\%").replace("_", "\\_") + "%"));
        return this;
    }

    /** The next conditions join the ones before with "and" (as all of them do). */
    public SqlWhere AND() {
        return this;
    }

    /** The field holds one of the values (none: no row). */
    public SqlWhere in(String field, Collection<?> values) {
        conditions.add(values.isEmpty() ? "1=0"
                : field + " in (" + String.join(",", values.stream().map(SqlWhere::sqlValue).toList()) + ")");
        return this;
    }

    /** Puts the where clause into its query, and answers the whole text. */
    public SqlText build() {
        String where = conditions.isEmpty() ? "" : "where " + String.join(" and ", conditions);
        if (target != null && !where.isEmpty())
            target.accept(where);
        return new SqlText().add(select).add(where);
    }
}
