/*
 * Runs playlist work on a background worker: loading a stored playlist and checking its age,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each handled intent sets a PlaylistStatus, which is also persisted in shared preferences
 * so static helpers can query it without a service instance. Results reach listeners as local
 * broadcasts. The loaded or expanded playlist is kept in a static field that later expand and save
 * requests read, so a load normally comes first. Cancel requests act in onStartCommand, on the
 * main thread, by flagging whatever store and builder the worker is using.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610597453_fbf2d1532e_PlaylistManager extends IntentService {

    /**
     * Actions the service accepts. LOAD, EXPAND and SAVE are handled one at a time on the worker,
     * while CANCEL is acted on as soon as it is delivered.
     */
    public static final String ACTION_LOAD = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent back to listeners; each shares the prefix returned by
     * getActionPrefix.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys. The four resource-ID extras are read only by EXPAND, and STATUS carries a
     * PlaylistStatus name on not-loaded and error broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKS_TYPE_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.STATUS";

    /**
     * Shared-preferences key under which setStatus stores the status name.
     */
    public static final String PREF_KEY_STATUS = "STATUS";

    /**
     * One day.
     */
    public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives any one service instance. It is set when a load or expansion is
     * broadcast, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These are shared between the worker thread running onHandleIntent and the main thread
     * running onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a CANCEL request and never cleared, so for the rest of this instance's life every
     * LOAD and EXPAND ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1610597453_fbf2d1532e_PlaylistManager() {
        super("Audioplayer_1610597453_fbf2d1532e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left unmarked; otherwise a pending or running store is marked
        // cancelled, as CANCEL does.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.cancelType = Playlist.PlaylistStore.CancelType.CANCELLED;
                }
            }
        }
        // Unlike the store, the builder is cancelled in every status, including SAVING.
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the stored playlist is accepted
     * however old it is; without this extra, the default of one day applies.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610597453_fbf2d1532e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time; a null intent is
     * ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, with the default age limit a playlist stored two days ago is
                // 172,800,000 ms old, above 86,400,000, so loadPlaylist marks it STALE and returns
                // null, and NOT_LOADED is sent with status STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, and no read is
                // attempted.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A CANCEL that arrived during the load wins over the result: even a playlist
                    // that was read is reported as CANCELLED_LOADING and is not broadcast or made
                    // current.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // loadPlaylist has already set the reason, such as STALE, NOT_FOUND or
                            // ERROR_LOADING; a store that reports failure without throwing leaves
                            // LOADING in place.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist is current; without a prior load or setCurrentPlaylist
                // this ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each ID must name a string-array resource, since expandPlaylist passes all
                    // four to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACKS_TYPE_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save even when the flag is set.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // A cancel seen before building starts skips the build entirely.
                    if (!cancelled) {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // The builder's own flag catches a cancel that arrived while tracks were being
                    // added.
                    if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The order is: the audio service gets the playlist, listeners get
                            // EXPANDED (which also makes it current), then the optional save moves
                            // the status to SAVING and then to SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent is delivered, before it is queued for the worker, so
     * a cancel can reach the store and builder while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelType = Playlist.PlaylistStore.CancelType.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy repeating the
                // cancellation on anything still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Common start of every ACTION_ and BROADCAST_ string, so any of them can be matched by
     * prefix; the EXTRA_ keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager.";
    }

    /**
     * Reads the status persisted by setStatus, so callers can query it from any context without a
     * service instance; when nothing is stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        if (prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates both the in-memory status, which the broadcasts use, and the persisted one, which
     * the static queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610597453_fbf2d1532e.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // it is sent.
        editor.commit();
    }

    /**
     * These check the last persisted status, which stays as written even after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Makes the playlist current before broadcasting, so a receiver that calls getCurrentPlaylist
     * sees it.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers why nothing was loaded.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist ID are added only when known; the status extra names the stage
     * that failed or was cancelled, for example CANCELLED_EXPANDING or ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Replaces playlistStore before loading so that a CANCEL can flag this store. Returns the
     * playlist only when it was read and is fresh; otherwise it returns null and leaves the reason
     * in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // A timestamp in the future gives a negative age, which counts as STALE unless
                    // maxAge is non-positive.
                    long playlistAge = now - playlistStore.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAge <= 0 || playlistAge >= 0 && playlistAge <= maxAge) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist that keeps the original's id, name, description, source, image and
     * tags, and adds tracks from the four string arrays. playlistBuilder is assigned before the
     * arrays are read, so a CANCEL can reach it.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (playlistBuilder != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    Playlist.PlaylistBuilder builder = playlistBuilder;
                    builder.description = playlist.description;
                    builder.source = playlist.source;
                    builder.image = playlist.image;
                    builder.tags = playlist.tags;
                    expandedPlaylist = builder
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }
        return expandedPlaylist;
    }

    /**
     * setStatus(SAVING) runs before the new store is assigned, so onDestroy, which skips the store
     * while SAVING, leaves this write unmarked. Success sends SAVED and returns; every other path
     * falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException from write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
