/*
 * Exercises PlaybackManager with the media host that TestEnv configures, where every URL plays for
 * 215 s. Each test queues the four tracks from songs(). The tests then step through next and prev
 * under each repeat mode and under shuffle, check the recent history in LocalStore, time lookup
 * retries by counting service starts, and remove queue entries around the current song.
 * Robolectric's main looper stays paused between calls, so delays such as the retry backoff or a
 * song's end are reached by advancing fake time with idleFor.
 */
package top.weltavex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackManagerTest {
    private Application app;
    private PlaybackManager pm;

    @Before public void setUp() {
        TestEnv.start();
        app = RuntimeEnvironment.getApplication();
        pm = PlaybackManager.get(app);
    }

    /**
     * Every test track has the same artist and a 215-second duration, which matches the 215000 ms
     * the host reports for any URL.
     */
    static Track song(String id, String name) {
        Track t = new Track();
        t.id = id; t.name = name; t.artist = "林知夏"; t.duration = 215;
        return t;
    }

    static List<Track> songs() {
        return Arrays.asList(song("1001", "星河漫游"), song("1002", "晚风信箱"), song("1003", "海盐汽水"), song("1004", "旧城以北"));
    }

    @Test public void playsListThroughStubAndRecordsRecent() {
        pm.play(songs(), 1);
        TestEnv.until(pm::isPlaying);
        assertEquals("1002", pm.current().id);
        pm.next(true);
        TestEnv.until(pm::isPlaying);
        // Recent is newest first: 1002 played and then 1003, so 1003 sits at index 0.
        assertEquals("1003", LocalStore.get(app).recent().get(0).id);
        assertEquals("1002", LocalStore.get(app).recent().get(1).id);
    }

    @Test public void nextAndPrevFollowRepeatModeAndShuffle() {
        pm.play(songs(), 0);
        // List loop (the default) wraps both ways.
        pm.prev();
        // From index 0, prev wraps to the last of the four songs.
        assertEquals(3, pm.index());
        pm.next(true);
        assertEquals(0, pm.index());
        // Repeat-one still advances on a manual next.
        pm.cycleRepeat();
        pm.next(true);
        assertEquals(1, pm.index());
        // Sequential stays at either end and says so at the last one.
        pm.cycleRepeat();
        // Starting from index 1, two prevs stop at 0 instead of wrapping.
        pm.prev(); pm.prev();
        assertEquals(0, pm.index());
        pm.playAt(3);
        pm.next(true);
        assertEquals(3, pm.index());
        // At the last song, sequential mode shows this toast instead of moving.
        assertEquals("已经是最后一首", ShadowToast.getTextOfLatestToast());
        pm.toggleShuffle();
        // Thirty rounds over four songs show that shuffle never picks the current index again on
        // next.
        for (int i = 0; i < 30; i++) {
            int before = pm.index();
            pm.next(true);
            assertNotEquals(before, pm.index());
        }
        // The last song ends on its own in sequential mode: shuffle still picks another one.
        pm.playAt(3);
        TestEnv.until(pm::isPlaying);
        // Advances fake time to one second past the 215-second length, so completion fires and the
        // automatic advance runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(216));
        assertNotEquals(3, pm.index());
    }

    /** Lookups made since the last call: each attempt starts the service once. */
    private int starts() {
        int n = 0;
        while (shadowOf(app).getNextStartedService() != null) n++;
        return n;
    }

    /**
     * Pins the retry to exactly ms: one millisecond short there is no new start, and at ms there
     * is exactly one.
     */
    private void retryAfter(long ms) {
        // Waits for the failed reply, which leaves the retry pending on the main looper.
        TestEnv.until(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - 1));
        assertEquals(0, starts());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, starts());
    }

    /**
     * Id 9999 is absent from the site. There is one lookup, then retries after 700 and 1400 ms, so
     * the wait doubles. After the retries the error is set, and 5 more seconds bring no further
     * attempt.
     */
    @Test public void failedLookupRetriesTwiceThenShowsError() {
        pm.play(Arrays.asList(song("9999", "不存在")), 0);
        assertEquals(1, starts());
        retryAfter(700);
        // No error is shown between retries; it appears only once they are used up.
        assertTrue(pm.error().isEmpty());
        retryAfter(1400);
        TestEnv.until(() -> !pm.error().isEmpty());
        assertEquals("歌曲不存在或已下架", pm.error());
        assertTrue(!pm.isLoading() && !pm.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, starts());
    }

    @Test public void removingFromQueueKeepsCurrentSong() {
        pm.play(songs(), 2);
        TestEnv.until(pm::isPlaying);
        // Removing an entry before the current one shifts the index from 2 to 1 without
        // interrupting playback.
        pm.removeQueueIndex(0);
        assertEquals(1, pm.index());
        assertEquals("1003", pm.current().id);
        assertTrue(pm.isPlaying());
        // Removing the current entry makes 1004, now at index 1, current; it has to load again,
        // hence the wait.
        pm.removeQueueIndex(1);
        assertEquals("1004", pm.current().id);
        TestEnv.until(pm::isPlaying);
        assertEquals(2, pm.queue().size());
    }
}
