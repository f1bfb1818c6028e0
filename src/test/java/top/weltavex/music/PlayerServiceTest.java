/*
 * Tests PlayerService's media notification against the shared PlaybackManager. setUp starts
 * playback and then creates the service, delivering one ACTION_START through a ServiceController.
 * shown() reads the notification posted under id 7210 from the shadow NotificationManager. press()
 * replays a button's saved PendingIntent straight into onStartCommand, as the system would, and
 * then idles the looper. The last test destroys the service while a cover fetch is in flight, so
 * the reply arrives afterwards.
 */
package top.weltavex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.LruCache;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private Application app;
    private PlaybackManager pm;
    private PlayerService service;
    private ServiceController<PlayerService> controller;
    private String base;

    @Before public void setUp() {
        // start returns the site's base URL, which is used below to build a cover address on that
        // site.
        base = TestEnv.start();
        app = RuntimeEnvironment.getApplication();
        pm = PlaybackManager.get(app);
        pm.play(PlaybackManagerTest.songs(), 0);
        TestEnv.until(pm::isPlaying);
        controller = Robolectric.buildService(PlayerService.class,
                new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_START)).create().startCommand(0, 1);
        service = controller.get();
    }

    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7210);
    }

    private String extra(String key) { return shown().extras.getCharSequence(key).toString(); }

    /** Presses a button of the posted notification: its intent goes to the service as the system sends it. */
    private void press(String label) {
        for (Notification.Action a : shown().actions) {
            // The action title is a CharSequence, so it is compared by content.
            if (!label.contentEquals(a.title)) continue;
            service.onStartCommand(shadowOf(a.actionIntent).getSavedIntent(), 0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Fails when no button has the label, for example 播放 while the track is still playing.
        throw new AssertionError("no action " + label);
    }

    @Test public void notificationShowsCurrentSong() {
        assertEquals("星河漫游", extra(Notification.EXTRA_TITLE));
        assertEquals("林知夏", extra(Notification.EXTRA_TEXT));
        pm.next(true);
        // The notification follows the next song without any further service command.
        assertEquals("晚风信箱", extra(Notification.EXTRA_TITLE));
    }

    @Test public void buttonsReachEngineAndStore() {
        press("暂停");
        assertFalse(pm.isPlaying());
        // The button label swaps after each press, so 播放 is only present after a pause.
        press("播放");
        assertTrue(pm.isPlaying());
        press("下一首");
        assertEquals(1, pm.index());
        press("上一首");
        assertEquals(0, pm.index());
        Track t = pm.current();
        press("收藏");
        assertTrue(LocalStore.get(app).isFavorite(t));
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        // The favourite button's label has flipped to match the stored state.
        press("取消收藏");
        assertFalse(LocalStore.get(app).isFavorite(t));
    }

    @Test public void coverArrivingAfterDestroyIsDropped() throws Exception {
        Track t = PlaybackManagerTest.song("1005", "银河列车");
        t.cover = base + "/cover/late.png";
        pm.play(Arrays.asList(t), 0);
        // Waits, without running the main looper, until the service's cover fetch has its picture.
        Field f = ImageLoader.class.getDeclaredField("CACHE");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") LruCache<String, ?> cache = (LruCache<String, ?>) f.get(null);
        // Polls off the main looper for up to 1000 × 10 ms, so the fetch's reply stays queued and
        // is not delivered.
        for (int i = 0; i < 1000 && cache.get(t.cover) == null; i++) Thread.sleep(10);
        // Leaves the fetch a further 100 ms to post its reply before the destroy.
        Thread.sleep(100);
        // The system destroys the service, as after a swipe while paused; then the reply arrives
        // and must not rebuild the notification from the released session.
        controller.destroy();
        // The test passes if delivering the late reply throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
