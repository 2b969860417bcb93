/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist, expanding the
 * current playlist with tracks from string-array resources, and writing a playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * status helpers can read progress from any context. Results go back as local broadcasts whose
 * extras carry the filename, the playlist id or the status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which an expand or save request then reads. Cancel requests
 * are acted on in onStartCommand and flag the running loader or builder.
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

import com.zenbera.djdangdutrhomairamaofflineremix.Playlist.PlaylistBuilder;
import com.zenbera.djdangdutrhomairamaofflineremix.Playlist.PlaylistStore;
import com.zenbera.djdangdutrhomairamaofflineremix.Playlist.PlaylistStore.CancelType;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610592367_a1f5e6a8c4_PlaylistManager extends IntentService {

    /**
     * Each of the four actions starts with the text getPrefix returns; onHandleIntent picks its
     * branch by comparing the intent action against them.
     */
    private static final String ACTION_LOAD = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610592367_a1f5e6a8c4" + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610592367_a1f5e6a8c4" + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610592367_a1f5e6a8c4" + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610592367_a1f5e6a8c4" + ".PlaylistManager.action.CANCEL";
    private static final String EXTRA_IN_PREFIX = "com.zenbera.djdangdutrhomairamaofflineremix" + ".PlaylistManager.extra" + ".";
    /**
     * Request extras and broadcast extras share one prefix, so EXTRA_FILENAME is the same key in
     * both directions.
     */
    private static final String EXTRA_OUT_PREFIX = EXTRA_IN_PREFIX;

    /**
     * Broadcast actions also start with the getPrefix text, followed by broadcast. and the event
     * name.
     */
    private static final String BROADCAST_PREFIX = "com.zenbera.djdangdutrhomairamaofflineremix" + ".Audioplayer_1610592367_a1f5e6a8c4.PlaylistManager.broadcast" + ".";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_OUT_PREFIX + "FILENAME";
    /**
     * Only loads read this; a missing extra means DEFAULT_MAX_AGE, and zero or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_IN_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_IN_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_IN_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_IN_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_IN_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_IN_PREFIX + "SAVE_AFTER_" + "EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_OUT_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_OUT_PREFIX + "PLAYLIST_ID";

    private static final String PREFS_NAME = "com.zenbera.djdangdutrhomairamaofflineremix" + ".Audioplayer_1610592367_a1f5e6a8c4" + ".PlaylistManager";
    /**
     * Key of the single stored status entry; its value is a PlaylistStatus name.
     */
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";

    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;  // 24 hours

    /**
     * Static, so it outlives one service instance; set when a load or expand succeeds and read by
     * expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is never cleared, so a later load or expand handled by the same instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reading store during a load and the writing store during a save; onDestroy and
     * cancel requests reach it through this field.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1610592367_a1f5e6a8c4_PlaylistManager() {
        super("Audioplayer_1610592367_a1f5e6a8c4_PlaylistManager");
    }

    /**
     * A max age of zero turns off the staleness check in loadPlaylist, so a stored playlist that
     * loads is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610592367_a1f5e6a8c4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * These helpers read the stored status rather than the field, so an activity can ask without
     * binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing was stored yet. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_PLAYLIST_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * This text is the common start of the action names and the broadcast names, but not of the
     * extra keys.
     */
    public static String getPrefix() {
        return "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610592367_a1f5e6a8c4" + ".PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast method sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is writing is left alone, so destroying the service does not flag a save in
        // progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.cancelType = CancelType.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so a cancel reaches a load or expand already running on the worker
     * thread instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelType = CancelType.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before any broadcast because broadcastError copies the current
                // status into its extras.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over any result, so a playlist read just before
                    // the cancel is dropped and not broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        broadcastPlaylistLoaded(filename, loaded);
                    } else {
                        // Reached with STALE, NOT_FOUND or ERROR_LOADING, or with LOADING still
                        // set when the store reported a failure; the status extra tells these
                        // apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Make sure we have a loaded playlist before trying to expand it.
                Playlist playlist = getCurrentPlaylist();
                String playlistId;
                // Expanding needs a playlist from an earlier load or expand, or one set through
                // setCurrentPlaylist.
                if (playlist == null) {
                    playlistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // We have a loaded playlist, so let's expand it.

                    // Get the arguments.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra to be true and a filename that is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !("".equals(filename));

                    // A cancel that arrived before expanding starts returns at once, before any
                    // builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Everything OK so far. Let's get an instance of Resources to expand the loaded playlist.
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // We have an instance allowing us to look up resources. Let's try to expand the playlist.
                            expander = new PlaylistBuilder(playlist.id, playlist.name);
                            // The builder is kept in the expander field while it runs, so a cancel
                            // from onStartCommand or onDestroy can reach it mid-build.
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy some values to make a true clone of the imported playlist before expanding it.
                                // The playlist ID is already copied in the PlaylistBuilder constructor above.
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.tags = playlist.tags;
                                expander.image = playlist.image;

                                // Let's do the actual expanding.
                                playlist = expander //
                                        .addTracks(files, titles, descriptions, trackTypes) //
                                        .build();

                            } else {
                                // Should never reach this point.
                                playlist = null;
                            }
                        } else {
                            // Should never reach this point.
                            playlist = null;
                        }
                    } else {
                        // Should never reach this point, the playlist was checked above.
                        playlist = null;
                    }

                    // Checked after building because a cancel can arrive while addTracks runs; a
                    // cancelled build is never broadcast or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Order: the audio service is told first, then
                            // broadcastPlaylistExpanded replaces currentPlaylist, then the
                            // optional save writes the new playlist.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify the Service that the playlist has been expanded.
                            AudioService.onPlaylistExpanded(playlist);
                            // Broadcast that playlist has been expanded.
                            broadcastPlaylistExpanded(playlist);

                            if (saveAfterExpanding) {
                                // Saving broadcasts an intent when done.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with no playlist, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when it loads and is fresh. Otherwise it returns null with status
     * NOT_FOUND, ERROR_LOADING or STALE, or with LOADING still set after a cancelled or failed
     * load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();    // Get the current system time.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading was cancelled or failed.
                } else {
                    long difference = now - loader.timestamp;
                    // A timestamp in the future also counts as stale. Example: maxAge 86400000 and
                    // a playlist stamped 90000000 ms before now give a difference of 90000000,
                    // which is more than maxAge, so the status is STALE.
                    if (maxAge > 0L && (difference < 0L || difference > maxAge)) {
                        // The playlist exists but is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // We loaded the playlist.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify the Service that the playlist has been loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is its subclass; it maps a missing file to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null filename and an empty filename all end as ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so while the status is SAVING, onDestroy leaves this
            // store alone.
            loader = new PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored value in step: the field feeds broadcast extras, and the
     * stored value feeds the static getters.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_PLAYLIST_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        // Save the status of the playlist file in application preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * A null filename or playlist id is left out of the extras; receivers learn the kind of
     * failure from the status extra.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * currentPlaylist is set just before the broadcast is sent, so a receiver that asks for it
     * gets the new playlist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Unlike the error broadcast, this one carries no status extra.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

}
