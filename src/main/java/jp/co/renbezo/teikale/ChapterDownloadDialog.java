/*
 * Adds nothing to MessageDialog, so the other button and a cancel answer 0, which the screen reads
 * as declining.
 */
package jp.co.renbezo.teikale;

import jp.co.alnovio.common.MessageDialog;

/** 109003, the chapter must be downloaded: yes answers 1, the update check. */
final class ChapterDownloadDialog extends MessageDialog {
    ChapterDownloadDialog(final TitleActivity activity, final String message, final String positive, final String negative) {
        super(activity, message, positive, negative);
    }
}
