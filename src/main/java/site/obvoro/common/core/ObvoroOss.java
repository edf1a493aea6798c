package site.obvoro.common.core;

import cn.cerc.db.core.ServerConfig;

/** Where the stored files (MongoOSS) are served: the setting oss.host. */
public class ObvoroOss {

    public static String host() {
        return ServerConfig.getProperty("oss.host");
    }

    /** A common file (an icon) of the site. */
    public static String getCommonFile(String path) {
        return "/" + path;
    }
}
