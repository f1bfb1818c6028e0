/*
 * Singleton engine that owns the play queue and one MediaPlayer at a time. playAt resolves a
 * stream url through Api.songUrl, then startPlayer builds a MediaPlayer and prepares it
 * asynchronously; results from a superseded load are dropped by comparing loadToken or the current
 * mp. The flags playing, loading, wantPlay and prepared tie these async steps together, so pause
 * or resume during loading only flips wantPlay, which the prepared callback reads. Every state
 * change goes through changed, which notifies listeners and PlayerService. Audio focus is
 * requested before playback and handled by focusListener; repeat mode, shuffle and speed are read
 * from and saved to LocalStore.
 */
package top.weltavex.music;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Singleton playback engine holding the play queue. */
public class PlaybackManager {
    /**
     * Created lazily by get and read without creation by peek.
     */
    private static PlaybackManager instance;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a listener add or remove itself from inside onChanged while
     * changed is iterating.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Track> queue = new ArrayList<>();
    private final Random random = new Random();
    private final AudioManager audio;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * hasFocus makes requestFocus a no-op while focus is held; resumeOnFocus remembers a transient
     * loss that interrupted playback; ducked records that the volume was lowered.
     */
    private boolean hasFocus, resumeOnFocus, ducked;

    private MediaPlayer mp;
    /**
     * -1 means no current track; current() bounds-checks it against the queue.
     */
    private int index = -1;
    /**
     * wantPlay says whether playback should start once the player is prepared; prepared is true
     * only after the current mp's prepared callback.
     */
    private boolean playing, loading, wantPlay, prepared;
    /**
     * loadToken is bumped by each playAt and by shutdown; retried counts retries for the current
     * track and stops at 2.
     */
    private int loadToken, retried;
    /**
     * 0 stops at the queue's end, 1 wraps around the queue in both directions, 2 replays the
     * current track on completion.
     */
    private int repeatMode;
    private boolean shuffle;
    private float speed;
    private String error = "";
    private long duration;

    public interface Listener { void onChanged(); }

    private PlaybackManager(Context context) {
        // The application context lives as long as the process, so the singleton holds no
        // activity.
        app = context.getApplicationContext();
        ImageLoader.init(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        LocalStore store = LocalStore.get(app);
        repeatMode = store.repeatMode();
        shuffle = store.shuffle();
        speed = store.speed();
        // Permanent loss pauses and gives focus up with no later resume; transient loss pauses and
        // remembers whether it was playing; a duckable loss lowers the volume to 0.2; regaining
        // focus restores volume and resumes if remembered.
        focusListener = change -> {
            if (change == AudioManager.AUDIOFOCUS_LOSS) {
                hasFocus = false; resumeOnFocus = false; pauseInternal(); abandonFocus();
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                hasFocus = false; resumeOnFocus = playing; pauseInternal();
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                hasFocus = false; duck();
            } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                hasFocus = true; unduck();
                if (resumeOnFocus) { resumeOnFocus = false; resume(); }
            }
        };
    }

    /**
     * The context is used only on the first call; later calls return the existing engine.
     */
    public static synchronized PlaybackManager get(Context context) {
        if (instance == null) instance = new PlaybackManager(context);
        return instance;
    }

    public static synchronized PlaybackManager peek() { return instance; }

    public void addListener(Listener listener) { if (listener != null && !listeners.contains(listener)) listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }

    private void changed() {
        for (Listener l : listeners) l.onChanged();
        PlayerService.refresh();
    }

    public Track current() { return index >= 0 && index < queue.size() ? queue.get(index) : null; }
    public List<Track> queue() { return Collections.unmodifiableList(queue); }
    public int index() { return index; }
    public boolean isPlaying() { return playing; }
    public boolean isLoading() { return loading; }
    public String error() { return error; }
    /**
     * Prefers the player's own duration when positive; otherwise the track's duration is taken as
     * seconds, so 215 gives 215000 ms.
     */
    public long duration() {
        if (mp != null) {
            try { if (mp.getDuration() > 0) return mp.getDuration(); } catch (Exception ignored) {}
        }
        return current() != null ? current().duration * 1000L : 0L;
    }
    /**
     * Returns 0 with no player or when the player rejects the call in its current state.
     */
    public long position() { if (mp == null) return 0; try { return mp.getCurrentPosition(); } catch (Exception ex) { return 0; } }
    public int repeatMode() { return repeatMode; }
    public boolean shuffle() { return shuffle; }
    public float speed() { return speed; }

    public void play(List<Track> tracks, int start) {
        if (tracks == null || tracks.isEmpty()) return;
        queue.clear(); queue.addAll(tracks);
        // The start index is clamped: 10 with four tracks becomes 3, and a negative start becomes
        // 0.
        index = Math.max(0, Math.min(start, queue.size() - 1));
        playAt(index);
    }

    public void playAt(int i) { playAt(i, true); }

    private void playAt(int i, boolean autoplay) { playAt(i, autoplay, 0); }

    private void playAt(int i, boolean autoplay, int attempt) {
        if (i < 0 || i >= queue.size()) return;
        releasePlayer();
        // State is reset before the url request so listeners see the loading state at once.
        index = i; error = ""; playing = false; loading = true; prepared = false; wantPlay = autoplay; retried = attempt; duration = 0;
        changed();
        // Both callbacks compare their captured token with loadToken, so a later playAt or
        // shutdown turns a late answer into a no-op.
        final int token = ++loadToken;
        final Track track = queue.get(i);
        LocalStore.get(app).addRecent(track);
        PlayerService.start(app);
        Api.songUrl(track, new Api.Cb<String>() {
            @Override public void ok(String url) {
                if (token != loadToken) return;
                startPlayer(track, url);
            }
            @Override public void fail(String message) {
                if (token != loadToken) return;
                // Up to two delayed retries while playback is wanted: the first failure waits 700
                // ms with retried 1, the second 1400 ms with retried 2, and a third failure
                // records the error.
                if (retried < 2 && wantPlay) {
                    retried++; loading = true; error = ""; changed();
                    main.postDelayed(() -> { if (token == loadToken) playAt(index, true, retried); }, 700 * retried);
                } else {
                    loading = false; playing = false; wantPlay = false; error = message; changed();
                }
            }
        });
    }

    private void startPlayer(Track track, String url) {
        releasePlayer();
        // releasePlayer clears loading, so it is set again for the prepare phase.
        loading = true;
        try {
            requestFocus();
            mp = new MediaPlayer();
            mp.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build());
            mp.setDataSource(app, Uri.parse(encodeUrl(url)), headers());
            mp.setOnPreparedListener(player -> {
                // Callbacks from a player already replaced or released are ignored.
                if (player != mp) return;
                loading = false; prepared = true; error = ""; duration = player.getDuration();
                // wantPlay may have been changed by pause or resume while preparing.
                if (wantPlay) {
                    try { player.start(); playing = true; applySpeed(player); } catch (Exception ex) { error = "播放失败"; playing = false; }
                }
                changed();
            });
            mp.setOnCompletionListener(player -> { if (player == mp) onComplete(); });
            mp.setOnErrorListener((player, what, extra) -> {
                if (player != mp) return true;
                Track current = current();
                // Error retries replay the same index at once, first clearing Api's cached url for
                // tracks from either of two sources; returning true marks the error handled, so
                // MediaPlayer does not go on to call the completion listener.
                if (retried < 2 && wantPlay) {
                    retried++;
                    if (current != null && ("gequhai".equals(current.source) || "gqh".equals(current.source))) Api.clearGqhUrl(current.id);
                    playAt(index, true, retried);
                } else {
                    loading = false; playing = false; prepared = false; wantPlay = false; error = "音源加载失败，试试切歌"; changed();
                }
                return true;
            });
            mp.prepareAsync();
        } catch (Exception ex) {
            loading = false; playing = false; wantPlay = false; error = "无法播放：" + ex.getMessage(); changed();
        }
    }

    private Map<String, String> headers() {
        Map<String, String> map = new HashMap<>();
        map.put("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36");
        map.put("Referer", "https://music.163.com/");
        return map;
    }

    private String encodeUrl(String value) {
        // toASCIIString escapes non-ASCII characters; if the string isn't a valid URI, Uri.encode
        // escapes everything but the listed separators and %, so existing escapes survive.
        try { return new URI(value).toASCIIString(); } catch (Exception ex) { return Uri.encode(value, ":/?&=#%"); }
    }

    public void toggle() { if (playing) pause(); else resume(); }

    public void resume() {
        // With no current track, playback starts at the kept index, or at 0 when index is -1.
        if (current() == null) {
            if (!queue.isEmpty()) playAt(index < 0 ? 0 : index);
            return;
        }
        if (loading) { wantPlay = true; changed(); return; }
        // A prepared player resumes in place; otherwise, as after an error, the track is loaded
        // again.
        if (mp != null && prepared) {
            requestFocus();
            try { mp.start(); playing = true; applySpeed(mp); } catch (Exception ex) { error = "播放控制失败"; }
            changed();
        } else playAt(index);
    }

    public void pause() {
        // During a load only wantPlay is cleared; with no prepared player and no load in progress
        // nothing changes.
        if (loading) { wantPlay = false; changed(); return; }
        if (mp != null && prepared) {
            try { if (mp.isPlaying()) mp.pause(); } catch (Exception ignored) {}
            // resumeOnFocus is cleared and focus given up, so a later focus gain won't restart a
            // user pause.
            playing = false; resumeOnFocus = false; abandonFocus(); changed();
        }
    }

    /**
     * Used on focus loss: unlike pause it keeps resumeOnFocus and does not abandon focus.
     */
    private void pauseInternal() {
        if (mp == null) return;
        try { if (mp.isPlaying()) mp.pause(); } catch (Exception ignored) {}
        playing = false; changed();
    }

    private void duck() {
        if (mp == null || ducked) return;
        // ducked is set only when setVolume succeeded.
        try { mp.setVolume(0.2f, 0.2f); ducked = true; } catch (Exception ignored) {}
    }

    private void unduck() {
        if (mp == null || !ducked) return;
        try { mp.setVolume(1.0f, 1.0f); } catch (Exception ignored) {}
        ducked = false;
    }

    private void applySpeed(MediaPlayer player) {
        if (player == null) return;
        try {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (Exception ignored) {}
    }

    private boolean isPrepared() { return mp != null && prepared; }

    public void next(boolean user) {
        if (queue.isEmpty()) return;
        if (shuffle) {
            // Random pick that skips over the current index
            int pick = queue.size() == 1 ? 0 : random.nextInt(queue.size() - 1);
            if (queue.size() > 1 && pick >= index) pick++;
            playAt(pick); return;
        }
        int target = index + 1;
        if (target >= queue.size()) {
            if (repeatMode == 1) target = 0;
            else { if (user) Ui.toast(app, "已经是最后一首"); return; }
        }
        playAt(target);
    }

    public void prev() {
        if (queue.isEmpty()) return;
        // More than three seconds into the track, previous restarts it instead of moving back.
        if (position() > 3000) { seekTo(0); return; }
        int target = index - 1;
        if (target < 0) {
            if (repeatMode == 1) target = queue.size() - 1; else { seekTo(0); return; }
        }
        playAt(target);
    }

    private void onComplete() {
        if (queue.isEmpty()) return;
        // Shuffle picks the next song at random here too, as on a manual skip; like the mode icon,
        // it goes before repeat-one.
        if (shuffle) { next(false); return; }
        // Repeat-one rewinds and restarts the same player, keeping it prepared.
        if (repeatMode == 2) {
            seekTo(0);
            try { if (mp != null) { mp.start(); playing = true; applySpeed(mp); } } catch (Exception ignored) {}
            changed();
            return;
        }
        int target = index + 1;
        if (target >= queue.size()) {
            if (repeatMode == 1) target = 0;
            else { seekTo(0); playing = false; wantPlay = false; changed(); return; }
        }
        playAt(target);
    }

    public void seekTo(long ms) {
        // Negative positions are clamped to 0 and the value is narrowed to int for MediaPlayer.
        if (mp != null) try { mp.seekTo((int) Math.max(0, ms)); } catch (Exception ignored) {}
    }

    public void setSpeed(float value) {
        speed = value;
        LocalStore.get(app).setSpeed(value);
        // A non-zero speed starts a paused player, so it is applied only while playing; resume and
        // onPrepared apply it when playback starts.
        if (playing) applySpeed(mp);
        changed();
    }

    /**
     * Cycles 0, 1, 2, 0 and persists the new mode.
     */
    public void cycleRepeat() { repeatMode = (repeatMode + 1) % 3; LocalStore.get(app).setRepeatMode(repeatMode); changed(); }
    public void toggleShuffle() { shuffle = !shuffle; LocalStore.get(app).setShuffle(shuffle); changed(); }

    public void addNext(Track track) {
        if (track == null) return;
        if (queue.isEmpty()) { List<Track> one = new ArrayList<>(); one.add(track); play(one, 0); return; }
        // The track goes right after the current one, e.g. index 2 in five tracks inserts at 3, so
        // index itself needs no change.
        queue.add(Math.min(queue.size(), index + 1), track);
        changed();
    }

    public void addToQueue(Track track) { if (track != null) { queue.add(track); changed(); } }

    public void playQueueIndex(int i) { playAt(i); }

    public void removeQueueIndex(int i) {
        if (i < 0 || i >= queue.size()) return;
        boolean current = i == index;
        // Captured before removal because playAt resets the flags.
        boolean shouldRun = playing || loading;
        queue.remove(i);
        if (queue.isEmpty()) { shutdown(); return; }
        // Removing before the current track shifts it, so index 3 becomes 2; removing the current
        // last track, index 4 of five, moves to the new last index 3, while a current middle track
        // is replaced by its follower at the same index.
        if (i < index) index--;
        else if (current) index = Math.min(index, queue.size() - 1);
        if (current) playAt(index, shouldRun); else changed();
    }

    private void requestFocus() {
        if (audio == null || hasFocus || focusListener == null) return;
        int result;
        // API 26 and later need an AudioFocusRequest; earlier versions use the stream-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA).build())
                    .setOnAudioFocusChangeListener(focusListener).build();
            result = audio.requestAudioFocus(request);
        } else {
            result = audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (audio == null || focusListener == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(focusListener).build();
            audio.abandonAudioFocusRequest(request);
        } else audio.abandonAudioFocus(focusListener);
        hasFocus = false;
    }

    private void releasePlayer() {
        // unduck runs first because it needs mp to clear ducked; afterwards a stale flag would
        // make the next duck a no-op.
        unduck();
        if (mp != null) {
            try { mp.reset(); mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        playing = false; loading = false; prepared = false; duration = 0;
    }

    public void shutdown() {
        // Bumping the token makes pending url callbacks and delayed retries ignore their results.
        loadToken++;
        releasePlayer(); queue.clear(); index = -1; error = ""; resumeOnFocus = false; wantPlay = false; changed();
        abandonFocus();
    }
}
