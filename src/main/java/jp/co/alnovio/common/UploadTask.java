/*
 * Runs the upload as an AsyncTask. doInBackground builds one request string and posts it through
 * FileAdmin.requestServerData; onPostExecute removes the wait dialog, refreshes the list and shows
 * the result dialog. It reads the names, contents and times that FileAdmin holds at index 0 of its
 * lists, so startUpload must fill them first. On success, the server's time is kept in
 * FileAdmin.sendTimestamp and in the "send" preference.
 */
package jp.co.alnovio.common;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Sends the flags and every file that FileAdmin.startUpload gathered to the backup server, as
 * "mode=svup&id=ID&flags=B64&file=NAME,TIME,B64...". The server answers the time it stored them.
 */
final class UploadTask extends AsyncTask<String, Void, Integer> {
	private final FileAdmin admin;

	UploadTask(FileAdmin admin) {
		this.admin = admin;
	}

	static String deviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** One byte count, that many little-endian shorts of ids, then the flags. */
	private static byte[] flagsBlob() {
		byte[] flags = AppCommon.getFlags();
		if (flags == null) {
			flags = new byte[0];
		}
		int[] ids = AppCommon.receivedIds;
		ByteBuffer buffer = ByteBuffer.allocate(1 + ids.length * 2 + flags.length).order(ByteOrder.LITTLE_ENDIAN);
		// The count takes one byte and each id is cut to 16 bits. Example: ids {3, 260} with 200
		// flag bytes give 1 + 4 + 200 = 205 bytes: 02, 03 00, 04 01, then the flags.
		buffer.put((byte) ids.length);
		for (int id : ids) {
			buffer.putShort((short) id);
		}
		return buffer.put(flags).array();
	}

	@Override
	protected void onPreExecute() {
		admin.showDialog(170003);
	}

	@Override
	protected Integer doInBackground(String... mode) {
		String id = deviceId(admin);
		if (id == null) {
			return 170015;
		}
		StringBuilder parm = new StringBuilder("mode=").append(mode[0]).append("&id=").append(id)
				.append("&flags=").append(FileAdmin.encodeBase64(flagsBlob()));
		HashMap<String, byte[]> data = (HashMap<String, byte[]>) FileAdmin.fileData.get(0);
		HashMap<String, Long> times = (HashMap<String, Long>) FileAdmin.fileTimestamps.get(0);
		for (int i = 0; i < FileAdmin.fileNames.size(); i++) {
			String name = (String) FileAdmin.fileNames.valueAt(i);
			// Names with no gathered content are left out of the request.
			if (data.get(name) != null) {
				parm.append("&file=").append(name).append(',').append(times.get(name)).append(',')
						.append(FileAdmin.encodeBase64(data.get(name)));
			}
		}
		byte[] answer = FileAdmin.requestServerData(parm.toString(), true);
		if (answer == null) {
			return 170004;
		}
		FileAdmin.sendTimestamp = Long.parseLong(new String(answer).trim());
		FileAdmin.prefs.edit().putLong("send", FileAdmin.sendTimestamp).apply();
		// Success also returns a dialog id, which onPostExecute shows the same way as an error.
		return 170012;
	}

	@Override
	protected void onPostExecute(Integer result) {
		admin.removeDialog(170003);
		admin.refreshList(null);
		admin.showDialog(result);
	}
}
