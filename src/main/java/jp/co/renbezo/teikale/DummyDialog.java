/*
 * With one button, the press and a cancel both answer 0 through MessageDialog.
 */
package jp.co.renbezo.teikale;

import jp.co.alnovio.common.MessageDialog;

/** 300000, a screen that is not part of this code. */
final class DummyDialog extends MessageDialog {
    DummyDialog(final TitleActivity activity, final String message, final String positive) {
        super(activity, message, positive);
    }
}
