/*
 * Tests AudioCacheService under Robolectric against a loopback HTTP server. The server serves a
 * fixed 3000-byte pattern as audio, a small HTML page, 404s, and a response that stalls halfway
 * until the test releases it. Each test starts or binds the service and pulls the helper intents
 * it started (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) from the
 * shadow application. It runs each helper's onHandleIntent directly, then idles the main looper
 * until the expected local broadcast shows up in the shared received list. setUp builds the server
 * and the collecting receiver; tearDown undoes both and destroys every service it started.
 */
package com.PrideZo.dirchihaja;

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
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the extra names the service reads and writes; for example, EXTRA + "TO_PATH"
     * carries a cached file's path.
     */
    private static final String EXTRA = "com.PrideZo.dirchihaja.extra.";
    /**
     * Prefix of the service's action and broadcast names, as in CACHE + "action.DOWNLOAD" or CACHE
     * + "broadcast.DOWNLOADED".
     */
    private static final String CACHE = "com.PrideZo.dirchihaja.AudioCache.";
    /**
     * The served body, filled in setUp with (byte) i, so byte 256 wraps back to 0. A pattern
     * rather than all zeros lets assertArrayEquals catch a missing or misplaced half.
     */
    private static final byte[] AUDIO = new byte[3000];

    /**
     * The /slow handler waits on this after its first half. The cancel test and tearDown count it
     * down, so a stalled handler thread ends no later than tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every broadcast caught by the setUp receiver, in arrival order. find returns the earliest
     * match, so tests clear this list before repeating an action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Kept so that tearDown can unregister every receiver registered through listen.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Every controller built by start, destroyed in tearDown.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 makes the system pick a free loopback port; base is built from the bound address
        // once the server starts.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                // Any path starting with /missing gets a 404 with no body (length -1).
                if (path.startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.endsWith(".html")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes());
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    // The slow response sends 1500 bytes, flushes them so the client sees a
                    // partial file, then waits up to 10 seconds on the latch.
                    if (path.startsWith("/slow")) {
                        // half of the file, then the rest once the test has cancelled
                        out.write(AUDIO, 0, AUDIO.length / 2);
                        out.flush();
                        release.await(10, TimeUnit.SECONDS);
                    }
                    // Writes the rest of the body: offset 1500 and length 1500 for /slow, offset 0
                    // and length 3000 otherwise, since AUDIO.length / 2 is 1500.
                    out.write(AUDIO, AUDIO.length / 2 * (path.startsWith("/slow") ? 1 : 0),
                            AUDIO.length - AUDIO.length / 2 * (path.startsWith("/slow") ? 1 : 0));
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // The requests come only from test code after setUp, so AUDIO is filled before the handler
        // thread reads it.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Collects all cache broadcasts the tests look for, plus AudioCacheUpdater's SAVED, into
        // received.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                received.add(broadcast);
            }
        }, CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                "com.PrideZo.dirchihaja.AudioCacheUpdater.broadcast.SAVED");
    }

    @After
    public void tearDown() {
        // Releases a /slow handler still waiting on the latch before the server is stopped.
        release.countDown();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        server.stop(0);
    }

    /**
     * Registers with LocalBroadcastManager for the given actions. Adding CATEGORY_DEFAULT lets
     * broadcasts that carry that category still match; those with no category match anyway.
     */
    private void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /** Starts the service with an intent; it is destroyed after the test. */
    private ServiceController<AudioCacheService> start(Intent intent) {
        // create then startCommand(flags 0, startId 1) runs onCreate and onStartCommand with the
        // intent. Later commands on the same controller use startId 2.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    /** The service as a bound client gets it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // Started with START first, so the service also runs as a started service before onBind
        // hands out the LocalBinder.
        AudioCacheService service = start(new Intent(CACHE + "action.START")).get();
        return ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private static <T extends android.app.Service> T create(Class<T> cls, Intent intent) {
        // Runs only onCreate; tests call onHandleIntent themselves on the test thread in place of
        // the IntentService worker.
        return Robolectric.buildService(cls, intent).create().get();
    }

    /**
     * Consumes started-service intents in order and drops those for other classes, so a later call
     * cannot find an intent skipped here.
     */
    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    /**
     * Returns the first received broadcast with the action, or null when there is none.
     */
    private Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main looper until done, as background work (AsyncTask, threads) finishes. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of looper idle plus a 10 ms sleep, roughly 5 seconds, before it fails
        // with "timed out".
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Because find returns the earliest match, an older broadcast with the same action still in
     * received satisfies this at once.
     */
    private Intent await(String action) throws InterruptedException {
        await(() -> find(action) != null);
        return find(action);
    }

    /** Enqueues url, runs the download the service started and returns the cached file's path. */
    private String download(AudioCacheService service, String url) throws InterruptedException {
        // The options passed are false, false and null. The call must be accepted; the destination
        // path is then read from the DOWNLOADED broadcast rather than from the download intent.
        assertTrue(service.enqueueDownload(url, false, false, null));
        Intent download = nextStarted(FileDownloader.class);
        create(FileDownloader.class, download).onHandleIntent(download);
        return await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadActionCachesFileAndAutoplays() throws Exception {
        String url = base + "/song.mp3";
        // DOWNLOAD with AUTOPLAY and an immutable broadcast PendingIntent. The test later expects
        // the first broadcast the app sent to be test.PLAY.
        Intent intent = new Intent(CACHE + "action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        ServiceController<AudioCacheService> controller = start(intent);
        AudioCacheService service = controller.get();
        // registered after the service, so it sees the notification the service has just updated
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // progress[0] and progress[1] hold the notification's current and maximum progress, copied
        // at each PROGRESS broadcast; the last copy must read 3000 of 3000.
        final int[] progress = new int[2];
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progress[0] = notification.extras.getInt(Notification.EXTRA_PROGRESS);
                progress[1] = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, "com.PrideZo.dirchihaja.FileDownloader.broadcast.PROGRESS");

        Intent download = nextStarted(FileDownloader.class);
        create(FileDownloader.class, download).onHandleIntent(download);
        // The DOWNLOADED broadcast gives the cached file's path, which must hold all 3000 bytes
        // and lie under getCacheDirectory().
        String path = await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        assertNotNull(find(CACHE + "broadcast.DOWNLOADING"));
        assertNotNull(find(CACHE + "broadcast.STATUS_CHANGE"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertTrue(service.isCached(url));
        assertEquals(path, service.getFilePath(url));
        assertEquals(AUDIO.length, progress[0]);
        assertEquals(AUDIO.length, progress[1]);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The same DOWNLOAD intent, sent again as start command 2, must answer ALREADY_IN_CACHE
        // with the same path.
        controller.withIntent(intent).startCommand(0, 2);
        Intent again = await(CACHE + "broadcast.ALREADY_IN_CACHE");
        assertEquals(path, again.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void requestsThatQueueNoDownloadLeaveNextDownloadToEndForeground() throws Exception {
        String cachedUrl = base + "/cached.mp3";
        // A file already on disk is entered into a fresh map with its path and item flag set.
        // putCacheMap files that map under songs.cache, so the service has it once songs.cache is
        // current.
        File cached = new File(app.getCacheDir(), "cached.mp3");
        Files.write(cached.toPath(), AUDIO);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setFilePath(cachedUrl, cached.getPath());
        map.setItemFlag(cachedUrl, true);
        AudioCacheService.putCacheMap("songs.cache", map);
        AudioCacheService service = bind();
        service.setCurrentFile("songs.cache");

        // An already cached url is still accepted and answered with ALREADY_IN_CACHE.
        assertTrue(service.enqueueDownload(cachedUrl, false, false, null));
        assertNotNull(await(CACHE + "broadcast.ALREADY_IN_CACHE"));
        // no active network: nothing is queued
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the connected network so it can be restored once the offline check is done.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // With a disconnected active network, enqueueDownload returns false.
        assertFalse(service.enqueueDownload(base + "/offline.mp3", false, false, null));
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // Neither earlier request queued a download. After this real one the service has left the
        // foreground and started AudioCacheSaver for the current file, songs.cache.
        download(service, base + "/next.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("songs.cache", nextStarted(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void cancelDownloadStopsRunningDownloadAndRemovesPartialFile() throws Exception {
        AudioCacheService service = bind();
        String url = base + "/slow.mp3";
        assertTrue(service.enqueueDownload(url, false, false, null));
        Intent download = nextStarted(FileDownloader.class);
        FileDownloader downloader = create(FileDownloader.class, download);
        // The download runs on its own thread because the /slow response blocks on the latch after
        // 1500 bytes.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        File partial = new File(download.getStringExtra(EXTRA + "TO_PATH"));
        // Waiting for exactly 1500 bytes on disk makes sure the cancel arrives mid-transfer.
        await(() -> partial.length() == AUDIO.length / 2);

        // The cancel starts a new FileDownloader intent. It goes to the same downloader as start
        // command 2 while onHandleIntent is still busy on the worker.
        service.cancelDownload(url);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Releasing the rest of the response lets the worker's onHandleIntent return, so join does
        // not wait the full 5 seconds.
        release.countDown();
        worker.join(5000);

        await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(partial.exists());
    }

    @Test
    public void deleteActionDeletesCachedFile() throws Exception {
        ServiceController<AudioCacheService> controller = start(new Intent(CACHE + "action.START"));
        String url = base + "/delete.mp3";
        String path = download(controller.get(), url);

        // DELETE for the url is sent to the same controller as start command 2.
        controller.withIntent(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        Intent deleted = await(CACHE + "broadcast.DELETED");

        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(controller.get().isCached(url));
    }

    @Test
    public void savedCacheIsLoadedByFreshService() throws Exception {
        ServiceController<AudioCacheService> controller = start(new Intent(CACHE + "action.START"));
        // One item with int value 7 and status DOWNLOADED, which must survive a save and a reload.
        controller.get().setItemIntStatus("http://host/a.mp3", 7, CacheItem.Status.DOWNLOADED);
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"))
                .startCommand(0, 2);
        Intent save = nextStarted(AudioCacheSaver.class);
        create(AudioCacheSaver.class, save).onHandleIntent(save);
        assertEquals("saved.cache", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // a new process has no cache map in memory
        AudioCacheService.putCacheMap("saved.cache", null);
        // A newly bound service. Making saved.cache current starts an AudioCacheLoader for that
        // file, which the test runs by hand.
        AudioCacheService fresh = bind();
        fresh.setCurrentFile("saved.cache");
        Intent load = nextStarted(AudioCacheLoader.class);
        create(AudioCacheLoader.class, load).onHandleIntent(load);
        await(CACHE + "broadcast.LOADED");

        assertEquals(7, fresh.getItem("http://host/a.mp3").value);
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem("http://host/a.mp3").status);
    }

    @Test
    public void requestLoadMergesOtherCacheFileAndDeletesIt() throws Exception {
        // Writes other.cache, holding one READY item, to app-private files as a file separate from
        // the current one.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setItemStatus("http://host/other.mp3", CacheItem.Status.READY);
        try (OutputStream out = app.openFileOutput("other.cache", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        AudioCacheService service = bind();
        service.setCurrentFile("current.cache");
        service.setItemStatus("http://host/mine.mp3", CacheItem.Status.READY);
        // Clears earlier started services, so nextStarted returns the loader started by
        // requestLoad.
        shadowOf(app).clearStartedServices();

        service.requestLoad("other.cache");
        Intent load = nextStarted(AudioCacheLoader.class);
        assertTrue(load.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        create(AudioCacheLoader.class, load).onHandleIntent(load);
        // The loader deletes other.cache after merging, so the test waits until the file is gone.
        await(() -> !app.getFileStreamPath("other.cache").exists());

        assertNotNull(find(CACHE + "broadcast.LOADED"));
        assertTrue(service.hasItem("http://host/other.mp3"));
        assertTrue(service.hasItem("http://host/mine.mp3"));
        // After the merge, a notfound_ entry for the merged file name is set in the
        // AudioCacheService shared preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other.cache", false));
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedByUpdater() throws Exception {
        AudioCacheService service = bind();
        service.setCurrentFile("first.cache");
        String url = base + "/first.mp3";
        assertTrue(service.enqueueDownload(url, false, false, null));
        Intent download = nextStarted(FileDownloader.class);
        // The current file changes after the download starts, so the finished download belongs to
        // first.cache, which is no longer current.
        service.setCurrentFile("second.cache");

        create(FileDownloader.class, download).onHandleIntent(download);
        // Idling lets the service handle the finished download, and it starts AudioCacheUpdater
        // for first.cache.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = nextStarted(AudioCacheUpdater.class);
        create(AudioCacheUpdater.class, update).onHandleIntent(update);
        await(CACHE + "broadcast.DOWNLOADED");

        assertNotNull(find("com.PrideZo.dirchihaja.AudioCacheUpdater.broadcast.SAVED"));
        // Reads first.cache back from disk to check that the updater wrote the url and its path
        // there.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = app.openFileInput("first.cache")) {
            saved.read(in);
        }
        assertTrue(saved.isCached(url));
        assertEquals(download.getStringExtra(EXTRA + "TO_PATH"), saved.getFilePath(url));
    }

    @Test
    public void leastRecentlyUsedItemIsEvictedWithItsFile() throws Exception {
        AudioCacheService service = bind();
        String url = base + "/old.mp3";
        String path = download(service, url);

        // Adding defaultCacheSize() new items fills the map, so the downloaded url, used least
        // recently, is pushed out.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus("http://host/" + i, CacheItem.Status.READY);
        }
        Intent deleted = await(CACHE + "broadcast.DELETED");

        // The DELETED broadcast names the evicted url, and its file is gone from disk.
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(url));
    }

    @Test
    public void errorPaths() throws Exception {
        AudioCacheService service = bind();

        // a web page and an HTTP 404 are refused: ERROR, and no file is left
        for (String url : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            received.clear();
            assertTrue(service.enqueueDownload(url, false, false, null));
            Intent download = nextStarted(FileDownloader.class);
            create(FileDownloader.class, download).onHandleIntent(download);
            await(CACHE + "broadcast.ERROR");
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(download.getStringExtra(EXTRA + "TO_PATH")).exists());
        }

        // a cached file gone from disk: the item is no longer cached, no DELETED
        String url = base + "/gone.mp3";
        // The file is removed behind the service's back; deleteCachedFile still returns true, but
        // no DELETED broadcast follows.
        assertTrue(new File(download(service, url)).delete());
        assertTrue(service.deleteCachedFile(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isCached(url));
        assertNull(find(CACHE + "broadcast.DELETED"));

        // no cache file to load: ERROR
        received.clear();
        // absent.cache has no file on disk, so the loader started for it ends with an ERROR
        // broadcast.
        service.setCurrentFile("absent.cache");
        Intent load = nextStarted(AudioCacheLoader.class);
        create(AudioCacheLoader.class, load).onHandleIntent(load);
        await(CACHE + "broadcast.ERROR");
    }
}
