/*
 * Checks LocalStore's lists and settings against the store from TestEnv.start. The test covers
 * favourite toggling, the 100-entry recent list that moves a repeated song to the front, playlists
 * that refuse duplicates, and the clamping of each setting.
 */
package top.weltavex.music;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private LocalStore s;

    @Before public void setUp() { TestEnv.start(); s = LocalStore.get(RuntimeEnvironment.getApplication()); }

    private static Track t(int i) { Track t = new Track(); t.id = "" + i; t.name = "歌" + i; return t; }

    @Test public void favouritesRecentAndPlaylists() {
        // toggleFavorite returns the new state: true when added and false when removed.
        assertTrue(s.toggleFavorite(t(1)));
        assertTrue(s.isFavorite(t(1)));
        assertFalse(s.toggleFavorite(t(1)));
        assertTrue(s.favorites().isEmpty());

        // Adding 0 to 100 gives 101 tracks, and the cap of 100 drops 0. Re-adding 50 moves it to
        // the front, so the order is 50, 100, 99 … 51, 49 … 1, with 1 at index 99.
        for (int i = 0; i <= 100; i++) s.addRecent(t(i));
        s.addRecent(t(50));
        List<Track> r = s.recent();
        assertEquals(100, r.size());
        assertEquals("50", r.get(0).id);
        assertEquals("100", r.get(1).id);
        assertEquals("1", r.get(99).id);

        Playlist p = s.createPlaylist("歌单");
        assertTrue(s.addToPlaylist(p.id, t(1)));
        // Adding a track already in the playlist returns false and changes nothing.
        assertFalse(s.addToPlaylist(p.id, t(1)));
        assertEquals(1, s.findPlaylist(p.id).tracks.size());
    }

    @Test public void settingClamps() {
        // Each value is clamped: font scale to 0.8–1.35, lyric spacing to 1–2.2 and blur to 2–30.
        // A blank folder gives the default, and an unknown source gives gqh.
        s.setFontScale(1.5f); assertEquals(1.35f, s.fontScale(), 0);
        s.setFontScale(0.5f); assertEquals(0.8f, s.fontScale(), 0);
        s.setLyricSpacing(0.5f); assertEquals(1f, s.lyricSpacing(), 0);
        s.setLyricSpacing(3f); assertEquals(2.2f, s.lyricSpacing(), 0);
        s.setBgBlur(40); assertEquals(30, s.bgBlur());
        s.setBgBlur(0); assertEquals(2, s.bgBlur());
        s.setDownloadDir("  "); assertEquals("Weltavex Music", s.downloadDir());
        s.setSearchSource("kuwo"); assertEquals("gqh", s.searchSource());
        s.setSearchSource("netease"); assertEquals("netease", s.searchSource());
    }
}
