package cn.xiaoneng.session;

/**
 * The server addresses of one site from the flash-server list, cached by SessionManager for
 * 15 minutes from updateTime.
 */
public class ServerInfo {

    public int result;
    public String t2dStatus = null;
    public String tchatGoUrl = null;
    public String fileServer = null;
    public String manageServer = null;
    public String trailServer = null;
    public String imMqttServer = null;
    public String t2dMqttServer = null;
    public String tchatMqttServer = null;
    public String imServer2 = null;
    public String t2dServer2 = null;
    public String tchatServer2 = null;
    public String agentServer = null;
    public String history = null;
    public String coopUrl = null;
    public String apiServer = null;
    public long updateTime = 0;

    public void refreshUpdateTime() {
        updateTime = System.currentTimeMillis();
    }
}
