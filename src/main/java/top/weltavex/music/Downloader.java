/*
 * Downloads a track's audio and saves its lyrics into a folder under the public Downloads
 * directory. Both public entry points first resolve content through Api asynchronously, then
 * report through Cb with a success flag and a message. Audio is handed to the system download
 * manager. Lyrics are written directly: through MediaStore on Android 10 and later, or as a plain
 * file before that. The folder comes from the user setting through folder. needsStoragePermission
 * tells callers whether the older write permission must be requested first.
 */
package top.weltavex.music;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class Downloader {
    /**
     * On every path the download methods call this once, passing false and a message on failure.
     */
    public interface Cb { void done(boolean ok, String msg); }
    private static final String DEFAULT_FOLDER = "Weltavex Music";

    /**
     * A missing or blank setting falls back to the default. Leading slashes are stripped, so
     * "/Songs" becomes "Songs" and the path stays relative to Downloads.
     */
    private static String folder(Context c) {
        String folder = LocalStore.get(c).downloadDir();
        if (folder == null || folder.trim().isEmpty()) folder = DEFAULT_FOLDER;
        while (folder.startsWith("/")) folder = folder.substring(1);
        return folder;
    }

    /**
     * Always false from Android 10 on. Below that, it is true only while the write permission is
     * not granted.
     */
    public static boolean needsStoragePermission(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Does nothing when the permission is not needed. Otherwise the result arrives in the
     * activity's permission callback with the given code.
     */
    public static void requestPermission(Activity a, int code) {
        if (needsStoragePermission(a)) a.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
    }

    /**
     * A null track fails at once without any network call. Success here means the download was
     * queued, not that it finished.
     */
    public static void downloadTrack(final Context c, final Track track, final Cb cb) {
        if (track == null) { cb.done(false, "没有正在播放的歌曲"); return; }
        Toast.makeText(c, "正在解析下载地址…", Toast.LENGTH_SHORT).show();
        Api.songUrl(track, new Api.Cb<String>() {
            @Override public void ok(String url) {
                try { enqueue(c, track, url); cb.done(true, "已加入下载列表"); }
                catch (Exception e) { cb.done(false, "下载失败：" + e.getMessage()); }
            }
            @Override public void fail(String msg) { cb.done(false, msg); }
        });
    }

    private static void enqueue(Context c, Track t, String url) throws Exception {
        String lower = url.toLowerCase();
        // Matches the extension anywhere in the lowercased URL, query string included. It checks
        // .flac, then .m4a, then .ogg, and falls back to .mp3.
        String ext = lower.contains(".flac") ? ".flac" : lower.contains(".m4a") ? ".m4a" : lower.contains(".ogg") ? ".ogg" : ".mp3";
        // For example, name "A/B" and artist "C" give "A_B-C.mp3".
        String fn = safe(t.name + "-" + t.artist) + ext;
        String encodedUrl;
        // The URI parser percent-encodes non-ASCII characters. If parsing fails, Uri.encode
        // escapes everything except the listed punctuation, so separators and existing escapes
        // survive.
        try { encodedUrl = new URI(url).toASCIIString(); }
        catch (Exception e) { encodedUrl = Uri.encode(url, ":/?&=#%"); }
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(encodedUrl));
        r.setTitle(t.name);
        // This description carries the marker that DownloadQueueActivity filters on, so changing
        // it hides new tasks from that screen.
        r.setDescription("Weltavex Music · " + t.artist);
        // Only flac gets its own type. m4a and ogg files are also labelled audio/mpeg.
        r.setMimeType(ext.equals(".flac") ? "audio/flac" : "audio/mpeg");
        r.addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36");
        r.addRequestHeader("Referer", "https://music.163.com/");
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        r.setAllowedOverMetered(true); r.setAllowedOverRoaming(false);
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, folder(c) + "/" + fn);
        DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        // downloadTrack catches this exception, and its message reaches the callback.
        if (dm == null) throw new Exception("系统下载服务不可用");
        dm.enqueue(r);
    }

    /**
     * Empty or whitespace-only lyric text counts as a failure. The file name puts the artist
     * first, unlike the audio file name.
     */
    public static void downloadLyric(final Context c, final Track t, final Cb cb) {
        if (t == null) { cb.done(false, "没有正在播放的歌曲"); return; }
        Api.lyric(t, new Api.TextCb() {
            @Override public void ok(String text) {
                if (text == null || text.trim().isEmpty()) { cb.done(false, "这首歌暂时没有歌词"); return; }
                try {
                    String fn = safe(t.artist + " - " + t.name) + ".lrc";
                    writeText(c, fn, text.getBytes(StandardCharsets.UTF_8));
                    cb.done(true, "歌词已保存到 Downloads/" + folder(c));
                } catch (Exception e) { cb.done(false, "歌词保存失败：" + e.getMessage()); }
            }
            @Override public void fail(String msg) { cb.done(false, msg); }
        });
    }

    /**
     * On Android 10 and later, it inserts a Downloads row with a relative path and writes through
     * the returned URI. Before that, it creates the folder and writes the file directly. Either
     * way, the caller sees any failure as an exception.
     */
    private static void writeText(Context c, String fn, byte[] data) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, fn);
            cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + folder(c));
            Uri u = c.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (u == null) throw new Exception("无法创建文件");
            OutputStream os = c.getContentResolver().openOutputStream(u);
            if (os == null) throw new Exception("无法写入文件");
            os.write(data); os.close();
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder(c));
            if (!dir.exists()) dir.mkdirs();
            // If mkdirs could not create the folder, this constructor throws, and the caller
            // reports the failure.
            FileOutputStream fos = new FileOutputStream(new File(dir, fn));
            fos.write(data); fos.close();
        }
    }

    /**
     * Replaces characters that file systems reject with "_", trims the result and caps it at 90
     * characters. A null or empty result becomes the default name.
     */
    private static String safe(String s) {
        if (s == null) s = "未命名";
        s = s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (s.length() > 90) s = s.substring(0, 90);
        return s.isEmpty() ? "未命名" : s;
    }
}
