// Stand-in for the summer framework's client information: the device the request comes from.
package cn.cerc.mis.core;

import javax.servlet.http.HttpServletRequest;

public class AppClient {
    private final String userAgent;

    public AppClient(HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        this.userAgent = agent == null ? "" : agent;
    }

    /** A big-screen board (看板). */
    public boolean isKanban() {
        return userAgent.contains("Kanban");
    }

    public boolean isPhone() {
        return userAgent.contains("Mobile") || userAgent.contains("Android") || userAgent.contains("iPhone");
    }
}
