/*
 * Tests AudioCacheService end to end under Robolectric, with audio served by an HTTP server on the
 * loopback address. The server sends the first half of each .mp3 and then waits on a latch, so a
 * test can see progress, cancel or switch index while a download is still open. setUp registers
 * one receiver that collects the result broadcasts into a list and builds and binds the service.
 * runNext starts whatever service the code under test queued, and await idles the main looper
 * until a matching broadcast arrives and removes it. tearDown undoes all of this and clears the
 * service's static index maps, so tests don't share state.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as a bound client does, running each service it starts as Android
 * would; audio comes from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's own actions; a test appends a name such as SAVE_CACHE to start the
     * service directly.
     */
    private static final String ACTION = "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.action.";
    /**
     * 20000 bytes, so HALF is 10000: the server sends 10000 bytes, pauses, then sends the other
     * 10000.
     */
    private static final byte[] AUDIO = new byte[20000];
    private static final int HALF = AUDIO.length / 2;
    /** Index names the tests use; the service holds their maps in a static map. */
    private static final String[] INDEXES =
        {"saved", "first", "second", "other", "current", "earlier", "later", "missing", "gone"};

    static {
        // Each byte is its index cast to byte, so values wrap every 256 and a chunk written at the
        // wrong offset fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    }

    /**
     * Filled by the receiver on the main looper; await takes matches out, so each await sees a
     * broadcast that was not already consumed.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One controller per service class name, so a second start reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /** The audio handler sends half the file, then waits for this before sending the rest. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; the real one is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // FileDownloader's result intents carry CATEGORY_DEFAULT, and an intent only matches a
        // filter that lists all of its categories, so without this the downloader's broadcasts
        // would not arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {AudioCacheService.DOWNLOADED_BROADCAST,
            AudioCacheService.ALREADY_IN_CACHE_BROADCAST, AudioCacheService.DELETED_BROADCAST,
            AudioCacheService.SAVED_BROADCAST, AudioCacheService.LOADED_BROADCAST,
            AudioCacheService.ERROR_BROADCAST, FileDownloader.PROGRESS_BROADCAST,
            FileDownloader.CANCELLED_BROADCAST, FileDownloader.ERROR_BROADCAST,
            AudioCacheLoader.FILE_NOT_FOUND_BROADCAST}) {
            filter.addAction(action);
        }
        // Results are local broadcasts delivered through the main looper, which is why await idles
        // it before each check.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
    }

    @After
    public void tearDown() {
        // Opens the latch first, so a handler still paused mid-file finishes at once instead of
        // waiting out its 10 second limit after the server stops.
        gate.countDown();
        controller.destroy();
        for (ServiceController<? extends Service> started : running.values()) started.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // A null map per name empties the static map the service keeps, so the next test starts
        // with no index in memory.
        for (String index : INDEXES) AudioCacheService.putCacheMap(index, null);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Content-Length is the full 20000 even though only half is sent before the pause, so
            // the downloader knows the total from the start.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, HALF);
            // Flushing pushes the first half to the client now, so the downloader can read it and
            // broadcast progress while the rest is held back.
            out.flush();
            try {
                // The wait ends after 10 seconds even if the latch stays closed, and the second
                // half is then sent anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(AUDIO, HALF, AUDIO.length - HALF);
        } else if (path.endsWith(".html")) {
            // The charset parameter is kept so the test shows the downloader compares only the
            // media type, while its error message still carries the full header.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 7 is the byte length of "<html/>".
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("<html/>".getBytes());
        } else {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        // Calls onBind directly and unwraps the ServiceBinder, giving the test the service object
        // a bound client would get.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
    }

    /**
     * Starts the next service the code started, as Android does: one instance per class, which
     * gets every later start.
     */
    @SuppressWarnings("unchecked")
    private Intent runNext() throws ClassNotFoundException {
        // Takes the oldest queued start, so calls must follow the order in which the code under
        // test started services.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> started = running.get(name);
        if (started == null) {
            started = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, started);
        }
        // Each start gets a new id, counting up across all services in the test.
        started.withIntent(intent).startCommand(0, ++startId);
        return intent;
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 seconds; the assert fails the test once the deadline has
        // passed without the condition holding.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper delivers broadcasts that the downloader's worker thread has
            // queued since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits for a broadcast of the action and takes it from the received list. */
    private Intent await(String action) throws InterruptedException {
        // A one-element array lets the lambda hand the match back, since a lambda can only capture
        // effectively final locals.
        final Intent[] found = new Intent[1];
        await(action, () -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    // Removing while iterating is harmless here because the loop returns at once.
                    received.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void download(String uri) throws Exception {
        // The latch opens only once, so from here on every .mp3 in this test streams through
        // without a pause.
        gate.countDown();
        assertTrue(service.downloadItem(uri));
        runNext();
        await(AudioCacheService.DOWNLOADED_BROADCAST);
    }

    /** Makes filename the current index; a new index is not found on disk. */
    private void useIndex(String filename) throws Exception {
        service.setCurrentFile(filename);
        runNext();
        await(AudioCacheLoader.FILE_NOT_FOUND_BROADCAST);
    }

    /** Switches from the current index to a new one: the current one is saved first. */
    private void switchToNewIndex(String filename) throws Exception {
        service.setCurrentFile(filename);
        // Leaving an index starts the saver for it before the loader of the new one, so the saver
        // must come first.
        assertEquals(AudioCacheSaver.class.getName(), runNext().getComponent().getClassName());
        await(AudioCacheService.SAVED_BROADCAST);
        runNext();
        await(AudioCacheLoader.FILE_NOT_FOUND_BROADCAST);
    }

    @Test
    public void downloadsIntoCacheWithProgressThenFindsItThere() throws Exception {
        String uri = base + "song.mp3";
        assertTrue(service.downloadItem(uri));
        Intent request = runNext();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        assertEquals("audio/*", request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));

        await(FileDownloader.PROGRESS_BROADCAST);
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, service.getItem(uri).status);
        NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification =
            shadowOf(manager).getNotification(R.id.audio_download_notification);
        // The notification's maximum comes from the Content-Length of 20000.
        assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        gate.countDown();
        Intent downloaded = await(AudioCacheService.DOWNLOADED_BROADCAST);
        String path = service.getItemPath(uri);
        assertEquals(path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(path.startsWith(service.getCacheDirectory() + File.separator));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The temporary file was renamed to the item path, so nothing is left at the temporary
        // path.
        assertFalse(new File(service.getTempPath(uri)).exists());
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(uri).status);

        assertTrue(service.downloadItem(uri));
        assertEquals(path, await(AudioCacheService.ALREADY_IN_CACHE_BROADCAST)
            .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A cached item is answered with ALREADY_IN_CACHE and no new downloader start.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));

        // Passing true as the second argument puts EXTRA_OVERWRITE in the request and downloads
        // the cached item again.
        assertTrue(service.download(uri, true, false, null));
        assertTrue(runNext().getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false));
        await(AudioCacheService.DOWNLOADED_BROADCAST);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "long.mp3";
        assertTrue(service.downloadItem(uri));
        runNext();
        await(FileDownloader.PROGRESS_BROADCAST);

        // The downloader is paused at the latch; its onStartCommand records the cancel time on the
        // main thread.
        service.cancelDownload(uri);
        assertEquals(FileDownloader.ACTION_CANCEL, runNext().getAction());
        // Opening the latch lets the blocked read return, and the loop checks the cancel before
        // writing that data.
        gate.countDown();

        assertEquals(uri, await(FileDownloader.CANCELLED_BROADCAST)
            .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getTempPath(uri)).exists());
        // A cancelled download leaves neither the temporary file nor a file at the item path.
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = base + "delete.mp3";
        download(uri);
        String path = service.getItemPath(uri);

        assertTrue(service.deleteItem(uri));
        assertEquals(path, await(AudioCacheService.DELETED_BROADCAST)
            .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void savedIndexLoadsIntoFreshService() throws Exception {
        String uri = base + "kept.mp3";
        useIndex("saved");
        download(uri);

        // SAVE_CACHE is sent straight to the service, which starts the saver that runNext then
        // runs.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE")
            .putExtra(AudioCacheService.EXTRA_FILENAME, "saved")).startCommand(0, 1);
        runNext();
        assertEquals("saved", await(AudioCacheService.SAVED_BROADCAST)
            .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        Service saver = running.get(AudioCacheSaver.class.getName()).get();
        // The saver showed a foreground notification while it wrote the index.
        assertNotNull(shadowOf(saver).getLastForegroundNotification());

        // A new process: nothing of the index is held in memory.
        String path = service.getItemPath(uri);
        controller.destroy();
        // Clearing the static map as well as destroying the service means only the index file on
        // disk can supply the item.
        AudioCacheService.putCacheMap("saved", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
        service.setCurrentFile("saved");
        runNext();
        await(AudioCacheService.LOADED_BROADCAST);
        assertTrue(service.isItemCached(uri));
        assertEquals(path, service.getItemPath(uri));
    }

    @Test
    public void switchesIndexAndBack() throws Exception {
        String uri = base + "first.mp3";
        useIndex("first");
        download(uri);

        switchToNewIndex("second");
        assertFalse(service.containsItem(uri));

        service.setCurrentFile("first");
        assertEquals(AudioCacheSaver.class.getName(), runNext().getComponent().getClassName());
        // Returning to "first" starts only the saver for "second"; no loader follows, and the item
        // is still cached.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(service.isItemCached(uri));
    }

    @Test
    public void mergesSavedIndexIntoCurrentAndDeletesIt() throws Exception {
        String uri = base + "merged.mp3";
        useIndex("other");
        download(uri);
        switchToNewIndex("current");
        assertFalse(service.containsItem(uri));
        // A queued item in the current index, checked after the merge to show merging keeps what
        // was already there.
        service.setItemStatus(base + "current.mp3", CacheItem.ItemStatus.QUEUED);

        service.mergeAndDelete("other");
        // The load started for a merge carries EXTRA_MERGE_AND_DELETE.
        assertTrue(runNext().getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        assertEquals("other", await(AudioCacheService.LOADED_BROADCAST)
            .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemCached(uri));
        assertTrue(service.containsItem(base + "current.mp3"));
        File other = app.getFileStreamPath("other");
        // The merged index file is removed after LOADED is broadcast, so its deletion is polled
        // for.
        await("index deleted", () -> !other.exists());

        // Once merged, the index is never loaded again.
        service.mergeAndDelete("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedForAnotherIndexIsRecordedThere() throws Exception {
        String uri = base + "elsewhere.mp3";
        useIndex("earlier");
        assertTrue(service.downloadItem(uri));
        runNext();
        await(FileDownloader.PROGRESS_BROADCAST);
        switchToNewIndex("later");

        gate.countDown();
        // The downloader finishes on its own thread after the latch opens, so the test waits until
        // the update it starts has been queued.
        await("updater started", () -> shadowOf(app).peekNextStartedService() != null);
        Intent update = runNext();
        assertEquals(AudioCacheUpdater.ACTION_SET_DOWNLOADED, update.getAction());
        assertEquals(uri, await(AudioCacheService.DOWNLOADED_BROADCAST)
            .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(service.containsItem(uri));
        // The finished download is written to the index file of "earlier", where it was requested,
        // and not into the current index.
        assertTrue(AudioCacheLoader.read(app, "earlier").isCached(uri));

        service.setCurrentFile("earlier");
        runNext();
        // Switching back runs one service and starts no other, yet the item is cached and its file
        // exists.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(service.isItemCached(uri));
        assertTrue(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void dropsOldestItemAndItsFilePastCapacity() throws Exception {
        String oldest = base + "oldest.mp3";
        download(oldest);
        String path = service.getItemPath(oldest);
        // Adds capacity minus one items after the oldest, so the cache is exactly full; with a
        // capacity of 3, oldest plus base1 and base2 fill it and the newest download pushes oldest
        // out.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus(base + i, CacheItem.ItemStatus.READY);
        }
        assertTrue(service.containsItem(oldest));

        assertTrue(service.downloadItem(base + "newest.mp3"));
        Intent deleted = await(AudioCacheService.DELETED_BROADCAST);
        assertEquals(oldest, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(oldest));
        // Only the oldest item is dropped; base1, added after it, stays.
        assertTrue(service.containsItem(base + "1"));
    }

    @Test
    public void emptyUriRefusedTypeAndHttpErrorEndInError() throws Exception {
        // An empty URI is refused by the service itself, before any downloader start or
        // notification.
        assertFalse(service.downloadItem(""));
        assertNull(shadowOf(app).getNextStartedService());
        NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        // Starts the downloader directly with an empty URI to reach its own check, which the
        // service never lets through.
        app.startService(new Intent(app, FileDownloader.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, ""));
        runNext();
        assertEquals(app.getString(R.string.download_no_uri), await(FileDownloader.ERROR_BROADCAST)
            .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));

        String[] uris = {base + "page.html", base + "missing"};
        // page.html fails on its media type and "missing" on the server's 404.
        String[] messages = {
            app.getString(R.string.download_unacceptable_type, "text/html; charset=utf-8"),
            app.getString(R.string.download_http_error, 404)};
        for (int i = 0; i < uris.length; i++) {
            assertTrue(service.downloadItem(uris[i]));
            runNext();
            assertEquals(messages[i], await(FileDownloader.ERROR_BROADCAST)
                .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            // The service relays the downloader's error with the request URI in EXTRA_FILE.
            Intent error = await(AudioCacheService.ERROR_BROADCAST);
            assertEquals(messages[i], error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            assertEquals(uris[i], error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(uris[i]).status);
            assertFalse(new File(service.getItemPath(uris[i])).exists());
        }
    }

    @Test
    public void missingIndexIsNotFound() throws Exception {
        // What is recorded before the first index is set becomes that index's.
        service.setItemStatus(base + "early.mp3", CacheItem.ItemStatus.QUEUED);
        service.setCurrentFile("missing");
        runNext();
        assertEquals("missing", await(AudioCacheLoader.FILE_NOT_FOUND_BROADCAST)
            .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // A missing current index also ends in the service's error broadcast, and the item
        // recorded earlier is kept.
        await(AudioCacheService.ERROR_BROADCAST);
        assertTrue(service.containsItem(base + "early.mp3"));

        // A missing index to merge is no error, and is not looked for again.
        service.mergeAndDelete("gone");
        runNext();
        assertTrue(await(AudioCacheLoader.FILE_NOT_FOUND_BROADCAST)
            .getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        // The list of received intents is the failure message, so a failing run shows what did
        // arrive.
        assertFalse(received.toString(), received.stream()
            .anyMatch(intent -> AudioCacheService.ERROR_BROADCAST.equals(intent.getAction())));
        service.mergeAndDelete("gone");
        // The second merge of "gone" starts no service, so a missing index is remembered as
        // merged.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
