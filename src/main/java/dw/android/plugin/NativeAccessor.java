/*
 * Exposes static helpers that a Unity game calls, each reaching the platform through
 * UnityPlayer.currentActivity. They cover package queries and launching, storage sizes and paths,
 * vibration, the clipboard, recent log lines, a two-button dialog and the arguments the activity
 * was started with. Calls that need the UI thread either post work there and return at once
 * (SetClipboard, OpenDialog), or post it and block until it finishes (GetClipboard, GetLogCat) and
 * hand the result back through a static field. Dialog clicks are reported back later with
 * UnitySendMessage to a named game object and method.
 */
package dw.android.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

public class NativeAccessor {
	/**
	 * Written on the UI thread by GetClipboard's task and read by the caller after the wait; keeps
	 * its previous value when the clipboard holds no clip.
	 */
	private static String clipboardText = "";
	/**
	 * Holds the latest GetLogCat result; left unchanged if reading the log throws.
	 */
	private static String logcatText = "";

	/**
	 * Title, message, positive label and negative label, in that order; filled by OpenDialog and
	 * read when its UI-thread runnable runs.
	 */
	static String[] dialogTexts = new String[4];
	/**
	 * Set by the latest OpenDialog; the button listeners use the captured method parameters, which
	 * shadow these fields.
	 */
	static String gameObjectName = null;
	static String positiveFunctionName = null;
	static String negativeFunctionName = null;

	/**
	 * Asks the package manager for the application's info; a NameNotFoundException means the
	 * package is absent and gives false, and any other outcome gives true.
	 */
	public static boolean IsInstalled(final String packageName) {
		boolean installed = true;

		Activity activity = UnityPlayer.currentActivity;
		final PackageManager pm = activity.getPackageManager();
		try {
			pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}

	/**
	 * Returns true only when the package is installed, has a launch intent and the activity
	 * starts; a missing launch intent or an ActivityNotFoundException gives false.
	 */
	public static boolean LaunchApplication(final String packageName) {
		boolean canOpened = false;

		if (IsInstalled(packageName)) {
			Activity activity = UnityPlayer.currentActivity;
			final PackageManager pm = activity.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			canOpened = intent != null;
			try {
				if (canOpened) {
					activity.startActivity(intent);
				}
			} catch (ActivityNotFoundException e) {
				canOpened = false;
			}
		}

		return canOpened;
	}

	/**
	 * Opens the store details page through the market: scheme; when no app handles it, the
	 * exception is printed and the call returns without a result.
	 */
	public static void OpenGooglePlay(final String packageName) {
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		Activity activity = UnityPlayer.currentActivity;
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String GetPackageName() {
		Activity activity = UnityPlayer.currentActivity;

		return activity.getPackageName();
	}

	/**
	 * Reads versionName from this app's own PackageInfo and returns an empty string if the lookup
	 * throws.
	 */
	public static String GetVersionName() {
		String versionName = "";
		Activity activity = UnityPlayer.currentActivity;
		final PackageManager pm = activity.getPackageManager();
		try {
			final PackageInfo pi = pm.getPackageInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);

			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * True only when primary external storage is mounted and its root is both readable and
	 * writable; the external size and path methods return 0 or null otherwise.
	 */
	public static boolean IsExternalStorage() {
		boolean isExternalStorage = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File file = Environment.getExternalStorageDirectory();
			if (file.canWrite() && file.canRead()) {
				isExternalStorage = true;
			}
		}

		return isExternalStorage;
	}

	public static long GetInternalStorageTotalSize() {
		File file = Environment.getDataDirectory();
		StatFs statFs = new StatFs(file.getAbsolutePath());

		// The block count is cast to long before multiplying so the product stays out of int
		// range: 4,000,000 blocks of 4096 bytes is 16,384,000,000 bytes, far past the int maximum
		// of 2,147,483,647.
		return (long) statFs.getBlockCount() * statFs.getBlockSize();
	}

	public static long GetExternalStorageTotalSize() {
		long totalSize = 0;

		if (IsExternalStorage()) {
			File file = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(file.getAbsolutePath());
			totalSize = (long) statFs.getBlockCount()
					* statFs.getBlockSize();
		}

		return totalSize;
	}

	public static long GetInternalStorageFreeSize() {
		File file = Environment.getDataDirectory();
		StatFs statFs = new StatFs(file.getAbsolutePath());

		// Counts only the blocks available to apps, times the block size, giving bytes.
		return (long) statFs.getAvailableBlocks()
				* statFs.getBlockSize();
	}

	public static long GetExternalStorageFreeSize() {
		long freeSize = 0;

		if (IsExternalStorage()) {
			File file = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(file.getAbsolutePath());
			freeSize = (long) statFs.getAvailableBlocks()
					* statFs.getBlockSize();
		}

		return freeSize;
	}

	public static String GetInternalStoragePath() {
		Activity activity = UnityPlayer.currentActivity;
		File file = activity.getFilesDir();

		return file.getAbsolutePath();
	}

	public static String GetExternalStoragePath() {
		String path = null;

		if (IsExternalStorage()) {
			Activity activity = UnityPlayer.currentActivity;
			// Uses the app-specific external files directory, not the storage root that
			// IsExternalStorage checks.
			File file = activity.getExternalFilesDir(null);
			path = file.getAbsolutePath();
		}

		return path;
	}

	public static void StartVibrate(float duration) {
		Vibrator vibrator = (Vibrator) UnityPlayer.currentActivity
				.getSystemService(Context.VIBRATOR_SERVICE);
		// The duration is in seconds, so 0.5 becomes 500 milliseconds; the cast drops any fraction
		// of a millisecond.
		vibrator.vibrate((long) (duration * 1000.0f));
	}

	public static void StopVibrate() {
		Vibrator vibrator = (Vibrator) UnityPlayer.currentActivity
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
	}

	public static String GetClipboard() {
		final Activity activity = UnityPlayer.currentActivity;
		// Runs the clipboard read on the UI thread and blocks until it completes, so clipboardText
		// is set before it is returned.
		runOnUiThreadAndWait(activity, new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData cd = clipboard.getPrimaryClip();
				if (cd != null) {
					// Only the first item of the clip is used, and it is converted to text
					// whatever its type.
					ClipData.Item item = cd.getItemAt(0);
					clipboardText = item.coerceToText(activity).toString();
				}
			}
		});

		return clipboardText;
	}

	public static void SetClipboard(final String text) {
		final Activity activity = UnityPlayer.currentActivity;
		// Posts the write to the UI thread and returns without waiting for it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipData.Item item = new ClipData.Item(text);
				// Builds a plain-text clip labelled text_data that holds the single item.
				String[] mimeType = { ClipDescription.MIMETYPE_TEXT_PLAIN };
				ClipData cd = new ClipData(new ClipDescription("text_data",
						mimeType), item);
				ClipboardManager clipboard = (ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(cd);
			}
		});
	}

	public static String GetLogCat() {
		final Activity activity = UnityPlayer.currentActivity;
		runOnUiThreadAndWait(activity, new Runnable() {
			@Override
			public void run() {
				BufferedReader bufferedReader = null;

				try {
					// Dumps the current log buffer and exits (-d) rather than following it,
					// keeping only lines with the Unity tag (-s).
					String[] command = { "logcat", "-d", "-s", "Unity" };
					Process process = Runtime.getRuntime().exec(command);
					bufferedReader = new BufferedReader(new InputStreamReader(
							process.getInputStream()), 1024);
					String line;
					List<String> log = new ArrayList<String>();
					while ((line = bufferedReader.readLine()) != null) {
						if (log.size() > 100) {
							log.remove(0);
						}
						log.add(line);
					}
					StringBuffer sb = new StringBuffer();
					// Joins the lines with newline separators and adds none after the last line.
					for (int i = 0, imax = log.size(); i < imax; i++) {
						if (i != 0) {
							sb.append("\n");
						}
						sb.append(log.get(i));
					}
					logcatText = sb.toString();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closes the reader on both success and failure.
					if (bufferedReader != null) {
						try {
							bufferedReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		return logcatText;
	}

	/**
	 * Wraps the runnable in a FutureTask so that get() blocks the caller until the UI thread has
	 * run it. Any failure or interruption is printed and swallowed, and the caller then returns
	 * whatever its shared field holds.
	 */
	private static void runOnUiThreadAndWait(Activity activity, Runnable runnable) {
		FutureTask<Void> task = new FutureTask<Void>(runnable, null);
		activity.runOnUiThread(task);
		try {
			task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void OpenDialog(final String gameObjectName,
			final String positiveFunctionName, final String negativeFunctionName,
			String title, String message, String positiveButtonName,
			String negativeButtonName) {
		// The request is stored in static fields before posting because the UI-thread runnable
		// reads the texts from dialogTexts.
		NativeAccessor.gameObjectName = gameObjectName;
		NativeAccessor.positiveFunctionName = positiveFunctionName;
		NativeAccessor.negativeFunctionName = negativeFunctionName;
		dialogTexts[0] = title;
		dialogTexts[1] = message;
		dialogTexts[2] = positiveButtonName;
		dialogTexts[3] = negativeButtonName;

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						activity);
				alertDialog.setTitle(dialogTexts[0]);
				alertDialog.setMessage(dialogTexts[1]);
				alertDialog.setPositiveButton(dialogTexts[2],
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								UnityPlayer.UnitySendMessage(
										gameObjectName,
										positiveFunctionName, "");
							}
						});
				alertDialog.setNegativeButton(dialogTexts[3],
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								UnityPlayer.UnitySendMessage(
										gameObjectName,
										negativeFunctionName, "");
							}
						});
				// Cancelling the dialog, for example with the back button, sends the negative
				// callback, so the game hears the same answer as for the negative button.
				alertDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								UnityPlayer.UnitySendMessage(
										gameObjectName,
										negativeFunctionName, "");
							}
						});
				alertDialog.show();
			}
		});
	}

	public static String GetRunArguments() {
		String query;

		Activity activity = UnityPlayer.currentActivity;
		Intent intent = activity.getIntent();
		// A VIEW intent yields the query part of its data URI, or an empty string when there is no
		// URI. Any other start reads the query extra, which ShowNotification puts on the launch
		// intent and which is null when absent.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				query = uri.getQuery();
			} else {
				query = "";
			}
		} else {
			query = intent.getStringExtra("query");
		}

		return query;
	}
}
