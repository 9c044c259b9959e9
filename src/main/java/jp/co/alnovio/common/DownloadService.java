/*
 * Runs the game-data update as an Android service. onStartCommand counts requests and starts a
 * DownloadThread only when none is alive, so requests made during a run share it. The steps below
 * work on this instance. Each step returns false after recording the failing step in state, which
 * sendResult can then report as a code. AppCommon.newItems is rebuilt here, while oldItems keeps
 * the previous list until removeOldFiles compares the two.
 */
package jp.co.alnovio.common;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import jp.co.renbezo.teikale.DownloadItem;

/**
 * The update check: each start counts a request and runs one DownloadThread, which calls the
 * steps below. A failing step sets state and returns false.
 */
public class DownloadService extends Service {
	static final String serverUrl = "https://gamedata.host.example/teikale/";
	static int flags;
	/**
	 * Stays READ_LIST until something fails; fetch and the steps overwrite it with the failing
	 * step's value.
	 */
	DownloadState state = DownloadState.READ_LIST;
	/**
	 * Raised on each start request; this class never lowers it.
	 */
	int pendingCount;
	long lastUpdateTime;
	DownloadThread thread;
	private DownloadItem[] oldItems = new DownloadItem[0];
	private ArrayList<DownloadItem> updates;

	static void log(String message) {
		OHActivity.log("download", message);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		OHActivity.appContext = getApplicationContext();
		// Reads the saved list only for its timestamp; the items go into a list that is thrown
		// away.
		lastUpdateTime = init.readList(new ArrayList<DownloadItem>());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		pendingCount++;
		// A start while the thread runs only raises pendingCount. A finished thread is replaced by
		// a new one.
		if (thread == null || !thread.isAlive()) {
			(thread = new DownloadThread(this)).start();
		}
		// The system does not restart the service after killing it, so an update cut short waits
		// for the next start.
		return START_NOT_STICKY;
	}

	/** Tells the user of an error code. */
	void sendResult(final int code) {
		log("result=" + code);
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(),
				"ゲームデータの更新に失敗しました。(" + code + ")", Toast.LENGTH_LONG).show());
	}

	boolean downloadDatList() {
		// Keeps the current list as the old one before clearing it, so removeOldFiles can see
		// which files dropped out. The dat list then becomes the first list appended.
		oldItems = AppCommon.newItems;
		AppCommon.newItems = new DownloadItem[0];
		return downloadList("dat.lst");
	}

	boolean downloadAllList() {
		// Stamped before the fetch, so the timestamp moves even when all.lst fails.
		AppCommon.listTimestamp = System.currentTimeMillis();
		return downloadList("all.lst");
	}

	/** Adds the server's list to AppCommon.newItems. */
	private boolean downloadList(String name) {
		byte[] data = fetch(name);
		if (data == null) {
			// A list whose body failed to read is recorded as LOAD_LIST. A connect failure keeps
			// NET_CONNECT and memory shortage keeps MEM_LESS.
			if (state == DownloadState.DOWNLOAD) {
				state = DownloadState.LOAD_LIST;
			}
			return false;
		}
		// Appends to what is already there, so after dat.lst and all.lst, newItems holds both
		// lists in that order, duplicates included.
		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>(Arrays.asList(AppCommon.newItems));
		try {
			for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
				if (!line.isEmpty()) {
					// A bad line, such as one with fewer than three tab fields or a non-numeric
					// size, drops the whole list; newItems keeps its earlier contents.
					items.add(DownloadItem.parse(line));
				}
			}
		} catch (RuntimeException e) {
			state = DownloadState.LOAD_LIST;
			return false;
		}
		AppCommon.newItems = items.toArray(new DownloadItem[0]);
		return true;
	}

	/** Deletes the files that the old list held and the new one does not; never a save file. */
	void removeOldFiles() {
		HashSet<String> names = new HashSet<String>();
		for (DownloadItem item : AppCommon.newItems) {
			names.add(item.name);
		}
		File dir = AppCommon.dataDir();
		for (DownloadItem item : oldItems) {
			// Deletes only names that are missing from the new list. The pattern check keeps save
			// files even if an old list named one.
			if (!names.contains(item.name) && !AppCommon.saveName.matcher(item.name).matches()) {
				new File(dir, item.name).delete();
			}
		}
	}

	/** Picks the items whose file is missing or has another size. */
	void updateFileList() {
		updates = new ArrayList<DownloadItem>();
		File dir = AppCommon.dataDir();
		for (DownloadItem item : AppCommon.newItems) {
			File file = new File(dir, item.name);
			// Only the length is compared, not the MD5. Example: for an item of size 2048, a
			// 2048-byte file is skipped, while a missing or 1000-byte file is queued.
			if (!file.isFile() || file.length() != item.size) {
				updates.add(item);
			}
		}
	}

	/** Fetches the picked items into the data folder and checks each one's MD5. */
	boolean downloadFiles() {
		// updates survives a failed run, so a retry fetches the same picks without rescanning. It
		// is cleared only after every file is written.
		if (updates == null) {
			updateFileList();
		}
		File dir = AppCommon.dataDir();
		dir.mkdirs();
		long size = 0;
		for (DownloadItem item : updates) {
			size += item.size;
		}
		// Checks the sum of all picked sizes before fetching anything; for example, three 10 MB
		// files need 30 MB free.
		if (dir.getUsableSpace() < size) {
			state = DownloadState.DISK_LESS;
			return false;
		}
		// Stops at the first failing item. Files written before it stay, and the next scan skips
		// them because their size now matches.
		for (DownloadItem item : updates) {
			byte[] data = fetch(item.name);
			if (data == null) {
				return false;
			}
			if (data.length != item.size) {
				state = DownloadState.DOWNLOAD;
				return false;
			}
			// md5 gives 32 lowercase hex digits and equals is case-sensitive, so the list must
			// carry the digest in that form.
			if (!item.md5.equals(md5(data))) {
				state = DownloadState.VERIFY;
				return false;
			}
			if (!AppCommon.write(new File(dir, item.name), data)) {
				state = DownloadState.SAVE_FILE;
				return false;
			}
		}
		updates = null;
		return true;
	}

	private byte[] fetch(String name) {
		HttpURLConnection con;
		try {
			con = (HttpURLConnection) new URL(serverUrl + name).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			// The request is made here, so connect errors land in NET_CONNECT. An HTTP error
			// status makes getInputStream throw below, which ends as DOWNLOAD.
			con.getResponseCode();
		} catch (IOException e) {
			state = DownloadState.NET_CONNECT;
			return null;
		}
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			state = DownloadState.DOWNLOAD;
			return null;
		} catch (OutOfMemoryError e) {
			state = DownloadState.MEM_LESS;
			return null;
		} finally {
			// Runs on every path once the connection is open, including the error returns.
			con.disconnect();
		}
	}

	private static String md5(byte[] data) {
		try {
			// %032x pads with leading zeros; without the padding, a digest starting with byte 0x00
			// would print fewer than 32 digits.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
