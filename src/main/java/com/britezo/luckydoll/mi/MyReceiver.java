package com.britezo.luckydoll.mi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * An opened push notification brings the game to the front.
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}
}
