/*
 * Builds each playlist manager IntentService with Robolectric, feeds it intents through
 * onStartCommand, runs its worker looper and records the local broadcasts it sends. Each test
 * compares those broadcasts, in order, with the expected names and carried statuses, and reads the
 * manager's status and its static current playlist through the row's functions. The current
 * playlist is static and so shared across tests, which is why setUp and tearDown both clear it.
 * The tests cover a round trip of expanding from the app's arrays, saving and loading; load
 * failures; failures with no playlist or filename; and CANCEL reaching queued work.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Drives each of the five playlist managers with its own intents and reads its local broadcasts
 * back. The managers name their prefix and static calls differently, so each row says which.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys use one fixed prefix for every manager, unlike action and broadcast names, which
     * use the manager's own prefix.
     */
    private static final String EXTRA = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.";
    /**
     * Only broadcasts with these suffixes are registered, so any other broadcast a manager sends
     * is never recorded.
     */
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return asList(
                row("a1f5e6a8c4", Audioplayer_1610592367_a1f5e6a8c4_PlaylistManager.class,
                        Audioplayer_1610592367_a1f5e6a8c4_PlaylistManager::getPrefix,
                        Audioplayer_1610592367_a1f5e6a8c4_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1610592367_a1f5e6a8c4_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1610592367_a1f5e6a8c4_PlaylistManager::getStatus),
                row("768b64e6a6", Audioplayer_1610593187_768b64e6a6_PlaylistManager.class,
                        Audioplayer_1610593187_768b64e6a6_PlaylistManager::getActionPrefix,
                        Audioplayer_1610593187_768b64e6a6_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1610593187_768b64e6a6_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1610593187_768b64e6a6_PlaylistManager::readStatus),
                row("1bcacbf9a4", Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.class,
                        Audioplayer_1610596314_1bcacbf9a4_PlaylistManager::getActionPrefix,
                        Audioplayer_1610596314_1bcacbf9a4_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1610596314_1bcacbf9a4_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1610596314_1bcacbf9a4_PlaylistManager::readStatus),
                row("5414e3037e", Audioplayer_1610596891_5414e3037e_PlaylistManager.class,
                        Audioplayer_1610596891_5414e3037e_PlaylistManager::getPackagePrefix,
                        Audioplayer_1610596891_5414e3037e_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1610596891_5414e3037e_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1610596891_5414e3037e_PlaylistManager::readStatus),
                row("fbf2d1532e", Audioplayer_1610597453_fbf2d1532e_PlaylistManager.class,
                        Audioplayer_1610597453_fbf2d1532e_PlaylistManager::getActionPrefix,
                        Audioplayer_1610597453_fbf2d1532e_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1610597453_fbf2d1532e_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1610597453_fbf2d1532e_PlaylistManager::readStatus));
    }

    /**
     * The array order must match the constructor's parameters; name is used only to label the run.
     */
    private static Object[] row(String name, Class<? extends IntentService> type, Supplier<String> prefix,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
        return new Object[] {name, type, prefix, setCurrent, current, status};
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Function<ContextWrapper, PlaylistStatus> status;

    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "PLAYLIST_NOT_LOADED:STALE": the broadcast's name and the status it carries, if any.
            String name = intent.getAction().substring((prefix + "broadcast.").length());
            // The STATUS extra is read under the shared extra prefix; a broadcast without it is
            // recorded by name alone.
            String carried = intent.getStringExtra(EXTRA + "STATUS");
            received.add(carried == null ? name : name + ":" + carried);
        }
    };
    private Application app;
    private IntentService service;
    private Looper worker;
    private int startId;

    public PlaylistManagerTest(String name, Class<? extends IntentService> type, Supplier<String> prefix,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
        this.type = type;
        // The prefix is read once, when the test is constructed, and is then used for every action
        // and broadcast name.
        this.prefix = prefix.get();
        this.setCurrent = setCurrent;
        this.current = current;
        this.status = status;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : BROADCASTS) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        // Broadcasts that carry the default category still match, because every category on an
        // intent must be present in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Clears the static current playlist so that one test's playlist cannot leak into the
        // next.
        setCurrent.accept(null);
        service = Robolectric.buildService(type).create().get();
        // Reflection fetches IntentService's private worker looper, so tests can pause it and run
        // its queued intents when they choose.
        worker = ReflectionHelpers.getField(service, "mServiceLooper");
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        setCurrent.accept(null);
    }

    @Test
    public void expandsFromTheAppArraysSavesLoadsBackAndSavesAgain() throws Exception {
        setCurrent.accept(skeleton());
        // With SAVE_AFTER_EXPANDING set, EXPAND sends EXPANDED and then SAVED, and the status ends
        // at SAVED.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand("playlist.json")));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        // The manager's current playlist and AudioService's static playlist must be the very same
        // object.
        assertSame(current.get(), AudioService.playlist);

        setCurrent.accept(null);
        // Loading a file written moments ago is within the default age limit, so the status is
        // FRESH.
        assertEquals(singletonList("PLAYLIST_LOADED"), send(load("playlist.json")));
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        Playlist loaded = current.get();
        assertSame(loaded, AudioService.playlist);
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        // Expected text: the skeleton's header line, then one line per array entry made of file,
        // title, description and type at the same index.
        StringBuilder expected = new StringBuilder("sample|Sample Playlist|Remixes|http://audio.example.com/|cover.png|sample");
        for (int i = 0; i < files.length; i++) {
            expected.append('\n').append(String.join("|", files[i], titles[i], descriptions[i], types[i]));
        }
        assertEquals(expected.toString(), describe(loaded));

        // Saving under another name and loading that copy must give the same text, so every field
        // survives a round trip.
        assertEquals(singletonList("PLAYLIST_SAVED"), send(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json")));
        setCurrent.accept(null);
        assertEquals(singletonList("PLAYLIST_LOADED"), send(load("copy.json")));
        assertEquals(expected.toString(), describe(current.get()));
    }

    @Test
    public void loadReportsStaleNotFoundUnreadableAndNoFilename() throws Exception {
        // Saved two days ago: stale under the default limit of one day, accepted with no limit.
        setCurrent.accept(skeleton());
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        File old = new File(app.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
        // Backdates only the saved "timestamp" field, by 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Files.write(old.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        setCurrent.accept(null);
        assertEquals(singletonList("PLAYLIST_NOT_LOADED:STALE"), send(load("old.json")));
        // A stale load leaves the current playlist unset.
        assertNull(current.get());
        // The age limit is passed as a long extra; 0 lets the same file load.
        assertEquals(singletonList("PLAYLIST_LOADED"), send(load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));

        assertEquals(singletonList("PLAYLIST_NOT_LOADED:NOT_FOUND"), send(load("missing.json")));

        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        // Text that is not JSON loads as ERROR_LOADING, with the NOT_LOADED broadcast.
        assertEquals(singletonList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), send(load("bad.json")));

        // An empty filename is reported as ERROR rather than NOT_LOADED, and the status is left at
        // ERROR_LOADING.
        assertEquals(singletonList("ERROR:ERROR_LOADING"), send(load("")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
    }

    @Test
    public void expandAndSaveFailWithoutPlaylistOrFilename() {
        // With no current playlist, both EXPAND and SAVE fail with ERROR.
        assertEquals(singletonList("ERROR:ERROR_EXPANDING"), send(expand("playlist.json")));
        assertEquals(singletonList("ERROR:ERROR_SAVING"), send(intent("SAVE").putExtra(EXTRA + "FILENAME", "playlist.json")));

        setCurrent.accept(skeleton());
        // A playlist but no filename still makes SAVE fail.
        assertEquals(singletonList("ERROR:ERROR_SAVING"), send(intent("SAVE")));
        // No filename still asks for the save, which fails; an empty one turns saving off.
        assertEquals(asList("PLAYLIST_EXPANDED", "ERROR:ERROR_SAVING"), send(expand(null)));
        assertEquals(singletonList("PLAYLIST_EXPANDED"), send(expand("")));
        assertEquals(PlaylistStatus.EXPANDED, status.apply(app));
        // No save in this test succeeded, so the app's files directory stays empty.
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void cancelTurnsQueuedWorkIntoCancelled() {
        Playlist skeleton = skeleton();
        setCurrent.accept(skeleton);
        // Writes the file first, so the queued LOAD has something to read.
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", "playlist.json"));
        received.clear();

        // CANCEL arrives on the main thread while a LOAD and an EXPAND wait for the worker.
        shadowOf(worker).pause();
        service.onStartCommand(load("playlist.json"), 0, ++startId);
        service.onStartCommand(expand("playlist.json"), 0, ++startId);
        service.onStartCommand(intent("CANCEL"), 0, ++startId);
        shadowOf(worker).unPause();
        idle();

        // Both queued intents turn into their CANCELLED errors in queue order, and CANCEL itself
        // sends none of the registered broadcasts.
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), received);
        // The status shows the last cancelled step, the expand.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
        // The file was there to load, but a cancelled load publishes nothing.
        assertSame(skeleton, current.get());
    }

    /**
     * A header-only playlist, built with no addTracks call; EXPAND fills its tracks from the four
     * arrays.
     */
    private static Playlist skeleton() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("sample", "Sample Playlist");
        builder.description = "Remixes";
        builder.source = "http://audio.example.com/";
        builder.image = "cover.png";
        builder.tags = "sample";
        return builder.build();
    }

    /**
     * One '|'-joined line for the header, then one per track, so whole playlists can be compared
     * as text.
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.name, playlist.description,
                playlist.source, playlist.image, playlist.tags));
        for (AudioItem track : playlist.tracks) {
            text.append('\n').append(String.join("|", track.url, track.title, track.description, track.type));
        }
        return text.toString();
    }

    private Intent intent(String action) {
        // An explicit intent to the service class, with the action made of the prefix, "action."
        // and the given name.
        return new Intent(prefix + "action." + action, null, app, type);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Passes the four array resource ids and asks for a save after expanding; callers pass a
        // filename that may be null or empty.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the service with the intent as Android does and returns the broadcasts it sent. */
    private List<String> send(Intent intent) {
        // Cleared first so the result holds only this intent's broadcasts; a copy is returned
        // because received is reused.
        received.clear();
        // startId goes up on each call, as it does when Android starts a service.
        service.onStartCommand(intent, 0, ++startId);
        idle();
        return new ArrayList<>(received);
    }

    private void idle() {
        // The worker runs the intent first, and the main looper then delivers the local broadcasts
        // posted to it.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
