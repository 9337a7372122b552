// Stand-in for Unity's UnityPlayerActivity, the game's launcher activity: it makes
// itself UnityPlayer.currentActivity, as the game's activity is for the plug-in.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unity's version also builds the player view; this one only sets currentActivity.
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
