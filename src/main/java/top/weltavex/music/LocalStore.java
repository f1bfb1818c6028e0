/*
 * Keeps favorites, recent plays, local playlists, the logged-in user, the cookie, the last sync
 * time and player and display settings in one private SharedPreferences file, through a single
 * lazily created instance. Track lists and playlists are stored as JSON array strings. Each
 * mutator parses the whole list fresh, edits it in memory and writes it back with apply(), so
 * lists handed to callers are detached copies. Mutations of favorites, recent and playlists call
 * SyncManager.autoPush with the section name. mergeSync folds a remote snapshot in without pushing
 * and then stamps the sync time.
 */
package top.weltavex.music;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 本地数据：收藏、歌单、最近播放、已登录用户、设置。
public class LocalStore {
    /**
     * Renaming the file or any key below leaves earlier stored values unreachable, because reads
     * then fall back to their defaults.
     */
    private static final String PREFS = "weltavex_music_v2";
    private static final String K_FAV = "favorites";
    private static final String K_RECENT = "recent";
    private static final String K_PLAYLISTS = "playlists";
    private static final String K_USER = "user";
    private static final String K_COOKIE = "cookie";
    private static final String K_SYNC = "last_sync";
    private static final String K_SPEED = "speed";
    private static final String K_REPEAT = "repeat";
    private static final String K_SHUFFLE = "shuffle";
    private static final String K_SOURCE = "search_source";
    private static final String K_VINYL = "vinyl_cover";
    private static final String K_DESKTOP_PLAYER = "desktop_player";
    private static final String K_FONT_SCALE = "font_scale";
    private static final String K_LYRIC_SPACING = "lyric_spacing";
    private static final String K_BG_BLUR = "bg_blur";
    private static final String K_BG_RANDOM = "bg_random";
    private static final String K_AUTO_UPDATE = "auto_update";
    private static final String K_DOWNLOAD_DIR = "download_dir";
    private static final String K_ACCENT = "accent_color"; // 用户强调色 ARGB

    /**
     * Created on the first get call; get is synchronized so concurrent first calls cannot build
     * two instances.
     */
    private static LocalStore instance;
    private final SharedPreferences sp;

    /**
     * The application context is used, so the singleton does not hold on to whichever Context was
     * passed first.
     */
    private LocalStore(Context c) { sp = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    public static synchronized LocalStore get(Context c) {
        if (instance == null) instance = new LocalStore(c);
        return instance;
    }

    // ---- 收藏 ----
    private List<Track> readTracks(String k) {
        // A missing key parses as an empty array. A JSON parse failure lands in the catch and
        // yields an empty list, and entries that fromJson turns into null are dropped.
        ArrayList<Track> list = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp.getString(k, "[]"));
            for (int i = 0; i < a.length(); i++) { Track t = Track.fromJson(a.optJSONObject(i)); if (t != null) list.add(t); }
        } catch (Exception ignored) {}
        return list;
    }
    /**
     * Replaces the whole stored list; apply() updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    private void writeTracks(String k, List<Track> list) { sp.edit().putString(k, Track.listToJson(list).toString()).apply(); }

    public List<Track> favorites() { return readTracks(K_FAV); }
    /**
     * Matches with sameAs rather than equals, rereading and reparsing the favorites on every call.
     */
    public boolean isFavorite(Track t) {
        if (t == null) return false;
        for (Track x : favorites()) if (x.sameAs(t)) return true;
        return false;
    }
    /** 切换收藏；返回切换后是否已收藏 */
    public boolean toggleFavorite(Track t) {
        // A null track changes nothing and reports not favorited.
        if (t == null) return false;
        List<Track> l = favorites();
        boolean found = false;
        // Scans backwards so that removing an entry does not shift the indices still to be
        // visited; every duplicate match is removed.
        for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).sameAs(t)) { l.remove(i); found = true; }
        // Example: with [A, B], toggling C gives [C, A, B] and returns true; toggling A gives [B]
        // and returns false.
        if (!found) l.add(0, t);
        writeTracks(K_FAV, l);
        SyncManager.autoPush("favorites");
        return !found;
    }

    // ---- 最近播放（去重、上限100）----
    public List<Track> recent() { return readTracks(K_RECENT); }
    public void addRecent(Track t) {
        if (t == null) return;
        List<Track> l = recent();
        // Example: re-adding an item that is already in a full 100-entry list first drops it to
        // 99, then prepends it back to 100, so nothing is trimmed. A new item reaches 101 and the
        // oldest, last entry is cut.
        for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).sameAs(t)) l.remove(i);
        l.add(0, t);
        while (l.size() > 100) l.remove(l.size() - 1);
        writeTracks(K_RECENT, l);
        SyncManager.autoPush("recent");
    }
    /**
     * Writes the empty array directly instead of going through writeTracks.
     */
    public void clearRecent() { sp.edit().putString(K_RECENT, "[]").apply(); SyncManager.autoPush("recent"); }

    // ---- 歌单 ----
    public List<Playlist> playlists() {
        ArrayList<Playlist> list = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp.getString(K_PLAYLISTS, "[]"));
            // Same parsing rules as readTracks: a parse error gives an empty list and null entries
            // are skipped.
            for (int i = 0; i < a.length(); i++) { Playlist p = Playlist.fromLocal(a.optJSONObject(i)); if (p != null) list.add(p); }
        } catch (Exception ignored) {}
        return list;
    }
    private void writePlaylists(List<Playlist> ps) {
        JSONArray a = new JSONArray();
        for (Playlist p : ps) a.put(p.toJson());
        sp.edit().putString(K_PLAYLISTS, a.toString()).apply();
    }
    public Playlist createPlaylist(String name) {
        Playlist p = new Playlist();
        // Other methods match playlists by this id using equals.
        p.id = "local_" + System.currentTimeMillis();
        // A null or blank name falls back to the default name; any other name is stored trimmed.
        p.name = (name == null || name.trim().isEmpty()) ? "我的歌单" : name.trim();
        p.creator = "我";
        List<Playlist> ps = playlists();
        ps.add(0, p);
        writePlaylists(ps);
        SyncManager.autoPush("playlists");
        return p;
    }
    public void deletePlaylist(String id) {
        List<Playlist> ps = playlists();
        // Removes every playlist with the id. An unknown id still rewrites the list and pushes.
        for (int i = ps.size() - 1; i >= 0; i--) if (ps.get(i).id.equals(id)) ps.remove(i);
        writePlaylists(ps);
        SyncManager.autoPush("playlists");
    }
    public void renamePlaylist(String id, String name) {
        List<Playlist> ps = playlists();
        // Unlike createPlaylist, the name is neither trimmed nor defaulted, and every playlist
        // with the id is renamed.
        for (Playlist p : ps) if (p.id.equals(id)) p.name = name;
        writePlaylists(ps);
        SyncManager.autoPush("playlists");
    }
    /** 返回最新的 Playlist 快照（由本地列表构建），找不到返回 null */
    public Playlist findPlaylist(String id) {
        // Returns a freshly parsed copy, so changes made to it are not saved unless passed through
        // a mutator.
        for (Playlist p : playlists()) if (p.id.equals(id)) return p;
        return null;
    }
    /** 加歌到指定本地歌单（去重），入表头。返回是否真的加了（false=已存在） */
    public boolean addToPlaylist(String playlistId, Track t) {
        // Only the first playlist with the id is touched. A duplicate track or an unknown id
        // returns false without writing or pushing.
        List<Playlist> ps = playlists();
        for (Playlist p : ps) {
            if (!p.id.equals(playlistId)) continue;
            for (Track x : p.tracks) if (x.sameAs(t)) return false;
            p.tracks.add(0, t);
            // trackCount is kept equal to the size of tracks after each edit.
            p.trackCount = p.tracks.size();
            writePlaylists(ps);
            SyncManager.autoPush("playlists");
            return true;
        }
        return false;
    }
    /** 从指定本地歌单移除歌 */
    public void removeFromPlaylist(String playlistId, Track t) {
        // If the playlist exists it is written and pushed even when the track was not in it; an
        // unknown id does nothing.
        List<Playlist> ps = playlists();
        for (Playlist p : ps) {
            if (!p.id.equals(playlistId)) continue;
            for (int i = p.tracks.size() - 1; i >= 0; i--) if (p.tracks.get(i).sameAs(t)) p.tracks.remove(i);
            p.trackCount = p.tracks.size();
            writePlaylists(ps);
            SyncManager.autoPush("playlists");
            return;
        }
    }

    // ---- 登录用户 ----
    public String userJson() { return sp.getString(K_USER, ""); }
    /**
     * Any parse failure, including when no user is stored, returns null.
     */
    public JSONObject user() { try { return new JSONObject(userJson()); } catch (Exception e) { return null; } }
    /**
     * Reads "username", then "account", then falls back to an empty string.
     */
    public String username() { JSONObject u = user(); if (u == null) return ""; return u.optString("username", u.optString("account", "")); }
    /**
     * Reads "avatar", then "avatarUrl", and passes the result through Api.https.
     */
    public String avatar() { JSONObject u = user(); if (u == null) return ""; return Api.https(u.optString("avatar", u.optString("avatarUrl", ""))); }
    /**
     * Only checks that some user JSON is stored; the cookie is not consulted.
     */
    public boolean isLoggedIn() { return !userJson().isEmpty(); }
    /**
     * Passing null clears the user, which makes isLoggedIn false.
     */
    public void setUser(JSONObject u) { sp.edit().putString(K_USER, u == null ? "" : u.toString()).apply(); }

    public String cookie() { return sp.getString(K_COOKIE, ""); }
    public void setCookie(String c) { sp.edit().putString(K_COOKIE, c == null ? "" : c).apply(); }

    /**
     * A value of 0 means no sync has been recorded.
     */
    public long lastSync() { return sp.getLong(K_SYNC, 0); }
    public void markSynced() { sp.edit().putLong(K_SYNC, System.currentTimeMillis()).apply(); }

    // ---- 播放设置 ----
    public float speed() { return sp.getFloat(K_SPEED, 1.0f); }
    public void setSpeed(float s) { sp.edit().putFloat(K_SPEED, s).apply(); }
    public int repeatMode() { return sp.getInt(K_REPEAT, 1); }
    public void setRepeatMode(int m) { sp.edit().putInt(K_REPEAT, m).apply(); }
    public boolean shuffle() { return sp.getBoolean(K_SHUFFLE, false); }
    public void setShuffle(boolean s) { sp.edit().putBoolean(K_SHUFFLE, s).apply(); }
    /** 默认搜索源（gqh / netease / station），未知值回退 gqh */
    public String searchSource() {
        String s = sp.getString(K_SOURCE, "gqh");
        // An unknown stored value falls back to gqh here, because setSearchSource stores any
        // string unchecked.
        if (!"gqh".equals(s) && !"netease".equals(s) && !"station".equals(s)) return "gqh";
        return s;
    }
    public void setSearchSource(String s) { sp.edit().putString(K_SOURCE, s).apply(); }

    // ---- 自定义设置 ----
    public boolean desktopPlayer() { return sp.getBoolean(K_DESKTOP_PLAYER, false); }
    public void setDesktopPlayer(boolean v) { sp.edit().putBoolean(K_DESKTOP_PLAYER, v).apply(); }

    public boolean vinylCover() { return sp.getBoolean(K_VINYL, false); }
    public void setVinylCover(boolean v) { sp.edit().putBoolean(K_VINYL, v).apply(); }

    public float fontScale() { return sp.getFloat(K_FONT_SCALE, 1.0f); }
    /**
     * Clamped to the range 0.8 to 1.35; for example, 2.0 is stored as 1.35.
     */
    public void setFontScale(float v) { sp.edit().putFloat(K_FONT_SCALE, Math.max(0.8f, Math.min(1.35f, v))).apply(); }

    public float lyricSpacing() { return sp.getFloat(K_LYRIC_SPACING, 1.15f); }
    /**
     * Clamped to the range 1 to 2.2.
     */
    public void setLyricSpacing(float v) { sp.edit().putFloat(K_LYRIC_SPACING, Math.max(1f, Math.min(2.2f, v))).apply(); }

    public int bgBlur() { return sp.getInt(K_BG_BLUR, 12); }
    /**
     * Clamped to the range 2 to 30; for example, 0 is stored as 2.
     */
    public void setBgBlur(int v) { sp.edit().putInt(K_BG_BLUR, Math.max(2, Math.min(30, v))).apply(); }

    public boolean randomBackground() { return sp.getBoolean(K_BG_RANDOM, true); }
    public void setRandomBackground(boolean v) { sp.edit().putBoolean(K_BG_RANDOM, v).apply(); }

    public boolean autoUpdate() { return sp.getBoolean(K_AUTO_UPDATE, true); }
    public void setAutoUpdate(boolean v) { sp.edit().putBoolean(K_AUTO_UPDATE, v).apply(); }

    public String downloadDir() { return sp.getString(K_DOWNLOAD_DIR, "Weltavex Music"); }
    /**
     * A null or blank value resets to the default folder name; other values are stored trimmed.
     */
    public void setDownloadDir(String v) { sp.edit().putString(K_DOWNLOAD_DIR, (v == null || v.trim().isEmpty()) ? "Weltavex Music" : v.trim()).apply(); }

    /** 用户自定义强调色（ARGB int）。 */
    public int accentColor() { return sp.getInt(K_ACCENT, 0xFFFF375F); }
    public void setAccentColor(int c) { sp.edit().putInt(K_ACCENT, c).apply(); }

    /** 合并云端数据（收藏/最近并集去重，歌单按 id 合并） */
    public void mergeSync(JSONObject remote) {
        // A null snapshot returns early and does not update the sync time.
        if (remote == null) return;
        JSONArray rFav = remote.optJSONArray("favorites");
        if (rFav != null) {
            List<Track> local = favorites();
            ArrayList<Track> merged = new ArrayList<>();
            // Remote items go first, so for a track in both lists the remote copy is kept.
            // Example: remote [A, B] and local [B, C] merge to [A, B, C].
            for (Track t : Track.listFrom(rFav)) addUnique(merged, t);
            for (Track t : local) addUnique(merged, t);
            writeTracks(K_FAV, merged);
        }
        JSONArray rRec = remote.optJSONArray("recent");
        if (rRec != null) {
            List<Track> local = recent();
            ArrayList<Track> merged = new ArrayList<>();
            // Here local items come first, so the local order leads. The 100-entry cap of
            // addRecent is not applied, so the merged list can be longer.
            for (Track t : local) addUnique(merged, t);
            for (Track t : Track.listFrom(rRec)) addUnique(merged, t);
            writeTracks(K_RECENT, merged);
        }
        JSONArray rPl = remote.optJSONArray("playlists");
        if (rPl != null) {
            List<Playlist> local = playlists();
            for (int i = 0; i < rPl.length(); i++) {
                Playlist p = Playlist.fromLocal(rPl.optJSONObject(i));
                if (p == null) continue;
                Playlist exist = null;
                // With duplicate ids, the last matching local playlist receives the merge.
                for (Playlist x : local) if (x.id.equals(p.id)) exist = x;
                // New remote playlists are appended at the end. For existing ones only missing
                // tracks are appended, and local names and fields are kept. Local-only playlists
                // stay as they are.
                if (exist == null) local.add(p);
                else {
                    for (Track t : p.tracks) addUnique(exist.tracks, t);
                    exist.trackCount = exist.tracks.size();
                }
            }
            writePlaylists(local);
        }
        // Runs whenever remote is non-null, even if it held none of the three sections.
        markSynced();
    }
    private void addUnique(List<Track> l, Track t) {
        // Skips nulls and keeps the first copy of each track under sameAs.
        if (t == null) return;
        for (Track x : l) if (x.sameAs(t)) return;
        l.add(t);
    }
}
