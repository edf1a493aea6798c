// Stand-in for the summer framework's record set (cn.cerc.db.core.DataSet): a head row, the body rows,
// a cursor over them, and the state and message that a service hands back.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

public class DataSet implements Iterable<DataRow> {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private DataRow head = new DataRow();
    private final List<DataRow> records = new ArrayList<>();
    private int recNo = 0;
    private int fetchNo = -1;
    private int state = 1;
    private String message = "";
    private final FieldDefs fields = new FieldDefs(() -> {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        records.forEach(row -> names.addAll(row.items().keySet()));
        return names;
    });

    public FieldDefs fields() {
        return fields;
    }

    public FieldMeta fields(String code) {
        return fields.get(code);
    }

    public DataRow head() {
        return head;
    }

    @Override
    public java.util.Iterator<DataRow> iterator() {
        return records.iterator();
    }

    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public int recNo() {
        return recNo;
    }

    public void setRecNo(int recNo) {
        this.recNo = recNo;
    }

    public DataRow current() {
        return recNo > 0 && recNo <= records.size() ? records.get(recNo - 1) : null;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public DataSet append() {
        DataRow row = newRecord();
        row.setDataSet(this);
        records.add(row);
        recNo = records.size();
        return this;
    }

    /** Adds a record made elsewhere (by a query) at the end. */
    protected void addRecord(DataRow row) {
        row.setDataSet(this);
        records.add(row);
    }

    protected DataRow newRecord() {
        return new DataRow();
    }

    public boolean first() {
        fetchNo = -1;
        recNo = records.isEmpty() ? 0 : 1;
        return recNo > 0;
    }

    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        return !eof();
    }

    /** Moves to each row in turn: true while there is one, then resets so that a new loop starts again. */
    public boolean fetch() {
        if (fetchNo < records.size() - 1) {
            fetchNo++;
            recNo = fetchNo + 1;
            return true;
        }
        fetchNo = -1;
        return false;
    }

    public void delete() {
        if (current() == null)
            return;
        records.remove(recNo - 1);
        if (fetchNo >= recNo - 1)
            fetchNo--;
        if (recNo > records.size())
            recNo = records.size();
    }

    public DataSet setValue(String field, Object value) {
        current().setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        return current().getValue(field);
    }

    public String getString(String field) {
        return current().getString(field);
    }

    public int getInt(String field) {
        return current().getInt(field);
    }

    public double getDouble(String field) {
        return current().getDouble(field);
    }

    public boolean getBoolean(String field) {
        return current().getBoolean(field);
    }

    public java.math.BigInteger getBigInteger(String field) {
        return current().getBigInteger(field);
    }

    public DataSet copyRecord(DataRow source) {
        current().copyValues(source);
        return this;
    }

    /** Copies the fields named (all where none is named) of the source into the current record. */
    public DataSet copyRecord(DataRow source, String[] fields) {
        if (fields.length == 0)
            return copyRecord(source);
        for (String field : fields)
            current().setValue(field, source.getValue(field));
        return this;
    }

    /** Goes to the first record whose fields (joined by ;) hold the values; answers whether there is one. */
    public boolean locate(String fields, Object... values) {
        String[] names = fields.split(";");
        for (int i = 0; i < records.size(); i++) {
            int k = 0;
            while (k < names.length && String.valueOf(values[k]).equals(records.get(i).getString(names[k])))
                k++;
            if (k == names.length) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return current().getEnum(field, clazz);
    }

    /** Removes all records (the head stays). */
    public void clear() {
        records.clear();
        recNo = 0;
        fetchNo = -1;
    }

    /** Starts changing the current record (a plain record set keeps its changes as they are made). */
    public DataSet edit() {
        if (current() == null)
            throw new IllegalStateException("no current record");
        return this;
    }

    /** Ends the change of the current record (a query writes it to its table). */
    public void post() {
        if (current() == null)
            throw new IllegalStateException("no current record");
    }

    public FastDate getFastDate(String field) {
        return current().getFastDate(field);
    }

    public Datetime getDatetime(String field) {
        return current().getDatetime(field);
    }

    /** Sorts the rows by the fields, each "Field" or "Field desc". */
    public DataSet setSort(String... fields) {
        java.util.Comparator<DataRow> order = (a, b) -> 0;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            java.util.Comparator<DataRow> one = (a, b) -> {
                Object x = a.getValue(parts[0]), y = b.getValue(parts[0]);
                if (x instanceof Number m && y instanceof Number n)
                    return Double.compare(m.doubleValue(), n.doubleValue());
                return a.getString(parts[0]).compareTo(b.getString(parts[0]));
            };
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        records.sort(order);
        first();
        return this;
    }

    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : source.records) {
            append();
            current().copyValues(row);
        }
        return this;
    }

    public int state() {
        return state;
    }

    /** The call succeeded (state 1). */
    public DataSet setOk() {
        return setState(1);
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public String message() {
        return message;
    }

    public DataSet setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    public String json() {
        List<Map<String, Object>> body = new ArrayList<>();
        for (DataRow row : records)
            body.add(plain(row));
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("state", state);
        root.put("message", message);
        root.put("head", plain(head));
        root.put("body", body);
        return GSON.toJson(root);
    }

    private static Map<String, Object> plain(DataRow row) {
        Map<String, Object> map = new LinkedHashMap<>();
        row.items().forEach((k, v) -> map.put(k, v instanceof Datetime ? v.toString() : v));
        return map;
    }

    public DataSet setJson(String json) {
        records.clear();
        head = new DataRow();
        Map<String, Object> root = GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
        if (root == null)
            return this;
        if (root.get("state") instanceof Number)
            state = ((Number) root.get("state")).intValue();
        setMessage((String) root.get("message"));
        if (root.get("head") instanceof Map<?, ?> map)
            map.forEach((k, v) -> head.setValue((String) k, v));
        if (root.get("body") instanceof List<?> list)
            for (Object item : list) {
                append();
                ((Map<?, ?>) item).forEach((k, v) -> setValue((String) k, v));
            }
        first();
        return this;
    }

    @Override
    public String toString() {
        return json();
    }
}
