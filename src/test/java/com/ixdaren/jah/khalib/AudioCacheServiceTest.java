/*
 * Exercises AudioCacheService through its intents and its bound AudioCacheApi. Downloads are
 * served by a local HttpServer on a free port, and AppHost runs the service and the helper
 * services it starts. A single local broadcast receiver records every cache broadcast in got, in
 * order. On each progress broadcast it snapshots the posted notifications, and it collects each
 * TO_PATH file so tearDown can delete it. The static cache maps and the LocalBroadcastManager
 * singleton are cleared first, so no test sees another's maps or receivers.
 */
package com.ixdaren.jah.khalib;

import static com.ixdaren.jah.khalib.CacheItem.CacheStatus.DOWNLOADING;
import static com.ixdaren.jah.khalib.CacheItem.CacheStatus.ERROR;
import static com.ixdaren.jah.khalib.CacheItem.CacheStatus.QUEUED;
import static com.ixdaren.jah.khalib.CacheItem.CacheStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the app's action and broadcast names; the FileDownloader and AudioCache actions
     * are built on it.
     */
    private static final String P = "com.ixdaren.jah.khalib.";
    /**
     * Prefix of every extra key the service reads and broadcasts.
     */
    private static final String X = P + "extra.";
    /**
     * Body served at /a.mp3; the downloaded file must equal it byte for byte, and the progress
     * notification must reach its length, 5.
     */
    private static final byte[] BYTES = {1, 2, 3, 4, 5};
    private final AppHost host = new AppHost();
    /**
     * Broadcasts other than PROGRESS, in arrival order; last() scans it from the end, and some
     * tests clear it to look only at later broadcasts.
     */
    private final List<Intent> got = new ArrayList<>();
    private final List<Notification> shown = new ArrayList<>();
    private final List<File> files = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService svc;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception {
        // Clears the process-wide cache maps and the broadcast manager instance, so the service
        // and the receiver below start fresh for this test's application.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 makes the system pick a free port; url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", 200, "audio/mpeg", BYTES);
        serve("/page", 200, "text/html", "<p>".getBytes());
        serve("/missing", 404, "text/plain", "no".getBytes());
        server.start();
        svc = host.service(AudioCacheService.class);
        // onBind returns a ServiceBinder, and its service object is used here through the
        // AudioCacheApi interface (an unchecked cast).
        api = ((ServiceBinder<AudioCacheService>) svc.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : "DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR STATUS_CHANGE DOWNLOADING".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match, since a filter must hold every
        // category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress broadcasts are not recorded; they only capture the notifications
                // showing at that moment, so shown.get(0) is the first progress state.
                if (intent.getAction().endsWith("PROGRESS")) {
                    shown.addAll(shadowOf(nm).getAllNotifications());
                    return;
                }
                got.add(intent);
                // Any broadcast that names a written file adds it for deletion in tearDown.
                if (intent.hasExtra(X + "TO_PATH")) {
                    files.add(new File(intent.getStringExtra(X + "TO_PATH")));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        files.forEach(File::delete);
    }

    private void serve(String path, int code, String type, byte[] body) {
        // Each context answers with a fixed status, Content-Type and exact body length. That lets
        // one server cover a good download, an HTML page and a 404.
        server.createContext(path, ex -> {
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        return new Intent(host.app, AudioCacheService.class).setAction(P + "AudioCache.action." + name);
    }

    /**
     * Returns the newest recorded broadcast whose action ends in "." plus the name, or null if
     * none came. The dot keeps a name from matching the tail of a longer one.
     */
    private Intent last(String name) {
        for (int n = got.size() - 1; n >= 0; n--) {
            if (got.get(n).getAction().endsWith("." + name)) {
                return got.get(n);
            }
        }
        return null;
    }

    /**
     * Lists the STATUS extra of each STATUS_CHANGE broadcast for this uri, oldest first, for
     * example QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String uri) {
        return got.stream().filter(i -> i.getAction().endsWith("STATUS_CHANGE") && uri.equals(i.getStringExtra(X + "FILE")))
                .map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList());
    }

    /**
     * Starts a plain download, runs it to the end and returns the local path; it throws if no
     * DOWNLOADED broadcast arrived.
     */
    private String download(String uri) throws Exception {
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", uri));
        host.run();
        return last("DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    /**
     * Writes a cache file in which each key is marked cached at "/x/" plus the key, for example
     * "/x/u1".
     */
    private void writeCache(String name, String... cached) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        for (String key : cached) {
            map.setFilePath(key, "/x/" + key);
            map.setCacheFlag(key, true);
        }
        map.writeFile(host.app, name);
    }

    @Test
    public void downloadFetchesTheFileAutoplaysAndASecondDownloadFindsItInCache() throws Exception {
        String uri = url("/a.mp3");
        PendingIntent play = PendingIntent.getActivity(host.app, 0,
                new Intent(host.app, Audio271328.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        // The autoplay intent must be sent once the download ends; the started-activity check
        // below looks for it.
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        host.run();

        Intent done = last("DOWNLOADED");
        String path = done.getStringExtra(X + "TO_PATH");
        assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
        // A fresh AudioCacheMap reports the download directory, so the file must sit directly
        // under it.
        assertTrue(path.startsWith(new AudioCacheMap(null).getDirectory() + File.separator));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(path).toPath()));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(api.isInCache(uri));
        assertEquals(path, api.getFilePath(uri));
        assertEquals(Audio271328.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // The first snapshot must already show progress at the full 5 bytes.
        assertEquals(BYTES.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));

        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", uri));
        host.run();
        // A second request for a cached uri answers ALREADY_IN_CACHE with the earlier path, and
        // the service leaves the foreground.
        Intent again = last("ALREADY_IN_CACHE");
        assertEquals(uri, again.getStringExtra(X + "FROM_URI"));
        assertEquals(path, again.getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void notFoundAndHtmlDownloadsEndInError() throws Exception {
        // Each case pairs a path with the prefix its ERROR message must have: the 404 status and
        // the rejected text/html type.
        for (String[] c : new String[][] {{"/missing", "HTTP 404"}, {"/page", "Unacceptable content type: text/html"}}) {
            String uri = url(c[0]);
            host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", uri));
            host.run();
            assertEquals(ERROR, api.getItem(uri).status);
            Intent error = last("ERROR");
            assertEquals(uri, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE"), error.getStringExtra(X + "ERROR_MESSAGE").startsWith(c[1]));
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = url("/a.mp3");
        String path = download(uri);
        host.start(action("DELETE").putExtra(X + "FROM_URI", uri));
        // DELETED comes from work on the app's own threads, which run() alone does not wait for,
        // so this polls.
        host.waitFor(() -> last("DELETED") != null);
        assertEquals(uri, last("DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isInCache(uri));
    }

    @Test
    public void lastDownloadEndSavesTheCacheAndSaveCacheSavesUnlessUnchanged() throws Exception {
        // Selecting "s" makes it the current cache file; run() lets its load finish before the
        // download.
        svc.selectCacheFile("s", false);
        host.run();
        String uri = url("/a.mp3");
        String path = download(uri);
        // The end of the only running download saves the current map to "s" without being asked.
        assertEquals("s", last("SAVED").getStringExtra(X + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFile(host.app, "s");
        assertTrue(saved.isInCache(uri));
        assertEquals(path, saved.getFilePath(uri));

        got.clear();
        // Nothing changed since that save, so ONLY_IF_CHANGED must produce no SAVED broadcast.
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(null, last("SAVED"));

        // A save without ONLY_IF_CHANGED always writes, here to the named file "s2" instead of the
        // current one.
        host.start(action("SAVE_CACHE").putExtra(X + "FILENAME", "s2"));
        host.run();
        assertEquals("s2", last("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("s2").exists());
    }

    @Test
    public void aChangeMadeAfterTheSaverWroteIsSavedByTheNextSaveIfChanged() throws Exception {
        // Runs the saver by hand so that a change can land after it wrote but before the save is
        // reported.
        svc.selectCacheFile("s", false);
        host.run();
        api.setStatus("k", QUEUED);
        host.start(action("SAVE_CACHE"));
        // Hands the saver start that SAVE_CACHE queued straight to its service, instead of letting
        // run() handle it.
        host.start(shadowOf(host.app).getNextStartedService());
        // Idles only the saver's worker looper, so its write happens while the main looper is
        // still held.
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        // Puts the changes below in a later millisecond than the saver's write.
        Thread.sleep(2);
        api.setCacheFlag("k", true);
        api.setStatus("k", READY);
        host.run();
        assertEquals("s", last("SAVED").getStringExtra(X + "FILENAME"));

        // The change after the write must count as unsaved, so this save goes ahead and "s" then
        // holds k as cached.
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.run();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFile(host.app, "s");
        assertTrue(saved.isInCache("k"));
    }

    @Test
    public void selectAndLoadCacheReadTheFileAndAMissingFileIsAnError() throws Exception {
        writeCache("c", "u1");
        // Selecting an existing file loads it at once and broadcasts LOADED with its name.
        svc.selectCacheFile("c", false);
        host.run();
        assertEquals("c", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(api.isInCache("u1"));
        assertEquals("/x/u1", api.getFilePath("u1"));

        got.clear();
        writeCache("c", "u2");
        // LOAD_CACHE without a name reloads the current file "c". u1 stays after u2 is read, so
        // loading adds entries and keeps the earlier ones.
        host.start(action("LOAD_CACHE"));
        host.run();
        assertEquals("c", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(api.isInCache("u1") && api.isInCache("u2"));

        // A file name with no file behind it ends in an ERROR broadcast.
        host.start(action("LOAD_CACHE").putExtra(X + "FILENAME", "none"));
        host.run();
        assertNotNull(last("ERROR"));
    }

    @Test
    public void mergeAndDeleteTakesTheSecondaryFileIntoTheCurrentMap() throws Exception {
        writeCache("c", "u1");
        svc.selectCacheFile("c", false);
        host.run();
        writeCache("sec", "u9");
        // The loader is started directly with MERGE_AND_DELETE. "sec" is merged into the current
        // map "c", and its file is then deleted and marked not found.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", "sec").putExtra(X + "MERGE_AND_DELETE", true));
        host.run();
        assertEquals("sec", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(api.isInCache("u1") && api.isInCache("u9"));
        assertTrue(AudioCacheService.getCacheMap("c").isInCache("u9"));
        // The file is deleted on a thread the host does not idle, so this polls until it is gone.
        host.waitFor(() -> !host.app.getFileStreamPath("sec").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "sec"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        svc.selectCacheFile("a", false);
        host.run();
        String uri = url("/a.mp3");
        // Queued while "a" is current; switching to "b" before run() checks that the result goes
        // to the map and file of the cache that was current when requested.
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", uri));
        svc.selectCacheFile("b", false);
        host.run();

        String path = last("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(AudioCacheService.getCacheMap("a").isInCache(uri));
        AudioCacheMap a = new AudioCacheMap(null);
        a.readFile(host.app, "a");
        assertTrue(a.isInCache(uri));
        assertEquals(path, a.getFilePath(uri));
        // The current map "b" must not list the uri.
        assertFalse(api.isInCache(uri));
    }

    @Test
    public void boundApiSetsAndAnswersFromTheCurrentMap() throws Exception {
        // Only the two setStatus calls broadcast STATUS_CHANGE. Progress 40 and the cache flag
        // survive the later status change, and an entry given no path reports "".
        api.setStatus("k", DOWNLOADING);
        api.setProgress("k", 40);
        api.setCacheFlag("k", true);
        api.setStatus("k", QUEUED);
        host.run();
        assertEquals(QUEUED, api.getItem("k").status);
        assertEquals(40, api.getItem("k").progress);
        assertTrue(api.hasEntry("k") && api.isInCache("k"));
        assertFalse(api.hasEntry("j"));
        assertEquals("", api.getFilePath("k"));
        assertEquals(List.of("DOWNLOADING", "QUEUED"), statuses("k"));
    }
}
