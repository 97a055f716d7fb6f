package cn.xiaoneng.storage;

import android.content.Context;

import cn.xiaoneng.R;
import cn.xiaoneng.t2d.parser.XmlUtils;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.PrefsStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Copies the server URLs and constant settings out of the "xnsdkconfig" preference store into a
 * map, after filling an empty store from the shipped settings. The result is never null. If a read
 * throws, the exception is printed and the map keeps only the keys added before the failure.
 */
public class ServerConfigLoader {
    public static Map<String,String> loadConfig(Context context) {
        Map<String,String> serverConfig = new HashMap<String,String>();
        try {
            PrefsStore prefs = new PrefsStore(context,"xnsdkconfig");
            // 首次使用：填入随包的配置(res/raw/xnsdkconfig)，目录放在ChatUtils.storageDir下
            if (!prefs.isAvailable(context, "xnsdkconfig")) {
                Map<String,String> shipped = XmlUtils.parseXmlToMap(context.getResources().openRawResource(R.raw.xnsdkconfig), "xnsdkconfig");
                for (Map.Entry<String,String> entry : shipped.entrySet()) {
                    prefs.putString(entry.getKey(), (entry.getKey().endsWith("_dir") ? ChatUtils.storageDir : "") + entry.getValue());
                }
            }
            //读取server配置
            serverConfig.put("xn_flashserver_url_online",prefs.getString("xn_flashserver_url_online"));
            serverConfig.put("xn_flashserver_url_rd",prefs.getString("xn_flashserver_url_rd"));
            serverConfig.put("xn_flashserver_url_test",prefs.getString("xn_flashserver_url_test"));
           
            //读取constant配置
            serverConfig.put("xn_spname",prefs.getString("xn_spname"));
            serverConfig.put("xn_trailsessionrefreshtime",prefs.getString("xn_trailsessionrefreshtime"));
            serverConfig.put("xn_pic_dir",prefs.getString("xn_pic_dir"));
            serverConfig.put("xn_pic_thumb_dir",prefs.getString("xn_pic_thumb_dir"));
            serverConfig.put("xn_audio_dir",prefs.getString("xn_audio_dir"));
            serverConfig.put("xn_file_dir",prefs.getString("xn_file_dir"));
            serverConfig.put("xn_pic_user_manage_dir",prefs.getString("xn_pic_user_manage_dir"));
        }catch(Exception e) {
            e.printStackTrace();
        }
        
        return serverConfig;
    }
}
