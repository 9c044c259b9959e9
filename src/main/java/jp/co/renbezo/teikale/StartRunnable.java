/*
 * Dispatches the title's chosen button by reading TitleActivity.selectedIndex, then either starts
 * an activity or shows a numbered dialog through showDialog. Indices 5 to 7, and any other value,
 * match no case and do nothing.
 */
package jp.co.renbezo.teikale;

import android.content.Intent;

/** Acts on the title's released button (selectedIndex), 200 ms after the release. */
final class StartRunnable implements Runnable {
    private final TitleActivity title;

    StartRunnable(final TitleActivity title) {
        this.title = title;
    }

    @Override
    public void run() {
        switch (title.selectedIndex) {
            case 0:
                // The update check first; back on the title, onResume opens the game.
                title.pendingMainLaunch = true;
                title.startActivity(new Intent(title.getApplicationContext(), main.class).putExtra("mode", 1));
                break;
            case 1:
                // The chapter button's dialog depends on prologueDone: 109003 once the prologue
                // has been played, 109004 before that.
                title.showDialog(title.prologueDone ? 109003 : 109004);
                break;
            case 2:
                title.showDialog(105005);
                break;
            case 3:
            case 4:
                // Neither the gallery nor the music screen is part of this code.
                title.showDialog(300000);
                break;
            case 8:
                title.showDialog(105004);
                break;
            case 9:
                // The site and tweet buttons hand their URIs to whatever activity handles
                // ACTION_VIEW, so they leave the app.
                title.startActivity(new Intent(Intent.ACTION_VIEW, TitleActivity.siteUri));
                break;
            case 10:
                title.startActivity(new Intent(Intent.ACTION_VIEW, TitleActivity.tweetUri));
                break;
        }
    }
}
