/*
 * Builds the search screen: a row of three source chips, a query bar with a search button, a row
 * of hot keywords, a status line and a results list. The chosen source is read from and saved to
 * LocalStore. The two remote sources are queried asynchronously through Api.search, while the
 * station source filters the local list from Api.station(). The results list is shared with a
 * TrackAdapter, which hands play taps to Nav and starts downloads through Downloader.
 */
package top.weltavex.music;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Search home with separate, switchable sources. */
public class SearchView extends LinearLayout {
  /**
   * Receives a copy of the current results and the tapped index, so a later search that clears
   * results does not change the list being played.
   */
  public interface Nav { void play(List<Track> list, int index); }

  private static final String[] HOT = {"周杰伦","林俊杰","陈奕迅","邓紫棋","毛不易","薛之谦","华语流行"};

  private final Context context;
  private final EditText input;
  private final TextView status;
  private final TrackAdapter adapter;
  private final List<Track> results = new ArrayList<>();
  /**
   * chips, sources and sourceNames are parallel by index; the chip listeners and paintChips depend
   * on this shared order.
   */
  private final TextView[] chips = new TextView[3];
  private final String[] sources = {"gqh","netease","station"};
  private final String[] sourceNames = {"歌曲海","网易云","站长精选"};
  private String source;
  private Nav nav;
  /**
   * True while a remote search is in flight; performSearch returns at once while it is set, and
   * both search callbacks clear it.
   */
  private boolean searching;

  public SearchView(Context c) {
    super(c);
    context = c;
    setOrientation(VERTICAL);
    Ui.pad(this, 18, 8, 18, 0);
    source = LocalStore.get(c).searchSource();
    // A stored value that is none of the three known keys falls back to gqh, so source always
    // matches one of the chips.
    if (!"gqh".equals(source) && !"netease".equals(source) && !"station".equals(source)) source = "gqh";

    addView(Ui.text(c, "搜索", 32, 0xFFF7F8FC, true));
    TextView sub = Ui.text(c, "三个音源，一个入口", 11, 0xFF9AA4BC);
    Ui.margins(sub, 1, 7, 0, 0); addView(sub);

    LinearLayout chipRow = Ui.row(c);
    Ui.margins(chipRow, 0, 16, 0, 0);
    for (int i=0;i<3;i++) {
      final TextView chip = Ui.text(c, sourceNames[i], 10.5f, 0xFF9AA4BC, true);
      chip.setGravity(Gravity.CENTER); Ui.pad(chip, 14, 8, 14, 8);
      Ui.margins(chip, 0, 0, 9, 0);
      // Each listener captures its own copy of the index, because the loop variable is not
      // effectively final.
      final int index = i;
      chip.setOnClickListener(v -> setSource(sources[index]));
      chips[i]=chip; chipRow.addView(chip);
    }
    HorizontalScrollView sources = new HorizontalScrollView(c);
    sources.setHorizontalScrollBarEnabled(false); sources.addView(chipRow); addView(sources);

    LinearLayout bar = Ui.row(c);
    bar.setBackground(Ui.glassRipple(c, 0x22FFFFFF, 24));
    Ui.pad(bar, 16, 0, 6, 0);
    LayoutParams barParams = new LayoutParams(-1, Ui.dp(c, 54));
    barParams.topMargin = Ui.dp(c, 14); addView(bar, barParams);

    input = new EditText(c);
    input.setHint("搜索歌曲、歌手、专辑"); input.setHintTextColor(0xFF667089);
    input.setTextColor(0xFFF7F8FC); input.setTextSize(15); input.setTypeface(Ui.font(c));
    input.setSingleLine(true); input.setBackgroundColor(Color.TRANSPARENT); input.setPadding(0,0,0,0);
    input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    input.setOnEditorActionListener((v,a,e) -> {
      if (a==EditorInfo.IME_ACTION_SEARCH) { hideKeyboard(); performSearch(); return true; }
      return false;
    });
    bar.addView(input, new LayoutParams(0, -2, 1));

    TextView pill = Ui.text(c, "搜索", 12.5f, Color.WHITE, true);
    pill.setGravity(Gravity.CENTER); Ui.pad(pill, 16, 9, 16, 9);
    pill.setBackground(Ui.gradient(Ui.ACCENT,Ui.ACCENT2,18,c));
    pill.setOnClickListener(v -> { hideKeyboard(); performSearch(); });
    bar.addView(pill);

    HorizontalScrollView hs = new HorizontalScrollView(c);
    hs.setHorizontalScrollBarEnabled(false);
    LinearLayout hot = Ui.row(c); hot.setPadding(0, Ui.dp(c,12), 0, 0);
    for (final String word : HOT) {
      TextView item = Ui.text(c, word, 10.5f, 0xFF9AA4BC); item.setGravity(Gravity.CENTER);
      Ui.pad(item, 12, 7, 12, 7); item.setBackground(Ui.glassRipple(c, 0x22FFFFFF, 16));
      Ui.margins(item, 0, 0, 8, 0);
      item.setOnClickListener(v -> { input.setText(word); performSearch(); });
      hot.addView(item);
    }
    hs.addView(hot); addView(hs);

    status = Ui.text(c, "输入关键词，或点一个热门搜索", 10.5f, 0xFF667089);
    Ui.margins(status, 1, 14, 0, 8); addView(status);

    ListView list = new ListView(c);
    list.setDivider(null); list.setDividerHeight(0); list.setVerticalScrollBarEnabled(false);
    list.setClipToPadding(false); list.setPadding(0,0,0,Ui.dp(c,12));
    // results is the adapter's own list, so every change to it here is followed by
    // notifyDataSetChanged.
    adapter = new TrackAdapter(c, results, new TrackAdapter.Listener(){
      public void onPlay(int i){ if (nav!=null) nav.play(new ArrayList<>(results), i); }
      public void onDownload(Track track){
        // A download is refused while storage permission is missing; after granting it, the user
        // has to tap download again.
        if (Downloader.needsStoragePermission(c)) {
          if (c instanceof Activity) Downloader.requestPermission((Activity)c, 77);
          Ui.toast(c, "请允许存储权限后再点下载"); return;
        }
        Downloader.downloadTrack(c, track, (ok, msg) -> Ui.toast(c, msg));
      }
    }, false);
    list.setAdapter(adapter); addView(list, new LayoutParams(-1, 0, 1));
    paintChips();
    // The station source shows its whole list straight away, without waiting for a query.
    if ("station".equals(source)) showStation("");
  }

  public void setNav(Nav value){nav=value;}
  /**
   * Focus and the soft keyboard are requested 220 ms later through this view's message queue, not
   * immediately.
   */
  public void focus(){ postDelayed(() -> { input.requestFocus(); InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); if (imm!=null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT); }, 220); }
  public void setSource(String s){
    // A null or unknown key is ignored, which leaves both the current source and the stored
    // setting unchanged.
    if (s==null || (!"gqh".equals(s) && !"netease".equals(s) && !"station".equals(s))) return;
    source=s; LocalStore.get(context).setSearchSource(s); paintChips();
    // Results are cleared first, so a list from the previous source never appears under the new
    // chip.
    results.clear(); adapter.notifyDataSetChanged();
    String q = input.getText().toString().trim();
    // The station source filters by the current text; a remote source searches again only when
    // text is present.
    if ("station".equals(s)) showStation(q);
    else { status.setText("输入关键词，在" + sourceName(s) + "中搜索"); if (!q.isEmpty()) performSearch(); }
  }

  private String sourceName(String s){return"gqh".equals(s)?"歌曲海":"netease".equals(s)?"网易云":"站长精选";}
  /**
   * Applies a source that was changed in stored settings, but not while the station source is
   * showing.
   */
  public void applySourceSetting(){ if (!"station".equals(source)){ String s = LocalStore.get(context).searchSource(); if (s!=null && !s.equals(source)) setSource(s); }}
  private void paintChips(){ for(int i=0;i<chips.length;i++){ boolean active=sources[i].equals(source); chips[i].setTextColor(active?Color.WHITE:0xFF9AA4BC); chips[i].setBackground(active?Ui.gradient(Ui.ACCENT,Ui.ACCENT2,18,context):Ui.glassRipple(context,0x22FFFFFF,18)); }}

  private void performSearch(){ if(searching) return; final String key=input.getText().toString().trim();
    if("station".equals(source)){ showStation(key); return; }
    if(key.isEmpty()){ Ui.toast(context,"请输入关键词"); return; }
    searching=true; status.setText("正在搜索「"+key+"」…"); results.clear(); adapter.notifyDataSetChanged();
    final String src=source;
    // A reply is dropped if the source or the trimmed input changed after the request was sent.
    // For example, typing a new word before the reply arrives keeps the old hits off the screen.
    // Covers are fetched only for gqh results, after the list is shown, and the adapter is
    // refreshed through the callback.
    Api.search(key, src, new Api.Cb<List<Track>>(){public void ok(List<Track> value){ searching=false; if(!src.equals(source)||!key.equals(input.getText().toString().trim())) return; results.clear(); results.addAll(value); adapter.notifyDataSetChanged(); status.setText("找到 "+value.size()+" 首 · 来自"+sourceName(src)); if("gqh".equals(src)) Api.fillCovers(results,adapter::notifyDataSetChanged); }
      public void fail(String error){ searching=false; status.setText("搜索失败："+error); }});
  }
  /**
   * Matching is a case-insensitive substring test on name, artist and album joined with no
   * separator, so a query can span two fields. A null or empty query keeps every track.
   */
  private void showStation(String query){ List<Track> all=Api.station(); results.clear(); String q=query==null?"":query.trim().toLowerCase(); for(Track t:all){ if(q.isEmpty()||(t.name+t.artist+t.album).toLowerCase().contains(q)) results.add(t); } adapter.notifyDataSetChanged(); status.setText(q.isEmpty()?"站长精选 · "+results.size()+" 首直连曲目":"站长精选 · 匹配 "+results.size()+" 首"); }
  /**
   * The keyboard is hidden only when the view is attached to a window, because otherwise there is
   * no window token to pass.
   */
  private void hideKeyboard(){ InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); if(imm!=null&&getWindowToken()!=null) imm.hideSoftInputFromWindow(getWindowToken(),0); }
}
