/*
 * Keeps favorites, recent tracks and playlists in step with the cloud for a logged-in user, using
 * static state and a main-thread handler. autoPush restarts a 2500 ms timer, so a burst of edits
 * leads to a single sync. syncNow first fetches remote data and merges it into LocalStore, then
 * pushes all three collections. init must run first, or loggedIn stays false and nothing syncs.
 */
package top.weltavex.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/** Debounced cloud sync for favorites/playlists/recent. */
public class SyncManager {
  private static Context app; private static final Handler H=new Handler(Looper.getMainLooper());
  /**
   * syncing prevents overlapping runs. A request that arrives during a sync sets pending, and the
   * finishing step then schedules one more debounced sync 800 ms later.
   */
  private static final Runnable DEBOUNCE=() -> syncNow(null); private static boolean syncing, pending;
  public static void init(Context c){app=c.getApplicationContext();}
  public static boolean loggedIn(){ return app!=null && LocalStore.get(app).isLoggedIn(); }
  public static void autoPush(String reason){ if(!loggedIn())return; H.removeCallbacks(DEBOUNCE); H.postDelayed(DEBOUNCE, 2500); }
  public static void syncNow(final Cb cb){ if(!loggedIn()){ if(cb!=null)cb.done(false,"请先登录"); return; } if(syncing){ pending=true; if(cb!=null)cb.done(false,"正在同步中"); return; } syncing=true;
    // A failed fetch ends the sync the same way as the push does; only a full push marks it synced.
    final Cb finish=new Cb(){ public void done(boolean ok,String msg){ syncing=false; if(ok)LocalStore.get(app).markSynced(); if(cb!=null)cb.done(ok,msg); if(pending){pending=false;H.postDelayed(DEBOUNCE,800);} }};
    Api.syncGet(new Api.Cb<JSONObject>(){ public void ok(JSONObject value){ LocalStore.get(app).mergeSync(value); pushAll(finish);} public void fail(String error){ finish.done(false,error); } });
  }
  /**
   * Completion is counted down from three, one count per push, and the callback fires once all
   * three have replied. If any push failed, it reports failure with the message of the last push
   * that failed.
   */
  private static void pushAll(final Cb cb){ LocalStore s=LocalStore.get(app); final int[] left={3}; final boolean[] bad={false}; final String[] msg={""}; Api.Cb<Void> one=new Api.Cb<Void>(){public void ok(Void v){done();} public void fail(String e){bad[0]=true;msg[0]=e;done();} private void done(){left[0]--; if(left[0]<=0&&cb!=null)cb.done(!bad[0],bad[0]?msg[0]:"同步完成");}};
    Api.syncPush("favorites",Track.listToJson(s.favorites()),one); Api.syncPush("recent",Track.listToJson(s.recent()),one); JSONArray pl=new JSONArray(); for(Playlist p:s.playlists()) pl.put(p.toJson()); Api.syncPush("playlists",pl,one); }
  public interface Cb { void done(boolean ok,String message); }
}
