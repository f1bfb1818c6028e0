package top.weltavex.music;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;

import site.SiteServer;

/** What the tests share: the stand-in site on loopback, a host that plays any URL, and waiting for replies. */
final class TestEnv {
    private static SiteServer site;

    private TestEnv() {}

    /**
     * Points the app at the stand-in site and lets the host play any URL (3:35 long), as a device would.
     * The app's static state outlives a Robolectric test, so it is reset to start each test clean.
     */
    static String start() {
        if (site == null) site = SiteServer.start();
        System.setProperty("weltavex.api", site.base());
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(215000, 0));
        PlaybackManager pm = PlaybackManager.peek();
        if (pm != null) pm.shutdown();
        set(PlaybackManager.class, "instance", null);
        set(LocalStore.class, "instance", null);
        set(PlayerService.class, "live", null);
        set(SyncManager.class, "app", null);
        set(SyncManager.class, "syncing", false);
        set(SyncManager.class, "pending", false);
        Ui.ACCENT = 0xFFFF375F;
        return site.base();
    }

    private static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, giving background replies time to arrive. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The first shown TextView under root whose text starts with the given text, or null. */
    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps that text as a user would: on the nearest clickable view that holds it. */
    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no text " + text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
