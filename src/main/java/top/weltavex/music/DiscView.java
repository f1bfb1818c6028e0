/*
 * Draws a spinning record by hand: a shadow, a dark body, grooves, a moving highlight, a round
 * cover label and spindle, then an outline and a tonearm. setPlaying starts or cancels a
 * ValueAnimator that turns angle through 360 degrees every 26 seconds and redraws on each update.
 * onDraw rotates the canvas by angle only for the grooves, highlight, label and spindle, so the
 * body, outline and tonearm stay still. Every fill goes through one shared Paint whose shader,
 * colour and style are changed step by step, so each step sets what it needs before drawing.
 */
package top.weltavex.music;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** 手绘唱片：阴影、刻槽、高光、封面中心。 */
public class DiscView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint groove = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path clip = new Path();
    private Bitmap cover;
    private ValueAnimator anim;
    /**
     * Kept when the animator stops, so a later start turns on from the same position instead of
     * jumping back.
     */
    private float angle;
    private boolean playing;

    public DiscView(Context c) {
        super(c);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        groove.setStyle(Paint.Style.STROKE);
        groove.setColor(0x12FFFFFF);
        groove.setStrokeWidth(Ui.dpf(c, 0.8f));
    }

    public void setCover(Bitmap b) { cover = b; invalidate(); }

    public void setPlaying(boolean play) {
        // Repeated calls with the same state are ignored, so a running animator is not rebuilt.
        if (playing == play) return;
        playing = play;
        if (play) start(); else stop();
    }

    private void start() {
        if (anim != null) return;
        // Runs from the current angle to one full turn past it, so a restart carries on where the
        // last spin stopped.
        anim = ValueAnimator.ofFloat(angle, angle + 360);
        anim.setDuration(26000);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> { angle = (float) a.getAnimatedValue(); invalidate(); });
        anim.start();
    }
    private void stop() {
        if (anim != null) { anim.cancel(); anim = null; }
    }

    /**
     * Stops the animator so it does not keep invalidating a detached view, and forgets the state,
     * so the next setPlaying(true) after reattaching starts it again.
     */
    @Override protected void onDetachedFromWindow() { playing = false; stop(); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // The disc centre is shifted left of the view's middle, while the tonearm pivot sits near
        // the top-right corner.
        float cx = w / 2f - Ui.dpf(getContext(),4), cy = h / 2f;
        // Radius is half the smaller side minus a margin, so the disc fits inside the view in
        // either orientation.
        float r = Math.min(w, h) / 2f - Ui.dpf(getContext(), 16);

        // 落地环境阴影。
        p.setShader(new RadialGradient(cx, cy + Ui.dpf(getContext(),7), r * 1.06f,
                new int[]{0x66000000, 0}, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy + Ui.dpf(getContext(),7), r * 1.06f, p);

        // 主体：金属黑，增加高光。
        p.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                new int[]{0xFF26272D, 0xFF0B0C0F, 0xFF1C1D22, 0xFF08090C},
                new float[]{0f, .35f, .72f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, p);

        c.save();
        c.rotate(angle, cx, cy);
        // 交替刻槽。
        float gr = r * 0.955f;
        int i = 0;
        // Rings go from 95.5% of the radius inward in fixed steps until 38%. If r is 100 and the
        // step is 2.6, that gives 23 rings, and i = 0, 7, 14 and 21 get the brighter colour.
        while (gr > r * 0.38f) {
            groove.setColor(i % 7 == 0 ? 0x20FFFFFF : 0x10FFFFFF);
            c.drawCircle(cx, cy, gr, groove);
            gr -= Ui.dpf(getContext(), 2.6f); i++;
        }
        // 转动高光。
        p.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                new int[]{0x2EFFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x14FFFFFF},
                new float[]{0f, .28f, .62f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * 0.955f, p);

        // 封面中心。
        float lr = r * 0.34f;
        p.setShader(null);
        p.setColor(0x33000000);
        // Dark disc just below and slightly larger than the label, as its shadow.
        c.drawCircle(cx, cy + Ui.dpf(getContext(),1.5f), lr + Ui.dpf(getContext(),2), p);
        if (cover != null) {
            clip.reset();
            clip.addCircle(cx, cy, lr, Path.Direction.CW);
            // This second save lets the restore below drop the circular clip while keeping the
            // rotation.
            c.save(); c.clipPath(clip);
            RectF d = new RectF(cx - lr, cy - lr, cx + lr, cy + lr);
            // The bitmap is stretched into the label square, then cut to a circle by the clip.
            // Full alpha, or the cover would keep the 0x33 of the shadow colour above.
            p.setAlpha(255);
            c.drawBitmap(cover, null, d, p);
            c.restore();
        } else {
            p.setShader(new LinearGradient(cx - lr, cy - lr, cx + lr, cy + lr,
                    new int[]{0xFF5AC8FA, 0xFFA78BFA, Ui.ACCENT}, null, Shader.TileMode.CLAMP));
            // Without a cover a gradient fills the label; the shader is cleared so the strokes
            // after it use plain colours.
            c.drawCircle(cx, cy, lr, p); p.setShader(null);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Ui.dpf(getContext(), 1.2f));
        p.setColor(0x44FFFFFF);
        c.drawCircle(cx, cy, lr, p);
        p.setStyle(Paint.Style.FILL);
        // 轴孔：顶视金属锥形，黑孔 + 高光环。
        p.setColor(0xFF0A0B0E); c.drawCircle(cx, cy, lr * 0.07f, p);
        // The translucent white over the dark hole, then a smaller dark disc, leave a thin light
        // ring round the spindle.
        p.setColor(0x66FFFFFF); c.drawCircle(cx, cy, lr * 0.07f, p);
        p.setColor(0xFF0A0B0E); c.drawCircle(cx, cy, lr * 0.045f, p);
        // Ends the rotation, so the outline and tonearm below are drawn unturned.
        c.restore();

        // 外轮廓。
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Ui.dpf(getContext(), 1.1f));
        p.setColor(0x22FFFFFF); c.drawCircle(cx, cy, r, p);
        p.setStyle(Paint.Style.FILL);

        drawTonearm(c, w, h, cx, cy, r);
    }

    private void drawTonearm(Canvas c, int w, int h, float cx, float cy, float r) {
        float px = w - Ui.dpf(getContext(),12), py = Ui.dpf(getContext(),12);
        // The needle point is placed at fixed fractions of r to the right of and above the centre,
        // so it lands on the disc at any size.
        float nx = cx + r * 0.62f, ny = cy - r * 0.56f;
        p.setShader(null);
        // 底座。
        p.setColor(0x40000000); c.drawCircle(px, py + Ui.dpf(getContext(),2), Ui.dpf(getContext(),9), p);
        p.setColor(0xFF3A3D44); c.drawCircle(px, py, Ui.dpf(getContext(),9), p);
        p.setColor(0xFF70747E); c.drawCircle(px, py, Ui.dpf(getContext(),4.2f), p);
        p.setColor(0xFFD8DCE4); p.setStrokeWidth(Ui.dpf(getContext(),3)); p.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(px, py, nx, ny, p);
        // 唱头。
        float dx = nx - px, dy = ny - py;
        float len = (float)Math.hypot(dx, dy);
        // Unit vector along the arm, from pivot to needle; (vx, vy) is at right angles to it.
        float ux = dx/len, uy = dy/len;
        // 垂直方向。
        float vx = -uy, vy = ux;
        RectF head = new RectF();
        // The box spans from 6 to one side and 4 back from the needle point to 6 to the other side
        // and 10 forward; RectF stays axis-aligned, so this is the box between those two corners.
        head.left = nx + vx * (-Ui.dpf(getContext(),6)) - ux * Ui.dpf(getContext(),4);
        head.top  = ny + vy * (-Ui.dpf(getContext(),6)) - uy * Ui.dpf(getContext(),4);
        head.right= nx + vx * Ui.dpf(getContext(),6) + ux * Ui.dpf(getContext(),10);
        head.bottom= ny + vy * Ui.dpf(getContext(),6) + uy * Ui.dpf(getContext(),10);
        p.setColor(0xFF9EA3AD); c.drawRoundRect(head, Ui.dpf(getContext(),3), Ui.dpf(getContext(),3), p);
        // Small dark dot placed 9 along the arm past the needle point.
        p.setColor(0xFF1B1D22); c.drawCircle(nx + ux*Ui.dpf(getContext(),9), ny + uy*Ui.dpf(getContext(),9), Ui.dpf(getContext(),2), p);
    }
}
