package top.weltavex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    @Test public void timeIsMinutesAndSeconds() {
        assertEquals("0:00", Ui.time(0));
        assertEquals("3:35", Ui.time(215000));
        assertEquals("0:59", Ui.time(59999));
        assertEquals("61:01", Ui.time(3661000));
    }

    @Test public void countsShortenToWanAndYi() {
        assertEquals("9999", Ui.count(9999));
        assertEquals("1万", Ui.count(10000));
        assertEquals("1.2万", Ui.count(12999));
        assertEquals("9999.9万", Ui.count(99999999));
        assertEquals("1.5亿", Ui.count(150000000));
    }

    @Test public void accentFollowsTheStoredColour() {
        TestEnv.start();
        LocalStore.get(RuntimeEnvironment.getApplication()).setAccentColor(0xFF5AC8FA);
        Ui.loadAccent(RuntimeEnvironment.getApplication());
        assertEquals(0xFF5AC8FA, Ui.ACCENT);
        int partner = Ui.ACCENT2;
        assertNotEquals(Ui.ACCENT, partner);
        LocalStore.get(RuntimeEnvironment.getApplication()).setAccentColor(0xFFA78BFA);
        Ui.loadAccent(RuntimeEnvironment.getApplication());
        assertEquals(0xFFA78BFA, Ui.ACCENT);
        assertNotEquals(partner, Ui.ACCENT2);
    }
}
