// Stand-in for the summer framework's file store (cn.cerc.db.mongo.MongoOSS): files kept in MongoDB GridFS by name.
// A stored file is served at the path that the setting oss.host names, followed by its name.
package cn.cerc.db.mongo;

import java.io.InputStream;
import java.util.Optional;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;

import cn.cerc.db.core.ServerConfig;

public class MongoOSS {

    public static GridFSBucket bucket() {
        return GridFSBuckets.create(MongoConfig.database());
    }

    /** The file's name in the store, from its name or from the address it is served at. */
    private static String name(String fileName) {
        String prefix = ServerConfig.getProperty("oss.host") + "/";
        return fileName.startsWith(prefix) ? fileName.substring(prefix.length()) : fileName;
    }

    /** Stores the file, with the content type where one is given, in place of any stored under its name. */
    public static void upload(String fileName, InputStream in, String contentType) {
        delete(fileName);
        GridFSUploadOptions options = new GridFSUploadOptions();
        if (contentType != null)
            options.metadata(new org.bson.Document("contentType", contentType));
        bucket().uploadFromStream(name(fileName), in, options);
    }

    public static Optional<GridFSFile> findByName(String fileName) {
        return Optional.ofNullable(find(fileName));
    }

    public static GridFSFile find(String fileName) {
        return bucket().find(Filters.eq("filename", name(fileName))).first();
    }

    public static void delete(String fileName) {
        for (GridFSFile file : bucket().find(Filters.eq("filename", name(fileName))))
            bucket().delete(file.getObjectId());
    }
}
