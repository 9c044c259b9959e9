/*
 * Tests the title screen: its buttons with their frame bitmaps and touch handling, the dispatch
 * done by StartRunnable, the links and banner, the settings read from preferences, the players
 * kept in SaveData.players, and the offer of an update when images are broken. Most tests install
 * the stub game data first through title(), which keeps the controller so a test can drive pause,
 * resume, stop and destroy. Time moves only with the paused main looper, so delayed posts such as
 * the 200 ms action run only when waitFor reaches them.
 */
package jp.co.renbezo.teikale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.util.DataSource;

import jp.co.alnovio.common.AppTest;
import jp.co.alnovio.common.SaveData;

public class TitleActivityTest extends AppTest {
    /**
     * Kept by title() so that a test can step the activity's lifecycle.
     */
    private ActivityController<TitleActivity> controller;

    private TitleActivity title() throws Exception {
        installGameData();
        controller = Robolectric.buildActivity(TitleActivity.class).setup();
        return controller.get();
    }

    private static Bitmap frame(ImageView view) {
        // Each button view must hold a BitmapDrawable; tests compare its bitmap by identity with
        // buttonBitmaps[button][frame].
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private boolean playing(int channel, String name) {
        // True only when the channel has a player whose source is the named file in the data
        // folder; the tests use channel 0 for music, 1 for the button sound and 2 for the voice.
        return SaveData.players[channel] != null && shadowOf(SaveData.players[channel]).getDataSource()
                .equals(DataSource.toDataSource(new File(app.getFilesDir(), name).getPath()));
    }

    private static void touch(TitleActivity title, int button, int action, float x) {
        // One event at (x, 1) in the view's own coordinates; an x of 5000 lands outside the
        // button.
        title.buttonViews[button].dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
    }

    private static void waitFor(long ms) {
        // Runs every main-looper task that falls due within ms, moving the looper's clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void opensWithButtonsBannerVersionLinksAndSettings() throws Exception {
        // Written before the title is built, so its onCreate reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sound", false).putInt("talkspeed", 90).commit();
        TitleActivity title = title();
        // Buttons 5 to 7 are not checked; these eight are attached and VISIBLE (0).
        for (int button : new int[] { 0, 1, 2, 3, 4, 8, 9, 10 }) {
            assertNotNull(title.buttonViews[button].getParent());
            assertEquals(0, title.buttonViews[button].getVisibility());
        }
        // Button 1 shows frame 2 while the prologue has not been played, and frame 0 once it has.
        assertSame(title.buttonBitmaps[1][2], frame(title.buttonViews[1]));
        assertEquals("ver.1.0", ((TextView) title.findViewById(100)).getText().toString());
        assertEquals(TitleActivity.bannerUrl, shadowOf(title.bannerView).getLastLoadedUrl());
        // The width is 420 times SaveData.scale, truncated; a scale of 1.5, for example, would
        // give w=630.
        assertTrue(TitleActivity.bannerUrl.endsWith("w=" + (int) (420 * SaveData.scale)));
        assertFalse(AdvRun.soundEnabled);
        assertEquals(90, AdvRun.talkSpeed);
        // With the game data present, no dialog shows at start.
        assertNull(shadowOf(title).getLastShownDialogId());
        title.findViewById(101).performClick();
        assertEquals(TitleActivity.termsUri, nextStarted().getData());
        title.findViewById(102).performClick();
        assertEquals(TitleActivity.privacyUri, nextStarted().getData());
    }

    @Test
    public void chapterButtonUnlocksAfterThePrologue() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prologue", true).commit();
        TitleActivity title = title();
        assertSame(title.buttonBitmaps[1][0], frame(title.buttonViews[1]));
        // Sets selectedIndex and runs the runnable directly, skipping the touch and the 200 ms
        // delay.
        title.selectedIndex = 1;
        new StartRunnable(title).run();
        assertEquals(109003, shownDialog(title));
        press(AlertDialog.BUTTON_POSITIVE);
        // 109003's yes starts main in mode 1 and finishes the title.
        assertEquals(1, nextStarted().getIntExtra("mode", 0));
        assertTrue(title.isFinishing());
    }

    @Test
    public void releasePlaysTheSoundThenActsAndOkGivesInputBack() throws Exception {
        TitleActivity title = title();
        // A press shows frame 1; the release plays stse.ogg on channel 1, turns input off and
        // posts the action.
        touch(title, 2, MotionEvent.ACTION_DOWN, 1);
        assertSame(title.buttonBitmaps[2][1], frame(title.buttonViews[2]));
        touch(title, 2, MotionEvent.ACTION_UP, 1);
        assertTrue(playing(1, "stse.ogg"));
        assertFalse(title.inputEnabled);
        // After 200 ms the action shows 105005; its OK turns input back on and returns the button
        // to frame 0.
        waitFor(200);
        assertEquals(105005, shownDialog(title));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(title.inputEnabled);
        assertSame(title.buttonBitmaps[2][0], frame(title.buttonViews[2]));
    }

    @Test
    public void dragOutsideCancelsTheTap() throws Exception {
        TitleActivity title = title();
        touch(title, 2, MotionEvent.ACTION_DOWN, 1);
        // Moving outside drops the button back to frame 0, and a release there posts nothing, so
        // input stays on and no dialog shows.
        touch(title, 2, MotionEvent.ACTION_MOVE, 5000);
        assertSame(title.buttonBitmaps[2][0], frame(title.buttonViews[2]));
        touch(title, 2, MotionEvent.ACTION_UP, 5000);
        waitFor(200);
        assertTrue(title.inputEnabled);
        assertNull(shadowOf(title).getLastShownDialogId());
    }

    @Test
    public void lockedChapterButtonStaysLocked() throws Exception {
        TitleActivity title = title();
        touch(title, 1, MotionEvent.ACTION_DOWN, 1);
        touch(title, 1, MotionEvent.ACTION_UP, 1);
        waitFor(200);
        assertEquals(109004, shownDialog(title));
        press(AlertDialog.BUTTON_POSITIVE);
        // After the locked dialog the button returns to its locked frame 2, not frame 0.
        assertSame(title.buttonBitmaps[1][2], frame(title.buttonViews[1]));
    }

    @Test
    public void eachButtonDoesItsJob() throws Exception {
        TitleActivity title = title();
        // Pairs of button index and the dialog it must show.
        int[][] dialogs = { { 2, 105005 }, { 3, 300000 }, { 4, 300000 }, { 8, 105004 } };
        for (int[] button : dialogs) {
            title.selectedIndex = button[0];
            new StartRunnable(title).run();
            assertEquals(button[1], shownDialog(title));
        }
        // The latest dialog is button 8's 105004, whose OK opens the contact URI and gives input
        // back.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(TitleActivity.contactUri, nextStarted().getData());
        assertTrue(title.inputEnabled);
        title.selectedIndex = 9;
        new StartRunnable(title).run();
        assertEquals(TitleActivity.siteUri, nextStarted().getData());
        title.selectedIndex = 10;
        new StartRunnable(title).run();
        assertEquals(TitleActivity.tweetUri, nextStarted().getData());
        title.selectedIndex = 0;
        new StartRunnable(title).run();
        // Button 0 starts the update check in mode 1; the pause and resume that follow make the
        // title start main in mode 2 and finish.
        assertEquals(1, nextStarted().getIntExtra("mode", 0));
        controller.pause().resume();
        assertEquals(2, nextStarted().getIntExtra("mode", 0));
        assertTrue(title.isFinishing());
    }

    @Test
    public void menuKeyOpensOptionAndBackKeyLeaves() throws Exception {
        TitleActivity title = title();
        // A full MENU press opens Option, and a BACK key-up on its own finishes the title.
        title.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        title.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(Option.class.getName(), nextStarted().getComponent().getClassName());
        title.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(title.isFinishing());
    }

    @Test
    public void resumePlaysMusicAndAnUnlockedVoicePauseStopsThem() throws Exception {
        installGameData();
        // A flags.dat whose first flag is 1 unlocks the title voice, so v00_001.ogg plays on
        // channel 2 next to the looping music.
        java.nio.file.Files.write(new File(app.getFilesDir(), "flags.dat").toPath(), new byte[] { 1 });
        controller = Robolectric.buildActivity(TitleActivity.class).setup();
        TitleActivity title = controller.get();
        assertTrue(playing(0, "bgm01.ogg") && SaveData.players[0].isLooping());
        assertTrue(playing(2, "v00_001.ogg"));
        // While the title is resumed the banner reloads itself: 300000 ms later its URL is
        // bannerUrl again.
        title.bannerView.loadUrl("about:blank");
        waitFor(300000);
        assertEquals(TitleActivity.bannerUrl, shadowOf(title.bannerView).getLastLoadedUrl());
        // Pause frees the voice player and stops the reload, so about:blank stays loaded.
        controller.pause();
        assertNull(SaveData.players[2]);
        title.bannerView.loadUrl("about:blank");
        waitFor(300000);
        assertEquals("about:blank", shadowOf(title.bannerView).getLastLoadedUrl());
        controller.stop().destroy();
        // Destroy releases the button views.
        assertNull(title.buttonViews);
    }

    @Test
    public void musicAndVoiceOffPlayNothing() throws Exception {
        // With music and voice off, channels 0 and 2 stay empty even though the voice is unlocked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("music", false).putBoolean("voice", false).commit();
        installGameData();
        java.nio.file.Files.write(new File(app.getFilesDir(), "flags.dat").toPath(), new byte[] { 1 });
        Robolectric.buildActivity(TitleActivity.class).setup();
        assertNull(SaveData.players[0]);
        assertNull(SaveData.players[2]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void missingImagesHideTheirViewsAndTheBackgroundOffersTheUpdateCheck() throws Exception {
        // NATIVE graphics makes bitmaps really decode, so these one-byte files fail: a broken
        // image hides its view, and the broken background makes the title offer the update check.
        for (String name : new String[] { "stmcp.png", "stmbt001.png", "stmbt009.png" }) {
            java.nio.file.Files.write(new File(app.getFilesDir(), name).toPath(), new byte[] { 1 });
        }
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        // 4 is View.INVISIBLE.
        assertEquals(4, title.buttonViews[8].getVisibility());
        assertEquals(109002, shownDialog(title));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent intent = nextStarted();
        assertEquals(main.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("mode", 0));
        assertTrue(title.isFinishing());
    }
}
