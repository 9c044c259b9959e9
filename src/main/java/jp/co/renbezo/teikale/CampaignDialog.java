/*
 * Adds nothing to MessageDialog; with one button, both the press and a cancel answer 0.
 */
package jp.co.renbezo.teikale;

import jp.co.alnovio.common.MessageDialog;

/** 105005, no campaign now. */
final class CampaignDialog extends MessageDialog {
    CampaignDialog(final TitleActivity activity, final String message, final String positive) {
        super(activity, message, positive);
    }
}
