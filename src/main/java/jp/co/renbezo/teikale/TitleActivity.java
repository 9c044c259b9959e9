/*
 * Builds and runs the title screen: onCreate reads saved preferences into AdvRun's static
 * settings, scales every position by SaveData.scale against a 1280-wide reference, and lays out
 * image buttons loaded from files, a web banner, a version label and two tappable text labels.
 * Touches go through onTouch, which tracks the pressed button in selectedIndex and swaps its
 * frames. On a clean release it disables input and hands off to StartRunnable after a short delay,
 * and inputEnabled is set again by onResume or onDialogResult. onResume restarts music, plays a
 * random unlocked voice and starts the banner refresh loop in run(), which onPause stops.
 */
package jp.co.renbezo.teikale;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import jp.co.alnovio.common.OHActivity;
import jp.co.alnovio.common.SaveData;
import jp.co.alnovio.common.VoiceEntry;

public class TitleActivity extends OHActivity implements android.view.View.OnTouchListener, Runnable
{
    /**
     * Gates both touch handling and the back key; cleared when a tap is accepted and set again in
     * onResume and onDialogResult, so one tap starts at most one action until then.
     */
    boolean inputEnabled;
    private ImageView backgroundView;
    /**
     * 1 once the finger has left the pressed button during the current touch, so the release
     * cancels instead of acting; 0 otherwise.
     */
    private int dragState;
    WebView bannerView;
    /**
     * Bounds of the pressed button in its parent's coordinates, captured on ACTION_DOWN and
     * checked on each ACTION_MOVE.
     */
    private float hitTop;
    private float hitBottom;
    private float hitLeft;
    private float hitRight;
    private final int defaultIndex = 0;
    private final int altIndex = 1;
    private final int startIndex = 0;
    private final int firstSlot = 1;
    private final int secondSlot = 2;
    private final int thirdSlot = 3;
    private final int fourthSlot = 4;
    private final int fifthSlot = 5;
    private final int sixthSlot = 6;
    private final int seventhSlot = 7;
    private final int eighthSlot = 8;
    private final int ninthSlot = 9;
    private final int tenthSlot = 10;
    private final int noneIndex = -1;
    private final int invalidIndex = -2;
    /**
     * Copied from SaveData.scale when the activity object is constructed, so a later change to
     * SaveData.scale does not affect this instance.
     */
    private final float scale = SaveData.scale;
    private final String backgroundFileName = "stmbg001.jpg";
    private final String copyrightFileName = "stmcp.png";
    /**
     * Frame file patterns by frame index: frame 0 is shown at rest, frame 1 while pressed, frame 2
     * only for button 1; each takes the 1-based button number, e.g. button index 1 loads
     * stmbt002.png, stmbt002n.png and stmbt002x.png.
     */
    private final String[] buttonFileFormats = { "stmbt%03d.png", "stmbt%03dn.png", "stmbt%03dx.png" };
    /**
     * Delay in milliseconds between an accepted release and running StartRunnable.
     */
    private final int clickDelayMs = 200;
    private final int buttonCount = 11;
    private final int footerHeight = 86;
    private final int panelHeight = 568;
    private int panelOffsetY = 0;
    private int buttonRowHeight = 0;
    private final int baseLeft = 380;
    private final int baseTop = 0;
    private int leftMargin = 0;
    private int topMargin = 0;
    private final int menuBaseLeft = 0;
    private final int menuBaseTop = 299;
    private int menuLeftMargin = 0;
    private int menuTopMargin = 0;
    private final int referenceWidth = 785;
    private final int referenceHeight = 470;
    private int unusedOffsetX = 0;
    private int unusedOffsetY = 0;
    private final int bannerWidthBase = 420;
    private final int bannerHeightBase = 80;
    private int bannerWidth = 0;
    private int bannerHeight = 0;
    private float titleTextSize;
    private float smallTextSize;
    private final String termsLabel = "利用規約";
    private final String privacyLabel = "ｱﾌﾟﾘｹｰｼｮﾝ･ﾌﾟﾗｲﾊﾞｼｰﾎﾟﾘｼｰ";
    int selectedIndex = 0;
    /**
     * Used as a frame index: frame 2 of button 1 is shown instead of its normal or pressed frame
     * while the prologue has not been played.
     */
    private final int lockedState = 2;
    private final int alternateState = 3;
    private final int zeroState = 0;
    private final int oneState = 1;
    private final int twoState = 2;
    /**
     * Jagged: row 1 holds three frames, every other row two; onDestroy nulls this array.
     */
    Bitmap[][] buttonBitmaps = new Bitmap[buttonCount][];
    ImageView[] buttonViews = new ImageView[buttonCount];
    /**
     * Loaded from the "prologue" preference in onCreate; while false, button 1 keeps its locked
     * frame.
     */
    public boolean prologueDone = false;
    /**
     * Created during construction on the main thread, so the banner refresh in run() executes on
     * the UI thread as WebView requires.
     */
    private final Handler handler = new Handler();
    static final Uri rootUri = Uri.parse("http://");
    static final Uri gameSiteUri = Uri.parse("http://apps.example/appgame/");
    static final Uri tweetUri = Uri.parse("https://twitter.com/intent/tweet?text=%23%E5%B8%9D%E3%82%AB%E3%83%AC%20%23%E5%B8%9D%E5%9C%8B%E3%82%AB%E3%83%AC%E3%82%A4%E3%83%89%20http%3A%2F%2Fofficial.example%2F");
    static final Uri siteUri = Uri.parse("http://game.example");
    static final Uri contactUri = Uri.parse("http://support.example/contact/");
    static final Uri termsUri = Uri.parse("http://game.example/kiyaku/");
    static final Uri privacyUri = Uri.parse("http://game.example/appprivacy/");
    boolean pendingMainLaunch = false;
    /**
     * Static, set in onCreate and read by run() on every refresh.
     */
    static String bannerUrl;
    
    /**
     * A null image still yields a view and still gets the touch listener, but the view starts
     * invisible.
     */
    private ImageView createButton(final Bitmap image, final boolean hasTouchListener) {
        final ImageView button = new ImageView(this.getApplicationContext());
        if (null == image) {
            button.setVisibility(View.INVISIBLE);
        }
        button.setImageBitmap(image);
        if (hasTouchListener) {
            button.setOnTouchListener(this);
        }
        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return button;
    }

    private static RelativeLayout.LayoutParams layoutParamsFromSize(final int[] size) {
        return new RelativeLayout.LayoutParams(size[0], size[1]);
    }

    /**
     * Scales the bitmap's pixel size and truncates, e.g. 200x100 at scale 1.5 gives 300x150; a
     * null bitmap gives 0x0 so a missing file lays out as an empty slot.
     */
    private int[] scaledSize(final Bitmap image) {
        if (null == image) {
            return new int[] { 0, 0 };
        }
        return new int[] { (int)(image.getWidth() * this.scale), (int)(image.getHeight() * this.scale) };
    }
    
    /**
     * Returns null when the file data is missing (after logging) and also when BitmapFactory
     * cannot decode the bytes, so callers must accept a null bitmap.
     */
    private static Bitmap loadBitmap(final String fileName) {
        final byte[] data = SaveData.loadFile(fileName);
        if (null == data) {
            log("title.onCreate", "dlg=1");
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Same result as layoutParamsFromSize(scaledSize(image)), with a 0x0 size for a null image.
     */
    private RelativeLayout.LayoutParams layoutParamsFor(final Bitmap image) {
        if (null == image) {
            return new RelativeLayout.LayoutParams(0, 0);
        }
        final int[] size = this.scaledSize(image);
        return new RelativeLayout.LayoutParams(size[0], size[1]);
    }
    
    @Override
    protected final void onDialogResult(final int n) {
        super.onDialogResult(n);
        // A positive result resets AdvRun.screenId, opens main with mode 1 and finishes this
        // screen; any other result returns to the title with the button restored.
        if (n > 0) {
            AdvRun.screenId = 0;
            final Intent intent = new Intent(this.getApplicationContext(), main.class);
            intent.putExtra("mode", 1);
            this.startActivity(intent);
            this.finish();
            return;
        }
        this.dragState = 0;
        // Restores the last selected button to its resting frame, or to the locked frame for
        // button 1 before the prologue, then re-enables input.
        this.buttonViews[this.selectedIndex].setImageBitmap(this.buttonBitmaps[this.selectedIndex][(this.selectedIndex == 1 && !this.prologueDone) ? this.lockedState : 0]);
        this.inputEnabled = true;
    }
    
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Back is handled on key release and only while input is enabled. Every key, back
        // included, is still reported as unhandled.
        if (this.inputEnabled && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // -1 is the value of Activity.RESULT_OK; the whole task is moved to the background
            // before this activity finishes.
            this.setResult(-1);
            this.moveTaskToBack(true);
            this.finish();
        }
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("title", "onCreate");
        // The title bar feature must be requested before setContentView.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCurrentActivity(this);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Each setting falls back to the given default when not yet saved, e.g. talk speed 60 and
        // autosave 1 on a first run.
        this.prologueDone = preferences.getBoolean("prologue", false);
        AdvRun.voiceEnabled = preferences.getBoolean("voice", true);
        AdvRun.soundEnabled = preferences.getBoolean("sound", true);
        AdvRun.musicEnabled = preferences.getBoolean("music", true);
        AdvRun.talkAuto = preferences.getBoolean("talkauto", false);
        AdvRun.talkSkip = preferences.getInt("talkskip", 0);
        AdvRun.talkSpeed = preferences.getInt("talkspeed", 60);
        AdvRun.autoSave = preferences.getInt("autosave", 1);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final float scaledDensity = displayMetrics.scaledDensity;
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int width = display.getWidth();
        // Half of how far the scaled 1280-wide reference exceeds the screen width; e.g. scale 1.0
        // and width 1080 give (1280 - 1080) / 2 = 100, so leftMargin becomes 380 - 100 = 280.
        final float leftOffset = (1280.0f * this.scale - width) / 2.0f;
        // setTextSize takes scaled pixels, which are multiplied by scaledDensity, so dividing by
        // it here makes the drawn size 28 * scale real pixels.
        this.titleTextSize = 28.0f * this.scale / scaledDensity;
        this.smallTextSize = 22.0f * this.scale / scaledDensity;
        this.panelOffsetY = (int)(1108.0f * this.scale);
        // Fixed height of the bottom button row.
        this.buttonRowHeight = (int)(152.0f * this.scale);
        this.leftMargin = (int)(this.baseLeft * this.scale - leftOffset);
        this.topMargin = (int)(this.baseTop * this.scale);
        this.menuLeftMargin = (int)(this.menuBaseLeft * this.scale - leftOffset);
        this.menuTopMargin = (int)(this.menuBaseTop * this.scale);
        this.bannerWidth = (int)(this.bannerWidthBase * this.scale);
        this.bannerHeight = (int)(this.bannerHeightBase * this.scale);
        final RelativeLayout root = new RelativeLayout(this.getApplicationContext());
        this.setContentView(root);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.backgroundView = new ImageView(this.getApplicationContext());
        this.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(this.backgroundView, params);
        final Bitmap copyrightBitmap = loadBitmap(this.copyrightFileName);
        final ImageView copyrightView = this.createButton(copyrightBitmap, false);
        params = layoutParamsFromSize(this.scaledSize(copyrightBitmap));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(copyrightView, params);
        for (int i = 0; i < this.buttonCount; ++i) {
            // Only button 1 has a third, locked frame.
            final int frameCount = (i == 1) ? 3 : 2;
            this.buttonBitmaps[i] = new Bitmap[frameCount];
            for (int frame = 0; frame < frameCount; ++frame) {
                this.buttonBitmaps[i][frame] = loadBitmap(String.format(this.buttonFileFormats[frame], i + 1));
            }
            final int initialFrame = (i == 1 && !this.prologueDone) ? this.lockedState : 0;
            (this.buttonViews[i] = createButton(this.buttonBitmaps[i][initialFrame], true)).setId(i + 1);
        }
        // The row wraps its buttons horizontally, is centred and sits at the bottom of the screen.
        final RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, this.buttonRowHeight);
        footerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        final RelativeLayout footerRow = new RelativeLayout(this.getApplicationContext());
        root.addView(footerRow, footerParams);
        final RelativeLayout.LayoutParams startParams = layoutParamsFor(this.buttonBitmaps[0][0]);
        // Button 0 has no RIGHT_OF rule, so it anchors the left end of the row.
        footerRow.addView(this.buttonViews[0], startParams);
        final RelativeLayout.LayoutParams chapterParams = layoutParamsFor(this.buttonBitmaps[1][this.lockedState]);
        // getId() - 1 is the id of the previous button, so buttons 0 to 4 form a row from left to
        // right.
        chapterParams.addRule(RelativeLayout.RIGHT_OF, this.buttonViews[1].getId() - 1);
        footerRow.addView(this.buttonViews[1], chapterParams);
        final RelativeLayout.LayoutParams campaignParams = layoutParamsFor(this.buttonBitmaps[2][0]);
        campaignParams.addRule(RelativeLayout.RIGHT_OF, this.buttonViews[2].getId() - 1);
        footerRow.addView(this.buttonViews[2], campaignParams);
        final RelativeLayout.LayoutParams galleryParams = layoutParamsFor(this.buttonBitmaps[3][0]);
        galleryParams.addRule(RelativeLayout.RIGHT_OF, this.buttonViews[3].getId() - 1);
        footerRow.addView(this.buttonViews[3], galleryParams);
        final RelativeLayout.LayoutParams musicParams = layoutParamsFor(this.buttonBitmaps[4][0]);
        musicParams.addRule(RelativeLayout.RIGHT_OF, this.buttonViews[4].getId() - 1);
        footerRow.addView(this.buttonViews[4], musicParams);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The banner panel is placed only by margins from the top-left corner, using the offsets
        // computed above.
        params.setMargins(this.leftMargin, this.topMargin, 0, 0);
        final RelativeLayout bannerPanel = new RelativeLayout(this.getApplicationContext());
        root.addView(bannerPanel, params);
        // Two pixels taller than the scaled banner height.
        final int[] bannerSize = { this.bannerWidth, this.bannerHeight + 2 };
        // The request carries the scaled banner width as its w parameter.
        TitleActivity.bannerUrl = "https://banner.example/teikale-jo/banner.php?w=" + this.bannerWidth;
        (this.bannerView = new WebView(this.getApplicationContext())).setId(this.buttonViews[5].getId());
        this.bannerView.setVerticalScrollbarOverlay(true);
        this.bannerView.setHorizontalScrollbarOverlay(true);
        this.bannerView.setInitialScale(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software layer rendering is requested only on platform versions that support
            // setLayerType.
            this.bannerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        this.bannerView.setVerticalScrollBarEnabled(false);
        this.bannerView.setHorizontalScrollBarEnabled(false);
        this.bannerView.getSettings().setJavaScriptEnabled(true);
        this.bannerView.setWebViewClient(new TitleWebClient(this));
        params = layoutParamsFromSize(bannerSize);
        // A transparent background lets the title image show around the banner content.
        this.bannerView.setBackgroundColor(0);
        this.bannerView.setFocusable(false);
        bannerPanel.addView(this.bannerView, params);
        params = layoutParamsFor(this.buttonBitmaps[8][0]);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Button 8 is centred horizontally and then shifted by the scaled menu margins.
        params.setMargins(this.menuLeftMargin, this.menuTopMargin, 0, 0);
        root.addView(this.buttonViews[8], params);
        final RelativeLayout.LayoutParams siteParams = layoutParamsFor(this.buttonBitmaps[9][0]);
        // Buttons 9 and 10 follow the banner from left to right inside the banner panel.
        siteParams.addRule(RelativeLayout.RIGHT_OF, this.bannerView.getId());
        bannerPanel.addView(this.buttonViews[9], siteParams);
        final RelativeLayout.LayoutParams twitterParams = layoutParamsFor(this.buttonBitmaps[10][0]);
        twitterParams.addRule(RelativeLayout.RIGHT_OF, this.buttonViews[9].getId());
        bannerPanel.addView(this.buttonViews[10], twitterParams);
        // INVISIBLE keeps button 10's space in the layout; it is shown only when
        // SaveData.extraButtonMode is 1.
        if (SaveData.extraButtonMode != 1) {
            this.buttonViews[10].setVisibility(View.INVISIBLE);
        }
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        final TextView versionText = new TextView(this.getApplicationContext());
        // Ids 100 to 102 for the text labels stay clear of the button ids 1 to 11 used for
        // RIGHT_OF rules.
        versionText.setId(100);
        versionText.setTextSize(this.titleTextSize);
        versionText.setPadding((int)(10.0f * this.scale), 0, 0, 0);
        versionText.setTextColor(Color.WHITE);
        versionText.setShadowLayer(2.1f, 0.0f, 0.0f, Color.BLACK);
        final PackageManager packageManager = this.getApplicationContext().getPackageManager();
        try {
            // A lookup failure is caught by the broad catch below and replaced by fixed error
            // text.
            final String versionName = packageManager.getPackageInfo(this.getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            versionText.setText("ver." + versionName);
        }
        catch (Exception ex) {
            versionText.setText("バージョンが取得エラー");
        }
        root.addView(versionText, params);
        final int copyWidth = (int)(width - (this.titleTextSize * versionText.getText().length() + this.scaledSize(copyrightBitmap)[0]));
        params = new RelativeLayout.LayoutParams(copyWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, versionText.getId());
        final RelativeLayout linksRow = new RelativeLayout(this.getApplicationContext());
        root.addView(linksRow, params);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        final RelativeLayout linksWrap = new RelativeLayout(this.getApplicationContext());
        linksRow.addView(linksWrap, params);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        final TextView termsText = new TextView(this.getApplicationContext());
        termsText.setId(versionText.getId() + 1);
        termsText.setTextSize(this.smallTextSize);
        termsText.setPadding((int)(50.0f * this.scale), 0, 0, 0);
        termsText.setTextColor(Color.WHITE);
        termsText.setText(this.termsLabel);
        termsText.setShadowLayer(2.1f, 0.0f, 0.0f, Color.BLACK);
        termsText.setOnClickListener(new TermsClickListener(this));
        linksWrap.addView(termsText, params);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.RIGHT_OF, termsText.getId());
        final TextView privacyText = new TextView(this.getApplicationContext());
        privacyText.setId(termsText.getId() + 1);
        privacyText.setTextSize(this.smallTextSize);
        privacyText.setPadding((int)(75.0f * this.scale), 0, 0, 0);
        privacyText.setTextColor(Color.WHITE);
        privacyText.setText(this.privacyLabel);
        privacyText.setShadowLayer(2.1f, 0.0f, 0.0f, Color.BLACK);
        privacyText.setOnClickListener(new PrivacyClickListener(this));
        linksWrap.addView(privacyText, params);
        try {
            // Loading the background can run out of memory; dialog 109001 is then shown instead of
            // letting the error end the activity.
            AdvRun.setImage(this.backgroundView, this.backgroundFileName);
        }
        catch (OutOfMemoryError e) {
            this.showDialog(109001);
        }
        SaveData.initialize();
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Each known id builds a new dialog with its message and button labels; under the
        // platform's managed-dialog rules this runs once per id and the result is reused by later
        // showDialog calls, and unknown ids go to the superclass.
        switch (id) {
            case 109001: {
                return new LowMemoryDialog(this, "メモリーが不足しています。\n設定：アプリケーションの管理よりアプリを終了し、再起動してみて下さい。", "OK", "直ちに強制終了").create(this);
            }
            case 105004: {
                return new InquiryDialog(this, "お問い合わせフォームへ接続しますか。", "はい", "いいえ").create(this);
            }
            case 105005: {
                return new CampaignDialog(this, "現在、キャンペーンを行っておりません。", "OK").create(this);
            }
            case 109002: {
                return new ImageLoadFailDialog(this, "画像が読み込めません。\n更新チェックを行ないますがよろしいですか？", "はい", "いいえ").create(this, true);
            }
            case 300000: {
                return new DummyDialog(this, "ダミー", "OK").create(this);
            }
            case 109003: {
                return new ChapterDownloadDialog(this, "ゲームを進めるには章のダウンロードが必要となります。\nこのままダウンロードを開始しますか？\n※注意※\nこちらのデータにつきましては、ボイスデータ量が大きいため\nダウンロードが完了するまでに長時間かかる場合がございます。\nご注意ください。", "はい", "いいえ").create(this);
            }
            case 109004: {
                return new PrologueDialog(this, "プロローグプレイ後、選択可能になります。", "OK").create(this);
            }
        }
        return super.onCreateDialog(id);
    }
    
    @Override
    public void onDestroy() {
        log("title", "onDestroy");
        if (this.backgroundView != null) {
            // Detaching drawables from the views before dropping the references lets the bitmaps
            // be reclaimed with the activity.
            this.backgroundView.setImageDrawable(null);
        }
        this.backgroundView = null;
        if (this.buttonViews != null) {
            for (int n = 0; n < this.buttonCount; ++n) {
                if (this.buttonViews[n] != null) {
                    this.buttonViews[n].setImageDrawable(null);
                }
                this.buttonViews[n] = null;
                if (this.buttonBitmaps[n] != null) {
                    for (int i = 0; i < this.buttonBitmaps[n].length; ++i) {
                        if (this.buttonBitmaps[n][i] != null) {
                            this.buttonBitmaps[n][i] = null;
                        }
                    }
                    this.buttonBitmaps[n] = null;
                }
            }
            this.buttonViews = null;
            this.buttonBitmaps = null;
        }
        // The superclass is called only after every view and bitmap reference is released.
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        SaveData.playSubSound(null);
        SaveData.playVoice(null);
        // Stops the banner refresh loop; without this, run() would keep reloading the banner every
        // five minutes while the screen is paused.
        this.handler.removeCallbacks(this);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean prepare = super.onPrepareOptionsMenu(menu);
        AdvRun.screenId = 40;
        this.startActivity(new Intent(this.getApplicationContext(), Option.class));
        return prepare;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AdvRun.screenId = 0;
        this.inputEnabled = true;
        // A drag left pending from before the pause would otherwise cancel the next release.
        if (this.dragState != 0) {
            this.dragState = 0;
        }
        // onTouch only stores indexes 0 to 10, and the null checks skip the frame reset if the
        // arrays are not populated.
        if (this.selectedIndex < this.buttonCount) {
            if (this.buttonViews[this.selectedIndex] == null || this.buttonBitmaps[this.selectedIndex] == null) {
                return;
            }
            this.buttonViews[this.selectedIndex].setImageBitmap(this.buttonBitmaps[this.selectedIndex][0]);
            if (this.selectedIndex == 1 && !this.prologueDone) {
                this.buttonViews[1].setImageBitmap(this.buttonBitmaps[1][this.lockedState]);
            }
        }
        if (AdvRun.musicEnabled) {
            SaveData.playBgm("bgm01.ogg", true);
        }
        if (AdvRun.voiceEnabled) {
            // pick a random voice among the unlocked ones
            final ArrayList<String> voiceChoice = new ArrayList<String>();
            for (int i = 0; i < SaveData.voiceTable.length; ++i) {
                final VoiceEntry[] chapterVoices = SaveData.voiceTable[i];
                for (int j = 0; j < chapterVoices.length; ++j) {
                    // Only entries whose state is 1 join the pool; e.g. three such entries give
                    // nextInt(3), so each plays with equal chance.
                    if (SaveData.getState(chapterVoices[j].key) == 1) {
                        voiceChoice.add(chapterVoices[j].voiceFile);
                    }
                }
            }
            // Random.nextInt throws for a bound of 0, so an empty pool plays nothing.
            if (voiceChoice.size() > 0) {
                SaveData.playVoice(voiceChoice.get(new Random().nextInt(voiceChoice.size())));
            }
        }
        // Runs run() on the next pass of the message loop, which loads the banner at once and
        // schedules the following reload.
        this.handler.postDelayed(this, 0L);
        if (this.pendingMainLaunch) {
            // Cleared before launching so a later resume does not launch main again; CLEAR_TOP
            // reuses an existing main instance in the task.
            this.pendingMainLaunch = false;
            final Intent intent = new Intent(this.getApplicationContext(), main.class);
            intent.putExtra("mode", 2);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.finish();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The volume keys adjust music on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        try {
            // The background is set again on every start, with the same low-memory dialog on
            // failure.
            AdvRun.setImage(this.backgroundView, this.backgroundFileName);
        }
        catch (OutOfMemoryError e) {
            this.showDialog(109001);
        }
    }
    
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // The selection follows the touched view even while input is disabled, so onResume and
        // onDialogResult reset the frame of the last touched button.
        for (int i = 0; i < this.buttonCount; ++i) {
            if (view == this.buttonViews[i]) {
                this.selectedIndex = i;
            }
        }
        if (!this.inputEnabled) {
            return false;
        }
        // Relies on the ids set in onCreate, so only views with ids 1 to 11 map into buttonViews.
        final int index = view.getId() - 1;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // View bounds are in the parent's coordinates, matching the dx and dy computed on
                // ACTION_MOVE.
                this.hitTop = this.buttonViews[index].getTop();
                this.hitBottom = this.buttonViews[index].getBottom();
                this.hitLeft = this.buttonViews[index].getLeft();
                this.hitRight = this.buttonViews[index].getRight();
                // Before the prologue, button 1 shows its locked frame instead of a pressed frame.
                if (this.selectedIndex == 1 && !this.prologueDone) {
                    this.buttonViews[1].setImageBitmap(this.buttonBitmaps[1][this.lockedState]);
                    break;
                }
                this.buttonViews[this.selectedIndex].setImageBitmap(this.buttonBitmaps[this.selectedIndex][1]);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The finger left the button earlier in this touch, so the release only restores
                // the resting frame and starts nothing.
                if (this.dragState == 1) {
                    this.dragState = 0;
                    this.buttonViews[this.selectedIndex].setImageBitmap(this.buttonBitmaps[this.selectedIndex][0]);
                    break;
                }
                if (AdvRun.soundEnabled) {
                    SaveData.playSe("stse.ogg");
                }
                // Input stays disabled from here, so taps during the delay and the hand-off are
                // ignored.
                new Handler().postDelayed(new StartRunnable(this), this.clickDelayMs);
                this.inputEnabled = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (this.selectedIndex == 1 && !this.prologueDone) {
                    this.buttonViews[1].setImageBitmap(this.buttonBitmaps[1][this.lockedState]);
                    return false;
                }
                // Event coordinates are relative to the view; adding its left and top moves them
                // into parent coordinates, e.g. a left edge of 100, right edge of 300 and x of 250
                // give 350, which lies outside and cancels the tap.
                final float dx = event.getX() + this.buttonViews[index].getLeft();
                final float dy = event.getY() + this.buttonViews[index].getTop();
                // moving outside the button cancels the tap
                if (dx > this.hitRight || dx < this.hitLeft || dy > this.hitBottom || dy < this.hitTop) {
                    this.dragState = 1;
                    this.buttonViews[this.selectedIndex].setImageBitmap(this.buttonBitmaps[this.selectedIndex][0]);
                    break;
                }
                break;
            }
            default: {
                // Other actions, such as cancel, are consumed without changing the frame or the
                // drag state.
                return true;
            }
        }
        return true;
    }
    
    @Override
    public void run() {
        // reload the banner every five minutes
        this.handler.postDelayed(this, 300000L);
        // Clearing the cache, including files on disk, makes loadUrl fetch the banner again rather
        // than reuse a stored copy.
        this.bannerView.clearCache(true);
        this.bannerView.loadUrl(TitleActivity.bannerUrl);
    }
}
