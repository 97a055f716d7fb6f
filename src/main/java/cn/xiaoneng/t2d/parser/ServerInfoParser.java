/*
 * Fetches a server list over HTTP on a background thread, parses the XML reply into a key/value
 * map, and reports the outcome through the shared Callback. Each call to requestServerAddress(url,
 * topNode) starts one worker thread. That thread retries failed fetches before calling onError,
 * and it reports on the worker thread itself. The address can be passed directly after
 * setCallback, or stored with saveServers and fetched later through
 * requestServerAddress(Callback). findSegmentWithPrefix is a separate helper for picking one entry
 * out of a delimited string.
 */
package cn.xiaoneng.t2d.parser;

import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.t2d.global.GlobalParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ServerInfoParser {
	
	//单例
	private static ServerInfoParser instance = null;

	/**
	 * Created on first call; its callback and saved address are shared by every caller.
	 */
	public static ServerInfoParser getInstance() {
		if (instance == null) {
			instance = new ServerInfoParser();
		}
		return instance;
	}
	
	private ServerInfoParser() {}
	
	//回调
	public Callback callback = null;
	
	/**
	 * 通过HTTP协议获取服务器地址，并解析XML字符串
	 * @param urlStr HTTP协议地址
	 * @param topNodeOfXml XML字符串根节点
	 */
	public void requestServerAddress(final String urlStr, final String topNodeOfXml) {
		Logger.log("ServerInfoParser # getServerAddressByHttp # in; urlStr: " + urlStr + "; topNodeOfXml: " + topNodeOfXml);
		
		// A null or empty address starts no thread, so neither callback method is called.
		if (urlStr != null && !"".equals(urlStr)) {

			Thread webThread = new Thread(new Runnable() {  
	            @Override  
	            public void run() {  
	            	HttpURLConnection connection = null;
	            	Map<String, String> map = new HashMap<String, String>();
	            	// An exception or non-200 answer calls onError("10000") only when the count is
	            	// already 0, and then decrements, so four attempts run (3, 2, 1, 0). The
	            	// error-marker reply decrements first and stops at 0, so three such replies in
	            	// a row end with onError("100079").
	            	int reconnectCount = 3;
	            	String url = ChatUtils.forceHttps(urlStr);
	            	ByteArrayOutputStream out = null;
	            	InputStream inputStream = null;
	            	ByteArrayInputStream xmlStream = null;
	            	while (reconnectCount >= 0) {
	            		try {
	            			Logger.log("ServerInfoParser # getServerAddressByHttp # start connect flashserver; reconnectCount: " + reconnectCount);
	            			
	            			URL url2 = new URL(url);
	            			if (url2.getProtocol().toLowerCase().equals("https")) {
	    						// 1.构造一个下载地址
	            				connection = (HttpsURLConnection) url2.openConnection();
	    					}
	    					else if (url2.getProtocol().toLowerCase().equals("http")) {
	    						// 1.构造一个下载地址
	    						connection = (HttpURLConnection) url2.openConnection();
	    					}
	            			
	            			connection.setConnectTimeout(10000); //设置连接超时 
	            			connection.setReadTimeout(10000);
	            			connection.setRequestMethod("GET"); // 2.以Get方式发起请求
		            		inputStream = connection.getInputStream();
		            		out = new ByteArrayOutputStream();
	            			if (connection.getResponseCode() == 200) {
	            				byte[] buffer = new byte[1024];   
	            				  
	            				int len = -1;   
	            				// 4.采用通用的方法，将数据从输入流中读取出来，将字节输出流转换为字符串   
	            				while ((len = inputStream.read(buffer)) != -1) {   
	            					out.write(buffer, 0, len);   
	            				}   
	            					
	            				byte[] data = out.toByteArray();   
	            				// The text is decoded with the platform default charset and only
	            				// checked for the error markers; the XML parser gets the raw
	            				// bytes.
	            				String str = new String(data);
	            				if (str.contains("im_onGetFlashServer('cannot get data', '-1')") 
	            						|| str.contains("im_onGetFlashServer('-1')"))
	            				{
		    						//连接异常
		    						reconnectCount--;
		    						if(reconnectCount<=0) {
		    							Logger.log("ServerInfoParser # getServerAddressByHttp # start connect flashserver failure, errorID: 100079");
		    							callback.onError("100079");
		    							break;
		    						}
	    						}
	            				else {
		            				//5.解析XML
		            				xmlStream = new ByteArrayInputStream(data);
		            				
		            				map = XmlUtils.parseXmlToMap(xmlStream, topNodeOfXml);
				                    // onSuccess gets the map even when parseXmlToMap returns null.
				                    // Only a non-null map sets serverListLoaded and ends the loop,
				                    // while a null one repeats the request without lowering
				                    // reconnectCount.
				                    callback.onSuccess(map);
				                    
		            				if (map != null) {
		            					GlobalParams.serverListLoaded = true;
		            					Logger.log("ServerInfoParser # getServerAddressByHttp # start connect flashserver successfully");
		            					break;
		            				}
	            				}
	            			}
	            			else {
	            				// Any other answer fails the attempt, as an HTTP error does.
	            				throw new IOException("response code " + connection.getResponseCode());
	            			}
	            		}
	            		catch (Exception e) {
	            			if (reconnectCount <= 0) {
	            				// 联网失败
	            				Logger.log("ServerInfoParser # getServerAddressByHttp # start connect flashserver failure, errorID: 10000");
	            				callback.onError("10000");
	            			}
	            			reconnectCount--;
	            		}
	            		finally {
	            			// Runs after each attempt, so every retry opens a fresh connection
	            			// with new streams.
	            			try {
	            				if (inputStream != null) {
	            					inputStream.close();
	            				}
	            				if (out != null) {
	            					out.close();
	            				}
	            				if (xmlStream != null) {
	            					xmlStream.close();
	            				}
	            				if (connection != null) {
	            					connection.disconnect();
	            				}
	            			} catch (Exception e) {
	            				e.printStackTrace();
	            			}
	            		}
	            	}
	            }  
	        });
	        webThread.start();  
		}
	}
	
	/**
	 * 查找符合匹配规则的字符串内容
	 */
	public String findSegmentWithPrefix(String string, String separator, String prefix) {
		String foundAddr = null;
		if (string != null) {
			// split takes a regular expression, and the last matching segment wins: "a:1,b:2,a:3"
			// split on "," with prefix "a:" gives "a:3". No match gives null.
			String[] servers = string.split(separator);
		    for (String server : servers) {
		    	foundAddr = server.startsWith(prefix) ? server : foundAddr;
		    }
		}
		return foundAddr;
	}
	
	/**
	 * 数据回调
	 */
	public interface Callback {
		
		void onSuccess(Map<String, String> map);
		
		void onError(String errorCode);
	}
	
	/**
	 * 数据回调
	 */
	public void setCallback(Callback callback) {
		// A worker that is still running reads this field when it reports, so it delivers to
		// whichever callback is set at that moment.
		this.callback = callback;
	}

	private String savedUrl = null;
	private String savedTopNode = null;

	/**
	 * Keeps the server-list address and the XML root for requestServerAddress(Callback).
	 */
	public void saveServers(String urlStr, String topNodeOfXml) {
		savedUrl = urlStr;
		savedTopNode = topNodeOfXml;
	}

	/**
	 * Fetches the list saved by saveServers and hands the result to callback.
	 */
	public void requestServerAddress(Callback callback) {
		setCallback(callback);
		// If saveServers was never called, both values are null, so only the callback is set and
		// no request starts.
		requestServerAddress(savedUrl, savedTopNode);
	}
}
