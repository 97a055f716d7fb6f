/*
 * Binds one app to a shared MQTTConnection. The constructor registers it, sendMessage publishes to
 * the server topic at QoS AT_LEAST_ONCE, and the connection's callbacks go on to the owner's
 * listener. After disconnect, or when built with a null connection, sendMessage does nothing.
 */
package cn.xiaoneng.network.connection;

import cn.xiaoneng.mqtt.MQTTConnection;
import cn.xiaoneng.util.Logger;

import java.util.Collections;
import java.util.Set;

import org.fusesource.mqtt.client.QoS;

/**
 * One app's link over a shared MQTTConnection: it sends to the server topic "S/<app>/<clientId>"
 * and hands what comes on the client topic "C/<clientId>" to its listener.
 */
public class AppConnection implements cn.xiaoneng.mqtt.AppConnectionListener
{
	private MQTTConnection mqtt;
	private final String appId;
	private final String clientTopic;
	private final String serverTopic;
	private final AppConnectionListener listener;

	public AppConnection(MQTTConnection mqtt, String app, String clientId, AppConnectionListener listener)
	{
		this.mqtt = mqtt;
		// The app id joins app and client id, so app "T2D" with client "m1" gives "T2D_m1". It is
		// passed with each publish.
		this.appId = app + "_" + clientId;
		this.clientTopic = "C/" + clientId;
		this.serverTopic = "S/" + app + "/" + clientId;
		this.listener = listener;
		if (mqtt != null)
		{
			mqtt.addAppListener(this);
		}
	}

	public void sendMessage(String message)
	{
		Logger.debug("AppConnection # sendMessage # ", serverTopic, message);
		if (mqtt != null)
		{
			mqtt.publish(appId, serverTopic, message, QoS.AT_LEAST_ONCE);
		}
	}

	public void disconnect()
	{
		if (mqtt != null)
		{
			mqtt.removeAppListener(this);
			mqtt = null;
		}
	}

	@Override
	public String getAppId()
	{
		return appId;
	}

	@Override
	public void onStatusChanged(int status)
	{
		listener.onConnectStatus(status);
	}

	@Override
	public void onMessage(String topic, String body)
	{
		// Only the body reaches the listener, because matchesTopic accepts just the one client
		// topic.
		listener.onPublish(body);
	}

	@Override
	public void onPublishResult(boolean success, String body)
	{
		listener.onPublishHandler(success, body);
	}

	@Override
	public void onSubscribeResult(boolean success, String[] topics)
	{
	}

	@Override
	public boolean matchesTopic(String topic)
	{
		return clientTopic.equals(topic);
	}

	@Override
	public Set<String> getTopics()
	{
		// Returning no topics means leaving the connection drops no subscription from the shared
		// connection.
		return Collections.emptySet();
	}
}
