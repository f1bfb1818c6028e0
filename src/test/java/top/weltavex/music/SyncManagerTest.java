/*
 * Tests LocalStore.mergeSync's merge rules and how SyncManager pushes local edits to a site
 * account. logIn uses a fresh username built from System.nanoTime, so tests never share server
 * data, and then initialises SyncManager. Api callbacks land in a one-slot array through into(),
 * and until idles the looper until that slot is filled. settle() keeps asking for a sync until one
 * reports 同步完成, so no sync outlives a test.
 */
package top.weltavex.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.weltavex.music.TestEnv.*;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalStore s;

    @Before public void setUp() { start(); Api.init(app); s = LocalStore.get(app); }

    /**
     * The name is set equal to the id, so ids() joins single letters into strings such as "cab".
     */
    private static Track t(String id) { Track t = new Track(); t.id = id; t.name = id; return t; }

    private static String ids(List<Track> l) { String r = ""; for (Track t : l) r += t.id; return r; }

    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static <T> Api.Cb<T> into(Object[] box) {
        // Success stores the value and failure stores the error string, so a wait on the box ends
        // either way.
        return new Api.Cb<T>() { public void ok(T v) { box[0] = v; } public void fail(String e) { box[0] = e; } };
    }

    private void logIn() {
        Object[] b = {null};
        Api.login("sync" + System.nanoTime(), "pw", true, into(b));
        until(() -> b[0] != null);
        SyncManager.init(app);
    }

    private static String serverFavourites() {
        Object[] b = {null};
        Api.syncGet(into(b));
        until(() -> b[0] != null);
        // The cast fails the test if the box holds an error string instead of the reply.
        return ids(Track.listFrom(((JSONObject) b[0]).optJSONArray("favorites")));
    }

    /** Waits for a sync of its own to be accepted and done, so none outlives the test. */
    private static void settle() {
        String[] m = {null};
        // While another sync runs, syncNow answers 正在同步中, so the request is repeated on each idle
        // round until one is accepted and done.
        until(() -> { if (!"同步完成".equals(m[0])) SyncManager.syncNow((ok, x) -> m[0] = x); return "同步完成".equals(m[0]); });
    }

    @Test public void mergeRules() throws Exception {
        s.toggleFavorite(t("b")); s.toggleFavorite(t("a"));
        s.addRecent(t("b")); s.addRecent(t("a"));
        Playlist mine = s.createPlaylist("本地"), same = new Playlist(), other = new Playlist();
        s.addToPlaylist(mine.id, t("a"));
        same.id = mine.id; same.name = "远端"; same.tracks = List.of(t("b"), t("a"));
        other.id = "r1"; other.tracks = List.of(t("c"));
        s.mergeSync(new JSONObject().put("favorites", Track.listToJson(List.of(t("c"), t("a"))))
                .put("recent", Track.listToJson(List.of(t("c"), t("b"))))
                .put("playlists", new JSONArray().put(same.toJson()).put(other.toJson())));
        // The remote order c,a comes first, followed by b, which only the local side had.
        assertEquals("cab", ids(s.favorites()));
        // Local a,b keeps its order, b is not repeated, and c, which only the server had, is
        // appended.
        assertEquals("abc", ids(s.recent()));
        List<Playlist> ps = s.playlists();
        assertEquals(2, ps.size());
        assertEquals("本地", ps.get(0).name);
        // For the same id, the local name wins, and the tracks are the local a followed by the
        // remote-only b.
        assertEquals("ab", ids(ps.get(0).tracks));
        assertEquals("r1", ps.get(1).id);
    }

    @Test public void editPushedAfterTheDebounce() {
        logIn();
        s.toggleFavorite(t("1001"));
        // No push happens within 2400 ms of the edit, but one has happened by 2500.
        idleFor(2400);
        assertEquals("", serverFavourites());
        idleFor(100);
        until(() -> serverFavourites().equals("1001"));
        settle();
    }

    @Test public void syncAskedDuringOneRunsAgainAfter() {
        logIn();
        String[] first = {null}, second = {null};
        SyncManager.syncNow((ok, m) -> first[0] = m);
        SyncManager.syncNow((ok, m) -> second[0] = m);
        // A request made during a run is answered at once with 正在同步中.
        assertEquals("正在同步中", second[0]);
        until(() -> first[0] != null);
        assertEquals("同步完成", first[0]);
        // Advances fake time so that the queued follow-up sync starts.
        idleFor(800);
        second[0] = null;
        SyncManager.syncNow((ok, m) -> second[0] = m);   // the follow-up is running by now
        assertEquals("正在同步中", second[0]);
        settle();
    }
}
