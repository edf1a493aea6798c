// Stand-in for the summer framework's entity list (cn.cerc.mis.ado.EntityMany): the rows of an @EntityTable class
// found by the first key values, by conditions or by SQL, as entities; new ones added, and ones changed or removed.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityHelper;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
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

    /** The rows that the SQL selects. */
    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add(sql.text());
        return new EntityMany<>(clazz, query.open());
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<X> error) throws X {
        if (query.eof())
            throw error.get();
        return this;
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<X> error) throws X {
        if (!query.eof())
            throw error.get();
        return this;
    }

    public boolean isPresent() {
        return !query.eof();
    }

    /** A new entity on a new row of the list: its post() writes it. */
    public T newEntity() {
        query.append();
        return EntityQuery.toEntity(clazz, query);
    }

    public boolean isEmpty() {
        return query.eof();
    }

    public int size() {
        return query.size();
    }

    public MysqlQuery dataSet() {
        return query;
    }

    /** The entity at that index, from 0. */
    public T get(int index) {
        query.setRecNo(index + 1);
        return EntityQuery.toEntity(clazz, query);
    }

    /** The entity's place in the list, from 1. */
    public int findRecNo(T entity) {
        return query.records().indexOf(((CustomEntity) entity).row()) + 1;
    }

    @Override
    public Iterator<T> iterator() {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < query.size(); i++)
            list.add(get(i));
        return list.iterator();
    }

    /** A new entity, filled by the action and written to the table. */
    public T insert(Consumer<T> action) {
        return EntityQuery.insert(query, clazz, action);
    }

    /** Writes the entity: into its row where it came from this list (or has its UID_ here), else as a new row. */
    public void post(T entity) {
        DataRow row = entity instanceof CustomEntity custom ? custom.row() : null;
        Object uid = uidOf(entity);
        if (row == null && uid != null && query.locate("UID_", uid))
            row = query.current();
        if (row != null && query.records().contains(row)) {
            query.setRecNo(query.records().indexOf(row) + 1);
            query.edit();
        } else
            query.append();
        EntityQuery.save(query, entity);
    }

    private Object uidOf(T entity) {
        Field field = EntityHelper.get(clazz).fields().get("UID_");
        try {
            return field == null ? null : field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Changes each entity by the action, and writes it. */
    public void updateAll(Consumer<T> action) {
        for (T entity : this) {
            action.accept(entity);
            post(entity);
        }
    }

    /** Removes the rows whose entities meet the test. */
    public void deleteIf(Predicate<T> test) {
        for (int i = query.size() - 1; i >= 0; i--)
            if (test.test(get(i))) {
                query.setRecNo(i + 1);
                query.delete();
            }
    }
}
