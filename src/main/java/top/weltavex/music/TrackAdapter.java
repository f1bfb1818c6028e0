/*
 * Turns a list of Track objects into ListView rows, each built once by build() and then recycled.
 * getView reads the Holder stored as the row's tag and refills every view for the current
 * position, so nothing from an earlier track stays in a reused row. The adapter keeps the list
 * passed to its constructor rather than a copy: setData rewrites that same list in place, and a
 * caller that edits it directly must call notifyDataSetChanged itself. Play and download taps go
 * out through the Listener, while favorite taps are handled here against LocalStore.
 */
package top.weltavex.music;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class TrackAdapter extends BaseAdapter {
  /**
   * onPlay receives the row position rather than a Track, so the receiver must index the same list
   * this adapter shows; onDownload receives the Track itself.
   */
  public interface Listener { void onPlay(int position); void onDownload(Track track); }

  private final Context context;
  private final List<Track> data;
  private final Listener listener;
  private final boolean showRank;
  /**
   * Key of the track shown as playing; it starts empty and null is mapped to empty, so the equals
   * check in getView never gets null.
   */
  private String playingKey = "";

  public TrackAdapter(Context c, List<Track> data, Listener l, boolean showRank) {
    this.context = c; this.data = data; this.listener = l; this.showRank = showRank;
  }
  /**
   * A full refresh repaints every visible row, so both the previously playing row and the new one
   * update.
   */
  public void setPlayingKey(String key) { playingKey = key==null?"":key; notifyDataSetChanged(); }
  public void setData(List<Track> tracks){ data.clear(); data.addAll(tracks); notifyDataSetChanged(); }
  @Override public int getCount(){ return data.size(); }
  @Override public Object getItem(int i){ return data.get(i); }
  /**
   * The id is just the position, so ids do not stay with a track across setData.
   */
  @Override public long getItemId(int i){ return i; }

  @Override public View getView(int position, View convert, ViewGroup parent){
    // build() attaches the Holder as the tag, so a new row and a recycled one read it the same way.
    if(convert == null) convert = build();
    Holder h = (Holder)convert.getTag();
    Track t = data.get(position);
    h.row.setBackground(Ui.ripple(context, 0x0DFFFFFF, 16));
    if(showRank){
      h.rank.setVisibility(View.VISIBLE);
      // Ranks are one-based and zero-padded: position 0 shows "01" and position 9 shows "10".
      // Positions 0 to 2 get the accent color.
      h.rank.setText(String.format("%02d", position+1));
      h.rank.setTextColor(position < 3 ? Ui.ACCENT : 0xFF667089);
    } else h.rank.setVisibility(View.GONE);
    // A match highlights the title and leaves the cover fully opaque further down.
    boolean playing = t.key().equals(playingKey);
    // Clearing the image first drops the previous track's cover from a recycled row before
    // ImageLoader.load is asked for the new one.
    h.cover.setImageDrawable(null);
    h.cover.setBackground(coverBg(t.cover));
    ImageLoader.load(t.cover, h.cover, 14);
    h.title.setText(t.name);
    h.title.setTextColor(playing ? Ui.ACCENT : 0xFFF7F8FC);
    h.sub.setText(t.subtitle());
    // duration is scaled by 1000 before Ui.time, and a zero or negative value leaves the label
    // empty.
    h.time.setText(t.duration>0 ? Ui.time(t.duration*1000) : "");
    int sc = sourceColor(t.source);
    h.source.setText(sourceName(t.source));
    h.source.setTextColor(sc);
    // The badge background is the source color at alpha 22, so badge and text share a hue.
    h.source.setBackground(Ui.round(Ui.alpha(sc, 22),6,context));
    // Favorite state is read from LocalStore on every bind rather than kept on the Track, so a
    // change made elsewhere shows after the next refresh.
    h.fav.setImageResource(LocalStore.get(context).isFavorite(t)? R.drawable.ic_heart_filled: R.drawable.ic_heart);
    h.fav.setColorFilter(LocalStore.get(context).isFavorite(t)? Ui.ACCENT : 0xFF667089);
    // The tap toggles in LocalStore and repaints only this icon from the returned state, without a
    // full refresh. The listener is replaced on each bind, so it always acts on the current track.
    h.fav.setOnClickListener(v->{ boolean fav = LocalStore.get(context).toggleFavorite(t); h.fav.setImageResource(fav?R.drawable.ic_heart_filled:R.drawable.ic_heart); h.fav.setColorFilter(fav?Ui.ACCENT:0xFF667089);});
    h.dl.setOnClickListener(v->{ if(listener!=null) listener.onDownload(t); });
    // position is captured by a listener that is reassigned on every bind, so a recycled row
    // reports its current position.
    h.row.setOnClickListener(v->{ if(listener!=null) listener.onPlay(position); });
    h.cover.setAlpha(playing ? 1f : .92f);
    return convert;
  }

  private GradientDrawable coverBg(String url) {
    // A null or empty url gets a gradient placeholder; otherwise a flat rounded background sits
    // behind the image being loaded.
    return TextUtils.isEmpty(url) ? Ui.gradient(0xFF24324A, 0xFF141A28, 14, context) : Ui.round(0xFF141A28, 14, context);
  }
  /**
   * Two spellings of one source key share a label; "station" gets its own, and any other value,
   * null included, falls to the default label.
   */
  private String sourceName(String source) { return "gqh".equals(source)||"gequhai".equals(source)?"歌曲海":("station".equals(source)?"精选":"网易云"); }
  /**
   * Uses the same three-way split as sourceName, so a label and its color stay paired; keep both
   * in step when adding a source.
   */
  private int sourceColor(String source) { return "gqh".equals(source)||"gequhai".equals(source)?0xFF4ADE80:("station".equals(source)?0xFFFFC857:0xFF8AB4F8); }

  /**
   * Builds a 72dp row: rank, 50dp cover, a weighted text column with the title over the source
   * badge and subtitle, duration, then favorite and download icons. The Holder caches every view
   * that getView fills.
   */
  private View build(){
    LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
    Ui.pad(row,14,10,14,10); row.setLayoutParams(new AbsListView.LayoutParams(-1, Ui.dp(context,72)));
    TextView rank = Ui.text(context,"",12,0xFF667089,true); rank.setGravity(Gravity.CENTER); rank.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(context,26),Ui.dp(context,40))); row.addView(rank);
    ImageView cover = new ImageView(context); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); cover.setBackground(Ui.round(0xFF141A28,14,context));
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(Ui.dp(context,50),Ui.dp(context,50)); clp.leftMargin=Ui.dp(context,8); cover.setLayoutParams(clp); row.addView(cover);
    // Width 0 with weight 1 gives the text column whatever space the fixed-width views leave, so
    // long titles ellipsize instead of pushing the icons off the row.
    LinearLayout text = Ui.column(context); LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,-2,1); tlp.leftMargin=Ui.dp(context,12); tlp.rightMargin=Ui.dp(context,8); text.setLayoutParams(tlp);
    TextView title = Ui.text(context,"",15,0xFFF7F8FC,true); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title); LinearLayout meta=Ui.row(context); Ui.margins(meta,0,5,0,0);
    TextView source=Ui.text(context,"网易云",9,0xFF8AB4F8,true); Ui.pad(source,6,1,6,1); meta.addView(source); TextView sub=Ui.text(context,"",11.5f,0xFF9AA4BC); sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(0,-2,1); slp.leftMargin=Ui.dp(context,7); sub.setLayoutParams(slp); meta.addView(sub); text.addView(meta); row.addView(text);
    TextView time = Ui.text(context,"",10.5f,0xFF667089); time.setGravity(Gravity.CENTER); time.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(context,34), -2)); row.addView(time);
    ImageView fav=Ui.icon(context,R.drawable.ic_heart,0xFF667089,19); fav.setPadding(Ui.dp(context,5),Ui.dp(context,5),Ui.dp(context,5),Ui.dp(context,5)); fav.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(context,30),Ui.dp(context,30))); row.addView(fav);
    ImageView dl=Ui.icon(context,R.drawable.ic_download,0xFF667089,19); dl.setPadding(Ui.dp(context,5),Ui.dp(context,5),Ui.dp(context,5),Ui.dp(context,5)); dl.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(context,30),Ui.dp(context,30))); row.addView(dl);
    Holder h=new Holder(); h.row=row; h.rank=rank; h.cover=cover; h.title=title; h.sub=sub; h.source=source; h.time=time; h.fav=fav; h.dl=dl; row.setTag(h); return row;
  }

  /**
   * Fields are filled once in build() and reused for the whole life of the row.
   */
  private static class Holder { LinearLayout row; TextView rank, title, sub, source, time; ImageView cover, fav, dl; }
}
