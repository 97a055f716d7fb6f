package cn.xiaoneng.mqtt;

import java.util.Set;

/**
 * One app on a shared MQTTConnection, known by its app id: it gets the connection status, the
 * messages of the topics it matches and the results of its own publishes and subscriptions.
 */
public interface AppConnectionListener
{
	String getAppId();

	/** 0 disconnected, 1 connecting, 2 connected. */
	void onStatusChanged(int status);

	void onMessage(String topic, String body);

	void onPublishResult(boolean success, String body);

	void onSubscribeResult(boolean success, String[] topics);

	boolean matchesTopic(String topic);

	/** The topics this app subscribed itself, dropped when it leaves. */
	Set<String> getTopics();
}
