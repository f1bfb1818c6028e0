/*
 * Turns one comment JSON object into a plain record of name, avatar, text, like count and date. A
 * nickname may come from a nested "user" object or the top level, while the avatar is read only
 * from the nested one.
 */
package top.weltavex.music;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Comment {
    public String nickname = "", avatar = "", content = "", time = "";
    public int liked = 0;

    public static Comment fromJson(JSONObject r) {
        // A null input gives null, not an empty comment.
        if (r == null) return null;
        Comment c = new Comment();
        JSONObject u = r.optJSONObject("user");
        c.nickname = u != null ? u.optString("nickname", "匿名用户") : r.optString("nickname", "匿名用户");
        c.avatar   = u != null ? Api.https(u.optString("avatarUrl", "")) : "";
        c.content  = r.optString("content", "");
        // Reads "likedCount" first and falls back to "liked", then to 0 when neither exists.
        c.liked    = r.optInt("likedCount", r.optInt("liked", 0));
        long ts    = r.optLong("time", 0);
        // The timestamp is in milliseconds; 0 or a missing "time" leaves time as "", otherwise it
        // prints yyyy-MM-dd in the device time zone.
        if (ts > 0)
            c.time = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ts));
        return c;
    }
}
