/*
 * Keeps agent login data in named PrefsStore files. Site ids are kept as one JSON array under the
 * "allsiteid" key. Each site id is also its own key, whose value is a JSON object mapping company
 * ids to login records written by LoginJsonWriter, with server addresses nested inside as a JSON
 * string. saveLoginUser and updateLoginUser change only the per-site object and add nothing to
 * "allsiteid", which only addSiteId and removeSiteId edit. removeLoginUser is where the two are
 * brought into step. Further methods store system URLs and visitor-source entries, rewriting the
 * icon paths in the latter, and most of them print exceptions rather than rethrow them.
 */
package cn.xiaoneng.t2d.storage;

import android.content.Context;

import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.t2d.json.LoginJsonWriter;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.SystemUrl;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供对SharePreference进行操作的工具类
 */
public class SharePreferenceOperator {

    /**
     * 增加记录站点ID的字符串到SharedPreference中。
     * @param context  当前的上下文对象
     * @param preferenceFileName 存储信息的文件
     * @param siteID             需要保存的站点ID
     */
    public static void addSiteId(Context context, String preferenceFileName, String siteID) {
        Logger.debug("SharePreferenceOperator # addSiteIDToArray # name: " + preferenceFileName + "; siteID: " + siteID);

        try {
            // A null or blank site id writes nothing.
            if (siteID != null && siteID.trim().length() > 0) {
                // The duplicate check uses isSiteIdStored, so an id already in the array is not
                // appended a second time.
                if (!isSiteIdStored(context, preferenceFileName, siteID)) {
                    PrefsStore prefsStore = new PrefsStore(context, preferenceFileName);

                    // 如果未能查询到所有记录的站点ID，则创建新的数组，并开始记录所有的站点ID
                    if (!prefsStore.contains("allsiteid")) {
                        try {
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(siteID);
                            // A missing list starts as a one-element array; for example, "s1"
                            // gives ["s1"].
                            prefsStore.putString("allsiteid", jsonArray.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 取出已保存的所有站点ID的字符串
                        String allSiteID = prefsStore.getString("allsiteid");
                        // A stored value that is blank is handled like a missing one and replaced
                        // with a fresh single-entry array.
                        if (allSiteID != null && allSiteID.trim().length() > 0) {
                            try {
                                // If the stored text is not a valid JSON array, the JSONException
                                // is printed and nothing is written.
                                JSONArray jsonArray = new JSONArray(allSiteID);
                                // New ids go to the end, so the array keeps the order in which
                                // sites were added.
                                jsonArray.put(siteID);
                                prefsStore.putString("allsiteid", jsonArray.toString());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            try {
                                JSONArray jsonArray = new JSONArray();
                                jsonArray.put(siteID);
                                prefsStore.putString("allsiteid", jsonArray.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 从SharedPreference中删除指定的站点ID
     * @param context  当前的上下文对象
     * @param profileName 存储信息的文件
     * @param siteID      需要删除的站点ID
     */
    private static void removeSiteId(Context context, String profileName, String siteID) {
        Logger.debug("SharePreferenceOperator # deleteSiteID # name: " + profileName + "; siteID: " + siteID);

        // A blank file name or site id leaves the store untouched.
        if (profileName != null && profileName.trim().length() > 0) {
            if (siteID != null && siteID.trim().length() > 0) {
                try {
                    PrefsStore prefsStore = new PrefsStore(context, profileName);

                    if (prefsStore.contains("allsiteid")) {
                        // 取出已保存的所有站点ID的字符串
                        String siteIDValue = prefsStore.getString("allsiteid");

                        // 如果传入的站点ID存在于已有的字符串中，则删除指定的站点ID
                        if (siteIDValue != null && siteIDValue.trim().length() > 0 && siteIDValue.contains(siteID)) {
                            // The check above is a plain substring test, so it can pass on a
                            // partial match. For example, "a" is found in ["ab"]. The loop below
                            // compares whole entries, so in that case nothing is removed and the
                            // same array is written back.
                            JSONArray jsonArray = new JSONArray(siteIDValue);
                            ArrayList<String> array = new ArrayList<String>();
                            int j = 0;

                            // Every entry equal to the site id is skipped, so any duplicates are
                            // removed as well, and the other entries keep their order. For
                            // example, removing "a" from ["a","b","a"] gives ["b"].
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (!siteID.equals(jsonArray.getString(i))) {
                                    array.add(j, jsonArray.getString(i));
                                    j++;
                                }
                            }

                            // The array is rebuilt from the kept entries because the array is
                            // filled by index from the list, never edited in place.
                            jsonArray = new JSONArray();

                            for (int i = 0; i < array.size(); i++) {
                                jsonArray.put(i, array.get(i));
                            }

                            prefsStore.putString("allsiteid", jsonArray.toString());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 查询SharedPreference中已保存的所有站点ID
     * @param context  当前的上下文对象
     * @param preferenceFileName 存储信息的文件
     * @return  所有已保存的站点ID数组
     */
    public static ArrayList<String> getAllSiteIds(Context context, String preferenceFileName) {
        Logger.debug("SharePreferenceOperator # selectAllSiteID # name: " + preferenceFileName);

        // A missing or blank "allsiteid" value leaves this null. Callers must handle null as well
        // as an empty list.
        ArrayList<String> result = null;
        ArrayList<String> array = new ArrayList<String>();

        try {
            PrefsStore prefsStore = new PrefsStore(context, preferenceFileName);

            if (prefsStore.contains("allsiteid")) {
                // 取出已保存的所有站点ID的字符串
                String allSiteID = prefsStore.getString("allsiteid");
                if (allSiteID != null && allSiteID.trim().length() > 0) {
                    JSONArray jsonArray = new JSONArray(allSiteID);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optString turns a non-string entry into its text form instead of
                        // failing.
                        array.add(jsonArray.optString(i));
                    }
                    result = array;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // When parsing fails, the ids read so far are returned, which can be an empty list.
            result = array;
        }

        return result;
    }

    /**
     * 检测指定的站点ID是否已存在于存储的站点信息中
     * @param context  当前的上下文对象
     * @param profileName 存储信息的文件
     * @param site      需要查询的站点的ID
     * @return          true: 存在
     *                  false: 不存在
     */
    public static boolean isSiteIdStored(Context context, String profileName, String site) {
        boolean result = false;

        Logger.debug("SharePreferenceOperator # isSiteIDContains # name: " + profileName + "; siteID: " + site);

        // Reads the same "allsiteid" text that addSiteId and removeSiteId maintain, looking for the
        // id as a whole quoted entry of that JSON array.
        PrefsStore prefsStore = new PrefsStore(context, profileName);

        // 根据发过来的站点ID,判断是否存在于已有的站点ID数组信息中
        if (prefsStore.contains("allsiteid")) {
            // 取出已保存的所有站点ID的字符串
            String allSiteID = prefsStore.getString("allsiteid");
            // The id is searched for in its quoted JSON form, so only a whole entry matches. For
            // example, "a" looks for "\"a\"", which is not found in ["ab"].
            if (allSiteID.contains(JSONObject.quote(site))) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }


    /**
     * 查询指定的登录用户信息
     * @param context  当前的上下文对象
     * @param profileName 存储信息的文件
     * @param site      站点Id
     * @param company      用户Id
     * @return              指定条件的登录用户信息
     */
    public static LoginUser getLoginUser(Context context, String profileName, String site, String company) {
        Logger.debug("SharePreferenceOperator # selectLoginUser # name: " + profileName + "; siteID: " + site
                + "; userID: " + company);

        LoginUser result = null;

        // Both the site and the company must be non-blank, otherwise null is returned.
        if (site != null && site.trim().length() > 0 && company != null
                && company.trim().length() > 0) {
            PrefsStore prefsStore = new PrefsStore(context, profileName);

            // 根据siteid拿到对应的整个信息包括多个company
            if (prefsStore.contains(site)) {
                LoginUser loginUser = new LoginUser();

                JSONObject jsonObject;
                JSONObject jsonObject_userData;
                // The stored value looks like {company: {pureuserid, pwd, isremember, usericon,
                // logintime, server}}, where server is itself a JSON string holding the server
                // addresses.
                String userData = prefsStore.getString(site);

                try {
                    jsonObject = new JSONObject(userData);
                    // A site that is known but has no entry for this company returns null.
                    if (jsonObject.has(company)) {
                        jsonObject_userData = (JSONObject) jsonObject.get(company);
                        // siteId carries the site key. saveLoginUser and updateLoginUser
                        // read it back as the site key, so the two must stay paired.
                        loginUser.siteId = site;
                        loginUser.userId = company;
                        loginUser.pureUserId = jsonObject_userData.optString("pureuserid");
                        loginUser.password = jsonObject_userData.optString("pwd");
                        loginUser.remember = (jsonObject_userData.optInt("isremember"));
                        loginUser.userIcon = jsonObject_userData
                                .optString("usericon");
                        loginUser.loginTime = jsonObject_userData
                                .optString("logintime");

                        String server = jsonObject_userData
                                .optString("server");
                        // When server is blank, every server field keeps the default value of
                        // LoginUser.
                        if (server != null && server.trim().length() > 0) {
                            JSONObject jsonObject_server = new JSONObject(server);
                            loginUser.serverAddress = jsonObject_server
                                    .optString("t2dserver");
                            loginUser.tchatServer = jsonObject_server
                                    .optString("tchatserver");
                            loginUser.crmServer = jsonObject_server
                                    .optString("crmserver");
                            loginUser.manageServer = jsonObject_server
                                    .optString("managerserver");
                            loginUser.fileServer = jsonObject_server
                                    .optString("fileserver");
                            loginUser.trailServer = jsonObject_server
                                    .optString("trailserver");
                            loginUser.t2dStatus = jsonObject_server
                                    .optString("t2dstatus");
                            loginUser.xpushImServer = jsonObject_server
                                    .optString("xpushimserver");
                            loginUser.xpushThirdPushServer = jsonObject_server
                                    .optString("xpushthirdpushserver");
                        }

                        result = loginUser;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // On a JSONException the user is returned with only the fields set before the
                    // failure.
                    result = loginUser;
                }
            }
        }

        return result;
    }

    /**
     * 查询SharedPreference中指定站点的所有登录用户信息
     * @param context  当前的上下文对象
     * @param profileName 存储信息的文件
     * @param site      站点Id
     * @return          所有登录用户信息
     */
    public static ArrayList<LoginUser> getAllLoginUsers(Context context, String profileName, String site) {
        Logger.debug("SharePreferenceOperator # selectAllLoginUser # name: " + profileName + "; siteID: "
                + site);

        ArrayList<LoginUser> result = null;
        ArrayList<LoginUser> arrayList = null;

        // A blank site or a site with no stored value gives null, not an empty list.
        if (site != null && site.trim().length() > 0) {
            PrefsStore prefsStore = new PrefsStore(context, profileName);
            // 根据siteid拿到对应的整个信息包括多个company
            if (prefsStore.contains(site)) {
                arrayList = new ArrayList<LoginUser>();

                String loginUserData = prefsStore.getString(site);

                JSONObject jsonObject;
                JSONObject jsonObject_userData;
                try {
                    jsonObject = new JSONObject(loginUserData);

                    // Users come out in the iteration order of JSONObject keys, which the code
                    // does not sort.
                    Iterator<?> it = jsonObject.keys();

                    while (it.hasNext()) {
                        LoginUser loginUser = new LoginUser();
                        String key = (String) it.next();

                        jsonObject_userData = (JSONObject) jsonObject.get(key);
                        // Each LoginUser gets its siteId and userId from the lookup keys, matching
                        // what saveLoginUser reads back when it writes.
                        loginUser.siteId = site;
                        loginUser.userId = (key);
                        loginUser.pureUserId = (jsonObject_userData
                                .optString("pureuserid"));
                        loginUser.password = (jsonObject_userData
                                .optString("pwd"));
                        loginUser.remember = (jsonObject_userData
                                .optInt("isremember"));
                        loginUser.userIcon = (jsonObject_userData
                                .optString("usericon"));
                        loginUser.loginTime = (jsonObject_userData
                                .optString("logintime"));

                        String server = jsonObject_userData
                                .optString("server");

                        if (server != null && server.trim().length() > 0) {
                            JSONObject jsonObject_server = new JSONObject(server);
                            loginUser.serverAddress = (jsonObject_server
                                    .optString("t2dserver"));
                            loginUser.tchatServer = (jsonObject_server
                                    .optString("tchatserver"));
                            loginUser.crmServer = (jsonObject_server
                                    .optString("crmserver"));
                            loginUser.manageServer = (jsonObject_server
                                    .optString("managerserver"));
                            loginUser.fileServer = (jsonObject_server
                                    .optString("fileserver"));
                            loginUser.trailServer = (jsonObject_server
                                    .optString("trailserver"));
                            loginUser.t2dStatus = (jsonObject_server
                                    .optString("t2dstatus"));
                            loginUser.xpushImServer = (jsonObject_server
                                    .optString("xpushimserver"));
                            loginUser.xpushThirdPushServer = (jsonObject_server
                                    .optString("xpushthirdpushserver"));
                        }

                        arrayList.add(loginUser);
                    }
                    result = arrayList;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // A parse failure part-way returns the users built before it.
                    result = arrayList;
                }
            }
        }

        return result;
    }


    /**
     * 保存一条登录用户信息到SharedPreference中
     * @param context  当前的上下文对象
     * @param profileName 存储信息的文件
     * @param loginUser  登录用户信息
     */
    public static void saveLoginUser(Context context, String profileName, LoginUser loginUser) {
        // Writes under the site key taken from siteId and the company key taken from
        // userId. A new site gets a fresh object from LoginJsonWriter. An existing company
        // entry is passed on to updateLoginUser. A new company is added beside the entries already
        // stored.
        Logger.debug("SharePreferenceOperator # addLoginUser # name: " + profileName + "; loginUser: "
                + loginUser);

        // A null loginUser writes nothing.
        if (loginUser != null) {
            PrefsStore prefsStore = new PrefsStore(context, profileName);
            JSONObject jsonObject;
            String site = loginUser.siteId;
            String company = loginUser.userId;

            // 判断是否已存在于当前的配置文件中
            if (!prefsStore.contains(site)) {
                // For a site not yet stored, the whole value is replaced by a new object that
                // LoginJsonWriter builds for this user.
                String stringValue = LoginJsonWriter.toJsonString(loginUser);

                prefsStore.putString(site, stringValue);
            } else {
                String userData = prefsStore.getString(site);
                // A site key whose value is blank is left as it is, and the user is not saved.
                if (userData != null && !"".equals(userData)) {
                    try {
                        jsonObject = new JSONObject(userData);
                        if (jsonObject.has(company)) {
                            // updateLoginUser reads and parses the site value again on its own, so
                            // the jsonObject parsed here is not written.
                            updateLoginUser(context, profileName, loginUser);
                        } else {
                            // A new company is added to the other entries and the whole site
                            // object is written back.
                            jsonObject.put(company, LoginJsonWriter.toJsonObject(loginUser));
                            prefsStore.putString(site, jsonObject.toString());
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 检测SharedPreference中的登录信息是否已存在，如存在，则更新。
     * @param context  当前的上下文对象
     * @param profileName 存储信息的文件
     * @param loginUser  登录用户信息
     */
    public static void updateLoginUser(Context context, String profileName, LoginUser loginUser) {
        Logger.debug("SharePreferenceOperator # updateLoginUser # name: " + profileName + "; loginUser: "
                + loginUser);

        JSONObject jsonObject;
        PrefsStore prefsStore = new PrefsStore(context, profileName);

        if (loginUser != null) {
            String site = loginUser.siteId;
            String company = loginUser.userId;

            // 判断是否已存在于当前的配置文件中
            if (prefsStore.contains(site)) {
                String userData = prefsStore.getString(site);
                try {
                    jsonObject = new JSONObject(userData);
                    // 根据登录用户的站点ID和账号，查询是否存在于已保存的登录信息中。如存在则更新。
                    if (isLoginUserStored(context, profileName, site, company)) {
                        jsonObject.put(company, LoginJsonWriter.toJsonObject(loginUser));
                    }
                    // The site value is written back even when the company was absent and nothing
                    // changed.
                    prefsStore.putString(site, jsonObject.toString());

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }


    /**
     * 删除SharedPreference中指定的登录信息。
     * @param context  当前的上下文对象
     * @param profileName 存储信息的文件
     * @param site           站点ID
     * @param company        用户ID
     */
    public static void removeLoginUser(Context context, String profileName, String site, String company) {
        Logger.debug("SharePreferenceOperator # updateLoginUser # name: " + profileName + "; siteID: " + site
                + "; loginUserID: " + company);

        // A site is required. The second condition always holds once this one passes, so the
        // company decides what follows.
        if (site != null && site.trim().length() > 0) {
            if ((site != null && site.trim().length() > 0) || (company != null && company.trim().length() > 0)) {
                PrefsStore prefsStore = new PrefsStore(context, profileName);
                JSONObject jsonObject;

                // 判断是否已存在于当前的配置文件中
                if (!prefsStore.contains(site)) {
                    // 如果该站点在配置文件中不存在，则删除该站点配置文件中相对应siteID
                    removeSiteId(context, profileName, site);
                } else {
                    // With a company given, only that entry is removed. The site key stays, even
                    // if its object is now empty, and the site id stays in "allsiteid".
                    if (company != null && company.trim().length() > 0) {
                        String userData = prefsStore.getString(site);

                        try {
                            jsonObject = new JSONObject(userData);

                            if (jsonObject.has(company)) {
                                jsonObject.remove(company);
                            }
                            prefsStore.putString(site, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 如果存在于配置文件中，则删除siteID对应的value数据
                        removeSiteId(context, profileName, site);
                        // With no company, the site id leaves "allsiteid" and the site's whole
                        // login object is deleted.
                        prefsStore.remove(site);
                    }
                }
            }
        }
    }


    /**
     * 检测SharedPreference中指定的账户信息是否已存在。
     * @param context  当前的上下文对象
     * @param profileName 存储信息的文件
     * @param site           站点ID
     * @param company        用户ID
     */
    public static boolean isLoginUserStored(Context context, String profileName, String site, String company) {
        Logger.debug("SharePreferenceOperator # isLoginUserContains # name: " + profileName + "; siteID: "
                + site + "; loginUserID: " + company);
        boolean result = false;

        // A blank site or company gives false without reading the store.
        if (site != null && site.trim().length() > 0) {
            if (company != null && company.trim().length() > 0) {
                PrefsStore prefsStore = new PrefsStore(context, profileName);
                // 判断是否已存在于当前的配置文件中
                if (!prefsStore.contains(site)) {
                    result = false;
                } else {
                    JSONObject jsonObject = null;
                    String loginUserData = prefsStore.getString(site);

                    try {
                        jsonObject = new JSONObject(loginUserData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The result is simply whether the parsed site object has the company as a
                    // key.
                    result = jsonObject.has(company);
                }
            }
        }

        return result;
    }


    /**
     * 保存系统相关地址信息。
     * @param context  当前的上下文对象
     * @param profileName 存储信息的文件
     * @param systemURL  系统地址信息
     */
    public static void saveSystemUrl(Context context, String profileName, SystemUrl systemURL) {
        Logger.debug("SharePreferenceOperator # addSystemURL # name: " + profileName + "; systemURL: "
                + systemURL);

        if (systemURL != null) {
            try {
                PrefsStore prefsStore = new PrefsStore(context, profileName);
                // The six URLs are each stored under a fixed key of their own, so getSiteValue can
                // read any of them back by that key.
                prefsStore.putString("untreatedleavemsgnum", systemURL.getUntreatedLeaveMsgNumUrl());
                prefsStore.putString("chatsummary", systemURL.getChatSummaryUrl());
                prefsStore.putString("submitchatsummary", systemURL.getSubmitChatSummaryUrl());
                prefsStore.putString("customsmile", systemURL.getCustomSmileUrl());
                prefsStore.putString("fastreply", systemURL.getFastReplyUrl());
                prefsStore.putString("visitorsource", systemURL.getVisitorSourceUrl());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 保存站点来源信息
     * @param context  当前的上下文对象
     * @param profileName 存储信息的文件
     * @param visitorSourceStr    站点来源信息的字符串
     */
    public static void saveVisitorSources(Context context, String profileName, String visitorSourceStr) {
        Logger.debug("SharePreferenceOperator # addVisitorSource # name: " + profileName
                + "; visitorSourceStr: " + visitorSourceStr);

        // A blank string saves nothing.
        if (visitorSourceStr != null && visitorSourceStr.trim().length() > 0) {
            PrefsStore prefsStore = new PrefsStore(context, profileName);

            try {
                JSONObject jsonObject = new JSONObject(visitorSourceStr);
                Iterator<?> it = jsonObject.keys();

                String defaultIcon = "http://static.example/application/static/setting/images/visitorlogo/baidu.png";
                // The icon of the "baidu" entry, if present, becomes the base path for the icon
                // rewrite. If that entry has no icon, extractIcon gives null as the base.
                if (jsonObject.has("baidu")) {
                    defaultIcon = extractIcon(jsonObject.getString("baidu"));
                }

                String key;
                String value;
                String newValue;
                // Each top-level source key becomes its own preference key in this file, so it
                // overwrites any stored value under the same name.
                while (it.hasNext()) {
                    key = (String) it.next();
                    value = jsonObject.getString(key);

                    if ("input".equals(key) || "weixin".equals(key) ||
                            "ios".equals(key) || "android".equals(key) || "app".equals(key)) {
                        newValue = value;
                    } else {
                        newValue = value;
                    }

                    // The value stored is the entry with its icon paths rewritten. If the rewrite
                    // fails, the original text is stored.
                    prefsStore.putString(key, resolveIconJson(newValue, defaultIcon));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The second parameter is the base path handed on to buildAppIconPath. Empty input gives null,
     * and a parse failure gives back the input unchanged.
     */
    private static String resolveIconJson(String iconJson, String key) {
        String result = null;
        if (iconJson != null && iconJson.length() > 0) {
            try {
                String resultStr;
                JSONObject jsonObject = new JSONObject(iconJson);
                if (jsonObject.has("icon")) {
                    // 解析icon
                    resultStr = buildAppIconPath(jsonObject, "icon", key, "app");
                    // buildAppIconPath returns "" when it fails, so the field can end up empty.
                    jsonObject.put("icon", resultStr);
                }

                if (jsonObject.has("wap_icon")) {
                    // 解析wap_icon
                    resultStr = buildAppIconPath(jsonObject, "wap_icon", key, "app");
                    jsonObject.put("wap_icon", resultStr);
                }

                result = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
                result = iconJson;
            }
        }

        return result;
    }


    /**
     * 转化成APP路径的ICON。
     * @param jsonObj      json中的某个来源信息
     * @param key          JSON的key值
     * @param currtURL     用于拼接的基础路径
     * @param keyStrApp    原路径以此字符串开头时，改用基础路径拼接
     * @return  含有app的目标路径
     */
    private static String buildAppIconPath(JSONObject jsonObj, String key, String currtURL, String keyStrApp) {
        // Stays "" when the object is null, the key is absent, or any step throws, for example a
        // substring index out of range.
        String result = "";
        String appUrl = "";

        if (jsonObj == null) {
            return result;
        }

        try {
            if (jsonObj.has(key)) {
                String origUrl = jsonObj.getString(key);

                appUrl = ChatUtils.makeVisitorSourceUrl(origUrl, null, ".");

                // 从url中抽取后缀
                String extraStr = origUrl.substring(appUrl.length(), origUrl.length());

                // A path that starts with "app" is rebuilt on the base path before the prefix is
                // taken, while the suffix from the original path is kept.
                if (origUrl.startsWith(keyStrApp)) {
                    String dirPath = ChatUtils.makeVisitorSourceUrl(currtURL, origUrl, "/");
                    appUrl = ChatUtils.makeVisitorSourceUrl(dirPath, null, ".");
                }

                // The result is the prefix, then "_app", then the suffix. For example, the prefix
                // "x/logo" with the suffix ".png" gives "x/logo_app.png".
                result = appUrl + "_app" + extraStr;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 提取站点来源信息的icon值
     * @param sourceStr   站点来源信息的字符串
     * @return            icon的值
     */
    public static String extractIcon(String sourceStr) {
        Logger.debug("SharePreferenceOperatro # getReferenceUrlOfVisitorSource # jsonStr: " + sourceStr);

        String result = null;

        // Gives null for empty or invalid input, or when there is no "icon" field.
        if (sourceStr != null && sourceStr.length() > 0) {
            try {
                JSONObject sourceObject = new JSONObject(sourceStr);
                if (sourceObject.has("icon")) {
                    result = sourceObject.getString("icon");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * 根据指定的key来获取SharedPreference里面存储的字符串数据。
     * @param context  当前的上下文对象
     * @param preFile  存储信息的文件
     * @param key      需要获取的字符串的键
     * @return         SharedPreference中的指定的字符串
     */
    public static String getSiteValue(Context context, String preFile, String key) {
        Logger.debug("SharePreferenceOperator # select # name: " + preFile + "; key: " + key);

        String result = null;

        // A blank key gives null, as does a key that is not stored.
        if (key != null && key.trim().length() > 0) {
            PrefsStore prefsStore = new PrefsStore(context, preFile);

            if (prefsStore.contains(key)) {
                result = prefsStore.getString(key);
            }
        }

        return result;
    }

}
