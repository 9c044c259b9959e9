/*
 * Overrides only onYes, so the other button and a cancel still answer 0 to the FileAdmin screen.
 */
package jp.co.alnovio.common;

/**
 * 170001: send the saves to the server? Yes starts the upload.
 */
final class SendConfirmDialog extends MessageDialog {
	SendConfirmDialog(FileAdmin admin, String message, String positive, String negative) {
		super(admin, message, positive, negative);
	}

	@Override
	protected void onYes() {
		FileAdmin.startUpload((FileAdmin) activity);
	}
}
