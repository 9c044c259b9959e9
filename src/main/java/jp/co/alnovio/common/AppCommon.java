/*
 * Keeps the static state that the download service, the backup tasks and the screens share, and
 * wraps file access for the app. readFile, writeFile and the save helpers resolve names against
 * getFilesDir. dataDir reads the "path" preference on every call, so a folder chosen in FaChgPath
 * applies at once. read and write turn IO failures into null and false instead of throwing, so
 * callers test the return. OHActivity.appContext must be set before any of these run.
 */
package jp.co.alnovio.common;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import billing.Purchases;
import jp.co.renbezo.teikale.DownloadItem;
import jp.co.renbezo.teikale.SaveInfo;
import jp.co.renbezo.teikale.main;

/**
 * The app's shared state and files: the game-data list, the flags, the save files (files folder)
 * and the data folder that the game data goes to.
 */
public final class AppCommon {
	/**
	 * Replaced as a whole by DownloadService: it is emptied before the dat list is fetched and
	 * then grows list by list. init.writeList saves it.
	 */
	public static DownloadItem[] newItems = new DownloadItem[0];
	public static long listTimestamp;
	/** Flag bytes per chapter; the flag file holds them one after another. */
	public static final int[] flagCounts = { 100, 100 };
	public static final String[][] menuNames = new String[1][];
	/** Ids that the last restore brought; an upload sends them back. */
	static int[] receivedIds = new int[0];
	/**
	 * Exactly three digits: group 1 is the number and group 2 is "F" or empty. For example,
	 * tkl007.SAVF gives 7 and full.
	 */
	static final Pattern saveName = Pattern.compile("tkl(\\d{3})\\.SAV(F?)");

	public static void log(String message) {
		OHActivity.log("common", message);
	}

	public static void setTitles(String[] titles) {
		menuNames[0] = titles;
	}

	public static int getPurchaseIndex(int code) {
		return Purchases.indexOf(code);
	}

	public static void setReceivedIds(int[] ids) {
		receivedIds = ids;
	}

	public static String getFlagFileName() {
		return "flags.dat";
	}

	public static byte[] getFlags() {
		return readFile(getFlagFileName());
	}

	public static byte[] readFile(String name) {
		return read(new File(OHActivity.appContext.getFilesDir(), name));
	}

	public static boolean writeFile(String name, byte[] data) {
		return write(new File(OHActivity.appContext.getFilesDir(), name), data);
	}

	/** The folder of the game data: preference "path", by default the files folder. */
	public static File dataDir() {
		return new File(PreferenceManager.getDefaultSharedPreferences(OHActivity.appContext)
				.getString("path", OHActivity.appContext.getFilesDir().getPath()));
	}

	public static SaveInfo[] getSaveInfos() {
		ArrayList<SaveInfo> infos = new ArrayList<SaveInfo>();
		String[] names = OHActivity.appContext.getFilesDir().list();
		if (names != null) {
			// Sorting gives name order, so tkl001.SAV comes before tkl001.SAVF, which comes before
			// tkl002.SAV.
			Arrays.sort(names);
			for (String name : names) {
				Matcher m = saveName.matcher(name);
				if (m.matches()) {
					boolean full = !m.group(2).isEmpty();
					int number = Integer.parseInt(m.group(1));
					infos.add(new SaveInfo(number, full, new File(OHActivity.appContext.getFilesDir(), name).lastModified()));
				}
			}
		}
		return infos.toArray(new SaveInfo[0]);
	}

	public static byte[] readSave(boolean full, int number) {
		return read(saveFile(full, number));
	}

	public static boolean writeSave(boolean full, int number, byte[] data, long timeMs) {
		File file = saveFile(full, number);
		// setLastModified runs only after a successful write; it stamps the file with the given
		// time, which getSaveInfos reports later.
		return write(file, data) && file.setLastModified(timeMs);
	}

	private static File saveFile(boolean full, int number) {
		return new File(OHActivity.appContext.getFilesDir(), String.format("tkl%03d.SAV", number) + (full ? "F" : ""));
	}

	static byte[] read(File file) {
		try {
			// A missing file also throws an IOException, so it gives null like any read error.
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	static boolean write(File file, byte[] data) {
		try {
			Files.write(file.toPath(), data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Tells the update screen, on the main thread, that the update has ended. */
	public static void endDownload() {
		// Posted to the main looper because callers run on worker threads. The type check runs
		// when the post executes, so if another screen is in front by then, nothing is told.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (OHActivity.currentActivity instanceof main) {
				((main) OHActivity.currentActivity).endDownload();
			}
		});
	}
}
