package top.weltavex.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动页：四个标签页（首页 / 发现 / 搜索 / 我的）同时建好、一次只显示一页，底部是迷你播放条和标签栏。
 */
public class MainActivity extends Activity implements HomeView.Nav, DiscoverView.Nav, SearchView.Nav {

    private static final String[] TABS = {"首页", "发现", "搜索", "我的"};
    private static final int[] ICONS = {R.drawable.ic_home, R.drawable.ic_compass, R.drawable.ic_search, R.drawable.ic_person};

    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final ImageView[] tabIcons = new ImageView[4];
    private final TextView[] tabLabels = new TextView[4];
    private View[] pages;
    private HomeView home;
    private DiscoverView discover;
    private SearchView search;
    private LibraryView library;
    private MiniPlayerView mini;
    private PlaybackManager player;
    private int builtAccent, currentTab;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadAccent(this);
        // Kept so onResume can tell that 设置 changed the accent these views were drawn with.
        builtAccent = Ui.ACCENT;
        Ui.edgeToEdge(this);
        SyncManager.init(this);
        Api.init(this);
        player = PlaybackManager.get(this);

        FrameLayout root = new FrameLayout(this);
        root.addView(new AuroraView(this), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout col = Ui.column(this);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout stage = new FrameLayout(this);
        col.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        home = new HomeView(this); home.setNav(this);
        discover = new DiscoverView(this); discover.setNav(this);
        search = new SearchView(this); search.setNav(this);
        library = new LibraryView(this);
        pages = new View[]{home, discover, search, library};
        for (View p : pages) stage.addView(p, new FrameLayout.LayoutParams(-1, -1));

        mini = new MiniPlayerView(this);
        mini.setListener(this::openPlayer);
        mini.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        Ui.margins(mini, 12, 6, 12, 4);
        col.addView(mini);

        LinearLayout bar = Ui.row(this);
        Ui.pad(bar, 0, 4, 0, 6);
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            LinearLayout tab = Ui.column(this);
            tab.setGravity(Gravity.CENTER);
            // The label doubles as the description, so the whole tab is found and tapped by its text.
            tab.setContentDescription(TABS[i]);
            tab.setOnClickListener(v -> showTab(index));
            tabIcons[i] = Ui.icon(this, ICONS[i], 0xFF667089, 22);
            tab.addView(tabIcons[i]);
            tabLabels[i] = Ui.text(this, TABS[i], 9.5f, 0xFF667089, true);
            tabLabels[i].setGravity(Gravity.CENTER);
            Ui.margins(tabLabels[i], 0, 3, 0, 0);
            tab.addView(tabLabels[i]);
            bar.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        col.addView(bar);

        setContentView(root);
        // Pages and bar draw behind the system bars; the insets keep the header and tabs clear of them.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            col.setPadding(0, insets.getSystemWindowInsetTop(), 0, Math.max(0, insets.getSystemWindowInsetBottom()));
            return insets;
        });
        // A recreate for a new accent keeps the tab the user was on.
        showTab(b == null ? 0 : b.getInt("tab"));
        home.refresh();
        discover.refresh();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", currentTab);
    }

    private void showTab(int index) {
        currentTab = index;
        for (int i = 0; i < pages.length; i++) {
            int color = i == index ? Ui.ACCENT : 0xFF667089;
            pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
            tabIcons[i].setColorFilter(color);
            tabLabels[i].setTextColor(color);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (builtAccent != Ui.ACCENT) { recreate(); return; }
        // Other screens may have changed playlists, favourites, the account or the search source.
        library.refresh();
        discover.refreshLocal();
        search.applySourceSetting();
        player.addListener(changedListener);
        ticker.post(tick);
    }

    @Override protected void onPause() {
        ticker.removeCallbacks(tick);
        player.removeListener(changedListener);
        super.onPause();
    }

    // The engine may report from another thread; views are only touched on the main looper.
    private final PlaybackManager.Listener changedListener = () -> {
        if (Looper.myLooper() == Looper.getMainLooper()) updateMini();
        else ticker.post(this::updateMini);
    };

    // Progress has no change event, so it is polled while the screen is in front.
    private final Runnable tick = new Runnable() {
        @Override public void run() { updateMini(); ticker.postDelayed(this, 500); }
    };

    private void updateMini() {
        mini.update(player.current(), player.isPlaying(), player.isLoading(), player.position(), player.duration());
    }

    private void openPlayer() { startActivity(new Intent(this, PlayerActivity.class)); }

    private void openList(String type, String idKey, String id, String title) {
        Intent intent = new Intent(this, TrackListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra(idKey, id);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override public void openDiscover() { showTab(1); }

    @Override public void openLibrary() { showTab(3); }

    @Override public void openBoard(String key, String name) { openList("board", "key", key, name); }

    @Override public void openPlaylist(Playlist p) { openList("playlist", "id", p.id, p.name); }

    @Override public void openLocalPlaylist(Playlist p) { openList("local", "id", p.id, p.name); }

    @Override public void openSearch(String source) {
        showTab(2);
        search.setSource(source);
        search.focus();
    }

    @Override public void playTracks(List<Track> tracks, int startIndex) { play(tracks, startIndex); }

    @Override public void play(List<Track> list, int index) {
        player.play(new ArrayList<>(list), index);
        openPlayer();
    }
}
