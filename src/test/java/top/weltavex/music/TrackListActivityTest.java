package top.weltavex.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.weltavex.music.TestEnv.*;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() { start(); Api.init(app); }

    private View open(String type, String extra, String value) {
        Intent i = new Intent(app, TrackListActivity.class).putExtra("type", type).putExtra(extra, value);
        return Robolectric.buildActivity(TrackListActivity.class, i).setup().get().getWindow().getDecorView();
    }

    private static Track t(String id) { Track t = new Track(); t.id = id; t.name = id; return t; }

    @Test public void chartAndPlaylistFromTheSite() {
        View chart = open("board", "key", "top");
        until(() -> find(chart, "共 8 首") != null);
        assertNotNull(find(chart, "飙升榜"));
        View v = open("playlist", "id", "pl01");
        until(() -> find(v, "共 5 首") != null);
        assertNotNull(find(v, "深夜书桌 · 安静陪伴"));
        tap(v, "▶  播放全部");
        assertEquals("星河漫游", PlaybackManager.get(app).current().name);
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void localListsAndStation() {
        LocalStore s = LocalStore.get(app);
        Playlist p = s.createPlaylist("跑步");
        s.addToPlaylist(p.id, t("1"));
        s.addRecent(t("1")); s.addRecent(t("2"));
        s.toggleFavorite(t("1")); s.toggleFavorite(t("2")); s.toggleFavorite(t("3"));
        String[][] cases = {{"local", p.id, "跑步", "共 1 首"}, {"recent", "", "最近播放", "共 2 首"},
                {"favorites", "", "我的收藏", "共 3 首"}, {"station", "", "站长精选", "共 6 首"}};
        for (String[] c : cases) {
            View v = open(c[0], "id", c[1]);
            assertNotNull(c[0], find(v, c[2]));
            assertNotNull(c[0], find(v, c[3]));
        }
    }
}
