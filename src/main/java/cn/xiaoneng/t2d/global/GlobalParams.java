/*
 * Holds app-wide state as public static fields (login user, server addresses, flags, counters,
 * preference names) and, through a lazily created singleton, the recent-contact database.
 * initDatabase must run before recentContactDao is used: it builds the helper and DAO from the one
 * recentcontact table definition, then opens the database. decodeUserId returns the leading part
 * of a composite id. LoginUser.loadFromLocal uses that part as the preference key of the stored
 * login.
 */
package cn.xiaoneng.t2d.global;

import android.content.Context;
import android.os.Environment;

import cn.xiaoneng.database.DatabaseConfig;
import cn.xiaoneng.database.DatabaseManager;
import cn.xiaoneng.t2d.parser.ServerInfoParser;
import cn.xiaoneng.t2d.storage.DatabaseOperator;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.util.Logger;

import java.util.HashSet;
import java.util.UUID;

public class GlobalParams
{
  private static GlobalParams instance = null;

  public static boolean serverListLoaded = false;
  public static boolean offlineMode = false;
  public static boolean soundEnabled = true;

  public static LoginUser loginUser = null;
  public static String siteId = null;
  /**
   * Generated once at class load: a random UUID string cut to 23 characters, which keeps the first
   * four hyphen-separated groups (8+1+4+1+4+1+4 = 23) and drops the last.
   */
  public static String sessionId = UUID.randomUUID().toString().substring(0, 23);

  public static String sharePreferenceName = null;
  public static String systemUrlPreferenceName = null;

  public static ServerInfoParser serverInfoParser = null;
  /**
   * Built once at class load from the external storage root plus "/xiaoneng/", so it ends in a
   * slash and file names can be appended directly.
   */
  public static final String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xiaoneng/";
  public static int encryption = 0;

  public static String flashServerUrl = null;
  public static String updateUrl = null;
  public static String versionLabel = null;
  public static String versionNumber = null;
  public static String imageUploadFileName = null;
  public static String t2dStatus = null;
  public static String siteIdConfigUrl = null;
  public static String kfAccountUrl = null;
  public static String trackServer = null;
  public static String t2dServer = null;

  public static String tchatServer = null;
  public static String crmServer = null;

  public static String serverUrl = null;
  public static String fileServer = null;
  public static String xpushImServer = null;
  public static String xpushThirdPushServer = null;

  public static HashSet<String> cachedUserIds = new HashSet<String>();

  public static int sendCount = 0;
  public static int unreadCount = 0;
  public static int serverListAttempts = 1;
  public static boolean forceQuit = false;

  /**
   * The agent's site, id and token as the manage server's left-message API takes them.
   */
  public static class ConfigConstants
  {
    public static String siteId = null;
    public static String userId = null;
    public static String token = null;
  }

  private DatabaseConfig dbHelper = null;
  public DatabaseOperator recentContactDao = null;

  /**
   * IF NOT EXISTS lets initDatabase run against a database that already has the table; gender and
   * age default to -1, like the matching UserInfo fields.
   */
  private final String createTableSql =
      "CREATE TABLE IF NOT EXISTS recentcontact (" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
          "guestuserid TEXT, " +
          "guestusername TEXT, " +
          "guestusericon TEXT, " +
          "source TEXT, " +
          "devicetype TEXT, " +
          "gender INTEGER DEFAULT (-1), " +
          "age INTEGER DEFAULT (-1), " +
          "status INTEGER, " +
          "city TEXT, " +
          "transferorinvite INTEGER, " +
          "usertype TEXT, " +
          "isreport INTEGER, " +
          "level INTEGER, " +
          "sessionid TEXT, " +
          "unreadcount INTEGER DEFAULT 0, " +
          "recenttime TEXT, " +
          "loginuserid TEXT, " +
          "guestuserinfo TEXT, " +
          "params1 TEXT, " +
          "params2 TEXT, " +
          "params3 TEXT, " +
          "params4 TEXT, " +
          "params5 TEXT, " +
          "params6 TEXT" +
          ")";

  private GlobalParams() {}

  public static GlobalParams getInstance()
  {
    // The first call creates the instance; later calls return that same object.
    if (instance == null)
    {
      instance = new GlobalParams();
    }
    return instance;
  }

  public void initDatabase(Context context, String dbName, int version)
  {
    // A DAO from an earlier call means a database is already open, so it is closed through
    // DatabaseManager before the helper and DAO are replaced.
    if (recentContactDao != null)
    {
      DatabaseManager.getInstance().closeDatabase();
    }

    String[] createSqls = new String[]{createTableSql};
    String[] tableNames = new String[]{"recentcontact"};

    dbHelper = new DatabaseConfig(context, dbName, version, createSqls, tableNames);
    recentContactDao = new DatabaseOperator(dbHelper);

    dbHelper.getReadableDatabase();
  }

  // 返回分隔符之前的部分
  public String decodeUserId(String userID, String split)
  {
    String str = null;
    Logger.debug("GlobalParams # decodeUserID # userID: " + userID + "; split: " + split);

    if (userID != null && userID.trim().length() > 0)
    {
      // split takes a regular expression. For "a_ISME9754_T2D_b" split on "_ISME9754_T2D_" it
      // gives ["a", "b"] and "a" is returned. An id without the separator comes back whole. An id
      // equal to the separator yields an empty array and so null.
      String[] arrayOfString = userID.split(split);
      if (arrayOfString != null && arrayOfString.length > 0)
      {
        str = arrayOfString[0];
      }
    }
    return str;
  }
}
