/*
 * Checks that the download queue screen lists only this app's DownloadManager tasks. A task from
 * another app is enqueued first and must not count. After Downloader queues one track, the
 * screen's hint reads one task.
 */
package top.weltavex.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.weltavex.music.TestEnv.*;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueActivityTest {
    // The host's rows lack the media-type column, so no card builds: the hint's count tells what was kept.
    @Test public void onlyThisAppsTasks() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        Api.init(app);
        // A full row, so only the marker keeps it out.
        app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("https://other.example/a.mp3")).setTitle("别的应用")
                .setDescription("Other").setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Other/a.mp3"));
        View v = Robolectric.buildActivity(DownloadQueueActivity.class).setup().get().getWindow().getDecorView();
        assertNotNull(find(v, "还没有下载任务"));
        assertNotNull(find(v, "队列空空如也"));

        Track t = new Track(); t.id = "1001"; t.name = "星河漫游";
        boolean[] queued = {false};
        // The callback's first argument reports whether the task was queued; until waits for true.
        Downloader.downloadTrack(app, t, (ok, m) -> queued[0] = ok);
        until(() -> queued[0]);
        // Moves the main looper 1.2 s ahead so that the screen's pending work runs and the count
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertNotNull(find(v, "1 个任务"));
        assertNull(find(v, "队列空空如也"));
    }
}
