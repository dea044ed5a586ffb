package notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.google.gson.annotations.SerializedName;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification {

	private static final String TAG = "PushNotification";
	private static final String channelKey = "channelUri";
	private static final String senderKey = "senderId";
	
    @SerializedName("handle")
	private static String mHandle;
    
    private static IntentFilter iF = null;
    
	/**
	 * Method called by Unity to register for push notifications and get the channel URI
	 */
	@UnityCallable
	public static void getChannelUri(final String jsonParams) {
		Log.v(TAG, "=> getChannelUri");
		
		// Get json params
		JSONObject unityParams = null;
		// Registration runs only if no handle is held, or the handle is empty and senderId is
		// given. With a null handle and no senderId, getString throws and the catch below still
		// lets the reply go out.
		try {
			unityParams = new JSONObject(jsonParams);
			
			// Channel empty
			if ((mHandle == null) ||
					((mHandle.length() == 0) &&
					(!unityParams.isNull(PushNotification.senderKey)))) {
				// Only registers if there's no channel yet
				String sender = unityParams.getString(PushNotification.senderKey);
				Log.v(TAG, "=> handle notifications: " + sender);
				NotificationsManager.handleNotifications(UnityPlayer.currentActivity.getApplicationContext(),
						sender, MyHandler.class);
				// This copies whatever handle MyHandler holds right now. A later registration
				// reaches Unity through channelUriUpdated.
				mHandle = MyHandler.getHandle();
			} else {
				Log.v(TAG, "=> channel not empty or send key empty");
			}
			
		} catch (JSONException e) {
	    	e.printStackTrace();
	    	Log.v(TAG, "=> could not build unity params");
	    }
		// Unity always gets a reply, even after a parse failure, and the handle may still be null.
		sendChannelUriMessage(mHandle);
	}
	
	/**
	 * Method that sends a Unity message with the current channel URI
	 */
	private static void sendChannelUriMessage(String channelUri) {
		Log.v(TAG, "=> send handle: " + mHandle);
		UnityMessage unityMessage = new UnityMessage("OnChannelUriUpdated");
		unityMessage.put(PushNotification.channelKey, channelUri);
		unityMessage.send();
	}
	
	/**
	 * Message sent as JSON to the Unity object
	 */
	public static class UnityMessage {
		/**
		 * This names the Unity GameObject that receives every message; methodName is the method
		 * called, with the JSON string as its argument.
		 */
		private static final String UNITY_OBJECT = "UnityFacebookSDKPlugin";
		private String methodName;
		/**
		 * Values must be types JSONObject can wrap, and put replaces an earlier value for the same
		 * key.
		 */
		private Map <String, Serializable> params = new HashMap<String, Serializable>();
		
		public UnityMessage(final String methodName) {
			this.methodName = methodName;
		}
		
		public UnityMessage put(final String key, final Serializable value) {
			this.params.put(key, value);
			return this;
		}
		
		public UnityMessage putCancelled() {
			put("cancelled", true);
			return this;
		}
		
		public UnityMessage putID(final String id) {
			put("id", id);
			return this;
		}
		
		/**
		 * Send "not logged in" error message.
		 */
		public void sendNotLoggedInError() {
			sendError("not logged in");
		}
		
		public void sendError(final String error) {
			put("error", error);
			send();
		}
		
		public void send() {
			// This is checked only when assertions are enabled.
			assert methodName != null : "no method specified";
	        final String json = new JSONObject(this.params).toString();
	        Log.v(PushNotification.TAG, "=> sending to Unity " + methodName + "(" + json + ")");
	        UnityPlayer.UnitySendMessage(UNITY_OBJECT, methodName, json);
		}
	}
	
	/**
	 * MyHandler.setHandle calls this; it overwrites the stored handle and always notifies Unity.
	 */
	protected static void channelUriUpdated(String uri) {
		mHandle = uri;
		sendChannelUriMessage(mHandle);
	}
	
	@UnityCallable
	public static void getUserId() {
	    Context context = UnityPlayer.currentActivity.getApplicationContext();
	    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	    Account[] accounts = AccountManager.get(context).getAccounts();
	    String user_email = null;
	    if (accounts != null) {
	    	Log.v(TAG, "=> get user id: accounts - " + accounts.length);
	    	// The first account whose name matches the email pattern wins; with none, userId is
	    	// sent as null.
	    	for (Account account : accounts) {
	    		if (emailPattern.matcher(account.name).matches()) {
	    			Log.v(TAG, "=> user email: " + account.name);
	    			if (user_email != account.name) {
	    				user_email = account.name;
	    				break;
	    			}
	    		}
	    	}
	    }
	    
	    // Send userId to Unity
	    UnityMessage unityMessage = new UnityMessage("OnUserIdReceived");
		unityMessage.put("userId", user_email);
		unityMessage.send();
	}
	
	@UnityCallable
	public static void getDeviceId() {
	    TelephonyManager mngr = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
	    // The value is sent as returned, including null.
	    String imei = mngr.getDeviceId();
	    Log.v(TAG, "=> get device id: " + imei);
	    
	    // Send deviceId to Unity
	    UnityMessage unityMessage = new UnityMessage("OnDeviceIdReceived");
		unityMessage.put("deviceId", imei);
		unityMessage.send();
	}
	
	@UnityCallable
	public static void isMusicActive() {
		AudioManager mngr = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		Log.v(TAG, "=> music active: " + mngr.isMusicActive());
		
		// The receiver is registered once, on the application, and later calls only log. The
		// Unity reply comes from the receiver, not from the isMusicActive result logged above.
		if (iF == null) {
			Log.v(TAG, "=> create intent");
			iF = new IntentFilter();

			iF.addAction("com.android.music.metachanged");
			iF.addAction("com.android.music.playstatechanged");
			iF.addAction("com.android.music.playbackcomplete");
			iF.addAction("com.android.music.queuechanged");
			
			// The application context outlives the activity, so the single registration keeps
			// working when the activity is recreated.
			UnityPlayer.currentActivity.getApplicationContext().registerReceiver(mReceiver, iF);
		}
	}
	
	/**
	 * Static initialization sets this before any static method runs, so isMusicActive never
	 * registers null.
	 */
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra("command");
			Log.v(TAG, "=> mIntentReceiver.onReceive " + action + " | " + cmd);
			String artist = intent.getStringExtra("artist");
			String album = intent.getStringExtra("album");
			String track = intent.getStringExtra("track");
			Log.v(TAG, "=> artist: " + artist + " | " + album + " | " + track);
			
			UnityMessage unityMessage = new UnityMessage("OnIsMusicActiveReceived");
			// This is true when the broadcast carries a non-empty track extra and the track plays:
			// a pause or a finished track still carries its name.
			boolean playing = intent.getBooleanExtra("playing", !"com.android.music.playbackcomplete".equals(action));
			unityMessage.put("isMusicActive", ((track != null) && (track.length() != 0) && playing));
			unityMessage.send();
		}
	};
}
