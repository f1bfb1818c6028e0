package top.weltavex.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 设置：每行右侧显示当前值，点一下立即生效并写入 LocalStore。
 */
public class SettingsActivity extends Activity {

    private static final int[] ACCENTS = {0xFFFF375F, 0xFF5AC8FA, 0xFFA78BFA, 0xFF4ADE80, 0xFFFF9F0A};
    private static final String[] ACCENT_NAMES = {"玫红", "天蓝", "淡紫", "薄荷", "琥珀"};
    private static final String[] SOURCES = {"gqh", "netease", "station"};
    private static final String[] SOURCE_NAMES = {"歌曲海", "网易云", "站长精选"};

    private interface Tap { void on(TextView value); }

    private LocalStore store;
    private TextView permission;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadAccent(this);
        Ui.edgeToEdge(this);
        store = LocalStore.get(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(new AuroraView(this), new FrameLayout.LayoutParams(-1, -1));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout c = Ui.column(this);
        scroll.addView(c, new ViewGroup.LayoutParams(-1, -2));

        LinearLayout head = Ui.row(this);
        ImageView back = Ui.icon(this, R.drawable.ic_back, 0xFFF7F8FC, 20);
        back.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        back.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        back.setBackground(Ui.glassRipple(this, 0x22FFFFFF, 20)); back.setOnClickListener(v -> finish());
        head.addView(back);
        TextView title = Ui.text(this, "设置", 30, 0xFFF7F8FC, true); Ui.margins(title, 14, 0, 0, 0); head.addView(title);
        c.addView(head);

        LinearLayout play = group(c, "播放界面");
        row(play, "桌面布局（左封面右歌词）", onOff(store.desktopPlayer()),
                t -> { store.setDesktopPlayer(!store.desktopPlayer()); t.setText(onOff(store.desktopPlayer())); });
        row(play, "黑胶唱片封面", onOff(store.vinylCover()),
                t -> { store.setVinylCover(!store.vinylCover()); t.setText(onOff(store.vinylCover())); });
        TextView blur = row(play, "背景模糊", String.valueOf(store.bgBlur()), null);
        SeekBar sb = new SeekBar(this);
        sb.setMax(28);                      // 2..30 as LocalStore clamps it
        sb.setProgress(store.bgBlur() - 2);
        sb.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        sb.setThumbTintList(ColorStateList.valueOf(0xFFF7F8FC));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) { store.setBgBlur(p + 2); blur.setText(String.valueOf(store.bgBlur())); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        sb.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        Ui.margins(sb, 4, 0, 4, 10);
        play.addView(sb);
        int accent = 0;
        for (int i = 0; i < ACCENTS.length; i++) if (ACCENTS[i] == store.accentColor()) accent = i;
        int nextAccent = ACCENTS[(accent + 1) % ACCENTS.length];
        // Every view here was drawn with the old accent, so the screen rebuilds itself to show it.
        row(play, "强调色", ACCENT_NAMES[accent], t -> { store.setAccentColor(nextAccent); Ui.loadAccent(this); recreate(); });

        int src = Arrays.asList(SOURCES).indexOf(store.searchSource());
        row(group(c, "音源"), "默认搜索源", SOURCE_NAMES[src], t -> {
            int next = (Arrays.asList(SOURCES).indexOf(store.searchSource()) + 1) % SOURCES.length;
            store.setSearchSource(SOURCES[next]); t.setText(SOURCE_NAMES[next]);
        });

        LinearLayout down = group(c, "下载");
        row(down, "下载目录", "Download/" + store.downloadDir(), this::editFolder);
        row(down, "下载队列", "查看 ›", t -> startActivity(new Intent(this, DownloadQueueActivity.class)));

        permission = row(group(c, "权限"), "存储权限", permissionState(), t -> Downloader.requestPermission(this, 1));

        row(group(c, "更新"), "自动检查更新", onOff(store.autoUpdate()),
                t -> { store.setAutoUpdate(!store.autoUpdate()); t.setText(onOff(store.autoUpdate())); });

        root.setOnApplyWindowInsetsListener((v, i) -> {
            c.setPadding(Ui.dp(this, 18), i.getSystemWindowInsetTop() + Ui.dp(this, 8), Ui.dp(this, 18),
                    Ui.dp(this, 24) + Math.max(0, i.getSystemWindowInsetBottom()));
            return i;
        });
        setContentView(root);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        permission.setText(permissionState());
    }

    private String permissionState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return "Android 10 起无需授权";
        return Downloader.needsStoragePermission(this) ? "未授权 · 点此授权" : "已授权";
    }

    private static String onOff(boolean on) { return on ? "开" : "关"; }

    private LinearLayout group(LinearLayout parent, String name) {
        TextView label = Ui.text(this, name, 11, 0xFF9AA4BC, true);
        Ui.margins(label, 4, 22, 0, 8);
        parent.addView(label);
        GlassLayout g = new GlassLayout(this);
        g.setRadius(20);
        Ui.pad(g, 4, 4, 4, 4);
        parent.addView(g, new LinearLayout.LayoutParams(-1, -2));
        return g;
    }

    /** A label on the left, the current value on the right; a null tap leaves the row inert. */
    private TextView row(LinearLayout group, String label, String value, Tap tap) {
        LinearLayout r = Ui.row(this);
        Ui.pad(r, 14, 13, 14, 13);
        r.addView(Ui.text(this, label, 13, 0xFFF7F8FC, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = Ui.text(this, value, 11.5f, Ui.ACCENT, true);
        r.addView(v);
        if (tap != null) {
            r.setBackground(Ui.ripple(this, 0x0DFFFFFF, 16));
            r.setOnClickListener(x -> tap.on(v));
        }
        group.addView(r, new LinearLayout.LayoutParams(-1, -2));
        return v;
    }

    private void editFolder(TextView value) {
        EditText input = new EditText(this);
        input.setText(store.downloadDir()); input.setSingleLine(true);
        input.setTextColor(0xFFF7F8FC); input.setTextSize(14); input.setTypeface(Ui.font(this));
        input.setBackground(Ui.round(0x18FFFFFF, 14, this));
        Ui.pad(input, 14, 10, 14, 10);
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 40), -2);
        }
        GlassLayout box = new GlassLayout(this);
        box.setRadius(26); box.setTintColor(0x22FFFFFF);
        Ui.pad(box, 20, 20, 20, 16);
        box.addView(Ui.text(this, "下载目录", 18, 0xFFF7F8FC, true));
        TextView hint = Ui.text(this, "位于系统 Download 文件夹下，留空恢复默认", 10, 0xFF9AA4BC);
        Ui.margins(hint, 1, 4, 0, 12);
        box.addView(hint);
        box.addView(input, new LinearLayout.LayoutParams(-1, -2));
        TextView ok = Ui.text(this, "保存", 12.5f, Color.WHITE, true);
        ok.setGravity(Gravity.CENTER); Ui.pad(ok, 18, 12, 18, 12);
        ok.setBackground(Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 18, this));
        Ui.margins(ok, 0, 14, 0, 0);
        ok.setOnClickListener(v -> {
            store.setDownloadDir(input.getText().toString());
            value.setText("Download/" + store.downloadDir());
            d.dismiss();
        });
        box.addView(ok);
        d.setContentView(box);
        d.show();
    }
}
