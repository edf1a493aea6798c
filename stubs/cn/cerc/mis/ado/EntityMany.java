// Stand-in for the summer framework's entity list (cn.cerc.mis.ado.EntityMany): the rows of an @EntityTable class
// found by the first key values or by conditions, as entities, and new ones added to them.
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityMany<T> implements Iterable<T> {
    private final Class<T> clazz;
    private final MysqlQuery query;

    private EntityMany(Class<T> clazz, MysqlQuery query) {
        this.clazz = clazz;
        this.query = query;
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> conditions) {
        return new EntityMany<>(clazz, EntityQuery.query(handle, clazz, conditions));
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, String... keyValues) {
        return new EntityMany<>(clazz, EntityQuery.query(handle, clazz, (Object[]) keyValues));
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<X> error) throws X {
        if (query.eof())
            throw error.get();
        return this;
    }

    public MysqlQuery dataSet() {
        return query;
    }

    /** The entity's place in the list, from 1. */
    public int findRecNo(T entity) {
        return query.records().indexOf(((CustomEntity) entity).row()) + 1;
    }

    @Override
    public Iterator<T> iterator() {
        List<T> list = new ArrayList<>();
        for (DataRow row : new ArrayList<>(query.records())) {
            query.setRecNo(query.records().indexOf(row) + 1);
            list.add(EntityQuery.toEntity(clazz, query));
        }
        return list.iterator();
    }

    /** A new entity, filled by the action and written to the table. */
    public T insert(Consumer<T> action) {
        return EntityQuery.insert(query, clazz, action);
    }
}
