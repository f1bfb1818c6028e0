/*
 * A vertical LinearLayout that paints a frosted-glass card around its children: a diagonal
 * gradient fill and a thin top highlight underneath them, and a translucent rounded border over
 * them. The corner radius, tint and top alpha can be set, and each setter invalidates the view so
 * the next draw uses the new value. A ripple masked by a white rounded shape is set as the
 * foreground to give touch feedback.
 */
package top.weltavex.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class GlassLayout extends LinearLayout {
    private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG), b=new Paint(Paint.ANTI_ALIAS_FLAG), hi=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r=new RectF(); private float radius; private int tint=0x00000000, topAlpha=46;
    public GlassLayout(Context c){super(c);init();} public GlassLayout(Context c, AttributeSet a){super(c,a);init();}
    /**
     * The ripple mask's corners are built once here at a fixed 24, separately from radius, so
     * setRadius does not change the ripple shape.
     */
    private void init(){setOrientation(VERTICAL); setGravity(Gravity.TOP); setWillNotDraw(false); radius=Ui.dpf(getContext(),24); setForeground(ripple());}
    private RippleDrawable ripple(){GradientDrawable m=Ui.round(Color.WHITE,24,getContext()); return new RippleDrawable(ColorStateList.valueOf(0x26FFFFFF),null,m);}
    public void setRadius(float dp){radius=Ui.dpf(getContext(),dp);invalidate();} public void setTintColor(int c){tint=c;invalidate();} public void setTopAlpha(int a){topAlpha=a;invalidate();}
    /**
     * The radius is clamped to half the shorter side, so a 100px-high view with 72px radius draws
     * with rr=50. Gradients are rebuilt every draw so they follow the current size and settings.
     * The highlight is drawn 1dp below the top and inset by rr so it stays inside the curved
     * corners. The fill is drawn before super.dispatchDraw so children sit on it, and the border
     * is drawn after so it sits over them. The stroke is at least 1px wide.
     */
    @Override protected void dispatchDraw(Canvas canvas){r.set(0,0,getWidth(),getHeight()); float rr=Math.min(radius,Math.min(getWidth(),getHeight())/2f); p.setShader(new LinearGradient(0,0,getWidth(),getHeight(),new int[]{Ui.alpha(0xFFFFFF,topAlpha),Ui.alpha(tint,30),Ui.alpha(0xFFFFFF,7)},new float[]{0,.55f,1},Shader.TileMode.CLAMP)); canvas.drawRoundRect(r,rr,rr,p); hi.setShader(new LinearGradient(0,0,getWidth(),0,new int[]{0x00FFFFFF,0x42FFFFFF,0x12FFFFFF,0x00FFFFFF},new float[]{0,.22f,.7f,1},Shader.TileMode.CLAMP)); canvas.drawLine(rr,Ui.dpf(getContext(),1),getWidth()-rr,Ui.dpf(getContext(),1),hi); super.dispatchDraw(canvas); b.setStyle(Paint.Style.STROKE); b.setStrokeWidth(Math.max(1,Ui.dp(getContext(),1))); b.setColor(0x33FFFFFF); canvas.drawRoundRect(r,rr,rr,b); }
}
