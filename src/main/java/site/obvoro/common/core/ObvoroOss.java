/*
 * host reads oss.host from the server config on each call. getCommonFile only adds a leading
 * slash, e.g. images/a.png gives /images/a.png.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.ServerConfig;

/** 存储文件（MongoOSS）的访问地址：设置 oss.host */
public class ObvoroOss {

    public static String host() {
        return ServerConfig.getProperty("oss.host");
    }

    /** 站点的公共文件（图标） */
    public static String getCommonFile(String path) {
        return "/" + path;
    }
}
