// Stand-in for the summer framework's Redis connection (cn.cerc.db.redis.JedisFactory): a Jedis connection from a pool
// to the Redis server of the settings redis.host and redis.port; close() hands it back.
package cn.cerc.db.redis;

import cn.cerc.db.core.ServerConfig;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisFactory {
    private static JedisPool pool;

    public static synchronized Jedis getJedis() {
        if (pool == null)
            pool = new JedisPool(ServerConfig.getProperty("redis.host"), Integer.parseInt(ServerConfig.getProperty("redis.port")));
        return pool.getResource();
    }
}
