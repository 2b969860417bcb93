/*
 * Runs each of four player activities under Robolectric against a local HTTP server that serves a
 * 2048-byte track at one path and a 404 at another, then checks what the player shows, plays,
 * downloads and reports. Every test goes through start(), which binds the audio cache, starts the
 * activity through the shared AndroidSystem and runs the services it started. Most tests first
 * write a saved playlist holding both URLs. They then act through the track list: a tap plays, and
 * a long-press opens a dialog whose item 0 downloads and item 1 shows info. After each action they
 * run started services again, and they poll with await where the result arrives later on the main
 * looper.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The players' jobs from their start, parameterised over the four players: the playlist shown,
 * playback, downloads and track info. The audio is served on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * Each row holds one player class, and {0} names every run after that class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[][] {
            {Audioplayer_1610593187_768b64e6a6.class},
            {Audioplayer_1610596314_1bcacbf9a4.class},
            {Audioplayer_1610596891_5414e3037e.class},
            {Audioplayer_1610597453_fbf2d1532e.class}});
    }

    /**
     * The activity class this run builds; its simple name also names the playlist file that the
     * player saves and reads.
     */
    private final Class<? extends AbstractAudioplayer> type;
    /**
     * Shared by every helper for starting activities and running the services they start;
     * stopServer destroys it after each test.
     */
    private final AndroidSystem system = new AndroidSystem();
    private HttpServer server;
    private String trackUrl;
    private String missingUrl;
    /**
     * Set by start(), so the view helpers and audioCache reads must come after it.
     */
    private AbstractAudioplayer player;

    public AudioplayerTest(Class<? extends AbstractAudioplayer> type) {
        this.type = type;
    }

    @Before
    public void serveAudio() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build both URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            // Zero bytes, sent with an exact length; the download test checks that the cached file
            // is exactly 2048 bytes.
            byte[] audio = new byte[2048];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends no body, and the 404 status is what the failed-download toast
            // must contain.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        trackUrl = base + "/track.mp3";
        missingUrl = base + "/missing.mp3";
    }

    @After
    public void stopServer() {
        system.destroy();
        // stop(0) closes the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    private ActivityController<? extends AbstractAudioplayer> start() throws Exception {
        // The order is: bind the cache, start the activity, keep its instance in player, and only
        // then run the services it started.
        system.bindAudioCache();
        ActivityController<? extends AbstractAudioplayer> controller = system.start(type);
        player = controller.get();
        system.runStartedServices();
        return controller;
    }

    /** Starts the player on a saved playlist of the served track and the missing one. */
    private ActivityController<? extends AbstractAudioplayer> startWithSavedPlaylist() throws Exception {
        // Row 0 is the served track and row 1 is the missing one; chooseAction and tapFirstTrack
        // address them by these positions.
        Playlist playlist = new Playlist.PlaylistBuilder("saved", "Saved").addTracks(
            new String[] {trackUrl, missingUrl}, new String[] {"Saved 1", "Saved 2"},
            new String[] {"About 1", "About 2"}, new String[] {"audio", "audio"}).build();
        // The file name is the same one the first-start test expects the player to create, so each
        // player class finds its own saved list.
        new Playlist.PlaylistStore(playlist).write(RuntimeEnvironment.getApplication(), type.getSimpleName() + ".playlist");
        return start();
    }

    private List<String> shownTitles() {
        RecyclerView trackList = player.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        // Only child views that have been laid out are read, and each row is cast to a TextView.
        for (int i = 0; i < trackList.getChildCount(); i++) {
            titles.add(((TextView) trackList.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a track and picks "Download" (0) or "Track info" (1). */
    private void chooseAction(int track, int action) throws Exception {
        RecyclerView trackList = player.findViewById(R.id.track_list);
        trackList.getChildAt(track).performLongClick();
        // The long-press opens an alert dialog, and the item is picked by its index in that latest
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        // Runs the services the choice started, such as the download, before the test checks
        // anything.
        system.runStartedServices();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about 5 s; idling the main looper on each try delivers
        // results posted to it. The final assert fails on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for dialog 2 and returns its text. */
    private String awaitTrackInfo() throws InterruptedException {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded; this waits past any
            // progress dialog until the info dialog shows.
            return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Taps the first track, with each of the sources playable, and returns what AudioService plays. */
    private String tapFirstTrack(String... playable) throws Exception {
        for (String source : playable) {
            // ShadowMediaPlayer prepares only sources registered this way; each gets a duration of
            // 1000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ((RecyclerView) player.findViewById(R.id.track_list)).getChildAt(0).performClick();
        system.runStartedServices();
        // Reads, through the shadow, the data source last set on AudioService's player field.
        return shadowOf(system.service(AudioService.class).player).getDataSource().toString();
    }

    @Test
    public void firstStartShowsTheAppTracksAndSavesThem() throws Exception {
        start();
        String[] titles = player.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(Arrays.asList(titles), shownTitles());
        assertTrue(player.getFileStreamPath(type.getSimpleName() + ".playlist").exists());
        // The first permission the player requested must be write access to external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void laterStartShowsTheSavedPlaylist() throws Exception {
        startWithSavedPlaylist();
        assertEquals(Arrays.asList("Saved 1", "Saved 2"), shownTitles());
        // A saved playlist means no EXPAND action is run; the action name is the manager prefix
        // followed by "action.EXPAND".
        assertFalse(system.ran(player.getManagerPrefix() + "action.EXPAND"));
    }

    @Test
    public void tapPlaysTheUrlThenTheDownloadedFile() throws Exception {
        startWithSavedPlaylist();
        // Before any download, tapping the track plays its URL.
        assertEquals(DataSource.toDataSource(trackUrl).toString(), tapFirstTrack(trackUrl));

        chooseAction(0, 0);
        // After row 0 is downloaded, the same tap must play the cached file at this path.
        String path = player.audioCache.getItemPath(trackUrl);
        assertEquals(DataSource.toDataSource(path).toString(), tapFirstTrack(path));
    }

    @Test
    public void playerBackInFrontPlaysItsDownloadedFile() throws Exception {
        ActivityController<? extends AbstractAudioplayer> first = startWithSavedPlaylist();
        chooseAction(0, 0);
        String path = player.audioCache.getItemPath(trackUrl);

        first.pause().stop();
        // The other player is one of two fixed classes, chosen so that it is never the class under
        // test.
        Class<? extends AbstractAudioplayer> other = type == Audioplayer_1610593187_768b64e6a6.class
            ? Audioplayer_1610596314_1bcacbf9a4.class : Audioplayer_1610593187_768b64e6a6.class;
        system.start(other);
        system.runStartedServices();
        first.restart().resume();
        system.runStartedServices();

        // Both the URL and the path are playable, so the assert shows that the player, back in
        // front, still picks its downloaded file.
        assertEquals(DataSource.toDataSource(path).toString(), tapFirstTrack(trackUrl, path));
    }

    @Test
    public void downloadTellsTheUserItIsDoneOrWhyNot() throws Exception {
        startWithSavedPlaylist();
        chooseAction(0, 0);
        assertEquals(player.getString(R.string.track_downloaded, "Saved 1"), ShadowToast.getTextOfLatestToast());
        assertEquals(2048, new File(player.audioCache.getItemPath(trackUrl)).length());

        chooseAction(1, 0);
        String toast = ShadowToast.getTextOfLatestToast();
        // Formatting the message with an empty reason gives the text that comes before the reason;
        // the rest of the toast must carry the 404.
        assertTrue(toast, toast.startsWith(player.getString(R.string.track_not_downloaded, "Saved 2", "")));
        assertTrue(toast, toast.contains("404"));
    }

    @Test
    public void infoOfADownloadedTrackShowsItsTags() throws Exception {
        startWithSavedPlaylist();
        chooseAction(0, 0);
        String path = player.audioCache.getItemPath(trackUrl);
        // Tags are registered against the cached path, so the info dialog can only show them if it
        // reads the downloaded file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
        chooseAction(0, 1);
        String info = awaitTrackInfo();
        assertTrue(info, info.contains("Saved 1") && info.contains("Sample Artist") && info.contains("Sample Album"));
    }

    @Test
    public void infoOfATrackNotDownloadedShowsTitleAndUrlOnly() throws Exception {
        startWithSavedPlaylist();
        chooseAction(1, 1);
        String info = awaitTrackInfo();
        // 5414e3037e shows the track's description where the others show its URL.
        assertTrue(info, info.contains("Saved 2") && info.contains("Artist: \n"));
        // One of these two must appear: the URL of the missing track or its description.
        assertTrue(info, info.contains(missingUrl) || info.contains("About 2"));
    }

    @Test
    public void infoThatCannotBeReadShowsAToast() throws Exception {
        startWithSavedPlaylist();
        chooseAction(0, 0);
        String path = player.audioCache.getItemPath(trackUrl);
        // Makes the metadata retriever throw for the downloaded file, so asking for info must end
        // in the toast and not a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        chooseAction(0, 1);
        // Polled, because the toast appears only after later looper work.
        await(() -> player.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
