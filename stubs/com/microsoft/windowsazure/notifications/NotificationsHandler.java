// Replacement for Azure's notifications handler, which no registry here serves: the app subclasses
// it to hear of its registration and of each push.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {

	public void onRegistered(Context context, String gcmRegistrationId) {
	}

	public void onReceive(Context context, Bundle bundle) {
	}
}
