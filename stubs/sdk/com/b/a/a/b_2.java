// Stand-in for an outside SDK's start-up call, known only by its shrunk name: it takes an app id
// and a flag and does nothing here.
package com.b.a.a;

import android.content.Context;

public class b_2
{
	public static void a(Context context, String appId, boolean flag)
	{
	}
}
