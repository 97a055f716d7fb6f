/*
 * Turns login, connection, chat, transfer and push events into changes to shared login state,
 * stored preferences and a list of recent guests, then forwards each as an Android Message to
 * whichever of ConsultationActivity.uiDispatcher and ConsultationFragment.consultationHandler is
 * set. getInstance builds the single handler, and its constructor registers it with
 * T2DConnectionManager and XPushManager, so events arrive only after that first call. The list,
 * the login user in GlobalParams and the recentContactDao rows are kept in step: each guest update
 * changes the in-memory entry and then writes the same fields to the database. The list, login,
 * force-quit and transfer-list callbacks are set through setters and consulted when events arrive.
 */
package cn.xiaoneng.t2dui.dispatch;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.xiaoneng.R;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.model.ConsultCategory;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.util.ErrorMessages;
import cn.xiaoneng.util.FileUtils;
import cn.xiaoneng.util.HttpClient;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.t2d.callback.ViewListener;
import cn.xiaoneng.t2d.connection2.T2DConnectionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.json.LoginJsonWriter;
import cn.xiaoneng.t2d.parser.JsonParser;
import cn.xiaoneng.t2d.storage.SharePreferenceOperator;
import cn.xiaoneng.t2d.user.model.CustomerUser;
import cn.xiaoneng.t2d.user.model.SystemUrl;
import cn.xiaoneng.t2d.user.model.UserInfo;
import cn.xiaoneng.t2d.user.model.UserProfile;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.base.ConsultationFragment;
import cn.xiaoneng.t2dui.api.ListCallback;
import cn.xiaoneng.t2dui.api.LoginListener;
import cn.xiaoneng.t2dui.format.AppGlobals;
import cn.xiaoneng.t2dui.format.TimeUtils;
import cn.xiaoneng.t2dui.impl.UiListenerHolder;
import cn.xiaoneng.tchatui.api.SdkProvider;
import cn.xiaoneng.xpush.XPushManager;
import cn.xiaoneng.xpush.callback.MessageCallback;
import cn.xiaoneng.xpush.notification.NotificationHelper;
import cn.xiaoneng.xpush.util.UserRightManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * One object serves as both the connection manager's view listener and the push callback, so
 * events from either source reach the same recentUserList and the same two UI handlers.
 */
public class MessageHandler implements ViewListener, MessageCallback {
    /**
     * Built on the first getInstance call; release clears it so the next call builds and registers
     * a new handler.
     */
    private static MessageHandler instance = null;
    /**
     * Static, so it outlives release and any new instance; while it is null, force-quit events
     * change state but notify no one.
     */
    private static ForceQuitListener forceQuitListener = null;
    /**
     * Holds the recent guests. It is public and changed in place: cleared and refilled in
     * onRecentUserListComplete, and appended to when a new guest arrives.
     */
    public ArrayList<UserInfo> recentUserList;
    /**
     * Receives transfer lists whose group type is 1.
     */
    private ListCallback receptionCallback;
    /**
     * Receives transfer lists whose group type is 0.
     */
    private ListCallback administrationCallback;
    /**
     * Told the outcome of both onConnectResult failures and every onLoginResult.
     */
    private LoginListener loginCallback;
    private Marker marker;

    private MessageHandler() {
        recentUserList = new ArrayList<>();
        receptionCallback = null;
        administrationCallback = null;
        loginCallback = null;
        marker = null;
        // Registration happens in the constructor, so creating the singleton is what subscribes it
        // to connection and push events.
        registerListeners();
    }

    /**
     * There is no locking, so the first call is expected to come from one thread before events
     * start.
     */
    public static MessageHandler getInstance() {
        if (instance == null) {
            instance = new MessageHandler();
        }
        return instance;
    }

    private void registerListeners() {
        T2DConnectionManager.getInstance().registerViewListener(this);
        XPushManager.setPushCallback(this);
    }

    /**
     * Only the static reference is cleared; the next getInstance creates a handler with an empty
     * recentUserList and registers that one as well.
     */
    public void release() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * A null argument is ignored, so this setter cannot clear a callback once one is set.
     */
    public void setReceptionCallback(ListCallback callback) {
        if (callback != null) {
            receptionCallback = callback;
        }
    }

    public void setAdministrationCallback(ListCallback callback) {
        if (callback != null) {
            administrationCallback = callback;
        }
    }

    public void setLoginCallback(LoginListener listener) {
        if (listener != null) {
            loginCallback = listener;
        }
    }

    @Override
    public void onNetworkConnectStatus(int connectStatus) {
        Logger.log("T2DMessageHandler # notifyNetworkConnectStatus # connectStatus: " + connectStatus);
        // Negative statuses are dropped; any other value goes out as what 108 with the status in
        // arg1.
        if (connectStatus >= 0) {
            try {
                Message message = Message.obtain();
                message.arg1 = connectStatus;
                message.what = 108;
                if (ConsultationActivity.uiDispatcher != null) {
                    ConsultationActivity.uiDispatcher.sendMessage(message);
                }

                if (ConsultationFragment.consultationHandler != null) {
                    ConsultationFragment.consultationHandler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onConnectResult(boolean success, String failedReasonId) {
        Logger.log("T2DMessageHandler # onConnectResult # success: " + success + "; failedReasonID: " + failedReasonId);
        if (!success && failedReasonId != null) {
            // The id is turned into readable text so loginCallback gets both the id and the
            // message.
            String failedReason = ErrorMessages.getInstance().getMessage(failedReasonId);
            if (loginCallback != null) {
                loginCallback.onConnectResult(success, failedReasonId, failedReason);
            }

            // Here the login callback hears first and the reset in notifyLoginFailure follows.
            this.notifyLoginFailure(failedReasonId);
        }

    }

    @Override
    public void onLoginResult(boolean success, int status, CustomerUser userInfo, String failedReasonId) {
        Logger.log("T2DMessageHandler # notifyLoginResult # success: " + success + "; status: " + status + "; userInfo: " + userInfo + "; failedReasonID: " + failedReasonId);

        try {
            AppGlobals.dismissLoadingDialog();
            // Stays empty on success or when no id is given, so loginCallback never gets a null
            // reason.
            String failedReason = "";
            if (!success && failedReasonId != null) {
                failedReason = ErrorMessages.getInstance().getMessage(failedReasonId);
                // Unlike onConnectResult, the reset and possible force quit run before
                // loginCallback is told.
                this.notifyLoginFailure(failedReasonId);
            }

            if (loginCallback != null) {
                loginCallback.onConnectResult(success, failedReasonId, failedReason);
            }

            if (success) {
                // On success, offline and force-quit flags are cleared and the login user's site
                // and user ids are copied into ConfigConstants before anything is stored.
                SessionManager.offlineMode = false;
                GlobalParams.forceQuit = false;
                GlobalParams.loginUser.status = status;
                GlobalParams.ConfigConstants.siteId = GlobalParams.loginUser.siteId;
                GlobalParams.ConfigConstants.userId = GlobalParams.loginUser.userId;
                // A null userInfo throws here, and the catch then skips the stored user, the
                // system URLs and the push login below.
                ChatUtils.agentId = userInfo.getUserId();
                SharePreferenceOperator.addSiteId(ChatUtils.application.getApplicationContext(), GlobalParams.sharePreferenceName, GlobalParams.loginUser.siteId);
                SharePreferenceOperator.saveLoginUser(ChatUtils.application.getApplicationContext(), GlobalParams.sharePreferenceName, GlobalParams.loginUser);
                PrefsStore prefsStore = new PrefsStore(ChatUtils.application.getApplicationContext(), GlobalParams.sharePreferenceName);
                // onMyInfoChanged writes the same "currentuserinfo" key, so the newest customer
                // JSON replaces this one.
                prefsStore.put("currentuserinfo", userInfo.getRawJson());
                prefsStore.put("currentloginuser", LoginJsonWriter.toJsonString(GlobalParams.loginUser));
                SystemUrl systemUrl = userInfo.getCustomerDevice().getSystemUrl();
                // System URLs are saved under systemUrlPreferenceName. getVisitorSourceURL reads
                // "visitorsource" back under the same key as its fallback.
                SharePreferenceOperator.saveSystemUrl(ChatUtils.application.getApplicationContext(), GlobalParams.systemUrlPreferenceName, systemUrl);
                // The push login uses the site, user and file server just saved on loginUser.
                XPushManager.login(ChatUtils.application, GlobalParams.loginUser.siteId, GlobalParams.loginUser.userId, GlobalParams.loginUser.fileServer);
                UserRightManager.setUserRight(ChatUtils.application, true);
                UserRightManager.refreshExpirationTime(ChatUtils.application);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every failure closes app resources and re-initialises them with the application context;
     * only the ids "10005" and "100052" go on to force quit.
     */
    private void notifyLoginFailure(String failedReasonId) {
        Logger.log("T2DMessageHandler # notifyLoginFailure # failedReasonID: " + failedReasonId);

        try {
            AppGlobals.closeAppResources();
            AppGlobals.init(ChatUtils.application.getApplicationContext());
            // The literal comes first, so a null id simply takes no force-quit branch.
            if ("10005".equals(failedReasonId) || "100052".equals(failedReasonId)) {
                SessionManager.offlineMode = false;
                // This sets forceQuit to true, whereas a successful login sets it to false.
                GlobalParams.forceQuit = true;
                // The SDK is destroyed before the listener is told, so the listener sees it
                // already torn down.
                SdkProvider.getInstance().destroy();
                Logger.log("T2DMessageHandler # notifyLoginFailure # forceQuitListener: " + forceQuitListener);
                if (forceQuitListener != null) {
                    forceQuitListener.onForceQuit(failedReasonId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On success, the status is broadcast as what=115 with "customerstatus" in the bundle, the
     * same shape onMyInfoChanged sends. On failure, resources close and failedReasonId is passed
     * as the force-quit reason. Either way the regain is answered, so none is pending any more.
     */
    @Override
    public void onRegainResult(boolean success, int status, String failedReasonId) {
        try {
            // Offline mode is cleared on both outcomes.
            SessionManager.offlineMode = false;
            if (success) {
                GlobalParams.loginUser.status = status;
                // The SDK hears of the regain before the UI handlers get the new status.
                SdkProvider.getInstance().sendT2DRegainResult(success);
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putInt("customerstatus", status);
                message.setData(bundle);
                message.what = 115;
                if (ConsultationActivity.uiDispatcher != null) {
                    ConsultationActivity.uiDispatcher.sendMessage(message);
                }

                if (ConsultationFragment.consultationHandler != null) {
                    ConsultationFragment.consultationHandler.sendMessage(message);
                }
            } else {
                // The failure path does not call notifyLoginFailure, so forceQuit is not set and
                // the SDK is not destroyed here.
                AppGlobals.closeAppResources();
                if (forceQuitListener != null) {
                    forceQuitListener.onForceQuit(failedReasonId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUserCode(String userCode, long loginTime) {
        Logger.log("T2DMessageHandler # notifyUserCode # usercode: " + userCode + "; loginTime: " + loginTime);

        try {
            GlobalParams.loginUser.userToken = userCode;
            GlobalParams.ConfigConstants.token = userCode;
            // The token is saved back so later reads of the stored login user carry it.
            SharePreferenceOperator.updateLoginUser(ChatUtils.application, GlobalParams.sharePreferenceName, GlobalParams.loginUser);
            // saveVisitorSource catches its own errors, so a failure there does not stop the two
            // downloads below.
            this.saveVisitorSource(GlobalParams.loginUser.userId, GlobalParams.loginUser.siteId, userCode);
            // The fast-reply URL template is read from the "systemurl" site store, and its
            // placeholders are filled with user id, site id and the new code.
            String url = SharePreferenceOperator.getSiteValue(ChatUtils.application, "systemurl", "fastreply");
            url = ChatUtils.replacePlaceholders(url, GlobalParams.loginUser.userId, GlobalParams.loginUser.siteId, userCode);
            String content = HttpClient.get(url);
            // Saved as cacheDir + "fastreply/" + userId + ".xml", so each agent keeps its own
            // copy.
            FileUtils.writeFile(GlobalParams.cacheDir + "fastreply/", GlobalParams.loginUser.userId + ".xml", content);
            // Both downloads share one try, so a failure in the fast-reply step skips this one.
            url = SharePreferenceOperator.getSiteValue(ChatUtils.application, "systemurl", "chatsummary");
            url = ChatUtils.replacePlaceholders(url, GlobalParams.loginUser.userId, GlobalParams.loginUser.siteId, userCode);
            content = HttpClient.get(url);
            // The chat-summary content is written under "consulttype/", not a folder named after
            // its key.
            FileUtils.writeFile(GlobalParams.cacheDir + "consulttype/", GlobalParams.loginUser.userId + ".xml", content);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * token receives the user code from onUserCode. A blank URL or a blank response leaves the
     * stored visitor sources unchanged.
     */
    private void saveVisitorSource(String userID, String siteID, String token) {
        Logger.log("T2DMessageHandler # saveVisitorSource # userID: " + userID + "; siteID: " + siteID);

        try {
            String visitorSourceURL = this.getVisitorSourceURL(userID, siteID, token);
            Logger.log("T2DMessageHandler # saveVisitorSource # visitorSourceURL: " + visitorSourceURL);
            if (visitorSourceURL != null && visitorSourceURL.trim().length() > 0) {
                String visitorSources = HttpClient.get(visitorSourceURL);
                if (visitorSources != null && visitorSources.trim().length() > 0) {
                    // Keyed by the login user's site id, which onUserCode also passes in as
                    // siteID.
                    SharePreferenceOperator.saveVisitorSources(ChatUtils.application, GlobalParams.loginUser.siteId, visitorSources);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The template comes from the logged-in customer's visitor-source URL. Any exception along that
     * chain falls back to the "visitorsource" value in the system-URL store. Returns null when
     * the template is blank or both lookups fail.
     */
    private String getVisitorSourceURL(String userID, String siteID, String token) {
        String visitorSourceURL = null;
        Logger.log("T2DMessageHandler # getVisitorSourceURL # userID: " + userID + "; siteID: " + siteID);

        String urlTemplate;
        try {
            // Any null link in this chain throws, which sends control to the stored fallback.
            urlTemplate = GlobalParams.loginUser.getCustomerUser().getCustomerDevice().getSystemUrl().getVisitorSourceUrl();
        } catch (Exception e) {
            // Fall back to the stored visitor-source URL
            try {
                urlTemplate = SharePreferenceOperator.getSiteValue(ChatUtils.application.getApplicationContext(), GlobalParams.systemUrlPreferenceName, "visitorsource");
            } catch (Exception e1) {
                e1.printStackTrace();
                // Null when neither source yields a template.
                return visitorSourceURL;
            }
        }

        try {
            if (urlTemplate != null && urlTemplate.trim().length() > 0) {
                visitorSourceURL = ChatUtils.replacePlaceholders(urlTemplate, userID, siteID, token);
            }
            // Null if the template is blank; otherwise the filled URL.
            return visitorSourceURL;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only if replacePlaceholders throws; the template is then returned with its
        // placeholders unfilled.
        return urlTemplate;
    }

    @Override
    public void onRecentUserListComplete() {
        Logger.log("T2DMessageHandler # addRecentUserListComplete # in");

        try {
            Collection collection = T2DConnectionManager.getInstance().getRecentUsers();
            // The copy keeps later changes to the connection manager's collection out of this
            // list.
            ArrayList recentUsers = new ArrayList(collection);
            ArrayList mergedUsers = new ArrayList();
            Logger.log("T2DMessageHandler # addRecentUserListComplete # arrayList: " + recentUsers);

            for (UserProfile user : (ArrayList<UserProfile>) recentUsers) {
                String guestUserId = user.getUserId();
                if (guestUserId != null) {
                    // The local row is looked up by guest id; a guest with no row is added as
                    // received.
                    UserProfile storedUser = GlobalParams.getInstance().recentContactDao.queryGuestUser(guestUserId, true);
                    if (storedUser != null) {
                        try {
                            // Recent time, rank and region are taken from the stored row and
                            // replace the server values.
                            user.setRecentTime(storedUser.getRecentTime());
                            user.setRank(storedUser.getRank());
                            user.setRegion(storedUser.getRegion());
                            // A stored count of 0 leaves the server's count; a stored 4 replaces
                            // it with 4.
                            int unreadCount = storedUser.getUnreadCount();
                            if (unreadCount > 0) {
                                user.setUnreadCount(unreadCount);
                            }

                            String latestMessage = storedUser.getLatestMessage();
                            Logger.log("T2DMessageHandler # addRecentUserListComplete # latestMessage: " + latestMessage);
                            // Always copied, so a null stored message clears the server's value.
                            user.setLatestMessage(latestMessage);
                            // Either side reporting 1 forces 1: server 3 and stored 1 gives 1,
                            // server 3 and stored 2 keeps 3.
                            if (user.getMessageCount() == 1 || storedUser.getMessageCount() == 1) {
                                user.setMessageCount(1);
                            }

                            mergedUsers.add(user);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }
                mergedUsers.add(user);
            }

            // The list object is cleared and refilled in place, so any code holding the public
            // reference sees the new contents.
            this.recentUserList.clear();
            this.recentUserList.addAll(mergedUsers);
            SessionComparator comparator = new SessionComparator();
            // Only recentUserList is sorted; the saves below go in the merged order.
            Collections.sort(this.recentUserList, comparator);

            for (UserProfile user : (ArrayList<UserProfile>) mergedUsers) {
                // Each merged guest is written back with an empty session id.
                GlobalParams.getInstance().recentContactDao.saveRecentContact(user, GlobalParams.loginUser.userId, "");
            }

            Message message = Message.obtain();
            // What 100 carries no data; the receivers read recentUserList themselves.
            message.what = 100;
            if (ConsultationActivity.uiDispatcher != null) {
                ConsultationActivity.uiDispatcher.sendMessage(message);
            }

            if (ConsultationFragment.consultationHandler != null) {
                ConsultationFragment.consultationHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserChat(String destID, String destInfo, String sessionId, String msgXml) {
        Logger.log("T2DConnectionHandler # notifyUserChat # destId: " + destID + "; destInfo: " + destInfo + "; chatSessionId: " + sessionId + "; msg: " + msgXml);

        try {
            Map map = ChatUtils.parseMsgXml(msgXml);
            String msg = (String) map.get("msg");
            // a picture, file, voice or system message shows its text in place of words; entering (msgtype 0) none
            if (!"0".equals(map.get("msgtype"))) {
                // The display text is worked out from the message type and raw text.
                msg = ChatUtils.getMessageText((String) map.get("type"), msg);
            }
            boolean tag = false;
            int i = 0;

            // The search stops at the first matching guest, so at most one entry is updated.
            while (i < this.recentUserList.size()) {
                UserProfile user = (UserProfile) this.recentUserList.get(i);
                String guestId = user.getUserId();
                if (destID.equals(guestId)) {
                    Logger.log("T2DMessageHandler # notifyUserChat # local data include destID: " + destID);
                    tag = true;
                    // Status 1 and the current time are set in memory and in the stored row.
                    user.setStatus(1);
                    user.setRecentTime(System.currentTimeMillis());
                    ContentValues values = new ContentValues();
                    values.put("status", 1);
                    values.put("recenttime", String.valueOf(System.currentTimeMillis()));
                    GlobalParams.getInstance().recentContactDao.updateRecentContact(values, destID);
                    break;
                }

                ++i;
            }

            if (!tag) {
                Logger.log("T2DMessageHandler # notifyUserChat # list NOT contains this guest, destID: " + destID);
                // An unknown guest is built from the destInfo JSON and saved with this session id.
                UserProfile newUser = JsonParser.parseGuestUser(destInfo);
                newUser.setStatus(1);
                newUser.setRecentTime(System.currentTimeMillis());
                this.recentUserList.add(newUser);
                GlobalParams.getInstance().recentContactDao.saveRecentContact(newUser, GlobalParams.loginUser.userId, sessionId);
            }

            // destInfo is parsed again for every message, known guest or not, to get the phone.
            UserProfile destUser = JsonParser.parseGuestUser(destInfo);
            String destPhone = destUser.getPhone();
            if (UiListenerHolder.getInstance().getListener() != null) {
                // Here the third argument is the guest's phone; onMessage passes the guest name in
                // the same place.
                UiListenerHolder.getInstance().getListener().onUiNotice(false, destID, destPhone);
            }

            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("destid", destID);
            bundle.putString("destinfo", destInfo);
            bundle.putString("chatsessionid", sessionId);
            bundle.putString("msg", msg);
            message.setData(bundle);
            message.what = 103;
            if (ConsultationActivity.uiDispatcher != null) {
                ConsultationActivity.uiDispatcher.sendMessage(message);
            }

            if (ConsultationFragment.consultationHandler != null) {
                ConsultationFragment.consultationHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTransferSession(String destId, String chatSessionId, ConfigData transferData) {
        Logger.log("T2DMessageHandler # notifyTransferSession # destId: " + destId + "; chatSessionId: " + chatSessionId + ";transferData: " + transferData);

        try {
            SdkProvider.getInstance().handleTransferEvent(100, destId, transferData, -1, -1, -1);
            boolean flag = false;

            // No break, so every entry with this id is updated.
            for (int i = 0; i < this.recentUserList.size(); ++i) {
                UserProfile user = (UserProfile) this.recentUserList.get(i);
                if (destId.equals(user.getUserId())) {
                    Logger.log("T2DMessageHandler # notifyTransferSession # local data include destId: " + destId);
                    user.setRecentTime(System.currentTimeMillis());
                    user.setStatus(1);
                    // Preferences are replaced even by a null transferData; only the score is kept
                    // in that case.
                    user.setPreferences(transferData);
                    if (transferData != null) {
                        user.setScore(transferData.score);
                    }
                    flag = true;
                }
            }

            if (!flag) {
                Logger.log("T2DMessageHandler # notifyTransferSession # local data NOT include destID: " + destId);
                // An unknown guest gets only an id, status 1, a placeholder name from resources
                // and the transfer data.
                UserProfile newUser = new UserProfile();
                newUser.setUserId(destId);
                newUser.setStatus(1);
                newUser.setUserName(ChatUtils.application.getResources().getString(R.string.unknown_guest_user));
                newUser.setRecentTime(System.currentTimeMillis());
                newUser.setPreferences(transferData);
                if (transferData != null) {
                    newUser.setScore(transferData.score);
                }

                this.recentUserList.add(newUser);
                // Saved with the transfer's session id so the stored row is linked to it.
                GlobalParams.getInstance().recentContactDao.saveRecentContact(newUser, GlobalParams.loginUser.userId, chatSessionId);
            }

            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("destid", destId);
            bundle.putString("chatsessionid", chatSessionId);
            message.setData(bundle);
            message.what = 105;
            message.obj = transferData;
            if (ConsultationActivity.uiDispatcher != null) {
                ConsultationActivity.uiDispatcher.sendMessage(message);
            }

            if (ConsultationFragment.consultationHandler != null) {
                ConsultationFragment.consultationHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMyInfoChanged(String userId, CustomerUser userInfo) {
        Logger.log("T2DMessageHandler # notifyMyInfoChanged # userId: " + userId + "; userInfo: " + userInfo);

        try {
            // If loginUser.userId is null this throws and the catch ends the call.
            if (GlobalParams.loginUser.userId.equals(userId) && userInfo != null) {
                Logger.log("T2DMessageHandler # notifyMyInfoChanged # userInfoStr: " + userInfo.getRawJson());
                PrefsStore prefsStore = new PrefsStore(ChatUtils.application.getApplicationContext(), GlobalParams.sharePreferenceName);
                prefsStore.put("currentuserinfo", userInfo.getRawJson());
                // The stored JSON and loginUser.status are updated before the UI gets what 115.
                GlobalParams.loginUser.status = userInfo.getStatus();
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putInt("customerstatus", userInfo.getStatus());
                message.setData(bundle);
                message.what = 115;
                if (ConsultationActivity.uiDispatcher != null) {
                    ConsultationActivity.uiDispatcher.sendMessage(message);
                }

                if (ConsultationFragment.consultationHandler != null) {
                    ConsultationFragment.consultationHandler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onGuestInfoChanged(String userID, UserProfile userInfo) {
        Logger.log("T2DMessageHandler # notifyGuestInfoChanged # userID: " + userID + "; userInfo: " + userInfo);

        try {
            for (int i = 0; i < this.recentUserList.size(); ++i) {
                UserProfile user = (UserProfile) this.recentUserList.get(i);
                if (userID.equals(user.getUserId())) {
                    // The in-memory copy takes name, icon, gender, age, status, city, type, level
                    // and raw JSON, but not region, rank, score or recent time.
                    user.setUserName(userInfo.getUserName());
                    user.setUserIcon(userInfo.getUserIcon());
                    user.setGender(userInfo.getGender());
                    user.setAge(userInfo.getAge());
                    user.setStatus(userInfo.getStatus());
                    user.setCity(userInfo.getCity());
                    user.setUserType(userInfo.getUserType());
                    user.setLevel(userInfo.getLevel());
                    user.setRawJson(userInfo.getRawJson());
                    ContentValues values = new ContentValues();
                    values.put("guestusername", userInfo.getUserName());
                    values.put("guestusericon", userInfo.getUserIcon());
                    // The stored row also gets region as "source", rank as "devicetype" and score
                    // as "transferorinvite".
                    values.put("source", userInfo.getRegion());
                    values.put("devicetype", userInfo.getRank());
                    values.put("gender", userInfo.getGender());
                    values.put("age", userInfo.getAge());
                    values.put("status", userInfo.getStatus());
                    values.put("city", userInfo.getCity());
                    values.put("transferorinvite", userInfo.getScore());
                    values.put("usertype", userInfo.getUserType());
                    values.put("level", userInfo.getLevel());
                    // recenttime is stored as a string here, as onUserChat does, while onMessage
                    // stores the number.
                    values.put("recenttime", String.valueOf(userInfo.getRecentTime()));
                    values.put("loginuserid", GlobalParams.loginUser.userId);
                    values.put("guestuserinfo", userInfo.getRawJson());
                    GlobalParams.getInstance().recentContactDao.updateRecentContact(values, userID);
                }
            }

            // Sent even when no entry matched, so the UI still gets the new profile.
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("userid", userID);
            message.setData(bundle);
            message.obj = userInfo;
            message.what = 104;
            if (ConsultationActivity.uiDispatcher != null) {
                ConsultationActivity.uiDispatcher.sendMessage(message);
            }

            if (ConsultationFragment.consultationHandler != null) {
                ConsultationFragment.consultationHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewHidden() {
    }

    @Override
    public void onViewDestroyed() {
    }

    /**
     * The untreated left-message count (message channel 200), to the left-message tab's badge on
     * the main thread, as LeaveMsgHandleActivity's count reaches it.
     */
    @Override
    public void onUntreatedMsgNumChanged(final int count) {
        // The post runs the listener call on the main thread whatever thread the callback came on;
        // the listener is checked when it runs, not when posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (UiListenerHolder.getInstance().getListener() != null) {
                    UiListenerHolder.getInstance().getListener().onLeaveMsgCountChanged(1, count);
                }
            }
        });
    }

    @Override
    public void onTransferUserList(int groupType, ArrayList<ConsultCategory> transferPlatformList) {
        Logger.log("T2DMessageHandler # notifyTransferUserList # groupType: " + groupType + "; transferPlatformList: " + transferPlatformList);
        if (groupType != -1) {
            Logger.log("T2DMessageHandler # notifyTransferUserList # _transferAdministrationCallback: " + administrationCallback);
            // If group is 0 but that callback is null, control goes to the else, which only logs
            // since the group is not 1, and the list is dropped.
            if (groupType == 0 && administrationCallback != null) {
                administrationCallback.onListLoaded(0, transferPlatformList);
            } else {
                Logger.log("T2DMessageHandler # notifyTransferUserList # _transferReceptionCallback: " + receptionCallback);
                if (groupType == 1 && receptionCallback != null) {
                    receptionCallback.onListLoaded(1, transferPlatformList);
                }
            }
        }

    }

    @Override
    public void onErrorCode(int arg) {
        Message message = Message.obtain();
        message.what = 9527;
        message.arg1 = arg;
        if (ConsultationActivity.uiDispatcher != null) {
            ConsultationActivity.uiDispatcher.sendMessage(message);
        }

        if (ConsultationFragment.consultationHandler != null) {
            ConsultationFragment.consultationHandler.sendMessage(message);
        }

    }

    /**
     * Handles an unread-message push. Unlike onUserChat, this loop has no break, so every entry
     * with the same guest id is updated. For a known guest the unread count accumulates. For
     * example, a stored count of 2 plus 3 from guestsUnreadCountObj plus an unreadCount of 1 gives
     * 6.
     */
    @Override
    public void onMessage(
            String guestUserId, String guestUserName, String msgContent, long msgTime, int unreadCount,
            JSONObject guestsUnreadCountObj, String guestUserInfo, String sessioniId, String msgXml,
            Map<String, String> msgValueMap) {
        Logger.log(
                "T2DMessageHandler # notifyPushUnreadMessage # guestUserId: " +
                        guestUserId + "; guestUserName: " + guestUserName +
                        "; msgContent: " + msgContent +
                        "; msgTime: " + msgTime +
                        "; guestsUnreadCountObj: " + guestsUnreadCountObj +
                        "; sessiongId: " + sessioniId +
                        "; msgXml: " + msgXml +
                        "; msgValueMap: " + msgValueMap +
                        "; guestUserInfo: " + guestUserInfo
        );

        boolean tag = false;
        int i = 0;
        try {
            while (i < this.recentUserList.size()) {
                UserProfile guestUser = (UserProfile) this.recentUserList.get(i);
                String guestUserId_ = guestUser.getUserId();
                // A null guestUserId never matches, so such a push always adds a new entry.
                if (guestUserId != null && guestUserId.equals(guestUserId_)) {
                    Logger.log("T2DMessageHandler # notifyPushUnreadMessage # local data include guestUserId: " + guestUserId);
                    tag = true;
                    guestUser.setRecentTime(msgTime);
                    guestUser.setLatestMessage(msgContent);
                    // has() is checked first, so an absent key adds nothing instead of a default.
                    if (guestsUnreadCountObj != null && guestsUnreadCountObj.has(guestUserId_)) {
                        int unreadCount_ = guestsUnreadCountObj.optInt(guestUserId_, 0);
                        // The per-guest count adds to the stored count: stored 2 plus 3 gives 5.
                        guestUser.setUnreadCount(unreadCount_ + guestUser.getUnreadCount());
                    }

                    if (unreadCount > 0) {
                        guestUser.setUnreadCount(guestUser.getUnreadCount() + unreadCount);
                    }

                    ContentValues values = new ContentValues();
                    // The stored row gets the updated time, total unread count and message text
                    // under "params1".
                    values.put("recenttime", guestUser.getRecentTime());
                    values.put("unreadcount", guestUser.getUnreadCount());
                    values.put("params1", guestUser.getLatestMessage());
                    GlobalParams.getInstance().recentContactDao.updateRecentContact(values, guestUserId);
                }

                ++i;
            }

            if (!tag) {
                Logger.log("T2DMessageHandler # notifyPushUnreadMessage # list NOT contains this guest, guestUserId: " + guestUserId);
                // The guest JSON is parsed first; a null result falls back to an entry with only
                // id and name.
                UserProfile newUser = JsonParser.parseGuestUser(guestUserInfo);
                if (newUser == null) {
                    // A push carries no visitor info, only the visitor's id and name.
                    newUser = new UserProfile();
                    newUser.setUserId(guestUserId);
                    newUser.setUserName(guestUserName);
                }
                newUser.setLatestMessage(msgContent);
                newUser.setRecentTime(msgTime);
                // For a new guest the counts are not added: an object value of 3 and unreadCount 1
                // leaves 1, since unreadCount is set last.
                if (guestsUnreadCountObj != null && guestsUnreadCountObj.has(guestUserId)) {
                    int guestUnreadCount = guestsUnreadCountObj.optInt(guestUserId, 0);
                    newUser.setUnreadCount(guestUnreadCount);
                }

                if (unreadCount > 0) {
                    newUser.setUnreadCount(unreadCount);
                }

                this.recentUserList.add(newUser);
                GlobalParams.getInstance().recentContactDao.saveRecentContact(newUser, GlobalParams.loginUser.userId, sessioniId);
            }

            // The push store's unread count for this guest is cleared once the list and database
            // hold the count.
            XPushManager.clearUnreadMessageCount(ChatUtils.application, guestUserId);
            if (UiListenerHolder.getInstance().getListener() != null) {
                // GlobalParams.unreadCount serves as the running total passed to onUnreadCountChanged.
                // It goes up by exactly one per push, whatever unreadCount is, and only while a UI
                // listener is set.
                ++GlobalParams.unreadCount;
                UiListenerHolder.getInstance().getListener().onUnreadCountChanged(GlobalParams.unreadCount);
                UiListenerHolder.getInstance().getListener().onUiNotice(false, guestUserId, guestUserName);
            }
            // The notice of the push, after the clear above has cancelled the one before; with the
            // screen off also the lock-screen notice.
            NotificationHelper.showNotification(ChatUtils.application, unreadCount, msgContent, guestUserId, guestUserName, guestUserName, "");
            // The lock-screen activity starts only when the screen is off; FLAG_ACTIVITY_NEW_TASK
            // is needed because it starts from the application context, not an Activity.
            if (!AppGlobals.isScreenOn(ChatUtils.application)) {
                ChatUtils.application.startActivity(new Intent().setClassName(ChatUtils.application, AppGlobals.screenNotificationActivityClassName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("content", msgContent)
                        .putExtra("time", TimeUtils.getInstance().formatByHourPeriod(new Date(msgTime))));
            }

            Message message = Message.obtain();
            Bundle messageData = new Bundle();
            messageData.putString("guestuserid", guestUserId);
            messageData.putString("guestuserinfo", guestUserInfo);
            messageData.putString("chatsessionid", sessioniId);
            messageData.putString("msg", msgContent);
            message.setData(messageData);
            // What 116 carries guest id, guest JSON, session id and message text.
            message.what = 116;
            if (ConsultationActivity.uiDispatcher != null) {
                ConsultationActivity.uiDispatcher.sendMessage(message);
            }

            if (ConsultationFragment.consultationHandler != null) {
                ConsultationFragment.consultationHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other setters this accepts null, so the listener can be cleared, and being static
     * it applies to every instance.
     */
    public void setForceQuitListener(ForceQuitListener listener) {
        forceQuitListener = listener;
    }

    /**
     * onForceQuit receives either a login failure id from notifyLoginFailure or the reason id from
     * onRegainResult.
     */
    public interface ForceQuitListener {
        void onForceQuit(String failedReasonId);
    }

    private interface Marker {
    }
}
