/*
 * Persists the game-data list as list.dat. writeList puts AppCommon.listTimestamp on the first
 * line, then one DownloadItem line per item, and readList reads that layout back. Both rely on
 * DownloadItem's toString and parse using the same tab format.
 */
package jp.co.alnovio.common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jp.co.renbezo.teikale.DownloadItem;

/**
 * The saved game-data list in the files folder: its timestamp, then a line per item.
 */
final class init {
	private static final String listFileName = "list.dat";

	/** Reads the saved list into vec; returns its timestamp, 0 when there is none. */
	static long readList(ArrayList vec) {
		byte[] data = AppCommon.readFile(listFileName);
		if (data == null) {
			return 0L;
		}
		String[] lines = new String(data, StandardCharsets.UTF_8).split("\n");
		for (int i = 1; i < lines.length; i++) {
			vec.add(DownloadItem.parse(lines[i]));
		}
		return Long.parseLong(lines[0]);
	}

	/** Saves AppCommon.newItems with AppCommon.listTimestamp. */
	static boolean writeList(boolean b) {
		StringBuilder text = new StringBuilder().append(AppCommon.listTimestamp);
		for (DownloadItem item : AppCommon.newItems) {
			text.append('\n').append(item);
		}
		return AppCommon.writeFile(listFileName, text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
