package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * 170005: overwrite the saves with the server's backup? Yes starts the restore.
 */
final class LoadConfirmDialog extends MessageDialog {
	LoadConfirmDialog(FileAdmin admin, String message, String positive, String negative) {
		super(admin, message, positive, negative);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			FileAdmin.startSave((FileAdmin) activity);
		} else {
			super.onClick(dialog, which);
		}
	}
}
