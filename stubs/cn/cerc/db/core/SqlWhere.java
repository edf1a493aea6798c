// Stand-in for the summer framework's where-clause builder (cn.cerc.db.core.SqlWhere).
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class SqlWhere {
    private final List<String> conditions = new ArrayList<>();
    private final Consumer<String> target;

    public SqlWhere(Consumer<String> target) {
        this.target = target;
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

    public SqlWhere eq(String field, Object value) {
        conditions.add(field + "=" + sqlValue(value));
        return this;
    }

    public SqlWhere neq(String field, Object value) {
        conditions.add(field + "<>" + sqlValue(value));
        return this;
    }

    /** The field holds one of the values (none: no row). */
    public SqlWhere in(String field, java.util.Collection<?> values) {
        conditions.add(values.isEmpty() ? "1=0"
                : field + " in (" + String.join(",", values.stream().map(SqlWhere::sqlValue).toList()) + ")");
        return this;
    }

    public void build() {
        if (!conditions.isEmpty())
            target.accept("where " + String.join(" and ", conditions));
    }
}
