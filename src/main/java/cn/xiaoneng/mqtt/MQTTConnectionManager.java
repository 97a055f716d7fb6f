/*
 * Lazily created singleton that hands out one MQTTConnection per host, all built with the client
 * id given to init. getMQTT returns null until init has accepted a non-empty client id and key,
 * and otherwise returns the stored connection or creates and stores one. A connection removes its
 * own entry through removeMQTT when its last listener leaves. destroyInstance destroys every
 * stored connection and drops the singleton, so the next getInstance starts empty and
 * uninitialized.
 */
package cn.xiaoneng.mqtt;

import cn.xiaoneng.util.Logger;

import java.util.HashMap;
import java.util.Map;

// -------------------------------------------------------------------------------------------------
public class MQTTConnectionManager
// -------------------------------------------------------------------------------------------------
{
	private static MQTTConnectionManager	instance				= null;

	private Map<String, MQTTConnection>		connections				= null;

	private String							clientId				= null;
	private String							appKey					= null;
	private boolean							initialized				= false;

	// -------------------------------------------------------------------------------------------------
	private MQTTConnectionManager()
	{
		connections = new HashMap<String, MQTTConnection>();

		clientId = null;
		appKey = null;
	}

	// -------------------------------------------------------------------------------------------------
	public static MQTTConnectionManager getInstance()
	{
		if ( instance == null )
		{
			instance = new MQTTConnectionManager();
		}

		return instance;
	}

	// -------------------------------------------------------------------------------------------------
	public static void destroyInstance()
	{
		try
		{
			Logger.info("ntest","MQTTConnectionManager # destroyInstance # _instance: " + instance);
			if ( instance != null )
			{
				instance.destroy();
				instance = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	private void destroy()
	{
		try
		{
			Logger.info("ntest","MQTTConnectionManager # destory # _host2mqtt: " + connections);
			for (MQTTConnection mqtt : connections.values())
			{
				if ( mqtt != null )
				{
					mqtt.destroy();
				}
			}
			connections.clear();
			// The map is nulled, so this instance can't serve calls afterwards; destroyInstance
			// drops it right after.
			connections = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	public void init(String client, String key)
	{
		try
		{
			// Both values must be non-empty; otherwise nothing changes, and an earlier init stays
			// in force.
			if ( key != null && key.length() > 0 )
			{
				if ( client != null && client.length() > 0 )
				{
					appKey = key;
					clientId = client;

					initialized = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------------------------------
	public MQTTConnection getMQTT(String host)
	{
		MQTTConnection mqtt = null;

		try
		{
			Logger.info("ntest","MQTTConnectionManager # getMQTT # _init: " + initialized + "; _clientid: " + clientId + "; host: " + host + "; _host2mqtt: " + connections);
			if ( !initialized )
			{
				return null;
			}
			else if ( host == null || host.length() <= 0 )
			{
				return null;
			}
			else
			{
				// Later calls for the same host return the stored connection, built with the
				// client id current at its creation.
				mqtt = connections.get(host);
				if ( mqtt == null )
				{
					mqtt = new MQTTConnection(clientId, host);
					connections.put(host, mqtt);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mqtt = null;
		}

		return mqtt;
	}

	// -------------------------------------------------------------------------------------------------
	public void removeMQTT(String host)
	{
		try
		{
			Logger.info("ntest","MQTTConnectionManager # removeMQTT # host: " + host + "; _host2mqtt: " + connections);
			if ( host != null )
			{
				if ( host.length() > 0 )
				{
					if ( connections.containsKey(host) )
					{
						// Only forgets the entry; the connection itself is not destroyed here.
						connections.remove(host);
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
