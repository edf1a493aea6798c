// Stand-in for the summer framework's entity description (cn.cerc.db.core.EntityHelper): an entity class's fields
// (named as its table's columns), and the entity of a row.
package cn.cerc.db.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntityHelper<T> {
    private final Class<T> clazz;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    private EntityHelper(Class<T> clazz) {
        this.clazz = clazz;
        for (Field field : clazz.getDeclaredFields())
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                field.setAccessible(true);
                fields.put(field.getName(), field);
            }
    }

    public static <T> EntityHelper<T> get(Class<T> clazz) {
        return new EntityHelper<>(clazz);
    }

    public Map<String, Field> fields() {
        return fields;
    }

    /** A new entity with the row's values of its fields. */
    public T toEntity(DataRow row) {
        try {
            T entity = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields.values())
                if (row.exists(field.getName()))
                    field.set(entity, toType(field.getType(), row, field.getName()));
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity's fields that have a value, written into the row. */
    public void copyTo(T entity, DataRow row) {
        try {
            for (Field field : fields.values())
                if (field.get(entity) != null)
                    row.setValue(field.getName(), field.get(entity));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object toType(Class<?> type, DataRow row, String name) {
        if (row.getValue(name) == null && !type.isPrimitive())
            return null;
        if (type == String.class)
            return row.getString(name);
        if (type == int.class || type == Integer.class)
            return row.getInt(name);
        if (type == long.class || type == Long.class)
            return (long) row.getDouble(name);
        if (type == double.class || type == Double.class)
            return row.getDouble(name);
        if (type == boolean.class || type == Boolean.class)
            return row.getBoolean(name);
        if (type == FastDate.class)
            return row.getFastDate(name);
        if (type == Datetime.class)
            return row.getDatetime(name);
        if (type.isEnum())
            return type.getEnumConstants()[row.getInt(name)];
        return row.getValue(name);
    }
}
