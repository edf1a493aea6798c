// Part of the MongoDB stand-in: the database of the server that mongo.uri names (the host starts one in-process).
package cn.cerc.db.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import cn.cerc.db.core.ServerConfig;

public class MongoConfig {
    private static MongoClient client;

    public static synchronized MongoDatabase database() {
        if (client == null)
            client = MongoClients.create(ServerConfig.getProperty("mongo.uri"));
        return client.getDatabase(ServerConfig.getProperty("db.name"));
    }
}
