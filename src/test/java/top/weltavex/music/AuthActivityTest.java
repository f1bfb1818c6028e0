/*
 * Walks the sign-in flow through the real screens. The test opens the library tab in MainActivity,
 * presses the login entry and catches the AuthActivity intent. It then checks that empty fields
 * are refused without a request, registers a fresh user, and waits for the screen to finish after
 * sync. A second AuthActivity with a wrong password stays open and shows the refusal.
 */
package top.weltavex.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.weltavex.music.TestEnv.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    /** Taps the shown view whose text is exactly this ("登录" also begins other lines). */
    private static void press(View root, String text, int flags) {
        // findViewsWithText matches substrings, so TextViews whose whole text differs are dropped.
        // Views matched by content description are not TextViews and are kept. If nothing is left,
        // get(0) throws.
        ArrayList<View> l = new ArrayList<>();
        root.findViewsWithText(l, text, flags);
        l.removeIf(x -> x instanceof TextView && !((TextView) x).getText().toString().equals(text));
        l.get(0).performClick();
    }

    /**
     * A depth-first walk collects the fields in layout order: index 0 is the username and index 1
     * is the password, as the test uses them.
     */
    private static List<EditText> fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test public void signInFromTheLibrary() {
        start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View m = main.getWindow().getDecorView();
        // "我的" is found by content description, not by text.
        press(m, "我的", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        press(m, "登录", View.FIND_VIEWS_WITH_TEXT);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), i.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, i).setup().get();
        View v = auth.getWindow().getDecorView();
        List<EditText> f = fields(v, new ArrayList<>());
        // The done key on the empty password field shows the prompt. The absence of "请稍候" shows
        // that no request went out.
        f.get(1).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(find(v, "请填写用户名和密码"));
        assertNull(find(v, "请稍候"));   // nothing sent

        String user = "u" + System.nanoTime();
        // Switches to register mode before the fields are filled.
        press(v, "注册", View.FIND_VIEWS_WITH_TEXT);
        f.get(0).setText(user);
        f.get(1).setText("pw");
        tap(v, "注册并登录");
        // The screen finishes only after the account is made, the user is stored and a sync has
        // run (lastSync > 0 and the sync toast).
        until(auth::isFinishing);
        assertEquals(user, LocalStore.get(auth).username());
        assertTrue(LocalStore.get(auth).lastSync() > 0);
        assertEquals("同步完成", ShadowToast.getTextOfLatestToast());

        // This second screen is built without the intent. The wrong password must show "密码错误" and
        // leave it open.
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        View w = again.getWindow().getDecorView();
        f = fields(w, new ArrayList<>());
        f.get(0).setText(user);
        f.get(1).setText("wrong");
        f.get(1).onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> find(w, "密码错误") != null);
        assertFalse(again.isFinishing());
    }
}
