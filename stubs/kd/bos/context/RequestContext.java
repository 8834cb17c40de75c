/*
 * Stand-in for the host platform's request context (not part of this module): the
 * language, client type and IP of the thread's request.
 */
package kd.bos.context;

public class RequestContext {

    public enum Lang { zh_CN, en_US }

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private Lang lang = Lang.zh_CN;
    private String client = "web";
    private String loginIP = "127.0.0.1";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public Lang getLang() {
        return lang;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
