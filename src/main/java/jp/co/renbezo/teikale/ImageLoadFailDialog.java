/*
 * Adds nothing to MessageDialog; the other button and a cancel answer 0.
 */
package jp.co.renbezo.teikale;

import jp.co.alnovio.common.MessageDialog;

/** 109002, an image is missing: yes answers 1, the update check. */
final class ImageLoadFailDialog extends MessageDialog {
    ImageLoadFailDialog(final TitleActivity activity, final String message, final String positive, final String negative) {
        super(activity, message, positive, negative);
    }
}
