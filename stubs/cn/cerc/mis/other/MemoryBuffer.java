// Stand-in for the summer framework's per-user buffer (cn.cerc.mis.other.MemoryBuffer): values kept in this
// server's memory under the buffer type and keys, read when it opens and saved when it closes.
package cn.cerc.mis.other;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.DataRow;

public class MemoryBuffer extends DataRow implements AutoCloseable {
    private static final Map<String, Map<String, Object>> STORE = new ConcurrentHashMap<>();
    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();
    private final String key;

    public MemoryBuffer(Enum<?> type, String... keys) {
        key = type.name() + "." + String.join(".", keys);
        if (EXPIRES.getOrDefault(key, Long.MAX_VALUE) < System.currentTimeMillis()) {
            STORE.remove(key);
            EXPIRES.remove(key);
        }
        items().putAll(STORE.getOrDefault(key, Map.of()));
    }

    /** A cache key of a class's data: the class's name, the key and the version of its form. */
    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return String.join(".", clazz.getName(), key, String.valueOf(version));
    }

    /** The values are forgotten that many seconds from now. */
    public void setExpires(int seconds) {
        EXPIRES.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    /** The buffer's values. */
    public DataRow getRecord() {
        return this;
    }

    public void clear() {
        items().clear();
    }

    @Override
    public void close() {
        STORE.put(key, new LinkedHashMap<>(items()));
    }
}
