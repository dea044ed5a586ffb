// Replacement for Azure's notifications manager, which no registry here serves, nor the push client
// behind it: it keeps the handler class for NotificationsBroadcastReceiver and answers the
// registration as the push service would, later, on the main looper.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class NotificationsManager {

	static final String PREFERENCES = "notifications";
	static final String HANDLER_CLASS = "handlerClass";

	public static void handleNotifications(final Context context, final String senderId,
			final Class<? extends NotificationsHandler> handlerClass) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(HANDLER_CLASS, handlerClass.getName()).apply();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				createHandler(context).onRegistered(context, senderId + ":" + context.getPackageName());
			}
		});
	}

	static NotificationsHandler createHandler(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String name = preferences.getString(HANDLER_CLASS, null);
		if (name == null) {
			return null;
		}
		try {
			return (NotificationsHandler) Class.forName(name).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + name, e);
		}
	}
}
