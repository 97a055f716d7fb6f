package cn.xiaoneng.network.connection;

/**
 * What an AppConnection reports to its owner.
 */
public interface AppConnectionListener
{
	/** 0 disconnected, 1 connecting, 2 connected. */
	void onConnectStatus(int status);

	/** A message from the server. */
	void onPublish(String message);

	/** The result of our own message, with its text. */
	void onPublishHandler(boolean success, String message);
}
