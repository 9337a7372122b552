/*
 * Checks NativeAccessor's static calls against a Robolectric-built UnityPlayerActivity, reading
 * results back through shadows of the package manager, storage, vibrator, clipboard, log and
 * dialogs. Each test starts from a fresh activity and an empty UnityPlayer.messages list. Calls
 * that must run off the main thread go through UnityHost.onGameThread, and dialog callbacks are
 * read from the messages the stub records.
 */
package dw.android.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeAccessorTest {
	private Activity activity;

	@Before
	public void startGame() {
		// setup() runs create, start and resume, and the stub's onCreate makes this activity
		// UnityPlayer.currentActivity.
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// The list is static, so without clearing it would still hold messages from earlier tests.
		UnityPlayer.messages.clear();
	}

	@Test
	public void findsAndLaunchesInstalledAppsOnly() {
		// The app's own package is installed and its launch intent resolves to
		// UnityPlayerActivity.
		assertTrue(NativeAccessor.IsInstalled("dw.android.plugin"));
		assertTrue(NativeAccessor.LaunchApplication("dw.android.plugin"));
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(activity)
				.getNextStartedActivity().getComponent().getClassName());

		assertFalse(NativeAccessor.IsInstalled("com.example.absent"));
		assertFalse(NativeAccessor.LaunchApplication("com.example.absent"));
		// A package added with no launcher activity is installed yet cannot be launched, and the
		// failed attempt must start nothing.
		shadowOf(activity.getPackageManager()).addPackage("com.example.nolauncher");
		assertFalse(NativeAccessor.LaunchApplication("com.example.nolauncher"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void opensTheStorePageWhereAStoreIs() {
		NativeAccessor.OpenGooglePlay("com.example.game");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.example.game", intent.getDataString());

		// With checkActivities on, Robolectric throws for intents no activity resolves, so this
		// second call must neither crash nor start anything.
		shadowOf(activity.getApplication()).checkActivities(true);
		NativeAccessor.OpenGooglePlay("com.example.game");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tellsItsPackageAndVersion() {
		assertEquals("dw.android.plugin", NativeAccessor.GetPackageName());
		assertEquals("1.0", NativeAccessor.GetVersionName());
	}

	@Test
	public void measuresStorageAndExternalOnlyWhenMounted() {
		// The arguments are block count, free blocks and available blocks, so the free size comes
		// from available blocks: 40 × BLOCK_SIZE, not 60.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 60, 40);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 300, 200, 150);
		assertEquals(100L * ShadowStatFs.BLOCK_SIZE, NativeAccessor.GetInternalStorageTotalSize());
		assertEquals(40L * ShadowStatFs.BLOCK_SIZE, NativeAccessor.GetInternalStorageFreeSize());
		assertEquals(activity.getFilesDir().getAbsolutePath(), NativeAccessor.GetInternalStoragePath());

		// External storage is not mounted yet, so it reads as absent, with sizes of 0 and a null
		// path.
		assertFalse(NativeAccessor.IsExternalStorage());
		assertEquals(0, NativeAccessor.GetExternalStorageTotalSize());
		assertEquals(0, NativeAccessor.GetExternalStorageFreeSize());
		assertNull(NativeAccessor.GetExternalStoragePath());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(NativeAccessor.IsExternalStorage());
		assertEquals(300L * ShadowStatFs.BLOCK_SIZE, NativeAccessor.GetExternalStorageTotalSize());
		assertEquals(150L * ShadowStatFs.BLOCK_SIZE, NativeAccessor.GetExternalStorageFreeSize());
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(),
				NativeAccessor.GetExternalStoragePath());
	}

	@Test
	public void vibratesForTheSecondsGivenUntilStopped() {
		ShadowVibrator vibrator = shadowOf((Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE));
		// 1.5 seconds is 1500 milliseconds.
		NativeAccessor.StartVibrate(1.5f);
		assertTrue(vibrator.isVibrating());
		assertEquals(1500, vibrator.getMilliseconds());
		NativeAccessor.StopVibrate();
		assertTrue(vibrator.isCancelled());
	}

	@Test
	public void clipboardGivesBackTheTextOrTheUri() throws Exception {
		// Both calls run on a separate thread while the main looper keeps idling, as Unity makes
		// them.
		UnityHost.onGameThread(() -> { NativeAccessor.SetClipboard("hello"); return null; });
		assertEquals("hello", UnityHost.onGameThread(NativeAccessor::GetClipboard));
		// A clip holding only a URI comes back as the URI's string, this time read from the test
		// thread.
		activity.getSystemService(ClipboardManager.class).setPrimaryClip(
				ClipData.newRawUri("link", Uri.parse("https://example.com/page")));
		assertEquals("https://example.com/page", NativeAccessor.GetClipboard());
	}

	@Test
	public void logCatGivesTheNewestUnityLinesOnly() throws Exception {
		Log.i("Other", "not the game's");
		for (int i = 0; i < 150; i++) {
			Log.i("Unity", "line " + i);
		}
		String log = UnityHost.onGameThread(NativeAccessor::GetLogCat);
		assertFalse(log.contains("not the game's"));
		assertTrue(log.startsWith("I/Unity: line 49\n"));
		assertTrue(log.endsWith("\nI/Unity: line 149"));
	}

	@Test
	public void dialogSendsItsButtonsAndCancelToTheGame() {
		// Three rounds: the positive button, the negative button, and 0, which stands for
		// cancelling without a button.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE,
				AlertDialog.BUTTON_NEGATIVE, 0 }) {
			NativeAccessor.OpenDialog("Game", "OnYes", "OnNo", "Title", "Message", "Yes", "No");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Title", shadowOf(dialog).getTitle());
			assertEquals("Message", shadowOf(dialog).getMessage());
			if (button == 0) {
				dialog.cancel();
			} else {
				dialog.getButton(button).performClick();
			}
			// Idling the main looper lets the click or cancel handling run before the next round.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Cancel reports through the negative callback, and every callback carries an empty
		// argument.
		assertEquals(Arrays.asList("Game.OnYes()", "Game.OnNo()", "Game.OnNo()"),
				UnityPlayer.messages);
	}

	@Test
	public void runArgumentsComeFromTheViewUriOrTheQueryExtra() {
		// A VIEW intent gives its URI's query, a VIEW intent without data gives an empty string,
		// and any other intent gives its query extra.
		activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?stage=3")));
		assertEquals("stage=3", NativeAccessor.GetRunArguments());
		activity.setIntent(new Intent(Intent.ACTION_VIEW));
		assertEquals("", NativeAccessor.GetRunArguments());
		activity.setIntent(new Intent(Intent.ACTION_MAIN).putExtra("query", "stage=4"));
		assertEquals("stage=4", NativeAccessor.GetRunArguments());
	}
}
