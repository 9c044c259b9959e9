/*
 * Wraps MessageDialog, passing the title activity, message text and positive-button label straight
 * to its constructor.
 */
package jp.co.renbezo.teikale;

import jp.co.alnovio.common.MessageDialog;

/** 109004, the chapter button is locked until the prologue is played. */
final class PrologueDialog extends MessageDialog {
    PrologueDialog(final TitleActivity activity, final String message, final String positive) {
        super(activity, message, positive);
    }
}
