package com.zenbera.djdangdutrhomairamaofflineremix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The work the four player screens share: shows the playlist that the player's own playlist manager
 * loads (or, on the first start, builds from the app's track arrays and saves) in a grid, plays a
 * tapped track through {@link AudioService}, and on a long press downloads a track through the bound
 * {@link AudioCacheService} or shows its info. Each player keeps its own fields, helper classes and
 * manager calls.
 */
public abstract class AbstractAudioplayer extends Activity {

    /** The track's info, built from the player's info fields. */
    static final int DIALOG_TRACK_INFO = 2;
    /** Shown while the track's info is read. */
    static final int DIALOG_READING_TRACK_INFO = 3;

    private static final int COLUMNS = 2;

    AudioCacheService audioCache;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /** The track whose info is being read; a result for any other is not shown. */
    private AudioItem trackInfoRequest;
    private String trackInfoMessage;

    abstract Class<?> getPlaylistManager();

    abstract String getManagerPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Downloader.DownloadListener createDownloadListener(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    /** Shows the info of a track that is not downloaded. */
    abstract Runnable createNoTrackInfoRunnable(AudioItem item);

    abstract Runnable createTrackInfoErrorRunnable();

    /** The message the download listener kept from a failed or cancelled download. */
    abstract String getDownloadError();

    abstract boolean isTrackInfoShown();

    /** The info dialog's text, built from the player's info fields. */
    abstract String getTrackInfoText();

    /** The private file the player's playlist is saved in. */
    final String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    /** The player's index of downloaded tracks in the audio cache. */
    final String getCacheFilename() {
        return getClass().getSimpleName() + ".cache";
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = getManagerPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(getCurrentPlaylist());
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "ERROR").equals(action)) {
                Toast.makeText(AbstractAudioplayer.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            audioCache.setCurrentFile(getCacheFilename());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        trackList.setAdapter(adapter);

        String prefix = getManagerPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        startService(createLoadIntent(getPlaylistFilename()));

        // Downloads are written to the device's music folder; a refusal ends in their failure toast.
        String storage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, storage) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {storage}, 0);
        }
    }

    /** The players share one audio cache: the one in front makes its own index current. */
    @Override
    protected void onResume() {
        super.onResume();
        if (audioCache != null) audioCache.setCurrentFile(getCacheFilename());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /**
     * First start: hands the manager a playlist with no tracks yet and has it add the app's tracks
     * and save the result.
     */
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist.PlaylistBuilder(
            getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
        String extra = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.";
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getPlaylistManager());
        intent.putExtra(extra + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(extra + "FILENAME", getPlaylistFilename());
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** The downloaded file of the track, or null when the cache does not have it. */
    private String getDownloadedPath(AudioItem item) {
        if (audioCache == null || !audioCache.isItemCached(item.url)) return null;
        return audioCache.getItemPath(item.url);
    }

    final void playTrack(AudioItem item) {
        AudioService.play(this, item, getDownloadedPath(item));
    }

    final void downloadTrack(AudioItem item) {
        new Downloader(this, audioCache, item.url, createDownloadListener(item));
    }

    /**
     * Tells the user the track is downloaded, or why it was not.
     */
    final void onDownloadResult(AudioItem item, DownloadResult result) {
        String message = result.path != null
            ? getString(R.string.track_downloaded, item.title)
            : getString(R.string.track_not_downloaded, item.title, getDownloadError());
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the downloaded file's tags off the main thread while dialog 3 shows, then runs the
     * player's track-info callback, its no-info runnable when the track is not downloaded, or its
     * error runnable when the file cannot be read.
     */
    final void requestTrackInfo(final AudioItem item) {
        trackInfoRequest = item;
        showDialog(DIALOG_READING_TRACK_INFO);
        final String path = getDownloadedPath(item);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final Runnable result = readTrackInfo(item, path);
            runOnUiThread(() -> {
                if (trackInfoRequest == item) result.run();
            });
        });
    }

    private Runnable readTrackInfo(AudioItem item, String path) {
        if (path == null) return createNoTrackInfoRunnable(item);
        try {
            final TrackInfo trackInfo = TrackInfo.read(path);
            final TrackInfoCallback callback = createTrackInfoCallback(item);
            return () -> callback.onTrackInfo(trackInfo);
        } catch (RuntimeException e) {
            return createTrackInfoErrorRunnable();
        }
    }

    /** Ends the pending info request, so a late result of it is not shown. */
    final void endTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /** Fixes the info dialog's text from the fields just set. */
    final void composeTrackInfo() {
        trackInfoMessage = getTrackInfoText();
    }

    /** Drops the previous info dialog, so showDialog(2) builds it anew. */
    final void dropTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == DIALOG_TRACK_INFO && isTrackInfoShown()) {
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage(trackInfoMessage)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        return super.onCreateDialog(id);
    }

    private void showTrackActions(final AudioItem item) {
        new AlertDialog.Builder(this)
            .setTitle(item.title)
            .setItems(R.array.track_actions, (dialog, which) -> {
                if (which == 0) downloadTrack(item);
                else requestTrackInfo(item);
            })
            .show();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

        final class TrackHolder extends RecyclerView.ViewHolder {
            final TextView title;

            TrackHolder(View view) {
                super(view);
                title = view.findViewById(R.id.track_title);
            }
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.itemView.setOnClickListener(view -> playTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackActions(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
