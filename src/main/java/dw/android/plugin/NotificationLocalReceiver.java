/*
 * Receives the alarm broadcast set by NotificationRegister.ScheduleLocalNotification and turns its
 * string extras into a notification; a missing or unparsable id becomes 0, and query is null
 * because scheduling sets none.
 */
package dw.android.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationLocalReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int id = 0;
		try {
			id = Integer.parseInt(intent.getStringExtra("id"));
		} catch (NumberFormatException e) {
			id = 0;
		}
		String title = intent.getStringExtra("title");
		String text = intent.getStringExtra("text");
		String ticker = intent.getStringExtra("ticker");
		String query = intent.getStringExtra("query");
		String bundleId = intent.getStringExtra("bundleid");
		NotificationRegister.ShowNotification(context, id, title, text, ticker,
				query, bundleId);
	}
}
