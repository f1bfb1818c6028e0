/*
 * Runs Api's asynchronous calls against the environment that TestEnv.start brings up, and checks
 * served URLs against the base address it returns. Each call goes through await, which hands in a
 * callback, waits with TestEnv.until until ok or fail fires, and returns the value, or null with
 * the message left in error. setUp runs start and then Api.init before every test. Together the
 * tests cover charts, playlists, search on each source, cover filling, song URLs, lyrics, comment
 * paging, login, sync and the https rewriting of addresses.
 */
package top.weltavex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * base is set fresh in each setUp; error is cleared by every await, so it only ever holds the
     * failure from the latest call.
     */
    private String base, error;

    @Before public void setUp() {
        base = TestEnv.start();
        Api.init(RuntimeEnvironment.getApplication());
    }

    /** Waits for the reply on the main looper: the value, or null with the message in error. */
    private <T> T await(Consumer<Api.Cb<T>> call) {
        // A list rather than a plain local, because the anonymous callback can add to an
        // effectively final list but cannot assign to a local.
        List<T> got = new ArrayList<>();
        error = null;
        call.accept(new Api.Cb<T>() {
            public void ok(T v) { got.add(v); }
            public void fail(String e) { error = e; }
        });
        // Returns as soon as either callback has fired; ok runs on the main looper, which until
        // keeps turning.
        TestEnv.until(() -> !got.isEmpty() || error != null);
        // Only the first value counts. An ok(null) also gives null here, so only error tells a
        // failure apart from that.
        return got.isEmpty() ? null : got.get(0);
    }

    /**
     * Adapts the text callback to Api.Cb<String> so that lyrics can go through await as well.
     */
    private String lyric(Track t) {
        return await(cb -> Api.lyric(t, new Api.TextCb() {
            public void ok(String text) { cb.ok(text); }
            public void fail(String e) { cb.fail(e); }
        }));
    }

    private static Track track(String source, String id) {
        Track t = new Track();
        t.source = source; t.id = id; t.name = id;
        return t;
    }

    /**
     * Space-separated names with the trailing space trimmed, so an empty list gives "".
     */
    private static String names(List<Track> list) {
        StringBuilder s = new StringBuilder();
        for (Track t : list) s.append(t.name).append(' ');
        return s.toString().trim();
    }

    @Test public void chartsAndPlaylist() throws Exception {
        JSONObject boards = await(Api::boards);
        // Each of the four boards' first picture must start with base, so the pictures are served
        // from the test address.
        for (String key : new String[]{"top", "new", "original", "hot"})
            assertTrue(key, boards.getJSONArray(key).getJSONObject(0).getString("pic").startsWith(base));
        // The explicit parameter type fixes T as List<Track>; with .get(0) chained on, there is no
        // target type to infer T from.
        assertEquals("逆光奔跑", await((Api.Cb<List<Track>> cb) -> Api.boardTracks("new", cb)).get(0).name);
        Playlist p = await(cb -> Api.playlist("pl02", cb));
        assertEquals("通勤路上的好心情", p.name);
        assertEquals("海盐汽水 霓虹散步 云朵邮差 逆光奔跑 晚风信箱 夏夜蝉鸣", names(p.tracks));
    }

    @Test public void searchOnEachSourceAndGqhCovers() {
        List<Track> netease = await(cb -> Api.search("林知夏", "netease", cb));
        assertEquals("星河漫游 雨停之后", names(netease));
        assertTrue(netease.get(0).cover.startsWith(base));
        List<Track> gqh = await(cb -> Api.search("星河", "gqh", cb));
        assertEquals("星河漫游（翻唱）", names(gqh));
        // A gqh search result starts with "" as its cover. fillCovers sets the cover on the same
        // Track objects and then runs the Runnable, which ends await here with null.
        assertEquals("", gqh.get(0).cover);
        // <Void> is given by hand because the lambda body gives no hint of T.
        this.<Void>await(cb -> Api.fillCovers(gqh, () -> cb.ok(null)));
        assertEquals(base + "/cover/gqh-g205.png", gqh.get(0).cover);
    }

    @Test public void songUrlAndLyrics() {
        assertEquals(base + "/audio/netease/1002.mp3", await((Api.Cb<String> cb) -> Api.songUrl(track("netease", "1002"), cb)));
        // An unknown id goes to fail: await returns null and error holds the message.
        assertNull(await((Api.Cb<String> cb) -> Api.songUrl(track("netease", "9999"), cb)));
        assertEquals("歌曲不存在或已下架", error);
        assertTrue(lyric(track("netease", "1002")).startsWith("[00:00.00]晚风信箱 - 许南栀\n[00:10.50]"));
        // A song without lyrics still succeeds, with an empty string rather than a failure.
        assertEquals("", lyric(track("netease", "1011")));
        // A station song's lyric is its own file under the base, not the lyric API.
        assertTrue(lyric(Api.station().get(0)).startsWith("[ti:破晓之前]"));
    }

    @Test public void commentsInPages() {
        Track t = track("netease", "1001");
        // With 46 comments, offset 0 and limit 30 give 30 rows with more true; offset 30 leaves 46
        // − 30 = 16 rows with more false.
        Api.CommentPage first = await(cb -> Api.comments(t, 0, 30, cb));
        assertEquals(46, first.total);
        assertTrue(first.more);
        assertEquals(30, first.list.size());
        Api.CommentPage last = await(cb -> Api.comments(t, 30, 30, cb));
        assertEquals(16, last.list.size());
        assertEquals(false, last.more);
    }

    @Test public void loginStoresSessionOrIsRefused() {
        // The nanoTime suffix makes the name new on every run, so accounts left from earlier runs
        // cannot get in the way.
        String name = "u" + System.nanoTime();
        JSONObject user = await(cb -> Api.login(name, "pw", true, cb));
        assertEquals(name, user.optString("username"));
        // A successful login also writes the user and a "session=" cookie into LocalStore.
        LocalStore store = LocalStore.get(RuntimeEnvironment.getApplication());
        assertEquals(name, store.user().optString("username"));
        assertTrue(store.cookie().startsWith("session="));
        assertNull(this.<JSONObject>await(cb -> Api.login(name, "wrong", false, cb)));
        assertEquals("密码错误", error);
    }

    @Test public void syncRoundTripNeedsSession() throws Exception {
        // Before any login, syncGet fails with the expired-session message.
        assertNull(await(Api::syncGet));
        assertEquals("登录已失效，请重新登录", error);
        // The login result is not used; the call is only there to store a session for the sync
        // calls.
        this.<JSONObject>await(cb -> Api.login("s" + System.nanoTime(), "pw", true, cb));
        JSONArray favs = new JSONArray().put(track("netease", "1003").toJson());
        this.<Void>await(cb -> Api.syncPush("favorites", favs, cb));
        // Still null after the push, because await cleared it and no fail arrived.
        assertNull(error);
        JSONObject lists = await(Api::syncGet);
        assertEquals("1003", lists.getJSONArray("favorites").getJSONObject(0).getString("id"));
    }

    @Test public void httpsRules() {
        // null and blank input both give "". Protocol-relative and http addresses become https,
        // and an address under base stays as it is.
        assertEquals("", Api.https(null));
        assertEquals("", Api.https("  "));
        assertEquals("https://img.example/a.png", Api.https("//img.example/a.png"));
        assertEquals("https://img.example/a.png", Api.https("http://img.example/a.png"));
        assertEquals(base + "/cover/a.png", Api.https(base + "/cover/a.png"));
    }
}
