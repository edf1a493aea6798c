// Stand-in for the summer framework's entity list (cn.cerc.mis.ado.EntityMany): the rows of an @EntityTable class
// that meet the conditions, and new ones added to them.
package cn.cerc.mis.ado;

import java.util.function.Consumer;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityMany<T> {
    private final Class<T> clazz;
    private final MysqlQuery query;

    private EntityMany(Class<T> clazz, MysqlQuery query) {
        this.clazz = clazz;
        this.query = query;
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> conditions) {
        return new EntityMany<>(clazz, EntityQuery.query(handle, clazz, conditions));
    }

    /** A new entity, filled by the action and written to the table. */
    public T insert(Consumer<T> action) {
        try {
            T entity = clazz.getDeclaredConstructor().newInstance();
            action.accept(entity);
            query.append();
            EntityQuery.save(query, entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
