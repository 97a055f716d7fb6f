/*
 * Keeps one MQTT client connection to a host, shared by app listeners keyed by app id, and moves
 * it through the status codes listed at the status field. Construction configures the client and
 * connects; after connecting it subscribes its own client topic under an internal app id, and
 * success of that subscription brings status 4. A PeriodicRunner calls run every reconnectInterval
 * until status 4, to time out stuck steps and resubscribe, and is added again on disconnect or
 * failure. Public publish, subscribe, unsubscribe and destroy move onto the connection's dispatch
 * queue before using the library connection, and results, messages and status changes go back to
 * the listeners.
 */
package cn.xiaoneng.mqtt;

import android.text.TextUtils;

import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.PeriodicRunner;
import cn.xiaoneng.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

// -------------------------------------------------------------------------------------------------
public class MQTTConnection implements Runnable, Listener
// -------------------------------------------------------------------------------------------------
{
	/**
	 * Also the key this connection is stored under in MQTTConnectionManager, given back to
	 * removeMQTT when the last listener leaves.
	 */
	private String						host							= null;																		// key
	private String						clientId						= null;

	// 0 init, 1 connecting, 2 connected, 3 subscribing, 4 subscribed, 5 disconnected
	private int							status							= 0;
	/**
	 * Time of the last real status change; isStatusExpired measures statusTimeout from here, and 0
	 * means no change has been recorded yet.
	 */
	private long						statusChangeTime				= 0;
	/**
	 * Set on the first change to a status other than 4 and reset to 0 on reaching 4, so it holds
	 * when the connection last stopped being fully subscribed.
	 */
	private long						offlineSince					= 0;

	// 0 disconnected, 1 connecting, 2 connected
	private int							appStatus						= 0;

	// -------------------------------------------------------------------------------------------------
	private String						mqttClientId					= null;
	private String						clientTopic						= null;														// topic = "C/" +
																										// clientid
	private String						willTopic						= null;
	/**
	 * The broker sends this to willTopic if the connection drops without a disconnect; destroy
	 * also publishes it, retained, before disconnecting.
	 */
	private String						willMessage						= null;

	// -------------------------------------------------------------------------------------------------
	private long						reconnectInterval				= 1000L;
	/**
	 * A step in run that stays in status 1 or 3 this long falls back, 1 to 5 and 3 to 2.
	 */
	private long						statusTimeout					= 20000L;			// msecs
	private long						keepAliveInterval				= 180000L;		// msecs

	private final int					defaultStatus					= -1;
	/**
	 * Library reconnect backoff: with multiplier 2 the waits run 1000, 2000, then stay capped at
	 * 3000 ms.
	 */
	private final long					reconnectDelay					= 1000;
	private final long					reconnectDelayMax				= 3000;

	/**
	 * App id for the connection's own subscription to clientTopic; subscribe results under this id
	 * go to onClientTopicResult instead of a listener.
	 */
	private String						internalAppId					= null;														// self$appid

	// -------------------------------------------------------------------------------------------------
	private MQTT						mqttClient						= null;
	/**
	 * Built from mqttClient in createClient and nulled by destroy; handedToQueue reads it to find
	 * the dispatch queue.
	 */
	private CallbackConnection			callbackConnection				= null;

	// -------------------------------------------------------------------------------------------------

	private PeriodicRunner				scheduler						= null;														// 定时器

	// -------------------------------------------------------------------------------------------------
	private Map<String, AppConnectionListener>	appListeners			= null;

	// key: appid
	// value: listener

	// -------------------------------------------------------------------------------------------------
	public MQTTConnection(String client, String hostAddress)
	{
		// Nothing is set up unless both client and host are non-empty; otherwise every field keeps
		// its null default and no connection is made.
		Logger.info("ntest", "MQTTConnection  进入MQTTConnection，开始初始化; clientid: " + client + "; host: " + hostAddress);
		try
		{
			if ( client != null )
			{
				if ( client.length() > 0 && hostAddress != null && hostAddress.length() > 0 )
				{
					host = hostAddress;
					clientId = client;

					// -------------------------------------------------------------------------------------------------
					mqttClientId = ChatUtils.generateRandomId();
					// The client topic uses the app-level client id, while the will topic uses the
					// random per-connection MQTT id, so each connection has its own will topic.
					clientTopic = "C/" + clientId;
					willTopic = "S/WILL/" + mqttClientId;
					willMessage = "{}";

					// -------------------------------------------------------------------------------------------------
					status = 5;

					// -------------------------------------------------------------------------------------------------
					internalAppId = "MQTTCONNECTION_APPID_" + System.currentTimeMillis();
					// Must be null here, since createClient builds the client only while
					// mqttClient is null.
					mqttClient = null;

					// -------------------------------------------------------------------------------------------------
					appListeners = new ConcurrentHashMap<String, AppConnectionListener>();

					// -------------------------------------------------------------------------------------------------
					scheduler = new PeriodicRunner();
					createClient();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	private void createClient()
	{
		try
		{
			// Builds the client once per instance; the constructor is the only caller.
			if ( mqttClient == null )
			{
				Logger.info("MQTTTimer addRunable=1");
				// The periodic task is added before connecting so run can time out the connecting
				// step; setStatus(0) records the change time that timeout is measured from.
				scheduler.addTask(this, reconnectInterval);
				this.setStatus(0);
				
				mqttClient = new MQTT();
				Logger.info("新建MQTT连接", "init");
				mqttClient.setHost(host);
				Logger.info("MQTTConnection # init # k_host", host + "," + willTopic + "," +clientId + ", _mqttClientId: " + mqttClientId);
				mqttClient.setClientId(mqttClientId);
				// A persistent session: under MQTT 3.1.1 the broker keeps this client id's
				// subscriptions and queued QoS 1 messages across reconnects.
				mqttClient.setCleanSession(false);

				// 180 seconds, the same span as keepAliveInterval in milliseconds.
				mqttClient.setKeepAlive((short) 180);

				mqttClient.setUserName("ntguest");
				mqttClient.setPassword("MQTT_PASSWORD_PLACEHOLDER");

				mqttClient.setWillTopic(willTopic);
				mqttClient.setWillMessage(willMessage);
				mqttClient.setWillQos(QoS.AT_MOST_ONCE);
				mqttClient.setWillRetain(false);
				mqttClient.setVersion("3.1.1");
				mqttClient.setUseLocalHost(false);

				// -1 lets the library retry the connection without limit, using the delay settings
				// below.
				mqttClient.setConnectAttemptsMax(-1);
				mqttClient.setReconnectDelay(reconnectDelay);
				mqttClient.setReconnectDelayMax(reconnectDelayMax);
				mqttClient.setReconnectBackOffMultiplier(2);

				// 256 KiB socket buffers each way.
				mqttClient.setReceiveBufferSize(262144);
				mqttClient.setSendBufferSize(262144);
				mqttClient.setTrafficClass(8);

				// 0 turns off the library's read and write throttling.
				mqttClient.setMaxReadRate(0);
				mqttClient.setMaxWriteRate(0);

				// Library callbacks and listener events run on this queue, named after the client
				// id; handedToQueue moves public calls onto it.
				mqttClient.setDispatchQueue(Dispatch.createQueue(clientId));
				
				callbackConnection = mqttClient.callbackConnection();
				Logger.info("ntest","MQTTConnection  开启监听");
				// The listener is set before connect, so events from the first connection already
				// reach this object.
				callbackConnection.listener(this);
				connect();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	void connect()
	{
		// Only starts from 0 or 5, so a call while connecting or connected does nothing; status 1
		// starts the timeout that run checks.
		if(status == 5 || status == 0){
			setStatus(1);
			Logger.info("ntest","MQTTConnection mqtt准备连接!");
			callbackConnection.connect(new Callback<Void>() {
				// 连接成功
				public void onSuccess(Void value)
				{
					// The client topic is subscribed under internalAppId, so the result reaches
					// onClientTopicResult, which sets status 4 or 2.
					subscribe(internalAppId, clientTopic);
					Logger.info("ntest","MQTTConnection mqtt连接成功");
				}

				// 连接失败
				public void onFailure(Throwable value)
				{
					// Only logged; status stays 1 until run finds it expired and sets 5.
					Logger.info("ntest","MQTTConnection mqtt连接失败");

				}
			});
		}
	}

	// -------------------------------------------------------------------------------------------------
	public void destroy()
	{
		// From another thread the call is requeued on the dispatch queue and returns here; on the
		// queue it goes on below.
		if ( handedToQueue(new Runnable()
		{
			public void run()
			{
				destroy();
			}
		}) )
		{
			return;
		}
		try
		{
			Logger.info("ntest","MQTTConnectionManager # destory # _mqtt: " + mqttClient);
			if ( mqttClient != null )
			{
				// Setting 5 first sends 0 to listeners while they are still registered.
				setStatus(5);

				// -------------------------------------------------------------------------------------------------
				if ( mqttClient != null )
				{
					if(callbackConnection  != null){
					// Published retained before a clean disconnect, since under MQTT the broker
					// does not send the will itself on a normal disconnect.
					callbackConnection.publish(willTopic, willMessage.getBytes(), QoS.AT_MOST_ONCE,
							true, null);
					Logger.info("ntest","MQTTConnection mqtt 断开成功");
					callbackConnection.disconnect(null);
					// With the connection null, handedToQueue returns false, so later public calls
					// run on the caller's thread.
					callbackConnection = null;
					}
					mqttClient = null;
					Logger.info("MQTTTimer removeRunable=1");
					scheduler.removeTask(this);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	private int toAppStatus(int statusMQTT)
	{
		// Mapping for a newly added listener: 0 and 5 give 0, 1 to 3 give 1, 4 gives 2, any other
		// value -1; unlike notifyAppStatus, status 0 gives 0 here.
		int app_status = -1;

		switch (statusMQTT)
		{
			case 0:
			case 5:
			{
				app_status = 0;
			}
			break;

			case 1:
			case 2:
			case 3:
			{
				app_status = 1;
			}
			break;

			case 4:
			{
				app_status = 2;
			}
			break;
		}

		return app_status;
	}

	// -------------------------------------------------------------------------------------------------
	private void notifyAppStatus(int statusMQTT)
	{
		// Here status 0 counts as connecting, since setStatus(0) only happens as createClient
		// starts the connection; 5 gives 0 and 4 gives 2.
		int app_status = -1;

		switch (statusMQTT)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			{
				app_status = 1;
			}
			break;

			case 4:
			{
				app_status = 2;
			}
			break;

			case 5:
			{
				app_status = 0;
			}
			break;
		}

		// Listeners hear only changes of the mapped value: moving 1 to 2 to 3 keeps app status 1
		// and sends one event.
		if ( app_status >= 0 && app_status != appStatus )
		{
			appStatus = app_status;

			for ( AppConnectionListener listener : appListeners.values() )
			{
				if ( listener != null )
				{
					listener.onStatusChanged(appStatus);
				}
			}
		}
	}

	// -------------------------------------------------------------------------------------------------
	private synchronized void setStatus(int statusMQTT)
	{
		// Setting the current status again does nothing, so run's setStatus(status) and repeated
		// callbacks send no events; synchronized so scheduler ticks and library callbacks don't
		// interleave a change.
		if ( status != statusMQTT )
		{
			statusChangeTime = System.currentTimeMillis();
			status = statusMQTT;
			// Example: 4 to 5 sets offlineSince; the later 5 to 1 to 2 keeps that first time;
			// reaching 4 clears it.
			if(offlineSince == 0 && statusMQTT != 4){
				offlineSince = System.currentTimeMillis();
			}
			if(statusMQTT == 4){
				Logger.info("MQTTTimer removeRunable=3");
				// Fully subscribed, so the periodic ticks stop; onDisconnected and onFailure add
				// them again.
				scheduler.removeTask(this);
				offlineSince=0;
			}
			notifyAppStatus(statusMQTT);
		}
	}

	// ------------------------------------------------------------------------------------------------
	private boolean isStatusExpired()
	{
		// Example: a change at 1000 ms and now at 21000 ms gives 20000 >= statusTimeout, so
		// expired; a statusChangeTime of 0 never expires.
		long now = System.currentTimeMillis();
		return statusChangeTime > 0 && (now - statusChangeTime >= statusTimeout);
	}

	// -------------------------------------------------------------------------------------------------
	public void run()
	{
		try
		{
			Logger.debug("MQTTConnection: 底层 run! _status: ", status + ", _appstatus: " + appStatus);
			// Same value as the current status, so no change and no event.
			setStatus(status);
			// Steps: 1 past statusTimeout falls to 5, 2 subscribes the client topic and moves to 3,
			// 3 past statusTimeout drops back to 2 so the next tick subscribes again. Statuses 0
			// and 5 take no step here.
			if ( status != 4 && status != 0 )
			{
				switch (status)
				{
					case 1:
					{
						if ( isStatusExpired() )
						{
							setStatus(5);
						}
					}
					break;

					case 2:
					{
						subscribe(internalAppId, clientTopic);
						setStatus(3);
					}
					break;

					case 3:
					{
						if ( isStatusExpired() )
						{
							setStatus(2);
						}
					}
					break;

					case 5:
					{
					}
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	public void onClientTopicResult(boolean isSuccess, String clienttopic)
	{
		try
		{
			// Only the client topic drives the status: success gives 4, which stops the ticks, and
			// failure gives 2, so the next run tick subscribes again.
			if ( clienttopic != null && clienttopic.equals(clientTopic) )
			{
				if ( isSuccess )
				{
					setStatus(4);
				}
				else
				{
					// retry
					setStatus(2);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onConnected() {
		Logger.info("ntest","MQTTConnection mqtt已经连接");
		// Status 2 makes the next run tick subscribe the client topic and move to 3.
		if(status != 2){
			setStatus(2);
		}
	}

	@Override
	public void onDisconnected() {
		Logger.info("ntest","MQTTConnection mqtt失去连接");
		// Sends 0 to every listener directly without updating appStatus, so setStatus(5) below
		// sends 0 again unless appStatus was already 0.
		notifyAppsStatus(0);
		if(status != 5){
			setStatus(5);
			Logger.info("MQTTTimer addRunable=2");
			// The ticks stopped at status 4, so they are scheduled again to time out the next
			// steps and resubscribe.
			scheduler.addTask(this,reconnectInterval);
		}
	}

	@Override
	public void onFailure(Throwable value) {
		Logger.info("ntest","MQTTConnection mqtt连接失败");
		notifyAppsStatus(0);
		// Handled the same way as a disconnect.
		if(status != 5){
			setStatus(5);
			Logger.info("MQTTTimer addRunable=3");
			scheduler.addTask(this,reconnectInterval);
		}
	}

	/**
	 * Unconditional broadcast of a raw value, unlike notifyAppStatus, which maps the status and
	 * skips repeats.
	 */
	private void notifyAppsStatus(int status){
		for ( AppConnectionListener listener : appListeners.values()){
			if(listener != null){
				listener.onStatusChanged(status);
			}
		}
	}

	@Override
	public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
		Logger.info("ntest","MQTTConnection mqtt监听中。。。。。。");

		Set<String> _topic = null;
		String _message = null;
		String _topiclocal = null;

		try
		{
			// The bytes are decoded with the platform default charset.
			_message = new String(body.toByteArray());
			_topiclocal = topic.toString();
			if ( _topiclocal != null && !TextUtils.isEmpty(_topiclocal))
			{
				// Goes to the app ids whose listeners match the topic; when none match, every
				// listener gets the message.
				_topic = this.getMatchingAppIds(_topiclocal);

				if ( _topic != null && _topic.size() > 0 )
				{
					for ( String appid : _topic )
					{
						AppConnectionListener listener = appListeners.get(appid);
						if ( listener != null )
						{
							listener.onMessage(_topiclocal, _message);
						}
					}
				}
				else
				{
					for ( AppConnectionListener listener : appListeners.values() )
					{
						if ( listener != null )
						{
							listener.onMessage(_topiclocal, _message);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs in finally so the message is acknowledged even when decoding or a listener
			// throws.
			ack.run();
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	public void publish(final String appid, final String peertopic, final String body, final QoS qos)
	{
		if ( handedToQueue(new Runnable()
		{
			public void run()
			{
				publish(appid, peertopic, body, qos);
			}
		}) )
		{
			return;
		}
		try
		{
			if ( callbackConnection != null )
			{
				// A null topic, body or QoS sends nothing and reports no result.
				if ( peertopic != null && body != null && qos != null )
				{
					Logger.info("publish", "topic,_peertopic=" + peertopic + "," + body);
					// Sent with retain true, so the broker keeps it as the topic's last message;
					// the result goes to whatever listener is registered for appid when the
					// callback runs, and to none if it was removed by then.
					callbackConnection.publish(peertopic, body.getBytes(), qos, true, new Callback<Void>() {

						@Override
						public void onSuccess(Void value){
							AppConnectionListener listener = appListeners.get(appid);
							if ( listener != null )
							{
								if ( listener != null )
								{
									listener.onPublishResult(true, body);
								}
							}
						}

						@Override
						public void onFailure(Throwable value){
							AppConnectionListener listener = appListeners.get(appid);
							if ( listener != null )
							{
								if ( listener != null )
								{
									listener.onPublishResult(false, body);
								}
							}
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	public void subscribe(final String appid, final String topic)
	{
		try
		{
			subscribe(appid, new String[] { topic });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	public void subscribe(final String appid, final String[] topics)
	{
		if ( handedToQueue(new Runnable()
		{
			public void run()
			{
				subscribe(appid, topics);
			}
		}) )
		{
			return;
		}
		try
		{
			if ( topics != null )
			{
				// --------------------------------------------------------------------------------------------
				final List<Topic> itopics = new ArrayList<Topic>();

				for (final String topic : topics)
				{
					// Null and empty topics are dropped; if none remain, no request is sent and no
					// result is reported.
					if ( topic != null && topic.length() != 0)
					{
						// Every topic is subscribed at QoS 1, at least once.
						itopics.add(
								new Topic(topic, QoS.AT_LEAST_ONCE)
						);
						Logger.info("ntest","MQTTConnection  topic" + topic);
					}
				}

				// --------------------------------------------------------------------------------------------
				if (!(itopics.size() == 0) )
				{
					Logger.info("subscribe","topic" + itopics.toArray(new Topic[itopics.size()])[0]);
					callbackConnection.subscribe(itopics.toArray(new Topic[itopics.size()]), new Callback<byte[]>()
					{
						// 订阅成功
						public void onSuccess(byte[] value)
						{
							Logger.info("ntest","MQTTConnection  mqtt 订阅成功");
							if ( appid != null )
							{
								// Results under internalAppId feed the status machine; other app
								// ids get their listener's onSubscribeResult with the original
								// array, dropped entries included.
								if ( internalAppId.equals(appid) )
								{
									// 内部订阅
									for (String topic : topics)
									{
										if ( topic != null )
										{
											onClientTopicResult(true, topic);
										}
									}
								}
								else
								{
									AppConnectionListener listener = appListeners.get(appid);
									if ( listener != null )
									{
										listener.onSubscribeResult(true, topics);
									}
								}
							}
						}

						// 订阅失败
						public void onFailure(Throwable value)
						{
							Logger.info("ntest","MQTTConnection  mqtt 订阅失败");
							if ( appid != null )
							{
								if ( internalAppId.equals(appid) )
								{
									// 内部订阅
									for (String topic : topics)
									{
										if ( topic != null )
										{
											onClientTopicResult(false, topic);
										}
									}
								}
								else
								{
									AppConnectionListener listener = appListeners.get(appid);
									if ( listener != null )
									{
										listener.onSubscribeResult(false, topics);
									}
								}
							}
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	public void unsubscribe(final String appid, final String topic)
	{
		try
		{
			unsubscribe(appid, new String[] { topic });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	public void unsubscribe(final String appid, final String[] topics)
	{
		if ( handedToQueue(new Runnable()
		{
			public void run()
			{
				unsubscribe(appid, topics);
			}
		}) )
		{
			return;
		}
		try
		{
			// A null or empty array sends nothing.
			if ( topics != null && topics.length != 0)
			{
				final List<UTF8Buffer> itopics = new ArrayList<UTF8Buffer>();

				for (final String topic : topics)
				{
					if ( topic != null && topic.length() != 0)
					{
						Logger.info("ntest","MQTTConnection mqtt 反订阅topic=" + topic);
						itopics.add(UTF8Buffer.utf8(topic));
					}
				}

				// The result is only logged; no listener hears of it.
				callbackConnection.unsubscribe(itopics.toArray(new UTF8Buffer[itopics.size()]),
						new Callback<Void>()
						{
					// 取消订阅成功
					public void onSuccess(Void value)
					{
						Logger.info("ntest","MQTTConnection mqtt 取消订阅成功");
					}

					// 取消订阅失败
					public void onFailure(Throwable value)
					{
						Logger.info("ntest","MQTTConnection mqtt 取消订阅失败");
					}
						});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	public synchronized void addAppListener(AppConnectionListener listener)
	{
		try
		{
			Logger.info("ntest","MQTTConnection # addAppConnection # listener: " + listener);
			if ( listener != null )
			{
				String appid = listener.getAppId();
				Logger.info("ntest","MQTTConnection # addAppConnection # appid: " + appid);
				if ( appid != null )
				{
					// A listener whose app id is already present replaces the old one.
					appListeners.put(appid, listener);

					Logger.info("ntest","MQTTConnection # addAppConnection # after put _appid2listeners: " + appListeners);
					// The new listener hears the current state at once, e.g. status 4 gives 2 and
					// status 0 or 5 gives 0; this local shadows the appStatus field, which stays
					// unchanged.
					int appStatus = toAppStatus(status);
					if ( appStatus >= 0 )
					{
						listener.onStatusChanged(appStatus);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	// The library's connection is used on its own dispatch queue only, where its callbacks run: a call
	// from another thread is handed to that queue, in the order of the calls, and true is returned.
	private boolean handedToQueue(Runnable call)
	{
		final CallbackConnection connection = callbackConnection;
		// isExecuting is true on the queue itself, so the requeued call runs inline there and is
		// not queued again.
		if ( connection == null || connection.getDispatchQueue().isExecuting() )
		{
			return false;
		}
		connection.getDispatchQueue().execute(call);
		return true;
	}

	// -------------------------------------------------------------------------------------------------
	// [topic] ==> [appid]
	private Set<String> getMatchingAppIds(String topic)
	{
		// For a non-null topic every app id whose listener matches it is returned. For a null
		// topic the map's own key set is returned, a live view, so removing from it removes
		// listeners.
		Set<String> result = new HashSet<String>();

		try
		{
			if ( topic != null )
			{
				for ( AppConnectionListener listener : appListeners.values() )
				{
					if ( listener != null && listener.matchesTopic(topic) )
					{
						String appid = listener.getAppId();
						if ( appid != null )
						{
							// The app id comes from the listener, not the map key; a null id is
							// skipped.
							result.add(appid);
						}
					}
				}
			}
			else
			{
				result = appListeners.keySet(); // 订阅所有
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	// -------------------------------------------------------------------------------------------------
	public void removeAppListener(AppConnectionListener listener)
	{
		try
		{
			Logger.info("ntest","MQTTConnection # removeAppConnection # _appid2listeners: " + appListeners + "; mlistener: " + listener);
			if ( appListeners != null && listener != null )
			{
				String appid = listener.getAppId();
				Logger.info("ntest","MQTTConnection # removeAppConnection # appid: " + appid);
				if ( appid != null )
				{
					// Removed before the topic check, so getMatchingAppIds below no longer counts
					// this app.
					appListeners.remove(appid);

					Logger.info("ntest","MQTTConnection # removeAppConnection # after remove _appid2listeners: " + appListeners);
					// 取消当前订阅的主题信息
					Set<String> topic2topicnames = listener.getTopics();
					if ( topic2topicnames != null )
					{
						for (String topic : topic2topicnames)
						{
							if ( topic != null )
							{
								// Example: apps A and B both match topic T; removing A leaves {B}
								// and T stays subscribed; removing B then leaves an empty set and
								// T is unsubscribed.
								Set<String> appids = getMatchingAppIds(topic);
								if ( appids != null )
								{
									appids.remove(appid);
									if ( appids.size() <= 0 )
									{
										unsubscribe(appid, topic);
									}
								}
							}
						}
					}

					// With no listeners left the connection is torn down and dropped from the
					// manager by host, so the next getMQTT for that host builds a new one; destroy
					// may run later on the dispatch queue while the manager entry goes at once.
					if ( appListeners.size() <= 0 )
					{
						destroy();
						MQTTConnectionManager.getInstance().removeMQTT(host);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
