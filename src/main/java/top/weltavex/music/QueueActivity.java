/*
 * Shows the shared playback queue as a scrolling list of rows with cover, title, artist and
 * position. build creates the fixed layout once and keeps the list and count views; render clears
 * and refills the rows from player.queue. Tapping a row plays that index and closes the screen,
 * while long-pressing removes it and re-renders so numbering and highlighting follow the shorter
 * queue. The row equal to player.index is tinted with the accent colour and marked with an icon.
 */
package top.weltavex.music;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * 播放队列：点选切歌，长按从队列移除。封面、当前项高亮。
 */
public class QueueActivity extends Activity {

    private PlaybackManager player;
    private LinearLayout list;
    private TextView count;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadAccent(this);
        Ui.edgeToEdge(this);
        // The queue is read from this shared player on every render.
        player = PlaybackManager.get(this);
        build();
    }

    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.addView(new AuroraView(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout col = Ui.column(this);
        // Base padding; the inset listener below replaces it once window insets are known.
        col.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 10));
        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout header = Ui.row(this);
        ImageView back = Ui.icon(this, R.drawable.ic_back, 0xFFF7F8FC, 20);
        back.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        back.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        back.setBackground(Ui.glassRipple(this, 0x22FFFFFF, 20));
        back.setOnClickListener(v -> finish());
        header.addView(back);
        TextView title = Ui.text(this, "播放队列", 24, 0xFFF7F8FC, true);
        Ui.margins(title, 13, 0, 0, 0);
        header.addView(title);
        count = Ui.text(this, "", 10, 0xFF9AA4BC);
        count.setGravity(Gravity.END);
        // Zero width with weight 1 lets the count fill the rest of the header and sit at its right
        // end.
        count.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(count);
        col.addView(header);

        TextView hint = Ui.text(this, "点按切歌 · 长按从队列移除", 9.5f, 0xFF667089);
        Ui.margins(hint, 2, 8, 0, 0);
        col.addView(hint);

        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.setClipToPadding(false);
        list = Ui.column(this);
        Ui.margins(list, 0, 12, 0, 0);
        sv.addView(list);
        // Zero height with weight 1 makes the scroll area take all height left below the header
        // and hint.
        col.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Edge-to-edge drawing puts content under the system bars, so insets are added to the base
        // padding; a 24 px status bar gives top padding of dp(8) plus 24.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            col.setPadding(Ui.dp(this, 18), top + Ui.dp(this, 8),
                    Ui.dp(this, 18), Ui.dp(this, 10) + Math.max(0, bottom));
            return insets;
        });
        setContentView(root);
        render();
    }

    private void render() {
        // Rows are rebuilt from scratch, so each captured index matches the queue order at this
        // render.
        list.removeAllViews();
        List<Track> queue = player.queue();
        count.setText(queue.size() + " 首");
        // An empty queue shows a placeholder, with the count reading 0.
        if (queue.isEmpty()) {
            TextView empty = Ui.text(this, "队列是空的，去挑一首吧", 11, 0xFF667089);
            empty.setGravity(Gravity.CENTER);
            Ui.margins(empty, 0, 60, 0, 0);
            list.addView(empty);
            return;
        }
        for (int i = 0; i < queue.size(); i++) {
            // Each row's handlers act on the position the row had when rendered.
            final int idx = i;
            Track tr = queue.get(i);
            boolean cur = i == player.index();
            LinearLayout row = Ui.row(this);
            Ui.pad(row, 10, 10, 10, 10);
            // The current row gets an accent tint at alpha 24; others get a faint white.
            row.setBackground(Ui.ripple(this, cur ? Ui.alpha(Ui.ACCENT, 24) : 0x0DFFFFFF, 16));
            Ui.margins(row, 0, 0, 0, 6);

            ImageView art = new ImageView(this);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setBackground(Ui.round(0x22FFFFFF, 10, this));
            art.setClipToOutline(true);
            row.addView(art, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
            // Corner radius 10 matches the placeholder background's rounding.
            ImageLoader.load(tr.cover, art, 10);

            LinearLayout info = Ui.column(this);
            Ui.margins(info, 12, 0, 0, 0);
            info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView tn = Ui.text(this, tr.name, 13, cur ? Ui.ACCENT : 0xFFF7F8FC, true);
            tn.setSingleLine(true);
            tn.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(tn);
            TextView ta = Ui.text(this, tr.artist, 9.5f, 0xFF9AA4BC);
            ta.setSingleLine(true);
            Ui.margins(ta, 1, 3, 0, 0);
            info.addView(ta);
            row.addView(info);

            // Displayed numbers are one-based, so index 0 shows as 1.
            TextView no = Ui.text(this, String.valueOf(i + 1), 9.5f, cur ? Ui.ACCENT : 0xFF667089, true);
            row.addView(no);
            if (cur) {
                ImageView bars = Ui.icon(this, R.drawable.ic_volume, Ui.ACCENT, 15);
                Ui.margins(bars, 8, 0, 0, 0);
                row.addView(bars);
            }
            row.setOnClickListener(v -> {
                player.playQueueIndex(idx);
                finish();
            });
            row.setOnLongClickListener(v -> {
                // Re-rendering after removal shifts later rows up one and renumbers them.
                player.removeQueueIndex(idx);
                Ui.toast(this, "已从队列移除");
                render();
                // Returning true consumes the long press so the click handler does not also fire.
                return true;
            });
            list.addView(row);
        }
    }
}
