// Stand-in for the summer framework's entity queries (cn.cerc.mis.ado.EntityQuery): entities of an
// @EntityTable class read from MariaDB through MysqlQuery.
package cn.cerc.mis.ado;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;

import cn.cerc.db.core.EntityHelper;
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

    /** Writes the entity's fields that have a value (after its post hooks) into the query's current row, posts it, and reads it back. */
    @SuppressWarnings("unchecked")
    static <T> void save(MysqlQuery query, T entity) {
        EntityHelper<T> helper = EntityHelper.get((Class<T>) entity.getClass());
        if (entity instanceof CustomEntity custom)
            custom.bind(query, query.current());
        if (entity instanceof CustomEntity.PostHooks hooks) {
            if (query.isNewRecord())
                hooks.onInsertPost(query.handle());
            else
                hooks.onUpdatePost(query.handle());
        }
        helper.copyTo(entity, query.current());
        query.post();
        T saved = helper.toEntity(query.current());
        helper.fields().values().forEach(field -> {
            try {
                field.set(entity, field.get(saved));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The entity of the query's current row (bound to it where it is a CustomEntity). */
    static <T> T toEntity(Class<T> clazz, MysqlQuery query) {
        T entity = EntityHelper.get(clazz).toEntity(query.current());
        if (entity instanceof CustomEntity custom)
            custom.bind(query, query.current());
        return entity;
    }
}
