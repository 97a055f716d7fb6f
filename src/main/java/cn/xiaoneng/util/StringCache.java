package cn.xiaoneng.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Display texts copied from the string resources at start, read by key where no Context is at
 * hand. cache and strings are the same map.
 */
public class StringCache
{

	public static final Map<String, String> cache = new HashMap<String, String>();
	public static final Map<String, String> strings = cache;
}
