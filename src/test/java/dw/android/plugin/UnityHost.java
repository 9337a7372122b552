/*
 * run parses -Dcalls and invokes each matching method through onGameThread. It then waits for
 * AsyncTask's pool to drain and idles the main looper so that posted callbacks arrive. The other
 * tests reuse onGameThread for calls that must leave the main thread.
 */
package dw.android.plugin;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Unity's part and no more. It starts the game's activity, then calls the
 * plug-in's static methods named in -Dcalls ("Class.Method arg arg; ..."), as Unity's
 * AndroidJavaClass.CallStatic does from the game's thread, prints what each returns and waits for the
 * UnitySendMessage callbacks that they cause. Like the game, it logs under the tag Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// An unset property gives one empty call, which is skipped below; split drops trailing
		// empty strings, so a final ";" adds nothing.
		for (String call : System.getProperty("calls", "").trim().split("\\s*;\\s*")) {
			String[] words = call.split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			Log.i("Unity", "CallStatic " + call);
			// "NotificationRegister.CancelNotification 3" gives class
			// dw.android.plugin.NotificationRegister, method CancelNotification and one argument.
			int dot = words[0].lastIndexOf('.');
			Class<?> type = Class.forName("dw.android.plugin."
					+ words[0].substring(0, dot));
			String name = words[0].substring(dot + 1);
			for (Method method : type.getMethods()) {
				Class<?>[] parameters = method.getParameterTypes();
				// Only the name and argument count are matched, so every public overload with that
				// count is called.
				if (method.getName().equals(name)
						&& parameters.length == words.length - 1) {
					Object[] arguments = new Object[parameters.length];
					for (int i = 0; i < arguments.length; i++) {
						String word = words[i + 1];
						// Words become int or float where the parameter asks for one; any other
						// type gets the word as a String.
						arguments[i] = parameters[i] == int.class ? Integer.valueOf(word)
								: parameters[i] == float.class ? Float.valueOf(word) : word;
					}
					System.out.println(call + " -> "
							+ onGameThread(() -> method.invoke(null, arguments)));
				}
			}
		}
		ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		while (background.getActiveCount() > 0 || !background.getQueue().isEmpty()) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a call on a thread of its own, as the game's are, while the main looper runs. */
	static <T> T onGameThread(Callable<T> call) throws Exception {
		FutureTask<T> game = new FutureTask<T>(call);
		new Thread(game, "UnityMain").start();
		// Idling lets main-thread work that the call posts, and may wait on, go ahead until the
		// call ends.
		while (!game.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// get rethrows any exception from the call wrapped in an ExecutionException.
		return game.get();
	}
}
