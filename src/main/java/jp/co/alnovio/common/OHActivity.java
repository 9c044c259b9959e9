/*
 * Holds two statics that common code reads without a context of its own. appContext is set in each
 * screen's onCreate. currentActivity is set in onStart, so it names the screen started most
 * recently. onDialogResult is the hook that MessageDialog calls; this base only logs the result,
 * and subclasses pass it on.
 */
package jp.co.alnovio.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Base of every screen: keeps the application context and the screen in front, on which common
 * code shows its dialogs.
 */
public class OHActivity extends Activity {
	public static Context appContext;
	public static OHActivity currentActivity;

	public static void setCurrentActivity(OHActivity activity) {
		currentActivity = activity;
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
	}

	@Override
	protected void onStart() {
		super.onStart();
		setCurrentActivity(this);
	}

	/**
	 * A dialog's answer: 1 for yes, 0 for anything else.
	 */
	protected void onDialogResult(int n) {
		log("dialog", "result=" + n);
	}
}
