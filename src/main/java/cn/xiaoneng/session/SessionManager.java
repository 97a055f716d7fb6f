/*
 * Holds the process-wide chat SDK session state in one lazily created instance. That state covers
 * the site and app key from initParams, the user identity from login, device and network details,
 * and server addresses cached per site. Assign context first, because network detection, settings
 * lookup and database setup all read it. Run initParams before login, because login reads siteId,
 * machineId and sourceType. login normalizes the uid, name and level, then saves the uid to
 * preferences and, on the shared thread pool, opens the per-user database and stores a basic-info
 * JSON. Validation failures set boolean flags that become numeric return codes, and are also
 * reported through StatusListener.onSdkStatus once a listener is set.
 */
package cn.xiaoneng.session;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import cn.xiaoneng.database.DatabaseConfig;
import cn.xiaoneng.database.DatabaseManager;
import cn.xiaoneng.util.ThreadPoolManager;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.config.SiteConfig;
import cn.xiaoneng.core.StatusListener;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.storage.MessageStore;
import cn.xiaoneng.storage.ServerConfigLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    /**
     * Created on the first getInstance call; every caller then shares this one object.
     */
    private static SessionManager instance = null;
    public static boolean loggingEnabled=false;
    public static boolean testMode = false;
    public static boolean pushEnabled=false;
    public static boolean offlineMode = false;
    /**
     * Assigned only in login, so checks made in initParams before the first login report only
     * through the return code, not the listener.
     */
    private StatusListener statusListener;
    /**
     * ServerInfo entries keyed by site id or seller id; saveServers writes them and
     * getServersFromMap reads them.
     */
    private Map<String, ServerInfo> serverCache = new HashMap<>();
    public boolean ready = false;
    public boolean connected = true;
    public String siteId = null;
    public String appKey = null;
    public boolean serverAddressValid = true;
    public String clientId = null;
    public String machineId = null;
    public String deviceInfo = null;
    public String userId = null;
    public String shortUid = null;
    public String userName = null;
    public int userLevel = 0;
    public int netType = 0; // 0未知，1wifi，2mobile
    public String sdkVersion = null;
    public String agentServerUrl = null;
    public String flashServerBase = null; // 可配置的flashserverbase
    public HashMap<String, String> extraInfo = null;
    public long timestamp = 0;
    private long trailSessionStart = 0; //create new id per 24hr
    private DatabaseConfig database = null;
    public MessageStore messageStore = null;
    public Context context = null;
    /**
     * Handlers keyed by session id, read by getChatHandler.
     */
    private Map<String, BaseMessage> chatHandlers = new HashMap<String, BaseMessage>();
    /**
     * Loaded lazily by getSettings; while the map is empty, the next call tries to load it again.
     */
    private Map<String, String> settings = new HashMap<String, String>();
    public ServerInfo serverInfo = null;
    public boolean siteIdValid = true;
    public boolean appKeyValid = true;
    public boolean uidValid = true;
    public boolean unameValid = true;
    public boolean userLevelValid = true;
    public String trailSessionId = "0";
    public int sourceType = 1;
    public int serverType = 0;
    public ConfigData config = null;
    public boolean dbReady = true;
    public int messageCount = 0;
    public int singleChat = 0;
    Map<String, Integer> attributes = new HashMap<String, Integer>();
    
    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Returns 0 on success, 201 for a blank site id, 202 for a blank app key (the site id is
     * checked first), or 203 if anything throws. The site id and app key are stored even when they
     * are invalid.
     */
    public int initParams(String ssiteId, String aappKey, int sourceTp, int serverTp) {
        int ret = 0;
        try {
            Logger.info("initParams siteid:", ssiteId, "appkey:", aappKey);
            // The flags are reset first so that a failure from an earlier call does not change
            // this call's code.
            siteIdValid = true;
            appKeyValid = true;
            checkSiteId(ssiteId);
            checkAppKey(aappKey);
            siteId = ssiteId;
            appKey = aappKey;
            sourceType = sourceTp;
            serverType = serverTp;
            getFlashServerUrl(ssiteId);
            clientId = ChatUtils.getClientId(context, null, sourceType);
            machineId = ChatUtils.getMachineId(context, null);
            deviceInfo = makeDeviceInfo();
            sdkVersion = "2.0.0.6012017";
            netType=updateNetType();
            Logger.info("initParams result clientid:" + clientId + ",machineid:" + machineId + ",device:" + deviceInfo + ",version:" + sdkVersion + ",nettype:" + netType);

            if (!siteIdValid) {
                ret = 201;
            } else if (!appKeyValid) {
                ret = 202;
            }
        } catch (Exception e) {
            Logger.error("Exception initParams:", e.toString());
            ret = 203;
        }
        return ret;
    }

    /**
     * Returns 0, or else the first of 401 (uid), 402 (name) and 403 (level) whose flag went false,
     * or 404 on an exception. The database work is queued asynchronously, so its outcome is not
     * reflected in the code.
     */
    public int login(String suid, String uname, int ulevel,StatusListener listener) {
        int ret = 0;
        try {
            uidValid = true;
            unameValid = true;
            userLevelValid = true;
            Logger.info("login,shortuid:", suid, "uname",uname);
            statusListener=listener;
            //1:若sourcetype=0，则自行拼接生成userId
            if(sourceType==0){
            	userId=makeLongUid(siteId, suid, machineId);
            }
            
            //2：若sourcetype=1,用户自行拼接
            if(sourceType==1){
            	userId=suid;
            }
            
            // Reverses makeLongUid's prefix; for example "s1_ISME9754_alice" gives "alice".
            shortUid = makeShortUid(userId);
            userName = makeUsername(uname);
            userLevel = checkUserLevel(ulevel);
            // The preference file name comes from the xn_spname entry of the loaded settings.
            PrefsStore prefs = new PrefsStore(context, (String) getSettings().get("xn_spname"));
            prefs.putString("uid", getInstance().userId);
            final JSONObject basicinfojson = new JSONObject();
            try {
                basicinfojson.put("siteid", getInstance().siteId);
                basicinfojson.put("appkey", getInstance().appKey);
                basicinfojson.put("model", getInstance().sourceType);
                basicinfojson.put("servertype", getInstance().serverType);
                basicinfojson.put("uid",getInstance().userId);
                basicinfojson.put("uname",getInstance().userName);
                basicinfojson.put("suid",getInstance().shortUid);
                basicinfojson.put("userlevel",getInstance().userLevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.error("loginParams addBasicInfo 2DB basicinfojson.toString():",basicinfojson.toString());
            // A null session id is passed here, so the message table is always listMsg for this
            // basic-info write.
            ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    initCurrentUsersDB(null);
                    messageStore.saveBasicInfo(basicinfojson.toString());
                }
            });

            if (!uidValid) {
                ret = 401;
            } else if (!unameValid) {
                ret = 402;
            } else if (!userLevelValid) {
                ret = 403;
            }
        } catch (Exception e) {
            Logger.error("Exception loginParams:", e.toString());
            ret = 404;
        }
        return ret;
    }
    
    /**
     * Returns listMsg unless sourceType is 1 and sessionId is non-blank; in that case the session
     * id with separators stripped by ChatUtils becomes the table name.
     */
    public String getTableName(String sessionId){
        String name = "listMsg";
        if(sourceType == 0){
            name = "listMsg";
        }else if(sourceType == 1){
            if(sessionId!=null&&sessionId.trim().length() != 0){
                name = ChatUtils.stripSeparators(sessionId);
            }
        }
        return name;
    }
    
    /**
     * Because of IF NOT EXISTS, running the statement against an existing table has no effect. The
     * name is concatenated straight into the SQL.
     */
    public String createMessageTableSql(String tableName){
        String sql = "create table if not exists " + tableName + "(id integer primary key autoincrement,msgid varchar(50),uid varchar(50),settingid varchar(50),sessionid varchar(50),msgjson varchar(200),msgtime varchar(20))";
        return sql;
    }
    
    /**
     * Points messageStore at the database named after the current userId, handing DatabaseConfig
     * the create statements and table names. Exceptions are logged and leave the previous database
     * and messageStore fields as they were.
     */
    public void initCurrentUsersDB(String sessionId) {
        try {
            String tableName=getTableName(sessionId);
            String sqlCreateTableMsg=createMessageTableSql(tableName);
            String[] tableSql = new String[] {sqlCreateTableMsg,
                    "create table if not exists chatSessionsInfo(id integer primary key autoincrement,settingid varchar(50),chatinfojson varchar(200))",
                    "create table if not exists basicInfo(id integer primary key autoincrement,basicinfojson varchar(200))" };
            String[] tableNames = new String[] { "basicInfo", "chatSessionsInfo", tableName };
            // An existing store means a database is open, so it is closed before the new user's
            // database is configured.
            if (messageStore != null) {
                DatabaseManager.getInstance().closeDatabase();
            }
            // For a database file that already exists, the create statements run directly on the
            // writable handle. This adds tables missing from it, such as the message table for a
            // new session id.
            if (DatabaseManager.databaseExists(context, userId) ) {
                Logger.info("databasetest", "database existed,_uid=" + userId);
                database = new DatabaseConfig(context, userId, 1, tableSql, tableNames);
                messageStore = new MessageStore(database);
                SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openWritableDatabase();
                sqLiteDatabase.execSQL("create table if not exists basicInfo(id integer primary key autoincrement,basicinfojson varchar(200))");
                sqLiteDatabase.execSQL("create table if not exists chatSessionsInfo(id integer primary key autoincrement,settingid varchar(50),chatinfojson varchar(200))");
                sqLiteDatabase.execSQL(sqlCreateTableMsg);
            } else {
                Logger.info("databasetest", "database not existed,_uid=" + userId);
                database = new DatabaseConfig(context, userId, 1, tableSql, tableNames);
                messageStore = new MessageStore(database);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Exception initCurrentUsersDB:",e.toString());
        }
    }

    /**
     * Only ever sets siteIdValid to false; initParams resets it to true beforehand. Callers here
     * ignore the returned boolean.
     */
    private boolean checkSiteId(String ssiteId) {
        boolean ret = true;
        if (ssiteId == null || ssiteId.trim().length() == 0) {
            ret = false;
            siteIdValid = ret;
            if (statusListener!=null) {
                statusListener.onSdkStatus(201);
            }
        }
        return ret;
    }
    
    private boolean checkAppKey(String aappKey) {
        boolean ret = true;
        if (aappKey == null || aappKey.trim().length() == 0) {
            ret = false;
            appKeyValid = ret;
            if (statusListener!=null) {
                statusListener.onSdkStatus(202);
            }
        }
        return ret;
    }

    /**
     * Accepts letters, digits, underscore, at sign and dot, and also the empty string. A null uid
     * throws inside the method and yields false.
     */
    private Boolean isValidAsciiUid(String uid) {
        Boolean isValid = false;
        try {
                isValid = uid.matches("[a-zA-Z0-9_@.]*");
        } catch (Exception e) {
            Logger.error("Exception makeLongUid:", e.toString());
        }
        return isValid;
    }
    
    /**
     * Allows the same characters as isValidAsciiUid plus CJK ideographs and whitespace.
     */
    private Boolean isValidUsername(String uname) {
        Boolean isValid = false;
        try {
                isValid = uname.matches("[a-zA-Z0-9_\u4E00-\u9FA5@.\\s]*");
        } catch (Exception e) {
            Logger.error("Exception makeLongUid:", e.toString());
        }
        return isValid;
    }
    
    /**
     * Picks suid, else machineId, else a guest id made of two concatenated timestamps, and cuts it
     * to 21 characters. It returns siteId plus the marker plus that id, capped at 64 characters.
     * For example, site "s1" and suid "alice" give "s1_ISME9754_alice". An invalid suid such as "a
     * b" sets uidValid to false, reports 401 and falls back to machineId.
     */
    private String makeLongUid(String ssiteId, String suid, String machineId) {
        String renStr = "";
        try {
            String longUid = "";
            String saveLongUid = "";
            String resultId = "";
            // A null suid skips validation, leaving uidValid at the true that login set.
            if (suid != null) {
                uidValid = isValidAsciiUid(suid);
            }
            if (!uidValid) {
                suid = null;
                if (statusListener!=null) {
                    statusListener.onSdkStatus(401);
                }
            }
            resultId = suid;
            if (suid == null || suid.trim().length() == 0) {
                resultId = machineId;
            }
            if (resultId == null || resultId.trim().length() == 0) {
                resultId = "guest" + System.currentTimeMillis() + System.currentTimeMillis();
            }
            saveLongUid = ssiteId;
            longUid = "_ISME9754_" + ((resultId.length() > 21) ? (resultId.substring(0, 21)) : resultId);
            saveLongUid += longUid;
            if (saveLongUid.length() > 64) {
                saveLongUid = saveLongUid.substring(0, 64);
            }
            renStr = saveLongUid;
        } catch (Exception e) {
            Logger.error("Exception makeLongUid:", e.toString());
            renStr = ssiteId + "_ISME9754_" + "guest" + System.currentTimeMillis() + System.currentTimeMillis();
            if (renStr.length() > 64) {
                renStr = renStr.substring(0, 64);
            }
        }
        return renStr;
    }

    /**
     * Returns the text after the first marker only when the marker sits past index 0. A uid that
     * starts with the marker or lacks it is returned whole, and blank input gives an empty string.
     */
    private String makeShortUid(String longUid) {
        String shortuid = "";
        try {
            if (longUid == null || longUid.trim().length() == 0) {
                shortuid = "";
            } else {
                String findStr = "_ISME9754_";
                int position = longUid.indexOf(findStr);
                if (position > 0) {
                    shortuid = longUid.substring(position + findStr.length());
                } else {
                    shortuid = longUid;
                }
            }
        } catch (Exception e) {
            Logger.error("Exception makeShortUid:", e.toString());
        }
        return shortuid;
    }

    /**
     * Spaces and parentheses become underscores, so "Bob (VIP)" becomes "Bob__VIP_". Disallowed
     * characters blank the name, set unameValid to false and report 402. Names over 32 characters
     * are cut to 32 and also report 402, but unameValid stays true, so login still returns 0.
     */
    private String makeUsername(String uname) {
        try {
            if (uname != null && uname.trim().length() != 0) {
                uname = uname.replace(" ", "_").replace("(", "_").replace(")", "_");
                unameValid = isValidUsername(uname);
                if(!unameValid){
                    uname = "";
                    if (statusListener!=null) {
                        statusListener.onSdkStatus(402);
                    }
                }else if (uname.length() > 32) {
                    uname = uname.substring(0, 32);
                    if (statusListener!=null) {
                        statusListener.onSdkStatus(402);
                    }
                }
            } else {
                uname = "";
            }
        } catch (Exception e) {
            Logger.error("Exception makeUsername:", e.toString());
            uname = "";
        }
        return uname;
    }

    /**
     * Clamps the level to 0..5: 7 becomes 5 and -2 becomes 0. In both cases userLevelValid is set
     * to false and 403 is reported.
     */
    private int checkUserLevel(int ulevel) {
        int ret = ulevel;
        boolean invalid = false;
        if (ret < 0) {
            ret = 0;
            invalid = true;
        }

        if (ret > 5) {
            ret = 5;
            invalid = true;
        }

        if (invalid) {
            try {
                userLevelValid = false;
                if (statusListener!=null) {
                    statusListener.onSdkStatus(403);
                }
            } catch (Exception e) {
                Logger.error("Exception makeUserlevel:", e.toString());
                return 0;
            }
        }
        return ret;
    }

    /**
     * Starts a new 24-hour period (86,400,000 ms) on first use or once the previous one has run
     * out, and sets trailSessionId to "1". The returned id is the period start with a random
     * 0..999 appended as text. For example, start 5000 and random 42 give "500042", so ids from
     * one period share a prefix.
     */
    public String createTrailSessionId() {
        String ret = "";
        try {
            long timemillis = System.currentTimeMillis();
            if (trailSessionStart == 0 || ((timemillis - trailSessionStart) > 1000 * 60 * 60 * 24)) {
                Logger.info("update trailsessionid change:", String.valueOf(timemillis));
                trailSessionStart = timemillis;
                trailSessionId = "1";
            }
            ret = String.valueOf(trailSessionStart) + (int) (Math.random() * 1000);
            Logger.info("update trailsessionid :", "" + ret);
        } catch (Exception e) {
            Logger.warn("Exception ", e.toString());
            ret = String.valueOf(System.currentTimeMillis());
        }
        return ret;
    }

    /**
     * Produces "Android_<release>_<model>". If release is null and model is set, the result starts
     * with "_". A result shorter than 2 characters falls back to the unknown-device text.
     */
    private String makeDeviceInfo() {
        String result = "";
        try {
            if (Build.VERSION.RELEASE != null) {
                result = "Android_" + Build.VERSION.RELEASE;
            }
            if (Build.MODEL != null) {
                result = result + "_" + Build.MODEL;
            }
            if (result == null || result.length() < 2) {
                result = "Android unkonwn device";
            }
            Logger.info("makeDeviceInfo:", result);
        } catch (Exception e) {
            Logger.warn("Exception ", e.toString());
            result = "Android unkonwn device";
        }
        return result;
    }

    /**
     * Returns 1 when the active network's type name is WIFI and 2 when it is MOBILE. No network, a
     * disconnected one, any other type, or an exception (for example from a null context) returns
     * 0, matching the codes noted on netType.
     */
    public int updateNetType() {
        int ret = 0;
        try {
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                String tName = networkInfo.getTypeName();
                if (tName.equalsIgnoreCase("WIFI")) {
                    ret = 1;
                } else if (tName.equalsIgnoreCase("MOBILE")) {
                    ret = 2;
                }
            }
        } catch (Exception e) {
            Logger.warn("Exception updateNetType ", e.toString());
        }
        return ret;
    }
    
    /**
     * A non-blank flashServerBase takes priority. Otherwise servertype 0, 1 or 2 selects the
     * online, rd or test URL from settings, and any other value yields null. The contex parameter
     * is never read.
     */
    private String getFlashServerUrlHead(Context contex,int servertype) {
        String urlhead = null;
        try {
            if (flashServerBase != null && flashServerBase.trim().length() != 0) {
                urlhead = flashServerBase + "func/getflashserver.php";
            } else {
                Map<String, String> settings = getSettings();
                if (settings != null) {
                    if (servertype == 0) {
                            urlhead = settings.get("xn_flashserver_url_online");
                    } else if (servertype == 1) {
                            urlhead = settings.get("xn_flashserver_url_rd");
                    } else if (servertype == 2) {
                            urlhead = settings.get("xn_flashserver_url_test");
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(" Exception getFlashServerURLHead " + e.toString());
        }
        return urlhead;
    }
    
    /**
     * from is AndroidSDK for sourceType 0, AndroidAPP for 1, and the text "null" otherwise. The
     * query values are appended without URL encoding, and the method returns null when no head is
     * found.
     */
    public String getFlashServerUrl(String ssiteId) {
        String url = null;
        try {
            String from = null;
            if (sourceType == 0) {
                from = "AndroidSDK";
            }
            if (sourceType == 1) {
                from = "AndroidAPP";
            }
            String _urlhead = getFlashServerUrlHead(context,serverType);
            if (_urlhead != null) {
                url = _urlhead + "?siteid=" + ssiteId + "&from=" + from + "&version=" + sdkVersion + "&appkey=" + appKey;
            }
        } catch (Exception e) {
            Logger.warn(" Exception getFlashServerURL " + e.toString());
        }
        return url;
    }
    
    /**
     * A blank site id falls back to the current siteId. The method returns whatever entry is
     * cached for that key, or null if there is none.
     */
    public ServerInfo getServersFromMap(String ssiteId) {
        ServerInfo serverInfo = null;
        try {
            if (ssiteId == null || ssiteId.trim().length() == 0) {
                ssiteId = siteId;
            }
            Logger.info("getServers,siteid:", ssiteId);
            serverInfo = serverCache.get(ssiteId);
            long currentTime = System.currentTimeMillis();
            // The freshness test (t2dStatus present and updated less than 900000 ms, i.e. 15
            // minutes, ago) only controls this write-back of the same entry. It has no effect on
            // the value returned.
            if (serverInfo != null 
                    && serverInfo.t2dStatus != null 
                    && serverInfo.updateTime > 0 
                    && currentTime - serverInfo.updateTime < 900000L) {
                serverCache.put(ssiteId, serverInfo);
            }
        } catch (Exception e) {
            Logger.warn(" Exception getServersFromMap " + e.toString());
            serverInfo = null;
        }
        return serverInfo;
    }
    
    /**
     * Parses the flashserver XML into a map and turns it into a ServerInfo. It then adds
     * siteidOrSellerid to the map, persists the map through SiteConfig, timestamps the entry and
     * caches it under the same key. Any exception returns null and caches nothing.
     */
    public ServerInfo saveServers(String siteidOrSeller, String serverxml) {
        ServerInfo serverInfo = null;
        try {
            Map<String, String> servers = ChatUtils.parseXmlToMap("flashserver", serverxml, null);
            serverInfo = saveServersFromMap(servers);
            servers.put("siteidOrSellerid", siteidOrSeller);
            SiteConfig.saveConfig(context, servers);
            serverInfo.refreshUpdateTime();
            if (serverInfo != null && serverInfo.updateTime > 0) {
                serverCache.put(siteidOrSeller, serverInfo);
            }
        } catch (Exception e) {
            Logger.error("Exception saveServers:", e.toString());
            serverInfo = null;
        }
        return serverInfo;
    }
    
    /**
     * Keys missing from the map leave their field null, and validStr reduces each MQTT address to
     * its first tcp entry. The method also sets the shared serverAddressValid flag from the result
     * code.
     */
    private ServerInfo saveServersFromMap(Map<String, String> values) {
        ServerInfo serverInfo = new ServerInfo();
        try {
            serverInfo.result = checkReturnResult(values.get("result"));
            serverInfo.t2dStatus = values.get("t2dstatus");
            serverInfo.tchatGoUrl = values.get("tchatgourl");
            serverInfo.fileServer = values.get("fileserver");
            serverInfo.manageServer = values.get("manageserver");
            serverInfo.trailServer = values.get("trailserver");
            serverInfo.imMqttServer = validStr(values.get("immqttserver"),"tcp");
            serverInfo.t2dMqttServer = validStr(values.get("t2dmqttserver"),"tcp");
            serverInfo.tchatMqttServer = validStr(values.get("tchatmqttserver"),"tcp");
            serverInfo.imServer2 = values.get("imserver2");
            serverInfo.t2dServer2 = values.get("t2dserver2");
            serverInfo.tchatServer2 = values.get("tchatserver2");
            serverInfo.agentServer = values.get("agentserver");
            serverInfo.history = values.get("history");
            serverInfo.coopUrl = values.get("coopurl");
            serverInfo.apiServer = values.get("apiserver");
            serverAddressValid = isValidServerType(serverInfo.result);
            Logger.info("serverurl", String.valueOf(serverInfo.result), "apiserver: "+serverInfo.apiServer, serverInfo.t2dStatus, serverInfo.tchatGoUrl, serverInfo.fileServer, serverInfo.manageServer, serverInfo.trailServer, serverInfo.imMqttServer, serverInfo.t2dMqttServer,
                    serverInfo.tchatMqttServer, serverInfo.imServer2, serverInfo.t2dServer2, serverInfo.tchatServer2, serverInfo.agentServer, serverInfo.history, "_coopurl="+serverInfo.coopUrl);
        } catch (Exception e) {
            Logger.error("Exception saveServersFromMap:", e.toString());
        }
        return serverInfo;
    }

    private String validStr(String str,String startStr) {
        String res = null;
        try {
            if (str != null) {
                if (str.trim().length() != 0) {
                    int startPosition = str.indexOf(startStr);
                    if (startPosition >= 0) {
                        int endPosition = str.substring(startPosition).indexOf(";");
                        if (endPosition < 0) {
                            res = str.substring(startPosition);
                        } else if (endPosition > 0) {
                            res = str.substring(startPosition).substring(0, endPosition);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Exception validStr:", e.toString());
        }
        return res;
    }
    
    /**
     * Defaults to 1 for null, blank or non-numeric input, because a parse failure is caught and
     * ret keeps its initial value.
     */
    private int checkReturnResult(String result) {
        int ret = 1;
        try {
            if (result != null) {
                if (result.trim().length() != 0) {
                    ret = Integer.parseInt(result);
                }
            }
        } catch (Exception e) {
            Logger.error("Exception checkReturnResult:", e.toString());
        }
        return ret;
    }
    
    /**
     * Only result codes 0 and 1 count as valid.
     */
    private boolean isValidServerType(int tpye) {
        boolean ret = false;
        if (tpye == 0 || tpye == 1) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Returns null when settingids is blank, and a blank uids defaults to settingids. The query
     * carries the singleton's site id, user id, client id and user level, plus ts as the current
     * epoch millis, all without URL encoding.
     */
    public String getKefuUrl(String kefuurl, String settingids, String uids) {
        String url = null;
        try {
            if (settingids != null && settingids.trim().length() != 0) {
                if (uids == null || uids.trim().length() == 0) {
                    uids = settingids;
                }
                url = kefuurl + "?query=requestchat&sitid=" + getInstance().siteId + "&settingid=" + settingids + "&uids=" + uids + "&uid=" + getInstance().userId 
                        + "&issingle=" + singleChat + "&cid=" + getInstance().clientId + "&type=" + getInstance().userLevel + "&ts="
                        + new Date().getTime();
            }
        } catch (Exception e) {
            Logger.error("Exception getKefuURL:" + e.getMessage());
        }
        return url;
    }

    /**
     * Loads the map from ServerConfigLoader on first use when context is set, then reuses it.
     * Returns null when nothing is loaded yet and context is null.
     */
    public Map<String, String> getSettings() {
        Map<String, String> ret = null;
        try {
            if (settings != null && settings.size() > 0) {
                ret = settings;
            } else if (context != null) {
                settings = ServerConfigLoader.loadConfig(context);
                ret = settings;
            }
        } catch (Exception e) {
            Logger.error("Exception getKefuURL:" + e.getMessage());
        }
        return ret;
    }

    /**
     * Returns null for a null or blank session id, and otherwise whatever handler is mapped, which
     * may also be null.
     */
    public BaseMessage getChatHandler(String sessionid) {
        BaseMessage hadler = null;
        if (sessionid == null || sessionid.trim().length() == 0) {
            return hadler;
        }
        hadler = chatHandlers.get(sessionid);
        return hadler;
    }
}
