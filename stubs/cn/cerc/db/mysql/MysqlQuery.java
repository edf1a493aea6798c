// Stand-in for the summer framework's MySQL record set (cn.cerc.db.mysql.MysqlQuery): runs its SQL text
// over the session's JDBC connection (MariaDB) and writes appended, edited and deleted rows back to the
// table named after "from", keyed by UID_ where the table has it.
package cn.cerc.db.mysql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;

public class MysqlQuery extends SqlQuery {
    private static final Pattern TABLE = Pattern.compile("(?i)\\bfrom\\s+`?([A-Za-z0-9_]+)");
    private final IHandle handle;
    private final StringBuilder sql = new StringBuilder();
    private int maximum = -1;
    private String table;
    private final List<String> columns = new ArrayList<>();

    /** A row as the table holds it: null while only appended, else its values when last read or written. */
    private static class Record extends DataRow {
        Map<String, Object> stored;
        boolean editing = true;
    }

    public MysqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public MysqlQuery add(String format, Object... args) {
        sql.append(args.length > 0 ? String.format(format, args) : format).append(' ');
        return this;
    }

    public SqlWhere addWhere() {
        return new SqlWhere(text -> add(text));
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    @Override
    protected DataRow newRecord() {
        return new Record();
    }

    private Connection connection() {
        return handle.getSession().getConnection();
    }

    /** Opens the rows to read only: post() then refuses. */
    public MysqlQuery openReadonly() {
        open();
        setReadonly(true);
        return this;
    }

    public MysqlQuery open() {
        setReadonly(false);
        records().clear();
        columns.clear();
        String text = sql.toString().trim();
        if (maximum >= 0)
            text += " limit " + maximum;
        Matcher m = TABLE.matcher(text);
        table = m.find() ? m.group(1) : null;
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(text)) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                columns.add(meta.getColumnLabel(i));
            while (rs.next()) {
                Record row = (Record) newRecord();
                for (int i = 1; i <= columns.size(); i++)
                    row.setValue(columns.get(i - 1), fromJdbc(rs.getObject(i)));
                row.stored = new LinkedHashMap<>(row.items());
                row.editing = false;
                addRecord(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + text, e);
        }
        first();
        return this;
    }

    private static Object fromJdbc(Object value) {
        if (value instanceof Timestamp)
            return new Datetime(((Timestamp) value).toLocalDateTime().toString());
        if (value instanceof LocalDateTime)
            return new Datetime(value.toString());
        if (value instanceof java.sql.Date)
            return new FastDate(((java.sql.Date) value).toLocalDate());
        if (value instanceof LocalDate)
            return new FastDate((LocalDate) value);
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).doubleValue();
        return value;
    }

    private static Object toJdbc(Object value) {
        if (value instanceof FastDate)
            return java.sql.Date.valueOf(((FastDate) value).asLocalDateTime().toLocalDate());
        if (value instanceof Datetime)
            return Timestamp.valueOf(((Datetime) value).asLocalDateTime());
        if (value instanceof Enum<?>)
            return ((Enum<?>) value).ordinal();
        return value;
    }

    /** What the rows are read and written as. */
    public IHandle handle() {
        return handle;
    }

    /** Whether the current row is not in the table yet: post() adds it. */
    public boolean isNewRecord() {
        return ((Record) current()).stored == null;
    }

    /** Starts editing the current row: post() writes the fields that changed. */
    @Override
    public MysqlQuery edit() {
        ((Record) current()).editing = true;
        return this;
    }

    @Override
    public void post() {
        if (isReadonly())
            throw new IllegalStateException("the rows are open to read only");
        Record row = (Record) current();
        if (!row.editing)
            throw new IllegalStateException("post() needs append() or edit() first");
        List<String> fields = new ArrayList<>();
        for (String field : row.items().keySet())
            if (columns.contains(field) && (row.stored == null || !java.util.Objects.equals(row.stored.get(field), row.getValue(field))))
                fields.add(field);
        if (row.stored == null)
            insert(row, fields);
        else if (!fields.isEmpty())
            update(row, fields);
        row.stored = new LinkedHashMap<>(row.items());
        row.editing = false;
    }

    /** Removes the current row, from the table too where it was read from there. */
    @Override
    public void delete() {
        Record row = (Record) current();
        if (row != null && row.stored != null) {
            List<Object> values = new ArrayList<>();
            execute("delete from " + table + whereStored(row, values), values);
        }
        super.delete();
    }

    private void insert(Record row, List<String> fields) {
        fields.removeIf(f -> row.getValue(f) == null);
        String text = String.format("insert into %s (%s) values (%s)", table, String.join(",", fields),
                String.join(",", java.util.Collections.nCopies(fields.size(), "?")));
        try (PreparedStatement ps = connection().prepareStatement(text, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < fields.size(); i++)
                ps.setObject(i + 1, toJdbc(row.getValue(fields.get(i))));
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (columns.contains("UID_") && keys.next())
                    row.setValue("UID_", keys.getLong(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void update(Record row, List<String> fields) {
        List<Object> values = new ArrayList<>();
        StringBuilder text = new StringBuilder("update " + table + " set ");
        for (String field : fields) {
            text.append(values.isEmpty() ? "" : ",").append(field).append("=?");
            values.add(row.getValue(field));
        }
        text.append(whereStored(row, values));
        execute(text.toString(), values);
    }

    private String whereStored(Record row, List<Object> values) {
        List<String> keys = new ArrayList<>();
        if (row.stored.get("UID_") != null)
            keys.add("UID_");
        else
            row.stored.forEach((k, v) -> {
                if (v != null)
                    keys.add(k);
            });
        for (String key : keys)
            values.add(row.stored.get(key));
        return " where " + String.join(" and ", keys.stream().map(k -> k + "=?").toList());
    }

    private void execute(String text, List<Object> values) {
        try (PreparedStatement ps = connection().prepareStatement(text)) {
            for (int i = 0; i < values.size(); i++)
                ps.setObject(i + 1, toJdbc(values.get(i)));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
