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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time, in arrival order, on one worker
 * thread. CANCEL is handled as it arrives in onStartCommand. Status is also stored in
 * SharedPreferences so other components can read it without binding, and results go back as local
 * broadcasts.
 */
public class Audioplayer_1610593187_768b64e6a6_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_SAVED = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives this service instance, which IntentService stops once its queue is
     * empty. EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must put a playlist here
     * first.
     */
    private static Playlist currentPlaylist;

    /**
     * The status of the PlaylistManager; equivalently, the status of the playlist being worked on by the PlaylistManager.
     * "LOADING" means a load request is being handled by the IntentService on its worker thread. Same with "EXPANDING"
     * and "SAVING". "ERROR_<action>" indicates that the PlaylistManager failed in attempting the action; ditto
     * "CANCELLED_<action>".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Reads and writes playlist files */
    private volatile Playlist.PlaylistStore store;

    /** Builds an expanded playlist from the resource arrays named in the EXPAND request */
    private volatile Playlist.PlaylistBuilder builder;

    /** Whether this PlaylistManager has been cancelled */
    private volatile boolean cancelled;

    /** Object to broadcast asynchronous messages back to the UI */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1610593187_768b64e6a6_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audioplayer_1610593187_768b64e6a6_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // We'll use this to broadcast our messages back to the UI thread
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Create an Intent that causes the IntentService to load a locally saved playlist
     *
     * @param filename The filename from which to load the playlist
     * @return The Intent
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audioplayer_1610593187_768b64e6a6_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a locally saved playlist; returns null if it was not read, is stale or could not be loaded
     */
    private Playlist load(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // A new store replaces the field on every load, so onDestroy and onStartCommand cancel the
        // store of the request in progress.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before the header is read, so reading time does not count
                // toward the playlist's age.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);

                // If the store was cancelled or failed, we're done
                if (store.isCancelled() || store.isFailed())
                    return playlist;

                // Example: a header saved two hours ago gives 7,200,000 ms, under a one-day limit,
                // so the playlist is fresh. A header timestamp later than now gives a negative
                // age.
                long playlistAge = currentTime - store.timestamp;

                // If caller specified we need to check the playlist's age, and its age is less than zero or more than
                // max age allowed, it is stale, and we're done
                if ((maxAgeMilliseconds > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // FRESH is set only after the body is read without throwing.
                playlist = store.read(this);
                setStatus(PlaylistStatus.FRESH);

                // Playlist is now in memory; notify AudioService
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass. This keeps an absent file (NOT_FOUND) apart from an unreadable one
                // (ERROR_LOADING).
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Use this to query the status of the PlaylistManager w/o binding to the PlaylistManager
     *
     * @param context The context (usually an Activity) needed to obtain the SharedPreferences and hence the PlaylistManager's
     *                current status
     * @return The PlaylistManager's current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610593187_768b64e6a6.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Sets the playlist that EXPAND and SAVE work on, without a LOAD request.
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to a local file, broadcasting the outcome
     */
    private void save(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on invalid input and when the write throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves onDestroy and the broadcasts. The stored copy serves readStatus in
        // other components.
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {

            // We're only going to write into our SharedPreferences; get an editor object
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread. A
                // receiver of the broadcast that follows a setStatus call sees the new status
                // through readStatus.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status shows which action failed or was cancelled, so setStatus must run before
        // broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers can test for them with hasExtra.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Reads the stored status, so the answer reflects the last setStatus even when the service
        // is not running.
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onDestroy() {
        // Cancel anything this PlaylistManager is doing that can be cancelled; disregard if SAVING, in which case we'll
        // let it finish
        if ((status != PlaylistStatus.SAVING) && (store != null)) {
            if (store.isRunning() || store.isPending()) {
                // Only a store still reading or writing is marked; a finished store keeps its
                // outcome.
                store.cancelType = Playlist.PlaylistStore.CancelType.CANCELLED;
            }
        }

        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // We can be started with an Intent we don't care about; just ignore if so
        if (intent == null) {
            return;
        }

        // Actions other than the four known ones are ignored.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so an invalid request also passes
            // through LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is one day. newLoadIntent always sends 0, which skips
            // the age check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // Client must provide non-null, non-empty filename to load
            if ((filename != null) && !"".equals(filename)) {
                Playlist playlist = load(filename, maxAgeMillis);

                // If we've already been cancelled, notify the caller via a broadcast of this; ditto if we're cancelled
                // during or after the load
                if (cancelled || ((store != null) && store.isCancelled())
                              || ((builder != null) && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {

                            // Broadcast message back to caller saying our load succeeded
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // get this playlist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    } else {
                        // Load failed; make sure to tell caller so it knows not to wait around for playlist to show up
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Ask for playlist in memory; if we can't get it because one isn't loaded in memory, then we fail with an
            // error during EXPANDING
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                // The id is captured first so the cancel and failure broadcasts below can name the
                // playlist.
                String stubId = playlist.id;

                // Initialize from Intent extras (having no resource IDs for stuff we need is an application error)
                int urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Optional filename; if non-empty and boolean is true, we will save the expanded playlist to local storage
                // with this filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename extra gives null, which passes this test; save then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // If we've already been cancelled, notify the caller via a broadcast of this; ditto if we're cancelled
                // during or after the expansion
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (builder != null) {
                            String[] urls = res.getStringArray(urlsResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Use same metadata as original (skeleton) playlist
                            builder.description = playlist.description;
                            builder.image = playlist.image;
                            builder.tags = playlist.tags;
                            builder.source = playlist.source;
                            expandedPlaylist = builder.addTracks(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If we made it here, we've at least finished the expansion process - whether it succeeded or not, we
                // need to notify the UI that this is finished
                if ((builder != null) && builder.isCancelled()) {   // PlaylistManager cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, stubId);
                } else if (expandedPlaylist != null) {
                    // Expansion succeeded
                    setStatus(PlaylistStatus.EXPANDED);

                    // Tell AudioService about the expanded playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {

                        // Broadcast message back to caller saying our expansion succeeded
                        Intent expansionIntent = new Intent();
                        expansionIntent.setAction(BROADCAST_EXPANDED);
                        expansionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stub with the expanded playlist before the broadcast, so
                        // receivers read the expanded one.
                        currentPlaylist = expandedPlaylist;
                        expansionIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expansionIntent);
                    }

                    // After broadcasting, if we are supposed to save the expanded playlist, force save to local storage
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast. Status then moves on to SAVING and
                        // then SAVED or ERROR_SAVING, with a broadcast of its own.
                        save(expandedPlaylist, filename);
                    }
                } else {
                    // Expansion failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, stubId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist in memory; save() reports an error if there is none
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            save(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Intercepts CANCEL requests as they arrive; onHandleIntent would only see them after the work queued before them
     * had finished. On CANCEL we
     *   1) Mark this PlaylistManager as cancelled and cancel the store and the builder
     *   2) Call stopSelf
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // onHandleIntent reads this flag when it decides how to report a LOAD or EXPAND.
                cancelled = true;
                if (store != null) {
                    store.cancelType = Playlist.PlaylistStore.CancelType.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // IntentService quits its worker looper in onDestroy, so queued requests that have
                // not started are dropped.
                stopSelf();
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
