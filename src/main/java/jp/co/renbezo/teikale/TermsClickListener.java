/*
 * Click handler that opens one fixed URI with ACTION_VIEW through the title activity. The
 * one-argument constructor targets termsUri, and subclasses pass their own URI through the
 * two-argument one.
 */
package jp.co.renbezo.teikale;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** The title's terms link: opens the terms page. */
class TermsClickListener implements View.OnClickListener {
    private final TitleActivity activity;
    private final Uri uri;

    TermsClickListener(final TitleActivity activity) {
        this(activity, TitleActivity.termsUri);
    }

    TermsClickListener(final TitleActivity activity, final Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onClick(final View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
