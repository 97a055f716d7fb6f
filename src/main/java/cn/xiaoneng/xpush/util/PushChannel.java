/*
 * Lists the push transports, each paired with the platform name string it reports. ANDROID is the
 * value the resolver falls back to.
 */
package cn.xiaoneng.xpush.util;

public enum PushChannel {
	ANDROID("android"), THIRD_IOS("ios"), THIRD_HUAWEI("huawei"), THIRD_XIAOMI(
			"xiaomi"), THIRD_JPUSH("jpush"), THIRD_RCPUSH("rcpush"), THIRD_GCM(
			"gcm"), THIRD_MEIZU("flyme"), THIRD_UMENG("umeng");
	private String platformName;

	PushChannel(String platformName) {
		this.platformName = platformName;
	}

	public String getPlatformName() {
		return platformName;
	}

}
