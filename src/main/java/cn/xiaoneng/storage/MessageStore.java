/*
 * Stores chat data in SQLite through DatabaseManager: messages go into a table named by
 * SessionManager for each settingId, session JSON goes into chatSessionsInfo keyed by settingid,
 * and a basic-info JSON goes into basicInfo. Each save first asks isNewMessage, hasChatSession or
 * hasBasicInfo whether a row exists, then updates or inserts. Every method except the constructor,
 * clearChatSessions and deleteChatSession catches all exceptions, logs them and falls back to
 * null, false or no write.
 */
package cn.xiaoneng.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.xiaoneng.core.message.TextMessage;
import cn.xiaoneng.core.message.VideoMessage;
import cn.xiaoneng.message.AudioMessage;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.FileMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.RichTextMessage;
import cn.xiaoneng.session.SessionManager;
import cn.xiaoneng.database.DatabaseConfig;
import cn.xiaoneng.database.DatabaseManager;
import cn.xiaoneng.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageStore {

    /**
     * Hands the config to DatabaseManager before any method here opens a database through
     * DatabaseManager.getInstance().
     */
    public MessageStore(DatabaseConfig databaseConfig) {
        DatabaseManager.initialize(databaseConfig);
    }
    
    /**
     * 保存一条消息到指定的数据sql
     * */
    public void saveMessage(BaseMessage msg,String settingId) {
    	if(msg == null) {
    	    return;
    	}
    	Object[] args = null;
    	try {
        	String msgJson = null;

    		// Only types 1, 2, 4, 6, 7 and 8 are handled; any other msgType, for example 3, leaves
    		// args null, and the check below returns without writing.
    		int type = msg.msgType;
    		switch(type) {
    		case 1:
    			// The cast must match msgType; a mismatch throws ClassCastException, which the
    			// outer catch logs, so nothing is saved.
    			TextMessage tmsg = (TextMessage)msg;
    			msgJson = tmsg.toJson();
    			// Values follow the insert's column order: msgid, uid, settingid, sessionid,
    			// msgjson, msgtime. The settingid column takes the message's own field, while the
    			// settingId argument picks the table.
    			args = new Object[] {msg.msgId,msg.userId,msg.settingId,msg.sessionId,msgJson,msg.timestamp};
    			break;
    		case 2:
    			PictureMessage pmsg = (PictureMessage)msg;
    			msgJson = pmsg.toJson();
    			args = new Object[] {msg.msgId,msg.userId,msg.settingId,msg.sessionId,msgJson,msg.timestamp};
    			break;
    		case 4:
    			FileMessage fmsg = (FileMessage)msg;
    			msgJson = fmsg.toJson();
    			args = new Object[] {msg.msgId,msg.userId,msg.settingId,msg.sessionId,msgJson,msg.timestamp};
    			break;
    		case 6:
    			AudioMessage amsg = (AudioMessage)msg;
    			msgJson = amsg.toJson();
    			args = new Object[] {msg.msgId,msg.userId,msg.settingId,msg.sessionId,msgJson,msg.timestamp};	
    			break;
    		case 7:
    			RichTextMessage rmsg = (RichTextMessage)msg;
    			msgJson = rmsg.toJson();
    			args = new Object[] {msg.msgId,msg.userId,msg.settingId,msg.sessionId,msgJson,msg.timestamp};	
    			break;
    		case 8:
    			VideoMessage vmsg = (VideoMessage)msg;
    			
    			msgJson = vmsg.toJson();

    			args = new Object[] {msg.msgId,msg.userId,msg.settingId,msg.sessionId,msgJson,msg.timestamp};
    			break;
    		}
    		
    		// Skips the write when no case matched or the JSON is empty or blank; for example "  "
    		// trims to length 0.
    		if(args == null || msgJson == null || msgJson.trim().length() == 0) {
    		    return;
    		}
    		
    		SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
    		
    		// The table name is joined into the SQL text, not bound as a parameter.
    		String tableName = SessionManager.getInstance().getTableName(settingId);
    		// Decides between insert and update by msgid; isNewMessage returns false when it
    		// fails, so an error there sends the message to the update branch.
    		if(isNewMessage(msg.msgId,tableName)) {
    			db.execSQL("insert into "+tableName+"(msgid,uid,settingid,sessionid,msgjson,msgtime)"
    					+"values(?,?,?,?,?,?)",args);
    			
    		}else {
    		    //已经存在，更新
    	        ContentValues values = new ContentValues();
    	        values.put("msgjson", msgJson);
    	        // Only msgjson is replaced; uid, sessionid and msgtime keep the values from the
    	        // first save.
    	        db.update(tableName, values, "msgid=?", new String[] {msg.msgId});
    		}
    	}catch(Exception e) {
    		// Any failure, such as a bad cast or an SQL error, is logged and swallowed, so the
    		// caller gets no signal.
    		Logger.error("Exception "+e.toString());
    	}
    }
    
    /**
     * Returns messages sorted by ascending msgtime, with ties broken by msgid. The list is empty
     * when no rows are found and null if anything throws.
     */
    public List<BaseMessage> loadMessages(String settingId){
    	List<BaseMessage> list = null;
		try {
			list = new ArrayList<BaseMessage>();
			SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
			
    		String tableName = SessionManager.getInstance().getTableName(settingId);
    		Cursor cursor = null;
    		// Rows in listMsg are filtered by settingid; any other table name is read in full with
    		// no settingid filter.
    		if(tableName.equals("listMsg")){
    		    cursor = db.rawQuery("select * from "+tableName+" where settingid=? order by msgtime,msgid asc",new String[] {settingId});
    		}else{
    		    cursor = db.rawQuery("select * from "+tableName+" order by msgtime,msgid asc",null);
    		}

			Logger.info("本地消息","cursor.getCount()="+cursor.getCount());

			if(cursor != null&&cursor.getCount() > 0) {
				//取出消息
				while(cursor.moveToNext()) {
					String msgId = cursor.getString(cursor.getColumnIndex("msgid"));
					String userId = cursor.getString(cursor.getColumnIndex("uid"));
					String sid = cursor.getString(cursor.getColumnIndex("settingid"));
					String session = cursor.getString(cursor.getColumnIndex("sessionid"));
					String json = cursor.getString(cursor.getColumnIndex("msgjson"));
					// msgtime is read as a string and parsed; a non-numeric value throws
					// NumberFormatException, and the catch then turns the whole result into null.
					long msgtime = Long.parseLong(cursor.getString(cursor.getColumnIndex("msgtime")));
                    // The type comes from the stored JSON, not from a column; a row whose type
                    // matches no case is skipped without notice.
                    int type = BaseMessage.parseMsgType(json);
					switch(type) {
					case 1:
						list.add(TextMessage.createFromJson(msgId,userId,sid,session,json,msgtime));
						break;
					case 2:
						list.add(PictureMessage.createFromJson(msgId,userId,sid,session,json,msgtime));
						break;
					case 4:
						list.add(FileMessage.createFromJson(msgId,userId,sid,session,json,msgtime));
						break;
					case 6:
						list.add(AudioMessage.createFromJson(msgId,userId,sid,session,json,msgtime));
						break;
					case 7:
						list.add(RichTextMessage.createFromJson(msgId,userId,sid,session,json,msgtime));
						break;
					case 8:
						list.add(VideoMessage.createFromJson(msgId,userId,sid,session,json,msgtime));
						break;
					}
					
				}
			}
			if(cursor != null) {
				cursor.close();
			}
		} catch(Exception e) {
			Logger.error("Exception "+e.toString());
			// Any partly built list is dropped, so callers get null rather than only some of the
			// rows.
			list = null;
		}
    	return list;
    }
    
    /**
     * Returns true when tableName has no row with this msgId, and false when one exists or the
     * query throws.
     */
    public boolean isNewMessage(String msgId,String tableName) {
    	boolean isNewMsg = false;
    	try {
			SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
			Cursor cursor = db.rawQuery("select * from "+tableName+" where msgid=?",new String[] {msgId});
			while(true) {
				//没有记录，是新消息
				if(!cursor.moveToLast()) {
					isNewMsg = true;
					break;
				}
				String mid = cursor.getString(cursor.getColumnIndex("msgid"));
				if(mid != null) {
					isNewMsg = false;
					break;
				}
			}
			cursor.close();
		} catch(Exception e) {
			Logger.error("Exception "+e.toString());
			// On an error the message counts as already stored, so saveMessage updates instead of
			// inserting.
			isNewMsg = false;
		}
		return isNewMsg;
    }
    
    /**
     * 保存session信息
     * */
    public void saveChatSession(String settingId,String json) {
    	try {
			SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
			
			// A null or blank JSON is ignored, and any stored session for this settingId stays as
			// it was.
			if(json == null || json.trim().length() == 0) {
			    return;
			}
			
			// Checking first keeps inserts to settingids with no row yet; if hasChatSession fails
			// it returns false, so an insert follows.
			if(hasChatSession(settingId)) {
			    //不为空，则更新
				Logger.info("addChatSessionInfo ", "update chatSessionInfo:",json);
				
				ContentValues values = new ContentValues();
				values.put("chatinfojson", json);
			    db.update("chatSessionsInfo", values, "settingid=?", new String[] {settingId});
			}else {
			    //为空则添加
				Logger.info("addChatSessionInfo ", "insert chatSessionInfo:",json);
				db.execSQL("insert into chatSessionsInfo(settingid,chatinfojson)values(?,?)", new Object[] {settingId,json});
			}
		} catch(Exception e) {
			Logger.error("addChatSessionInfo="+e.toString());
		}

    }
    
    /**
     * 根据静态ID判断数据库中是否已经保存了某个会话
     */
    public boolean hasChatSession(String settingId) {
    	// Any row with this settingid counts as present; errors are logged and reported as absent.
    	boolean exist = false;
    	try {
			SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
			Cursor cursor = db.rawQuery("select * from chatSessionsInfo where settingid=?",new String[] {settingId});
			if(cursor != null && cursor.getCount() > 0) {
				exist = true;
			}
			if(cursor != null) {
				cursor.close();
			}
		} catch(Exception e) {
			Logger.error("Exception checkChatSessionExist "+e.toString());
		}
    	return exist;
    }
    
    /**
     * load历史成功建立过的会话
     * */
    public Map<String,String> loadChatSessions() {
    	// Maps each stored settingid to its chatinfojson. The map is empty when the table has no
    	// rows and null on any exception.
    	Map<String,String> map = null;
    	try {
    		map = new HashMap<String,String>();
    		
			SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
			Cursor cursor = db.rawQuery("select * from chatSessionsInfo",null);
			
			Logger.info("恢复会话个数","cursor.getCount()="+cursor.getCount());
			
			if(cursor != null && cursor.getCount() > 0) {
				
				Logger.info("恢复会话个数","cursor.getCount()2="+cursor.getCount());
				
				while(cursor.moveToNext()) {
					Logger.info("恢复会话个数","cursor.getCount()3="+cursor.getCount());
					
					String sid = cursor.getString(cursor.getColumnIndex("settingid"));
					String info = cursor.getString(cursor.getColumnIndex("chatinfojson"));
					
					Logger.info("恢复会话个数","settingid,chatinfojson="+sid+","+info);
					// If two rows share a settingid, the one read later overwrites the earlier
					// entry.
					map.put(sid, info);
				}
			}
			if(cursor != null) {
				cursor.close();
			}
		} catch(Exception e) {
			Logger.error("Exception selectChatSessionsInfo "+e.toString());
			map = null;
		}
    	return map;
    }
    
    /**
     * add基础信息
     * */
    public void saveBasicInfo(String json) {

    	try {
			SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
			// A null or blank JSON is ignored, and the stored basic info is left as it was.
			if(json == null || json.trim().length() == 0) {
			    return;
			}
			
			Logger.info("addBasicInfo ", "basicinfojson:",json);
			
			if(hasBasicInfo()) {
				ContentValues values = new ContentValues();
				values.put("basicinfojson", json);
			    // With a null where clause the update rewrites every row of basicInfo, so all rows
			    // end up holding this same JSON.
			    db.update("basicInfo", values, null, null);
			}else {
				db.execSQL("insert into basicInfo(basicinfojson)values(?)",new Object[] {json});
			}
		} catch(Exception e) {
			Logger.error("Exception addChatSessionInfo="+e.toString());
		}
    }
    
    /**
     * 是否存在基础信息
     * */
    public boolean hasBasicInfo() {
		boolean exist = false;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
			Cursor cursor = db.rawQuery("select * from basicInfo",null);
			if(cursor != null && cursor.getCount() > 0) {
				exist = true;
			}
			if(cursor != null) {
				cursor.close();
			}
		} catch(Exception e) {
			Logger.error("Exception "+e.toString());
		}
		return exist;
	}
    
    /**
     * 读取基础信息
     * */
    public String loadBasicInfo() {
    	String basicInfo = null;
    	try {
    	    Logger.info("查看", "   3");

			SQLiteDatabase db = DatabaseManager.getInstance().openReadableDatabase();
			Logger.info("查看", "   5");

			Cursor cursor = db.rawQuery("select * from basicInfo",null);
			
			Logger.info("基础信息","cursor.getCount()="+cursor.getCount());
			
			// Returns the JSON only when exactly one row exists; zero rows or two or more give
			// null.
			if(cursor != null && cursor.getCount() == 1) {
			    //取出一行，得到basicJson
				while(cursor.moveToNext()) {
					basicInfo = cursor.getString(cursor.getColumnIndex("basicinfojson"));
					Logger.info("addBasicInfo selectBasicInfo", "basicinfojson:",basicInfo);

					// Stops after the first row; with exactly one row the loop would end there
					// anyway.
					break;
				}
			}
			if(cursor != null) {
				cursor.close();
			}
		} catch(Exception e) {
			Logger.error("Exception checkBasicInfoExist "+e.toString());
		}
    	return basicInfo;
    }
    
    /**
     * 删除所有记录
     * */
    public void clearChatSessions() {
    	// Unlike the save and load methods this has no try/catch, so a database error reaches the
    	// caller.
    	SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
    	// A null where clause deletes every row of chatSessionsInfo.
    	db.delete("chatSessionsInfo", null, null);
    }
    
    /**
     * 根据静态id删除一个会话
     */		
    public void deleteChatSession(String settingId) {
		// Has no try/catch either, so errors reach the caller.
		SQLiteDatabase db = DatabaseManager.getInstance().openWritableDatabase();
		// Removes every row with this settingid; a settingid that has no row deletes nothing.
		db.delete("chatSessionsInfo", "settingid=?", new String[] {settingId});
	}
}
