// Stand-in for the summer framework's entity cache (cn.cerc.mis.ado.BatchCache): entities of one table looked
// up by their key, each read once.
package cn.cerc.mis.ado;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.EntityHelper;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class BatchCache<T> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    public Optional<T> get(String key) {
        return items.computeIfAbsent(key, k -> {
            MysqlQuery query = EntityQuery.query(handle, clazz, k);
            return query.eof() ? Optional.empty() : Optional.of(EntityHelper.get(clazz).toEntity(query.current()));
        });
    }

    /** The value that the getter reads from the entity of the key, or the key itself where there is none. */
    public String getOrDefault(Function<T, String> getter, String key) {
        return get(key).map(getter).orElse(key);
    }
}
