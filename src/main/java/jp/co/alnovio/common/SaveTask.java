/*
 * Runs the restore off the main thread. doInBackground returns 0 or the id of the dialog to show,
 * and onPostExecute removes the wait dialog and then reports success through onActionResult(1) or
 * shows that dialog. The id comes from UploadTask.deviceId, so the restore and the upload use the
 * same server record.
 */
package jp.co.alnovio.common;

import android.os.AsyncTask;

/**
 * Fetches this device's backup ("mode=save&id=ID") and writes it here: the flags merged,
 * system.dat and each save; then back to main. The server answers "none" when it keeps nothing
 * and "expired" after 30 days.
 */
final class SaveTask extends AsyncTask<String, Void, Integer> {
	private final FileAdmin admin;

	SaveTask(FileAdmin admin) {
		this.admin = admin;
	}

	@Override
	protected void onPreExecute() {
		admin.showDialog(170009);
	}

	@Override
	protected Integer doInBackground(String... mode) {
		String id = UploadTask.deviceId(admin);
		if (id == null) {
			return 170015;
		}
		byte[] answer = FileAdmin.requestServerData("mode=" + mode[0] + "&id=" + id, false);
		if (answer == null) {
			return 170010;
		}
		String text = new String(answer);
		if (text.equals("none")) {
			return 170014;
		}
		if (text.equals("expired")) {
			return 170011;
		}
		// Each part is split at its first =, so a Base64 value may itself contain =. A file value
		// splits at its first two commas into name, time and data.
		for (String part : text.split("&")) {
			String[] field = part.split("=", 2);
			if (field[0].equals("flags")) {
				FileAdmin.restoreFlags(FileAdmin.decodeBase64(field[1].getBytes()));
			} else if (field[0].equals("file")) {
				String[] file = field[1].split(",", 3);
				byte[] data = FileAdmin.decodeBase64(file[2].getBytes());
				if (file[0].equals("system.dat")) {
					AppCommon.writeFile(file[0], data);
				} else {
					FileAdmin.writeSaveBytes(file[0], Long.parseLong(file[1]), data);
				}
			}
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		admin.removeDialog(170009);
		if (result == 0) {
			admin.onActionResult(1);
		} else {
			admin.showDialog(result);
		}
	}
}
