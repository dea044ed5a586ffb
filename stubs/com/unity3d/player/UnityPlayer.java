// Stand-in for the Unity engine's player, which loads this plug-in and is not rebuilt here: it
// holds the current activity and logs each message that Unity would receive under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.v("Unity", gameObject + "." + methodName + ": " + message);
	}
}
