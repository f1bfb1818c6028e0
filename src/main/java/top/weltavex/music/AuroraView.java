/*
 * Paints an animated backdrop: a dark vertical gradient, three soft coloured glows that drift on
 * sine and cosine paths, and a shade that darkens the lower half. A ValueAnimator that exists only
 * while the view is attached drives the field phase from 0 to 1 every 26 seconds and invalidates
 * on each frame. onDraw maps that phase to positions, and setPalette swaps the three glow colours.
 */
package top.weltavex.music;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class AuroraView extends View {
    private final Paint base = new Paint(), blob = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * c1 tints the upper-left glow, c3 the right glow and c2 the bottom glow, as passed to
     * drawBlob in onDraw.
     */
    private int c1 = 0xFF5AC8FA, c2 = 0xFFA78BFA, c3 = Ui.ACCENT;
    private float phase;
    private ValueAnimator anim;

    public AuroraView(Context c) { super(c); setLayerType(LAYER_TYPE_HARDWARE, null); }

    public void setPalette(int a, int b, int c) { c1 = a; c2 = b; c3 = c; invalidate(); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Returning early keeps a second attach from stacking another animator on the same view.
        if (anim != null) return;
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(26000); anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
        anim.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Nulling the animator after cancelling lets the next attach build and start a fresh one.
        if (anim != null) { anim.cancel(); anim = null; }
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;

        base.setShader(new LinearGradient(0, 0, 0, h, new int[]{0xFF070910, 0xFF05060A, 0xFF080A12},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, base);

        // Phase 0.25 gives t = π/2, so the first glow sits at x = w·(0.18 + 0.05) = 0.23w and y ≈
        // h·(0.16 − 0.309·0.03) ≈ 0.151h.
        double t = phase * 2 * Math.PI;
        drawBlob(cv, w * (0.18f + (float) Math.sin(t) * 0.05f), h * (0.16f + (float) Math.cos(t * 1.2) * 0.03f),
                w * 0.62f, c1, 62);
        drawBlob(cv, w * (0.85f + (float) Math.cos(t * 0.8) * 0.05f), h * (0.34f + (float) Math.sin(t * 1.4) * 0.04f),
                w * 0.55f, c3, 40);
        drawBlob(cv, w * (0.55f + (float) Math.sin(t * 0.6) * 0.06f), h * (0.86f + (float) Math.cos(t) * 0.03f),
                w * 0.7f, c2, 34);

        // darken the lower part of the view
        Paint shade = new Paint();
        shade.setShader(new LinearGradient(0, h * 0.45f, 0, h, new int[]{0x0005060A, 0xCC05060A, 0xF205060A},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, shade);
    }

    private void drawBlob(Canvas cv, float cx, float cy, float r, int color, int alpha) {
        blob.setShader(new RadialGradient(cx, cy, r,
                new int[]{Ui.alpha(color, alpha), Ui.alpha(color, Math.max(0, alpha / 5)), 0},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // The inner stop gets the full alpha argument, the 55% stop a fifth of it (62 → 12), and
        // the rim is fully transparent.
        cv.drawCircle(cx, cy, r, blob);
    }
}
