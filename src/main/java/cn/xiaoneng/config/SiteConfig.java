/*
 * Keeps per-site xpush settings in a static in-memory map keyed by site or seller id, and persists
 * the xpush address pair through PreferenceHelper. saveConfig caches the whole map and writes
 * "xpushim@@xpushthirdpush" when both entries exist. When xpush is enabled, loadConfig rebuilds a
 * two-entry map from that stored string if no map is cached for the id, then passes the result to
 * the listener. Both methods print and swallow any exception.
 */
package cn.xiaoneng.config;

import android.content.Context;

import cn.xiaoneng.util.Logger;
import cn.xiaoneng.xpush.XPushManager;
import cn.xiaoneng.xpush.util.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

public class SiteConfig {
    /**
     * Static, so saveConfig and loadConfig share one cache for the whole process.
     */
    private static Map<String,Map<String,String>> configs = new HashMap<String,Map<String,String>>();

    public static void saveConfig(Context context, Map<String,String> map) {
        try{
            // A map without the id key is ignored entirely, including its xpush entries.
            if(map.get("siteidOrSellerid")!=null){
                configs.put(map.get("siteidOrSellerid"),map);
                if (map.get("xpushim")!=null && map.get("xpushthirdpush")!=null){
                    Logger.log("xpush服务地址，xpushthirdpush="+map.get("xpushthirdpush")+",xpushim="+map.get("xpushim"));
                    // Example: xpushim " host1" and xpushthirdpush "host2 " are stored as
                    // "host1@@host2". Trimming keeps stray spaces out of the parts that loadConfig
                    // splits.
                    String xpush=map.get("xpushim").trim()+"@@"+map.get("xpushthirdpush").trim();
                    PreferenceHelper.putString(context,map.get("siteidOrSellerid"),xpush);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void loadConfig(Context context,String siteidOrsellerid, ConfigListener configListener) {
        // Passes state 3, which loadConfig does not read.
        loadConfig(context,siteidOrsellerid,configListener,3);
    }
    /**
     * @param configListener 配置信息接口
     */
    public static void loadConfig(Context context,String siteidOrsellerid, ConfigListener configListener,int state) {
        try{
            if(XPushManager.xpushEnabled){
                Logger.log("siteidOrsellerid1="+siteidOrsellerid);
                if(configs.get(siteidOrsellerid)==null ||configs.get(siteidOrsellerid).size() < 0){
                    String xpush=PreferenceHelper.getString(context,siteidOrsellerid,null);
                    if(xpush!=null){
                        // The limit of -1 keeps trailing empty parts, so "host1@@" still yields
                        // two entries. A stored string without the separator yields one part, and
                        // strs[1] then throws into the catch before the listener is called.
                        String[] strs=xpush.split("@@",-1);
                        Map<String,String> map=new HashMap<>();
                        map.put("xpushim",strs[0]);
                        map.put("xpushthirdpush",strs[1]);
                        configs.put(siteidOrsellerid,map);
                    }
                }
                // The listener gets null when neither memory nor preferences hold config for the
                // id. It is not called at all when xpush is disabled.
                if(configListener != null) configListener.onConfig(siteidOrsellerid,configs.get(siteidOrsellerid));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
