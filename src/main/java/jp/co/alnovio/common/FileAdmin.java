/*
 * Presents four file-management entries: update check, data-location change, and server backup
 * save and restore, with the last two open only to purchasers found in onCreate. An upload first
 * gathers system.dat and every save into static caches keyed by file name, holding contents and
 * second-based timestamps, and then starts UploadTask. restoreFlags and writeSaveBytes apply
 * downloaded data to local files. requestServerData performs the HTTP exchange and retries POSTs.
 * Dialog ids map either to confirmation dialogs or to fixed messages, and a positive action result
 * returns to the main activity.
 */
package jp.co.alnovio.common;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

import jp.co.renbezo.teikale.AdvRun;
import jp.co.renbezo.teikale.ListItem;
import jp.co.renbezo.teikale.OHListActivity;
import jp.co.renbezo.teikale.SaveInfo;
import jp.co.renbezo.teikale.main;

public class FileAdmin extends OHListActivity {
	private static final String[] menuTitles = { 
		"更新チェック",
		"データ格納先の変更・確認",
		"サーバーへのバックアップ保存",
		"サーバーからのバックアップ読込み",
	};
	
	/**
	 * Seconds value loaded from the "send" preference in onCreate; copied into each list item and
	 * shown as a date subtitle when non-zero.
	 */
	static long sendTimestamp;
	static SharedPreferences prefs;
	static SparseArray fileNames = null;					//0=system.dat, 1～=save files
	/**
	 * Holds one HashMap as its only element; null means not loaded, because the loaders fill it
	 * only when null.
	 */
	static ArrayList fileData = null;						//map of file name to file data
	static ArrayList fileTimestamps = null;					//map of file name to timestamp (seconds)
	/**
	 * Sum of AppCommon.flagCounts, computed in onCreate; sets the length of the flag array that
	 * restoreFlags writes.
	 */
	static int totalBytes = 0;
	
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("保存日：yyyy年MM月dd日");
	
	private final int requestCodeBase = 10100;
	/**
	 * A purchase index of 0 or more for any of these codes marks the user as a purchaser.
	 */
	private final int[] dialogCodes = {10000, 
									   requestCodeBase, 
									   10200, 
									   10300, 
									   10400, 
									   10500,
									   10600,
	}; //購入
	private boolean isPurchased = false;
	
	@Override
	public final String getMenuItem(int pos, final int level, ListItem item) {
		String title = null;
		switch(level) {
		case 16400:
			title = menuTitles[pos]; 
			break;
		case 16448:
			if (pos==2 && sendTimestamp!=0) {
				title = dateFormat.format(sendTimestamp * 1000L); 
			}
			break;
		}
		return title;
	}
	
	@Override
	public final byte[] getContextMenuItemData(ListItem item) {
		return null;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        // Also caches the preferences in the static field; a missing key gives 0, which hides the
        // date subtitle.
        sendTimestamp = (prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())).getLong("send", 0L);

        totalBytes = 0;
        for (int i = 0; i < AppCommon.flagCounts.length; i++) { totalBytes += AppCommon.flagCounts[i]; }
        //購入
		for (int i = 0; !isPurchased && i<dialogCodes.length; i++) {
			isPurchased = AppCommon.getPurchaseIndex(dialogCodes[i]) >= 0;
		}
        setHeader("ファイル管理"); 
		AppCommon.setTitles(menuTitles);
        refreshList(null); // リストアップ
    } 

	/**
	 * Uses the same URL-safe, no-wrap flags as decodeBase64, so the two round-trip.
	 */
	static String encodeBase64(byte[] data) {
		return new String(Base64.encode(data, Base64.URL_SAFE | Base64.NO_WRAP));
	}

	static byte[] decodeBase64(byte[] data) {
		return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	/**
	 * ファイル名・データ・時刻を集めてサーバーへの送信を開始する。
	 */
	static void startUpload(FileAdmin admin) {
		// Slot 0 is always system.dat and slots 1 onward follow getSaveInfos order: "tkl", a
		// three-digit number and ".SAV", plus F for full saves, e.g. number 7 full gives
		// tkl007.SAVF.
		fileNames = new SparseArray();
		fileNames.put(0, "system.dat");
		SaveInfo[] svec = AppCommon.getSaveInfos();
		for (int i=0; i<svec.length; i++) {
			fileNames.put(i + 1, (String.format("tkl%03d.SAV",svec[i].number)) +(svec[i].full ? "F": ""));
		}
		// Nulling first makes both loaders rebuild from the current saves, since each does nothing
		// while its cache is set.
		fileData = null;
		loadFileCache();
		fileTimestamps = null;
		loadFileTimestamps();
		new UploadTask(admin).execute(new String[] {"svup"});
	}

	static void startSave(FileAdmin admin) {
		new SaveTask(admin).execute(new String[] {"save"});
	}

	/**
	 * 受信したデータからIDリストを設定し、フラグを手元のものと合わせて書き込む。
	 */
	static boolean restoreFlags(byte[] data) {
		// Layout: one count byte n, then n little-endian unsigned shorts as ids, then flag bytes.
		// Example: {2, 5,0, 9,1, ...} gives ids 5 and 265, with flags starting at offset 2*2+1 =
		// 5.
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int count = buffer.get() & 0xff;
			int[] ids = new int[count];
			for (int i = 0; i < count; i++) {
				ids[i] = buffer.getShort() & 0xffff;
			}
			AppCommon.setReceivedIds(ids);
			int offset = (data[0] & 0xff) * 2 + 1;
			byte[] received = new byte[data.length - offset];
			System.arraycopy(data, offset, received, 0, data.length - offset);
			byte[] local = AppCommon.getFlags();
			byte[] merged = new byte[totalBytes];
			// A position becomes 1 when either the local or the received byte is 1 and 0
			// otherwise; received bytes beyond totalBytes are dropped.
			for (int i = 0; i < totalBytes; i++) {
				if (local != null && local.length > i && local[i] == 1) {
					merged[i] = local[i];
				}
				if (received.length > i && received[i] == 1) {
					merged[i] = received[i];
				}
			}
			AppCommon.writeFile(AppCommon.getFlagFileName(), merged);
			return true;
		}
		return false;
	}
    
	/**
	 * system.datと全てのセーブデータを読み込む。
	 */
	static void loadFileCache() {
		// Names match startUpload's; a save that fails to read is stored with a null value rather
		// than skipped.
		if (fileData == null) {
			HashMap<String,byte[]> map = new HashMap<String, byte[]>();
			map.put(
					"system.dat",
					AppCommon.readFile("system.dat")
			);
			SaveInfo[] svec = AppCommon.getSaveInfos();
			for (int i=0; i<svec.length; i++) {
				map.put(
					(String.format("tkl%03d.SAV",svec[i].number)) +(svec[i].full ? "F": ""),
					 fetchSaveBytes(svec[i].number, svec[i].full)
				);
			}
			fileData = new ArrayList();
			fileData.add(map);
		}
	}
	/**
	 * system.datと全てのセーブデータの時刻（秒）を集める。
	 */
	static void loadFileTimestamps() {
		if (fileTimestamps == null) {
			HashMap<String,Long> map = new HashMap<String, Long>();
			map.put(
					"system.dat",
					System.currentTimeMillis()/1000L
			);
			SaveInfo[] svec = AppCommon.getSaveInfos();
			for (int i=0; i<svec.length; i++) {
				map.put(
					(String.format("tkl%03d.SAV",svec[i].number)) +(svec[i].full ? "F": ""),
					 svec[i].time/1000L
				);
			}
			fileTimestamps = new ArrayList();
			fileTimestamps.add(map);
		}
	}

	/**
	 * ファイル名（末尾Fはフル版）と番号からセーブデータを書き込む。時刻は秒で受け取る。
	 */
	static boolean writeSaveBytes(String fileName, long time, byte[] data) {
		try {
			// Characters 3 to 5 give the number and a trailing F marks a full save, e.g.
			// tkl012.SAVF gives 12, full; the time goes back to milliseconds, and any exception
			// yields false.
			if (!AppCommon.writeSave(fileName.endsWith("F"), Integer.parseInt(fileName.substring(3, 6)), data, 1000L * time)) {
				return false;
			}
		} catch (Exception e) { return false; }
		return true;
	}
	
	private static byte[] fetchSaveBytes(int number,boolean full) {
		byte[] ret = null;
		try {
			// Any exception from readSave is swallowed and leaves null.
			ret = AppCommon.readSave(full, number);
		} catch (Exception e) { ; }
		return ret;
	}
	
	/**
	 * サーバーからデータを取得する。
	 * @param parm
	 * @param isPost
	 * @return
	 */
	static byte[] requestServerData(String parm, boolean isPost) {
		try {
			URL url0 = null;
			// POST sends parm in the body; GET appends it to the query string.
			if (isPost) {
				url0 = new URL("https://savedata-backups.host.example/getdata.php?");
			} else {
				url0 = new URL("https://savedata-backups.host.example/getdata.php?"+parm);
			}
			// POST gets up to 16 attempts and GET one; a non-200 status, a Content-Length of zero
			// or less, or an exception moves on, and null follows the last attempt.
			int loopmax = isPost ? 16 : 1;
			for (int loop=0; loop<loopmax; loop++) {
				try {
					HttpURLConnection con = (HttpURLConnection)url0.openConnection();
					con.setConnectTimeout(30000);
					con.setReadTimeout(30000);
					if (isPost) {
						con.setRequestMethod("POST");
						con.setDoOutput(true);
					} else {
						con.setRequestMethod("GET");
						con.setDoOutput(false);
					}
					con.setDoInput(true);
					
					if (isPost) {
						PrintStream ps = new PrintStream(con.getOutputStream());
						ps.print(parm); 
						ps.close();
					}
					int histat = con.getResponseCode();
					int len = con.getContentLength();
					// The length must be positive because the body is read into an array of
					// exactly that size.
					if (histat == 200 && len >0) {
						
						byte[] bytes = new byte[len]; int read = 0;
						InputStream is = con.getInputStream();
				    	DataInputStream dis = new DataInputStream(is);
						// Loops because a single read may return fewer bytes than requested.
						while (read < len) { read+= dis.read(bytes, read, len-read); }
					    
						dis.close();
						con.disconnect();
						
						return bytes;
					} else {
						con.disconnect();
					}
				} catch (SSLProtocolException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		} catch ( MalformedURLException e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 成否フラグを受け取り、成功ならmainへ戻る。
	 */
	@Override
	protected final void onActionResult(int b) {
		super.onActionResult(b);
		// Only a positive result resets AdvRun.runMode, opens main with mode 1 and closes this
		// screen.
		if (b > 0) {
			AdvRun.runMode = 0; 
		    Intent intent = new Intent(getApplicationContext(), main.class);
		    intent.putExtra("mode", 1);
		    startActivity(intent);
		    finish();
		}
	}
    
	@Override
	protected final void buildMenuItem(int level, List vec) {
		// The item count comes from AppCommon.menuNames[0], so it must not exceed the four
		// menuTitles.
		final int aMenuNameLen = AppCommon.menuNames[0].length;
		for (int i = 0; i < aMenuNameLen ; i++) {
			ListItem item = new ListItem();
			item.icon = null;
			item.title = menuTitles[i];
			item.level = 2; 
			item.id = i;
			item.time = sendTimestamp;
			vec.add(item);
		}
	}
	
	@Override
	public final void onMenuDetail(int level, final int index, ListItem item) {
		// Positions follow menuTitles: 0 starts action 6, 1 opens FaChgPath, and 2 and 3 show the
		// backup confirmations, or the purchaser-only message when no purchase was found.
		switch (index) {
			case 0: 
				startAction(6);
				break;
			case 1: 
				startActivity(new Intent(getApplicationContext(), FaChgPath.class)); 
				break;
			case 2:
				if (!isPurchased) { showDialog(170101); } //購入
				else {
					showDialog(170001);
				}
				break;
			case 3:
				if (!isPurchased) { showDialog(170101); } //購入
				else {
					showDialog(170005);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		String msg = null;
		// Confirmation ids return their dialog directly; the others set a message shown in an
		// OK-only MessageDialog, and unknown ids fall through to the superclass.
		switch (id) {
		case 100:
			msg = "サーバーに接続できませんでした。";
			break;
		case 101008:
			return new ConnectDialog(this, 
					"サーバに接続し、ゲームデータの更新をチェックします。ゲームはダウンロードし終えるまでは出来なくなります。チェックし、ダウンロードしますか。", "接続", "取消"
			).create(this, false);
		
		case 170001:
			return new SendConfirmDialog(this, 
					"セーブデータをサーバへ転送します。\nよろしいですか？\n※データの保存期間は30日となります。", "接続", "取消"
			).create(this, false);
		case 170002:
			msg = "セーブデータの送信準備しています。\n画面を消さずにお待ち下さい。";
			break;
		case 170003:
			msg = "セーブデータを送信しています。\n画面を消さずにお待ち下さい。";
			break;
		case 170004:
			msg = "サーバへのバックアップ保存に失敗しました。";
			break;
		case 170005:
			return new LoadConfirmDialog(this, 
					"サーバからセーブデータを読み込みます。\n上書きされますがよろしいですか？", "接続", "取消"
			).create(this, false);
		case 170006:
			msg = "セーブデータの受信準備しています。\n画面を消さずにお待ち下さい。";
			break;
		case 170007:
			msg = "ゲームデータの更新を確認しています。\n画面を消さずにお待ち下さい。";
			break;
		case 170008:
			msg = "ゲームデータをダウンロードしています。\n画面を消さずにお待ち下さい。";
			break;
		case 170009:
			msg = "セーブデータを受信しています。\n画面を消さずにお待ち下さい。";
			break;
		case 170010:
			msg = "サーバからのバックアップ読込みに失敗しました。";
			break;
		case 170011:
			msg = "バックアップの保存期間の30日を過ぎたので読み込みできません。";
			break;
		case 170012:
			msg = "保存できました。";
			break;
		case 170013:
			msg = "取り消しました。";
			break;
		case 170014:
			msg = "データが見つかりません。";
			break;
		case 170015:
			msg = "ユーザ情報が取得できませんでした。";
			break;
		case 170016:
			msg = "原因不明のエラーが出ました。";
			break;
		case 170101:
			msg = "シナリオ購入者専用の機能となります。";
			break;
		default:
			break;
		}
		if (msg != null) {
			return new MessageDialog(this).create(this, msg, "OK", null, false);
		}
		return super.onCreateDialog(id);
	}

    @Override
    public void onDestroy() { 
        super.onDestroy(); 
    } 
    
    @Override
    public void onPause() { 
        super.onPause(); 
        // Any pause that is not already finishing closes the activity, so leaving this screen
        // always ends it.
        if (isFinishing()) { 
        } else { 
            finish(); 
        } 
    } 
    
    @Override
    public void onResume() { 
        super.onResume(); 
    } 
    
    @Override
    public void onStart() { 
        super.onStart(); 
    } 
    
    @Override
    public void onStop() { 
        super.onStop(); 
    }
}
