/*
 * Builds a scrolling personal-library screen entirely in code. It shows an account card, three
 * count cards, short previews of recent and favorite tracks, the playlist list, a settings list
 * and a credit line. The constructor lays out the fixed parts once and then calls refresh, which
 * clears and rebuilds every part that depends on LocalStore. For that reason, every action here
 * that changes stored data (clearing history, logging out, syncing, creating or deleting a
 * playlist) calls refresh afterwards. Taps lead out in one of four ways: intents to other
 * activities, PlaybackManager for playback, SyncManager for cloud sync, or in-place dialogs for a
 * new playlist and the about text.
 */
package top.weltavex.music;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every child view hangs off content, the single child of this ScrollView. The fields keep the
 * containers and number views that refresh rewrites on each call.
 */
public class LibraryView extends ScrollView {
    private final Context context;
    private final LinearLayout content;
    private final LinearLayout accountBox;
    private final TextView syncHint;
    private final TextView recentCount;
    private final TextView favCount;
    private final TextView playlistCount;
    private final LinearLayout recentList;
    private final LinearLayout favList;
    private final LinearLayout playlistList;

    public LibraryView(Context context) {
        super(context);
        this.context = context;
        // Fill-viewport stretches content to at least the visible height, so a short library still
        // fills the screen.
        setFillViewport(true);
        setClipToPadding(false);
        setVerticalScrollBarEnabled(false);

        content = Ui.column(context);
        content.setPadding(Ui.dp(context, 18), Ui.dp(context, 8), Ui.dp(context, 18), Ui.dp(context, 20));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Content is full width and grows in height
        // with its rows, which is what lets the ScrollView scroll it.
        addView(content, new FrameLayout.LayoutParams(-1, -2));

        content.addView(Ui.text(context, "我的", 32f, 0xfff7f8fc, true));
        TextView sub = Ui.text(context, "收藏、歌单与账号同步", 11f, 0xff9aa4bc);
        Ui.margins(sub, 1, 7, 0, 0);
        content.addView(sub);

        accountBox = Ui.column(context);
        Ui.margins(accountBox, 0, 18, 0, 0);
        content.addView(accountBox);

        // Starts blank; renderAccount sets one of three texts on every refresh.
        syncHint = Ui.text(context, "", 9.5f, 0xff667089);
        Ui.margins(syncHint, 3, 8, 0, 0);
        content.addView(syncHint);

        // Three clickable glass stats.
        LinearLayout stats = Ui.row(context);
        Ui.margins(stats, 0, 16, 0, 0);
        content.addView(stats);
        // Each stat card returns its number view, which is kept in a field so refresh can write
        // the count. Only the middle card gets an 8dp left margin, spacing it from the first.
        recentCount = addStat(stats, "最近播放", 0xff5ac8fa, 0, () -> openTracks("recent", "最近播放"));
        favCount = addStat(stats, "我的收藏", Ui.ACCENT, 8, () -> openTracks("favorites", "我的收藏"));
        // The playlist count card opens the create dialog rather than a list screen.
        playlistCount = addStat(stats, "我的歌单", 0xffa78bfa, 0, this::createPlaylist);

        section("最近播放", "查看全部", () -> openTracks("recent", "最近播放"));
        recentList = Ui.column(context);
        content.addView(recentList);

        section("我的收藏", "查看全部", () -> openTracks("favorites", "我的收藏"));
        favList = Ui.column(context);
        content.addView(favList);

        section("我的歌单", "＋ 新建", this::createPlaylist);
        playlistList = Ui.column(context);
        content.addView(playlistList);

        // Passing null for both action and click makes section add a title-only header with no
        // right-hand link.
        section("设置", null, null);
        LinearLayout settings = Ui.column(context);
        content.addView(settings);
        settings.addView(settingRow(R.drawable.ic_settings, "设置与个性化", "播放界面、音源、下载目录、权限与更新",
                v -> context.startActivity(new Intent(context, SettingsActivity.class))));
        settings.addView(settingRow(R.drawable.ic_sync, "立即同步", "把收藏、最近与歌单同步到云端",
                v -> syncNow()));
        settings.addView(settingRow(R.drawable.ic_trash, "清空播放记录", "只清理本机最近播放，不影响收藏",
                v -> {
                    // Only the recent list is cleared. refresh then zeroes the recent count and
                    // shows the empty placeholder, leaving favorites as they were.
                    LocalStore.get(context).clearRecent();
                    refresh();
                    Ui.toast(context, "播放记录已清空");
                }));
        settings.addView(settingRow(R.drawable.ic_info, "关于", "版本与音源说明", v -> showAbout()));

        TextView credit = Ui.text(context,
                "音源：歌曲海 / 网易云 / 站长精选\n" +
                        "字体：霞鹜文楷（已内置）· music.example",
                9.5f, 0xff667089);
        credit.setGravity(Gravity.CENTER);
        credit.setLineSpacing(Ui.dp(context, 4), 1);
        Ui.margins(credit, 0, 26, 0, 8);
        content.addView(credit);
        // refresh must run last, because it writes into accountBox, syncHint, the three counters
        // and the three lists, all of which are only assigned above.
        refresh();
    }

    private TextView addStat(LinearLayout parent, String label, int accent, int leftDp, Runnable click) {
        GlassLayout card = new GlassLayout(context);
        card.setRadius(20);
        card.setTintColor(Ui.alpha(accent, 60));
        Ui.pad(card, 14, 13, 14, 12);
        // Width 0 with weight 1 makes the three cards split the row's width equally, regardless of
        // label length.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = Ui.dp(context, leftDp);
        card.setLayoutParams(params);
        TextView number = Ui.text(context, "0", 24f, accent, true);
        card.addView(number);
        TextView text = Ui.text(context, label, 10f, 0xff9aa4bc);
        Ui.margins(text, 1, 3, 0, 0);
        card.addView(text);
        card.setOnClickListener(v -> click.run());
        parent.addView(card);
        return number;
    }

    private void section(String title, String action, Runnable click) {
        LinearLayout row = Ui.row(context);
        Ui.margins(row, 0, 26, 0, 10);
        row.addView(Ui.text(context, title, 19f, 0xfff7f8fc, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        // The click Runnable is only wired when an action label is given, so a null click is never
        // run.
        if (action != null) {
            TextView actionView = Ui.text(context, action, 10.5f, 0xff9aa4bc);
            actionView.setGravity(Gravity.CENTER);
            Ui.pad(actionView, 8, 6, 2, 6);
            actionView.setOnClickListener(v -> click.run());
            row.addView(actionView);
        }
        content.addView(row);
    }

    /**
     * Each call reads LocalStore afresh and replaces rather than appends the account card and all
     * three lists, so repeated calls never duplicate rows.
     */
    public void refresh() {
        renderAccount();
        LocalStore store = LocalStore.get(context);
        recentCount.setText(String.valueOf(store.recent().size()));
        favCount.setText(String.valueOf(store.favorites().size()));
        playlistCount.setText(String.valueOf(store.playlists().size()));
        renderPreview(recentList, store.recent(), "还没有播放记录，去首页挑一首");
        renderPreview(favList, store.favorites(), "点歌曲右侧的爱心即可收藏");

        // Playlists are built here instead of through renderPreview because they use playlistRow
        // cards and are not capped at four.
        playlistList.removeAllViews();
        List<Playlist> playlists = store.playlists();
        if (playlists.isEmpty()) {
            playlistList.addView(empty("还没有歌单，点右上角新建一个"));
        } else {
            for (Playlist playlist : playlists) playlistList.addView(playlistRow(playlist));
        }
    }

    private void renderAccount() {
        // Cleared first because this runs on every refresh and would otherwise stack account
        // cards.
        accountBox.removeAllViews();
        LocalStore store = LocalStore.get(context);
        boolean logged = store.isLoggedIn();
        GlassLayout card = new GlassLayout(context);
        card.setRadius(24);
        // The tint, avatar gradient, name, status line and buttons all switch on the single logged
        // flag read once above.
        card.setTintColor(logged ? 0x225ac8fa : Ui.alpha(Ui.ACCENT, 34));
        Ui.pad(card, 16, 16, 16, 16);
        LinearLayout row = Ui.row(context);
        card.addView(row);

        FrameLayout avatarFrame = new FrameLayout(context);
        avatarFrame.setBackground(Ui.gradient(logged ? 0xff2b3c5c : 0xff3a2233, logged ? 0xff4a3c6c : 0xff1b2438, 26, context));
        row.addView(avatarFrame, new LinearLayout.LayoutParams(Ui.dp(context, 52), Ui.dp(context, 52)));
        TextView avatar = Ui.text(context, logged ? firstChar(store.username()) : "♪", 20f, 0xfff7f8fc, true);
        avatar.setGravity(Gravity.CENTER);
        avatarFrame.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        String avatarUrl = store.avatar();
        // The photo is added after the letter, and FrameLayout draws later children on top, so the
        // image covers the letter, which stays underneath it. With no URL or no login, only the
        // letter or ♪ shows.
        if (logged && !TextUtils.isEmpty(avatarUrl)) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatarFrame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            ImageLoader.load(avatarUrl, image, 26);
        }

        LinearLayout info = Ui.column(context);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1);
        infoParams.leftMargin = Ui.dp(context, 13);
        info.setLayoutParams(infoParams);
        info.addView(Ui.text(context, logged ? store.username() : "未登录", 16f, 0xfff7f8fc, true));
        TextView state = Ui.text(context,
                logged ? "收藏与歌单会同步到网页版" : "登录后，手机与网页多端同步",
                10f, 0xff9aa4bc);
        Ui.margins(state, 1, 5, 0, 0);
        info.addView(state);
        row.addView(info);

        if (logged) {
            row.addView(pill("同步", 0x225ac8fa, 0xfff7f8fc, v -> syncNow()));
            row.addView(pill("退出", 0x14ffffff, 0xff9aa4bc, v -> {
                // Logging out clears only the user and cookie, not the local lists. refresh then
                // rebuilds the card with login and register pills and the local-only hint.
                LocalStore.get(context).setUser(null);
                LocalStore.get(context).setCookie("");
                refresh();
                Ui.toast(context, "已退出登录");
            }));
        } else {
            row.addView(pill("登录", Ui.ACCENT, Color.WHITE, v -> showAuth(false)));
            row.addView(pill("注册", 0x1affffff, 0xfff7f8fc, v -> showAuth(true)));
        }
        accountBox.addView(card);

        // lastSync is read as epoch milliseconds. A value of 0 or less counts as never synced;
        // otherwise it is shown as month-day hour:minute.
        long last = store.lastSync();
        if (!logged) syncHint.setText("未登录 · 数据仅保存在本机");
        else if (last <= 0) syncHint.setText("已登录 · 尚未同步");
        else syncHint.setText("已登录 · 上次同步 " + new SimpleDateFormat("MM-dd HH:mm",
                Locale.CHINA).format(new Date(last)));
    }

    private TextView pill(String text, int bg, int color, View.OnClickListener click) {
        TextView pill = Ui.text(context, text, 11f, color, true);
        pill.setGravity(Gravity.CENTER);
        Ui.pad(pill, 13, 8, 13, 8);
        pill.setBackground(Ui.ripple(context, bg, 18));
        // A 7dp left margin separates each pill from the info column and from the previous pill.
        Ui.margins(pill, 7, 0, 0, 0);
        pill.setOnClickListener(click);
        return pill;
    }

    private String firstChar(String value) {
        // For example, "alice" gives "A", while null or "" gives ♪. Upper-casing with Locale.ROOT
        // keeps the letter independent of the device language.
        return TextUtils.isEmpty(value) ? "♪" : value.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    private void renderPreview(LinearLayout target, List<Track> tracks, String emptyText) {
        target.removeAllViews();
        if (tracks.isEmpty()) {
            target.addView(empty(emptyText));
            return;
        }
        // Shows at most four rows: 10 tracks give 4 rows, 2 give 2. An empty list returned earlier
        // with the placeholder text instead.
        int max = Math.min(4, tracks.size());
        for (int i = 0; i < max; i++) target.addView(trackRow(tracks, i));
    }

    /**
     * The full list and an index are passed in, not just one track, so a tap can queue everything
     * and not only the rows shown.
     */
    private View trackRow(List<Track> tracks, int index) {
        Track track = tracks.get(index);
        LinearLayout row = Ui.row(context);
        Ui.pad(row, 8, 8, 8, 8);
        row.setBackground(Ui.ripple(context, 0x0dffffff, 16));
        ImageView cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.gradient(0xff24324a, 0xff151a28, 12, context));
        row.addView(cover, new LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)));
        ImageLoader.load(track.cover, cover, 12);

        LinearLayout info = Ui.column(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = Ui.dp(context, 11);
        info.setLayoutParams(params);
        TextView title = Ui.text(context, track.name, 13f, 0xfff7f8fc, true);
        // Single line with an end ellipsis keeps long names from wrapping and pushing the play
        // icon out of the row.
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        TextView subtitle = Ui.text(context, track.subtitle(), 10f, 0xff9aa4bc);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        Ui.margins(subtitle, 1, 4, 0, 0);
        info.addView(subtitle);
        row.addView(info);
        row.addView(Ui.icon(context, R.drawable.ic_play, 0xff667089, 16));
        // Tapping the third row plays a copy of the whole list starting at index 2. Playback
        // therefore continues past the four previewed tracks, and the copy is taken at tap time.
        row.setOnClickListener(v -> play(new ArrayList<>(tracks), index));
        return row;
    }

    private View playlistRow(Playlist playlist) {
        GlassLayout card = new GlassLayout(context);
        card.setRadius(18);
        card.setTintColor(0x18ff365f);
        Ui.pad(card, 10, 10, 10, 10);
        Ui.margins(card, 0, 0, 0, 9);
        LinearLayout row = Ui.row(context);
        card.addView(row);

        FrameLayout avatar = new FrameLayout(context);
        avatar.setBackground(Ui.gradient(0xff3a2233, 0xff1b2438, 12, context));
        row.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(context, 50), Ui.dp(context, 50)));
        ImageView icon = Ui.icon(context, R.drawable.ic_music, 0xccffffff, 19);
        icon.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(context, 19), Ui.dp(context, 19), Gravity.CENTER));
        avatar.addView(icon);

        LinearLayout info = Ui.column(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = Ui.dp(context, 12);
        info.setLayoutParams(params);
        info.addView(Ui.text(context, playlist.name, 13f, 0xfff7f8fc, true));
        // The count comes from playlist.tracks at render time and only changes on the next
        // refresh.
        TextView count = Ui.text(context, playlist.tracks.size() + " 首 · 长按删除", 10f, 0xff9aa4bc);
        Ui.margins(count, 1, 4, 0, 0);
        info.addView(count);
        row.addView(info);
        row.addView(Ui.icon(context, R.drawable.ic_chevron_right, 0xff667089, 17));

        card.setOnClickListener(v -> openLocal(playlist));
        // A long press deletes by id immediately, with no confirmation, and refresh removes the
        // card. Returning true consumes the press so the normal click does not also open the
        // deleted list.
        card.setOnLongClickListener(v -> {
            LocalStore.get(context).deletePlaylist(playlist.id);
            refresh();
            Ui.toast(context, "已删除歌单");
            return true;
        });
        return card;
    }

    private TextView empty(String message) {
        TextView empty = Ui.text(context, message, 10.5f, 0xff667089);
        Ui.pad(empty, 14, 14, 14, 14);
        empty.setBackground(Ui.ripple(context, 0x0dffffff, 16));
        return empty;
    }

    private View settingRow(int iconRes, String title, String desc, View.OnClickListener click) {
        LinearLayout row = Ui.row(context);
        Ui.pad(row, 10, 11, 10, 11);
        row.setBackground(Ui.ripple(context, 0x0dffffff, 16));
        FrameLayout iconFrame = new FrameLayout(context);
        iconFrame.setBackground(Ui.round(0x14ffffff, 12, context));
        row.addView(iconFrame, new LinearLayout.LayoutParams(Ui.dp(context, 36), Ui.dp(context, 36)));
        ImageView icon = Ui.icon(context, iconRes, 0xff9aa4bc, 17);
        icon.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(context, 17), Ui.dp(context, 17), Gravity.CENTER));
        iconFrame.addView(icon);
        LinearLayout info = Ui.column(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = Ui.dp(context, 12);
        info.setLayoutParams(params);
        info.addView(Ui.text(context, title, 12.5f, 0xfff7f8fc, true));
        TextView detail = Ui.text(context, desc, 9.5f, 0xff9aa4bc);
        Ui.margins(detail, 1, 4, 0, 0);
        info.addView(detail);
        row.addView(info);
        row.addView(Ui.icon(context, R.drawable.ic_chevron_right, 0xff667089, 16));
        row.setOnClickListener(click);
        return row;
    }

    private void play(List<Track> tracks, int index) {
        // With an empty list there is nothing to queue, so neither playback nor the player screen
        // starts.
        if (tracks.isEmpty()) return;
        // The queue is handed to PlaybackManager before PlayerActivity starts, so the player opens
        // with the chosen track already queued.
        PlaybackManager.get(context).play(tracks, index);
        context.startActivity(new Intent(context, PlayerActivity.class));
    }

    /**
     * The type ("recent" or "favorites") and the title travel as intent extras. openLocal below
     * uses type "local" plus the playlist id instead.
     */
    private void openTracks(String type, String title) {
        Intent intent = new Intent(context, TrackListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    private void openLocal(Playlist playlist) {
        Intent intent = new Intent(context, TrackListActivity.class);
        intent.putExtra("type", "local");
        intent.putExtra("id", playlist.id);
        intent.putExtra("title", playlist.name);
        context.startActivity(intent);
    }

    private void syncNow() {
        // With no login, sync opens the login screen instead of calling SyncManager.
        if (!SyncManager.loggedIn()) {
            showAuth(false);
            return;
        }
        Ui.toast(context, "正在同步…");
        // Whatever the ok flag says, the callback refreshes the view (sync hint, counts, lists)
        // and then shows the returned message.
        SyncManager.syncNow((ok, message) -> {
            refresh();
            Ui.toast(context, message);
        });
    }

    private void createPlaylist() {
        EditText input = new EditText(context);
        input.setHint("给歌单起个名字");
        input.setTextColor(0xfff7f8fc);
        input.setHintTextColor(0xff667089);
        input.setTextSize(14);
        input.setTypeface(Ui.font(context));
        input.setBackground(Ui.round(0x18ffffff, 14, context));
        Ui.pad(input, 14, 10, 14, 10);
        Dialog dialog = dialog();
        GlassLayout box = dialogBox();
        box.addView(Ui.text(context, "新建歌单", 18f, 0xfff7f8fc, true));
        Ui.margins(input, 0, 14, 0, 0);
        box.addView(input);
        box.addView(dialogButton("创建", v -> {
            // The name is trimmed, so whitespace-only input counts as empty. That case shows a
            // toast and leaves the dialog open for another try.
            String name = input.getText().toString().trim();
            if (name.isEmpty()) {
                Ui.toast(context, "请输入歌单名称");
                return;
            }
            // The dialog closes only after the playlist is created. refresh then shows the new
            // card and the updated count.
            LocalStore.get(context).createPlaylist(name);
            dialog.dismiss();
            refresh();
        }));
        dialog.setContentView(box);
        dialog.show();
    }

    /**
     * The register flag tells AuthActivity whether to open in registration or login mode; the
     * pills pass true and false.
     */
    private void showAuth(boolean register) {
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra("register", register);
        context.startActivity(intent);
    }

    private void showAbout() {
        Dialog dialog = dialog();
        GlassLayout box = dialogBox();
        box.setTintColor(0x225ac8fa);
        box.addView(Ui.text(context, "Sample Music", 20f, 0xfff7f8fc, true));
        TextView version = Ui.text(context, "Android V3.1.1 · 原生渲染", 10.5f, 0xff5ac8fa, true);
        Ui.margins(version, 1, 6, 0, 0);
        box.addView(version);
        TextView text = Ui.text(context,
                "完整原生界面，不使用 WebView 套壳。\n" +
                        "· 音源：歌曲海 / 网易云 / 站长精选\n" +
                        "· 玻璃拟态界面与极光背景\n" +
                        "· 滚动歌词、评论、无损下载\n" +
                        "· 收藏 / 最近 / 歌单多端同步\n" +
                        "· 内置霞鹜文楷字体\n\n" +
                        "网页版：music.example", 11f, 0xff9aa4bc);
        text.setLineSpacing(Ui.dp(context, 5), 1);
        Ui.margins(text, 1, 14, 0, 0);
        box.addView(text);
        box.addView(dialogButton("知道了", v -> dialog.dismiss()));
        dialog.setContentView(box);
        dialog.show();
    }

    private Dialog dialog() {
        Dialog dialog = new Dialog(context);
        // Removing the title must happen before the caller's later setContentView, or the window
        // feature request fails.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // A transparent window background lets only the rounded glass box show, with no
            // default dialog frame behind it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is the screen width in pixels minus Ui.dp(context, 40), leaving a gap at
            // each side. Height wraps the box.
            dialog.getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels - Ui.dp(context, 40), -2);
        }
        return dialog;
    }

    private GlassLayout dialogBox() {
        GlassLayout box = new GlassLayout(context);
        box.setRadius(26);
        box.setTintColor(0x22ffffff);
        Ui.pad(box, 20, 20, 20, 16);
        Ui.margins(box, 18, 0, 18, 0);
        return box;
    }

    private TextView dialogButton(String label, View.OnClickListener click) {
        TextView button = Ui.text(context, label, 12.5f, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        Ui.pad(button, 18, 12, 18, 12);
        button.setBackground(Ui.ripple(context, Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 18, context), 0x33ffffff));
        // With a null click the button is added without any listener, so tapping it does nothing.
        if (click != null) button.setOnClickListener(click);
        return button;
    }
}
