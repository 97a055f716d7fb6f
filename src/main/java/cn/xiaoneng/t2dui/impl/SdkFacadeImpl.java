/*
 * Sets up the chat SDK for an Android app and logs an agent in. init must run before login: it
 * stores the Application in shared statics, fixes the device id and app version, saves both
 * through PrefsStore, reads two raw XML configs into GlobalParams, hooks screen-off and UI-hidden
 * events to a delayed teardown, and caches localized strings by name. login then builds a
 * LoginUser from the site id, which is normalized only when it fits the accepted pattern. It signs
 * the password with MD5 or DES, as chosen by the config's encryption value, opens the user's
 * database, registers the callback and asks T2DConnectionManager to log in. Each public method
 * catches and prints its own exceptions, so a failure ends that call partway through without
 * telling the caller.
 */
package cn.xiaoneng.t2dui.impl;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

import cn.xiaoneng.R;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.DesEcbCipher;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.Md5Helper;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.util.ScreenListener;
import cn.xiaoneng.util.StringCache;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.connection2.T2DConnectionManager;
import cn.xiaoneng.t2d.parser.XmlUtils;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2dui.api.LoginListener;
import cn.xiaoneng.t2dui.api.SdkFacade;
import cn.xiaoneng.t2dui.api.UiEventListener;
import cn.xiaoneng.t2dui.dispatch.MessageHandler;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.tchatui.api.SdkProvider;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SDK对外提供的接口
 *
 */
public class SdkFacadeImpl implements SdkFacade {
    /**
     * Created by the first getInstance call; every later call returns the same object.
     */
    private static SdkFacade instance = null;
    /**
     * Read from R.string.app_version in init and null until then, so a login before init puts null
     * into LoginUser.appVersion.
     */
    private String appVersion = null;
    /**
     * Filled once by initDeviceId. It is saved as "machineid", is the last part of the MD5 input
     * and is the base of the DES key in login.
     */
    private String machineId = null;

    /**
     * Ui事件的监听接口
     */
    public UiEventListener uiListener = null;

    private SdkFacadeImpl() {
    }

    /**
     * The constructor is private, so this is the only way to obtain the facade.
     */
    public static SdkFacade getInstance() {
        if (instance == null) {
            instance = new SdkFacadeImpl();
        }
        return instance;
    }


    @Override
    public void setLogEnabled(boolean enabled) {
        try {
            // Delegates to SdkProvider in the tchatui api, so one switch sets logging for that
            // side too. Failures are only printed.
            SdkProvider.getInstance().setLogEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Holds the ScreenListener built by init. Each init call replaces it with a new listener and
     * registers a new callback.
     */
    private ScreenListener screenMonitor = null;

    @Override
    public void init(Application application) {
        try {
            // The Application goes into two statics first, because loadSdkConfig,
            // loadWebpageConfig and login all read it back through ChatUtils.application.
            ChatUtils.application = application;
            SessionManager.getInstance().context = application;
            Logger.log("CustomerSDK # init # GlobalParams.application: " + ChatUtils.application);

            //获取设备id
            initDeviceId(application.getApplicationContext());

            //App版本
            appVersion = application.getApplicationContext().getResources()
                    .getString(R.string.app_version);

            GlobalParams.systemUrlPreferenceName = "systemurl";

            // Read from a string resource and used just below as the PrefsStore name, so the
            // preference file name depends on the app's resources.
            GlobalParams.sharePreferenceName = application.getApplicationContext()
                    .getResources().getString(R.string.xn_sharepreference_name);

            Logger.log("CustomerSDK # init # sharePreferenceName: "
                    + GlobalParams.sharePreferenceName);

            // Runs after initDeviceId and the app_version lookup, so the "machineid" and "version"
            // entries get real values rather than nulls.
            PrefsStore store = new PrefsStore(
                    application.getApplicationContext(), GlobalParams.sharePreferenceName);
            store.put("machineid", getMachineId());
            store.put("version", appVersion);

            // Must run before any login, because it sets GlobalParams.encryption, and that value
            // picks the password-signing branch in login.
            loadSdkConfig(ChatUtils.application.getApplicationContext());
            loadWebpageConfig(ChatUtils.application.getApplicationContext());

            screenMonitor = new ScreenListener(application.getApplicationContext());
            screenMonitor.register(new ScreenListener.ScreenStateListener() {

                @Override
                public void onUserPresent() {
                }

                @Override
                public void onScreenOn() {
                }

                @Override
                public void onScreenOff() {
                    // Set on every screen-off, whatever the other flags hold.
                    SessionManager.testMode = true;
                    Logger.log("CustomerSDK # init # onScreenOff, isUiHidden: " + SessionManager.loggingEnabled);
                    // Scheduling is skipped when loggingEnabled is already true. onTrimMemory sets
                    // it true whenever it schedules its own teardown, so a screen-off after a
                    // UI-hidden trim does not queue a second one.
                    if (!SessionManager.loggingEnabled) {
                        // Wall-clock milliseconds of the moment the teardown was scheduled.
                        AppGlobals.screenOffTime = System.currentTimeMillis();
                        // A Handler built with no arguments binds to the Looper of the thread
                        // running this callback, so the delayed task runs on that thread.
                        AppGlobals.handler = new Handler();
                        AppGlobals.hideRunnable = new Runnable() {
                            @Override
                            public void run() {
                                SessionManager.offlineMode = true;
                                AppGlobals.clearAppResources();
                            }
                        };
                        // 10000 ms means the task runs 10 seconds after screen-off: offlineMode
                        // becomes true, then AppGlobals.clearAppResources runs. AppGlobals keeps
                        // only the handler and runnable from the latest scheduling.
                        AppGlobals.handler.postDelayed(AppGlobals.hideRunnable, 10000L);
                    }

                }
            });

            // Registered on the application context, so trim levels arrive for the whole process
            // rather than for a single screen.
            ChatUtils.application.getApplicationContext().registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onLowMemory() {
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                }

                @Override
                public void onTrimMemory(int level) {
                    Logger.log("CustomerSDK # init # onTrimMemory # level: " + level + "; isForeground: " + SessionManager.pushEnabled);
                    // TRIM_MEMORY_UI_HIDDEN is the level Android sends when the app's UI is no
                    // longer visible. testMode is set at that level whatever pushEnabled holds.
                    if (level == TRIM_MEMORY_UI_HIDDEN) {
                        SessionManager.testMode = true;
                    }
                    // The teardown is scheduled only when pushEnabled is also true. Every other
                    // trim level, such as a running-low level, is ignored here.
                    if (level == TRIM_MEMORY_UI_HIDDEN && SessionManager.pushEnabled) {
                        Logger.log("CustomerSDK # init # onTrimMemory, isUiHidden: " + SessionManager.loggingEnabled);
                        // Set before scheduling so that a later onScreenOff sees true and does not
                        // schedule again.
                        SessionManager.loggingEnabled = true;
                        AppGlobals.screenOffTime = System.currentTimeMillis();
                        AppGlobals.handler = new Handler();
                        AppGlobals.hideRunnable = new Runnable() {
                            @Override
                            public void run() {
                                SessionManager.offlineMode = true;
                                AppGlobals.clearAppResources();
                            }
                        };
                        // Same 10-second delay and same task as the screen-off path.
                        AppGlobals.handler.postDelayed(AppGlobals.hideRunnable, 10000L);
                    }
                }
            });

            // The last step of init. It is reached only if no earlier step threw, since one try
            // block covers them all.
            registerStrings(application);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies localized texts into StringCache.cache, each under the same name as its R.string
     * resource. Values are resolved once, in the locale active during init, and the empty
     * onConfigurationChanged never refreshes them. If one lookup throws, every entry after it is
     * left uncached.
     */
    private void registerStrings(Context context) {
        try {
            String xnutil_image_msg = context.getResources().getString(R.string.xnutil_image_msg);
            StringCache.cache.put("xnutil_image_msg", xnutil_image_msg);
            String xnutil_file_msg = context.getResources().getString(R.string.xnutil_file_msg);
            StringCache.cache.put("xnutil_file_msg", xnutil_file_msg);
            String xnutil_voice_msg = context.getResources().getString(R.string.xnutil_voice_msg);
            StringCache.cache.put("xnutil_voice_msg", xnutil_voice_msg);
            String xnutil_system_msg = context.getResources().getString(R.string.xnutil_system_msg);
            StringCache.cache.put("xnutil_system_msg", xnutil_system_msg);

            String xnutil_evaluation_very_satisfied = context.getResources().getString(R.string.xnutil_evaluation_very_satisfied);
            StringCache.cache.put("xnutil_evaluation_very_satisfied", xnutil_evaluation_very_satisfied);
            String xnutil_evaluation_satisfied = context.getResources().getString(R.string.xnutil_evaluation_satisfied);
            StringCache.cache.put("xnutil_evaluation_satisfied", xnutil_evaluation_satisfied);
            String xnutil_evaluation_ok = context.getResources().getString(R.string.xnutil_evaluation_ok);
            StringCache.cache.put("xnutil_evaluation_ok", xnutil_evaluation_ok);
            String xnutil_evaluation_dissatisfied = context.getResources().getString(R.string.xnutil_evaluation_dissatisfied);
            StringCache.cache.put("xnutil_evaluation_dissatisfied", xnutil_evaluation_dissatisfied);
            String xnutil_evaluation_very_dissatisfied = context.getResources().getString(R.string.xnutil_evaluation_very_dissatisfied);
            StringCache.cache.put("xnutil_evaluation_very_dissatisfied", xnutil_evaluation_very_dissatisfied);

            String xnutil_solution_following = context.getResources().getString(R.string.xnutil_solution_following);
            StringCache.cache.put("xnutil_solution_following", xnutil_solution_following);
            String xnutil_solution_unsolved = context.getResources().getString(R.string.xnutil_solution_unsolved);
            StringCache.cache.put("xnutil_solution_unsolved", xnutil_solution_unsolved);
            String xnutil_solution_resolved = context.getResources().getString(R.string.xnutil_solution_resolved);
            StringCache.cache.put("xnutil_solution_resolved", xnutil_solution_resolved);

            // The error texts carry their numeric code in the key, so a lookup builds the key as
            // "xnutil_error_" plus the code.
            String xnutil_unknown_error = context.getResources().getString(R.string.xnutil_unknown_error);
            StringCache.cache.put("xnutil_unknown_error", xnutil_unknown_error);
            String xnutil_error_1 = context.getResources().getString(R.string.xnutil_error_1);
            StringCache.cache.put("xnutil_error_1", xnutil_error_1);
            String xnutil_error_10000 = context.getResources().getString(R.string.xnutil_error_10000);
            StringCache.cache.put("xnutil_error_10000", xnutil_error_10000);
            String xnutil_error_10001 = context.getResources().getString(R.string.xnutil_error_10001);
            StringCache.cache.put("xnutil_error_10001", xnutil_error_10001);
            String xnutil_error_100011 = context.getResources().getString(R.string.xnutil_error_100011);
            StringCache.cache.put("xnutil_error_100011", xnutil_error_100011);
            String xnutil_error_10002 = context.getResources().getString(R.string.xnutil_error_10002);
            StringCache.cache.put("xnutil_error_10002", xnutil_error_10002);
            String xnutil_error_10003 = context.getResources().getString(R.string.xnutil_error_10003);
            StringCache.cache.put("xnutil_error_10003", xnutil_error_10003);
            String xnutil_error_10004 = context.getResources().getString(R.string.xnutil_error_10004);
            StringCache.cache.put("xnutil_error_10004", xnutil_error_10004);
            String xnutil_error_10005 = context.getResources().getString(R.string.xnutil_error_10005);
            StringCache.cache.put("xnutil_error_10005", xnutil_error_10005);
            String xnutil_error_100052 = context.getResources().getString(R.string.xnutil_error_100052);
            StringCache.cache.put("xnutil_error_100052", xnutil_error_100052);
            String xnutil_error_10006 = context.getResources().getString(R.string.xnutil_error_10006);
            StringCache.cache.put("xnutil_error_10006", xnutil_error_10006);
            String xnutil_error_100071 = context.getResources().getString(R.string.xnutil_error_100071);
            StringCache.cache.put("xnutil_error_100071", xnutil_error_100071);
            String xnutil_error_100072 = context.getResources().getString(R.string.xnutil_error_100072);
            StringCache.cache.put("xnutil_error_100072", xnutil_error_100072);
            String xnutil_error_100073 = context.getResources().getString(R.string.xnutil_error_100073);
            StringCache.cache.put("xnutil_error_100073", xnutil_error_100073);
            String xnutil_error_100074 = context.getResources().getString(R.string.xnutil_error_100074);
            StringCache.cache.put("xnutil_error_100074", xnutil_error_100074);
            String xnutil_error_100075 = context.getResources().getString(R.string.xnutil_error_100075);
            StringCache.cache.put("xnutil_error_100075", xnutil_error_100075);
            String xnutil_error_100076 = context.getResources().getString(R.string.xnutil_error_100076);
            StringCache.cache.put("xnutil_error_100076", xnutil_error_100076);
            String xnutil_error_100077 = context.getResources().getString(R.string.xnutil_error_100077);
            StringCache.cache.put("xnutil_error_100077", xnutil_error_100077);
            String xnutil_error_100078 = context.getResources().getString(R.string.xnutil_error_100078);
            StringCache.cache.put("xnutil_error_100078", xnutil_error_100078);
            String xnutil_error_100079 = context.getResources().getString(R.string.xnutil_error_100079);
            StringCache.cache.put("xnutil_error_100079", xnutil_error_100079);
            String xnutil_error_100081 = context.getResources().getString(R.string.xnutil_error_100081);
            StringCache.cache.put("xnutil_error_100081", xnutil_error_100081);
            String xnutil_error_100082 = context.getResources().getString(R.string.xnutil_error_100082);
            StringCache.cache.put("xnutil_error_100082", xnutil_error_100082);
            String xnutil_error_100083 = context.getResources().getString(R.string.xnutil_error_100083);
            StringCache.cache.put("xnutil_error_100083", xnutil_error_100083);
            String xnutil_error_100084 = context.getResources().getString(R.string.xnutil_error_100084);
            StringCache.cache.put("xnutil_error_100084", xnutil_error_100084);
            String xnutil_error_10009 = context.getResources().getString(R.string.xnutil_error_10009);
            StringCache.cache.put("xnutil_error_10009", xnutil_error_10009);
            String xnutil_error_100091 = context.getResources().getString(R.string.xnutil_error_100091);
            StringCache.cache.put("xnutil_error_100091", xnutil_error_100091);
            String xnutil_error_100092 = context.getResources().getString(R.string.xnutil_error_100092);
            StringCache.cache.put("xnutil_error_100092", xnutil_error_100092);

            String xnutil_error_00000 = context.getResources().getString(R.string.xnutil_error_00000);
            StringCache.cache.put("xnutil_error_00000", xnutil_error_00000);
            String xnutil_error_00099 = context.getResources().getString(R.string.xnutil_error_00099);
            StringCache.cache.put("xnutil_error_00099", xnutil_error_00099);
            String xnutil_dh_error_10000 = context.getResources().getString(R.string.xnutil_dh_error_10000);
            StringCache.cache.put("xnutil_dh_error_10000", xnutil_dh_error_10000);
            String xnutil_dh_error_10001 = context.getResources().getString(R.string.xnutil_dh_error_10001);
            StringCache.cache.put("xnutil_dh_error_10001", xnutil_dh_error_10001);
            String xnutil_error_30001 = context.getResources().getString(R.string.xnutil_error_30001);
            StringCache.cache.put("xnutil_error_30001", xnutil_error_30001);
            String xnutil_error_300021 = context.getResources().getString(R.string.xnutil_error_300021);
            StringCache.cache.put("xnutil_error_300021", xnutil_error_300021);
            String xnutil_error_300022 = context.getResources().getString(R.string.xnutil_error_300022);
            StringCache.cache.put("xnutil_error_300022", xnutil_error_300022);
            String xnutil_error_30003 = context.getResources().getString(R.string.xnutil_error_30003);
            StringCache.cache.put("xnutil_error_30003", xnutil_error_30003);
            String xnutil_error_30004 = context.getResources().getString(R.string.xnutil_error_30004);
            StringCache.cache.put("xnutil_error_30004", xnutil_error_30004);
            String xnutil_error_30005 = context.getResources().getString(R.string.xnutil_error_30005);
            StringCache.cache.put("xnutil_error_30005", xnutil_error_30005);
            String xnutil_error_30006 = context.getResources().getString(R.string.xnutil_error_30006);
            StringCache.cache.put("xnutil_error_30006", xnutil_error_30006);
            String xnutil_error_30007 = context.getResources().getString(R.string.xnutil_error_30007);
            StringCache.cache.put("xnutil_error_30007", xnutil_error_30007);
            String xnutil_error_30008 = context.getResources().getString(R.string.xnutil_error_30008);
            StringCache.cache.put("xnutil_error_30008", xnutil_error_30008);
            String xnutil_error_20000 = context.getResources().getString(R.string.xnutil_error_20000);
            StringCache.cache.put("xnutil_error_20000", xnutil_error_20000);
            String xnutil_error_20001 = context.getResources().getString(R.string.xnutil_error_20001);
            StringCache.cache.put("xnutil_error_20001", xnutil_error_20001);
            String xnutil_error_20002 = context.getResources().getString(R.string.xnutil_error_20002);
            StringCache.cache.put("xnutil_error_20002", xnutil_error_20002);
            String xnutil_error_20003 = context.getResources().getString(R.string.xnutil_error_20003);
            StringCache.cache.put("xnutil_error_20003", xnutil_error_20003);
            String xnutil_error_20004 = context.getResources().getString(R.string.xnutil_error_20004);
            StringCache.cache.put("xnutil_error_20004", xnutil_error_20004);
            String xnutil_error_20005 = context.getResources().getString(R.string.xnutil_error_20005);
            StringCache.cache.put("xnutil_error_20005", xnutil_error_20005);
            String xnutil_error_20006 = context.getResources().getString(R.string.xnutil_error_20006);
            StringCache.cache.put("xnutil_error_20006", xnutil_error_20006);

            // Keys in this last group use the xnchatcore_ prefix instead of xnutil_.
            String xnchatcore_systemmsg_request_evaluate_not_send = context.getResources()
                    .getString(R.string.xnchatcore_systemmsg_request_evaluate_not_send);
            StringCache.cache.put("xnchatcore_systemmsg_request_evaluate_not_send",
                    xnchatcore_systemmsg_request_evaluate_not_send);
            String xnchatcore_systemmsg_request_evaluate = context.getResources()
                    .getString(R.string.xnchatcore_systemmsg_request_evaluate);
            StringCache.cache.put("xnchatcore_systemmsg_request_evaluate",
                    xnchatcore_systemmsg_request_evaluate);
            String xnchatcore_systemmsg_evaluate = context.getResources()
                    .getString(R.string.xnchatcore_systemmsg_evaluate);
            StringCache.cache.put("xnchatcore_systemmsg_evaluate",
                    xnchatcore_systemmsg_evaluate);
            String xnchatcore_systemmsg_request_evaluate_response_1 = context.getResources()
                    .getString(R.string.xnchatcore_systemmsg_request_evaluate_response_1);
            StringCache.cache.put("xnchatcore_systemmsg_request_evaluate_response_1",
                    xnchatcore_systemmsg_request_evaluate_response_1);
            String xnchatcore_systemmsg_request_evaluate_response_2 = context.getResources()
                    .getString(R.string.xnchatcore_systemmsg_request_evaluate_response_2);
            StringCache.cache.put("xnchatcore_systemmsg_request_evaluate_response_2",
                    xnchatcore_systemmsg_request_evaluate_response_2);
            String xnchatcore_systemmsg_invitation_response = context.getResources()
                    .getString(R.string.xnchatcore_systemmsg_invitation_response);
            StringCache.cache.put("xnchatcore_systemmsg_invitation_response",
                    xnchatcore_systemmsg_invitation_response);
            String xnchatcore_systemmsg_consultation_sum_1 = context.getResources()
                    .getString(R.string.xnchatcore_systemmsg_consultation_sum_1);
            StringCache.cache.put("xnchatcore_systemmsg_consultation_sum_1",
                    xnchatcore_systemmsg_consultation_sum_1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void login(String siteId, String pureUserID, String pwd,
                      LoginListener listener) {
        try {
            // The password is left out of the log line.
            Logger.log("CustomerSDK # login # siteId: " + siteId + "; pureUserID: " + pureUserID + "; listener: " + listener);

            //校验siteId是否正确
            if (isSiteIdFormat(siteId)) {
                // Only ids that pass isSiteIdFormat are rewritten. Any other id is used exactly as
                // given; "kf-12" fails because of the hyphen and stays "kf-12".
                siteId = normalizeSiteId(siteId);
            }

            LoginUser user = new LoginUser();
            user.siteId = siteId;
            user.pureUserId = pureUserID;
            // The composed id joins the site id, a fixed infix and the caller's user id. It keys
            // the user's database and is the first part of the MD5 input.
            user.userId = siteId + "_ISME9754_T2D_" + pureUserID;
            user.password = pwd;
            user.encryption = GlobalParams.encryption;
            // Login time as milliseconds since the epoch, in decimal text.
            user.loginTime = String.valueOf(System.currentTimeMillis());

            user.remember = 1;
            user.machineId = getMachineId();
            user.appVersion = appVersion;

            // MD5 over the plain concatenation userId + pwd + machineId, with no separators, so
            // the machine id must already be set by init.
            if (GlobalParams.encryption == 0) {   //md5加密
                user.signedPassword = Md5Helper.md5Hex(user.userId + pwd + user.machineId);
            } else if (GlobalParams.encryption == 1) { //DES加密
                // The DES key is the machine id with a fixed suffix. The suffix is appended only
                // when the id is non-empty.
                String md5Platform = getMachineId();
                if (md5Platform != null && !md5Platform.isEmpty()) {
                    md5Platform += "" + "_KEY_SUFFIX_PLACEHOLDER_";//DES 密匙
                }

                // Called with the key first and the password second. Encryption values other than
                // 0 or 1 skip both branches, so signedPassword keeps the value LoginUser gives it.
                String encrypt = DesEcbCipher.encodeString(md5Platform, pwd);
                user.signedPassword = encrypt;
            }
            // Assigned before the database call, which reads GlobalParams.loginUser.userId back.
            GlobalParams.loginUser = user;

            //调用数据库创建接口
            GlobalParams.getInstance().initDatabase(
                    ChatUtils.application.getApplicationContext(),
                    GlobalParams.loginUser.userId, 1);

            MessageHandler.getInstance();
            // The callback is stored on MessageHandler before the request goes out, so a reply
            // already has a receiver. The login result comes through this listener, not through a
            // return value.
            MessageHandler.getInstance().setLoginCallback(listener);

            // Sends the login request built from GlobalParams.loginUser.
            T2DConnectionManager.getInstance().requestLogin();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Fetches the id only while the field is null or blank, so repeated init calls keep the first
     * value. An id of only whitespace counts as missing.
     */
    private void initDeviceId(Context context) {
        if (machineId == null || machineId.trim().length() == 0) {
            machineId = ChatUtils.getClientId(context, null, 1);
        }
    }

    @Override
    public void setListener(UiEventListener listener) {
        try {
            // The listener goes to the UiListenerHolder singleton, where readers fetch it with
            // getListener. Passing null clears it.
            UiListenerHolder.getInstance().setListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private String getMachineId() {
        return machineId;
    }

    /**
     * 加载t2dconfig，并将这些配置赋值给GlobalParams
     *
     * @param mContext 上下文信息
     */
    private void loadSdkConfig(Context mContext) {
        // Reads the raw t2dconfig resource and flattens the entries under "config" into a map of
        // strings.
        try {
            InputStream is = mContext.getResources().openRawResource(
                    R.raw.t2dconfig);
            // Unchecked cast: the result is assumed to be a HashMap of string to string.
            HashMap<String, String> xmlMap = (HashMap<String, String>) XmlUtils
                    .parseXmlToMap(is, "config");

            // A missing or non-numeric "encryption" value makes Integer.valueOf throw. The catch
            // then skips every assignment below, and encryption keeps its earlier value. "0" later
            // selects MD5 and "1" selects DES.
            GlobalParams.encryption = Integer
                    .valueOf(xmlMap.get("encryption"));

            // These keys are copied as found; a missing key leaves the field null.
            GlobalParams.flashServerUrl = xmlMap.get("flashServerURL");
            GlobalParams.updateUrl = xmlMap.get("updateurl");
            GlobalParams.versionLabel = xmlMap.get("versionLable");
            GlobalParams.versionNumber = xmlMap.get("versionNumber");
            GlobalParams.imageUploadFileName = xmlMap.get("imageuploadfilename");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 加载t2dwebpageconfig，并将这些配置赋值给GlobalParams
     */
    private void loadWebpageConfig(Context mContext) {
        try {
            InputStream is = mContext.getResources().openRawResource(
                    R.raw.t2dwebpageconfig);
            HashMap<String, String> xmlMap = (HashMap<String, String>) XmlUtils
                    .parseXmlToMap(is, "config");

            // A missing key here also leaves the matching GlobalParams field null.
            GlobalParams.siteIdConfigUrl = xmlMap.get("siteidconfig");
            GlobalParams.kfAccountUrl = xmlMap.get("getkfaccounturl");
            GlobalParams.trackServer = xmlMap.get("trackserver");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 判断站点ID是否是当前认的格式
     *
     * @return true 代表站点id格式正确，false 代表站点id格式不正确
     */
    private boolean isSiteIdFormat(String siteId) {
        // Stays false unless the whole id matches; null, blank and exceptions all yield false.
        boolean isOk = false;

        try {

            // 空判断
            if (siteId == null || siteId.trim().length() <= 0) {
                return isOk;
            }

            // 正则表达式
            // [a-zA-Z]{0,12} 字母，0到12个
            // (_)? 下划线或没有
            // [0-9]{1,20}$ 数字，1到20个

            String pattern = "[a-zA-Z]{0,12}(_)?[0-9]{1,20}$";
            // Compiled anew on every call.
            Pattern p = Pattern.compile(pattern);

            Matcher m = p.matcher(siteId);
            // matches() must consume the whole string, so the pattern works as fully anchored even
            // without a leading ^. Examples: "kf_123", "123" and "ABC123" pass; "kf-123", "kf_"
            // (no digit) and thirteen letters before the digits fail.
            if (m.matches()) {
                isOk = true;
            }
        } catch (Exception e) {
            isOk = false;
            e.printStackTrace();
        }

        return isOk;
    }

    /**
     * 规则：
     * 1、含下划线，转小写返回
     * 2、只有数字，在数字前加kf_
     * 3、字母+数字，在字母和数字之间加下划线
     * 其余情况转小写返回
     */
    private String normalizeSiteId(String siteId) {
        // Null or blank gives null. login never sends such ids here, because isSiteIdFormat
        // rejects them first.
        if (siteId == null || siteId.trim().length() <= 0) {
            return null;
        }

        try {
            //有"_"说明已适配siteId，完全正确
            if (siteId.contains("_")) {
                // Any underscore means only lowercasing is applied: "KF_123" becomes "kf_123".
                return siteId.toLowerCase(Locale.getDefault());
            }
            //只有数字，在数字前加kf_
            if (Pattern.compile("[0-9]{1,20}$").matcher(siteId).matches()) {
                // An id made only of digits gets the prefix: "123" becomes "kf_123".
                return "kf_" + siteId;
            }
            //字母+数字
            if (Pattern.compile("^[a-zA-Z]{1,12}\\d+$").matcher(siteId).matches()) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < siteId.length(); i++) {
                    char ch = siteId.charAt(i);
                    // ASCII a–z (97–122) and A–Z (65–90). The regex puts every letter before the
                    // digits, so this collects exactly the leading letters.
                    if ((ch >= 97 && ch <= 122) || (ch >= 65 && ch <= 90)) {
                        sb.append(ch);
                    }
                }
                String prefix = sb.toString();
                // The digits are cut off after the letter prefix: "ABC123" gives prefix "ABC" and
                // becomes "ABC_123", which the return then lowercases to "abc_123".
                siteId = prefix + "_" + siteId.subSequence(prefix.length(), siteId.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ids that match none of the branches above, or that threw midway, come back only
        // lowercased.
        return siteId.toLowerCase(Locale.getDefault());
    }

}
