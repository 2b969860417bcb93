/*
 * Plays tracks sent as start intents. The static play() packs a data source and title,
 * onStartCommand unpacks them, and the private play() reuses one MediaPlayer, resetting it between
 * tracks and preparing it asynchronously. Playback starts and the service enters the foreground
 * only once the player is prepared; completion or an error leaves the foreground but keeps the
 * player for the next track. The static playlist field, set by onPlaylistLoaded or
 * onPlaylistExpanded, is read only when a notification is built.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time with {@link MediaPlayer}, in the foreground, under a notification that
 * names the playlist and the track. The playlist managers tell it which playlist was last loaded or
 * expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioService.action.PLAY";
    /** What MediaPlayer plays: the downloaded file's path, or the track's URL. */
    static final String EXTRA_DATA_SOURCE =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioService.extra.DATA_SOURCE";
    static final String EXTRA_TITLE =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioService.extra.TITLE";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist a manager last loaded or expanded; the notification names it. */
    static volatile Playlist playlist;

    MediaPlayer player;
    private String title;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Plays the track: its downloaded file when there is one, else its URL.
     */
    static void play(Context context, AudioItem item, String downloadedPath) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        // A null or empty path both fall back to the URL, so a track the cache lacks streams
        // instead.
        boolean downloaded = downloadedPath != null && downloadedPath.length() > 0;
        intent.putExtra(EXTRA_DATA_SOURCE, downloaded ? downloadedPath : item.url);
        intent.putExtra(EXTRA_TITLE, item.title);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_DATA_SOURCE), intent.getStringExtra(EXTRA_TITLE));
        }
        // If the process is killed, the service is not recreated to replay the last track.
        return START_NOT_STICKY;
    }

    private void play(String dataSource, String trackTitle) {
        // The first request creates the player and registers the listeners once; later ones reset
        // it to the idle state, where setDataSource is allowed again.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        title = trackTitle;
        try {
            player.setDataSource(dataSource);
            // Returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // An unusable source stops the service, and onDestroy then releases the player.
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        // Built after title is set for this track, so the notification names the track now
        // playing.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopForeground(true);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopForeground(true);
        // Returning false makes MediaPlayer also call onCompletion.
        return false;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; creating one that already exists
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_player_notification_channel),
                NotificationManager.IMPORTANCE_LOW));
        }
        // Read once into a local so the null check and the use see the same playlist.
        Playlist current = playlist;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(current != null ? current.name : "")
            .setOngoing(true)
            .build();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
