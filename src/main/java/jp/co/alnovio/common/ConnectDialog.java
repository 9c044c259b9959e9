/*
 * Adds nothing to MessageDialog, so the other button and a cancel answer 0.
 */
package jp.co.alnovio.common;

/**
 * 101008: connect for the update check? Yes answers 1.
 */
final class ConnectDialog extends MessageDialog {
	ConnectDialog(FileAdmin admin, String message, String positive, String negative) {
		super(admin, message, positive, negative);
	}
}
