// Stand-in for Unity's UnityPlayer (Unity is the host and is not rebuilt): the game's
// current activity, and UnitySendMessage, which prints and keeps what the plug-in sends.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method,
			String argument) {
		String message = gameObject + "." + method + "(" + argument + ")";
		System.out.println("UnitySendMessage " + message);
		messages.add(message);
	}
}
