/*
 * Shows a sign-in and registration form over an AuroraView. Its mode starts from the intent's
 * "register" extra and changes when either tab is tapped. build creates the views and stores them
 * in fields, then paintMode restyles the tabs, title, subtitle and button for the current mode.
 * submit checks the input, dims the button and hands the credentials to Api.login. On success it
 * runs SyncManager.syncNow and finishes only after that sync reports back; on failure it restores
 * the button and shows the message.
 */
package top.weltavex.music;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class AuthActivity extends Activity {

    /**
     * false means sign-in, true means registration; it is read both when painting the mode and
     * inside the login call.
     */
    private boolean register;

    private TextView title, subtitle, submit, error;
    private EditText user, pass;
    /**
     * Index 0 is the sign-in tab and index 1 the registration tab, and paintMode relies on that
     * order.
     */
    private TextView[] tabs;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.loadAccent(this);
        Ui.edgeToEdge(this);
        register = getIntent().getBooleanExtra("register", false);
        build();
        // Must run after build, because the text and styling set in build only ever reflect
        // sign-in mode.
        paintMode();
    }

    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.addView(new AuroraView(this), new FrameLayout.LayoutParams(-1, -1));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setClipToPadding(false);
        sv.setVerticalScrollBarEnabled(false);
        root.addView(sv, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = Ui.column(this);
        col.setPadding(Ui.dp(this, 24), Ui.dp(this, 8), Ui.dp(this, 24), Ui.dp(this, 26));
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));

        ImageView back = Ui.icon(this, R.drawable.ic_back, 0xFFF7F8FC, 20);
        back.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        back.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        back.setBackground(Ui.glassRipple(this, 0x22FFFFFF, 20));
        back.setOnClickListener(v -> finish());
        col.addView(back);

        title = Ui.text(this, "欢迎回来", 34, 0xFFF7F8FC, true);
        Ui.margins(title, 1, 34, 0, 0);
        col.addView(title);

        subtitle = Ui.text(this, "登录后收藏、歌单与最近播放会在多端同步", 10.5f, 0xFF9AA4BC);
        Ui.margins(subtitle, 2, 8, 0, 0);
        col.addView(subtitle);

        LinearLayout modeRow = Ui.row(this);
        modeRow.setBackground(Ui.round(0x12FFFFFF, 20, this));
        Ui.pad(modeRow, 4, 4, 4, 4);
        Ui.margins(modeRow, 0, 28, 0, 0);
        tabs = new TextView[2];
        String[] labels = {"登录", "注册"};
        for (int i = 0; i < 2; i++) {
            final boolean reg = i == 1;
            TextView tab = Ui.text(this, labels[i], 12.5f, 0xFF9AA4BC, true);
            tab.setGravity(Gravity.CENTER);
            Ui.pad(tab, 12, 10, 12, 10);
            // Each tab captures its own fixed mode, so tapping the active tab only repaints and
            // clears the error.
            tab.setOnClickListener(v -> { register = reg; paintMode(); });
            tabs[i] = tab;
            // Zero width with weight 1 gives each tab an equal half of the row.
            modeRow.addView(tab, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        col.addView(modeRow);

        user = input("用户名 / 邮箱", false);
        Ui.margins(user, 0, 26, 0, 0);
        col.addView(user);

        pass = input("密码", true);
        Ui.margins(pass, 0, 12, 0, 0);
        pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing the keyboard's done action on the password field submits the form just as the
        // button does.
        pass.setOnEditorActionListener((v, act, ev) -> {
            if (act == EditorInfo.IME_ACTION_DONE) { submit(); return true; }
            return false;
        });
        col.addView(pass);

        error = Ui.text(this, "", 10.5f, Ui.ACCENT);
        Ui.margins(error, 3, 12, 0, 0);
        col.addView(error);

        submit = Ui.text(this, "登录", 13, 0xFFFFFFFF, true);
        submit.setGravity(Gravity.CENTER);
        Ui.pad(submit, 18, 14, 18, 14);
        submit.setBackground(Ui.ripple(this, Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 20, this), 20));
        Ui.margins(submit, 0, 22, 0, 0);
        submit.setOnClickListener(v -> submit());
        col.addView(submit);

        TextView note = Ui.text(this, "使用与网页版 web.example 相同的账号", 9.5f, 0xFF667089);
        note.setGravity(Gravity.CENTER);
        Ui.margins(note, 0, 20, 0, 0);
        col.addView(note);

        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            // Repeats the padding from the start of build and adds the system bar insets, so the
            // form clears bars drawn over the edge-to-edge window.
            col.setPadding(Ui.dp(this, 24), top + Ui.dp(this, 8),
                    Ui.dp(this, 24), Ui.dp(this, 26) + Math.max(0, bottom));
            return insets;
        });
        setContentView(root);
    }

    private EditText input(String hint, boolean secret) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextColor(0xFFF7F8FC);
        e.setHintTextColor(0xFF667089);
        e.setTextSize(15);
        e.setTypeface(Ui.font(this));
        e.setSingleLine(true);
        if (secret) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        e.setBackground(Ui.stroke(0x1AFFFFFF, 0x26FFFFFF, 18, this));
        Ui.pad(e, 18, 14, 18, 14);
        return e;
    }

    private void paintMode() {
        // The null checks let this run before build has created the views.
        if (tabs != null) {
            for (int i = 0; i < tabs.length; i++) {
                // A tab is highlighted when being the second tab matches the register flag, for
                // example register = true lights index 1 only.
                boolean on = (i == 1) == register;
                tabs[i].setTextColor(on ? 0xFFFFFFFF : 0xFF9AA4BC);
                tabs[i].setBackground(on
                        ? Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 16, this)
                        : Ui.ripple(this, 0, 16));
            }
        }
        if (title != null) title.setText(register ? "创建账号" : "欢迎回来");
        if (subtitle != null) subtitle.setText(register
                ? "注册后即可在手机与网页之间同步收藏和歌单"
                : "登录后收藏、歌单与最近播放会在多端同步");
        if (submit != null) {
            submit.setText(register ? "注册并登录" : "登录");
            submit.setBackground(Ui.ripple(this, Ui.gradient(Ui.ACCENT, Ui.ACCENT2, 20, this), 20));
        }
        // Switching mode wipes any leftover error from the other form.
        if (error != null) error.setText("");
    }

    private void submit() {
        // Only the user name is trimmed; the password is sent as typed, and a whitespace-only user
        // name counts as empty.
        String u = user.getText().toString().trim();
        String p = pass.getText().toString();
        if (u.isEmpty() || p.isEmpty()) { error.setText("请填写用户名和密码"); return; }
        submit.setAlpha(0.6f);
        submit.setText("请稍候…");
        error.setText("");
        // The register flag is passed through unchanged, so the same call serves both sign-in and
        // registration.
        Api.login(u, p, register, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                Ui.toast(AuthActivity.this, "登录成功，正在同步");
                SyncManager.syncNow((success, message) -> {
                    Ui.toast(AuthActivity.this, message);
                    // The screen closes whatever the sync result, after its message has been
                    // toasted.
                    AuthActivity.this.finish();
                });
            }
            @Override public void fail(String msg) {
                // Undoes the dimming and waiting text from the start of submit so the user can try
                // again.
                submit.setAlpha(1f);
                submit.setText(register ? "注册并登录" : "登录");
                error.setText(msg);
            }
        });
    }
}
