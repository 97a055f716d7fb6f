/*
 * Turns JSON strings into the app's model objects: the saved login user, customer and guest
 * profiles with their nested enterprise, setting and trail objects, and the transfer tree of
 * platforms, groups and users. Every parser returns null for a null or empty string. Otherwise it
 * creates its result first and fills it step by step, so a JSON error is printed and the partly
 * filled result is returned. Optional fields go through optValue and toInt/toLong, which turn a
 * missing key or JSON null into null or 0. A nested value is handed to the next parser as its JSON
 * text and parsed again there.
 */
package cn.xiaoneng.t2d.parser;

import cn.xiaoneng.model.ConsultCategory;
import cn.xiaoneng.model.ConsultInfo;
import cn.xiaoneng.model.ConsultQuestion;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2d.user.model.CustomerStatus;
import cn.xiaoneng.t2d.user.model.CustomerUser;
import cn.xiaoneng.t2d.user.model.DeviceInfo;
import cn.xiaoneng.t2d.user.model.SystemUrl;
import cn.xiaoneng.t2d.user.model.UserBadge;
import cn.xiaoneng.t2d.user.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * json解析器 
 */
public class JsonParser {
	
	/**
	 * 根据jsonStr获取登录用户信息对象
	 */
	public static LoginUser parseLoginUser(String jsonStr, String userId) {
		
		// jsonStr 含有密码和令牌，不写入日志
		Logger.log("JsonParser # getLoginUser");
		
		// Returns null for a null or blank string, and when the outer object has no userId key.
		// Once that key is found, a parse error is caught and the partly filled user is returned,
		// not null.
		LoginUser loginUser = null;
		
		if (jsonStr != null && jsonStr.trim().length() > 0) {
			loginUser = new LoginUser();
			
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				// LoginJsonWriter.toJsonString nests the user under its userId, so a string saved
				// for a different user id returns null here.
				if (jsonObject.has(userId)) {
					String userString = jsonObject.getString(userId);
					JSONObject userJObject = new JSONObject(userString);
					// Each of these uses getString, which throws on a missing key. If "usertoken"
					// is absent, for example, pureUserId and password are set and every later
					// field stays unset.
					loginUser.pureUserId = userJObject.getString("pureuserid");
					loginUser.password = userJObject.getString("pwd");
					loginUser.userToken = userJObject.getString("usertoken");
					loginUser.loginTime = userJObject.getString("logintime");
					loginUser.userIcon = userJObject.getString("usericon");
					String serverString = userJObject.getString("server");
					
					// LoginJsonWriter stores "" for "server" when it has no server object, so a
					// blank value skips this block and leaves all server fields unset.
					if (serverString != null && serverString.trim().length() > 0) {
						JSONObject serverJObject = new JSONObject(serverString);
						loginUser.manageServer = serverJObject.getString("managerserver");
						loginUser.serverAddress = serverJObject.getString("t2dserver");
						loginUser.tchatServer = serverJObject.getString("tchatserver");
						loginUser.fileServer = serverJObject.getString("fileserver");
						loginUser.crmServer = serverJObject.getString("crmserver");
						loginUser.trailServer = serverJObject.getString("trailserver");
						loginUser.t2dStatus = serverJObject.getString("t2dstatus");
						
						// optString gives "" for a missing key, so strings without the xpush
						// entries still load, with both fields set to "".
						loginUser.xpushImServer = serverJObject.optString("xpushimserver");
						loginUser.xpushThirdPushServer = serverJObject.optString("xpushthirdpushserver");
					}
				}
				else {
					return null;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return loginUser;
	}
	
	/**
	 * 根据jsonStr获取客户对象
	 */
	public static CustomerUser parseCustomerUser(String jsonStr) {
		Logger.log("JsonParser # getCustomerUserInfo # jsonStr: " + jsonStr);
		
		// Unlike parseLoginUser, this check and those of the later parsers let whitespace through;
		// "  " then fails in the JSONObject constructor and an empty CustomerUser is returned.
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		
		CustomerUser customerUser = new CustomerUser();
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			
			// Set only after the string has parsed as an object, so unparsable input leaves
			// rawJson unset.
			customerUser.setRawJson(jsonStr);
			customerUser.setUserId((String)optValue(json, "userid"));
			customerUser.setUserName((String)optValue(json, "username"));
			// Keys and setters do not line up by name: nickname fills customerName, externalname
			// fills customerIcon, groupname fills customerId and ranks fills customerInfo.
			customerUser.setCustomerName((String)optValue(json, "nickname"));
			customerUser.setCustomerIcon((String)optValue(json, "externalname"));
			customerUser.setUserIcon((String)optValue(json, "usericon"));
			// toInt maps an absent or null key to 0, so a profile without "age" gets age 0, the
			// same as an explicit 0.
			customerUser.setAge(toInt((Integer)optValue(json, "age")));
			customerUser.setGender(toInt((Integer)optValue(json, "sex")));
			customerUser.setCustomerId((String)optValue(json, "groupname"));
			customerUser.setStatus(toInt((Integer)optValue(json, "status")));
			customerUser.setLevel(toInt((Integer)optValue(json, "level")));
			customerUser.setCustomerInfo((String)optValue(json, "ranks"));
			
			Object enterInfo = optValue(json, "enterinfo");
			if (enterInfo != null) {
				// The nested object is passed on as its JSON text and parsed again by
				// parseEnterprise, and the result is stored as the customer device.
				customerUser.setCustomerDevice(parseEnterprise(enterInfo.toString()));
			}
			
			Object usersetting = optValue(json, "usersetting");
			if (usersetting != null) {
				customerUser.setCustomerStatus(parseUserSetting(usersetting.toString()));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return customerUser;
	}
	
	/**
	 * 根据jsonStr获取访客信息
	 */
	public static UserProfile parseGuestUser(String jsonStr) {
		Logger.log("JsonParser # getGuestUserInfo # jsonStr: " + jsonStr);
		
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		
		UserProfile guestUser = new UserProfile();
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			
			guestUser.setRawJson(jsonStr);
			guestUser.setUserId((String)optValue(json, "userid"));
			guestUser.setUserName((String)optValue(json, "username"));
			guestUser.setUserType((String)optValue(json, "usertype"));
			guestUser.setAge(toInt((Integer)optValue(json, "age")));
			guestUser.setGender(toInt((Integer)optValue(json, "sex")));
			guestUser.setStatus(toInt((Integer)optValue(json, "status")));
			guestUser.setLevel(toInt((Integer)optValue(json, "level")));
			
			try {
				// This inner catch takes any exception, such as a ClassCastException if the number
				// was not parsed as a Long. A bad time therefore leaves recentTime unset while the
				// rest of the guest still fills.
				guestUser.setRecentTime(toLong((Long)optValue(json, "updaterecenttime")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The "isreport" value is what fills messageCount.
			guestUser.setMessageCount(toInt((Integer)optValue(json, "isreport")));
			guestUser.setStatus(toInt((Integer)optValue(json, "status")));
			guestUser.setLevel(toInt((Integer)optValue(json, "level")));
			
			Object usertrail = optValue(json, "usertrail");
			if (usertrail != null) {
				UserBadge badge = parseUserTrail(usertrail.toString());
				
				// Trail values map as province to score, city to points and source to region. An
				// empty trail gives no badge and leaves them unset.
				if (badge != null) {
					guestUser.setScore(badge.getProvince());
					guestUser.setPoints(badge.getCity());
					guestUser.setRegion(badge.getSource());
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return guestUser;
	}
	
	/**
	 * 根据jsonStr获取企业信息对象
	 */
	public static DeviceInfo parseEnterprise(String jsonStr) {
		
		Logger.log("JsonParser # getEnterprizeInfo # jsonStr: " + jsonStr);
		
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		
		DeviceInfo enterprise = new DeviceInfo();
		
		try {
			JSONObject json = new JSONObject(jsonStr);

			// Only "system_url" is read from the enterprise object; without it the DeviceInfo is
			// returned with no system URL set.
			Object sysUrl = optValue(json, "system_url");
			if (sysUrl != null) {
				enterprise.setSystemUrl(parseSystemUrl(sysUrl.toString()));
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return enterprise;
	}
	
	/**
	 * 根据jsonStr获取接口信息对象
	 */
	public static SystemUrl parseSystemUrl(String jsonStr) {

		Logger.log("JsonParser # getSystemUrlInfo # jsonStr: " + jsonStr);
		
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		
		SystemUrl systemUrl = new SystemUrl();
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			
			// Each missing or null key leaves its URL null through optValue.
			systemUrl.setUntreatedLeaveMsgNum((String)optValue(json , "get_untreated_leavemsg_num"));
			systemUrl.setChatSummary((String)optValue(json, "get_chat_summary"));
			systemUrl.setSubmitChatSummary((String)optValue(json, "submit_chat_summary"));
			systemUrl.setCustomSmile((String)optValue(json , "custom_smile"));
			systemUrl.setFastReply((String)optValue(json , "get_fast_reply"));
			systemUrl.setVisitorSource((String)optValue(json, "get_visitor_source"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return systemUrl;
	}

	/**
	 * 根据jsonStr获取对象
	 */
	public static CustomerStatus parseUserSetting(String jsonStr) {
		
		Logger.log("JsonParser # getUserSettingInfo # jsonStr: " + jsonStr);
		
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		
		CustomerStatus customerStatus = new CustomerStatus();
		
		try {
			JSONObject json = new JSONObject(jsonStr);

			// shut and cut must be JSON strings and the four flags JSON integers for these casts
			// to hold. Absent flags become 0.
			customerStatus.setShut((String)optValue(json , "shut"));
			customerStatus.setCut((String)optValue(json , "cut"));
			
			customerStatus.setAudioOn(toInt((Integer)optValue(json , "audioOn")));
			customerStatus.setForceOpenWindow(toInt((Integer)optValue(json , "forceOpenWindow")));
			customerStatus.setLastReceiveMsgType(toInt((Integer)optValue(json , "lastReceiveMsgType")));
			customerStatus.setTip(toInt((Integer)optValue(json , "tip")));
			
		}  catch (JSONException e) {
			e.printStackTrace();
		}

		return customerStatus;
	}
	
	
	/**
	 * 根据jsonStr获取访客轨迹信息对象
	 */
	private static UserBadge parseUserTrail(String jsonStr) {

		Logger.log("JsonParser # getUserTrailInfo # jsonStr: " + jsonStr);
		
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		
		// A badge is returned even when all three keys are missing, with each field null.
		UserBadge userBadge = new UserBadge();
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			
			userBadge.setProvince((String)optValue(json, "province"));
			userBadge.setCity((String)optValue(json, "city"));
			userBadge.setSource((String)optValue(json, "source"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userBadge;
	}

	/**
	 * 根据jsonStr获取转接平台列表
	 */
	public static ArrayList<ConsultCategory> parseTransferPlatforms(int dispatchNode, String jsonStr) {
		
		Logger.log("JsonParser # getTransferPlatformList # jsonStr: " + jsonStr);
		// dispatchNode is the first array index read, and earlier entries are skipped. A negative
		// index returns null before any parsing.
		if (dispatchNode < 0 || jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		
		ArrayList<ConsultCategory> dataList = new ArrayList<ConsultCategory>();
		
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			
			int length = jsonArray.length();
			// For a three-element array, dispatchNode 3 passes this check and yields an empty
			// list, while 4 returns null. An empty array also returns null.
			if (length == 0 || length < dispatchNode) {
				return null;
			}
			
			for (int i = dispatchNode; i < length; i++) {
				// JSON null entries are skipped, so the list can be shorter than length minus
				// dispatchNode.
				if (!jsonArray.isNull(i)) {
					JSONObject json = jsonArray.getJSONObject(i);
					dataList.add(parseTransferPlatfrom(json.toString()));
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return dataList;
	}
	
	/**
	 * 根据jsonStr获取转接对象
	 */
	public static ConsultCategory parseTransferPlatfrom(String jsonStr) {

		Logger.log("JsonParser # getTransferPlatfrom # jsonStr: " + jsonStr);
		
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		
		ConsultCategory transferPlatform = new ConsultCategory();
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			transferPlatform.setSiteId(json.optString("siteid", ""));
			transferPlatform.setSiteName(json.optString("sitename", ""));
			// The groups array is passed on as its JSON text. A missing key gives "", for which
			// parseTransferGroups returns null.
			transferPlatform.setGroups(parseTransferGroups(json.optString("groups", "")));
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return transferPlatform;
	}
	
	/**
	 * 根据jsonStr获取组列表
	 */
	private static ArrayList<ConsultInfo> parseTransferGroups(String jsonStr) {

		Logger.log("JsonParser # getTransferGroupList # jsonStr: " + jsonStr);
		
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		
		ArrayList<ConsultInfo> dataList = new ArrayList<ConsultInfo>();
		
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			
			int length = jsonArray.length();
			// An empty array returns null rather than an empty list, the same as a missing
			// "groups" key, so callers see null in both cases.
			if (length == 0) {
				return null;
			}
			
			for (int i = 0; i < length; i++) {
				if (!jsonArray.isNull(i)) {
					ConsultInfo data = new ConsultInfo();
					
					JSONObject json = jsonArray.getJSONObject(i);
					data.setGroupId(json.optString("groupid", ""));
					data.setGroupName(json.optString("groupname", ""));
					data.setGroupTotalRate(json.optString("grouptotalrate", ""));
					data.setGroupLoad(json.optString("groupload", ""));
					// usernum defaults to 0 and userlist to "", which makes parseTransferUsers
					// return null for that group.
					data.setUserNum(json.optInt("usernum", 0));
					data.setUserList(parseTransferUsers(json.optString("userlist", "")));
					
					dataList.add(data);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dataList;
	}
	
	/**
	 * 根据jsonStr获取转接客服列表
	 */
	private static ArrayList<ConsultQuestion> parseTransferUsers(String jsonStr) {

		Logger.log("JsonParser # getTransferUserList # jsonStr: " + jsonStr);
		
		if (jsonStr == null || "".equals(jsonStr)) {
			return null;
		}
		
		ArrayList<ConsultQuestion> dataList = new ArrayList<ConsultQuestion>();
		
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			
			int length = jsonArray.length();
			if (length == 0) {
				return null;
			}
			
			for (int i = 0; i < length; i++) {
				if (!jsonArray.isNull(i)) {
					ConsultQuestion data = new ConsultQuestion();
					
					JSONObject json = jsonArray.getJSONObject(i);
					data.setUserId(json.optString("userid", ""));
					data.setUserName(json.optString("username", ""));
					data.setUserIcon(json.optString("usericon", ""));
					data.setNickname(json.optString("nickname", ""));
					data.setExternalName(json.optString("externalname", ""));
					data.setUserLoad(json.optString("userload", ""));
					data.setUserTotalRate(json.optString("usertotalrate", ""));
					// Unlike the other fields, status defaults to 1 rather than 0 when absent.
					data.setStatus(json.optInt("status", 1));
					
					dataList.add(data);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dataList;
	}
	
	private static int toInt(Integer value) {
		int ret = 0;
		if (value != null) {
			ret = value.intValue();
		}
		return ret;
	}
	
	private static long toLong(Long value) {
		long ret = 0;
		if (value != null) {
			ret = value.longValue();
		}
		return ret;
	}
	
	private static Object optValue(JSONObject json, String key) {
		Object ret = null;
		// has and isNull together turn both a missing key and JSON null into Java null, so the
		// casts and toString calls above see null rather than the JSONObject.NULL marker.
		if (json != null && json.has(key) && !json.isNull(key)) {
			ret = json.opt(key);
		}
		return ret;
	}
}
