/*
 * Saves a received flash server URL through the global server info parser under the "flashserver"
 * label, ignoring null or blank input.
 */
package cn.xiaoneng.t2d.connection.proxy;

import cn.xiaoneng.util.Logger;
import cn.xiaoneng.t2d.global.GlobalParams;

/**
 * flash服务器
 */
public class FlashServerProxy {
	/**
	 * 加载flash服务器信息
	 */
	public static void loadFlashServer(String urlReceived){
		Logger.debug("GetFlashServerProxy # load # flashServerUrl: " + urlReceived);
		if(urlReceived != null && urlReceived.trim().length() > 0){
			GlobalParams.serverInfoParser.saveServers(urlReceived,"flashserver");
		}
	}
}
