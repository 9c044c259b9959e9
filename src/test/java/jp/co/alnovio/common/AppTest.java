/*
 * Base class for the app's Robolectric tests. Before each test it resets the static state the app
 * keeps between activities (players, download list, list time, purchases, context), and after each
 * test it stops any stub server a subclass put in the server field. The helpers drive the paused
 * main looper and read the shadows, finding dialogs by id and list rows by position in the
 * activity's single ListView.
 */
package jp.co.alnovio.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import billing.Purchases;
import jp.co.renbezo.teikale.DownloadItem;
import stub.StubServer;

/** What every test of the app shares: a fresh state, as the host gives it, and the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected StubServer server;

	@Before
	public void reset() {
		// Every source reports a 60000 ms duration and a 0 ms preparation delay, so players
		// prepare at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// AsyncTask background work runs synchronously on the calling thread, leaving only its
		// posted results for idle() to deliver.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A fixed ANDROID_ID, which the backup tests rely on as the server's key for this device.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		OHActivity.appContext = app;
		// Static players outlive a test within one JVM, so every channel is cleared before the
		// next test.
		Arrays.fill(SaveData.players, null);
		AppCommon.newItems = new DownloadItem[0];
		AppCommon.listTimestamp = 0;
		Purchases.set();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Copies the stub's game data into the data folder, as an update would. */
	protected void installGameData() throws Exception {
		for (File file : new File("stubs/gamedata").listFiles()) {
			Files.copy(file.toPath(), new File(app.getFilesDir(), file.getName()).toPath());
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static int shownDialog(Activity activity) {
		return shadowOf(activity).getLastShownDialogId();
	}

	protected static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// idle() runs what the click posted to the main looper, such as the next dialog or an
		// activity start.
		idle();
	}

	protected Intent nextStarted() {
		// Removes and returns the oldest started intent not yet taken, so successive calls step
		// through the starts in order.
		return shadowOf(app).getNextStartedActivity();
	}

	protected static ListView list(Activity activity) {
		// Assumes the list is the first child of the content view; any other layout throws
		// ClassCastException.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The text of a row: its title (android.R.id.text1) or the line under it (text2). */
	protected static String row(Activity activity, int pos, int line) {
		ListView list = list(activity);
		// Builds the row afresh from the adapter with no view to reuse, so it reflects the
		// adapter's current data even before the ListView lays out again.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(line)).getText().toString();
	}

	protected static void tap(Activity activity, int pos) {
		shadowOf(list(activity)).performItemClick(pos);
		idle();
	}
}
