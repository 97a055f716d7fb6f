// Stand-in for the Umeng push SDK's Meizu channel registration: there is no Meizu push service
// here, so nothing is registered.
package org.android.agoo.mezu;

import android.content.Context;

public class MeizuRegister
{
	public static void register(Context context, String appId, String appKey)
	{
	}
}
