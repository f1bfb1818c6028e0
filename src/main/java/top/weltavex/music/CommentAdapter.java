/*
 * Feeds Comment objects to a list view, one row per comment. build assembles a row once, with an
 * avatar square, name and date over the text, and a heart with a like count, and keeps its child
 * views in a Holder stored as the row's tag. getView reuses rows and rebinds every field, so a
 * recycled row keeps nothing from its last comment. The adapter edits the list it was given in
 * place.
 */
package top.weltavex.music;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
    private final Context c;
    /**
     * This is the caller's own list, and setData replaces its contents.
     */
    private final List<Comment> data;

    public CommentAdapter(Context c, List<Comment> data) {
        this.c = c;
        this.data = data;
    }

    /**
     * The old contents are cleared before the new ones are copied, then the list view is told to
     * refresh.
     */
    public void setData(List<Comment> inc) {
        data.clear();
        data.addAll(inc);
        notifyDataSetChanged();
    }

    @Override public int     getCount()       { return data.size(); }
    @Override public Object  getItem(int p)   { return data.get(p); }
    /**
     * The position doubles as the id, so ids are not stable across setData calls.
     */
    @Override public long    getItemId(int p)  { return p; }

    @Override
    public View getView(int pos, View cv, ViewGroup parent) {
        // Only rows from build carry a Holder tag, so any recycled view must be one this adapter
        // built.
        if (cv == null) cv = build();
        Holder h = (Holder) cv.getTag();

        Comment cm = data.get(pos);

        String nickname = cm.nickname != null && !cm.nickname.isEmpty() ? cm.nickname : "匿名用户";
        h.name.setText(nickname);
        // The avatar shows the nickname's first character, and the empty-name fallback above keeps
        // the substring from failing on an empty string.
        h.initial.setText(nickname.substring(0, 1));

        // Clearing the image first stops a recycled row from showing the previous comment's avatar
        // while the new one loads or when there is none.
        h.avatar.setImageDrawable(null);
        if (!TextUtils.isEmpty(cm.avatar)) {
            ImageLoader.load(cm.avatar, h.avatar, 18f);
        }

        h.content.setText(cm.content);
        h.time.setText(cm.time);
        // A zero like count leaves the label blank under the heart.
        h.like.setText(cm.liked > 0 ? Ui.count(cm.liked) : "");
        return cv;
    }

    private View build() {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Ui.pad(row, 16, 12, 16, 12);

        FrameLayout av = new FrameLayout(c);
        av.setBackground(Ui.gradient(0xFF2B3C5C, 0xFF3A2233, 20, c));
        LinearLayout.LayoutParams avp = new LinearLayout.LayoutParams(Ui.dp(c, 38), Ui.dp(c, 38));
        av.setLayoutParams(avp);

        // The letter sits under the image view in the same frame, so it shows through whenever no
        // avatar image is set.
        TextView initial = Ui.text(c, "音", 15, 0xFFF7F8FC, true);
        initial.setGravity(Gravity.CENTER);
        av.addView(initial, new FrameLayout.LayoutParams(-1, -1));

        ImageView avImg = new ImageView(c);
        avImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.addView(avImg, new FrameLayout.LayoutParams(-1, -1));
        row.addView(av);

        LinearLayout info = Ui.column(c);
        // Zero width with weight 1 lets the text column take whatever space the 38dp avatar and
        // 34dp like column leave.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1);
        ip.leftMargin = Ui.dp(c, 12);
        info.setLayoutParams(ip);

        LinearLayout top = Ui.row(c);
        TextView name = Ui.text(c, "", 12.5f, 0xFF9AA4BC, true);
        top.addView(name);
        TextView time = Ui.text(c, "", 10, 0xFF667089);
        Ui.margins(time, 8, 0, 0, 0);
        top.addView(time);
        info.addView(top);

        TextView cont = Ui.text(c, "", 13.5f, 0xFFF7F8FC);
        cont.setLineSpacing(Ui.dp(c, 4), 1f);
        Ui.margins(cont, 0, 5, 0, 0);
        info.addView(cont);
        row.addView(info);

        LinearLayout likeCol = Ui.column(c);
        likeCol.setGravity(Gravity.CENTER);
        likeCol.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, 34), -2));

        ImageView heart = Ui.icon(c, R.drawable.ic_heart, 0xFF667089, 12);
        heart.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, 12), Ui.dp(c, 12)));
        likeCol.addView(heart);

        TextView lc = Ui.text(c, "", 9.5f, 0xFF667089);
        lc.setGravity(Gravity.CENTER);
        Ui.margins(lc, 0, 4, 0, 0);
        likeCol.addView(lc);
        row.addView(likeCol);

        // The Holder keeps the child views so getView can rebind them without searching the row.
        Holder h = new Holder();
        h.avatar = avImg;
        h.initial = initial;
        h.name = name;
        h.content = cont;
        h.time = time;
        h.like = lc;
        row.setTag(h);
        return row;
    }

    private static class Holder {
        ImageView avatar;
        TextView initial, name, content, time, like;
    }
}
