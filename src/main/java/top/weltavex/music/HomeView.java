/*
 * Builds the app's scrolling home screen in code and fills it with music data. The constructor
 * lays out, top to bottom, a header, a title with a clock and quote line, a hero card, four
 * horizontal card sections, a vertical new-songs list and a status line. The list containers are
 * kept as fields so that refresh() can rebuild them. refresh() renders the station picks at once
 * from Api.station(). It then waits on two Api callbacks: one fills the charts, hot and new
 * sections, the other fills the recommendations. Every tap is forwarded to the host through the
 * Nav set by setNav, and taps do nothing while no Nav is set.
 */
package top.weltavex.music;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeView extends ScrollView {

    /**
     * Callbacks to the hosting screen for navigation and playback. playTracks receives the whole
     * list plus the start position, so the player can continue through the rest of the list after
     * the tapped track.
     */
    public interface Nav {
        void openDiscover();
        void openBoard(String key, String name);
        void openPlaylist(Playlist playlist);
        void playTracks(List<Track> tracks, int startIndex);
        void openLibrary();
    }

    private final Context c;
    private final LinearLayout root;
    private final TextView clock;
    private final TextView quote;
    private final LinearLayout topRow, hotRow, newList, stationRow, recRow;
    private final TextView status;
    private Nav nav;

    /**
     * These start as empty lists rather than null. The click guards and render methods can then
     * call isEmpty() and size() before the first load finishes.
     */
    private List<Track> station = new ArrayList<>();
    private List<Track> hot = new ArrayList<>();
    private List<Track> newest = new ArrayList<>();
    /**
     * Set by refresh() and cleared only in the boards callback, on success or failure. While it is
     * set, further refresh() calls return at once, so overlapping loads cannot rebuild the
     * sections twice.
     */
    private boolean loading;

    /**
     * Cover images for the chart cards. Entry i goes with BOARD_KEYS[i] and BOARD_NAMES[i], so all
     * three arrays must keep the same length and order.
     */
    private static final String[] COVERS = {
            "https://p1.music.126.net/rIi7Qzy2i2Y_1QD7cd0MYA==/109951170048506929.jpg",
            "https://p1.music.126.net/5guhqPBTcIrrhLBotgaT6w==/109951170048511751.jpg",
            "https://p1.music.126.net/BaP9nrocNTL3gGThysv4eQ==/109951170091896587.jpg",
            "https://p1.music.126.net/0SUEG8yDACfx0Bw2MYFv4Q==/109951170048519512.jpg"
    };
    private static final String[] BOARD_KEYS = {"top", "new", "original", "hot"};
    private static final String[] BOARD_NAMES = {"飙升榜", "新歌榜", "原创榜", "热歌榜"};
    private static final String[] QUOTES = {
            "把耳机音量调到刚好，世界就安静了。",
            "音乐是时间的形状，也是心情的底色。",
            "今天也要听一首让自己发光的歌。",
            "有些旋律，一响起就回到了某个夏天。"
    };

    /**
     * Views are added to root in the order they appear on screen. The section helpers add
     * themselves to root as a side effect, so moving a call here moves that section on screen.
     */
    public HomeView(Context ctx) {
        super(ctx);
        this.c = ctx;
        // Fill-viewport stretches root to at least the screen height even when there is little
        // content.
        setFillViewport(true);
        setClipToPadding(false);
        setVerticalScrollBarEnabled(false);

        root = Ui.column(ctx);
        root.setPadding(Ui.dp(ctx, 22), Ui.dp(ctx, 12), Ui.dp(ctx, 22), Ui.dp(ctx, 22));
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = Ui.row(ctx);
        TextView brand = Ui.text(ctx, "AURORA MUSIC", 10, 0xFF667089, true);
        brand.setLetterSpacing(0.18f);
        header.addView(brand);
        // A zero-width view with weight 1 takes all the spare width in the row, which pushes the
        // next view to the right edge.
        header.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView hdr = Ui.text(ctx, "现在就听  ›", 11, Ui.ACCENT, true);
        // Reads the station field when tapped, not when the listener is built, so it plays
        // whatever the latest refresh() loaded.
        hdr.setOnClickListener(v -> { if (!station.isEmpty() && nav != null) nav.playTracks(station, 0); });
        header.addView(hdr);
        root.addView(header);

        LinearLayout titleBox = Ui.column(ctx);
        Ui.margins(titleBox, 0, 26, 0, 0);
        TextView title = Ui.text(ctx, "现在就听", 38, 0xFFF7F8FC, true);
        title.setLetterSpacing(-0.02f);
        titleBox.addView(title);

        LinearLayout sub = Ui.row(ctx);
        Ui.margins(sub, 2, 12, 0, 0);
        clock = Ui.text(ctx, "", 11, 0xFF9AA4BC);
        clock.setLetterSpacing(0.04f);
        sub.addView(clock);
        View dot = new View(ctx);
        dot.setBackground(Ui.round(Ui.ACCENT, 2, ctx));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(ctx, 3), Ui.dp(ctx, 3));
        dlp.leftMargin = Ui.dp(ctx, 10);
        dot.setLayoutParams(dlp);
        sub.addView(dot);
        quote = Ui.text(ctx, QUOTES[0], 11, 0xFF9AA4BC);
        quote.setSingleLine(true);
        quote.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the quote whatever space the clock and dot leave. Because
        // it is limited to one line, a long quote is cut off with an ellipsis.
        quote.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Ui.margins(quote, 10, 0, 0, 0);
        sub.addView(quote);
        titleBox.addView(sub);
        root.addView(titleBox);

        root.addView(hero());

        topRow = section("Top Charts", "每周更新的流行坐标", "查看全部", v -> { if (nav != null) nav.openDiscover(); });
        recRow = section("为你推荐", "按心情挑一张，慢慢听", "发现更多", v -> { if (nav != null) nav.openDiscover(); });
        hotRow = section("热歌榜", "此刻大家都在循环", "全部播放", v -> { if (!hot.isEmpty() && nav != null) nav.playTracks(hot, 0); });
        stationRow = section("站长精选", "无损直连 · 不经过第三方代理", "播放全部", v -> { if (!station.isEmpty() && nav != null) nav.playTracks(station, 0); });
        // Sections attach themselves to root when they are built, so the call order here is the
        // order on screen. The status line is added below them because it comes after.
        // newList holds the inner column returned by sectionVertical, not the whole section.
        // Clearing it keeps the heading and the "刷新" action.
        newList = sectionVertical("新歌速递", "刚刚抵达的好声音", "刷新", v -> refresh());

        status = Ui.text(ctx, "正在连接音乐馆…", 11, 0xFF667089);
        Ui.margins(status, 2, 22, 0, 6);
        root.addView(status);

        // Filled once right away so the clock line is not blank during the first 30 seconds.
        updateClock();
        // Refresh the clock line every 30 seconds
        postDelayed(new Runnable() {
            @Override public void run() {
                updateClock();
                postDelayed(this, 30000);
            }
        }, 30000);
    }

    /**
     * Every call site checks nav for null, so this may be called before or after refresh().
     */
    public void setNav(Nav n) { nav = n; }

    /**
     * Picks a greeting from the hour of the day (0–23). For example, h = 5 gives the late-night
     * text, 11 gives morning, 17 gives afternoon, and 18 or later gives evening.
     */
    private String greetText() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 6)  return "夜深了，\n音乐旅人";
        if (h < 12) return "早上好，\n音乐旅人";
        if (h < 18) return "下午好，\n音乐旅人";
        return "晚上好，\n音乐旅人";
    }

    /**
     * Calendar.MONTH counts from 0, so one is added. DAY_OF_WEEK counts from 1 for Sunday, so one
     * is subtracted to index wk; Sunday maps to wk[0].
     */
    private void updateClock() {
        Calendar cal = Calendar.getInstance();
        String[] wk = {"日", "一", "二", "三", "四", "五", "六"};
        clock.setText(String.format(Locale.CHINA, "%02d:%02d · %d月%d日 周%s",
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                wk[cal.get(Calendar.DAY_OF_WEEK) - 1]));
        // The quote changes with both the day and the hour. For example, day-of-year 100 at 15:00
        // gives (100 + 15) % 4 = 3, which is the last quote.
        quote.setText(QUOTES[(cal.get(Calendar.DAY_OF_YEAR) + cal.get(Calendar.HOUR_OF_DAY)) % QUOTES.length]);
    }

    /**
     * The whole card, and also its play button, start the station list from its first track. The
     * "发现更多" button inside it opens the discover screen instead.
     */
    private View hero() {
        GlassLayout hero = new GlassLayout(c);
        hero.setRadius(28);
        hero.setTintColor(0x2EFFFFFF);
        Ui.pad(hero, 26, 26, 26, 24);
        Ui.margins(hero, 0, 26, 0, 0);

        LinearLayout top = Ui.row(c);
        TextView eye = Ui.text(c, "FOR YOU", 10, Ui.ACCENT, true);
        eye.setLetterSpacing(0.18f);
        top.addView(eye);
        top.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
        top.addView(Ui.text(c, "每日更新", 10, 0xFF667089));
        hero.addView(top);

        TextView heroT = Ui.text(c, "每日精选", 32, 0xFFF7F8FC, true);
        Ui.margins(heroT, 0, 18, 0, 0);
        hero.addView(heroT);

        TextView desc = Ui.text(c, "歌曲海 · 网易云\n一条队列，接着上次继续听", 13, 0xFF9AA4BC);
        // Adds 7dp of extra space between lines and scales line height by 1.08 for the two-line
        // description.
        desc.setLineSpacing(Ui.dp(c, 7), 1.08f);
        Ui.margins(desc, 0, 12, 0, 0);
        hero.addView(desc);

        LinearLayout btns = Ui.row(c);
        Ui.margins(btns, 0, 22, 0, 0);
        TextView play = Ui.text(c, "▶  立即播放", 14, 0xFFFFFFFF, true);
        play.setGravity(Gravity.CENTER);
        Ui.pad(play, 22, 13, 22, 13);
        play.setBackground(Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 26, c));
        play.setOnClickListener(v -> { if (!station.isEmpty() && nav != null) nav.playTracks(station, 0); });
        btns.addView(play);
        TextView more = Ui.text(c, "发现更多", 13, 0xFFF7F8FC, true);
        more.setGravity(Gravity.CENTER);
        Ui.pad(more, 18, 13, 18, 13);
        more.setBackground(Ui.ripple(c, 0x14FFFFFF, 24));
        Ui.margins(more, 12, 0, 0, 0);
        more.setOnClickListener(v -> { if (nav != null) nav.openDiscover(); });
        btns.addView(more);
        hero.addView(btns);

        hero.setOnClickListener(v -> { if (!station.isEmpty() && nav != null) nav.playTracks(station, 0); });
        return hero;
    }

    /**
     * Builds the same heading as section(), but stacks its content vertically instead of in a
     * horizontal scroller. It returns only the inner column, so callers that clear it keep the
     * heading and its action.
     */
    private LinearLayout sectionVertical(String name, String hint, String actionText, View.OnClickListener onAction) {
        LinearLayout sec = Ui.column(c);
        Ui.margins(sec, 0, 34, 0, 0);
        root.addView(sec);
        LinearLayout head = Ui.row(c);
        LinearLayout left = Ui.column(c);
        left.addView(Ui.text(c, name, 21, 0xFFF7F8FC, true));
        TextView hintView = Ui.text(c, hint, 11, 0xFF9AA4BC);
        Ui.margins(hintView, 1, 6, 0, 0);
        left.addView(hintView);
        // Weight 1 on the title column pushes the action text to the right edge of the heading
        // row.
        head.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView action = Ui.text(c, actionText + "  ›", 11, 0xFF9AA4BC);
        action.setGravity(Gravity.CENTER);
        Ui.pad(action, 10, 8, 2, 8);
        action.setOnClickListener(onAction);
        head.addView(action);
        sec.addView(head);
        LinearLayout listBox = Ui.column(c);
        Ui.margins(listBox, 0, 10, 0, 0);
        sec.addView(listBox);
        return listBox;
    }

    /**
     * Adds a titled section to root and returns the row that the cards go into. The row sits
     * inside a HorizontalScrollView, so a wide row scrolls sideways instead of being squeezed to
     * the screen width.
     */
    private LinearLayout section(String name, String hint, String actionText, View.OnClickListener onAction) {
        LinearLayout sec = Ui.column(c);
        Ui.margins(sec, 0, 34, 0, 0);
        root.addView(sec);

        LinearLayout head = Ui.row(c);
        LinearLayout left = Ui.column(c);
        left.addView(Ui.text(c, name, 21, 0xFFF7F8FC, true));
        TextView hintView = Ui.text(c, hint, 11, 0xFF9AA4BC);
        Ui.margins(hintView, 1, 6, 0, 0);
        left.addView(hintView);
        head.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView action = Ui.text(c, actionText + "  ›", 11, 0xFF9AA4BC);
        action.setGravity(Gravity.CENTER);
        Ui.pad(action, 10, 8, 2, 8);
        action.setOnClickListener(onAction);
        head.addView(action);
        sec.addView(head);

        HorizontalScrollView hs = new HorizontalScrollView(c);
        hs.setHorizontalScrollBarEnabled(false);
        // Top padding with clip-to-padding off leaves room above the cards without cutting off
        // anything drawn into the padded area.
        hs.setClipToPadding(false);
        hs.setPadding(0, Ui.dp(c, 16), 0, 0);
        LinearLayout rowBox = Ui.row(c);
        // The row is WRAP_CONTENT wide, so it can grow past the screen width; that is what gives
        // the scroller something to scroll.
        hs.addView(rowBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sec.addView(hs);
        return rowBox;
    }

    /**
     * The station list is loaded and drawn first, without waiting for a callback, so those picks
     * appear before the chart data arrives.
     */
    public void refresh() {
        if (loading) return;
        loading = true;
        status.setVisibility(VISIBLE);
        status.setText("正在连接音乐馆…");

        station = Api.station();
        renderStation();

        // A single boards response feeds the chart cards, the hot row and the new list. On
        // failure, loading is cleared so the "刷新" action can try again, and the status line stays
        // visible with the error message.
        Api.boards(new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                renderBoards(data);
                renderNew(data);
                loading = false;
                status.setVisibility(GONE);
            }
            @Override public void fail(String msg) {
                loading = false;
                status.setText("榜单加载失败：" + msg);
            }
        });
        // Not tied to the loading flag or the status line. If this call fails, the recommendations
        // row keeps whatever it showed before.
        Api.recommended(new Api.Cb<List<Playlist>>() {
            @Override public void ok(List<Playlist> data) { renderRecommended(data); }
            @Override public void fail(String msg) { }
        });
    }

    /**
     * Makes one card per board key, showing how many entries that key holds in the response. A
     * missing or non-array key shows a count of 0 rather than failing.
     */
    private void renderBoards(JSONObject data) {
        topRow.removeAllViews();
        for (int i = 0; i < BOARD_KEYS.length; i++) {
            JSONArray arr = data.optJSONArray(BOARD_KEYS[i]);
            int count = arr == null ? 0 : arr.length();
            View card = boardCard(COVERS[i], BOARD_NAMES[i], count, BOARD_KEYS[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(c, 218), Ui.dp(c, 246));
            lp.rightMargin = Ui.dp(c, 12);
            card.setLayoutParams(lp);
            topRow.addView(card);
        }
        // The "hot" array is read twice: once above for its card count, and again here for the hot
        // row's tracks.
        hot = boardList(data.optJSONArray("hot"));
        renderHot();
    }

    private void renderNew(JSONObject data) {
        newest = boardList(data.optJSONArray("new"));
        newList.removeAllViews();
        // Shows at most the first five new songs. Each row still gets the full newest list as its
        // queue, so playback can go past the fifth.
        for (int i = 0; i < Math.min(5, newest.size()); i++) newList.addView(inlineRow(newest, i));
        if (newest.isEmpty()) newList.addView(Ui.text(c, "暂无新歌数据", 11, 0xFF667089));
    }

    private void renderHot() {
        hotRow.removeAllViews();
        // Shows at most 12 cards, numbered from 1, while each card queues the whole hot list. For
        // example, tapping card 3 calls playTracks(hot, 2), even when hot holds more than 12
        // tracks.
        for (int i = 0; i < Math.min(12, hot.size()); i++)
            hotRow.addView(songCard(hot.get(i), i + 1, hot, i));
    }

    /**
     * Unlike the hot row, this has no limit: every station track gets a card.
     */
    private void renderStation() {
        stationRow.removeAllViews();
        for (int i = 0; i < station.size(); i++)
            stationRow.addView(songCard(station.get(i), i + 1, station, i));
        if (station.isEmpty())
            stationRow.addView(Ui.text(c, "暂无精选曲目", 11, 0xFF667089));
    }

    /**
     * Adds a card for each playlist, or a placeholder text when the list is empty.
     */
    private void renderRecommended(List<Playlist> data) {
        recRow.removeAllViews();
        for (Playlist pl : data) recRow.addView(playlistCard(pl));
        if (data.isEmpty()) recRow.addView(Ui.text(c, "暂无推荐歌单", 11, 0xFF667089));
    }

    /**
     * Turns a board array into tracks. A null array gives an empty list, and entries that are not
     * objects are skipped. A missing id becomes the string "null", because String.valueOf is
     * called on the null result of opt. The cover uses "pic" if present, otherwise "cover",
     * otherwise an empty string.
     */
    private List<Track> boardList(JSONArray arr) {
        List<Track> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Track t = new Track();
            t.id = String.valueOf(o.opt("id"));
            t.name = o.optString("name", "");
            t.artist = o.optString("artist", "");
            t.album = "榜单";
            t.cover = Api.https(o.optString("pic", o.optString("cover", "")));
            t.source = "netease";
            out.add(t);
        }
        return out;
    }

    /**
     * The card is sized by its caller in renderBoards. Tapping it opens the board by key and name
     * rather than playing it.
     */
    private View boardCard(String cover, String name, int count, String key) {
        FrameLayout card = new FrameLayout(c);
        card.setBackground(Ui.round(0xFF151A28, 24, c));
        card.setForeground(Ui.ripple(c, 0x00FFFFFF, 24));
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        ImageLoader.load(cover, iv, 24);
        View shade = new View(c);
        // The dark-to-clear gradient runs from the bottom up, so the white title and count at the
        // bottom stay readable over any cover.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xE605060A, 0x9905060A, 0x1505060A, 0x0005060A}));
        card.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        TextView kicker = Ui.text(c, "TOP CHART", 8.5f, 0xFFFFFFFF, true);
        kicker.setLetterSpacing(0.12f);
        Ui.pad(kicker, 8, 4, 8, 4);
        kicker.setBackground(Ui.round(0x33FFFFFF, 10, c));
        FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(-2, -2);
        kp.leftMargin = Ui.dp(c, 14); kp.topMargin = Ui.dp(c, 14);
        card.addView(kicker, kp);

        LinearLayout body = Ui.column(c);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, -2);
        bp.leftMargin = Ui.dp(c, 16); bp.rightMargin = Ui.dp(c, 16); bp.bottomMargin = Ui.dp(c, 16);
        bp.gravity = Gravity.BOTTOM;
        card.addView(body, bp);
        body.addView(Ui.text(c, name, 23, 0xFFFFFFFF, true));
        TextView sub = Ui.text(c, "每周更新 · " + count + " 首", 10, 0xCCF7F8FC);
        Ui.margins(sub, 1, 5, 0, 0);
        body.addView(sub);

        // This play badge has no listener of its own, so a tap on it reaches the card's listener
        // and opens the board.
        FrameLayout play = new FrameLayout(c);
        play.setBackground(Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 22, c));
        ImageView piv = Ui.icon(c, R.drawable.ic_play, 0xFFFFFFFF, 16);
        piv.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(c, 16), Ui.dp(c, 16), Gravity.CENTER));
        play.addView(piv);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(Ui.dp(c, 44), Ui.dp(c, 44));
        pp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        pp.rightMargin = Ui.dp(c, 14); pp.bottomMargin = Ui.dp(c, 14);
        card.addView(play, pp);

        card.setOnClickListener(v -> { if (nav != null) nav.openBoard(key, name); });
        return card;
    }

    /**
     * A fixed 148dp wide card with a square cover, a track-count badge, the name and the creator.
     * A tap passes the same Playlist object to openPlaylist.
     */
    private View playlistCard(Playlist pl) {
        LinearLayout card = Ui.column(c);
        card.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, 148), ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.margins(card, 0, 0, 12, 0);
        FrameLayout cover = new FrameLayout(c);
        cover.setBackground(Ui.round(0xFF151A28, 20, c));
        card.addView(cover, new LinearLayout.LayoutParams(Ui.dp(c, 148), Ui.dp(c, 148)));
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        ImageLoader.load(pl.cover, iv, 20);
        View shade = new View(c);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xAA05060A, 0x0005060A}));
        cover.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        TextView cnt = Ui.text(c, "▶ " + Ui.count(pl.trackCount), 9, 0xFFFFFFFF, true);
        Ui.pad(cnt, 7, 3, 7, 3);
        cnt.setBackground(Ui.round(0x66000000, 10, c));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, -2);
        cp.leftMargin = Ui.dp(c, 9); cp.bottomMargin = Ui.dp(c, 9); cp.gravity = Gravity.BOTTOM;
        cover.addView(cnt, cp);

        TextView name = Ui.text(c, pl.name, 13.5f, 0xFFF7F8FC, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        Ui.margins(name, 2, 10, 0, 0);
        card.addView(name);
        TextView by = Ui.text(c, pl.creator, 11, 0xFF9AA4BC);
        by.setSingleLine(true);
        Ui.margins(by, 2, 5, 0, 0);
        card.addView(by);

        card.setOnClickListener(v -> { if (nav != null) nav.openPlaylist(pl); });
        return card;
    }

    /**
     * order is the number shown on the cover and is 1-based. index is the 0-based position in
     * queue that playback starts from. Callers pass order = index + 1.
     */
    private View songCard(Track t, int order, List<Track> queue, int index) {
        LinearLayout card = Ui.column(c);
        card.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, 124), ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.margins(card, 0, 0, 12, 0);

        FrameLayout cover = new FrameLayout(c);
        cover.setBackground(Ui.round(0xFF151A28, 18, c));
        card.addView(cover, new LinearLayout.LayoutParams(Ui.dp(c, 124), Ui.dp(c, 124)));
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        ImageLoader.load(t.cover, iv, 18);
        View shade = new View(c);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x7A05060A, 0x0005060A}));
        cover.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        TextView ord = Ui.text(c, String.valueOf(order), 15, 0xFFFFFFFF, true);
        ord.setGravity(Gravity.CENTER);
        ord.setBackground(Ui.round(0x66000000, 12, c));
        FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(Ui.dp(c, 26), Ui.dp(c, 26));
        op.leftMargin = Ui.dp(c, 8); op.topMargin = Ui.dp(c, 8);
        cover.addView(ord, op);

        TextView name = Ui.text(c, t.name, 13.5f, 0xFFF7F8FC, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        Ui.margins(name, 2, 10, 0, 0);
        card.addView(name);
        TextView by = Ui.text(c, t.artist, 11, 0xFF9AA4BC);
        by.setSingleLine(true);
        by.setEllipsize(TextUtils.TruncateAt.END);
        Ui.margins(by, 2, 5, 0, 0);
        card.addView(by);

        // Captures the list given at render time, not the field. A card built before a later
        // refresh keeps its old queue until the row is rebuilt.
        card.setOnClickListener(v -> { if (nav != null) nav.playTracks(queue, index); });
        return card;
    }

    /**
     * One row of the vertical new-songs list: a 48dp thumbnail, the name and artist, and a play
     * icon. Tapping anywhere on the row plays queue from index.
     */
    private View inlineRow(List<Track> queue, int index) {
        Track t = queue.get(index);
        LinearLayout row = Ui.row(c);
        Ui.pad(row, 2, 11, 2, 11);
        row.setBackground(Ui.ripple(c, 0x0DFFFFFF, 14));
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The gradient background shows through wherever the loaded image does not cover the
        // thumbnail.
        iv.setBackground(Ui.gradient(0xFF24324A, 0xFF151A28, 12, c));
        row.addView(iv, new LinearLayout.LayoutParams(Ui.dp(c, 48), Ui.dp(c, 48)));
        ImageLoader.load(t.cover, iv, 12);
        LinearLayout info = Ui.column(c);
        // Zero width with weight 1 lets the text column take the space between the thumbnail and
        // the play icon, so long names are cut off instead of pushing the icon out.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ip.leftMargin = Ui.dp(c, 12);
        info.setLayoutParams(ip);
        TextView name = Ui.text(c, t.name, 14, 0xFFF7F8FC, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);
        TextView by = Ui.text(c, t.artist, 11, 0xFF9AA4BC);
        by.setSingleLine(true);
        Ui.margins(by, 1, 5, 0, 0);
        info.addView(by);
        row.addView(info);
        row.addView(Ui.icon(c, R.drawable.ic_play, 0xFF667089, 16));
        row.setOnClickListener(v -> { if (nav != null) nav.playTracks(queue, index); });
        return row;
    }
}
