/*
 * Reuses the terms link's handler, pointed at TitleActivity.privacyUri instead of termsUri.
 */
package jp.co.renbezo.teikale;

/** The title's privacy-policy link: opens the privacy page. */
final class PrivacyClickListener extends TermsClickListener {
    PrivacyClickListener(final TitleActivity activity) {
        super(activity, TitleActivity.privacyUri);
    }
}
