/*
 * Follows settings from MainActivity's 我的 tab into SettingsActivity and checks that each choice
 * reaches the code that reads it. The default search source shows up in the search page's result
 * header, and the download folder shows up in the DownloadManager request path. The desktop layout
 * switch reaches PlayerActivity on its next resume. first() is a depth-first search for the first
 * view of a given type.
 */
package top.weltavex.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.weltavex.music.TestEnv.find;
import static top.weltavex.music.TestEnv.tap;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h851dp")   // a phone tall enough for the search results under the search page's header
public class SettingsActivityTest {
    @Before public void setUp() { TestEnv.start(); }

    @Test public void sourceFolderAndQueueReachTheirReaders() {
        // The controller is kept so the launcher can be paused and resumed after the settings
        // change.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        View main = mc.get().getWindow().getDecorView();
        ArrayList<View> tabs = new ArrayList<>();
        main.findViewsWithText(tabs, "我的", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tabs.get(0).performClick();
        tap(main, "设置与个性化");
        Intent open = shadowOf(mc.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        // Built from the captured intent, so the settings screen gets whatever extras the launcher
        // sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        View s = settings.getWindow().getDecorView();

        assertNotNull(find(s, "歌曲海"));
        // One tap changes the source row to 网易云, which the search header reports later.
        tap(s, "默认搜索源");
        assertNotNull(find(s, "网易云"));
        tap(s, "下载目录");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The spaces around the name are dropped: the row and the download path both read
        // "Download/我的歌".
        first(dialog, EditText.class).setText("  我的歌 ");
        tap(dialog, "保存");
        assertNotNull(find(s, "Download/我的歌"));
        tap(s, "下载队列");
        assertEquals(DownloadQueueActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Back on the launcher, the search page searches the source chosen in 设置.
        mc.pause().resume();
        tabs.clear();
        main.findViewsWithText(tabs, "搜索", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tabs.get(0).performClick();
        EditText input = first(main, EditText.class);
        input.setText("星河");
        // Sends the keyboard's search action, as pressing the key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestEnv.until(() -> find(main, "找到 ") != null);
        assertEquals("找到 1 首 · 来自网易云", find(main, "找到 ").getText().toString());

        // The title's grandparent is the whole result row, and its last child is the download
        // button.
        ViewGroup row = (ViewGroup) find(main, "星河漫游").getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();   // its download button
        ShadowDownloadManager dm = shadowOf((DownloadManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        // The request is queued asynchronously, so the test waits until one has been recorded.
        TestEnv.until(() -> dm.getRequestCount() == 1);
        String dest = shadowOf(dm.getRequest(0)).getDestination().getPath();
        // The file is named song-artist.mp3 inside the trimmed folder.
        assertTrue(dest, dest.endsWith("/Download/我的歌/星河漫游-林知夏.mp3"));
    }

    @Test public void desktopSwitchRebuildsThePlayer() {
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class).setup();
        View p = pc.get().getWindow().getDecorView();
        // Before the switch, the lyrics sit behind the cover and are not shown.
        assertFalse(first(p, LyricView.class).isShown());

        View s = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        tap(s, "桌面布局");

        // The player rebuilds on resume: the lyrics stand beside the cover instead of behind it.
        pc.pause().resume();
        assertTrue(first(p, LyricView.class).isShown());
        assertNotNull(find(p, "未在播放"));
    }

    /**
     * Checks the root first and then the children in order, returning null when no view of that
     * type exists.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
