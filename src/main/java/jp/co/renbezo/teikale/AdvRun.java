/*
 * Static settings and screen state that several screens read and write. Option reads and sets the
 * setting fields by name through reflection, so these names must match its fields table. setImage
 * decodes an image that SaveData.loadFile finds, and shows dialog 109002 on the current screen
 * when the file is in neither place.
 */
package jp.co.renbezo.teikale;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import jp.co.alnovio.common.OHActivity;
import jp.co.alnovio.common.SaveData;

/** The settings and the state that the screens share. */
public final class AdvRun {
    public static int screenId;
    public static int runMode;
    public static boolean voiceEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean talkAuto;
    public static int talkSkip;
    public static int talkSpeed = 60;
    public static int autoSave = 1;

    /** Shows the named image; when it is missing, the current screen offers the update check (109002). */
    public static void setImage(final ImageView view, final String name) {
        final byte[] data = SaveData.loadFile(name);
        if (data == null) {
            OHActivity.currentActivity.showDialog(109002);
            return;
        }
        view.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
    }
}
