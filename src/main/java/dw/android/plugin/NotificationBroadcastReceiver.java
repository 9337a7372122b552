/*
 * Forwards every broadcast it receives to this app's NotificationIntentService, starting it
 * through startWakefulService, which takes a wake lock for the start.
 */
package dw.android.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotificationBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(),
				NotificationIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
	}
}
