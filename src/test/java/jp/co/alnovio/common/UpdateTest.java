/*
 * Tests the game-data update that DownloadService runs against a temporary copy of stubs/gamedata,
 * so a test may change or delete served files without touching the originals. Each update runs the
 * service's thread to its end, after which the data folder is compared byte for byte with what is
 * served. The cases are a full update from the title, a second update within the hour, an update
 * from an old list, and the error codes.
 */
package jp.co.alnovio.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import jp.co.renbezo.teikale.DownloadItem;
import jp.co.renbezo.teikale.TitleActivity;
import jp.co.renbezo.teikale.main;
import stub.StubServer;

public class UpdateTest extends AppTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();
	private File served;

	@Before
	public void serveACopyOfTheGameData() throws Exception {
		served = temporary.newFolder();
		for (File file : new File("stubs/gamedata").listFiles()) {
			Files.copy(file.toPath(), new File(served, file.getName()).toPath());
		}
		// Stored in the inherited field so that AppTest's @After stops it.
		server = new StubServer(served);
	}

	/** Runs the update as the host runs the service that main starts. */
	private void update(Intent intent) throws Exception {
		// The service works on its own thread, so the test joins it for up to 30 s and then idles
		// the looper to run what it posted back.
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		service.thread.join(30000);
		idle();
	}

	private void assertSameFiles() throws Exception {
		for (File file : served.listFiles()) {
			// Only served files are compared, so extra local files such as list.dat don't count.
			assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(app.getFilesDir(), file.getName()).toPath()));
		}
	}

	@Test
	public void updateFromTheTitleBringsTheGameDataAndTheBackground() throws Exception {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		// With no game data installed, the title offers the update check as 109002.
		assertEquals(109002, shownDialog(title));
		press(AlertDialog.BUTTON_POSITIVE);
		main screen = Robolectric.buildActivity(main.class, nextStarted()).setup().get();
		update(shadowOf(app).getNextStartedService());
		assertSameFiles();
		// readList gives a positive count once the update has written its list.
		assertTrue(init.readList(new ArrayList<DownloadItem>()) > 0);
		assertTrue(screen.isFinishing());
		// Finishing main reopened the title; with the data now present, it shows no dialog.
		title = Robolectric.buildActivity(TitleActivity.class, nextStarted()).setup().get();
		assertNull(shadowOf(title).getLastShownDialogId());
	}

	@Test
	public void updateWithinTheHourFetchesOnlyWhatIsMissing() throws Exception {
		update(null);
		File kept = new File(app.getFilesDir(), "bgm01.ogg");
		// A marker time: had the second update fetched bgm01.ogg again, this time would have
		// changed.
		kept.setLastModified(1000L);
		new File(app.getFilesDir(), "stse.ogg").delete();
		// The second run brings back only the deleted stse.ogg.
		update(null);
		assertSameFiles();
		assertEquals(1000L, kept.lastModified());
	}

	@Test
	public void updateOfAnOldListFetchesChangedFilesAndRemovesOldOnes() throws Exception {
		update(null);
		Files.write(new File(served, "bgm01.ogg").toPath(), "changed".getBytes());
		new File(served, "v01_001.ogg").delete();
		// A list time of 1 ms makes the saved list old, so the next update compares it with the
		// server: changed bgm01.ogg is fetched again and v01_001.ogg, no longer served, is
		// removed.
		AppCommon.listTimestamp = 1L;
		init.writeList(true);
		update(null);
		assertSameFiles();
		assertFalse(new File(app.getFilesDir(), "v01_001.ogg").exists());
	}

	@Test
	public void errorsBecomeTheirCodes() throws Exception {
		// A fresh list whose stse.ogg entry has the right size but a digest the served file does
		// not have makes the download fail its check: the toast carries -20007 and the file is not
		// kept.
		AppCommon.newItems = new DownloadItem[] { new DownloadItem("stse.ogg", new File(served, "stse.ogg").length(), "00000000000000000000000000000000") };
		AppCommon.listTimestamp = System.currentTimeMillis();
		init.writeList(true);
		update(null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("-20007"));
		assertFalse(new File(app.getFilesDir(), "stse.ogg").exists());
		// With no list and no server the update cannot reach the data, giving -20004; the field is
		// cleared so @After skips it.
		new File(app.getFilesDir(), "list.dat").delete();
		server.stop();
		server = null;
		update(null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("-20004"));
	}
}
