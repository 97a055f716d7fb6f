/*
 * start runs keepRoom on a new thread that loops while roomThread still refers to it; stop clears
 * that field, which ends the loop after its current round and sends roomDisconnect if the last
 * request succeeded. clearUnreadMessageCount is separate and runs one request on the shared pool.
 */
package cn.xiaoneng.xpush.pushxiaoneng;

import android.content.Context;

import cn.xiaoneng.util.JsonRpcMessage;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.ThreadPoolManager;
import cn.xiaoneng.xpush.XPushManager;
import cn.xiaoneng.xpush.request.JsonRequestBuilder;
import cn.xiaoneng.xpush.request.PushRequest;

/**
 * Keeps the agent's room on the own push server (the "xpushim" address): roomConnect once, then a
 * remoteKeepAlive every KEEP_ALIVE_INTERVAL ms on its own thread. Every reply carries the unread
 * pushes for XPushManager.pollUnreadPushMessage. A failed request connects the room again on the
 * next round; stopping sends roomDisconnect.
 */
public class XPushIMClient {
    private static final long KEEP_ALIVE_INTERVAL = 3000;
    /**
     * Volatile so the loop thread sees the null that stop writes; the Thread object itself marks
     * which loop is current.
     */
    private static volatile Thread roomThread = null;

    public static synchronized void start(final Context context) {
        // A second start while one runs does nothing; after stop a new thread starts even if the
        // old one is still finishing a round.
        if (roomThread != null) {
            return;
        }
        roomThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop gets its own Thread to compare with roomThread on each round.
                keepRoom(context, Thread.currentThread());
            }
        }, "XPushIMClient");
        roomThread.start();
    }

    private static void keepRoom(Context context, Thread self) {
        String address = null;
        String appId = null;
        String userName = null;
        boolean connected = false;
        // Ends once stop clears roomThread or a later start replaces it with another thread.
        while (roomThread == self) {
            // Address, siteId and userId are read again only when connecting, so keep-alives and
            // the final roomDisconnect use the values of the last connect.
            if (!connected) {
                address = PushRequest.address(context, PushRequest.IM_SERVER);
                appId = XPushManager.siteId;
                userName = XPushManager.userId;
            }
            String request = connected ? JsonRequestBuilder.buildRemoteKeepAliveRequest(appId, userName)
                    : PushRequest.roomConnect(context);
            String result = PushRequest.send(address, null, request);
            Logger.logWithTag("XPush", "XPushIMClient # " + (connected ? "remoteKeepAlive" : "roomConnect") + " -> " + result);
            // send gives null for an unknown address or a failed request; the next round then
            // sends roomConnect instead, e.g. connect ok, keep-alive fails, next round reloads the
            // address and connects.
            connected = result != null;
            if (connected) {
                XPushManager.pollUnreadPushMessage(result);
            }
            try {
                // The interrupt from stop ends this sleep early; the loop condition then stops the
                // loop.
                Thread.sleep(KEEP_ALIVE_INTERVAL);
            } catch (InterruptedException e) {
                Logger.logWithTag("XPush", "XPushIMClient # interrupted");
            }
        }
        if (connected) {
            PushRequest.send(address, null, new JsonRpcMessage("roomDisconnect", new String[]{appId, userName}).toString());
        }
    }

    public static synchronized void stop() {
        if (roomThread != null) {
            roomThread.interrupt();
            roomThread = null;
        }
    }

    public static void disconnectRoom(Context context) {
        stop();
    }

    /**
     * Clears the unread count of one setting on the push server, off the calling thread.
     */
    public static void clearUnreadMessageCount(Context context, final String settingId) {
        // The pool task keeps the application context rather than the caller's.
        final Context appContext = context.getApplicationContext();
        ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String request = JsonRequestBuilder.buildClearUnReadMsgCountRequest(XPushManager.siteId, XPushManager.userId, settingId);
                Logger.logWithTag("XPush", "XPushIMClient # " + request + " -> "
                        + PushRequest.send(PushRequest.address(appContext, PushRequest.IM_SERVER), null, request));
            }
        });
    }
}
