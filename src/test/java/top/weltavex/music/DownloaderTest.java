/*
 * Checks Downloader's two paths. Songs are queued with DownloadManager under the chosen folder,
 * and lyrics are written through MediaStore Downloads as .lrc files. The test also checks the
 * failure messages for a missing track and for a song with no lyrics. await joins each callback
 * into "ok message" so that both parts can be compared at once.
 */
package top.weltavex.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.weltavex.music.TestEnv.*;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() { start(); Api.init(app); }

    private static Track t(String id, String name, String artist) { Track t = new Track(); t.id = id; t.name = name; t.artist = artist; return t; }

    private static String await(Consumer<Downloader.Cb> call) {
        // Holds the joined reply; until polls until the callback has set it.
        String[] r = {null};
        call.accept((ok, m) -> r[0] = ok + " " + m);
        until(() -> r[0] != null);
        return r[0];
    }

    @Test public void songQueuedUnderTheFolder() {
        LocalStore.get(app).setDownloadDir("/我的歌");
        // In the file name, "/" and ":" become "_" as name-artist.mp3, while the title keeps them.
        // The file lands in Download/我的歌 with the leading slash of the setting not doubled.
        assertEquals("true 已加入下载列表", await(cb -> Downloader.downloadTrack(app, t("1001", "星河/漫游", "林:知夏"), cb)));
        var r = shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0));
        assertEquals("星河/漫游", r.getTitle().toString());
        assertEquals("Weltavex Music · 林:知夏", r.getDescription().toString());
        assertTrue(r.getDestination().getPath().endsWith("/Download/我的歌/星河_漫游-林_知夏.mp3"));
    }

    @Test public void lyricsSavedAsLrc() throws Exception {
        assertEquals("true 歌词已保存到 Downloads/Weltavex Music", await(cb -> Downloader.downloadLyric(app, t("1001", "星河漫游", "林知夏"), cb)));
        // The shadow resolver records each insert; the first is the lyric file, named "artist -
        // name.lrc" and placed in the default folder.
        var row = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        ContentValues cv = row.getContentValues();
        assertEquals("林知夏 - 星河漫游.lrc", cv.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/Weltavex Music", cv.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // Reads back through the shadow resolver the text written to the file.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(row.getUri() + "/1"))) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").endsWith("星河漫游 不问归期"));
        }
    }

    @Test public void failures() {
        // A null track is refused. Unlike Api.lyric, which gives "" for song 1011, downloadLyric
        // fails for it.
        assertEquals("false 没有正在播放的歌曲", await(cb -> Downloader.downloadTrack(app, null, cb)));
        assertEquals("false 这首歌暂时没有歌词", await(cb -> Downloader.downloadLyric(app, t("1011", "逆光奔跑", ""), cb)));
    }
}
