package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * 170001: send the saves to the server? Yes starts the upload.
 */
final class SendConfirmDialog extends MessageDialog {
	SendConfirmDialog(FileAdmin admin, String message, String positive, String negative) {
		super(admin, message, positive, negative);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			FileAdmin.startUpload((FileAdmin) activity);
		} else {
			super.onClick(dialog, which);
		}
	}
}
