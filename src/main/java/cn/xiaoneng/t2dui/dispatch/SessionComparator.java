/*
 * Orders UserInfo sessions by most recent time first, breaking ties by higher level first. Two
 * sessions equal on both return 0. The raw compare casts each argument to UserInfo.
 */
package cn.xiaoneng.t2dui.dispatch;

import cn.xiaoneng.t2d.user.model.UserInfo;

import java.util.Comparator;

/**
 * session排序
 */
public class SessionComparator implements Comparator {
	
	@Override
	public int compare(Object lhs, Object rhs) {
		
		return compareItems((UserInfo) lhs, (UserInfo) rhs);
		
	}
	
	/*
	 * 排序规则：按最后活跃时间降序；时间相同时按级别降序
	 */
	public int compareItems(UserInfo lhs, UserInfo rhs) {
		
		int ret = -1;
		long lhsTime = lhs.getRecentTime();
		long rhsTime = rhs.getRecentTime();
		
		int lhsLevel = lhs.getLevel();
		int rhsLevel = rhs.getLevel();
		
		// Example: times 500 and 300 return -1, so lhs sorts first. With equal times and levels 2
		// and 5, the result is 1.
		if (lhsTime > rhsTime) {
		
			ret = -1;
		} else if (lhsTime < rhsTime) {
			ret = 1;
		} else {
			if (lhsLevel > rhsLevel) {
				ret = -1;
			} else if (lhsLevel < rhsLevel) {
				ret = 1;
			} else {
				ret = 0;
			}
		}
		
		return ret;
	}
	
}
