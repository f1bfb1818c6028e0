package top.weltavex.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app against the stand-in site, as a user opens it. Robolectric is the host;
 * this only does the host's part, then prints what the home screen shows and saves its picture.
 * Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
public class StartExample {
    @Test public void start() throws Exception {
        System.out.println("site: " + TestEnv.start());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        // Loaded once the charts replaced the status line and the recommended playlists arrived.
        TestEnv.until(() -> TestEnv.find(screen, "正在连接音乐馆") == null && TestEnv.find(screen, "深夜书桌") != null);
        long end = System.currentTimeMillis() + 1500;
        TestEnv.until(() -> System.currentTimeMillis() > end);   // covers arrive from the site meanwhile
        print(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File out = new File("target/screens/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, f); }
        System.out.println("picture: " + out.getAbsolutePath());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
