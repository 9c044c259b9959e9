/*
 * Game activity whose behaviour comes from the "mode" int extra, which is 0 when absent. Mode 1
 * shows an update message and starts DownloadService, while any other mode only shows its number.
 * endDownload closes the screen once the update has ended.
 */
package jp.co.renbezo.teikale;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import jp.co.alnovio.common.DownloadService;
import jp.co.alnovio.common.OHActivity;

/**
 * The game screen. Mode 1 (the "mode" extra) is the update check. The game engine behind every
 * other mode is not part of this code: this stand-in only shows the mode.
 */
public class main extends OHActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView text = new TextView(this);
        setContentView(text);
        final int mode = getIntent().getIntExtra("mode", 0);
        if (mode == 1) {
            text.setText("ゲームデータの更新を確認しています。");
            startService(new Intent(this, DownloadService.class));
        } else {
            text.setText("ゲーム (mode " + mode + ")");
        }
    }

    /** The update has ended: back to the screen below, or to the title when there is none. */
    public void endDownload() {
        // isTaskRoot is true when no activity of this task sits below this one, as after the title
        // finished itself on starting the update, so the title is reopened before this screen
        // finishes.
        if (isTaskRoot()) {
            startActivity(new Intent(this, TitleActivity.class));
        }
        finish();
    }
}
