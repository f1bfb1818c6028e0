/*
 * Shows the comments of the track that is playing now, loaded page by page through Api.comments
 * and shown in a ListView under a small card for the song. The fields offset, total, loading and
 * end are shared between load() and its callbacks and decide whether another page may be asked
 * for. Each new page is filtered by duplicate() before it is appended to data, which the adapter
 * reads. Tracks whose source is "gqh" or "station", or whose id starts with "gqh_", never load and
 * get a notice from showUnsupported() instead.
 */
package top.weltavex.music;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 歌曲评论页：分页加载更多。 */
public class CommentsActivity extends Activity {

    /**
     * Number of comments asked for per request; offset moves by the size of the returned list, so
     * with full pages it goes 0, 20, 40 and so on.
     */
    private static final int PAGE = 20;

    private Track track;
    private final List<Comment> data = new ArrayList<>();
    private CommentAdapter adapter;
    private ListView listView;
    private TextView emptyView, countView, moreBtn;

    private int offset = 0;
    /**
     * Starts at -1 and is replaced by page.total on each success; the count label falls back to
     * the loaded item count while it is not positive.
     */
    private int total = -1;
    /**
     * loading blocks a second request while one is in flight, and end blocks all further requests
     * once set.
     */
    private boolean loading = false, supported = true, end = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadAccent(this);
        Ui.edgeToEdge(this);
        // With nothing playing, the activity closes before build(), so no views or requests are
        // created.
        track = PlaybackManager.get(this).current();
        if (track == null) { Ui.toast(this, "还没有播放歌曲"); finish(); return; }

        // Worked out before build() because it chooses between loading and the notice, and load()
        // needs the views that build() creates.
        supported = !"gqh".equals(track.source) && !"station".equals(track.source) && !track.id.startsWith("gqh_");

        build();
        if (supported) load(true); else showUnsupported();
    }

    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.addView(new AuroraView(this), new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = Ui.column(this);
        col.setPadding(Ui.dp(this,18), Ui.dp(this,8), Ui.dp(this,18), Ui.dp(this,10));
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // 顶栏
        LinearLayout top = Ui.row(this);
        ImageView back = Ui.icon(this, R.drawable.ic_back, 0xFFF7F8FC, 20);
        back.setPadding(Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10));
        back.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,40), Ui.dp(this,40)));
        back.setBackground(Ui.glassRipple(this, 0x22FFFFFF, 20));
        back.setOnClickListener(v->finish());
        top.addView(back);
        TextView title = Ui.text(this, "评论", 24, 0xFFF7F8FC, true);
        Ui.margins(title, 13, 0, 0, 0);
        top.addView(title);
        countView = Ui.text(this, "", 10, 0xFF9AA53C);
        countView.setGravity(Gravity.END);
        countView.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        top.addView(countView);
        col.addView(top);

        // 当前歌曲小卡。
        LinearLayout song = Ui.row(this);
        song.setBackground(Ui.round(0x14FFFFFF, 18, this));
        Ui.pad(song, 10, 10, 12, 10);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1,-2);
        sp.topMargin = Ui.dp(this,14); col.addView(song, sp);
        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.round(0x22FFFFFF, 10, this));
        cover.setClipToOutline(true);
        song.addView(cover, new LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,44)));
        ImageLoader.load(track.cover, cover, 10f);
        LinearLayout txt = Ui.column(this);
        Ui.margins(txt, 11, 0, 0, 0);
        txt.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        TextView name = Ui.text(this, track.name, 13.5f, 0xFFF7F8FC, true);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); txt.addView(name);
        TextView artist = Ui.text(this, track.artist, 10, 0xFF9AA53C);
        artist.setSingleLine(true); Ui.margins(artist,1,3,0,0); txt.addView(artist);
        song.addView(txt);

        // 列表区：空态 / ListView。
        emptyView = Ui.text(this, "正在加载评论…", 11f, 0xFF667089);
        emptyView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, Ui.dp(this,90));
        col.addView(emptyView, ep);

        listView = new ListView(this);
        listView.setDivider(null); listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setClipToPadding(false);
        listView.setPadding(0, Ui.dp(this,6), 0, Ui.dp(this,6));
        adapter = new CommentAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setVisibility(View.GONE);
        // Zero height with weight 1 lets the list fill the space between the song card and the
        // button.
        col.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1));

        // 加载更多按钮。
        moreBtn = Ui.text(this, "加载更多评论", 12.5f, 0xFFFFFFFF, true);
        moreBtn.setGravity(Gravity.CENTER);
        Ui.pad(moreBtn, 16, 13, 16, 13);
        moreBtn.setBackground(Ui.ripple(this, Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 16, this), 16));
        moreBtn.setVisibility(View.GONE);
        moreBtn.setOnClickListener(v -> load(false));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, Ui.dp(this,50));
        mp.topMargin = Ui.dp(this,10);
        col.addView(moreBtn, mp);

        // 刘海屏避让。
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int insetTop = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            col.setPadding(Ui.dp(this,18), Ui.dp(this,8)+insetTop, Ui.dp(this,18), Ui.dp(this,10)+Math.max(0,bottom));
            return insets;
        });

        setContentView(root);
    }

    private void load(boolean first) {
        // Repeated taps while a page is loading, or after the last page, do nothing.
        if (loading || end) return;
        loading = true;
        moreBtn.setText("加载中…"); moreBtn.setAlpha(0.7f);
        Api.comments(track, offset, PAGE, new Api.Cb<Api.CommentPage>() {
            @Override public void ok(Api.CommentPage page) {
                loading = false; moreBtn.setAlpha(1f);
                total = page.total;
                int added = 0;
                // Only comments that are not already in data are added, and added counts them.
                for (Comment c : page.list) if (!duplicate(c)) { data.add(c); added++; }
                // Advances by the size of the returned list, not by added, so pages made only of
                // duplicates still move the window forward.
                offset += page.list.size();
                adapter.notifyDataSetChanged();
                if (!data.isEmpty()) { emptyView.setVisibility(View.GONE); listView.setVisibility(View.VISIBLE); }
                countView.setText((total > 0 ? total : data.size()) + " 条");
                // 判定是否还有更多。
                end = !(page.more && !page.list.isEmpty() && added > 0) || offset >= 400;
                if (data.isEmpty()) { emptyView.setText("还没有评论，来做第一个吧"); emptyView.setVisibility(View.VISIBLE); }
                if (end) { moreBtn.setVisibility(View.GONE); }
                else { moreBtn.setVisibility(View.VISIBLE); moreBtn.setText("加载更多评论"); }
            }
            // end is left unchanged, so a later tap asks again for the same offset.
            @Override public void fail(String m) {
                loading = false; moreBtn.setAlpha(1f); moreBtn.setText("加载更多评论");
                // With nothing shown yet the error replaces the placeholder text; otherwise the
                // loaded list stays and only a toast is shown.
                if (data.isEmpty()) {
                    emptyView.setText("评论加载失败：" + m); emptyView.setVisibility(View.VISIBLE);
                } else { Ui.toast(CommentsActivity.this, "加载失败：" + m); }
            }
        });
    }

    /**
     * Two comments count as the same when both content and nickname are equal; it scans all loaded
     * comments for each new one.
     */
    private boolean duplicate(Comment c) {
        for (Comment x : data) if (x.content.equals(c.content) && x.nickname.equals(c.nickname)) return true;
        return false;
    }

    private void showUnsupported() {
        emptyView.setText("当前音源暂不支持评论\n在设置里把搜索音源切到网易云后即可查看");
        emptyView.setVisibility(View.VISIBLE);
        countView.setText("");
        moreBtn.setVisibility(View.GONE);
    }
}
