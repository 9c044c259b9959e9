/*
 * Intercepts every navigation inside the title's banner WebView and forwards the requested URL to
 * an ACTION_VIEW activity instead.
 */
package jp.co.renbezo.teikale;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The banner's client: a tapped link opens in the browser, not in the banner. */
final class TitleWebClient extends WebViewClient {
    private final TitleActivity activity;

    TitleWebClient(final TitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        // Returning true tells the WebView the load is handled, so the banner itself never
        // navigates away from its page.
        return true;
    }
}
