/*
 * Checks PlayerActivity's buttons against the shared PlaybackManager and LocalStore. setUp starts
 * the four test songs playing before it builds the activity, then locates the actions bar and the
 * controls row by walking up from the "1.0x" speed label. Tests press buttons by slot index in
 * those rows. Dialog taps always act on ShadowDialog's latest dialog, so each step works on
 * whichever dialog opened last. The last test draws DiscView into a bitmap under native graphics
 * to check real pixels.
 */
package top.weltavex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private PlayerActivity activity;
    private PlaybackManager pm;
    private LocalStore store;
    private ViewGroup actions, controls;

    @Before public void setUp() {
        TestEnv.start();
        pm = PlaybackManager.get(RuntimeEnvironment.getApplication());
        pm.play(PlaybackManagerTest.songs(), 0);
        TestEnv.until(pm::isPlaying);
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        store = LocalStore.get(activity);
        // The actions bar holds the speed label; the controls row sits in the block below it.
        actions = (ViewGroup) TestEnv.find(activity.getWindow().getDecorView(), "1.0x").getParent().getParent();
        ViewGroup col = (ViewGroup) actions.getParent();
        // The next child of the shared column is a block whose child 1 is the controls row.
        controls = (ViewGroup) ((ViewGroup) col.getChildAt(col.indexOfChild(actions) + 1)).getChildAt(1);
    }

    /**
     * Each slot wraps its button as child 0. Slots used here are fixed by layout order: in
     * controls, 2 is play/pause and 4 is the queue; in actions, 0 favourites, 2 sets the speed, 3
     * opens comments and 4 opens the menu with 加入歌单.
     */
    private static void press(ViewGroup bar, int slot) {
        ((ViewGroup) bar.getChildAt(slot)).getChildAt(0).performClick();
        // Idles the main looper once, so the click's effects land before the assertions.
        TestEnv.until(() -> true);
    }

    /**
     * Read again after every tap, because a tap may open a newer dialog.
     */
    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    @Test public void playPauseAndFavourite() {
        press(controls, 2);
        assertFalse(pm.isPlaying());
        press(controls, 2);
        assertTrue(pm.isPlaying());
        press(actions, 0);
        // The favourite goes to the current track, 1001 from setUp.
        assertTrue(store.isFavorite(pm.current()));
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
    }

    @Test public void addsToExistingAndNewPlaylist() {
        // The playlist exists before the dialog opens, so it is listed there.
        Playlist road = store.createPlaylist("通勤");
        press(actions, 4);
        TestEnv.tap(dialog(), "加入歌单");
        TestEnv.tap(dialog(), "通勤");
        assertEquals("1001", store.findPlaylist(road.id).tracks.get(0).id);
        assertEquals("已加入「通勤」", ShadowToast.getTextOfLatestToast());

        press(actions, 4);
        TestEnv.tap(dialog(), "加入歌单");
        TestEnv.tap(dialog(), "＋ 新建歌单并加入");
        Dialog create = ShadowDialog.getLatestDialog();
        // With the name field empty, the dialog stays open and only shows a toast.
        TestEnv.tap(dialog(), "创建并加入");
        assertEquals("请输入歌单名称", ShadowToast.getTextOfLatestToast());
        assertTrue(create.isShowing());
        // The name field sits under the dialog's title.
        ((EditText) ((ViewGroup) TestEnv.find(dialog(), "新建歌单").getParent()).getChildAt(1)).setText("跑步");
        TestEnv.tap(dialog(), "创建并加入");
        assertFalse(create.isShowing());
        // The new playlist comes first, ahead of 通勤, which was created earlier.
        Playlist run = store.playlists().get(0);
        assertEquals("跑步", run.name);
        assertEquals("1001", run.tracks.get(0).id);
    }

    @Test public void speedCommentsAndQueue() {
        press(actions, 2);
        TestEnv.tap(dialog(), "1.5x");
        assertEquals(1.5f, pm.speed(), 0.001f);
        // The speed label in slot 2 follows the chosen speed.
        assertEquals("1.5x", ((TextView) ((ViewGroup) actions.getChildAt(2)).getChildAt(0)).getText().toString());
        press(actions, 3);
        assertEquals(CommentsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        press(controls, 4);
        assertEquals(QueueActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void sameSongBackAtSameIndexIsBoundAgain() throws Exception {
        // The source label is bound with the song and hidden while nothing plays.
        Field f = PlayerActivity.class.getDeclaredField("sourcePill");
        f.setAccessible(true);
        View pill = (View) f.get(activity);
        assertEquals(View.VISIBLE, pill.getVisibility());
        pm.shutdown();
        assertEquals(View.GONE, pill.getVisibility());
        // The same list at the same index returns, and the view must still bind it again rather
        // than treat it as unchanged.
        pm.play(PlaybackManagerTest.songs(), 0);
        TestEnv.until(pm::isPlaying);
        assertEquals(View.VISIBLE, pill.getVisibility());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void discDrawsTheCoverOpaque() {
        DiscView disc = new DiscView(activity);
        // An 8x8 cover fills the label when the disc scales it, so the sampled pixel lands on
        // cover content.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        disc.setCover(red);
        disc.layout(0, 0, 400, 400);
        Bitmap out = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        disc.draw(new Canvas(out));
        // Halfway up the label, whose centre sits 4dp left of the view's (mdpi: 1px a dp).
        assertEquals(Color.RED, out.getPixel(196, 170));
    }
}
