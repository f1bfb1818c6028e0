/*
 * A compact now-playing strip: a row holding a cover image, title and artist lines and prev, play
 * and next buttons, above a two-dp progress lane. The buttons reach the playback engine through
 * PlaybackManager.peek, and a tap anywhere else on the view calls the Listener's onOpen. Nothing
 * here reads the engine by itself; update pushes each state in, reloading the cover only when the
 * track key changes and sizing the bar from the lane's measured width.
 */
package top.weltavex.music;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MiniPlayerView extends GlassLayout {

    public interface Listener { void onOpen(); }

    private final ImageView cover;
    private final TextView title;
    private final TextView artist;
    private final ImageView play;
    private final View bar;
    /**
     * Key of the track whose cover is shown; update compares against it so repeated calls for the
     * same track don't reload the image.
     */
    private String key = "";
    private Listener listener;

    public MiniPlayerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setRadius(22);
        setTintColor(0x33ffffff);
        Ui.pad(this, 10, 8, 10, 0);

        LinearLayout row = Ui.row(context);
        row.setPadding(0, 0, 0, Ui.dp(context, 8));
        addView(row, new LinearLayout.LayoutParams(-1, -2));

        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.gradient(0xff24324a, 0xff151a28, 10, context));
        row.addView(cover, new LinearLayout.LayoutParams(Ui.dp(context, 42), Ui.dp(context, 42)));

        LinearLayout meta = Ui.column(context);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1);
        mp.leftMargin = Ui.dp(context, 10);
        meta.setLayoutParams(mp);
        title = Ui.text(context, "还没有播放", 13, 0xfff7f8fc, true);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(title);
        artist = Ui.text(context, "点一首歌开始", 10.5f, 0xff9aa4bc);
        artist.setSingleLine(true); artist.setEllipsize(TextUtils.TruncateAt.END);
        Ui.margins(artist, 0, 3, 0, 0);
        meta.addView(artist);
        row.addView(meta);

        // Each button uses peek rather than get, so a tap before the engine exists is ignored
        // instead of creating it.
        row.addView(button(R.drawable.ic_prev, v -> { PlaybackManager m = PlaybackManager.peek(); if (m != null) m.prev(); }));
        play = button(R.drawable.ic_play, v -> { PlaybackManager m = PlaybackManager.peek(); if (m != null) m.toggle(); });
        row.addView(play);
        row.addView(button(R.drawable.ic_next, v -> { PlaybackManager m = PlaybackManager.peek(); if (m != null) m.next(true); }));

        FrameLayout lane = new FrameLayout(context);
        lane.setBackgroundColor(0x14ffffff);
        addView(lane, new LinearLayout.LayoutParams(-1, Ui.dp(context, 2)));
        bar = new View(context);
        bar.setBackground(Ui.gradient(0xff5ac8fa, Ui.ACCENT, 1, context));
        // The bar starts at zero width and fills the lane's height; update replaces its layout
        // params to widen it.
        lane.addView(bar, new FrameLayout.LayoutParams(0, -1));

        setOnClickListener(v -> { if (listener != null) listener.onOpen(); });
    }

    /**
     * Builds an 18-unit icon padded by 6dp inside a 32dp square, 2dp from its left neighbour.
     */
    private ImageView button(int iconRes, View.OnClickListener click) {
        ImageView view = Ui.icon(getContext(), iconRes, 0xfff7f8fc, 18);
        view.setPadding(Ui.dp(getContext(), 6), Ui.dp(getContext(), 6), Ui.dp(getContext(), 6), Ui.dp(getContext(), 6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(getContext(), 32), Ui.dp(getContext(), 32));
        lp.leftMargin = Ui.dp(getContext(), 2);
        view.setLayoutParams(lp);
        view.setOnClickListener(click);
        return view;
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public void update(Track track, boolean playing, boolean loading, long position, long duration) {
        // A null track restores the placeholder texts, play icon and empty bar; key is left as it
        // was, so the same track returning keeps its cover without a reload.
        if (track == null) {
            title.setText("还没有播放");
            artist.setText("点一首歌开始");
            play.setImageResource(R.drawable.ic_play);
            bar.setLayoutParams(new FrameLayout.LayoutParams(0, -1));
            return;
        }
        if (!track.key().equals(key)) {
            key = track.key();
            // Clearing the image and restoring the gradient keeps the previous cover from showing
            // while the new one loads.
            cover.setImageDrawable(null);
            cover.setBackground(Ui.gradient(0xff24324a, 0xff151a28, 10, getContext()));
            ImageLoader.load(track.cover, cover, 10);
        }
        title.setText(track.name);
        // While the stream is still loading, the artist line is replaced by a connecting message.
        artist.setText(loading ? "正在连接音源…" : track.artist);
        play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        // For example, position 45000 and duration 180000 give 0.25, so a 400-px lane gets a
        // 100-px bar; the clamp caps positions past the end at full width, and a zero duration
        // gives an empty bar.
        float progress = duration > 0 ? Math.max(0, Math.min(1, position / (float) duration)) : 0;
        // Before the lane is laid out its width is 0, so the bar keeps its old size until a later
        // update.
        int width = ((View) bar.getParent()).getWidth();
        if (width > 0) bar.setLayoutParams(new FrameLayout.LayoutParams((int) (width * progress), -1));
    }
}
