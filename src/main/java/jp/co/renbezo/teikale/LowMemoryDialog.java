/*
 * Overrides onClick itself, so onYes never runs. The negative button calls finishAffinity, which
 * closes this screen and those below it in the task. The positive button answers 0, and a cancel
 * answers 0 through MessageDialog.
 */
package jp.co.renbezo.teikale;

import android.content.DialogInterface;

import jp.co.alnovio.common.MessageDialog;

/** 109001, out of memory: OK answers 0, the other button ends the app. */
final class LowMemoryDialog extends MessageDialog {
    LowMemoryDialog(final TitleActivity activity, final String message, final String positive, final String negative) {
        super(activity, message, positive, negative);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            activity.finishAffinity();
        } else {
            answer(0);
        }
    }
}
