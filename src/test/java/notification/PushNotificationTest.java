package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private UnityPlayerNativeActivity activity;

	@Before
	public void startUnity() {
		// onCreate sets UnityPlayer.currentActivity, which the PushNotification calls below use.
		activity = Robolectric.setupActivity(UnityPlayerNativeActivity.class);
	}

	/** The JSON of each message that Unity received for the method, oldest first. */
	private static List<JSONObject> unityReceived(String method) throws Exception {
		// Matches the "gameObject.method: message" form UnitySendMessage logs, with the game
		// object fixed to the plug-in's.
		String prefix = "UnityFacebookSDKPlugin." + method + ": ";
		List<JSONObject> messages = new ArrayList<JSONObject>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith(prefix)) {
				messages.add(new JSONObject(item.msg.substring(prefix.length())));
			}
		}
		return messages;
	}

	@Test
	public void registersOnceAndSendsTheHandle() throws Exception {
		// Idling runs the registration callback that the NotificationsManager stub posts, so the
		// handle exists before it is read.
		PushNotification.getChannelUri("{\"senderId\":\"4711\"}");
		shadowOf(Looper.getMainLooper()).idle();
		List<JSONObject> replies = unityReceived("OnChannelUriUpdated");
		String handle = MyHandler.getHandle();
		assertNotNull(handle);
		// Only the last reply is checked, so a reply sent before registration finished does not
		// fail the test.
		assertEquals(handle, replies.get(replies.size() - 1).getString("channelUri"));

		// Clearing the log lets the second call's replies be counted on their own.
		ShadowLog.clear();
		PushNotification.getChannelUri("{\"senderId\":\"4711\"}");
		shadowOf(Looper.getMainLooper()).idle();
		replies = unityReceived("OnChannelUriUpdated");
		// Exactly one reply, carrying the same handle, shows the repeated call answers with the
		// known handle and that no second registration sends another.
		assertEquals(1, replies.size());
		assertEquals(handle, replies.get(0).getString("channelUri"));
	}

	@Test
	public void badJsonStillGetsAReply() throws Exception {
		// No idling follows, so the error reply must be sent right away, inside the call.
		PushNotification.getChannelUri("not json");
		assertEquals(1, unityReceived("OnChannelUriUpdated").size());
	}

	@Test
	public void sendsTheFirstEmailAccountOrNull() throws Exception {
		PushNotification.getUserId();
		// With no accounts, userId is sent as JSON null.
		assertTrue(unityReceived("OnUserIdReceived").get(0).isNull("userId"));

		AccountManager accounts = AccountManager.get(activity);
		shadowOf(accounts).addAccount(new Account("player", "game"));
		// The "game" account comes first but is skipped; the first com.google account wins over
		// the later one.
		shadowOf(accounts).addAccount(new Account("woody@example.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("other@example.com", "com.google"));
		PushNotification.getUserId();
		assertEquals("woody@example.com", unityReceived("OnUserIdReceived").get(1).getString("userId"));
	}

	@Test
	public void sendsTheDeviceId() throws Exception {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		PushNotification.getDeviceId();
		assertEquals("358240051111110", unityReceived("OnDeviceIdReceived").get(0).getString("deviceId"));
	}

	@Test
	public void musicBroadcastsTellWhetherATrackPlays() throws Exception {
		// The only test that calls isMusicActive: the receiver is registered once in the sandbox.
		PushNotification.isMusicActive();
		// The four replies below match the four broadcasts one to one, so neither call replies by
		// itself and the second call adds no second receiver, which would double the count.
		PushNotification.isMusicActive();
		activity.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Theme"));
		// A play-state change without a track counts as not playing.
		activity.sendBroadcast(new Intent("com.android.music.playstatechanged"));
		// A pause and a finished track still carry the track name.
		activity.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("track", "Theme").putExtra("playing", false));
		activity.sendBroadcast(new Intent("com.android.music.playbackcomplete").putExtra("track", "Theme"));
		shadowOf(Looper.getMainLooper()).idle();
		List<JSONObject> replies = unityReceived("OnIsMusicActiveReceived");
		assertEquals(4, replies.size());
		assertTrue(replies.get(0).getBoolean("isMusicActive"));
		assertFalse(replies.get(1).getBoolean("isMusicActive"));
		assertFalse(replies.get(2).getBoolean("isMusicActive"));
		assertFalse(replies.get(3).getBoolean("isMusicActive"));
	}

	@Test
	public void sendsAnErrorReply() throws Exception {
		// The reply is read without idling, so sendNotLoggedInError sends synchronously with both
		// the id and the error in one JSON object.
		new PushNotification.UnityMessage("OnLoggedIn").putID("7").sendNotLoggedInError();
		JSONObject reply = unityReceived("OnLoggedIn").get(0);
		assertEquals("not logged in", reply.getString("error"));
		assertEquals("7", reply.getString("id"));
	}
}
