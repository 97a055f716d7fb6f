package cn.xiaoneng.t2d;

public final class R {
	public static final class id {
		public static final int notification_large_icon1 = 2131231023;
		public static final int notification_large_icon2 = 2131231024;
		public static final int notification_text = 2131231025;
		public static final int notification_title = 2131231027;
		public static final int upush_notification1 = 2131231331;
		public static final int upush_notification2 = 2131231332;
	}

	public static final class layout {
		public static final int upush_notification = 2131361864;
	}

}
