/*
 * Stores recent visitor contacts in the "recentcontact" SQLite table, through the DatabaseManager
 * that the constructor initializes. The two queries read the same 17 columns and copy each row
 * into a UserProfile. saveRecentContact builds a row from a profile and either inserts it or
 * updates the existing row; it calls hasRecentContact, queryGuestUser and updateRecentContact
 * along the way. Every public method is synchronized on the instance, and because Java monitors
 * are re-entrant, those nested calls inside saveRecentContact do not block. Failures are printed
 * and not rethrown, so callers see null, a partial result or no change.
 */
package cn.xiaoneng.t2d.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.xiaoneng.database.DatabaseConfig;
import cn.xiaoneng.database.DatabaseManager;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.t2d.user.model.UserProfile;

import java.util.ArrayList;

/**
 * 对数据库进行相关操作的工具类。
 */
public class DatabaseOperator {

    /**
     * 创建一个数据库操作对象
     * @param dbName  数据库配置
     */
    public DatabaseOperator(DatabaseConfig dbName) {
        // Each method below reaches the database through DatabaseManager.getInstance(), so an
        // instance of this class is what prepares that manager for them.
        DatabaseManager.initialize(dbName);
    }


    /**
     * 获取最近访客信息
     * @param selection       查询条件
     * @param selectionArgs   查询条件的参数
     * @param orderBy         排序方式
     * @param limit           返回记录数的限制
     */
    public synchronized ArrayList<UserProfile> queryRecentContacts(String selection, String[] selectionArgs, String orderBy, String limit, boolean isNeedOnlineStatus) {
        // Rows are appended in cursor order, which follows the orderBy and limit passed in by the
        // caller.
        ArrayList<UserProfile> result = new ArrayList<UserProfile>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();

            // 根据指定的SQL语句进行查询
            cursor = db.query("recentcontact",
                    new String[] {"guestuserid", "guestusername", "guestusericon", "source", "devicetype", "gender",
                            "age", "status", "city", "transferorinvite", "usertype", "isreport", "level", "unreadcount",
                            "recenttime", "guestuserinfo", "params1"}, selection, selectionArgs, null, null, orderBy, limit);

            // A query that matches no rows returns null, not an empty list. The finally block
            // still closes the cursor in that case.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    UserProfile guestUserInfo = new UserProfile();

                    // The column-to-field mapping is shared with queryGuestUser and with the
                    // ContentValues keys in saveRecentContact. A column renamed in one place has
                    // to be renamed in all three.
                    guestUserInfo.setUserId(cursor.getString(cursor.getColumnIndex("guestuserid")));
                    guestUserInfo.setUserName(cursor.getString(cursor.getColumnIndex("guestusername")));
                    guestUserInfo.setUserIcon(cursor.getString(cursor.getColumnIndex("guestusericon")));
                    guestUserInfo.setRegion(cursor.getString(cursor.getColumnIndex("source")));
                    // The mapping goes by column, not by field name: devicetype feeds rank,
                    // transferorinvite feeds score, isreport feeds messageCount, source feeds
                    // region, and params1 feeds latestMessage.
                    guestUserInfo.setRank(cursor.getInt(cursor.getColumnIndex("devicetype")));
                    guestUserInfo.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
                    guestUserInfo.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                    guestUserInfo.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                    guestUserInfo.setCity(cursor.getString(cursor.getColumnIndex("city")));
                    guestUserInfo.setScore(cursor.getInt(cursor.getColumnIndex("transferorinvite")));
                    guestUserInfo.setUserType(cursor.getString(cursor.getColumnIndex("usertype")));
                    guestUserInfo.setMessageCount(cursor.getInt(cursor.getColumnIndex("isreport")));
                    guestUserInfo.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                    guestUserInfo.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unreadcount")));
                    guestUserInfo.setRawJson(cursor.getString(cursor.getColumnIndex("guestuserinfo")));
                    // recenttime is stored as text and parsed here. For example, "1700" becomes
                    // 1700L. A null or non-numeric value throws, and the catch below then returns
                    // the rows read so far without this one.
                    guestUserInfo.setRecentTime((Long.valueOf(cursor.getString(cursor.getColumnIndex("recenttime"))).longValue()));

                    guestUserInfo.setLatestMessage(cursor.getString(cursor.getColumnIndex("params1")));

                    result.add(guestUserInfo);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            // After a failure the method still returns the list as built up to that point, so a
            // caller can get fewer rows than the table holds.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }


    /**
     * 根据访客Id查询该用户信息
     * @param orderBy           访客Id
     */
    public synchronized UserProfile queryGuestUser(String orderBy,boolean isNeedOnlineStatus) {
        // This object is created before the query, so when a read fails part-way the caller gets a
        // partly filled profile instead of null.
        UserProfile result = new UserProfile();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
            String sql = "guestuserid=?";
            cursor = db.query("recentcontact",
                    new String[] {"guestuserid", "guestusername", "guestusericon", "source", "devicetype", "gender",
                            "age", "status", "city", "transferorinvite", "usertype", "isreport", "level", "unreadcount",
                            "recenttime", "guestuserinfo", "params1"},
                    sql, new String[] {orderBy}, null, null, null);
            Logger.debug("DatabaseOperator # selectGuestUserInfo # cursor: " + cursor);

            if (cursor != null && cursor.getCount() > 0) {
                Logger.debug("DatabaseOperator # selectGuestUserInfo # cursor count: " + cursor.getCount());
                // Every matching row writes into the same object, so if several rows share the id,
                // the last row the cursor returns wins.
                while (cursor.moveToNext()) {
                    result.setUserId(cursor.getString(cursor.getColumnIndex("guestuserid")));
                    result.setUserName(cursor.getString(cursor.getColumnIndex("guestusername")));
                    result.setUserIcon(cursor.getString(cursor.getColumnIndex("guestusericon")));
                    result.setRegion(cursor.getString(cursor.getColumnIndex("source")));
                    result.setRank(cursor.getInt(cursor.getColumnIndex("devicetype")));
                    result.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
                    result.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                    result.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                    result.setCity(cursor.getString(cursor.getColumnIndex("city")));
                    result.setScore(cursor.getInt(cursor.getColumnIndex("transferorinvite")));
                    result.setUserType(cursor.getString(cursor.getColumnIndex("usertype")));
                    result.setMessageCount(cursor.getInt(cursor.getColumnIndex("isreport")));
                    result.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                    result.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unreadcount")));

                    result.setRawJson(cursor.getString(cursor.getColumnIndex("guestuserinfo")));
                    result.setRecentTime((Long.valueOf(cursor.getString(cursor.getColumnIndex("recenttime"))).longValue()));
                    result.setLatestMessage(cursor.getString(cursor.getColumnIndex("params1")));
                }
            } else {
                // An unknown guest id gives null. saveRecentContact calls this only after
                // hasRecentContact has found the id.
                return null;
            }
        } catch (Exception e) {
            // Failures such as an unparseable recenttime leave the fields set so far, and that
            // profile is still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * 保存最近访客信息
     * @param guestUserInfo         访客信息
     * @param currentLoginUserID    当前登录账户
     * @param sessionID              指定会话Id
     */
    public synchronized void saveRecentContact(UserProfile guestUserInfo, String currentLoginUserID, String sessionID) {
        Logger.debug("DatabaseOperator # addRecentContact # guestUserInfo: " + guestUserInfo
                + "; currentLoginUserID: " + currentLoginUserID + "; sessionID: " + sessionID);

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
            ContentValues values = new ContentValues();
            // The guest id is the row key for the hasRecentContact check, the lookup and the
            // update below.
            String guestUserID = guestUserInfo.getUserId();

            values.put("guestuserid",
                    guestUserID);

            values.put("guestusername",
                    guestUserInfo.getUserName());
            values.put("guestusericon",
                    guestUserInfo.getUserIcon());
            values.put("source",
                    guestUserInfo.getRegion());
            values.put("devicetype",
                    guestUserInfo.getRank());
            values.put("gender",
                    guestUserInfo.getGender());
            values.put("age",
                    guestUserInfo.getAge());
            values.put("status",
                    guestUserInfo.getStatus());
            values.put("city",
                    guestUserInfo.getCity());
            values.put("transferorinvite",
                    guestUserInfo.getScore());
            values.put("usertype",
                    guestUserInfo.getUserType());
            values.put("isreport",
                    guestUserInfo.getMessageCount());
            values.put("level",
                    guestUserInfo.getLevel());
            // sessionid and loginuserid are written only here. Neither query reads them back.
            values.put("sessionid", sessionID);
            values.put("unreadcount",
                    guestUserInfo.getUnreadCount());
            // recenttime is written as a decimal string, for example 1700 becomes "1700", so that
            // the Long.valueOf parse in the queries can read it back.
            values.put("recenttime",
                    guestUserInfo.getRecentTime() + "");
            values.put("loginuserid", currentLoginUserID);
            values.put("guestuserinfo", guestUserInfo.getRawJson());
            values.put("params1", guestUserInfo.getLatestMessage());


            // A null or blank guest id makes this false, so such a profile is always inserted as a
            // new row.
            boolean isContains = hasRecentContact(guestUserID);

            // 插入或者更新当前聊天窗口中的访客信息
            if(isContains) {
                UserProfile guestUserInfo_database = queryGuestUser(guestUserID,false);
                // A stored unread count above zero overrides the incoming one. For example, stored
                // 3 and incoming 0 keeps 3, while stored 0 and incoming 2 writes 2.
                if(guestUserInfo_database.getUnreadCount() > 0) {
                    values.put("unreadcount", guestUserInfo_database.getUnreadCount());
                }

                // The update matches rows by guestuserid, so every row with this id receives the
                // new values.
                updateRecentContact(values, guestUserID);
            } else {
                db.insert("recentcontact", null, values);
            }
        } catch (Exception e) {
            // Errors are only printed, and the caller is not told whether the save happened.
            e.printStackTrace();
        }
    }

    /**
     * 更新访客信息表
     * @param values      访客信息
     * @param guestUserID 访客Id
     */
    public synchronized void updateRecentContact(ContentValues values, String guestUserID) {
        Logger.debug("DatabaseOperator # updateRecentContact # values: " + values + "; guestUserID: " + guestUserID);

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
            String sql = "guestuserid=?";
            db.update("recentcontact", values, sql, new String[] { guestUserID });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据访客Id, 判断该用户是否在客户列表
     * @param guestUserID 访客Id
     */
    public synchronized boolean hasRecentContact(String guestUserID) {
        boolean result = false;
        Logger.debug("DatabaseOperator # isContainsContact # guestUserID: " + guestUserID);

        // Null or blank ids skip the query and report false.
        if (guestUserID != null && guestUserID.trim().length() > 0) {
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
                String sql = "guestuserid=?";
                // A null projection selects every column, but only the row count is used.
                Cursor cursor = db.query("recentcontact", null, sql, new String[] { guestUserID }, null, null, null);
                if (cursor.getCount() > 0) {
                    result = true;
                } else {
                    result = false;
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
