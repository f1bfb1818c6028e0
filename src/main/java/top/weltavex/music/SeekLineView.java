/*
 * Draws a seek bar as a faint full-width line, an accent-coloured filled part up to the current
 * ratio, and a white dot. Both ends are inset by the dot's radius. Playback supplies position and
 * duration through setProgress. While a touch is active, the touch sets the ratio instead, reports
 * a preview on each down or move, and sends a final seek on release or cancel, all in
 * milliseconds.
 */
package top.weltavex.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/** Thin line seek control with a small dot; tap or drag to seek. */
public class SeekLineView extends View {
  public interface Listener { void onSeekPreview(long ms); void onSeek(long ms); }
  private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * position and duration are kept at zero or above; dragRatio is read only while dragging is
   * true.
   */
  private long position, duration; private boolean dragging; private float dragRatio; private int accent=0xFFFFFFFF; private Listener listener;
  private final float lineH, dotR;
  public SeekLineView(Context c){ super(c); lineH=dp(c,2.5f); dotR=dp(c,3.5f);
    track.setColor(0x33FFFFFF); track.setStrokeCap(Paint.Cap.ROUND); track.setStrokeWidth(lineH);
    fill.setColor(accent); fill.setStrokeCap(Paint.Cap.ROUND); fill.setStrokeWidth(lineH);
    dot.setColor(accent); dot.setStyle(Paint.Style.FILL); setLayerType(LAYER_TYPE_SOFTWARE,null); }
  private static float dp(Context c,float v){return v*c.getResources().getDisplayMetrics().density;}
  public void setAccent(int color){accent=color; invalidate();}
  public void setListener(Listener l){listener=l;}
  /**
   * Playback updates are ignored during a drag, so the dot stays under the finger.
   */
  public void setProgress(long pos,long total){ if(dragging)return; position=Math.max(0,pos); duration=Math.max(0,total); invalidate(); }
  public boolean isDragging(){return dragging;}
  /**
   * usable is the width between the two insets, at least 1 so it never divides by zero; with no
   * duration the ratio is 0.
   */
  private float usable(){return Math.max(1f,getWidth()-dotR*2f);} private float ratio(){ if(dragging)return dragRatio; if(duration<=0)return 0f; return Math.max(0f,Math.min(1f,(float)position/(float)duration)); }
  @Override protected void onDraw(Canvas canvas){ float y=getHeight()/2f, left=dotR, right=getWidth()-dotR, r=ratio(), x=left+usable()*r; canvas.drawLine(left,y,right,y,track); if(r>0.001f){ fill.setColor(accent); canvas.drawLine(left,y,x,y,fill);} dot.setColor(0xFFFFFFFF); canvas.drawCircle(x,y,dragging?dotR*1.5f:dotR,dot); }
  /**
   * The touch x is clamped to the insets before mapping. For example, with a width of 200 and dotR
   * of 5, usable is 190, and a touch at x=100 gives 95/190=0.5, so a 240000 ms track previews
   * 120000. The parent is told not to intercept, which stops a scrolling container from taking
   * over the drag. No seek is reported when duration is zero.
   */
  @Override public boolean onTouchEvent(MotionEvent e){ switch(e.getActionMasked()){ case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_MOVE: dragging=true; getParent().requestDisallowInterceptTouchEvent(true); float x=Math.max(dotR,Math.min(getWidth()-dotR,e.getX())); dragRatio=(x-dotR)/usable(); if(listener!=null&&duration>0)listener.onSeekPreview((long)(dragRatio*duration)); invalidate(); return true; case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: if(listener!=null&&duration>0)listener.onSeek((long)(dragRatio*duration)); dragging=false; invalidate(); return true;} return super.onTouchEvent(e);}    
}
