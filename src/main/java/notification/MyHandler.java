package notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import br.org.ralmerio.wakewoody.infinity.R;
import com.google.gson.annotations.SerializedName;
import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.IOException;

public class MyHandler extends NotificationsHandler {

	private static final String TAG = "PushNotification";
	
	@SerializedName("handle")
	private static String mHandle;
	public static String getHandle() {return mHandle;}
	private static int challengeNotificationId = 0;
	
	public static final void setHandle(String handle) {
		Log.v(TAG, "=> set handle: " + handle);
		if (mHandle != handle) {
			mHandle = handle;
			PushNotification.channelUriUpdated(mHandle);
		}
	}
	
	/**
	 * With min 1 and max 100 this yields whole numbers from 1 to 100. The factor (max - min + 1)
	 * is 100, so values fall in [1, 101) before flooring.
	 */
	public static float random(float min, float max){
        return (float) Math.floor(Math.random() * (max - min + 1) + min);
    }
	
	@Override
    public void onRegistered(Context context, String gcmRegistrationId) {
        super.onRegistered(context, gcmRegistrationId);
        // Storing the id as the handle also forwards it to Unity through PushNotification.
        setHandle(gcmRegistrationId);
    }
	
    @Override
    public void onReceive(Context context, Bundle bundle) {
    	Log.v(TAG, "=> notification received: descriptor");
    	super.onReceive(context, bundle);
    	// The listed exceptions are caught inside, so the system notification is still built.
    	this.playSoundNotification(context);
    	this.buildSystemNotification(context, bundle);
    }
    
    private void playSoundNotification(Context context) {
    	
    	// Select one of three sounds, split into thirds
    	int benchmark = 33;
    	// The thresholds split that range: 1 to 33 picks sound 1, 34 to 66 picks sound 2, and 67
    	// to 100 picks sound 3.
    	float roll = random(1, 100);
    	int selected = 1;
    	if (roll <= benchmark) {
    		selected = 1;
    	} else if (roll <= benchmark*2) {
    		selected = 2;
    	} else if (roll > benchmark*2) {
    		selected = 3;
    	}
    	
    	String sound = "vo_wakeWoody_" + Integer.toString(selected) + ".wav";
    	Log.v(TAG, "=> play sound: " + sound);
    	
    	// Initialize player; it is released when the sound ends, or when it can't be played
    	final MediaPlayer mp = new MediaPlayer();
    	mp.reset();
    	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		@Override
    		public void onCompletion(MediaPlayer player) {
    			player.release();
    		}
    	});
    	
    	try {
			// openFd works only for assets stored uncompressed; otherwise the IOException lands in
			// the catch below.
			AssetFileDescriptor afd = context.getAssets().openFd(sound);
			// Offset and length pick this sound's bytes out of the package file.
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Closing is allowed once setDataSource has returned.
			afd.close();
			// The stream type must be set before prepare to take effect.
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mp.prepare();
			mp.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mp.release();
		} catch (SecurityException e) {
			e.printStackTrace();
			mp.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mp.release();
		} catch (IOException e) {
			e.printStackTrace();
			mp.release();
		}
    }
    
    private void buildSystemNotification(Context ctx, Bundle bundle) {
    	
    	Log.v(TAG, "=> build notification");
    	Log.v(TAG, "=> application icon: " + R.drawable.app_icon +
    			" | alert: " + bundle.toString());
    	
    	// Mount notification
    	NotificationCompat.Builder mBuilder =
    	        new NotificationCompat.Builder(ctx)
    	        .setSmallIcon(R.drawable.app_icon)
    	        .setContentTitle("Woody Infinity")
    	        .setContentText(bundle.getString("message"));
    	mBuilder.setAutoCancel(true);
    	
    	// Creates an Intent for the Activity
    	Intent resultIntent = new Intent(ctx, UnityPlayerNativeActivity.class);
    	// The stack builder object will contain an artificial back stack for the started Activity.
    	// This ensures that navigating backward from the Activity leads out of your app to the Home screen.
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
    	// Adds the back stack for the Intent (but not the Intent itself)
    	stackBuilder.addParentStack(UnityPlayerNativeActivity.class);
    	// Adds the Intent that starts the Activity to the top of the stack
    	stackBuilder.addNextIntent(resultIntent);
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
    	// and they all open the same activity.
    	PendingIntent resultPendingIntent =
    	        stackBuilder.getPendingIntent(
    	            0,
    	            PendingIntent.FLAG_UPDATE_CURRENT
    	        );
    	mBuilder.setContentIntent(resultPendingIntent);
    	// The id counter is static and held in memory only, so it restarts at 0 with the process.
    	NotificationManager mNotificationManager =
    	    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Each notification gets a new id so earlier ones are not replaced
    	mNotificationManager.notify(challengeNotificationId++, mBuilder.build());
    }

}
