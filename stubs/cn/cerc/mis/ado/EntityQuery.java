// Stand-in for the summer framework's entity queries (cn.cerc.mis.ado.EntityQuery): entities of an
// @EntityTable class read from MariaDB through MysqlQuery.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityQuery {

    /** The entity of that key, if there is one. */
    public static <T> Optional<T> findOne(IHandle handle, Class<T> clazz, Object... keyValues) {
        return Optional.ofNullable(EntityOne.open(handle, clazz, keyValues).get());
    }

    public static <T> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }

    /** The query of the entity's table for the given key values, in the order of the keys after CorpNo_. */
    static MysqlQuery query(IHandle handle, Class<?> clazz, Object... values) {
        String[] keys = clazz.getAnnotation(EntityTable.class).keys();
        return query(handle, clazz, where -> {
            int i = 0;
            for (String key : keys)
                if (!"CorpNo_".equals(key) && i < values.length)
                    where.eq(key, values[i++]);
        });
    }

    /** The query of the entity's table in the handle's corp, with the conditions that the consumer adds. */
    static MysqlQuery query(IHandle handle, Class<?> clazz, Consumer<SqlWhere> conditions) {
        EntityTable table = clazz.getAnnotation(EntityTable.class);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table.name());
        SqlWhere where = query.addWhere();
        if (Arrays.asList(table.keys()).contains("CorpNo_"))
            where.eq("CorpNo_", handle.getCorpNo());
        conditions.accept(where);
        where.build();
        return query.open();
    }

    /** A new entity, filled by the action and appended to the query's table. */
    static <T> T insert(MysqlQuery query, Class<T> clazz, Consumer<T> action) {
        try {
            T entity = clazz.getDeclaredConstructor().newInstance();
            action.accept(entity);
            query.append();
            save(query, entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the entity's fields that have a value into the query's current row, and posts it. */
    static <T> void save(MysqlQuery query, T entity) {
        try {
            for (Field field : fields(entity.getClass()))
                if (field.get(entity) != null)
                    query.setValue(field.getName(), field.get(entity));
            query.post();
            for (Field field : fields(entity.getClass()))
                if (query.current().exists(field.getName()))
                    field.set(entity, toType(field.getType(), query.current(), field.getName()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity of the query's current row (bound to it where it is a CustomEntity). */
    static <T> T toEntity(Class<T> clazz, MysqlQuery query) {
        T entity = toEntity(clazz, query.current());
        if (entity instanceof CustomEntity custom)
            custom.bind(query, query.current());
        return entity;
    }

    static <T> T toEntity(Class<T> clazz, DataRow row) {
        try {
            T entity = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz))
                if (row.exists(field.getName()))
                    field.set(entity, toType(field.getType(), row, field.getName()));
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields())
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                list.add(field);
            }
        return list;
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
        if (type.isEnum())
            return type.getEnumConstants()[row.getInt(name)];
        return row.getValue(name);
    }
}
