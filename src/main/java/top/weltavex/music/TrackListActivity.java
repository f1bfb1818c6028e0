/*
 * Shows one list of tracks under a header, picked by the intent's "type" extra (board when absent)
 * together with its "id", "key" and "title" extras. onCreate builds the views first and then calls
 * load(). load() chooses a source by type: boards and remote playlists arrive through Api
 * callbacks, while the other types are read at once. Each successful path ends in apply(), which
 * refills the tracks list that TrackAdapter also holds and updates the header and status. A
 * PlaybackManager listener, added in onCreate and removed in onDestroy, keeps the playing-row
 * highlight in step with playback.
 */
package top.weltavex.music;

import android.app.Activity;
import android.content.Intent;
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

/**
 * Tapping a row or Play all hands the player a new ArrayList built from tracks, so a later reload
 * of this screen does not change the queue that was started.
 */
public class TrackListActivity extends Activity {
  // board key, display name, cover url
  private static final String[][] BOARDS = {
    {"top","飙升榜","https://p1.music.126.net/rIi7Qzy2i2Y_1QD7cd0MYA==/109951170048506929.jpg"},
    {"new","新歌榜","https://p1.music.126.net/5guhqPBTcIrrhLBotgaT6w==/109951170048511751.jpg"},
    {"original","原创榜","https://p1.music.126.net/BaP9nrocNTL3gGThysv4eQ==/109951170091896587.jpg"},
    {"hot","热歌榜","https://p1.music.126.net/0SUEG8yDACfx0Bw2MYFv4Q==/109951170048519512.jpg"}
  };
  /**
   * type chooses the branch in load(); title is the heading from the caller, empty when absent,
   * and a non-empty name from the loaded list replaces it.
   */
  private String type="", title="";
  /**
   * The same list object is given to TrackAdapter, so apply() changes it in place and then
   * notifies the adapter.
   */
  private final List<Track> tracks=new ArrayList<>();
  private TrackAdapter adapter; private PlaybackManager player;
  private TextView heroTitle, heroMeta, status, playAll; private ImageView cover;
  /**
   * Turns the player's current track into a key for the adapter, where empty means no row is
   * highlighted. The adapter is null until build() runs, which is why it is checked.
   */
  private final PlaybackManager.Listener listener=()->{ if(adapter!=null){ Track cur=player==null?null:player.current(); adapter.setPlayingKey(cur==null?"":cur.key()); } };

  /**
   * The player listener is registered before build() creates the adapter, so a callback can arrive
   * while adapter is still null.
   */
  @Override protected void onCreate(Bundle b){ super.onCreate(b); Ui.loadAccent(this); Ui.edgeToEdge(this); player=PlaybackManager.get(this); player.addListener(listener); type=getIntent().getStringExtra("type"); if(type==null)type="board"; title=getIntent().getStringExtra("title"); if(title==null)title="";
    build(); load(); }

  /**
   * A full-screen AuroraView sits behind the page column; the page's side padding is fixed, and
   * its top and bottom are replaced once window insets arrive.
   */
  private void build(){ FrameLayout root=new FrameLayout(this); AuroraView aurora=new AuroraView(this); root.addView(aurora,new FrameLayout.LayoutParams(-1,-1)); LinearLayout page=Ui.column(this); page.setPadding(Ui.dp(this,16),Ui.dp(this,0),Ui.dp(this,16),0); root.addView(page,new FrameLayout.LayoutParams(-1,-1));
    // The empty 40dp view on the right mirrors the back button so the weighted PLAYLIST label
    // stays centered.
    LinearLayout top=Ui.row(this); Ui.pad(top,0,6,0,6); ImageView back=Ui.icon(this,R.drawable.ic_back,0xFFF7F8FC,22); back.setPadding(Ui.dp(this,9),Ui.dp(this,9),Ui.dp(this,9),Ui.dp(this,9)); back.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,40),Ui.dp(this,40))); back.setBackground(Ui.glassRipple(this,0x22FFFFFF,20)); back.setOnClickListener(v->finish()); top.addView(back); TextView center=Ui.text(this,"PLAYLIST",9,0xFF667089,true); center.setLetterSpacing(.14f); center.setGravity(Gravity.CENTER); top.addView(center,new LinearLayout.LayoutParams(0,-2,1)); top.addView(new View(this),new LinearLayout.LayoutParams(Ui.dp(this,40),Ui.dp(this,40))); page.addView(top);
    LinearLayout hero=Ui.row(this); Ui.margins(hero,0,10,0,0); page.addView(hero); FrameLayout cov=new FrameLayout(this); cov.setBackground(Ui.gradient(0xFF24324A,0xFF151A28,22,this)); LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(Ui.dp(this,104),Ui.dp(this,104)); hero.addView(cov,clp); cover=new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); cov.addView(cover,new FrameLayout.LayoutParams(-1,-1)); ImageView music=Ui.icon(this,R.drawable.ic_music,0xAAFFFFFF,34); music.setLayoutParams(new FrameLayout.LayoutParams(Ui.dp(this,34),Ui.dp(this,34),Gravity.CENTER)); cov.addView(music);
    // Play all starts half transparent, and apply() raises it to full once tracks exist. Its click
    // does nothing on an empty list; otherwise it queues a copy from index 0 and opens
    // PlayerActivity.
    LinearLayout intro=Ui.column(this); LinearLayout.LayoutParams ilp=new LinearLayout.LayoutParams(0,-2,1); ilp.leftMargin=Ui.dp(this,14); intro.setLayoutParams(ilp); hero.addView(intro); TextView eyebrow=Ui.text(this,"LUMEN SELECT",8.5f,0xBFBFE9FF,true); eyebrow.setLetterSpacing(.10f); eyebrow.setGravity(Gravity.CENTER); Ui.pad(eyebrow,8,3,8,3); eyebrow.setBackground(Ui.round(0x2E5AC8FA,10,this)); intro.addView(eyebrow); heroTitle=Ui.text(this,title,21,0xFFF7F8FC,true); heroTitle.setMaxLines(2); heroTitle.setEllipsize(TextUtils.TruncateAt.END); Ui.margins(heroTitle,0,8,0,0); intro.addView(heroTitle); heroMeta=Ui.text(this,"正在加载…",10,0xFF9AA4BC); Ui.margins(heroMeta,1,5,0,0); intro.addView(heroMeta); playAll=Ui.text(this,"▶  播放全部",11.5f,0xFFFFFFFF,true); playAll.setGravity(Gravity.CENTER); Ui.pad(playAll,15,9,15,9); playAll.setBackground(Ui.gradient(Ui.ACCENT,Ui.ACCENT2,18,this)); Ui.margins(playAll,0,11,0,0); playAll.setAlpha(.5f); playAll.setOnClickListener(v->{ if(tracks.isEmpty())return; player.play(new ArrayList<>(tracks),0); startActivity(new Intent(this,PlayerActivity.class)); }); intro.addView(playAll);
    status=Ui.text(this,"",10,0xFF667089); Ui.margins(status,2,12,0,4); page.addView(status);
    // Download first checks storage permission; when it is needed, it requests it with code 77,
    // tells the user to tap again and returns without downloading. The final true turns on rank
    // numbers.
    ListView list=new ListView(this); list.setDivider(null); list.setDividerHeight(0); list.setVerticalScrollBarEnabled(false); list.setClipToPadding(false); list.setPadding(0,Ui.dp(this,2),0,Ui.dp(this,16)); adapter=new TrackAdapter(this,tracks,new TrackAdapter.Listener(){ public void onPlay(int p){ player.play(new ArrayList<>(tracks),p); startActivity(new Intent(TrackListActivity.this,PlayerActivity.class)); } public void onDownload(Track t){ if(Downloader.needsStoragePermission(TrackListActivity.this)){ Downloader.requestPermission(TrackListActivity.this,77); Ui.toast(TrackListActivity.this,"请允许存储权限后再点下载"); return;} Downloader.downloadTrack(TrackListActivity.this,t,(ok,msg)->Ui.toast(TrackListActivity.this,msg)); } }, true); list.setAdapter(adapter); page.addView(list,new LinearLayout.LayoutParams(-1,0,1));
    // The top and bottom insets become the page's top and bottom padding, keeping the header clear
    // of the status bar in edge-to-edge mode.
    setContentView(root); root.setOnApplyWindowInsetsListener((vv,insets)->{int insetTop=insets.getSystemWindowInsetTop();int insetBottom=insets.getSystemWindowInsetBottom();page.setPadding(Ui.dp(this,16),insetTop,Ui.dp(this,16),Math.max(0,insetBottom));return insets;}); }

  /**
   * The playlist type loads remotely by id and uses the returned name. The local type looks up a
   * saved playlist by id and reports when it is gone. Recent, favorites and station read their
   * lists directly, with a default heading when title is empty. Any other type only sets an error
   * status.
   */
  private void load(){ String id=getIntent().getStringExtra("id"),key=getIntent().getStringExtra("key");
    // The key extra wins over id when looking up BOARDS. A match supplies the display name only if
    // no title was passed, and always supplies the cover URL. fTitle and fCover copy these into
    // effectively final locals for the callback. An unknown key still loads, with the passed title
    // and no cover.
    if("board".equals(type)){ String displayTitle=title,url="";for(String[] b:BOARDS) if(b[0].equals(key!=null?key:id)){ if(displayTitle==null||displayTitle.isEmpty())displayTitle=b[1]; url=b[2]; } heroTitle.setText(displayTitle); String fTitle=displayTitle,fCover=url; Api.boardTracks(key!=null?key:id,new Api.Cb<List<Track>>(){public void ok(List<Track> v){apply(fTitle,fCover,v);}public void fail(String e){status.setText("榜单加载失败："+e);}}); }
    else if("playlist".equals(type)){ Api.playlist(id,new Api.Cb<Playlist>(){public void ok(Playlist p){heroTitle.setText(p.name);apply(p.name,p.cover,p.tracks);}public void fail(String e){status.setText("歌单加载失败："+e);}}); }
    else if("local".equals(type)){ Playlist p=LocalStore.get(this).findPlaylist(id); if(p==null){status.setText("歌单不存在或已被删除");return;} apply(p.name,"",p.tracks); }
    else if("recent".equals(type)) apply(title.isEmpty()?"最近播放":title,"",LocalStore.get(this).recent());
    else if("favorites".equals(type)) apply(title.isEmpty()?"我的收藏":title,"",LocalStore.get(this).favorites());
    else if("station".equals(type)) apply(title.isEmpty()?Api.stationTitle():title,"",Api.station());
    else status.setText("未知列表类型"); }

  /**
   * Title and cover change only when non-empty, so a board keeps its earlier heading and a list
   * without a cover keeps the gradient and music icon. For example, 12 tracks set the meta to "12
   * 首 …" and put the count in the status line, while zero tracks dim Play all and show the empty
   * message.
   */
  private void apply(String t,String c,List<Track> v){ if(t!=null&&!t.isEmpty())heroTitle.setText(t); tracks.clear(); tracks.addAll(v); adapter.notifyDataSetChanged(); playAll.setAlpha(tracks.isEmpty()?.5f:1f); heroMeta.setText(tracks.size()+" 首 · 直接连接音源"); status.setText(tracks.isEmpty()?"这里还没有歌曲":"共 "+tracks.size()+" 首，点任意一首开始播放"); if(c!=null&&!c.isEmpty()) ImageLoader.load(c,cover,22); }
  /**
   * onResume pulls the current track once so the highlight is correct after returning from
   * PlayerActivity; onDestroy unregisters the listener so the player stops calling into a finished
   * activity.
   */
  @Override protected void onResume(){super.onResume();listener.onChanged();} @Override protected void onDestroy(){player.removeListener(listener);super.onDestroy();}
}
