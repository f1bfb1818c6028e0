/*
 * Shows the system download manager's tasks that belong to this app as a live list, which is
 * rebuilt from scratch every 1.2 seconds while the screen is in the foreground. onResume starts
 * the refresh loop on the main-thread handler and onPause stops it. Each pass queries the download
 * manager, keeps only rows that carry the marker string, and turns each one into a card through
 * buildRow. A card opens a finished file with its MIME type, deletes a failed task, or removes any
 * task on long press. A footer button opens the configured download folder in a file browser.
 */
package top.weltavex.music;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public class DownloadQueueActivity extends Activity {
    private LinearLayout list;
    private TextView hint;
    /**
     * Uses the main looper, so refresh runs on the UI thread and may touch views directly.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again after each refresh, so the loop runs every 1200 ms until onPause removes
     * it. Posting it twice would start two loops.
     */
    private final Runnable refreshTask = new Runnable() { @Override public void run() { refresh(); ticker.postDelayed(this, 1200); } };

    /**
     * Builds the whole view tree in code: background, scrolling column, header, hint line, task
     * list and folder button. The hint and list views are kept in fields so refresh can fill them.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadAccent(this);
        Ui.edgeToEdge(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(new AuroraView(this), new FrameLayout.LayoutParams(-1, -1));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout c = Ui.column(this);
        c.setPadding(Ui.dp(this,18),Ui.dp(this,8),Ui.dp(this,18),Ui.dp(this,24));
        scroll.addView(c, new ViewGroup.LayoutParams(-1,-2));

        LinearLayout head = Ui.row(this);
        ImageView back = Ui.icon(this, R.drawable.ic_back, 0xFFF7F8FC, 20);
        back.setPadding(Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10));
        back.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,40),Ui.dp(this,40)));
        back.setBackground(Ui.glassRipple(this, 0x22FFFFFF, 20)); back.setOnClickListener(v -> finish());
        head.addView(back);
        TextView title = Ui.text(this,"下载队列",30,0xFFF7F8FC,true); Ui.margins(title,14,0,0,0); head.addView(title);
        c.addView(head);
        hint = Ui.text(this,"",10.5f,0xFF9AA4BC); Ui.margins(hint,2,8,0,0); c.addView(hint);
        list = Ui.column(this); Ui.margins(list,0,14,0,0); c.addView(list);

        LinearLayout folder = Ui.row(this); folder.setGravity(Gravity.CENTER); Ui.pad(folder,16,10,16,10);
        folder.setBackground(Ui.ripple(this, 0x18FFFFFF, 20));
        folder.addView(Ui.icon(this,R.drawable.ic_folder,0xFF9AA4BC,15));
        // The folder name is read once here, so a later change to the setting only shows after the
        // activity is recreated.
        TextView ft = Ui.text(this,"打开下载目录 · Download/" + LocalStore.get(this).downloadDir(),10.5f,0xFF9AA4BC,true); Ui.margins(ft,8,0,0,0); folder.addView(ft);
        folder.setOnClickListener(v -> openDownloadFolder());
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2,-2); fp.gravity=Gravity.CENTER_HORIZONTAL; fp.topMargin=Ui.dp(this,20); c.addView(folder,fp);

        // Replaces the padding set above with one that adds the system bar insets, so the header
        // clears the status bar and the folder button clears the navigation bar.
        root.setOnApplyWindowInsetsListener((v,i) -> { int top = i.getSystemWindowInsetTop(); int bot = i.getSystemWindowInsetBottom(); c.setPadding(Ui.dp(this,18),top+Ui.dp(this,8),Ui.dp(this,18),Ui.dp(this,24)+Math.max(0,bot)); return i; });
        setContentView(root);
    }

    /**
     * Rebuilds the list completely on each call. The timer calls it, and so does every removal, so
     * a removed card disappears at once.
     */
    private void refresh() {
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (dm == null) { hint.setText("系统下载服务不可用"); return; }
        // Views are cleared before the query, so an exception leaves an empty list rather than
        // stale cards. A null cursor returns early, leaving the list empty and the hint unchanged.
        list.removeAllViews(); int count = 0; Cursor cur = null;
        try {
            // The five states are ORed together, so tasks in any of them are returned.
            cur = dm.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_PENDING|DownloadManager.STATUS_SUCCESSFUL|DownloadManager.STATUS_FAILED));
            if (cur == null) return;
            while (cur.moveToNext()) {
                // Title, description and local URI are all checked. Downloader puts the marker
                // into the description, and the default folder name puts it into the path, while
                // the title holds only the track name.
                String t = cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                String d = cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION));
                String uri = cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                // Only list downloads that belong to this app
                if (!contains(t,"Weltavex") && !contains(d,"Weltavex") && !contains(uri,"Weltavex")) continue;
                // buildRow reads the cursor's current row, so it must run before the next
                // moveToNext.
                count++; list.addView(buildRow(cur, dm));
            }
        } catch (Exception ignored) {} finally { if (cur != null) cur.close(); }
        // With no matching task, an empty-state block takes the list's place and the hint invites
        // the user to download something.
        if (count == 0) {
            hint.setText("还没有下载任务，去歌曲页点下载试试");
            LinearLayout e = Ui.column(this); e.setGravity(Gravity.CENTER); Ui.pad(e,0,40,0,20);
            e.addView(Ui.icon(this,R.drawable.ic_download,0x44FFFFFF,34));
            TextView t = Ui.text(this,"队列空空如也",12,0xFF667089); Ui.margins(t,0,12,0,0); e.addView(t); list.addView(e);
        } else hint.setText(count + " 个任务 · 已完成的任务点击即可打开");
    }

    /**
     * Reads every field of the cursor's current row at once, because the cursor moves on after
     * this returns. The returned card holds its own listeners that capture the id.
     */
    private View buildRow(Cursor cur, DownloadManager dm) {
        long id = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        int status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        int reason = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
        long done = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long total = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        String title = cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
        String mime = cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
        // When the task has no media type, the title suffix decides: a title ending in .flac gets
        // audio/flac, .apk gets the package archive type, and anything else, including a null
        // title, gets audio/mpeg.
        if (mime == null) { String lower = title == null ? "" : title.toLowerCase(Locale.ROOT); mime = lower.endsWith(".apk") ? "application/vnd.android.package-archive" : lower.endsWith(".flac") ? "audio/flac" : "audio/mpeg"; }
        // Copied into a final local so the click lambda can capture it.
        final String type = mime;

        GlassLayout row = new GlassLayout(this); row.setRadius(20); row.setTintColor(0x18FFFFFF); Ui.pad(row,14,13,14,13);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1,-2); rp.bottomMargin=Ui.dp(this,10); row.setLayoutParams(rp);
        LinearLayout r=Ui.row(this); row.addView(r);
        FrameLayout box=new FrameLayout(this); box.setBackground(Ui.round(0x14FFFFFF,14,this)); r.addView(box,new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42)));
        ImageView ic=Ui.icon(this,android.R.drawable.stat_sys_download_done,0xFF5AC8FA,18); ic.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(this,18),Ui.dp(this,18),Gravity.CENTER)); box.addView(ic);
        LinearLayout info=Ui.column(this); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(0,-2,1f); ip.leftMargin=Ui.dp(this,12); info.setLayoutParams(ip); r.addView(info);
        TextView tv=Ui.text(this,title == null ? "未命名任务":title,12.5f,0xFFF7F8FC,true); tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END); info.addView(tv);
        String statusLine = statusText(status, reason, done, total);
        // Failed tasks show in the accent color, finished ones in green, and all other states in
        // grey.
        int statusColor = status == DownloadManager.STATUS_FAILED ? Ui.ACCENT : status == DownloadManager.STATUS_SUCCESSFUL ? 0xFF4ADE80 : 0xFF9AA4BC;
        TextView sv=Ui.text(this,statusLine,9.5f,statusColor); Ui.margins(sv,1,4,0,0); info.addView(sv);

        if (status == DownloadManager.STATUS_FAILED) {
            // Removes the task and rebuilds the list at once instead of waiting for the next tick.
            TextView del = Ui.text(this, "删除", 9.5f, Ui.ACCENT, true); Ui.pad(del,8,5,8,5); del.setBackground(Ui.round(0x1AFF375F,10,this)); del.setOnClickListener(v -> { dm.remove(id); refresh(); }); r.addView(del);
        } else if (status == DownloadManager.STATUS_SUCCESSFUL) r.addView(Ui.icon(this,R.drawable.ic_chevron_right,0xFF667089,15));

        if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
            // Progress uses a 0–1000 scale for finer steps. For example, 512000 of 2048000 bytes
            // gives 512000*1000/2048000 = 250. An unknown total (0 or less) shows 0, and min caps
            // the value at 1000.
            ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); bar.setMax(1000); bar.setProgress(total>0?(int)Math.min(1000,done*1000/total):0);
            bar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT)); bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x22FFFFFF)); Ui.margins(bar,0,10,0,0); row.addView(bar);
        }
        // Only finished tasks open on tap.
        if (status == DownloadManager.STATUS_SUCCESSFUL) row.setOnClickListener(v -> open(dm, id, type));
        // Long press removes a task in any state, running or finished alike.
        row.setOnLongClickListener(v -> { dm.remove(id); Ui.toast(this,"已删除下载任务"); refresh(); return true; });
        return row;
    }

    /**
     * Asks the download manager for a content URI of the finished file and passes it to an app
     * that handles the type, granting read access on the intent. A null URI means the manager no
     * longer finds the file. Any exception, for example when no app matches the type, ends in a
     * toast.
     */
    private void open(DownloadManager dm, long id, String type) {
        try { Uri uri = dm.getUriForDownloadedFile(id); if (uri == null) { Ui.toast(this,"文件已被移动或删除"); return; } Intent i=new Intent(Intent.ACTION_VIEW); i.setDataAndType(uri,type==null?"*/*":type); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(i); }
        catch (Exception e) { Ui.toast(this,"没有可以打开该文件的应用"); }
    }

    /**
     * A running task with a known total shows a whole-number percent: 300 of 1200 bytes gives
     * 300*100/1200 = 25%. An unknown total shows only the bytes received so far. A finished task
     * shows its total, or the bytes received when the total is not positive.
     */
    private String statusText(int status, int reason, long done, long total) {
        switch (status) {
            case DownloadManager.STATUS_PENDING: return "等待下载…";
            case DownloadManager.STATUS_PAUSED: return "已暂停，等待网络";
            case DownloadManager.STATUS_RUNNING: return total > 0 ? String.format(Locale.CHINA,"下载中 %d%% · %s / %s",done*100/total,size(done),size(total)) : "下载中 " + size(done);
            case DownloadManager.STATUS_SUCCESSFUL: return "已完成 · " + size(total > 0 ? total : done);
            case DownloadManager.STATUS_FAILED: return "失败（" + reasonText(reason) + "）";
            default: return "未知状态";
        }
    }

    /**
     * Uses 1024 steps: 1536 bytes gives 1536/1024 = 1.5, shown as "1.5 KB", and 3145728 bytes
     * gives "3.0 MB". Zero or negative input gives "0 B".
     */
    private String size(long b) { if (b<=0) return "0 B"; if (b<1024) return b+" B"; if (b<1024*1024) return String.format(Locale.CHINA,"%.1f KB",b/1024f); return String.format(Locale.CHINA,"%.1f MB",b/1024f/1024f); }
    /**
     * Both HTTP reason codes share one message. Any reason not listed is shown as its number.
     */
    private String reasonText(int reason) { switch (reason) { case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: case DownloadManager.ERROR_HTTP_DATA_ERROR:return"服务器拒绝"; case DownloadManager.ERROR_INSUFFICIENT_SPACE:return"空间不足"; case DownloadManager.ERROR_CANNOT_RESUME:return"无法续传"; case DownloadManager.ERROR_FILE_ALREADY_EXISTS:return"文件已存在"; default:return"错误码 "+reason; } }
    /**
     * Null-tolerant, because download-manager columns such as description or local URI may be
     * null.
     */
    private boolean contains(String s, String needle) { return s != null && s.contains(needle); }

    /**
     * Builds a document ID on the primary volume of the external storage provider,
     * "primary:Download/<folder>", and asks for a directory view. If that launch throws, it falls
     * back to the volume root. If that throws too, a toast tells the user the path to open by
     * hand.
     */
    private void openDownloadFolder() {
        String dir = LocalStore.get(this).downloadDir(); if (dir == null || dir.trim().isEmpty()) dir = "Weltavex Music"; dir = dir.trim();
        String relativePath = "Download/" + dir;
        try { Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + relativePath); Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(i); }
        catch (Exception ignored) { try { Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.externalstorage.documents/root/primary"), DocumentsContract.Document.MIME_TYPE_DIR); startActivity(i); } catch (Exception e) { Ui.toast(this, "没有可用的文件管理器，请手动打开 " + relativePath); } }
    }

    /**
     * Runs the first refresh immediately, then the loop repeats every 1200 ms.
     */
    @Override protected void onResume() { super.onResume(); ticker.post(refreshTask); }
    /**
     * Removes the loop before the activity goes to the background, so no refresh runs while it is
     * hidden.
     */
    @Override protected void onPause() { ticker.removeCallbacks(refreshTask); super.onPause(); }
}
