/*
 * Builds a playlist model from JSON that may use any of several field-name variants, trims and
 * caps display strings, and writes it back under one fixed set of names. fromLocal reads that
 * stored form and fills a missing count from the track list.
 */
package top.weltavex.music;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Playlist {
    public String id = "";
    public String name = "";
    public String cover = "";
    public String creator = "";
    public String description = "";
    public int trackCount = 0;
    public List<Track> tracks = new ArrayList<>();

    public static Playlist fromJson(JSONObject o) {
        if (o == null) return null;
        Playlist p = new Playlist();
        p.id = o.optString("id", "");
        p.name = clean(o.optString("name", "未命名歌单"), 40);
        // Tries cover, then picUrl, then coverImgUrl, and passes whichever is found through
        // Api.https.
        p.cover = Api.https(o.optString("cover", o.optString("picUrl",
                o.optString("coverImgUrl", ""))));
        JSONObject c = o.optJSONObject("creator");
        // A creator object supplies nickname or name; otherwise a plain creator or nickname string
        // is used, both capped at 24 characters.
        p.creator = c != null ? clean(c.optString("nickname", c.optString("name", "")), 24)
                : clean(o.optString("creator", o.optString("nickname", "")), 24);
        p.description = o.optString("description", o.optString("desc", ""));
        p.trackCount = o.optInt("trackCount", o.optInt("count", 0));
        JSONArray ts = o.optJSONArray("tracks");
        if (ts != null) p.tracks = Track.listFrom(ts);
        return p;
    }

    private static String clean(String s, int max) {
        if (s == null) return "";
        String t = s.trim();
        // Text starting with { or [ is treated as serialized JSON rather than a name and blanked.
        if (t.startsWith("{") || t.startsWith("[")) return "";
        // Example: a 50-character name with max 40 becomes its first 40 characters plus an
        // ellipsis.
        return t.length() > max ? t.substring(0, max) + "…" : t;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id); o.put("name", name); o.put("cover", cover);
            o.put("creator", creator); o.put("description", description);
            o.put("trackCount", trackCount); o.put("tracks", Track.listToJson(tracks));
        } catch (Exception ignored) {}
        return o;
    }

    public static Playlist fromLocal(JSONObject o) {
        Playlist p = fromJson(o);
        // A non-positive count is replaced, so a stored 0 with 12 tracks becomes 12.
        if (p != null && p.trackCount <= 0) p.trackCount = p.tracks.size();
        return p;
    }
}
