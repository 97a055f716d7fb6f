/*
 * Callback that receives the config map loaded for a site or seller id.
 */
package cn.xiaoneng.config;

import java.util.Map;

public interface ConfigListener {

    public void onConfig(String siteid, Map<String,String> map);

}
