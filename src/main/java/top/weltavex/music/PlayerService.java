/*
 * Runs a foreground media service that mirrors the shared PlaybackManager into an ongoing
 * MediaStyle notification and a MediaSession for lock-screen and Bluetooth controls. Notification
 * buttons send intents back to this service, and onStartCommand maps their actions to player
 * calls; session callbacks call the player directly. Each time the player notifies the registered
 * listener, update reposts the notification and republishes session metadata and playback state.
 * The static live field lets other code request a refresh while an instance exists. Cover bitmaps
 * are fetched asynchronously and applied only if their track is still current.
 */
package top.weltavex.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

/**
 * 前台服务：原生 MediaStyle 通知 + 锁屏/蓝牙媒体会话控制。
 */
public class PlayerService extends Service {

    /**
     * These strings are the actions carried by the notification's PendingIntents; ACTION_START
     * matches no branch in onStartCommand and so only triggers a refresh.
     */
    public static final String ACTION_START = "top.weltavex.music.START";
    public static final String ACTION_PLAY = "top.weltavex.music.PLAY";
    public static final String ACTION_PAUSE = "top.weltavex.music.PAUSE";
    public static final String ACTION_TOGGLE = "top.weltavex.music.TOGGLE";
    public static final String ACTION_NEXT = "top.weltavex.music.NEXT";
    public static final String ACTION_PREV = "top.weltavex.music.PREV";
    public static final String ACTION_STOP = "top.weltavex.music.STOP";
    public static final String ACTION_FAV = "top.weltavex.music.FAV";

    /**
     * The same channel id is used by createChannel and by the API 26+ Notification.Builder, so the
     * two must stay equal.
     */
    private static final String CHANNEL = "weltavex_playback";
    /**
     * One id serves startForeground and nm.notify, so each update replaces the foreground
     * notification instead of posting a second one.
     */
    private static final int ID = 7210;

    /**
     * Points at the running instance or is null, in which case refresh does nothing.
     */
    private static PlayerService live;

    public static void start(Context c) {
        Intent i = new Intent(c, PlayerService.class).setAction(ACTION_START);
        // On API 26+ this start obliges the service to call startForeground promptly, which
        // onCreate and onStartCommand both do through ensureForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    /**
     * 静态刷新：服务运行时直接重建通知与媒体会话状态。
     */
    public static void refresh() {
        if (live != null) live.update();
    }

    private PlaybackManager player;
    private MediaSession session;
    private NotificationManager nm;
    private PlaybackManager.Listener listener;
    private Bitmap coverArt;
    /**
     * Key of the track whose cover is shown or loading; it starts equal to the key built for a
     * null track, so an initial build with no track fetches nothing.
     */
    private String coverKey = "";

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so refresh calls during setup reach this instance; update itself returns
        // early until session exists.
        live = this;
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        player = PlaybackManager.get(this);
        // Kept in a field so onDestroy can remove this exact listener instance.
        listener = () -> update();
        player.addListener(listener);
        // The channel must exist before the first notification is built and posted on API 26+.
        createChannel();
        session = new MediaSession(this, "WeltavexMusic");
        // Session callbacks route headset and lock-screen buttons straight to the player without
        // calling update themselves.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { player.resume(); }
            @Override public void onPause() { player.pause(); }
            @Override public void onSkipToNext() { player.next(true); }
            @Override public void onSkipToPrevious() { player.prev(); }
            @Override public void onSeekTo(long pos) { player.seekTo(pos); }
        });
        session.setActive(true);
        // Promotes to foreground at creation, before any command is handled.
        ensureForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on every command because each startForegroundService call needs its own
        // startForeground.
        ensureForeground();
        // A missing intent or a null action matches no branch below, so the service only
        // refreshes.
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_PLAY.equals(action)) player.resume();
        else if (ACTION_PAUSE.equals(action)) player.pause();
        else if (ACTION_TOGGLE.equals(action)) player.toggle();
        else if (ACTION_NEXT.equals(action)) player.next(true);
        else if (ACTION_PREV.equals(action)) player.prev();
        else if (ACTION_FAV.equals(action)) {
            // With no current track nothing is toggled and no toast appears, but the notification
            // is still refreshed.
            Track t = player.current();
            if (t != null) {
                // toggleFavorite returns the new state, which picks the toast text.
                boolean now = LocalStore.get(this).toggleFavorite(t);
                Toast.makeText(this, now ? "已收藏" : "已取消收藏",
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if (ACTION_STOP.equals(action)) {
            // Returns early so update does not repost the notification that stopForeground just
            // removed.
            player.shutdown();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        update();
        return START_NOT_STICKY;
    }

    /**
     * 在 onCreate/onStartCommand 开头立刻调一次 startForeground。
     */
    private void ensureForeground() {
        // startForeground needs a full notification, so the current track state is built here.
        Notification n = build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29+ the media-playback foreground type is passed explicitly.
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(ID, n);
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "正在播放",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Weltavex Music 播放控制");
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    private void update() {
        // A destroyed service has no session; a cover that arrives late must not rebuild it.
        if (player == null || session == null) return;
        Notification n = build();
        // A failed post is swallowed so the session state is still updated.
        try { nm.notify(ID, n); } catch (Exception ignored) {}
        updateSession();
    }

    private Notification build() {
        Track t = player == null ? null : player.current();
        boolean playing = player != null && player.isPlaying();
        // ensureCover may clear coverArt on a track change, so the large icon falls back to the
        // launcher icon until the new cover arrives.
        ensureCover(t);
        Intent open = new Intent(this, PlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 1 to 5 are distinct per target, and FLAG_UPDATE_CURRENT reuses each
        // PendingIntent slot across rebuilds.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (session != null) session.setSessionActivity(contentIntent);

        PendingIntent prev = service(ACTION_PREV, 2);
        PendingIntent next = service(ACTION_NEXT, 3);
        // Slot 4 carries PAUSE while playing and PLAY otherwise, so the middle button always
        // requests the change its icon shows.
        PendingIntent flip = service(playing ? ACTION_PAUSE : ACTION_PLAY, 4);
        PendingIntent fav = service(ACTION_FAV, 5);
        // Favorite state is read on each build so the heart reflects a toggle just made by
        // ACTION_FAV.
        boolean isFav = t != null && LocalStore.get(this).isFavorite(t);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat_music)
                .setContentTitle(t == null ? "Weltavex Music" : t.name)
                .setContentText(t == null ? "把整座音乐馆装进口袋" : t.artist)
                .setContentIntent(contentIntent)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setColor(Ui.ACCENT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                // 优先真实封面，拿不到用应用图标
                .setLargeIcon(coverArt != null ? coverArt
                        : BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .addAction(R.drawable.ic_prev, "上一首", prev)
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play,
                        playing ? "暂停" : "播放", flip)
                .addAction(R.drawable.ic_next, "下一首", next)
                .addAction(isFav ? R.drawable.ic_heart_filled : R.drawable.ic_heart,
                        isFav ? "取消收藏" : "收藏", fav);

        // Compact indices follow addAction order: 0 previous, 1 play/pause, 2 next, so the
        // favorite button shows only in the expanded view.
        Notification.MediaStyle style = new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);
        b.setStyle(style);
        return b.build();
    }

    // ---- 封面：异步加载完再 update，仅在仍是当前曲目时生效 ----
    private void ensureCover(Track t) {
        String key = t == null ? "" : t.key();
        // Same track as last time: keep the current bitmap or pending fetch and skip refetching.
        if (key.equals(coverKey)) return;
        coverKey = key;
        // Cleared so the previous track's cover is never shown beside the new track's title.
        coverArt = null;
        if (t == null || t.cover == null || t.cover.isEmpty()) return;
        // The callback captures key; if the user skips from A to B before A's image arrives,
        // coverKey is now B's key and A's bitmap is dropped.
        ImageLoader.fetch(t.cover, bmp -> {
            if (bmp != null && key.equals(coverKey)) {
                coverArt = bmp;
                // The rebuild calls ensureCover again, which returns early because the key still
                // matches, so no loop of fetches occurs.
                update();
            }
        });
    }

    private PendingIntent service(String action, int rc) {
        Intent i = new Intent(this, PlayerService.class).setAction(action);
        return PendingIntent.getService(this, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void updateSession() {
        if (session == null) return;
        Track t = player.current();
        if (t != null) {
            // Album is fixed to the app name; duration comes from the player.
            MediaMetadata.Builder mm = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, t.name)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, t.artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "Weltavex Music")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, player.duration());
            if (coverArt != null) {
                mm.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverArt);
                mm.putBitmap(MediaMetadata.METADATA_KEY_ART, coverArt);
            }
            session.setMetadata(mm.build());
        } else {
            // Null metadata clears the title and art shown by lock-screen controllers when nothing
            // is loaded.
            session.setMetadata(null);
        }
        // Playing takes precedence; not playing but loading reports buffering; otherwise paused.
        // Example: isPlaying false and isLoading true gives STATE_BUFFERING.
        int state = player.isPlaying() ? PlaybackState.STATE_PLAYING
                : (player.isLoading() ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_PAUSED);
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(state, player.position(), player.isPlaying() ? 1f : 0f)
                .setBufferedPosition(player.duration())
                .build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is swiped away the service ends only if nothing is playing, so
        // playback already running continues.
        if (player != null && !player.isPlaying()) {
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Cleared first so refresh calls during teardown no longer reach this instance.
        live = null;
        if (player != null && listener != null) player.removeListener(listener);
        if (player != null) player.shutdown();
        if (session != null) {
            session.setActive(false);
            session.release();
            // Nulling the session makes later update calls, such as a cover fetch finishing,
            // return early.
            session = null;
        }
        super.onDestroy();
    }
}
