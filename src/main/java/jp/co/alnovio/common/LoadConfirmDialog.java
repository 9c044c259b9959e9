/*
 * Overrides only onYes, so the other button and a cancel still answer 0 to the FileAdmin screen.
 */
package jp.co.alnovio.common;

/**
 * 170005: overwrite the saves with the server's backup? Yes starts the restore.
 */
final class LoadConfirmDialog extends MessageDialog {
	LoadConfirmDialog(FileAdmin admin, String message, String positive, String negative) {
		super(admin, message, positive, negative);
	}

	@Override
	protected void onYes() {
		FileAdmin.startSave((FileAdmin) activity);
	}
}
