/*
 * Two-button dialog. Its positive button opens TitleActivity.contactUri through ACTION_VIEW and
 * then answers 0, so the screen never receives a 1.
 */
package jp.co.renbezo.teikale;

import android.content.Intent;

import jp.co.alnovio.common.MessageDialog;

/** 105004, inquiry: yes opens the contact page; either answers 0. */
final class InquiryDialog extends MessageDialog {
    InquiryDialog(final TitleActivity activity, final String message, final String positive, final String negative) {
        super(activity, message, positive, negative);
    }

    @Override
    protected void onYes() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, TitleActivity.contactUri));
        answer(0);
    }
}
