package notification;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the Unity host's part under Robolectric: not a test, and left out of `mvn test`. Start it
 * with `mvn -q test -Dtest=UnityHostExample` and the optional properties params, accounts, deviceId,
 * track and push.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		// The device: its accounts, its id, and a media player that accepts the sound assets
		for (String name : System.getProperty("accounts", "").split(",")) {
			if (name.length() != 0) {
				shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.google"));
			}
		}
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(System.getProperty("deviceId"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

		// Unity starts its activity and calls the plug-in
		UnityPlayerNativeActivity activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		PushNotification.getChannelUri(System.getProperty("params", "{}"));
		PushNotification.getUserId();
		PushNotification.getDeviceId();
		PushNotification.isMusicActive();
		shadowOf(Looper.getMainLooper()).idle();

		// The music player and the push service
		activity.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", System.getProperty("track")));
		if (System.getProperty("push") != null) {
			activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", System.getProperty("push")));
		}
		shadowOf(Looper.getMainLooper()).idle();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Unity received " + item.msg);
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
					+ " | " + notification.extras.getString(Notification.EXTRA_TEXT));
		}
	}
}
