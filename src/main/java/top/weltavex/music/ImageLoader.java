/*
 * Loads remote images into ImageViews or callbacks off the main thread, through two cache levels.
 * The first is an in-memory LruCache sized to a seventh of the heap and measured in bitmap bytes.
 * The second is a disk cache of MD5-named files under cacheDir/img. download tries disk, then
 * HTTP, writes fetched bytes to disk, and decodes them with power-of-two downsampling. load can
 * round the corners and only applies a result if the view still wants it. The disk cache works
 * only after init has stored an application context, so load calls init itself, while fetch relies
 * on an earlier call.
 */
package top.weltavex.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    /**
     * Only the first non-null context is kept, and as its application context, so later calls
     * change nothing.
     */
    private static final ExecutorService POOL=Executors.newFixedThreadPool(5); private static final Handler MAIN=new Handler(Looper.getMainLooper()); private static final LruCache<String,Bitmap> CACHE=new LruCache<String,Bitmap>((int)(Runtime.getRuntime().maxMemory()/7)){protected int sizeOf(String k,Bitmap b){return b.getByteCount();}}; private static Context appCtx; public interface Cb{void done(Bitmap b);} public static void init(Context c){if(appCtx==null&&c!=null)appCtx=c.getApplicationContext();}
    public static void load(final String raw, final ImageView view, final float round){load(raw,view,round,null);}
    /**
     * The view's tag is the request token: a view reused for another URL gets a new tag, so a late
     * result for the old key is dropped. The key includes the rounded radius, so round 12.4 gives
     * "#12" and rounded and square copies are cached apart. An empty URL sets the tag to "empty",
     * which also cancels any pending result. If download fails, nothing is posted and cb is never
     * called. When a rounded copy was made, the raw bitmap is recycled.
     */
    public static void load(final String raw, final ImageView view, final float round, final Cb cb){if(view==null)return;init(view.getContext());final String url=Api.https(raw); if(url.isEmpty()){view.setTag("empty");return;} final String key=url+"#"+Math.round(round); view.setTag(key); Bitmap cached=CACHE.get(key); if(cached!=null){view.setImageBitmap(cached);if(cb!=null)cb.done(cached);return;} POOL.execute(()->{Bitmap loaded=download(url); if(loaded==null)return; Bitmap b=round>0?round(loaded,Ui.dpf(view.getContext(),round)):loaded; if(b!=loaded)loaded.recycle(); CACHE.put(key,b); MAIN.post(()->{if(key.equals(view.getTag())){view.setImageBitmap(b);if(cb!=null)cb.done(b);}});});}
    /**
     * Cached under the bare URL, so these entries are never shared with load's "#n" keys. cb gets
     * null for an empty URL or a failed download.
     */
    public static void fetch(String raw, Cb cb){String url=Api.https(raw); if(url.isEmpty()){if(cb!=null)cb.done(null);return;} Bitmap c=CACHE.get(url); if(c!=null){if(cb!=null)cb.done(c);return;} POOL.execute(()->{Bitmap b=download(url); if(b!=null)CACHE.put(url,b); MAIN.post(()->{if(cb!=null)cb.done(b);});});}
    /**
     * The first decode reads only the bounds. s doubles while the longest side divided by s is
     * above 720: for 3000px it goes 1, 2, 4, then 8, giving about 375px. Out-of-memory errors are
     * caught and return null.
     */
    private static Bitmap download(String url){try{byte[] data=readDisk(url); if(data==null){data=readHttp(url); if(data!=null)writeDisk(url,data);} if(data==null||data.length==0)return null; BitmapFactory.Options bo=new BitmapFactory.Options(); bo.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(data,0,data.length,bo); int size=Math.max(bo.outWidth,bo.outHeight), s=1; while(size/s>720)s*=2; BitmapFactory.Options o=new BitmapFactory.Options(); o.inSampleSize=s; o.inPreferredConfig=Bitmap.Config.ARGB_8888; return BitmapFactory.decodeByteArray(data,0,data.length,o);}catch(Exception|OutOfMemoryError e){return null;}}
    /**
     * Any non-2xx status returns null, and so does a body over 8 MiB, which is never cached.
     */
    private static byte[] readHttp(String url){HttpURLConnection c=null; try{c=(HttpURLConnection)new URL(url).openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(18000); c.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"); c.setRequestProperty("Referer","https://music.163.com/"); int code=c.getResponseCode(); if(code<200||code>=300)return null; InputStream in=c.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buf=new byte[8192]; long total=0; int n; while((n=in.read(buf))>0){total+=n; if(total>8*1024*1024)return null; out.write(buf,0,n);} in.close(); return out.toByteArray();}catch(Exception e){return null;}finally{if(c!=null)c.disconnect();}}
    /**
     * Returns null without a context or when the directory can't be created. The file name is the
     * 32 hex digits of the URL's MD5.
     */
    private static File cacheFile(String url){if(appCtx==null)return null; try{File d=new File(appCtx.getCacheDir(),"img"); if(!d.exists()&&!d.mkdirs())return null; MessageDigest md=MessageDigest.getInstance("MD5"); byte[] h=md.digest(url.getBytes("UTF-8")); StringBuilder s=new StringBuilder(); for(byte b:h)s.append(String.format("%02x",b)); return new File(d,s.toString());}catch(Exception e){return null;}}
    /**
     * Empty files count as misses. Touching lastModified on a read makes prune treat the file as
     * recently used.
     */
    private static byte[] readDisk(String url){File f=cacheFile(url); if(f==null||!f.exists()||f.length()==0)return null; try{FileInputStream in=new FileInputStream(f); ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buf=new byte[8192]; int n; while((n=in.read(buf))>0)out.write(buf,0,n); in.close(); f.setLastModified(System.currentTimeMillis()); return out.toByteArray();}catch(Exception e){return null;}}
    /**
     * Writes to a file of the thread's own and renames it into place, so a reader never sees a
     * half-written entry, and a failed write leaves none.
     */
    private static void writeDisk(String url,byte[] data){File f=cacheFile(url); if(f==null)return; File t=new File(f.getPath()+"."+Thread.currentThread().getId()); try{try(FileOutputStream out=new FileOutputStream(t)){out.write(data);} if(!t.renameTo(f))t.delete(); prune();}catch(Exception ignore){t.delete();}}
    /**
     * Runs only above 240 files. It sorts them oldest first and deletes the older half, so 241
     * files loses 120.
     */
    private static void prune(){if(appCtx==null)return; try{File d=new File(appCtx.getCacheDir(),"img"); File[] files=d.listFiles(); if(files==null||files.length<=240)return; Arrays.sort(files,(a,b)->Long.compare(a.lastModified(),b.lastModified())); for(int i=0;i<files.length/2;i++)files[i].delete();}catch(Exception ignore){}}
    /**
     * Draws an opaque rounded rect, then the bitmap with SRC_IN, so only pixels inside the rect
     * survive and the corners become transparent. On failure it returns src itself, so load skips
     * the recycle.
     */
    private static Bitmap round(Bitmap src, float r){try{Bitmap out=Bitmap.createBitmap(src.getWidth(),src.getHeight(),Bitmap.Config.ARGB_8888); Canvas c=new Canvas(out); Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); c.drawRoundRect(new RectF(0,0,src.getWidth(),src.getHeight()),r,r,p); p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); c.drawBitmap(src,0,0,p); return out;}catch(Exception e){return src;}}
}
