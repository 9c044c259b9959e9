/*
 * Tests the settings screens Option, FileAdmin and FaChgPath. They cover the Option rows and the
 * preferences they save, the four FileAdmin rows, the switch of storage location, and backup and
 * restore against the stub server with and without a purchase. Each test builds fresh activities
 * and checks results by the id of the last dialog shown.
 */
package jp.co.alnovio.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

import billing.Purchases;
import jp.co.renbezo.teikale.AdvRun;
import jp.co.renbezo.teikale.Option;
import jp.co.renbezo.teikale.TitleActivity;
import jp.co.renbezo.teikale.main;

public class FileAdminTest extends AppTest {
	private FileAdmin fileAdmin() {
		return Robolectric.buildActivity(FileAdmin.class).setup().get();
	}

	/** Taps the row, says yes to its question and gives the dialog that then shows. */
	private static int confirm(FileAdmin admin, int row) {
		// Assumes the row's first dialog is an alert with a positive button; the extra idle lets
		// the reply that the yes set off be handled before the dialog id is read.
		tap(admin, row);
		press(AlertDialog.BUTTON_POSITIVE);
		idle();
		return shownDialog(admin);
	}

	private File file(String name) {
		return new File(app.getFilesDir(), name);
	}

	@Test
	public void optionShowsChangesAndSavesEachSetting() throws Exception {
		installGameData();
		// Statics are set directly so the rows start from a known state: BGM on and talk speed 60.
		AdvRun.musicEnabled = true;
		AdvRun.talkSpeed = 60;
		Option option = Robolectric.buildActivity(Option.class).setup().get();
		assertEquals("BGM", row(option, 2, android.R.id.text1));
		assertEquals("ON", row(option, 2, android.R.id.text2));
		tap(option, 2);
		assertEquals("OFF", row(option, 2, android.R.id.text2));
		// One tap moves the speed from 60 to 90 and writes it under "talkspeed".
		tap(option, 4);
		assertEquals("90", row(option, 4, android.R.id.text2));
		assertEquals(90, PreferenceManager.getDefaultSharedPreferences(app).getInt("talkspeed", 0));
		// Starting the title reloads settings from preferences, which proves the BGM tap was
		// saved: musicEnabled comes back false, and with music off no player is made on channel 0.
		Robolectric.buildActivity(TitleActivity.class).setup();
		assertFalse(AdvRun.musicEnabled);
		assertNull(SaveData.players[0]);
		tap(option, 7);
		assertEquals(FileAdmin.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void listShowsFourRowsAndTheBackupDate() {
		// The time is stored in seconds; row 2's second line shows it as year, month and day.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("send", 1700000000L).commit();
		FileAdmin admin = fileAdmin();
		assertEquals(4, list(admin).getCount());
		assertEquals("サーバーからのバックアップ読込み", row(admin, 3, android.R.id.text1));
		assertEquals("保存日：2023年11月14日", row(admin, 2, android.R.id.text2));
	}

	@Test
	public void updateCheckConnectsThenOpensMainInMode1() {
		FileAdmin admin = fileAdmin();
		tap(admin, 0);
		// 101008 asks before connecting, and its yes starts main in mode 1 and finishes FileAdmin.
		assertEquals(101008, shownDialog(admin));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent intent = nextStarted();
		assertEquals(main.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("mode", 0));
		assertTrue(admin.isFinishing());
	}

	@Test
	public void storageLocationSwitchesTheDataFolder() {
		tap(fileAdmin(), 1);
		assertEquals(FaChgPath.class.getName(), nextStarted().getComponent().getClassName());
		// The started intent is not replayed; a new FaChgPath is built directly.
		FaChgPath path = Robolectric.buildActivity(FaChgPath.class).setup().get();
		// The ● marks the current location, which is internal storage at first.
		assertEquals("● 内部ストレージ", row(path, 0, android.R.id.text1));
		assertEquals(app.getExternalFilesDir(null).getPath(), row(path, 1, android.R.id.text2));
		tap(path, 1);
		// After the tap, AppCommon.dataDir() follows the choice and the marker moves to row 1.
		assertEquals(app.getExternalFilesDir(null), AppCommon.dataDir());
		assertEquals("● 外部ストレージ", row(path, 1, android.R.id.text1));
	}

	@Test
	public void backupAndRestoreNeedAPurchase() {
		FileAdmin admin = fileAdmin();
		tap(admin, 2);
		// Both rows stop at 170101 while Purchases holds nothing, as reset() leaves it.
		assertEquals(170101, shownDialog(admin));
		tap(admin, 3);
		assertEquals(170101, shownDialog(admin));
	}

	@Test
	public void backupThenRestoreBringsFlagsAndSavesBack() throws Exception {
		server = new stub.StubServer(new File("stubs/gamedata"));
		// Buys item 10100 so that both rows get past the purchase check seen in the test above.
		Purchases.set(10100);
		// Times are in ms; a normal save in slot 1 and a full-version save in slot 2 become
		// tkl001.SAV and tkl002.SAVF.
		AppCommon.writeSave(false, 1, "one".getBytes(), 1600000000000L);
		AppCommon.writeSave(true, 2, "two".getBytes(), 1600000001000L);
		Files.write(file("system.dat").toPath(), "sys".getBytes());
		Files.write(file("flags.dat").toPath(), new byte[] { 0, 1, 0, 1 });
		FileAdmin admin = fileAdmin();
		tap(admin, 2);
		// 170001 asks before the backup; after yes, 170012 reports it done and row 2's date line
		// is refreshed.
		assertEquals(170001, shownDialog(admin));
		press(AlertDialog.BUTTON_POSITIVE);
		idle();
		assertEquals(170012, shownDialog(admin));
		assertTrue(row(admin, 2, android.R.id.text2).startsWith("保存日："));
		// Deleting all four files leaves the restore as the only way they can come back.
		for (String name : new String[] { "tkl001.SAV", "tkl002.SAVF", "system.dat", "flags.dat" }) {
			file(name).delete();
		}
		admin = fileAdmin();
		tap(admin, 3);
		assertEquals(170005, shownDialog(admin));
		press(AlertDialog.BUTTON_POSITIVE);
		idle();
		assertEquals("one", new String(AppCommon.readSave(false, 1)));
		// The restore also sets each save's last-modified time from the time that was sent with
		// it.
		assertEquals(1600000001000L, file("tkl002.SAVF").lastModified());
		assertEquals("sys", new String(AppCommon.readFile("system.dat")));
		// The four sent flags come back padded to 200 entries, with index 3 still 1.
		assertEquals(1, AppCommon.getFlags()[3]);
		assertEquals(200, AppCommon.getFlags().length);
		// A finished restore starts main in mode 1, the update check.
		assertEquals(1, nextStarted().getIntExtra("mode", 0));
	}

	@Test
	public void backupAndRestoreErrorsShowTheirCodes() throws Exception {
		server = new stub.StubServer(new File("stubs/gamedata"));
		Purchases.set(10100);
		FileAdmin admin = fileAdmin();
		// Nothing is kept for device1 yet, so the restore ends with 170014.
		assertEquals(170014, confirm(admin, 3));
		// A kept backup dated time 0 is far older than 30 days, so the server answers "expired"
		// and the app shows 170011.
		server.backups.put("device1", "0\nflags=AA");
		assertEquals(170011, confirm(admin, 3));
		// With no ANDROID_ID the restore shows 170015.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals(170015, confirm(admin, 3));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		// With the server stopped, restore gives 170010 and backup 170004; the field is cleared so
		// AppTest's @After does not stop it twice.
		server.stop();
		server = null;
		assertEquals(170010, confirm(admin, 3));
		assertEquals(170004, confirm(admin, 2));
	}
}
