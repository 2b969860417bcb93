/*
 * Runs playlist load, expand and save requests one at a time on the worker thread, and reports
 * each outcome through local broadcasts. Each step's PlaylistStatus is kept in a volatile field
 * and also in shared preferences. A load reads a stored playlist through a PlaylistStore, rejects
 * it as STALE when its timestamp falls outside the allowed age, and otherwise keeps it in the
 * static currentPlaylist. An expand takes currentPlaylist, adds tracks from four string-array
 * resources through a PlaylistBuilder, replaces currentPlaylist with the result and can then save
 * it. Cancel intents are caught in onStartCommand, and static helpers read the persisted status
 * for other components.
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

public class Audioplayer_1610596314_1bcacbf9a4_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Common prefix of the request actions and broadcast actions; PREFS_NAME is also derived from
     * it, so changing it moves where the status is stored.
     */
    private static final String ACTION_PREFIX = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610596314_1bcacbf9a4.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * ACTION_PREFIX without its trailing dot, so the status is kept in a preferences file named
     * after the action namespace.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    /**
     * Status from the last setStatus call; the error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS, so it must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent runs on the worker; the same field holds the store used for loading and,
     * later, the one used for saving.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only ever set to true, in onStartCommand, so after one cancel every later load or expand in
     * this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance; load and expand replace it, and save and expand
     * read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1610596314_1bcacbf9a4_PlaylistManager() {
        super("Audioplayer_1610596314_1bcacbf9a4_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist; without this
     * extra, onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.class);
        intent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a stale, cancelled, failed or missing playlist, after setting the matching
     * status. Example: maxAge 86,400,000 ms and a timestamp 100,000,000 ms old gives age > maxAge,
     * so the result is STALE. A timestamp in the future gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistStore();

        if (loader == null) {
            return null;
        }

        PlaylistStatus errorStatus = null;

        try {
            Playlist playlist = null;
            // Taken before loading, so the age is measured from when the request started and not
            // from when loading ended.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If the store was cancelled or failed, no status is set here and the status stays
            // LOADING; onHandleIntent then checks for cancellation itself.
            if (!loader.isCancelled() && !loader.isFailed()) {
                long playlistAge = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (final FileNotFoundException fnfe) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(errorStatus);

        return null;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string does not name a constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expand runs.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast helper can rely on
        // broadcaster being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a write in progress is not cut short; a
        // pending or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelType = Playlist.PlaylistStore.CancelType.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Playlist playlist = null;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_FILENAME);
            // When the extra is absent the limit defaults to one day; 0 disables the check.
            final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // once a day
            // A null or empty filename sets ERROR_LOADING without touching the store; the error
            // broadcast then leaves out the filename extra when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked first, so a cancelled load sends ACTION_ERROR with
                // CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // get the playlist just loaded.
                        currentPlaylist = playlist;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local, so a setCurrentPlaylist call during the expand does not change
            // which playlist is built.
            final Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so the error broadcasts after building can still name the playlist.
            final String currentPlaylistId = playlistToExpand.id;
            // Missing resource ids default to 0, which is not a valid resource id, so
            // getStringArray would throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String savePlaylistFilename = intent.getStringExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean shouldSaveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            // The flag is checked only once, before building; a cancel that arrives during
            // building is detected afterwards through builder.isCancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand == null) {
                playlist = null;
            } else {
                final Resources res = getResources();
                if (res == null) {
                    playlist = null;
                } else {
                    // Id and name go to the constructor; description, source, tags and image are
                    // copied onto the builder before the tracks are added.
                    builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                    if (builder == null) {
                        playlist = null;
                    } else {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] types = res.getStringArray(trackTypesResId);
                        builder.description = playlistToExpand.description;
                        builder.source = playlistToExpand.source;
                        builder.tags = playlistToExpand.tags;
                        builder.image = playlistToExpand.image;
                        playlist = builder.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // Checked before the result, so a cancel during building is reported as
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist before currentPlaylist is
                // replaced and the expansion is broadcast.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // announce the expanded playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING, and then to SAVED or ERROR_SAVING.
                if (shouldSaveAfterExpanding) {
                    savePlaylist(playlist, savePlaylistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; a null playlist or a missing
            // filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String savePlaylistFilename = intent.getStringExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_FILENAME);
            // make another check and then call the playlist's save method
            savePlaylist(currentPlaylist, savePlaylistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelType = Playlist.PlaylistStore.CancelType.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any active builder.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends exactly one outcome: PLAYLIST_SAVED with the filename, or ACTION_ERROR with
     * ERROR_SAVING when the playlist is null, the filename is null or empty, or writing throws.
     * Replacing loader with a store built from the playlist, while the status is SAVING, keeps
     * onDestroy from cancelling the write.
     */
    private void savePlaylist(final Playlist playlist, final String savePlaylistFilename) {
        boolean saved = false;
        if (playlist != null && savePlaylistFilename != null && !"".equals(savePlaylistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, savePlaylistFilename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(savePlaylistFilename);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // invalid arguments or a failed save end up here
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFilename, null);
        }
    }

    /**
     * The field feeds this instance's broadcasts; the preference lets the static helpers read the
     * status from other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(final String pref, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS always carries the current status; the filename and playlist id extras are
     * added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
