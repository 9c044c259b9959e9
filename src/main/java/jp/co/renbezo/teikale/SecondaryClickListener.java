package jp.co.renbezo.teikale;

/** The title's privacy-policy link: opens the privacy page. */
final class SecondaryClickListener extends TermsClickListener {
    SecondaryClickListener(final TitleActivity activity) {
        super(activity, TitleActivity.privacyUri);
    }
}
