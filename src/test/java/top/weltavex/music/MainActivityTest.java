/*
 * Drives the launcher screen in Robolectric against the site that TestEnv starts. setUp builds
 * MainActivity and waits until the home data has loaded. The tests then check the chart cards and
 * the intents that a chart tap and a song tap send. They also check that each bottom tab shows
 * only its own page, and they reach tabs through the content description, not the label.
 */
package top.weltavex.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.weltavex.music.TestEnv.find;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private View screen;

    @Before public void setUp() {
        TestEnv.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = main.getWindow().getDecorView();
        // Both halves are needed: the status line must be gone and a recommended playlist must be
        // present, so the charts and lists exist before any assertion; until fails after 10 s if
        // they never arrive.
        TestEnv.until(() -> find(screen, "正在连接音乐馆") == null && find(screen, "深夜书桌") != null);
    }

    @Test public void homeShowsTheSiteAndOpensChartsAndSongs() {
        String[] charts = {"飙升榜", "新歌榜", "原创榜", "热歌榜"};
        // Paired by index with charts, so each card's subtitle must read, for example, "每周更新 · 5
        // 首" for 原创榜.
        int[] counts = {8, 6, 5, 12};
        for (int i = 0; i < 4; i++) {
            // find returns the title TextView; its parent is the card body, whose child 1 holds
            // the subtitle.
            ViewGroup body = (ViewGroup) find(screen, charts[i]).getParent();
            assertEquals("每周更新 · " + counts[i] + " 首", ((TextView) body.getChildAt(1)).getText().toString());
        }
        for (String s : new String[]{"通勤路上的好心情", "一个人的远行", "破晓之前", "银河列车"})
            assertNotNull(s, find(screen, s));

        TestEnv.tap(screen, "原创榜");
        // getNextStartedActivity removes the intent it returns, so the later check sees only the
        // activity started by the song tap.
        Intent board = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackListActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("board", board.getStringExtra("type"));
        assertEquals("original", board.getStringExtra("key"));
        assertEquals("原创榜", board.getStringExtra("title"));

        // Tapping a song hands it to the shared PlaybackManager and opens PlayerActivity; loading
        // happens afterwards, hence the wait for isPlaying.
        TestEnv.tap(screen, "海边的吉他");
        PlaybackManager pm = PlaybackManager.get(main);
        assertEquals("海边的吉他", pm.current().name);
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        TestEnv.until(pm::isPlaying);
        // The mini player follows the engine.
        assertNull(find(screen, "还没有播放"));
    }

    /**
     * The null checks work because find skips views that are not VISIBLE, so a hidden page's text
     * is not found.
     */
    @Test public void aTabShowsOnlyItsPage() {
        tab("搜索");
        assertNotNull(find(screen, "三个音源，一个入口"));
        assertNull(find(screen, "现在就听"));
        tab("我的");
        assertNotNull(find(screen, "设置与个性化"));
        assertNull(find(screen, "三个音源，一个入口"));
        tab("首页");
        assertNotNull(find(screen, "现在就听"));
        assertNull(find(screen, "设置与个性化"));
    }

    // Tab labels clash with page titles, so a tab is found by its description.
    private void tab(String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Exactly one view must carry the description; a second match would make the click
        // ambiguous.
        assertEquals(1, found.size());
        found.get(0).performClick();
        // The always-true condition idles the main looper once, so the page switch is applied
        // before the caller looks.
        TestEnv.until(() -> true);
    }
}
