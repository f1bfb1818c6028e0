/*
 * Drives the full-screen now-playing screen: it builds either a stacked cover/lyrics mobile layout
 * or a two-column desktop layout from stored settings, then keeps every view in step with the
 * shared PlaybackManager. A 350 ms main-thread ticker and a playback listener, both started in
 * onResume and removed in onPause, call refresh. refresh rebinds cover, lyrics and metadata only
 * when the queue index or track key changes; otherwise it just updates progress, play state and
 * speed. Cover and lyric fetches finish asynchronously and are dropped if the bound key has moved
 * on. Bottom sheets and glass dialogs are rebuilt on every open and write straight through to
 * LocalStore or the player.
 */
package top.weltavex.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/**
 * 播放页：
 *  · 封面（或黑胶唱片）、进度、时间、播放控制
 *  · 移动端点封面/点歌词切换两页；桌面布局左封面右歌词
 *  · 歌词字号与行距可在播放界面内直接调节（实时预览）
 *  · 「更多」底部抽屉：收藏 / 下载 / 加入歌单 / 倍速 / 歌词样式 / 设置
 */
public class PlayerActivity extends Activity {

    private PlaybackManager player;
    private LocalStore store;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Key of the track whose cover, lyrics and metadata are currently bound, built by queueKey as
     * "index|trackKey". The empty string means nothing is bound, so any real key differs from it
     * and forces bindTrack on the next refresh.
     */
    private String currentKey = "";
    /**
     * True while the seek line is being dragged. refresh then leaves the progress line and both
     * time labels alone so the preview time is not overwritten every tick.
     */
    private boolean userSeeking = false;
    private ImageView repeatBtn, favIcon, playBtn, cardCover, coverPlaceholder;
    private TextView title, artist, sourcePill, coverTitle, coverArtist,
            bigTitle, bigArtist, speedLabel, timeNow, timeAll;
    /**
     * Which mobile page is visible. Only showLyrics writes it, and its end-of-animation guard
     * compares against it to discard stale transitions.
     */
    private boolean showingLyrics = false;
    private FrameLayout coverBox;
    private View coverPage, lyricPage;
    private ImageView backdrop;
    private DiscView disc;
    private SeekLineView seek;
    private LyricView lyric;
    /**
     * These three fields snapshot the accent colour and the desktop and vinyl settings used by the
     * last build. onResume compares them with current values to decide between recreating the
     * activity, rebuilding the layout, or doing nothing.
     */
    private int builtAccent;
    private boolean builtDesktop;
    private boolean builtVinyl;

    /**
     * The accent is loaded before it is captured in builtAccent, so the first onResume sees
     * matching values and does not recreate the activity straight away.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadAccent(this);
        builtAccent = Ui.ACCENT;
        Ui.edgeToEdge(this);                 // 沉浸导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        player = PlaybackManager.get(this);
        store = LocalStore.get(this);
        // build must run before refresh, because refresh dereferences playBtn, seek and lyric
        // without null checks.
        build();
        refresh();

        // 已有当前曲目：自动衔接播放
        maybeAutoPlay();
    }

    /** 已有当前曲目且未在播放、未在加载时自动续播。 */
    private void maybeAutoPlay() {
        // Resumes only when a track exists and the player is neither playing nor already loading.
        // This avoids restarting a stream that is still connecting and avoids touching an empty
        // queue.
        if (player.current() != null && !player.isPlaying() && !player.isLoading())
            player.resume();
    }

    // ============================================================
    // 构建页面
    // ============================================================

    private void build() {
        // The settings are read once here and copied into the built* fields. Changing them in
        // settings does not affect this layout until onResume rebuilds it.
        builtDesktop = store.desktopPlayer();
        builtVinyl = store.vinylCover();
        FrameLayout root = new FrameLayout(this);
        // 打底纯黑：播放器是深色体验。
        root.setBackgroundColor(0xFF000000);

        // 背景：封面模糊铺底，压暗
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setAlpha(.5f);
        // The backdrop stays invisible until bindTrack gives it a gradient, so an empty player
        // shows only the black root.
        backdrop.setVisibility(View.INVISIBLE);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = Ui.column(this);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        col.addView(navBar());
        // Only one of the two layouts is built. On the first build, the views belonging to the
        // other layout stay null, which is why setMeta and refresh null-check fields such as
        // bigTitle, coverTitle and sourcePill.
        if (builtDesktop) buildDesktop(col); else buildMobile(col);

        setContentView(root);
        // The content column is padded by the system bar insets, because the window is
        // edge-to-edge and the nav bar and controls would otherwise sit under the status and
        // navigation bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            col.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                    Math.max(0, insets.getSystemWindowInsetBottom()));
            return insets;
        });
    }

    /** 设计稿像素按真实短边比例换算。 */
    private int rpx(float v) {
        // Scales a value from a 750-wide design to the device's shorter screen edge, so portrait
        // and landscape give the same size. On a 1080×2400 screen, rpx(150) is 150 / 750 × 1080 =
        // 216 px.
        return Math.round(v / 750f * Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels));
    }

    // ============================================================
    // 顶栏（两形态共用）
    // ============================================================

    private View navBar() {
        LinearLayout nav = Ui.row(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setLayoutParams(new LinearLayout.LayoutParams(-1, rpx(150)));
        ImageView back = Ui.icon(this, R.drawable.ic_back, 0xFFFFFFFF, 20);
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(rpx(42), rpx(42));
        backLp.leftMargin = rpx(24); backLp.rightMargin = rpx(24);
        back.setLayoutParams(backLp);
        back.setOnClickListener(v -> finish());
        nav.addView(back);

        // 标题列：移动端收起，仅桌面布局在上方展示标题/来源
        LinearLayout titleCol = Ui.column(this);
        titleCol.setGravity(Gravity.CENTER);
        // The title column takes all the width left between the back and share icons, which keeps
        // those two icons pinned to the edges.
        titleCol.setLayoutParams(new LinearLayout.LayoutParams(0, rpx(150), 1f));
        title = Ui.text(this, "未在播放", 15.5f, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER); title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.bottomMargin = rpx(12);
        title.setLayoutParams(tlp);
        titleCol.addView(title);
        LinearLayout artRow = Ui.row(this);
        artRow.setGravity(Gravity.CENTER_VERTICAL);
        artRow.setPadding(rpx(40), 0, rpx(40), 0);
        artist = Ui.text(this, "从首页或搜索里选一首", 12.5f, 0xFFFFFFFF);
        artist.setSingleLine(true); artist.setEllipsize(TextUtils.TruncateAt.END);
        artRow.addView(artist);
        sourcePill = Ui.text(this, "网易云", 8f, 0xFFFFFFFF, true);
        sourcePill.setGravity(Gravity.CENTER);
        Ui.pad(sourcePill, 6, 2, 6, 2);
        sourcePill.setBackground(Ui.round(0x33FFFFFF, 7, this));
        Ui.margins(sourcePill, 6, 0, 0, 0); sourcePill.setVisibility(View.GONE);
        artRow.addView(sourcePill);
        titleCol.addView(artRow);
        nav.addView(titleCol);
        // On mobile the column is made INVISIBLE rather than GONE, so it still fills the middle
        // space and the share icon stays on the right.
        if (!builtDesktop) titleCol.setVisibility(View.INVISIBLE);

        ImageView share = Ui.icon(this, R.drawable.ic_share, 0xFFFFFFFF, 20);
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(rpx(42), rpx(42));
        shareLp.leftMargin = rpx(24); shareLp.rightMargin = rpx(24);
        share.setLayoutParams(shareLp);
        share.setOnClickListener(v -> shareTrack());
        nav.addView(share);
        return nav;
    }

    // ============================================================
    // 移动端（竖屏）：封面 / 歌词 两页 + actions + 进度 + 控制
    // ============================================================

    private void buildMobile(LinearLayout col) {
        // 主区（封面 / 歌词 两页叠放）
        LinearLayout.LayoutParams mainLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        FrameLayout stage = new FrameLayout(this);
        col.addView(stage, mainLp);

        coverPage = buildCoverPage();
        stage.addView(coverPage, new FrameLayout.LayoutParams(-1, -1));

        lyricPage = buildLyricPage();
        lyricPage.setVisibility(View.GONE);
        stage.addView(lyricPage, new FrameLayout.LayoutParams(-1, -1));

        // actions（收藏 / 下载 / 倍速 / 评论 / 更多）
        col.addView(actionsBar());

        // 底部：进度 + 控制（固定高度）
        LinearLayout bottom = Ui.column(this);
        bottom.setLayoutParams(new LinearLayout.LayoutParams(-1, rpx(240)));
        bottom.addView(seekRow());
        bottom.addView(controls());
        col.addView(bottom);
    }

    /** 封面页：封面 → 歌名 → 歌手；点击整页→歌词 */
    private View buildCoverPage() {
        LinearLayout page = Ui.column(this);
        page.setGravity(Gravity.CENTER);
        // Tapping anywhere on the cover page switches to lyrics. showLyrics ignores the call in
        // desktop mode.
        page.setOnClickListener(v -> showLyrics(true));

        int screenW = getResources().getDisplayMetrics().widthPixels;
        // The card is the smaller of 560 design px and 72% of the screen width. On a 1080 px wide
        // screen, rpx(560) is 806 and 1080 × .72 is 777, so the card is 777 px square.
        int cardW = Math.min(rpx(560), (int) (screenW * .72f));
        coverBox = buildCoverBox();
        page.addView(coverBox, new LinearLayout.LayoutParams(cardW, cardW));

        LinearLayout textCol = Ui.column(this);
        int pagePad = Ui.dp(this, 20);
        // Horizontal padding for the title block, taken from the screen width minus the 20 dp page
        // padding on both sides and the card width, halved and floored at zero. With 1080 px, a
        // density of 2.75 (55 px per 20 dp) and a 777 px card, this gives (1080 − 110 − 777) / 2 =
        // 96 px on each side.
        int nudge = Math.max(0, (screenW - pagePad * 2 - cardW) / 2);
        textCol.setPadding(nudge, 0, nudge, 0);
        Ui.margins(textCol, 0, 26, 0, 0);
        coverTitle = Ui.text(this, "未在播放", 24f, 0xFFF7F8FC, true);
        coverTitle.setSingleLine(true); coverTitle.setEllipsize(TextUtils.TruncateAt.END);
        textCol.addView(coverTitle);
        coverArtist = Ui.text(this, "从首页或搜索里选一首", 13f, 0xB3FFFFFF);
        coverArtist.setSingleLine(true); coverArtist.setEllipsize(TextUtils.TruncateAt.END);
        Ui.margins(coverArtist, 1, 7, 0, 0);
        textCol.addView(coverArtist);

        page.addView(textCol);
        return page;
    }

    /** 封面 box（两形态共用同一构建方法） */
    private FrameLayout buildCoverBox() {
        FrameLayout box = new FrameLayout(this);
        box.setClipChildren(true); box.setClipToOutline(true); box.setElevation(Ui.dp(this, 10));
        // 封面容器：半透白底，衬在模糊背景上「微亮」。
        box.setBackground(Ui.round(0x14FFFFFF, 28, this));
        // The box has its own click listener because it would otherwise consume taps over the
        // cover without reaching the page listener.
        box.setOnClickListener(v -> showLyrics(true));
        cardCover = new ImageView(this);
        cardCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        box.addView(cardCover, new FrameLayout.LayoutParams(-1, -1));
        coverPlaceholder = Ui.icon(this, R.drawable.ic_music, 0x55FFFFFF, 42);
        coverPlaceholder.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42), Gravity.CENTER));
        box.addView(coverPlaceholder);

        disc = new DiscView(this);
        disc.setVisibility(View.GONE);
        box.addView(disc, new FrameLayout.LayoutParams(-1, -1));

        // 黑胶模式：只显示 DiscView，隐藏普通封面与占位图标。
        if (builtVinyl) { cardCover.setVisibility(View.GONE); coverPlaceholder.setVisibility(View.GONE); disc.setVisibility(View.VISIBLE); }
        return box;
    }

    /** 歌词页：歌词视图（点回封面）。 */
    private View buildLyricPage() {
        FrameLayout page = new FrameLayout(this);
        lyric = buildLyric();
        page.addView(lyric, new FrameLayout.LayoutParams(-1, -1));
        page.setOnClickListener(v -> showLyrics(false));
        return page;
    }

    private void showLyrics(boolean show) {
        // 桌面双栏为常驻歌词页；此方法只负责移动端的封面/歌词切换。
        if (builtDesktop || lyricPage == null || coverPage == null || showingLyrics == show) return;
        showingLyrics = show;
        View incoming = show ? lyricPage : coverPage;
        View outgoing = show ? coverPage : lyricPage;
        outgoing.animate().cancel(); incoming.animate().cancel();
        // The incoming page starts transparent and slightly shrunk, then grows back to full size
        // in 220 ms. It is made visible before animating so the fade can actually be seen.
        incoming.setAlpha(0f); incoming.setScaleX(.985f); incoming.setScaleY(.985f);
        incoming.setVisibility(View.VISIBLE);
        incoming.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220)
                .setInterpolator(new DecelerateInterpolator()).start();
        // The outgoing page is hidden only when its 150 ms fade ends. Its alpha is then restored
        // to 1 so the view is opaque the next time it is shown. If the user has toggled again
        // before then, the guard skips this, so the page that is now incoming is not hidden.
        outgoing.animate().alpha(0f).setDuration(150).withEndAction(() -> {
            if (showingLyrics != show) return;  // 快速连点时只允许最后一次过渡完成
            outgoing.setVisibility(View.GONE);
            outgoing.setAlpha(1f);
        }).start();
    }

    // ============================================================
    // 桌面端（横屏）：封面+操作（左） | 歌词（右） ，进度+控制（底）
    // ============================================================

    private void buildDesktop(LinearLayout col) {
        LinearLayout row = Ui.row(this);          // 上方两栏
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        rowLp.topMargin = Ui.dp(this, 14);        // 与顶栏拉开
        col.addView(row, rowLp);

        LinearLayout leftCol = Ui.column(this);
        leftCol.setGravity(Gravity.CENTER_HORIZONTAL);
        // Weights 42 and 58 split the row between the cover column and the lyric column, with a
        // fixed 24 dp gap between them.
        row.addView(leftCol, new LinearLayout.LayoutParams(0, -1, 42));
        // 封面尺寸按屏幕宽高收敛，并保留最小尺寸。
        int coverW = Math.min((int) (getResources().getDisplayMetrics().widthPixels * 0.33f),
                (int) (getResources().getDisplayMetrics().heightPixels * 0.44f));
        // The cover is the smaller of 33% of the width and 44% of the height, but never below 130
        // dp. On a 2400×1080 landscape screen that is min(792, 475) = 475 px.
        coverW = Math.max(Ui.dp(this, 130), coverW);
        coverBox = buildCoverBox();
        leftCol.addView(coverBox, new LinearLayout.LayoutParams(coverW, coverW));
        bigTitle = Ui.text(this, "未在播放", 19f, 0xFFF7F8FC, true);
        bigTitle.setGravity(Gravity.CENTER); bigTitle.setMaxLines(2);
        bigTitle.setEllipsize(TextUtils.TruncateAt.END);
        Ui.margins(bigTitle, 0, 16, 0, 0);
        leftCol.addView(bigTitle);
        bigArtist = Ui.text(this, "从首页或搜索里选一首", 11.5f, 0xB3FFFFFF);
        bigArtist.setGravity(Gravity.CENTER); bigArtist.setSingleLine(true);
        bigArtist.setEllipsize(TextUtils.TruncateAt.END);
        Ui.margins(bigArtist, 0, 6, 0, 0);
        leftCol.addView(bigArtist);
        View spacer = new View(this);
        leftCol.addView(spacer, new LinearLayout.LayoutParams(1, Ui.dp(this, 18)));
        leftCol.addView(actionsBar());

        View gap = new View(this);
        row.addView(gap, new LinearLayout.LayoutParams(Ui.dp(this, 24), 1));

        LinearLayout rightCol = Ui.column(this);
        row.addView(rightCol, new LinearLayout.LayoutParams(0, -1, 58));
        lyricPage = buildLyricPage();
        // Height 0 with weight 1 lets the lyric page fill the whole right column. Its tap-to-cover
        // listener does nothing here, because showLyrics returns early in desktop mode.
        rightCol.addView(lyricPage, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bottom = Ui.column(this);       // 进度 + 控制：同级纵向
        bottom.addView(seekRow());
        bottom.addView(controls());
        col.addView(bottom);
    }

    /** 设计稿像素换算成 dp 值（供按 dp 取值的 Ui 方法使用）。 */
    private float rdp(float v) {
        // Converts design px to dp for Ui helpers that take dp. At 1080 px short edge and density
        // 2.75, rdp(24) is rpx(24) = 35 px, which is about 12.7 dp.
        return rpx(v) / getResources().getDisplayMetrics().density;
    }

    // ============================================================
    // 共用控件：actions / 进度 / 控制
    // ============================================================

    private View actionsBar() {
        // actions 按设计稿 px 排（5 个按钮平分）。
        LinearLayout a = Ui.row(this);
        a.setGravity(Gravity.CENTER);
        a.setLayoutParams(new LinearLayout.LayoutParams(-1, rpx(80)));
        // The bottom margin goes through rdp because Ui.margins takes dp values, while the bar
        // height above is already in px.
        Ui.margins(a, 0, 0, 0, rdp(24));

        favIcon = plainAction(R.drawable.ic_heart, 21);
        favIcon.setOnClickListener(v -> toggleFavorite());
        a.addView(slotOf(favIcon));

        ImageView down = plainAction(R.drawable.ic_download, 21);
        down.setOnClickListener(v -> downloadCurrent());
        a.addView(slotOf(down));

        // The text size is also passed through rdp, so the speed label scales with the design grid
        // like the icons around it.
        speedLabel = Ui.text(this, speedText(), rdp(21), 0xFFFFFFFF, true);
        speedLabel.setGravity(Gravity.CENTER); speedLabel.setAlpha(.85f);
        speedLabel.setOnClickListener(v -> showSpeed());
        a.addView(slotOf(speedLabel));

        // 评论按钮：打开评论页面
        ImageView comment = plainAction(R.drawable.ic_comment, 21);
        comment.setOnClickListener(v -> startActivity(new Intent(this, CommentsActivity.class)));
        a.addView(slotOf(comment));

        ImageView more = plainAction(R.drawable.ic_more, 21);
        more.setOnClickListener(v -> showMore());
        a.addView(slotOf(more));
        return a;
    }

    /** actions 图标：纯白 + 低透明度 + 按下缩放（无任何色块底）。 */
    private ImageView plainAction(int resId, float sizeDp) {
        ImageView iv = Ui.icon(this, resId, 0xFFFFFFFF, sizeDp);
        iv.setAlpha(.86f); pressable(iv);
        return iv;
    }

    /** actions 图标按下微缩放：按下收，松手弹回过冲（纯动画，无色块）。 */
    private void pressable(View v) {
        // Returning false leaves the event unconsumed, so the view's own click listener still
        // fires after the scale animation starts. CANCEL also springs the view back, so a drag off
        // the icon does not leave it shrunk.
        v.setOnTouchListener((vv, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    vv.animate().scaleX(.86f).scaleY(.86f).setDuration(90).start(); break;
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                    vv.animate().scaleX(1f).scaleY(1f).setDuration(180)
                            .setInterpolator(new OvershootInterpolator(2.2f)).start(); break;
            }
            return false;
        });
    }

    private LinearLayout slotOf(View v) {
        LinearLayout s = Ui.column(this);
        s.setGravity(Gravity.CENTER);
        s.setLayoutParams(new LinearLayout.LayoutParams(0, rpx(80), 1));   // 5 等分，按钮天然居中
        s.addView(v);
        return s;
    }

    // 进度条（可拖动；移动端与桌面共用）
    private View seekRow() {
        LinearLayout sk = Ui.row(this);
        sk.setGravity(Gravity.CENTER_VERTICAL);
        sk.setLayoutParams(new LinearLayout.LayoutParams(-1, rpx(40)));
        timeNow = Ui.text(this, "0:00", rdp(22), 0xFFCCCCCC);
        timeNow.setGravity(Gravity.START);
        LinearLayout.LayoutParams tnLp = new LinearLayout.LayoutParams(rpx(100), -2);
        tnLp.leftMargin = rpx(12);
        timeNow.setLayoutParams(tnLp);
        sk.addView(timeNow);

        seek = new SeekLineView(this);
        seek.setListener(new SeekLineView.Listener() {
            // Preview only marks seeking and updates the time label. Nothing is sent to the player
            // until the drag ends.
            @Override public void onSeekPreview(long p) { userSeeking = true; timeNow.setText(Ui.time(p)); }
            // Releasing clears the flag before seeking, so the next refresh takes over the
            // progress display again.
            @Override public void onSeek(long p) { userSeeking = false; player.seekTo(p); }
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, rpx(40), 1);
        slp.leftMargin = rpx(10); slp.rightMargin = rpx(10);
        sk.addView(seek, slp);

        timeAll = Ui.text(this, "0:00", rdp(22), 0xFFCCCCCC);
        timeAll.setGravity(Gravity.END);
        LinearLayout.LayoutParams taLp = new LinearLayout.LayoutParams(rpx(100), -2);
        taLp.rightMargin = rpx(12);
        timeAll.setLayoutParams(taLp);
        sk.addView(timeAll);
        return sk;
    }

    // 播放控制（移动端与桌面共用）：顺序 / 上一首 / 播放 / 下一首 / 列表。
    private View controls() {
        LinearLayout ctl = Ui.row(this);
        ctl.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ctlLp = new LinearLayout.LayoutParams(-1, rpx(100));
        ctlLp.topMargin = rpx(36);
        ctl.setLayoutParams(ctlLp);

        repeatBtn = plainAction(R.drawable.ic_repeat, 24);
        // The mode is cycled first, then the icon and the toast both read the new state.
        repeatBtn.setOnClickListener(v -> {
            player.cycleRepeat(); refreshModes();
            int m = player.repeatMode();
            // Shuffle overrides the label. Otherwise repeat mode 0, 1 and 2 map to sequential,
            // list loop and single loop; refreshModes uses the same numbering for the icon.
            Ui.toast(this, player.shuffle() ? "随机播放" : (m == 0 ? "顺序播放"
                    : m == 1 ? "列表循环" : "单曲循环"));
        });
        ctl.addView(controlSlot(repeatBtn));

        ImageView prev = plainAction(R.drawable.ic_prev, 28);
        prev.setOnClickListener(v -> player.prev());
        ctl.addView(controlSlot(prev));

        playBtn = plainAction(R.drawable.ic_play, 38);
        playBtn.setAlpha(1f);    // 播放键保持满亮度（非加载态）
        // refresh is called right away so the play/pause icon changes without waiting for the next
        // tick.
        playBtn.setOnClickListener(v -> { player.toggle(); refresh(); });
        ctl.addView(controlSlot(playBtn));

        ImageView next = plainAction(R.drawable.ic_next, 28);
        next.setOnClickListener(v -> player.next(true));
        ctl.addView(controlSlot(next));

        ImageView queue = plainAction(R.drawable.ic_queue, 24);
        queue.setOnClickListener(v -> startActivity(new Intent(this, QueueActivity.class)));
        ctl.addView(controlSlot(queue));
        return ctl;
    }

    /** 控制键 5 等分槽位：横向均匀排布。 */
    private LinearLayout controlSlot(View c) {
        LinearLayout s = Ui.column(this);
        s.setGravity(Gravity.CENTER);
        s.setLayoutParams(new LinearLayout.LayoutParams(0, rpx(100), 1));
        s.addView(c);
        return s;
    }

    private LyricView buildLyric() {
        LyricView lv = new LyricView(this);
        lv.setAccent(Ui.ACCENT);
        lv.setStyle(store.fontScale(), store.lyricSpacing());
        // Tapping a lyric line seeks to its timestamp and also resumes, so a tap while paused
        // starts playback from that line.
        lv.setOnSeek(ms -> { player.seekTo(ms); player.resume(); });
        lv.setOnToggle(() -> showLyrics(false));
        return lv;
    }

    // ============================================================
    // 刷新 / 数据
    // ============================================================

    @Override protected void onResume() {
        super.onResume();
        // 强调色变 → 整页重建。
        if (builtAccent != Ui.ACCENT) { recreate(); return; }
        // 桌面/黑胶形态变 → 重建页面，并强制重新绑定当前曲目。
        if (builtDesktop != store.desktopPlayer() || builtVinyl != store.vinylCover()) {
            // Rebuilding replaces every view, so currentKey and showingLyrics are reset. The
            // following refresh then sees an unbound key and rebinds cover, lyrics and metadata
            // into the new views.
            currentKey = ""; showingLyrics = false; build(); refresh();
        }
        // Starts the periodic refresh. It is skipped when recreate() returns early above, since a
        // new instance will start its own.
        ticker.post(tick);
        player.addListener(changedListener);
        refresh();    // 立即对齐一次播放态，避免后台切歌后停在旧状态
    }

    @Override protected void onPause() {
        // The ticker and listener are removed here, in the same pair as onResume adds them, so a
        // paused screen neither polls nor holds a listener registration on the shared player.
        ticker.removeCallbacks(tick);
        player.removeListener(changedListener);
        super.onPause();
    }

    // 播放状态变化时主动刷新，不必等下一次定时刷新
    private final PlaybackManager.Listener changedListener = () -> {
        // Player callbacks may arrive on any thread. Views may only be touched on the main thread,
        // so off-main calls are posted to the main-looper handler.
        if (Looper.myLooper() == Looper.getMainLooper()) refresh();
        else ticker.post(this::refresh);
    };

    private final Runnable tick = new Runnable() {
        // Each run refreshes and then schedules itself again 350 ms later, forming a loop that
        // only removeCallbacks in onPause stops.
        @Override public void run() { refresh(); ticker.postDelayed(this, 350); }
    };

    /**
     * Cheap and idempotent, so it is safe to call from ticks, listeners and clicks alike. The
     * expensive rebinding happens only on a key change; every call updates play icon, subtitle,
     * progress, lyric position, disc spin and speed.
     */
    private void refresh() {
        Track t = player.current();
        if (t == null) {
            // The key is forgotten too, so the same song coming back at the same index binds again.
            currentKey = "";
            setMeta("未在播放", "从首页或搜索里选一首");
            if (sourcePill != null) sourcePill.setVisibility(View.GONE);
            playBtn.setImageResource(R.drawable.ic_play);
            if (lyric != null) lyric.setLyric("");
            if (disc != null) disc.setCover(null);
            if (cardCover != null) cardCover.setImageDrawable(null);
            return;
        }
        // 同一首歌可重复入队：key+位置作为异步结果校验，避免旧请求回写新实例。
        String k = queueKey(t);
        // Because the key includes the queue index, the same song queued at positions 2 and 5
        // produces "2|k" and "5|k". Moving from one to the other therefore still triggers a fresh
        // bind.
        if (!k.equals(currentKey)) { currentKey = k; bindTrack(t); }

        // The icon follows the player's actual state rather than the last click, so changes made
        // elsewhere (notification, queue screen) show up within one tick.
        playBtn.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        // 加载中播放键半透明，提示"正在连接"；缓冲失败时在副标题给出原因。
        playBtn.setAlpha(player.isLoading() ? .6f : 1f);
        // The loading text takes precedence over an error message, and an error takes precedence
        // over the normal artist subtitle.
        if (player.isLoading()) setMeta(t.name, "正在连接音源…");
        else if (!player.error().isEmpty()) setMeta(t.name, player.error());
        else setMeta(t.name, t.subtitle());

        long dur = player.duration(), pos = player.position();
        // While the user drags, the seek line and both labels keep the user's preview. The lyric
        // position below still follows real playback.
        if (!userSeeking) {
            seek.setProgress(pos, dur);
            timeNow.setText(Ui.time(pos)); timeAll.setText(Ui.time(dur));
        }
        lyric.setPosition(pos);
        if (disc != null) disc.setPlaying(player.isPlaying());  // 播放时才转
        if (speedLabel != null) speedLabel.setText(speedText());
    }

    /**
     * For example, index 3 and track key "abc" give "3|abc".
     */
    private String queueKey(Track t) { return player.index() + "|" + t.key(); }

    /**
     * Writes the same pair to whichever title/subtitle views exist. Mobile uses title/artist and
     * coverTitle/coverArtist, desktop uses title/artist and bigTitle/bigArtist.
     */
    private void setMeta(String name, String sub) {
        if (title != null) title.setText(name);
        if (artist != null) artist.setText(sub);
        if (coverTitle != null) coverTitle.setText(name);
        if (coverArtist != null) coverArtist.setText(sub);
        if (bigTitle != null) bigTitle.setText(name);
        if (bigArtist != null) bigArtist.setText(sub);
    }

    /**
     * Called only from refresh when the key changes. It first clears everything left from the
     * previous track, then starts the cover and lyric requests. Both requests write back only if
     * currentKey still matches the key captured at start.
     */
    private void bindTrack(Track t) {
        setMeta(t.name, t.subtitle());
        if (sourcePill != null) { sourcePill.setText(sourceName(t.source)); sourcePill.setVisibility(View.VISIBLE); }
        refreshFavorite(t);
        refreshModes();

        // 重置远端资源：等待新资源时显示占位，不残留上一首的封面/歌词。
        lyric.setLyric(""); disc.setCover(null); if (cardCover != null) cardCover.setImageDrawable(null);
        // In vinyl mode the placeholder stays hidden, since only the disc is shown there.
        if (coverPlaceholder != null && !builtVinyl) coverPlaceholder.setVisibility(View.VISIBLE);

        // 进度立即切到新歌（总时长用清单时长兜底显示，缓冲期不残留上一首的进度/时间）
        userSeeking = false;
        // Track duration is in seconds and is used as a placeholder total until the player reports
        // its own duration. For example, 215 s becomes 215000 ms here.
        seek.setProgress(0, t.duration * 1000L);
        timeNow.setText("0:00"); timeAll.setText(Ui.time(t.duration * 1000L));

        // 封面卡切歌过渡：淡入 + 轻微放大归位。
        if (coverBox != null) {
            // Cancelling first lets a quick track change restart the fade from zero instead of
            // piling a second animation onto a half-finished one.
            coverBox.animate().cancel();
            coverBox.setAlpha(0f); coverBox.setScaleX(.94f); coverBox.setScaleY(.94f);
            coverBox.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(340)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        // A gradient tinted with a hue derived from the title and artist fills the backdrop at
        // once. The blurred cover replaces it if the cover loads.
        backdrop.setImageDrawable(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Ui.alpha(accentOf(t), 77), 0xFF141414, 0xFF000000}));
        backdrop.setVisibility(View.VISIBLE);

        // Captured per bind. The callbacks compare it against the live currentKey, so a slow
        // response for the previous track cannot overwrite the current one.
        String k = currentKey;
        ImageLoader.fetch(t.cover, bmp -> {
            // A null bitmap leaves the gradient backdrop and placeholder in place.
            if (!k.equals(currentKey) || bmp == null) return;
            // 模糊封面铺在背景图层（与封面解耦）。
            backdrop.setImageBitmap(Ui.blur(bmp, store.bgBlur()));
            disc.setCover(bmp);
            if (cardCover != null) cardCover.setImageBitmap(bmp);
            if (coverPlaceholder != null && !builtVinyl) coverPlaceholder.setVisibility(View.GONE);
        });

        // On failure, lyrics are set to empty rather than keeping whatever was shown. Both
        // branches are ignored once another track has been bound.
        Api.lyric(t, new Api.TextCb() {
            @Override public void ok(String text) {
                if (k.equals(currentKey)) lyric.setLyric(text);
            }
            @Override public void fail(String m) {
                if (k.equals(currentKey)) lyric.setLyric("");
            }
        });
    }

    /**
     * Gives each title/artist pair a stable hue. The name hash is multiplied by 31 and added to
     * the artist hash, and a missing field counts as 0.
     */
    private int accentOf(Track t) {
        int h = ((t.name == null ? 0 : t.name.hashCode()) * 31
                + (t.artist == null ? 0 : t.artist.hashCode()));
        // Taking the remainder before abs keeps the result in 0..359, even when the sum overflows
        // to a negative value. For example, a sum of −725 gives −725 % 360 = −5, and abs makes
        // that 5.
        h = Math.abs(h % 360);
        return Color.HSVToColor(new float[]{h, .42f, .55f});
    }

    private String sourceName(String s) {
        // Both "gqh" and "gequhai" map to the same label and "station" to another. Every other
        // value, including null (the equals calls are on the literals), falls back to the default
        // label.
        return "gqh".equals(s) || "gequhai".equals(s) ? "歌曲海"
                : "station".equals(s) ? "站长精选" : "网易云";
    }

    // ============================================================
    // 交互动作
    // ============================================================

    private void toggleFavorite() {
        // toggleFavorite in the store reports the new state, which chooses the toast. The icon is
        // re-read from the store instead of being flipped locally.
        Track t = player.current(); if (t == null) return;
        boolean on = store.toggleFavorite(t);
        refreshFavorite(t);
        Ui.toast(this, on ? "已收藏" : "已取消收藏");
    }

    private void refreshFavorite(Track t) {
        if (favIcon == null) return;
        // Favourites use the accent colour, and the plain outline stays white.
        boolean on = store.isFavorite(t);
        favIcon.setImageResource(on ? R.drawable.ic_heart_filled : R.drawable.ic_heart);
        favIcon.setColorFilter(on ? Ui.ACCENT : 0xFFFFFFFF);
    }

    /**
     * Also refreshes the speed label, so the speed sheet can call this single method after
     * changing speed.
     */
    private void refreshModes() {
        int m = player.repeatMode(); boolean sh = player.shuffle();
        repeatBtn.setImageResource(sh ? R.drawable.ic_shuffle
                : m == 2 ? R.drawable.ic_repeat_one : R.drawable.ic_repeat);
        // 激活态用强调色，让「开了什么模式」一眼可见
        repeatBtn.setColorFilter(sh || m != 0 ? Ui.ACCENT : 0xFFFFFFFF);
        if (speedLabel != null) speedLabel.setText(speedText());
    }

    private String speedText() {
        // Float's own text: 0.75 shows as "0.75x", 1.25 as "1.25x" and 2 as "2.0x", always with a dot.
        return player.speed() + "x";
    }

    private void shareTrack() {
        // With no current track, only a toast is shown and no share chooser opens.
        Track t = player.current(); if (t == null) { Ui.toast(this, "还没有播放歌曲"); return; }
        Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, "我在听《" + t.name + "》- " + t.artist
                + "\nhttps://music.example/");
        startActivity(Intent.createChooser(i, "分享歌曲"));
    }

    /** 下载当前歌曲音频：先检查存储权限，再交给 Downloader。 */
    private void downloadCurrent() {
        Track t = player.current(); if (t == null) return;
        // When permission is still needed, it is requested and the download is abandoned. The user
        // has to tap again after granting it.
        if (Downloader.needsStoragePermission(this)) {
            Downloader.requestPermission(this, 77);
            Ui.toast(this, "请允许存储权限后再点下载"); return;
        }
        Downloader.downloadTrack(this, t, (ok, msg) -> Ui.toast(this, msg));
    }

    // ---------- 歌词样式：实时调节面板（所见即所得）----------
    private void showLyricStyle() {
        // Each slider change is saved to the store at once and re-applied to the visible lyric
        // view. Closing the dialog by any means keeps the last values; there is no cancel or
        // revert.
        Dialog d = dialog(); GlassLayout box = dialogBox();
        box.addView(Ui.text(this, "歌词样式", 18, 0xFFF7F8FC, true));
        TextView hint = Ui.text(this, "拖动即可实时预览", 10, 0xFF9AA4BC);
        Ui.margins(hint, 1, 4, 0, 0); box.addView(hint);

        // 字号调节（实时预览）
        box.addView(styleSlider("字号", 80, 135, Math.round(store.fontScale() * 100),
                v -> { store.setFontScale(v / 100f); lyric.setStyle(store.fontScale(), store.lyricSpacing()); }));
        // 行距调节（实时预览）
        box.addView(styleSlider("行距", 100, 220, Math.round(store.lyricSpacing() * 100),
                v -> { store.setLyricSpacing(v / 100f); lyric.setStyle(store.fontScale(), store.lyricSpacing()); }));

        // 完成按钮
        TextView done = Ui.text(this, "完成", 12.5f, 0xFFFFFFFF, true);
        done.setGravity(Gravity.CENTER); Ui.pad(done, 16, 11, 16, 11);
        done.setBackground(Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 16, this));
        Ui.margins(done, 0, 14, 0, 0);
        done.setOnClickListener(v -> d.dismiss());
        box.addView(done);
        d.setContentView(box); d.show();
    }

    /** 拖动条：标题 + 百分比 + SeekBar，min..max 映射（值以整数百分比回调，所见即所得）。 */
    private View styleSlider(String name, int min, int max, int cur, IntClick onChange) {
        LinearLayout wrap = Ui.column(this);
        Ui.margins(wrap, 0, 16, 0, 0);

        LinearLayout head = Ui.row(this);
        head.addView(Ui.text(this, name, 12.5f, 0xFFF7F8FC, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView val = Ui.text(this, cur + "%", 11, Ui.ACCENT, true);
        head.addView(val);
        wrap.addView(head);

        SeekBar sb = new SeekBar(this);
        // The SeekBar runs from 0 to max − min, and min is added back on every change. For the
        // font slider (80..135) at a stored scale of 1.0, cur is 100 and progress starts at 20;
        // dragging to 55 reports 135, which is saved as 1.35.
        int range = max - min;
        sb.setMax(range);
        // A stored value outside min..max is clamped when the progress is placed. The percentage
        // label still shows the unclamped cur until the bar is moved.
        sb.setProgress(Math.max(0, Math.min(range, cur - min)));
        sb.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        sb.setThumbTintList(ColorStateList.valueOf(0xFFF7F8FC));
        sb.setProgressBackgroundTintList(ColorStateList.valueOf(0x33FFFFFF));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                int value = min + p; val.setText(value + "%");
                // Only changes made by the user call back. The initial setProgress above therefore
                // never writes to the store.
                if (u) onChange.on(value);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        wrap.addView(sb);
        return wrap;
    }

    private interface IntClick { void on(int v); }

    // ---------- 更多：底部抽屉 ----------
    private void showMore() {
        // The subtitle is the current track's name, or empty when nothing plays; sheetBox omits an
        // empty subtitle. Each row dismisses the sheet before acting, so any follow-up dialog
        // opens on its own.
        Dialog d = sheet(); LinearLayout box = sheetBox("更多操作",
                player.current() == null ? "" : player.current().name);
        box.addView(sheetLabel("歌曲"));
        box.addView(sheetRow(R.drawable.ic_heart, "收藏 / 取消收藏", v -> { d.dismiss(); toggleFavorite(); }));
        box.addView(sheetRow(R.drawable.ic_download, "下载歌曲", v -> { d.dismiss(); downloadCurrent(); }));
        // 歌词下载：下载当前曲目的歌词
        box.addView(sheetRow(R.drawable.ic_lyrics, "下载歌词", v -> {
            d.dismiss();
            Track t = player.current(); if (t == null) return;
            if (Downloader.needsStoragePermission(this)) {
                Downloader.requestPermission(this, 77);
                Ui.toast(this, "请允许存储权限后再点下载"); return;
            }
            Downloader.downloadLyric(this, t, (ok, msg) -> Ui.toast(this, msg));
        }));
        box.addView(sheetRow(R.drawable.ic_add, "加入歌单", v -> { d.dismiss();
            Track t = player.current(); if (t != null) showAddToPlaylist(t); }));
        box.addView(sheetLabel("播放"));
        // The tail shows the speed as it was when the sheet was opened. The sheet is rebuilt on
        // every open, so it is current each time.
        box.addView(sheetRow(R.drawable.ic_speed, "播放倍速", speedText(), v -> { d.dismiss(); showSpeed(); }));
        box.addView(sheetRow(R.drawable.ic_lyrics, "歌词样式", v -> { d.dismiss(); showLyricStyle(); }));
        box.addView(sheetRow(R.drawable.ic_share, "分享歌曲", v -> { d.dismiss(); shareTrack(); }));
        box.addView(sheetRow(R.drawable.ic_settings, "播放设置", v -> { d.dismiss();
            startActivity(new Intent(this, SettingsActivity.class)); }));
        showSheet(d, sheetWrap(box));
    }

    // ---------- sheet 基建 ----------
    private Dialog sheet() {
        // The title bar is dropped here, before content is set. The window styling is applied
        // separately by showSheet.
        Dialog d = new Dialog(this); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    private void showSheet(Dialog d, View content) {
        // The window is configured after show, so the transparent background, bottom gravity, full
        // width and dim apply to the window that is actually displayed.
        d.setContentView(content); d.show();
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(-1, -2);
            w.setDimAmount(.55f);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    private View sheetWrap(LinearLayout box) {           // 底部留白，贴齐屏底
        FrameLayout wrap = new FrameLayout(this);
        // Side and bottom padding lift the rounded box off the screen edges. The transparent
        // window background lets that gap show the dimmed activity.
        wrap.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 18));
        // 内容过高时可滚动，防止抽屉溢出屏幕。
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false); sv.setClipToPadding(false);
        sv.addView(box, new FrameLayout.LayoutParams(-1, -2));
        wrap.addView(sv, new FrameLayout.LayoutParams(-1, -2));
        return wrap;
    }

    private LinearLayout sheetBox(String title, String sub) {
        LinearLayout box = Ui.column(this);
        box.setBackground(Ui.round(0xFF14171F, 26, this));
        box.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 8));
        View grip = new View(this);
        grip.setBackground(Ui.round(0x33FFFFFF, 2, this));
        LinearLayout.LayoutParams gripLp = new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 4));
        gripLp.gravity = Gravity.CENTER_HORIZONTAL; gripLp.topMargin = Ui.dp(this, 10);
        box.addView(grip, gripLp);

        LinearLayout head = Ui.column(this);
        Ui.margins(head, 10, 14, 10, 4);
        head.addView(Ui.text(this, title, 17, 0xFFF7F8FC, true));
        // A null or empty subtitle adds no row at all, so the heading does not get blank space
        // under it.
        if (sub != null && !sub.isEmpty()) {
            TextView s = Ui.text(this, sub, 10.5f, 0xFF9AA4BC);
            s.setSingleLine(true); s.setEllipsize(TextUtils.TruncateAt.END);
            Ui.margins(s, 1, 5, 0, 0); head.addView(s);
        }
        box.addView(head);
        return box;
    }

    private TextView sheetLabel(String s) {
        TextView t = Ui.text(this, s, 9.5f, 0xFF667089, true);
        t.setLetterSpacing(.12f);
        Ui.pad(t, 12, 10, 12, 4);
        return t;
    }

    private View sheetRow(int icon, String label, View.OnClickListener l) {
        return sheetRow(icon, label, null, l);
    }

    /**
     * A null tail adds nothing after the label. A non-null tail shows small grey text at the right
     * end, as the speed row does.
     */
    private View sheetRow(int icon, String label, String tail, View.OnClickListener l) {
        LinearLayout r = Ui.row(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(r, 12, 12, 12, 12);
        r.setBackground(Ui.ripple(this, 0x0DFFFFFF, 14));
        r.addView(Ui.icon(this, icon, 0xCCFFFFFF, 18), new LinearLayout.LayoutParams(Ui.dp(this, 18), Ui.dp(this, 18)));
        TextView lab = Ui.text(this, label, 13.5f, 0xFFF7F8FC);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.leftMargin = Ui.dp(this, 14); lab.setLayoutParams(lp);
        r.addView(lab);
        if (tail != null) r.addView(Ui.text(this, tail, 11, 0xFF9AA4BC));
        r.setOnClickListener(l);
        return r;
    }

    // ---------- 倍速 ----------
    private static final float[] SPEEDS = {0.75f, 1f, 1.25f, 1.5f, 2f};

    private void showSpeed() {
        Dialog d = sheet(); LinearLayout box = sheetBox("播放倍速", "选择后立即生效");
        for (float s : SPEEDS) {
            // Speeds are compared with a 0.01 tolerance rather than ==, so a float that is stored
            // and read back slightly off still marks the right row.
            boolean on = Math.abs(player.speed() - s) < .01f;
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            Ui.pad(row, 12, 12, 12, 12);
            row.setBackground(Ui.ripple(this, 0x0DFFFFFF, 14));
            TextView lab = Ui.text(this, s + "x", 13.5f,
                    on ? Ui.ACCENT : 0xFFF7F8FC, true);
            lab.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(lab);
            if (on) row.addView(Ui.icon(this, R.drawable.ic_check, Ui.ACCENT, 16));
            row.setOnClickListener(v -> {
                // refreshModes runs straight after setSpeed, so the speed label in the actions bar
                // changes before the sheet closes.
                player.setSpeed(s); refreshModes(); d.dismiss();
                Ui.toast(this, "倍速 " + s + "x");
            });
            box.addView(row);
        }
        showSheet(d, sheetWrap(box));
    }

    // ---------- 加入歌单 ----------

    private void showAddToPlaylist(Track t) {
        // Lists every stored playlist with its track count. Tapping one adds the track and closes
        // the dialog; the create button leads to a second dialog that makes a new playlist and
        // adds the track.
        Dialog d = dialog(); GlassLayout box = dialogBox();
        box.setTintColor(Ui.alpha(Ui.ACCENT, 34));
        box.addView(Ui.text(this, "加入歌单", 18, 0xFFF7F8FC, true));
        TextView hint = Ui.text(this, "选择要添加到的本地歌单", 10, 0xFF9AA4BC);
        Ui.margins(hint, 1, 4, 0, 0); box.addView(hint);

        ScrollView sv = new ScrollView(this);
        LinearLayout listCol = Ui.column(this);
        sv.addView(listCol);
        // The fixed 296 dp height keeps the dialog the same size whatever the number of playlists.
        // Longer lists scroll inside it.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 296));
        slp.topMargin = Ui.dp(this, 12);
        box.addView(sv, slp);

        List<Playlist> lists = store.playlists();
        for (Playlist p : lists) {
            LinearLayout row = Ui.row(this);
            Ui.pad(row, 10, 10, 10, 10);
            row.setBackground(Ui.ripple(this, 0x0DFFFFFF, 12));
            ImageView ic = Ui.icon(this, R.drawable.ic_music, 0xFF9AA4BC, 15);
            row.addView(ic, new LinearLayout.LayoutParams(Ui.dp(this, 15), Ui.dp(this, 15)));
            TextView name = Ui.text(this, p.name, 12.5f, 0xFFF7F8FC, true);
            Ui.margins(name, 10, 0, 0, 0);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(name);
            row.addView(Ui.text(this, p.tracks.size() + " 首", 9.5f, 0xFF667089));
            row.setOnClickListener(v -> {
                // false from addToPlaylist is reported as the song already being in that playlist.
                boolean ok = store.addToPlaylist(p.id, t);
                d.dismiss();
                Ui.toast(this, ok ? "已加入「" + p.name + "」" : "这首歌已经在歌单里");
            });
            listCol.addView(row);
        }
        // With no playlists, a hint row is shown instead, and the create button below stays
        // available.
        if (lists.isEmpty()) listCol.addView(Ui.text(this, "还没有歌单，先新建一个", 10.5f, 0xFF667089));

        // 新建歌单并加入
        TextView create = Ui.text(this, "＋ 新建歌单并加入", 12, 0xFFFFFFFF, true);
        create.setGravity(Gravity.CENTER); Ui.pad(create, 16, 11, 16, 11);
        create.setBackground(Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 16, this));
        Ui.margins(create, 0, 12, 0, 0);
        create.setOnClickListener(v -> { d.dismiss(); showCreatePlaylist(t); });
        box.addView(create);

        d.setContentView(box); d.show();
    }

    private void showCreatePlaylist(Track t) {
        EditText et = new EditText(this);
        et.setHint("给歌单起个名字"); et.setTextColor(0xFFF7F8FC); et.setHintTextColor(0xFF667089);
        et.setTextSize(14); et.setTypeface(Ui.font(this)); et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setBackground(Ui.round(0x18FFFFFF, 14, this));
        Ui.pad(et, 14, 10, 14, 10);
        Dialog d = dialog(); GlassLayout box = dialogBox();
        box.addView(Ui.text(this, "新建歌单", 18, 0xFFF7F8FC, true));
        box.addView(et, new LinearLayout.LayoutParams(-1, -2));
        TextView ok = Ui.text(this, "创建并加入", 12.5f, 0xFFFFFFFF, true);
        ok.setGravity(Gravity.CENTER); Ui.pad(ok, 16, 11, 16, 11);
        ok.setBackground(Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 16, this));
        Ui.margins(ok, 0, 12, 0, 0);
        ok.setOnClickListener(v -> {
            // The name is trimmed, so a name of only spaces counts as empty and keeps the dialog
            // open.
            String name = et.getText().toString().trim();
            if (name.isEmpty()) { Ui.toast(this, "请输入歌单名称"); return; }
            Playlist p = store.createPlaylist(name);
            // The new playlist starts empty, so the return value of addToPlaylist is not checked
            // and the success toast is always shown.
            store.addToPlaylist(p.id, t);
            d.dismiss(); Ui.toast(this, "已加入「" + p.name + "」");
        });
        box.addView(ok);
        d.setContentView(box); d.show();
    }

    // ---------- 弹窗基建（液态玻璃）----------
    private Dialog dialog() {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is styled before show: transparent so the glass box's rounded corners show,
        // 20 dp narrower than the screen on each side, and dimmed at 0.6 behind.
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 40), -2);
            d.getWindow().getAttributes().dimAmount = .6f;
            d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // 键盘升起时窗口整体上移，标题/输入框/按钮不被遮
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return d;
    }

    /** 液态玻璃弹窗底板：圆角 + 深色着色 + 内边距。 */
    private GlassLayout dialogBox() {
        GlassLayout g = new GlassLayout(this);
        // The tint is nearly opaque dark. showAddToPlaylist overrides it with an accent tint after
        // creation.
        g.setRadius(26); g.setTintColor(0xF01A1E27);
        Ui.pad(g, 22, 22, 22, 18);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = Ui.dp(this, 18); lp.rightMargin = Ui.dp(this, 18);
        g.setLayoutParams(lp);
        return g;
    }
}
