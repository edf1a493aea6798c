// Stand-in for the summer framework's record (cn.cerc.db.core.DataRow): one row of named values.
package cn.cerc.db.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRow {
    private final Map<String, Object> items = new LinkedHashMap<>();
    private final FieldDefs fields = new FieldDefs(() -> items.keySet());
    private DataSet dataSet;

    /** The record set the row is in, or null. */
    public DataSet dataSet() {
        return dataSet;
    }

    void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public static DataRow of(Object... keyValues) {
        DataRow row = new DataRow();
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            row.setValue((String) keyValues[i], keyValues[i + 1]);
        return row;
    }

    public DataRow setValue(String field, Object value) {
        items.put(field, value);
        return this;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public Map<String, Object> items() {
        return items;
    }

    public FieldDefs fields() {
        return fields;
    }

    public boolean exists(String field) {
        return items.containsKey(field);
    }

    public boolean hasValue(String field) {
        Object value = items.get(field);
        return value != null && !"".equals(value.toString());
    }

    public String getString(String field) {
        Object value = items.get(field);
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d))
                return String.valueOf((long) d);
        }
        return value.toString();
    }

    public int getInt(String field) {
        return (int) getDouble(field);
    }

    public double getDouble(String field) {
        Object value = items.get(field);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof Enum<?> item)
            return item.ordinal();
        String text = getString(field).trim();
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    public java.math.BigInteger getBigInteger(String field) {
        return java.math.BigInteger.valueOf((long) getDouble(field));
    }

    public boolean getBoolean(String field) {
        Object value = items.get(field);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        String text = getString(field).trim();
        if (text.matches("-?\\d+(\\.\\d+)?"))
            return Double.parseDouble(text) != 0;
        return "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
    }

    public Datetime getDatetime(String field) {
        Object value = items.get(field);
        if (value instanceof Datetime)
            return (Datetime) value;
        return hasValue(field) ? new Datetime(getString(field)) : Datetime.zero();
    }

    public FastDate getFastDate(String field) {
        return getDatetime(field).toFastDate();
    }

    /** The value as an enum: by ordinal where it is a number, else by name. */
    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        Object value = items.get(field);
        if (value != null && clazz.isInstance(value))
            return clazz.cast(value);
        String text = getString(field);
        for (T item : clazz.getEnumConstants())
            if (item.name().equals(text))
                return item;
        return clazz.getEnumConstants()[getInt(field)];
    }

    public void clear() {
        items.clear();
    }

    /** The values of a JSON object (as written by toString()). */
    public DataRow setJson(String json) {
        java.util.Map<String, Object> map = new com.google.gson.Gson().fromJson(json,
                new com.google.gson.reflect.TypeToken<java.util.Map<String, Object>>() {
                }.getType());
        if (map != null)
            items.putAll(map);
        return this;
    }

    /** The entity of the row's values. */
    public <T> T asEntity(Class<T> clazz) {
        return EntityHelper.get(clazz).toEntity(this);
    }

    public int size() {
        return items.size();
    }

    /** Copies the source's values of those fields. */
    public DataRow copyValues(DataRow source, FieldDefs fields) {
        for (FieldMeta field : fields.getItems())
            if (source.exists(field.code()))
                items.put(field.code(), source.getValue(field.code()));
        return this;
    }

    public DataRow copyValues(DataRow source) {
        items.putAll(source.items);
        return this;
    }

    /** The values as a JSON object. */
    @Override
    public String toString() {
        java.util.Map<String, Object> map = new LinkedHashMap<>();
        items.forEach((k, v) -> map.put(k, v instanceof Datetime || v instanceof Enum<?> ? v.toString() : v));
        return new com.google.gson.GsonBuilder().serializeNulls().create().toJson(map);
    }
}
