// Replacement for Azure's push receiver, which no registry here serves: it hands each
// com.google.android.c2dm.intent.RECEIVE broadcast to the handler that the app registered.
// Whoever sends that broadcast plays the push service.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationsHandler handler = NotificationsManager.createHandler(context);
		if (handler != null) {
			handler.onReceive(context, intent.getExtras());
		}
	}
}
