package top.weltavex.music;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** Shared view and style helpers: every screen is built in code through these. Sizes are in dp. */
public final class Ui {
    /** The user's accent and its partner, the second stop of the app's two-colour gradients. */
    public static int ACCENT = 0xFFFF375F;
    public static int ACCENT2 = partner(ACCENT);
    private static Typeface font;

    private Ui() {}

    public static void loadAccent(Context c) {
        ACCENT = LocalStore.get(c).accentColor();
        ACCENT2 = partner(ACCENT);
    }

    /** The hue turned 40° back and a little lighter, so any preset gets a gradient in its own family. */
    private static int partner(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = (hsv[0] + 320) % 360;
        hsv[2] = Math.min(1f, hsv[2] * 1.1f);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static void edgeToEdge(Activity a) {
        Window w = a.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // Content goes behind both bars; each screen pads itself from the insets it is given.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    public static int dp(Context c, float v) { return Math.round(dpf(c, v)); }
    public static float dpf(Context c, float v) { return v * c.getResources().getDisplayMetrics().density; }

    public static TextView text(Context c, String s, float sp, int color) { return text(c, s, sp, color, false); }

    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(font(c), bold ? Typeface.BOLD : Typeface.NORMAL);
        return t;
    }

    /** The built-in font, loaded once and shared by every view. */
    public static Typeface font(Context c) {
        if (font == null) font = Typeface.createFromAsset(c.getAssets(), "fonts/LXGWWenKai-Regular.ttf");
        return font;
    }

    /**
     * Params that margins makes for a view that has none: full width, as a column gives its children;
     * a row narrows them to their content when the view is added (see row).
     */
    private static final class Auto extends LinearLayout.LayoutParams {
        Auto() { super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    }

    public static void margins(View v, float l, float t, float r, float b) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        ViewGroup.MarginLayoutParams m = lp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) lp
                : lp == null ? new Auto() : new LinearLayout.LayoutParams(lp);
        Context c = v.getContext();
        m.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        v.setLayoutParams(m);
    }

    public static void pad(View v, float l, float t, float r, float b) {
        Context c = v.getContext();
        v.setPadding(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c) {
            @Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
                // A chip or pill given margins must not fill the row, or it pushes its neighbours out.
                if (params instanceof Auto) params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                super.addView(child, index, params);
            }
        };
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static void toast(Context c, String s) { Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); }

    public static ImageView icon(Context c, int res, int color, float sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(color);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return v;
    }

    public static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dpf(c, radiusDp));
        return g;
    }

    public static GradientDrawable gradient(int from, int to, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{from, to});
        g.setCornerRadius(dpf(c, radiusDp));
        return g;
    }

    public static GradientDrawable stroke(int fill, int line, float radiusDp, Context c) {
        GradientDrawable g = round(fill, radiusDp, c);
        g.setStroke(Math.max(1, dp(c, 1)), line);
        return g;
    }

    public static RippleDrawable ripple(Context c, int color, float radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(0x26FFFFFF), round(color, radiusDp, c), round(Color.WHITE, radiusDp, c));
    }

    /** The ripple is clipped by the background itself. */
    public static RippleDrawable ripple(Context c, Drawable background, int rippleColor) {
        // Some callers pass the background's radius here; a value without alpha would ripple invisibly.
        int rc = Color.alpha(rippleColor) == 0 ? 0x33FFFFFF : rippleColor;
        return new RippleDrawable(ColorStateList.valueOf(rc), background, null);
    }

    /** GlassLayout's look for plain views: a translucent fill with a thin light border. */
    public static RippleDrawable glassRipple(Context c, int color, float radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(0x26FFFFFF), stroke(color, 0x33FFFFFF, radiusDp, c),
                round(Color.WHITE, radiusDp, c));
    }

    public static int alpha(int color, int alpha) { return (color & 0x00FFFFFF) | (alpha << 24); }

    public static String time(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** 9999 stays as it is, 12345 is 1.2万, 150000000 is 1.5亿; the decimal is cut, never rounded up. */
    public static String count(int n) {
        if (n < 10000) return String.valueOf(n);
        return n < 100000000 ? tenths(n / 1000) + "万" : tenths(n / 10000000) + "亿";
    }

    private static String tenths(int t) { return t % 10 == 0 ? String.valueOf(t / 10) : t / 10 + "." + t % 10; }

    /** Shrinking by the radius and scaling back with filtering smears each pixel over about radius pixels. */
    public static Bitmap blur(Bitmap src, int radius) {
        int r = Math.max(1, radius);
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, src.getWidth() / r), Math.max(1, src.getHeight() / r), true);
        return Bitmap.createScaledBitmap(small, src.getWidth(), src.getHeight(), true);
    }
}
