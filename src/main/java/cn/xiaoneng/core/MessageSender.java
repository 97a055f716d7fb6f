/*
 * Public calls post their work to the main-thread handler, so message lists, listener calls and
 * request order stay on that thread, while storage and picture uploads run on the shared executor
 * and post back. Outgoing requests pass through request(), which holds a chat's requests in
 * beforeStart until remoteStartChat has gone out, then through Link, which holds bodies until its
 * client topic is subscribed. Incoming bodies are parsed by Link.onMessage and posted to the main
 * thread; onServerMessage then merges messages by msgid and forwards the rest to the listener.
 * init must succeed before startChatSession, and sendAction supplies the user id and name used
 * later.
 */
package cn.xiaoneng.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.xiaoneng.core.chat.ChatListener;
import cn.xiaoneng.core.message.ImageMessage;
import cn.xiaoneng.core.message.LeaveMsgRequest;
import cn.xiaoneng.core.message.TextMessage;
import cn.xiaoneng.core.message.VideoMessage;
import cn.xiaoneng.event.ServerEvent;
import cn.xiaoneng.message.AudioMessage;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.RichTextMessage;
import cn.xiaoneng.message.SystemMessage;
import cn.xiaoneng.mqtt.AppConnectionListener;
import cn.xiaoneng.mqtt.MQTTConnection;
import cn.xiaoneng.mqtt.MQTTConnectionManager;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.util.HttpClient;
import cn.xiaoneng.util.JsonRpcMessage;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.ThreadPoolManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.fusesource.mqtt.client.QoS;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat core: chat sessions of this user (set by sendAction) on the chat MQTT server named by
 * the flash-server list, the messages of each session (kept here, stored by the MessageStore) and
 * the requests of the chat screens. Requests go to "S/TCHAT/<client>" as {"method","params"},
 * answers come on "C/<client>"; the methods are listed in the README. Every listener call is made
 * on the main thread.
 */
public class MessageSender {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static MessageSender instance = null;

    /**
     * Every public request and every server message is posted here, so chat state changes and
     * listener calls happen on the main thread in post order.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * May be null; each listener call checks it first, and server messages arriving while it is
     * null are dropped.
     */
    private StatusListener listener = null;
    /**
     * True only after the last init returned 0; a later failing init turns it false again.
     */
    private boolean initialized = false;
    /**
     * 0 for a visitor or 1 for an agent, passed on as a parameter of every remoteStartChat.
     */
    private int model = 0;
    /** Open chat sessions by id; their messages are touched on the main thread only. */
    private final Map<String, Chat> chats = new ConcurrentHashMap<String, Chat>();
    /**
     * Read by startChatSession under the same lock that setTransferData takes.
     */
    private ConfigData transferData = null;
    /**
     * Null until connect builds it and again after destroy; guarded by this object's lock.
     */
    private Link link = null;

    /**
     * Local state of one session, keyed in chats by its generated id.
     */
    private static class Chat {
        String id;
        String settingId;
        /**
         * Stays empty unless the session was opened for the visitor named in transferData; it is
         * the last parameter of remoteStartChat.
         */
        String transferId = "";
        /**
         * Display order: sent and received messages are appended, and resend moves a message to
         * the end.
         */
        final List<BaseMessage> messages = new ArrayList<BaseMessage>();
        /** The chat's requests made before its start went out, sent after it; null once started. */
        List<Object[]> beforeStart = new ArrayList<Object[]>();
    }

    /**
     * Synchronized so two first calls cannot create two instances.
     */
    public static synchronized MessageSender getInstance() {
        if (instance == null) {
            instance = new MessageSender();
        }
        return instance;
    }

    /**
     * model 0 is a visitor, 1 an agent. Returns SessionManager's code: 0, 201 blank site id, 202
     * blank app key, 203 failure.
     */
    public synchronized int init(Context context, String siteId, String appKey, int model, int resetTerminal) {
        Logger.info("MessageSender # init #", siteId, appKey, String.valueOf(model), String.valueOf(resetTerminal));
        // The application context is kept rather than the caller's, so the long-lived
        // SessionManager holds no Activity; a context already set is not replaced.
        if (SessionManager.getInstance().context == null) {
            SessionManager.getInstance().context = context.getApplicationContext();
        }
        int ret = SessionManager.getInstance().initParams(siteId, appKey, model, 0);
        this.model = model;
        initialized = ret == 0;
        return ret;
    }

    public void setListener(StatusListener statusListener) {
        listener = statusListener;
    }

    /**
     * Signs the chat user in: uid, name and level as SessionManager.login takes them (the agent's
     * full id in the agent app); it also opens the user's message store. Returns login's code.
     */
    public int sendAction(String uid, String uname, int level) {
        // connect's result is ignored here and startChatSession tries again, so a chat server
        // still unknown at sign-in does not fail the sign-in; the code returned is login's alone.
        int ret = SessionManager.getInstance().login(uid, uname, level, listener);
        connect();
        return ret;
    }

    /**
     * A session with settingId (the visitor in the agent app, the agent or group in a visitor
     * app). An open session with it is returned again. Returns its id, "initsdkfailed" before
     * init, "settingiderror" for a blank settingId, or null while the chat server is unknown.
     */
    public String startChatSession(String settingId, String siteId, String visitorId, String avatar, ChatSettings settings) {
        final Chat chat;
        // One lock covers the check, the search and the insert, so two calls with the same
        // settingId cannot both create a session.
        synchronized (this) {
            if (!initialized) {
                return "initsdkfailed";
            }
            if (settingId == null || settingId.trim().length() == 0) {
                return "settingiderror";
            }
            // null tells the caller to try again once the flash-server list has named the chat
            // server.
            if (!connect()) {
                return null;
            }
            // Linear search; a session still loading its history is returned too, and its id is
            // valid at once.
            for (Chat open : chats.values()) {
                if (settingId.equals(open.settingId)) {
                    return open.id;
                }
            }
            chat = new Chat();
            // A random id of 32 hex digits: chat_ followed by the UUID with its four dashes
            // removed.
            chat.id = "chat_" + UUID.randomUUID().toString().replace("-", "");
            chat.settingId = settingId;
            // transferData is not cleared here, so every new session with the transferred visitor
            // carries the same transfer id until setTransferData replaces it.
            if (transferData != null && settingId.equals(transferData.transferUserId) && transferData.chatSessionId != null) {
                chat.transferId = transferData.chatSessionId;
            }
            // Put before the history load starts, so requests made for this id meanwhile find the
            // chat and wait in beforeStart instead of being lost.
            chats.put(chat.id, chat);
        }
        // The stored messages come first; the server's history follows and is merged by msgid.
        ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Stays null when the store fails; the start is still sent, but the listener hears
                // nothing of stored messages.
                List<BaseMessage> stored = null;
                try {
                    // Runs on the executor because opening the store and reading from it may
                    // block.
                    SessionManager.getInstance().initCurrentUsersDB(chat.settingId);
                    stored = SessionManager.getInstance().messageStore.loadMessages(chat.settingId);
                } catch (Exception e) {
                    Logger.error("MessageSender # startChatSession # store", e.toString());
                }
                final List<BaseMessage> history = stored;
                // Back on the main thread, where this chat's messages and requests are handled in
                // order.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (history != null) {
                            for (BaseMessage message : history) {
                                if (message != null) {
                                    addMessage(chat, message);
                                }
                            }
                            // A null message with change 0 tells the listener the whole list was
                            // loaded; an empty store still triggers it.
                            notifyMessages(chat, null, 0);
                        }
                        // remoteStartChat is the only method request() lets through while
                        // beforeStart is set, so it goes out before the chat's other requests.
                        request("remoteStartChat", chat.id, chat.settingId, SessionManager.getInstance().userId,
                                SessionManager.getInstance().userName, model, chat.transferId);
                        // the chat's requests made meanwhile follow its start
                        List<Object[]> waiting = chat.beforeStart;
                        // Cleared before the replay, because request() would otherwise put each
                        // replayed request back into the list being iterated.
                        chat.beforeStart = null;
                        // Replayed in the order the calls were made: waited[0] is the method,
                        // waited[1] its parameter array.
                        for (Object[] waited : waiting) {
                            request((String) waited[0], (Object[]) waited[1]);
                        }
                    }
                });
            }
        });
        // Returned before the stored messages or the start have gone out; callers may use it at
        // once.
        return chat.id;
    }

    public void sendMessage(final String chatId, final ChatListener text) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // An unknown or closed chat id, or a null argument, drops the request without any
                // listener call.
                Chat chat = chat(chatId);
                if (chat == null || text == null) {
                    return;
                }
                // Only the text field is taken from the argument.
                TextMessage message = new TextMessage();
                message.text = text.text;
                sendNew(chat, message);
            }
        });
    }

    /**
     * A picture: shown at once from its local file, uploaded to the file server, then sent with
     * the URL the upload gave.
     */
    public void send(final String chatId, final ImageMessage image) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Chat chat = chat(chatId);
                if (chat == null || image == null) {
                    return;
                }
                PictureMessage picture = new PictureMessage();
                picture.pictureLocal = image.filePath;
                picture.pictureThumbLocal = image.thumbPath;
                // Name and type come from the local path: "IMG_01.JPG" gives name "IMG_01.JPG" and
                // type "jpg"; a name with no dot gives type "".
                picture.pictureName = new File(image.filePath).getName();
                int dot = picture.pictureName.lastIndexOf('.');
                picture.pictureType = dot < 0 ? "" : picture.pictureName.substring(dot + 1).toLowerCase();
                // The byte count as text; File.length gives 0 for a missing file.
                picture.fileSize = String.valueOf(new File(image.filePath).length());
                // pictureSource is still null, so transmit uploads the file before sending.
                sendNew(chat, picture);
            }
        });
    }

    /**
     * A failed message again, at the end of the list.
     */
    public void resend(final String chatId, final BaseMessage message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Chat chat = chat(chatId);
                if (chat == null || message == null) {
                    return;
                }
                // Removed and re-added so the message sits last; its msgid and timestamp are kept,
                // so the server's result still finds it.
                chat.messages.remove(message);
                message.isDeleted = false;
                chat.messages.add(message);
                // A picture whose upload failed has a null pictureSource again and is uploaded
                // anew.
                transmit(chat, message);
            }
        });
    }

    /**
     * The visitor's evaluation (msgType 53: evaluateScore 1-5, problemId 10/20/30, proposal).
     */
    public void sendEvaluation(String chatId, EvaluationRequest evaluation) {
        // Same path as any other EvaluationRequest; the values go out as given.
        sendRequest(chatId, evaluation);
    }

    /**
     * A request into the session: 53 evaluation, 56 transfer (status 0 asks to hand the visitor to
     * srcId, 1 takes a transferred visitor on), 515 consultation summary (shown in the session as
     * sent).
     */
    public void sendRequest(final String chatId, final EvaluationRequest req) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Chat chat = chat(chatId);
                if (chat == null || req == null) {
                    return;
                }
                try {
                    // Every field is written whatever msgType is; org.json's put drops a key whose
                    // value is null, so a null proposal, for example, is left out.
                    JSONObject json = new JSONObject();
                    json.put("msgtype", req.msgType);
                    json.put("transfertype", req.transferType);
                    json.put("status", req.status);
                    json.put("srcid", req.srcId);
                    json.put("content", req.content);
                    json.put("settingid", req.settingId);
                    json.put("evaluatescore", req.evaluateScore);
                    json.put("problemid", req.problemId);
                    json.put("proposal", req.proposal);
                    // Inside the try, so a JSON failure sends nothing and also skips the local
                    // summary below.
                    request("remoteRequest", chatId, json);
                } catch (Exception e) {
                    Logger.error("MessageSender # sendRequest #", e.toString());
                    return;
                }
                // The summary appears locally at once as a system message (msgType 5, subType
                // 515); it has no msgid, so addMessage always appends it, and store is not called
                // for it.
                if (req.msgType == 515) {
                    SystemMessage summary = new SystemMessage();
                    summary.msgType = 5;
                    summary.subType = 515;
                    summary.consultationSummary = req.content;
                    stamp(chat, summary);
                    addMessage(chat, summary);
                    notifyMessages(chat, summary, 1);
                }
            }
        });
    }

    /**
     * A request by type alone, e.g. 22 for the leave-message form, answered with
     * onEvaluationItems.
     */
    public void sendRequest(final String chatId, final int type) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (chat(chatId) != null) {
                    // Sent as a one-key object, e.g. {"msgtype":22}; the answer comes back through
                    // onServerMessage.
                    request("remoteRequest", chatId, json("msgtype", type));
                }
            }
        });
    }

    public void sendLeaveMessage(final String chatId, final LeaveMsgRequest msg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (chat(chatId) == null || msg == null) {
                    return;
                }
                // A failed put is only logged: the keys written so far still go out.
                JSONObject json = json("name", msg.name);
                try {
                    json.put("phone", msg.phone);
                    json.put("email", msg.email);
                    json.put("message", msg.message);
                    json.put("sessionkey", msg.sessionKey);
                    json.put("sessionvalue", msg.sessionValue);
                } catch (Exception e) {
                    Logger.error("MessageSender # sendLeaveMessage #", e.toString());
                }
                request("remoteLeaveMessage", chatId, json);
            }
        });
    }

    /**
     * A silent session is not shown to the other side as present.
     */
    public void setSilent(final String chatId, final boolean silent) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (chat(chatId) != null) {
                    // The flag goes out as a JSON boolean after the chat id.
                    request("remoteSetSilent", chatId, silent);
                }
            }
        });
    }

    /**
     * A visitor handed to this agent: the next session with that visitor joins the transferred
     * chat.
     */
    public synchronized void setTransferData(ConfigData data) {
        // Only startChatSession reads it, for sessions created after this call.
        transferData = data;
    }

    public void closeChatSession(final String chatId) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (chat(chatId) != null) {
                    // Removed before the request, so request() no longer finds the chat and sends
                    // the close straight away instead of queuing it.
                    chats.remove(chatId);
                    request("remoteCloseChat", chatId);
                }
            }
        });
    }

    /**
     * Closes every session and leaves the chat server; init and the user stay, so the next
     * session connects again.
     */
    public void destroy() {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy of the ids; the closes are sent while the link is still set, and
                // the map is cleared afterwards.
                for (String chatId : new ArrayList<String>(chats.keySet())) {
                    request("remoteCloseChat", chatId);
                }
                chats.clear();
                synchronized (MessageSender.this) {
                    if (link != null) {
                        // Unhooks the Link from the shared MQTT connection; the next connect
                        // creates a new Link.
                        link.close();
                        link = null;
                    }
                }
            }
        });
    }

    private Chat chat(String chatId) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return chatId == null ? null : chats.get(chatId);
    }

    /**
     * Order matters: the message is stamped and given its id before it is added, and added before
     * transmit stores and shows it.
     */
    private void sendNew(Chat chat, BaseMessage message) {
        stamp(chat, message);
        // A fresh random id, so addMessage never finds a duplicate for a new message.
        message.msgId = "msg_" + UUID.randomUUID().toString().replace("-", "");
        message.userId = SessionManager.getInstance().userId;
        message.userName = SessionManager.getInstance().userName;
        addMessage(chat, message);
        transmit(chat, message);
    }

    private void stamp(Chat chat, BaseMessage message) {
        // The local clock, not the server's.
        message.timestamp = System.currentTimeMillis();
        message.settingId = chat.settingId;
        message.sessionId = chat.id;
    }

    /**
     * Sends (or uploads, then sends) a message of this user; it shows as sending until the
     * server's onMessageResult.
     */
    private void transmit(final Chat chat, final BaseMessage message) {
        // sendStatus 1 means sending; setResult later sets 2 for sent or 3 for failed.
        message.sendStatus = 1;
        // Stored first with status 1, so the saved copy shows it as sending until a result
        // arrives.
        store(chat, message);
        notifyMessages(chat, message, 1);
        // Only a picture with no URL yet is uploaded; one that already has pictureSource is sent
        // as it is.
        if (message instanceof PictureMessage && ((PictureMessage) message).pictureSource == null) {
            final PictureMessage picture = (PictureMessage) message;
            ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The blocking upload runs on the executor; its result is applied on the main
                    // thread.
                    String url = upload(picture.pictureLocal, picture.pictureName);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Thumbnail and source get the same uploaded URL.
                            picture.pictureSource = url;
                            picture.pictureThumb = url;
                            if (url == null) {
                                // A failed upload marks the message failed without sending
                                // anything.
                                setResult(chat, picture, false);
                            } else {
                                request("remoteSendMessage", chat.id, toParams(picture));
                            }
                        }
                    });
                }
            });
            return;
        }
        request("remoteSendMessage", chat.id, toParams(message));
    }

    /**
     * Posts the file to the file server ("<fileserver>upload?filename=<name>"), which answers
     * {"url": ...}; null on failure.
     */
    private String upload(String path, String name) {
        try {
            // The name is URL-encoded, so "my pic.jpg" is sent as filename=my+pic.jpg.
            String reply = HttpClient.post(GlobalParams.fileServer + "upload?filename=" + URLEncoder.encode(name, "UTF-8"), new File(path));
            // A null reply or a reply without "url" gives null, as does any exception below.
            return reply == null ? null : new JSONObject(reply).optString("url", null);
        } catch (Exception e) {
            Logger.error("MessageSender # upload #", path, e.toString());
            return null;
        }
    }

    /**
     * The message as the server's parameter map, the one the message classes' createFromMap
     * read.
     */
    private JSONObject toParams(BaseMessage message) {
        JSONObject params = new JSONObject();
        try {
            // type goes out as text; toMessage reads it back with optInt, which also accepts text.
            params.put("type", String.valueOf(message.msgType));
            params.put("msgid", message.msgId);
            params.put("settingid", message.settingId);
            params.put("sessionid", message.sessionId);
            // msg is written only when the message has text.
            if (message.text != null) {
                params.put("msg", message.text);
            }
            if (message instanceof PictureMessage) {
                PictureMessage picture = (PictureMessage) message;
                params.put("url", picture.pictureThumb);
                params.put("sourceurl", picture.pictureSource);
                params.put("oldfile", picture.pictureName);
                params.put("extension", picture.pictureType);
                params.put("size", picture.fileSize);
            }
        } catch (Exception e) {
            // A failure is only logged, and the keys put so far are still sent.
            Logger.error("MessageSender # toParams #", e.toString());
        }
        return params;
    }

    private void setResult(Chat chat, BaseMessage message, boolean sent) {
        // change 2 tells the listener that a send result arrived for this message.
        message.sendStatus = sent ? 2 : 3;
        // Stored again so the saved copy shows the final status.
        store(chat, message);
        notifyMessages(chat, message, 2);
    }

    /**
     * Adds the message unless one with its msgid is there; returns the one in the list.
     */
    private BaseMessage addMessage(Chat chat, BaseMessage message) {
        // Messages with no msgid, such as the local consultation summary, are always appended.
        if (message.msgId != null) {
            for (BaseMessage known : chat.messages) {
                if (message.msgId.equals(known.msgId)) {
                    // Returning the kept entry lets the caller update the message already shown
                    // instead of the duplicate.
                    return known;
                }
            }
        }
        chat.messages.add(message);
        return message;
    }

    private void store(final Chat chat, final BaseMessage message) {
        // Saved on the executor; it writes whatever the shared message object holds when the task
        // runs, which may already include later main-thread changes.
        ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SessionManager.getInstance().messageStore.saveMessage(message, chat.settingId);
                } catch (Exception e) {
                    Logger.error("MessageSender # store #", e.toString());
                }
            }
        });
    }

    private void notifyMessages(Chat chat, BaseMessage message, int change) {
        if (listener != null) {
            // A copy of the list is passed, so later main-thread edits do not change what the
            // listener holds; change is 0 for a loaded list, 1 for one added or updated message, 2
            // for a send result.
            listener.onMessagesChanged(chat.id, new ArrayList<BaseMessage>(chat.messages), message, change);
        }
    }

    private static JSONObject json(String key, Object value) {
        // A failed put leaves an empty object, which is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (Exception e) {
            Logger.error("MessageSender # json #", e.toString());
        }
        return json;
    }

    private void request(String method, Object... params) {
        // The first parameter is taken as the chat id when it is a string; every chat request puts
        // the id first.
        Chat chat = params.length > 0 && params[0] instanceof String ? chats.get(params[0]) : null;
        // While the chat's start has not gone out, its other requests wait in beforeStart with
        // their parameters as given.
        if (chat != null && chat.beforeStart != null && !"remoteStartChat".equals(method)) {
            chat.beforeStart.add(new Object[] { method, params });
            return;
        }
        JSONArray list = new JSONArray();
        for (Object param : params) {
            // A null parameter becomes JSON null so the positions of the others hold.
            list.put(param == null ? JSONObject.NULL : param);
        }
        Link current;
        // link is read under the lock because connect and destroy change it; the send itself
        // happens outside the lock.
        synchronized (this) {
            current = link;
        }
        // With no link the request is dropped.
        if (current != null) {
            current.send(new JsonRpcMessage(method, list).toString());
        }
    }

    /**
     * Joins the chat server of the flash-server list (GlobalParams.tchatServer holds its address)
     * under this install's own chat client id; false while the address is unknown.
     */
    private synchronized boolean connect() {
        // One Link serves all sessions; later calls reuse it.
        if (link != null) {
            return true;
        }
        String host = GlobalParams.tchatServer;
        String clientId = SessionManager.getInstance().clientId;
        if (host == null || clientId == null) {
            Logger.warn("MessageSender # connect # no chat server yet:", host, clientId);
            return false;
        }
        // If the manager has no connection for this host yet, it is set up with the client and
        // site id and asked once more.
        MQTTConnection mqtt = MQTTConnectionManager.getInstance().getMQTT(host);
        if (mqtt == null) {
            MQTTConnectionManager.getInstance().init(clientId, SessionManager.getInstance().siteId);
            mqtt = MQTTConnectionManager.getInstance().getMQTT(host);
        }
        if (mqtt == null) {
            return false;
        }
        // With client id "abc" the Link gets app id "TCHAT_tchat_abc", client topic "C/tchat_abc"
        // and server topic "S/TCHAT/tchat_abc".
        link = new Link(mqtt, "tchat_" + clientId);
        return true;
    }

    /** What the chat server says, on the main thread. */
    private void onServerMessage(String method, JSONArray params) {
        // params[0] is the chat id; messages for closed or unknown chats, or arriving with no
        // listener, are dropped.
        Chat chat = chats.get(params.optString(0));
        if (chat == null || listener == null) {
            return;
        }
        try {
            if ("onMessage".equals(method) || "onMessages".equals(method)) {
                // onMessage carries one message object at index 1 and onMessages an array there;
                // both go through the same loop.
                JSONArray list = "onMessage".equals(method) ? new JSONArray().put(params.getJSONObject(1)) : params.getJSONArray(1);
                BaseMessage last = null;
                for (int i = 0; i < list.length(); i++) {
                    // Types that toMessage does not know come back null and are skipped.
                    BaseMessage message = toMessage(list.getJSONObject(i));
                    if (message != null) {
                        // The session id is replaced by the local chat id.
                        message.sessionId = chat.id;
                        message.fromNet = true;
                        // One of this user's, stored while still sending, has arrived as well.
                        last = addMessage(chat, message);
                        // The kept entry is marked sent and stored, whether it was new or already
                        // there.
                        last.sendStatus = 2;
                        store(chat, last);
                    }
                }
                // the history at the start comes as the list loaded (0), a new message as 1
                notifyMessages(chat, last, "onMessage".equals(method) ? 1 : 0);
            } else if ("onMessageResult".equals(method)) {
                // params[1] is the msgid and params[2] whether it was delivered; every message
                // with that id gets the result.
                for (BaseMessage message : chat.messages) {
                    if (params.getString(1).equals(message.msgId)) {
                        setResult(chat, message, params.getBoolean(2));
                    }
                }
            } else if ("onUserJoinChat".equals(method)) {
                // The last argument is always true on this path.
                listener.onUserJoinChat(chat.id, chat.settingId, toUser(params.getJSONObject(1)), true);
            } else if ("onUserLeaveChat".equals(method)) {
                listener.onUserLeaveChat(chat.id, chat.settingId, toUser(params.getJSONObject(1)));
            } else if ("onChatState".equals(method)) {
                listener.onChatState(chat.id, params.getInt(1));
            } else if ("onChatNotice".equals(method)) {
                // The text at index 3 is optional and comes through as null when absent.
                listener.onChatNotice(chat.id, params.getInt(1), params.getInt(2), params.optString(3, null));
            } else if ("onEvaluationItems".equals(method)) {
                List<EvaluationItem> items = new ArrayList<EvaluationItem>();
                // Items are at index 3; a missing "required" or "visible" reads as 0.
                JSONArray list = params.getJSONArray(3);
                for (int i = 0; i < list.length(); i++) {
                    EvaluationItem item = new EvaluationItem();
                    item.title = list.getJSONObject(i).optString("title");
                    item.requiredFlag = list.getJSONObject(i).optInt("required");
                    item.visibleFlag = list.getJSONObject(i).optInt("visible");
                    items.add(item);
                }
                listener.onEvaluationItems(chat.id, params.getInt(1), params.optString(2), items);
            } else if ("onTransferAction".equals(method)) {
                // Positions 1 to 8 pass through as they come; only 3 and 4 must be numbers.
                listener.onTransferAction(chat.id, params.optString(1), params.optString(2), params.getInt(3), params.getInt(4),
                        params.optString(5), params.optString(6), params.optString(7), params.optString(8));
            } else if ("onServerEvent".equals(method)) {
                ServerEvent event = new ServerEvent();
                event.name = params.optString(1);
                event.data = params.optString(2);
                listener.onServerEvent(chat.id, event);
            } else if ("onSystemMessage".equals(method)) {
                listener.onSystemMessage(chat.id, params.optString(1));
            } else if ("onVisitorSource".equals(method)) {
                listener.onVisitorSource(chat.id, params.getInt(1), params.optString(2, null));
            }
        } catch (Exception e) {
            Logger.error("MessageSender # onServerMessage #", method, e.toString());
        }
    }

    private static UserInfo toUser(JSONObject json) {
        UserInfo user = new UserInfo();
        user.uid = json.optString("uid");
        user.uname = json.optString("uname");
        // uid and uname become "" when absent, the icon null.
        user.userAvatar = json.optString("usericon", null);
        return user;
    }

    /**
     * {"userid": sender, "user": {externalname, nickname, username, usericon}, "time": ms,
     * "params": {type, msgid, msg, url, sourceurl, ...}} through the createFromMap of its type.
     */
    private static BaseMessage toMessage(JSONObject json) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        JSONObject map = json.getJSONObject("params");
        for (Iterator<String> keys = map.keys(); keys.hasNext();) {
            String key = keys.next();
            // Each value is copied into the string map under its key.
            params.put(key, map.getString(key));
        }
        String sender = json.optString("userid");
        JSONObject user = json.optJSONObject("user");
        long time = json.optLong("time");
        // optInt also reads a type sent as text; unknown types, and a missing one, give null.
        switch (map.optInt("type")) {
            case 1:
                return TextMessage.createFromMap(sender, user, time, params);
            case 2:
                return PictureMessage.createFromMap(sender, user, time, params);
            case 5:
                return SystemMessage.createFromMap(sender, user, time, params);
            case 6:
                return AudioMessage.createFromMap(sender, user, time, params);
            case 7:
                // Only rich text passes the extra true argument.
                return RichTextMessage.createFromMap(sender, user, time, params, true);
            case 8:
                return VideoMessage.createFromMap(sender, user, time, params);
            default:
                return null;
        }
    }

    /**
     * This install's chat client on the shared MQTT connection: its own client topic, subscribed
     * once the connection is up; requests wait until then.
     */
    private class Link implements AppConnectionListener {
        private final MQTTConnection mqtt;
        private final String appId;
        private final String clientTopic;
        private final String serverTopic;
        /**
         * Bodies sent before the client topic is subscribed, in order; flushed by
         * onSubscribeResult.
         */
        private final List<String> waiting = new ArrayList<String>();
        /**
         * Guarded by this Link's lock, like waiting.
         */
        private boolean ready = false;

        Link(MQTTConnection mqtt, String clientId) {
            this.mqtt = mqtt;
            this.appId = "TCHAT_" + clientId;
            this.clientTopic = "C/" + clientId;
            this.serverTopic = "S/TCHAT/" + clientId;
            mqtt.addAppListener(this);
        }

        /**
         * Synchronized with onSubscribeResult, so no body slips between the flush and ready
         * turning true, and order is kept.
         */
        synchronized void send(String body) {
            if (ready) {
                mqtt.publish(appId, serverTopic, body, QoS.AT_LEAST_ONCE);
            } else {
                waiting.add(body);
            }
        }

        void close() {
            mqtt.removeAppListener(this);
        }

        @Override
        public String getAppId() {
            return appId;
        }

        @Override
        public synchronized void onStatusChanged(final int status) {
            Logger.debug("MessageSender # chat connection status", String.valueOf(status));
            // Any status change stops direct sending; after status 2 the subscribe is made and its
            // result turns ready back on, so requests queue across a reconnect.
            ready = false;
            if (status == 2) {
                mqtt.subscribe(appId, clientTopic);
            }
            // The status reaches the listener on the main thread, like every other listener call.
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnectionState(status);
                    }
                }
            });
        }

        @Override
        public void onMessage(String topic, String body) {
            // Parsed on the MQTT thread; bodies without a method or params are dropped.
            final JsonRpcMessage message = new JsonRpcMessage(body);
            if (message.getMethod() == null || message.getParams() == null) {
                return;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    onServerMessage(message.getMethod(), message.getParams());
                }
            });
        }

        @Override
        public void onPublishResult(boolean success, String body) {
            final JsonRpcMessage message = new JsonRpcMessage(body);
            // Only a failed remoteSendMessage publish is handled; other failures and all successes
            // are ignored.
            if (success || !"remoteSendMessage".equals(message.getMethod())) {
                return;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    JSONArray params = message.getParams();
                    // Rebuilt as a failed result for the same chat and msgid: params ["chat_x",
                    // {"msgid":"msg_y", ...}] become ["chat_x", "msg_y", false].
                    onServerMessage("onMessageResult", new JSONArray().put(params.optString(0))
                            .put(params.optJSONObject(1).optString("msgid")).put(false));
                }
            });
        }

        @Override
        public synchronized void onSubscribeResult(boolean success, String[] topics) {
            // A failed subscribe keeps ready false and the bodies waiting.
            ready = success;
            if (success) {
                for (String body : waiting) {
                    // Flushed in the order they were queued.
                    mqtt.publish(appId, serverTopic, body, QoS.AT_LEAST_ONCE);
                }
                waiting.clear();
            }
        }

        @Override
        public boolean matchesTopic(String topic) {
            // Exact match: only this Link's client topic belongs to it.
            return clientTopic.equals(topic);
        }

        @Override
        public Set<String> getTopics() {
            return Collections.singleton(clientTopic);
        }
    }
}
