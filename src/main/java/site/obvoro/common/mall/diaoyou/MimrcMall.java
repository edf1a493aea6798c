/*
 * Builds a mall API address from the MimrcMall setting: it fills in the local http.port, then
 * appends the enum constant's name as the last path part.
 */
package site.obvoro.common.mall.diaoyou;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

/** 钓友商城的接口地址：设置 MimrcMall（商城的根地址，${http.port} 为本机服务的端口）加上接口名 */
public class MimrcMall {

    public enum CMallUrlEnum {
        /** 会员最近一次登录的客户端 */
        UserClient,
        /** 会员的积分明细 */
        DiaoyouIntergral
    }

    /** 接口的地址，未设置商城时为空 */
    public static String getApi(IHandle handle, CMallUrlEnum api) {
        String site = ServerConfig.getProperty("MimrcMall").replace("${http.port}", ServerConfig.getProperty("http.port"));
        // An empty setting yields an empty string, which callers can test for. Otherwise, for
        // example, UserClient is appended after a slash.
        return site.isEmpty() ? "" : site + "/" + api.name();
    }
}
