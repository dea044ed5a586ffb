package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import br.org.ralmerio.wakewoody.infinity.R;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MyHandlerTest {

	private UnityPlayerNativeActivity activity;
	/**
	 * Each source the shadow player was asked about, oldest first; JUnit builds a new instance per
	 * test, so the list starts empty every time.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();

	@Before
	public void register() {
		activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
		// Assets share the package file, so their offsets tell them apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
		// Every source is accepted as a 500 ms clip with no preparation delay, so a sound
		// completes once the looper has run past 500 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		// The push service delivers only to registered apps, and each test starts without the
		// app's stored registration.
		NotificationsManager.handleNotifications(activity.getApplicationContext(), "4711", MyHandler.class);
		// Runs the onRegistered call that handleNotifications posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void push(String message) {
		// Idling delivers the broadcast and whatever work the handler posts while handling it.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPushPlaysASoundAndPostsANotification() throws Exception {
		push("Wake up!");

		List<DataSource> sounds = new ArrayList<DataSource>();
		// The sound may be any of the three assets, so the expected sources are built the same way
		// the player sees them, through the offset transform set in register().
		for (int i = 1; i <= 3; i++) {
			AssetFileDescriptor afd = activity.getAssets().openFd("vo_wakeWoody_" + i + ".wav");
			sounds.add(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
			afd.close();
		}
		assertEquals(1, played.size());
		assertTrue(sounds.contains(played.get(0)));

		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Woody Infinity", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Wake up!", notification.extras.getString(Notification.EXTRA_TEXT));
		// The icon and the auto-cancel flag show the notification uses the app icon and goes away
		// when tapped.
		assertEquals(R.drawable.app_icon, notification.icon);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void eachPushGetsANewNotification() {
		push("one");
		push("two");
		List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(2, posted.size());
		// The shadow manager replaces a notification posted again under the same tag and id, so a
		// count of two with different texts shows the second push did not overwrite the first.
		assertNotEquals(posted.get(0).extras.getString(Notification.EXTRA_TEXT), posted.get(1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void eachPlayerIsReleasedWhenItsSoundEndsOrFails() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every MediaPlayer created from here on, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		push("played");
		// One second passes the 500 ms clip length, so the first player reaches completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// With no media info, the shadow player cannot take the second source, and the handler
		// must release that player anyway.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		push("refused");
		assertEquals(2, players.size());
		// END is the state a MediaPlayer enters after release().
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	@Test
	public void randomStaysWithinMinAndMax() {
		Set<Float> seen = new HashSet<Float>();
		for (int i = 0; i < 200; i++) {
			// Over 200 draws between 1 and 2, both bounds must appear and nothing else, so the
			// result is a whole number from min to max inclusive.
			seen.add(MyHandler.random(1, 2));
		}
		assertEquals(new HashSet<Float>(Arrays.asList(1f, 2f)), seen);
	}
}
