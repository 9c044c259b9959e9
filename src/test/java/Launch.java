/*
 * Boots the app through its launcher intent under Robolectric and renders the first screen to a
 * PNG. The stub server must be up before the activity starts, and it is stopped in finally even
 * when setup or drawing throws.
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.StubServer;

/**
 * Starts the app as Android would, under Robolectric as its host: the stub server, media for
 * MediaPlayer, then the launcher intent's activity on a landscape screen. Writes what the screen
 * shows to target/screen.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        StubServer server = new StubServer(new File("stubs/gamedata"));
        try {
            // Every data source gets a default MediaInfo; without one, ShadowMediaPlayer rejects
            // the app's setDataSource calls.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The start activity is read from the manifest's launcher entry rather than named
            // here, so the test always opens whatever the package declares as its entry point.
            Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, so the decor view is
            // laid out at the 1280x720 landscape size from @Config before it is measured and
            // drawn.
            View screen = Robolectric.buildActivity(start, intent).setup().get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // The quality argument of 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
