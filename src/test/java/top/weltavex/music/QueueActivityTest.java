/*
 * Checks QueueActivity against the four-song queue that setUp starts. Tapping a row jumps playback
 * to that song and closes the screen, and a long press removes the song from the queue. Rows are
 * found by title and then climbed to the view that holds the handler.
 */
package top.weltavex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QueueActivityTest {
    private PlaybackManager pm;
    private QueueActivity activity;
    private View screen;

    @Before public void setUp() {
        TestEnv.start();
        pm = PlaybackManager.get(RuntimeEnvironment.getApplication());
        pm.play(PlaybackManagerTest.songs(), 0);
        TestEnv.until(pm::isPlaying);
        activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        screen = activity.getWindow().getDecorView();
    }

    @Test public void tapJumpsToSong() {
        TestEnv.tap(screen, "海盐汽水");
        assertEquals("1003", pm.current().id);
        // Jumping to a song finishes the queue screen right away.
        assertTrue(activity.isFinishing());
        TestEnv.until(pm::isPlaying);
    }

    @Test public void longPressRemovesSong() {
        View row = TestEnv.find(screen, "晚风信箱");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        assertEquals("已从队列移除", ShadowToast.getTextOfLatestToast());
        assertEquals(3, pm.queue().size());
        // Removing a song that is not playing leaves 1001 current and still playing.
        assertEquals("1001", pm.current().id);
        assertTrue(pm.isPlaying());
        assertNull(TestEnv.find(screen, "晚风信箱"));
        // The rows after it were rebuilt with their new positions: the former fourth song is now third.
        TestEnv.tap(screen, "旧城以北");
        assertEquals(2, pm.index());
        assertEquals("1004", pm.current().id);
    }
}
