/*
 * Builds a scrolling discovery screen from code-built views: a title, a horizontal row of category
 * chips, a two-by-two grid of chart cards, a list of recommended playlists and a list of playlists
 * kept in LocalStore. The constructor only lays out empty containers and a loading label;
 * refresh() fills them, the chart grid and recommended list through asynchronous Api callbacks and
 * the local list synchronously. Every tap is forwarded to the Nav set by setNav, while creating
 * and deleting local playlists is handled here and followed by rebuilding the local list.
 */
package top.weltavex.music;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/** 发现页：分类入口、排行榜（飙升/新歌/原创/热歌四张封面卡片）、编辑精选歌单与本机歌单。 */
public class DiscoverView extends ScrollView {

    /**
     * Callbacks into the host screen for every navigation this view triggers; each click handler
     * checks nav for null, so taps before setNav have no effect.
     */
    public interface Nav {
        void openPlaylist(Playlist p);
        void openLocalPlaylist(Playlist p);
        void openBoard(String key, String title);
        void openSearch(String source);
    }

    private final Context context;
    private final LinearLayout root;
    /**
     * Holds the chart card rows; cleared and refilled by renderBoards on each successful load.
     */
    private final LinearLayout grid;
    private final LinearLayout playlistList;
    private final LinearLayout localList;
    /**
     * Starts visible as a loading label, is hidden once charts load, and shows the error text if
     * they fail.
     */
    private final TextView status;
    private Nav nav;

    /**
     * KEYS, NAMES and COVERS are parallel arrays read with the same index, so they must keep the
     * same length and order; renderBoards also reads them two at a time, so the length must stay
     * even.
     */
    private static final String[] KEYS = {"top", "new", "original", "hot"};
    private static final String[] NAMES = {"飙升榜", "新歌榜", "原创榜", "热歌榜"};
    private static final String[] COVERS = {
            "https://p1.music.126.net/rIi7Qzy2i2Y_1QD7cd0MYA==/109951170048506929.jpg",
            "https://p1.music.126.net/5guhqPBTcIrrhLBotgaT6w==/109951170048511751.jpg",
            "https://p1.music.126.net/BaP9nrocNTL3gGThysv4eQ==/109951170091896587.jpg",
            "https://p1.music.126.net/0SUEG8yDACfx0Bw2MYFv4Q==/109951170048519512.jpg",
    };

    /**
     * Creates the section containers in their on-screen order and leaves them empty until
     * refresh() runs.
     */
    public DiscoverView(Context c) {
        super(c);
        this.context = c;
        // Stretches the content to at least the viewport height so a short page still fills the
        // screen.
        setFillViewport(true);
        setClipToPadding(false);
        setVerticalScrollBarEnabled(false);

        root = Ui.column(c);
        root.setPadding(Ui.dp(c, 18), Ui.dp(c, 8), Ui.dp(c, 18), Ui.dp(c, 18));
        // Width -1 (match parent) and height -2 (wrap content) let root grow vertically inside the
        // scroll view.
        addView(root, new FrameLayout.LayoutParams(-1, -2));

        TextView title = Ui.text(c, "发现", 32, 0xFFF7F8FC, true);
        root.addView(title);
        TextView sub = Ui.text(c, "把世界调成随机播放", 11, 0xFF9AA4BC);
        Ui.margins(sub, 1, 7, 0, 0);
        root.addView(sub);
        // addCategories appends its scroller to root, so calling it here places the chips between
        // the subtitle and the chart section.
        addCategories(c);

        // 排行榜
        root.addView(sectionTitle("排行榜", "实时更新 · 四个维度"));
        grid = Ui.column(c);
        root.addView(grid);

        // 精选歌单
        root.addView(sectionTitle("编辑精选", "从场景到心情，挑一张"));
        playlistList = Ui.column(c);
        root.addView(playlistList);

        // The header row returned by sectionTitle gets the create button appended after its
        // weighted text column, pushing the button to the right edge.
        LinearLayout header = sectionTitle("我的歌单", "本机与云端同步");
        TextView add = Ui.text(c, "＋ 新建", 10.5f, Ui.ACCENT, true);
        add.setPadding(Ui.dp(c, 8), Ui.dp(c, 4), 0, Ui.dp(c, 4));
        add.setOnClickListener(v -> createPlaylist());
        header.addView(add);
        root.addView(header);
        localList = Ui.column(c);
        root.addView(localList);

        status = Ui.text(c, "正在加载…", 10.5f, 0xFF667089);
        Ui.margins(status, 1, 16, 0, 4);
        root.addView(status);
    }

    public void setNav(Nav n) { this.nav = n; }

    /**
     * Returns a row whose left column holds the heading and its subtitle; callers may append more
     * views to the row.
     */
    private LinearLayout sectionTitle(String t, String sub) {
        LinearLayout h = Ui.row(context);
        Ui.margins(h, 0, 28, 0, 12);
        LinearLayout left = Ui.column(context);
        left.addView(Ui.text(context, t, 19, 0xFFF7F8FC, true));
        TextView s = Ui.text(context, sub, 10, 0xFF9AA4BC);
        Ui.margins(s, 1, 4, 0, 0);
        left.addView(s);
        // Width 0 with weight 1 makes the text column take all space left over by anything added
        // to the row later.
        h.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        return h;
    }

    /**
     * Rebuilds the local list immediately, then starts two independent requests whose callbacks
     * render charts and recommendations whenever each finishes.
     */
    public void refresh() {
        refreshLocal();
        Api.boards(new Api.Cb<JSONObject>() {
            public void ok(JSONObject b) {
                renderBoards(b);
                // The status label only reflects chart loading, so success hides it.
                status.setVisibility(View.GONE);
            }
            // Shows the failure message and makes the label visible again in case an earlier
            // success hid it.
            public void fail(String m) { status.setText("榜单加载失败：" + m); status.setVisibility(View.VISIBLE); }
        });
        Api.recommended(new Api.Cb<List<Playlist>>() {
            public void ok(List<Playlist> pl) { renderPlaylists(pl); }
            // A failed recommendation request leaves the list as it was and touches no status.
            public void fail(String m) { /* 推荐歌单失败不影响榜单 */ }
        });
    }

    /**
     * Rebuilds the local playlist list from scratch each time; also called after a long-press
     * delete and after the create dialog closes.
     */
    public void refreshLocal() {
        localList.removeAllViews();
        List<Playlist> all = LocalStore.get(context).playlists();
        // With no playlists, a single hint tile replaces the rows and the method stops there.
        if (all.isEmpty()) {
            TextView e = Ui.text(context, "还没有歌单，点右上角新建一个", 10.5f, 0xFF667089);
            Ui.pad(e, 14, 14, 14, 14);
            e.setBackground(Ui.glassRipple(context, 0x22FFFFFF, 16));
            localList.addView(e);
            return;
        }
        for (Playlist p : all) localList.addView(localRow(p));
    }

    private void renderBoards(JSONObject b) {
        grid.removeAllViews();
        // two rows of two
        for (int i = 0; i < KEYS.length; i += 2) {
            LinearLayout row = Ui.row(context);
            row.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(context, 188)));
            row.addView(boardCard(COVERS[i], NAMES[i], KEYS[i], i), new LinearLayout.LayoutParams(0, -1, 1));
            View gap = new View(context);
            row.addView(gap, new LinearLayout.LayoutParams(Ui.dp(context, 12), 1));
            row.addView(boardCard(COVERS[i + 1], NAMES[i + 1], KEYS[i + 1], i + 1),
                    new LinearLayout.LayoutParams(0, -1, 1));
            // Only rows after the first get a top margin, keeping the first row flush with the
            // section header.
            Ui.margins(row, 0, i == 0 ? 0 : 12, 0, 0);
            grid.addView(row);
        }
    }

    /**
     * Stacks the cover image, a darkening gradient and the text labels in a FrameLayout; later
     * children draw on top of earlier ones.
     */
    private View boardCard(String cover, String name, String key, int idx) {
        FrameLayout f = new FrameLayout(context);
        f.setBackground(Ui.round(0xFF151A28, 20, context));
        f.setForeground(Ui.ripple(context, 0xFFFFFF, 20));
        ImageView img = new ImageView(context);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        f.addView(img, new FrameLayout.LayoutParams(-1, -1));
        ImageLoader.load(cover, img, 20);

        View scrim = new View(context);
        // BOTTOM_TOP puts the first, most opaque colour at the bottom and fades to fully
        // transparent at the top, so the white labels anchored at the bottom stay readable over
        // any cover.
        scrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xE605060A, 0x5505060A, 0x0005060A}));
        f.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout txt = Ui.column(context);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -2);
        tp.leftMargin = Ui.dp(context, 13); tp.bottomMargin = Ui.dp(context, 13); tp.gravity = Gravity.BOTTOM;
        f.addView(txt, tp);
        // Builds a two-digit label from the index, e.g. idx 3 gives "0" + 4 = "04 / CHART"; the
        // leading zero is fixed text, so it suits only single-digit positions.
        TextView tiny = Ui.text(context, "0" + (idx + 1) + " / CHART", 8.5f, 0xCCFFFFFF, true);
        txt.addView(tiny);
        TextView t = Ui.text(context, name, 18, 0xFFFFFFFF, true);
        Ui.margins(t, 0, 4, 0, 0);
        txt.addView(t);

        // Passes the chart key and display name captured for this card to the host.
        f.setOnClickListener(v -> { if (nav != null) nav.openBoard(key, name); });
        return f;
    }

    /**
     * Clears old rows first so repeated refreshes do not duplicate entries; an empty list shows a
     * placeholder text instead.
     */
    private void renderPlaylists(List<Playlist> list) {
        playlistList.removeAllViews();
        for (Playlist p : list) playlistList.addView(playlistRow(p));
        if (list.isEmpty()) playlistList.addView(Ui.text(context, "暂无精选歌单", 10.5f, 0xFF667089));
    }

    /**
     * Builds one tappable recommended playlist row: cover image, title, a creator and track-count
     * line, and a chevron.
     */
    private View playlistRow(Playlist p) {
        GlassLayout row = new GlassLayout(context);
        row.setRadius(18);
        row.setTintColor(0x185AC8FA);
        Ui.pad(row, 10, 10, 10, 10);
        Ui.margins(row, 0, 0, 0, 9);
        LinearLayout h = Ui.row(context);
        row.addView(h);
        ImageView cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.gradient(0xFF24324A, 0xFF151A28, 12, context));
        h.addView(cover, new LinearLayout.LayoutParams(Ui.dp(context, 64), Ui.dp(context, 64)));
        ImageLoader.load(p.cover, cover, 12);

        LinearLayout txt = Ui.column(context);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
        tlp.leftMargin = Ui.dp(context, 12); txt.setLayoutParams(tlp);
        TextView name = Ui.text(context, p.name, 13.5f, 0xFFF7F8FC, true);
        // Long names are cut to one line with a trailing ellipsis so every row keeps the same
        // height.
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(name);
        TextView sub = Ui.text(context, p.creator + " · " + Ui.count(p.trackCount) + " 首", 10, 0xFF9AA4BC);
        Ui.margins(sub, 1, 5, 0, 0);
        txt.addView(sub);
        h.addView(txt);
        h.addView(Ui.icon(context, R.drawable.ic_chevron_right, 0xFF667089, 18));

        // The lambda keeps a reference to this row's Playlist, so each row opens its own entry.
        row.setOnClickListener(v -> { if (nav != null) nav.openPlaylist(p); });
        return row;
    }

    /**
     * Builds a local playlist row with a music-note placeholder instead of a cover; tap opens it
     * and long press deletes it.
     */
    private View localRow(Playlist p) {
        GlassLayout row = new GlassLayout(context);
        row.setRadius(18);
        row.setTintColor(0x18FF375F);
        Ui.pad(row, 10, 10, 10, 10);
        Ui.margins(row, 0, 0, 0, 9);
        LinearLayout h = Ui.row(context);
        row.addView(h);

        FrameLayout ic = new FrameLayout(context);
        ic.setBackground(Ui.gradient(0xFF3A2233, 0xFF1B2438, 12, context));
        h.addView(ic, new LinearLayout.LayoutParams(Ui.dp(context, 54), Ui.dp(context, 54)));
        ImageView note = Ui.icon(context, R.drawable.ic_music, 0xCCFFFFFF, 20);
        note.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(context, 20), Ui.dp(context, 20), Gravity.CENTER));
        ic.addView(note);

        LinearLayout txt = Ui.column(context);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
        tlp.leftMargin = Ui.dp(context, 12); txt.setLayoutParams(tlp);
        txt.addView(Ui.text(context, p.name, 13, 0xFFF7F8FC, true));
        // The count comes from the in-memory track list, so it reflects the store's state at the
        // time the list was last rebuilt.
        TextView sub = Ui.text(context, p.tracks.size() + " 首 · 长按删除", 10, 0xFF9AA4BC);
        Ui.margins(sub, 1, 4, 0, 0);
        txt.addView(sub);
        h.addView(txt);
        h.addView(Ui.icon(context, R.drawable.ic_chevron_right, 0xFF667089, 18));

        row.setOnClickListener(v -> { if (nav != null) nav.openLocalPlaylist(p); });
        // Deletes straight away by id with no confirmation, then rebuilds the whole local list so
        // the row disappears.
        row.setOnLongClickListener(v -> {
            LocalStore.get(context).deletePlaylist(p.id);
            refreshLocal();
            // Returning true consumes the long press, so the normal click does not also fire.
            return true;
        });
        return row;
    }

    /**
     * Builds the category chips in a row wrapped in a horizontal scroller and appends the scroller
     * to root.
     */
    private void addCategories(Context c) {
        LinearLayout row = Ui.row(c);
        Ui.margins(row, 0, 16, 0, 0);
        String[] cats = {"歌曲海", "网易云", "无损", "华语", "电子", "深夜"};
        for (int i = 0; i < cats.length; i++) {
            // Chip 0 is styled as the selected chip with bright bold text and an accent gradient;
            // the rest use dimmer text on a glass background.
            TextView chip = Ui.text(c, cats[i], 10.5f, i == 0 ? 0xFFF7F8FC : 0xFF9AA4BC, i == 0);
            chip.setGravity(Gravity.CENTER);
            Ui.pad(chip, 12, 7, 12, 7);
            chip.setBackground(i == 0 ? Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 16, c)
                    : Ui.glassRipple(c, 0x22FFFFFF, 16));
            Ui.margins(chip, 0, 0, 8, 0);
            // Copies the label into a final local so each lambda captures its own chip's text.
            final String cat = cats[i];
            chip.setOnClickListener(v -> {
                if (nav == null) return;
                // Only the first two chips are mapped to search source keys passed to
                // nav.openSearch.
                if (cat.equals("歌曲海")) nav.openSearch("gqh");
                else if (cat.equals("网易云")) nav.openSearch("netease");
            });
            row.addView(chip);
        }
        // Wrapping the row in a horizontal scroller lets the chips scroll sideways when they are
        // wider than the screen.
        HorizontalScrollView sc = new HorizontalScrollView(c);
        sc.setHorizontalScrollBarEnabled(false);
        sc.addView(row);
        root.addView(sc);
    }

    /**
     * Shows a dialog with a name field and a create button; confirming stores the playlist and
     * rebuilds the local list.
     */
    private void createPlaylist() {
        EditText input = new EditText(context);
        input.setHint("给歌单起个名字");
        input.setTextColor(0xFFF7F8FC);
        input.setHintTextColor(0xFF667089);
        input.setTextSize(14);
        input.setTypeface(Ui.font(context));
        input.setBackground(Ui.round(0x18FFFFFF, 14, context));
        Ui.pad(input, 14, 10, 14, 10);

        Dialog dialog = new Dialog(context);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        GlassLayout box = new GlassLayout(context);
        box.setRadius(24);
        box.setTintColor(Ui.alpha(Ui.ACCENT, 34));
        Ui.pad(box, 18, 18, 18, 16);
        box.addView(Ui.text(context, "新建歌单", 18, 0xFFF7F8FC, true));
        Ui.margins(input, 0, 14, 0, 0);
        box.addView(input);
        TextView ok = Ui.text(context, "创建", 12.5f, 0xFFFFFFFF, true);
        ok.setGravity(Gravity.CENTER);
        Ui.pad(ok, 18, 10, 18, 10);
        ok.setBackground(Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 16, context));
        Ui.margins(ok, 0, 14, 0, 0);
        ok.setOnClickListener(v -> {
            // Trimming means a name of only spaces counts as empty and no playlist is created,
            // though the dialog still closes.
            String name = input.getText().toString().trim();
            if (!name.isEmpty()) LocalStore.get(context).createPlaylist(name);
            dialog.dismiss();
            refreshLocal();
        });
        box.addView(ok);
        dialog.setContentView(box);
        if (dialog.getWindow() != null) {
            // A fully transparent window background lets the rounded glass box show without the
            // default dialog frame behind it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // -1 and -2 make the dialog match the screen width and wrap its content's height.
            dialog.getWindow().setLayout(-1, -2);
        }
        dialog.show();
    }
}
