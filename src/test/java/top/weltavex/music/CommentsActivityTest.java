/*
 * Checks that CommentsActivity loads comments for the track now playing. The test starts a
 * one-track queue in PlaybackManager, builds the screen, and counts rows by finding a ListView and
 * reading its adapter. The screen pages 46 comments in steps of 20. A gqh song shows the
 * unsupported message instead of a list.
 */
package top.weltavex.music;

import static org.junit.Assert.*;
import static top.weltavex.music.TestEnv.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {
    @Before public void setUp() { start(); Api.init(RuntimeEnvironment.getApplication()); }

    /** The screen opens on the song now playing. */
    private static View open(String source, String id) {
        Track t = new Track(); t.source = source; t.id = id; t.name = "歌";
        // The track is queued as a fresh one-item ArrayList and played from index 0.
        PlaybackManager.get(RuntimeEnvironment.getApplication()).play(new ArrayList<>(List.of(t)), 0);
        return Robolectric.buildActivity(CommentsActivity.class).setup().get().getWindow().getDecorView();
    }

    /**
     * Returns the count of the first ListView found depth-first, or −1 while none exists, so until
     * keeps waiting.
     */
    private static int rows(View v) {
        if (v instanceof ListView) return ((ListView) v).getAdapter().getCount();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            int n = rows(((ViewGroup) v).getChildAt(i));
            if (n >= 0) return n;
        }
        return -1;
    }

    /**
     * 46 comments load as 20, then 40, then 46. After the last page, neither the more button nor
     * the loading text is left.
     */
    @Test public void pagesOfTwentyUntilTheLast() {
        View v = open("netease", "1001");
        until(() -> rows(v) == 20);
        assertNotNull(find(v, "46 条"));
        tap(v, "加载更多评论");
        until(() -> rows(v) == 40);
        tap(v, "加载更多评论");
        until(() -> rows(v) == 46);
        assertNull(find(v, "加载更多评论"));
        assertNull(find(v, "加载中"));
    }

    @Test public void gqhSongAsksNothing() {
        View v = open("gqh", "g201");
        // Waits half a second on the wall clock while the looper turns.
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);   // a request would have failed into the text by now
        assertNotNull(find(v, "当前音源暂不支持评论"));
    }
}
