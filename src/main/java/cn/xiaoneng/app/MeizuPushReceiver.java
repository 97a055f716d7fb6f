/*
 * Registers a Meizu push receiver that takes all its behavior unchanged from
 * UmengMeizuPushReceiver.
 */
package cn.xiaoneng.app;

import com.umeng.message.meizu.UmengMeizuPushReceiver;

public class MeizuPushReceiver extends UmengMeizuPushReceiver {

}
