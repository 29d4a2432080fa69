// Stand-in for the JPush push client, which no registry serves: there is no push server here.
// An opened notification reaches the app as the broadcast that MainActivity registers for.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	public static void init(Context context) {
		Log.i("JPushInterface", "push set up for " + context.getPackageName());
	}
}
