/*
 * Covers LyricView's parsing, its choice of current line and tap-to-seek. parse turns LRC text
 * into Lines sorted by time, and current picks the latest line at or before a position. The tap
 * test plays a track, turns the player's cover to the lyrics, and finds the line tops by recording
 * the canvas translations. It then taps the second drawn line and checks that the player seeks to
 * its time.
 */
package top.weltavex.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricViewTest {
    private static String lines(List<LyricView.Line> list) {
        return list.stream().map(l -> l.time + " " + l.text).collect(Collectors.joining("|"));
    }

    @Test public void parseAndCurrentLine() {
        // Tag lines are dropped, and a line with two stamps becomes two entries. The fraction
        // counts as decimal seconds: .5 is 500 ms and .25 is 250 ms, and [00:01] is 1000.
        List<LyricView.Line> l = LyricView.parse("[ti:歌]\n[ar:人]\n[offset:0]\n[00:30.5]C\n[00:01]A\n[01:02.250][00:10.25]B");
        assertEquals("1000 A|10250 B|30500 C|62250 B", lines(l));
        // 999 ms is before the first line, so −1; 1000 is index 0; 99000 is past every line, so
        // index 3.
        assertEquals(-1, LyricView.current(l, 999));
        assertEquals(0, LyricView.current(l, 1000));
        assertEquals(3, LyricView.current(l, 99000));
        // Lines without stamps get time −1 and the blank line is skipped. current stays −1 for
        // such lyrics.
        List<LyricView.Line> still = LyricView.parse("[by:x]\n甲\n\n乙");
        assertEquals("-1 甲|-1 乙", lines(still));
        assertEquals(-1, LyricView.current(still, 5000));
        assertTrue(LyricView.parse("").isEmpty());
    }

    /**
     * Depth-first search that stops at the first LyricView.
     */
    private static LyricView find(View v) {
        LyricView l = v instanceof LyricView ? (LyricView) v : null;
        for (int i = 0; l == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) l = find(((ViewGroup) v).getChildAt(i));
        return l;
    }

    /** The lines' tops as drawn (this host draws no text, but the view moves the canvas to each line). */
    private static List<Float> drawnTops(View v) {
        List<Float> tops = new ArrayList<>();
        v.draw(new Canvas() {
            // Each translate is one line's top offset, recorded before the real translate runs.
            @Override public void translate(float dx, float dy) { tops.add(dy); super.translate(dx, dy); }
        });
        return tops;
    }

    @Test public void tapOnLineSeeksPlayer() {
        TestEnv.start();
        Api.init(RuntimeEnvironment.getApplication());
        Track t = new Track(); t.id = "1001"; t.name = "星河漫游";
        PlaybackManager pm = PlaybackManager.get(RuntimeEnvironment.getApplication());
        pm.play(new ArrayList<>(List.of(t)), 0);
        View decor = Robolectric.buildActivity(PlayerActivity.class).setup().get().getWindow().getDecorView();
        TestEnv.until(pm::isPlaying);
        // Tapping the title switches the cover to the lyrics view.
        TestEnv.tap(decor, "星河漫游");   // the cover turns to the lyrics
        LyricView lv = find(decor);
        TestEnv.until(() -> drawnTops(lv).size() > 1);   // more than the placeholder: the LRC arrived
        pm.pause();
        pm.seekTo(0);
        // After the pause and seek to 0, one second of idling lets the view settle on the first
        // line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At 0:00 the title line is centred; the line drawn below it is [00:12.40].
        float y = drawnTops(lv).get(1) + 2;
        long at = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap.
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 99, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 99, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pm.isPlaying());
        // This host's clock leaps while it idles (the disc spins): take off the time played since the tap.
        assertEquals(12400, pm.position() - (SystemClock.uptimeMillis() - at), 100);
    }
}
