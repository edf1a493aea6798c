// Stand-in for the summer framework's single entity (cn.cerc.mis.ado.EntityOne): the row of an @EntityTable class
// found by its key, to read, add, change or delete.
package cn.cerc.mis.ado;

import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityOne<T> {
    private final Class<T> clazz;
    private final MysqlQuery query;

    private EntityOne(Class<T> clazz, MysqlQuery query) {
        this.clazz = clazz;
        this.query = query;
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... keyValues) {
        return new EntityOne<>(clazz, EntityQuery.query(handle, clazz, keyValues));
    }

    /** The row that the conditions find. */
    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> conditions) {
        return new EntityOne<>(clazz, EntityQuery.query(handle, clazz, conditions));
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<X> error) throws X {
        if (isPresent())
            throw error.get();
        return this;
    }

    public boolean isEmpty() {
        return query.eof();
    }

    public boolean isPresent() {
        return !query.eof();
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<X> error) throws X {
        if (isEmpty())
            throw error.get();
        return this;
    }

    public T get() {
        return isEmpty() ? null : EntityQuery.toEntity(clazz, query);
    }

    /** The row of the entity. */
    public DataRow current() {
        return query.current();
    }

    public MysqlQuery dataSet() {
        return query;
    }

    /** The entity, added (filled by the action) where there is none. */
    public T orElseInsert(Consumer<T> action) {
        return isEmpty() ? EntityQuery.insert(query, clazz, action) : get();
    }

    /** Writes the entity: into its row, or as the row where there is none yet. */
    public void post(T entity) {
        if (isEmpty())
            query.append();
        else
            query.edit();
        EntityQuery.save(query, entity);
    }

    public T update(Consumer<T> action) {
        T entity = get();
        action.accept(entity);
        query.edit();
        EntityQuery.save(query, entity);
        return entity;
    }

    public void delete() {
        query.delete();
    }
}
