/*
 * Wraps an AlertDialog and acts as its click and cancel listener, passing every outcome to the
 * owning OHActivity through answer. Subclasses change the positive button by overriding onYes, or
 * every button by overriding onClick. A dialog counts as yes/no only while negative is set, and
 * each create call resets it.
 */
package jp.co.alnovio.common;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Builds the app's dialogs. A press answers the activity's onDialogResult: 1 for the positive
 * button of a yes/no dialog, else 0; so does a cancel, with 0.
 */
public class MessageDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	protected final OHActivity activity;
	private final String message;
	private final String positive;
	/**
	 * Not final: each create overwrites it, so the test in onClick follows the dialog built last.
	 */
	private String negative;

	public MessageDialog(OHActivity activity) {
		this(activity, null, null, null);
	}

	public MessageDialog(OHActivity activity, String message, String positive) {
		this(activity, message, positive, null);
	}

	public MessageDialog(OHActivity activity, String message, String positive, String negative) {
		this.activity = activity;
		this.message = message;
		this.positive = positive;
		this.negative = negative;
	}

	public AlertDialog create(OHActivity activity) {
		return create(activity, false);
	}

	public AlertDialog create(OHActivity activity, boolean cancelable) {
		return create(activity, message, positive, negative, cancelable);
	}

	/**
	 * The activity passed here only hosts the dialog; answers still go to the activity given to
	 * the constructor. Only negative is kept from the arguments.
	 */
	public AlertDialog create(OHActivity activity, String message, String positive, String negative, boolean cancelable) {
		this.negative = negative;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(positive, this).setCancelable(cancelable).setOnCancelListener(this);
		if (negative != null) {
			builder.setNegativeButton(negative, this);
		}
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A one-button dialog answers 0 even from its positive button, because negative is null;
		// only a two-button dialog reaches onYes.
		if (negative != null && which == DialogInterface.BUTTON_POSITIVE) {
			onYes();
		} else {
			answer(0);
		}
	}

	/** The positive button of a yes/no dialog; a dialog with its own action overrides it. */
	protected void onYes() {
		answer(1);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		answer(0);
	}

	protected final void answer(int result) {
		activity.onDialogResult(result);
	}
}
