/*
 * Tests DownloadRequestManager end to end. Each test serves bodies from a com.sun HttpServer on a
 * free loopback port, builds tasks in a temporary folder, submits them and checks the events this
 * class records as the manager's IDownloadListener. Robolectric supplies the application, a
 * ConnectivityManager whose network the tests set, and the main looper; waitFor runs what is due
 * on that looper while downloads proceed on real threads, and advance moves the looper's clock so
 * retry and network-settling delays can be timed exactly. Every task gets maxconcurrency 1, so
 * within a group downloads run one at a time.
 */
package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.yy.base.env.RuntimeContext;
import com.yy.mobile.backgroundprocess.services.downloadcenter.base.DownloadTask;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error.EmptyFileError;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error.EtagError;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error.ShaCheckError;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error.UnzipError;
import com.yy.mobile.http.ProgressInfo;
import com.yy.mobile.http.ServerError;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Drives DownloadRequestManager as an app does, against an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRequestManagerTest implements DownloadRequestManager.IDownloadListener {
    /**
     * A fresh folder per test holds task files and extracted entries.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** The Range header of each request, in order. */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Events as "started /a" and the like, in arrival order; progress holds byte counts from every
     * task, errors the last error per task.
     */
    private final List<String> events = new ArrayList<String>();
    private final List<Long> progress = new ArrayList<Long>();
    private final Map<DownloadTask, Exception> errors = new HashMap<DownloadTask, Exception>();
    private DownloadRequestManager manager;

    @Before
    public void setUp() throws IOException {
        RuntimeContext.sApplicationContext = app;
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets a handler block, as /a's and the slow ones do, without holding up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // the connectivity probe asks this server, which answers 404 to unknown paths.
        System.setProperty("downloadcenter.checkurl", url("/"));
        // Each test starts on Wi-Fi; tests that need another network call setNetwork again.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadReportsStartProgressAndSuccess() throws Exception {
        // 100000 bytes take several reads of at most 8192 bytes, so more than one progress report
        // is expected.
        byte[] body = bytes(100000);
        serve("/a", body, null);
        manager = new DownloadRequestManager(this);
        DownloadTask task = task("/a", 0, 0);

        // A second submit of the same task and a null task are both refused.
        assertTrue(manager.submitTask(task));
        assertFalse(manager.submitTask(task));
        assertFalse(manager.submitTask(null));
        // Right after submit the task is held and counts as downloading.
        assertTrue(manager.containTask(task) && manager.isTaskDownloading());
        waitFor("success /a");

        assertEquals("started /a", events.get(0));
        // Progress must rise strictly and end at the full size.
        assertTrue(progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertEquals(body.length, (long) progress.get(progress.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(file(task).toPath()));
        // A finished task is no longer held.
        assertFalse(manager.containTask(task) || manager.isTaskDownloading());
    }

    @Test
    public void verifyChecksHashAgainstEtagAndRejectsEmptyFile() throws Exception {
        byte[] body = bytes(1000);
        // The body's MD5 as 32 lowercase hex digits, served as the ETag that "etagkey" md5 tells
        // the manager to check.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        serve("/md5", body, null, md5);
        // An ETag that does not match the body, so the sha1 check must fail.
        serve("/sha1", body, null, "0123456789abcdef0123456789abcdef01234567");
        // An empty body is sent as no response body at all.
        serve("/empty", new byte[0], null);
        manager = new DownloadRequestManager(this);
        DownloadTask good = task("/md5", 0, 0);
        good.putString("etagkey", "md5");
        DownloadTask bad = task("/sha1", 0, 0);
        bad.putString("etagkey", "sha1");
        DownloadTask empty = task("/empty", 0, 0);
        for (DownloadTask task : Arrays.asList(good, bad, empty)) {
            manager.submitTask(task);
        }

        // Waits for the empty download's error, then checks the other two outcomes.
        waitFor("error /empty");
        assertTrue(events.contains("success /md5"));
        assertTrue(errors.get(bad) instanceof ShaCheckError);
        assertTrue(errors.get(empty) instanceof EmptyFileError);
        assertTrue(file(good).exists());
        // The mismatched file is removed, possibly after the error event, hence the wait.
        waitFor(() -> !file(bad).exists());
    }

    @Test
    public void unzipExtractsBesideArchiveUnlessIncrementalAndFailsOnBrokenArchive() throws Exception {
        serve("/a.zip", zip("a.txt"), null);
        serve("/b.zip", zip("b.txt"), null);
        byte[] broken = zip("c.txt");
        // Cutting the last 30 bytes removes the zip end record ZipFile needs, so opening fails.
        serve("/c.zip", Arrays.copyOf(broken, broken.length - 30), null);
        manager = new DownloadRequestManager(this);
        DownloadTask unzip = task("/a.zip", 0, 0);
        DownloadTask incremental = task("/b.zip", 0, 0);
        incremental.putExtendString("incremental_download", "true");
        DownloadTask bad = task("/c.zip", 0, 0);
        for (DownloadTask task : Arrays.asList(unzip, incremental, bad)) {
            task.putInt("unzip", 1);
            manager.submitTask(task);
        }

        waitFor("error /c.zip");
        // Entries land in the folder that holds the downloaded file.
        assertEquals("text of a.txt", new String(Files.readAllBytes(new File(folder.getRoot(), "a.txt").toPath())));
        assertTrue(events.contains("success /b.zip"));
        // With incremental_download true the download succeeds but nothing is extracted.
        assertFalse(new File(folder.getRoot(), "b.txt").exists());
        assertTrue(errors.get(bad) instanceof UnzipError);
    }

    @Test
    public void failedUnzipIsRetriedOnTheSameFileAndReportsSuccess() throws Exception {
        byte[] zip = zip("d.txt");
        // Only a broken archive is served, so the first unzip fails.
        serve("/d.zip", Arrays.copyOf(zip, zip.length - 30), null, "v1");
        manager = new DownloadRequestManager(this);
        DownloadTask task = task("/d.zip", 0, 0);
        task.putInt("unzip", 1);
        // One retry allowed.
        task.putInt("mrtimes", 1);
        manager.submitTask(task);

        // After the first error is recorded, a valid archive is written over the downloaded file.
        waitFor(() -> errorInfo(task).size() == 1);
        Files.write(file(task).toPath(), zip);
        waitFor(() -> {
            // Moves the clock 100 ms per poll until the retry's delay has passed.
            advance(100);
            return events.contains("success /d.zip");
        });
        // No second start and no retry event: the retry unzips the file already on disk instead of
        // downloading again.
        assertEquals(Arrays.asList("started /d.zip", "success /d.zip"), events);
        assertTrue(new File(folder.getRoot(), "d.txt").exists());
        assertFalse(manager.containTask(task));
    }

    @Test
    public void queueStartsByPriorityThenAgeWithinGroupCap() throws Exception {
        final CountDownLatch otherGroupStarted = new CountDownLatch(1);
        // /a holds its answer until group 2 has started, so group 2 must start while group 1's
        // slot is taken.
        server.createContext("/a", exchange -> {
            await(otherGroupStarted, 10000);
            answer(exchange, 200, bytes(10));
        });
        for (String path : Arrays.asList("/b", "/c", "/d", "/e")) {
            serve(path, bytes(10), null);
        }
        manager = new DownloadRequestManager(this);
        // Group 1 gets a at priority 9, b and c at priority 1 with c older by ctime, and d at
        // priority 5; e sits alone in group 2.
        manager.submitTask(task("/a", 9, 1));
        DownloadTask b = task("/b", 1, 1);
        b.putLong("ctime", 200);
        manager.submitTask(b);
        DownloadTask c = task("/c", 1, 1);
        c.putLong("ctime", 100);
        manager.submitTask(c);
        manager.submitTask(task("/d", 5, 1));
        manager.submitTask(task("/e", 0, 2));
        waitFor("started /e");
        otherGroupStarted.countDown();

        waitFor("success /b");
        List<String> group1 = new ArrayList<String>(events);
        group1.removeAll(Arrays.asList("started /e", "success /e"));
        // Highest priority first and, at equal priority, the smaller ctime first; e's events are
        // removed because their place among these is not fixed.
        assertEquals(Arrays.asList("started /a", "success /a", "started /d", "success /d",
                "started /c", "success /c", "started /b", "success /b"), group1);
    }

    @Test
    public void fastNetworkTaskWaitsOn2gWhileOthersStart() throws Exception {
        serve("/fast", bytes(10), null);
        serve("/any", bytes(10), null);
        // EDGE, a 2G network type.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        manager = new DownloadRequestManager(this);
        DownloadTask fast = task("/fast", 5, 1);
        // With "tgabove" 1 the task is expected to wait on this EDGE network.
        fast.putInt("tgabove", 1);
        manager.submitTask(fast);
        // A task of another group without that flag must still run.
        manager.submitTask(task("/any", 0, 2));

        waitFor("success /any");
        assertFalse(events.contains("started /fast"));
        assertTrue(manager.containTask(fast));

        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // After LTE and a connectivity broadcast, 5000 ms of looper time lets the change settle
        // and the waiting task start.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(5000);
        waitFor("success /fast");
    }

    @Test
    public void higherPriorityTaskPausesLowerOneOfItsGroup() throws Exception {
        byte[] body = bytes(100000);
        // About 98 pieces 10 ms apart, roughly a second, leaving time to submit the higher one.
        serveSlowly("/low", body);
        serve("/high", bytes(10), null);
        manager = new DownloadRequestManager(this);
        DownloadTask low = task("/low", 1, 3);
        manager.submitTask(low);
        waitFor("started /low");

        // Same group 3 and higher priority, so low is paused for it.
        manager.submitTask(task("/high", 5, 3));
        waitFor("success /low");
        assertEquals(Arrays.asList("started /low", "paused /low", "started /high", "success /high",
                "started /low", "success /low"), events);
        // serveSlowly ignores Range and answers 200, so the resumed download rewrites the temp
        // file from the start and the whole body still matches.
        assertArrayEquals(body, Files.readAllBytes(file(low).toPath()));
    }

    @Test
    public void updateTaskReplacesWaitingTaskAndRetunesRunningOne() throws Exception {
        serve("/run", bytes(200000), null);
        serve("/old", bytes(10), null);
        serve("/new", bytes(10), null);
        manager = new DownloadRequestManager(this);
        DownloadTask running = task("/run", 0, 4);
        running.putExtendString("speedlimit", "10");
        DownloadTask old = task("/old", 0, 4);
        manager.submitTask(running);
        manager.submitTask(old);

        DownloadTask replacement = task("/new", 0, 4);
        // Updating a waiting task swaps it for the replacement.
        manager.updateTask(old, replacement);
        assertFalse(manager.containTask(old));
        assertTrue(manager.containTask(replacement));

        // at 10 bytes a millisecond the download takes 20 s; lifting the limit ends it at once.
        waitFor("started /run");
        // Half a second in, the limited download is far from done.
        Thread.sleep(500);
        // waitFor with a condition that always holds just runs what is due on the main looper
        // once.
        waitFor(() -> true);
        assertFalse(events.contains("success /run"));
        // An empty task carries no "speedlimit"; the running request's limit is expected to lift.
        manager.updateTask(running, new DownloadTask());
        long start = System.currentTimeMillis();
        waitFor("success /new");
        // Well under the 20 s the limited download would take.
        assertTrue(System.currentTimeMillis() - start < 10000);
        // The replaced task never started.
        assertFalse(events.contains("started /old"));
    }

    @Test
    public void deleteTaskPausesRunningTaskAndStartsNext() throws Exception {
        // About a second of slow body, so the delete lands mid-download.
        serveSlowly("/del", bytes(100000));
        serve("/next", bytes(10), null);
        manager = new DownloadRequestManager(this);
        DownloadTask deleted = task("/del", 0, 5);
        manager.submitTask(deleted);
        manager.submitTask(task("/next", 0, 5));
        waitFor("started /del");

        // Deleting a running task is reported as a pause, and the next task of its group starts.
        manager.deleteTask(deleted);
        assertFalse(manager.containTask(deleted));
        waitFor("success /next");
        // Extra time to catch any late events from the deleted task.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(Arrays.asList("started /del", "paused /del", "started /next", "success /next"), events);
    }

    @Test
    public void serverErrorIsRetriedAfterBackoffThenReportedWithPageHead() throws Exception {
        // Every request gets a 404 with an HTML body, which the manager records as the page head.
        server.createContext("/missing", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            answer(exchange, 404, "<html>not here</html>".getBytes("UTF-8"));
        });
        manager = new DownloadRequestManager(this);
        DownloadTask task = task("/missing", 0, 0);
        // Two retries allowed, so three attempts before onError.
        task.putInt("mrtimes", 2);
        manager.submitTask(task);

        waitForErrorHandled(task, 1);
        // The first retry comes 5000 ms of looper time after the first error is handled: not at
        // 4900, yes at 5000.
        advance(4900);
        assertFalse(events.contains("retry /missing"));
        advance(100);
        assertTrue(events.contains("retry /missing"));
        waitForErrorHandled(task, 2);
        // 10000 ms covers the delay before the second retry.
        advance(10000);
        waitFor("error /missing");

        assertEquals(Arrays.asList("started /missing", "retry /missing", "started /missing", "retry /missing",
                "started /missing", "error /missing"), events);
        assertTrue(errors.get(task) instanceof ServerError);
        // The third attempt's record: HTTP code and the start of the error page, read as text.
        Map<String, String> last = errorInfo(task).get(2);
        assertEquals("404", last.get("httpcode"));
        assertEquals("<html>not here</html>", last.get("fhead"));
    }

    @Test
    public void droppedDownloadResumesWithRangeOnRetry() throws Exception {
        byte[] body = bytes(100000);
        // A latch already at zero: the first request declares 100000 bytes, sends 50000, then
        // drops at once.
        serve("/drop", body, new CountDownLatch(0), "v1");
        manager = new DownloadRequestManager(this);
        DownloadTask task = task("/drop", 0, 0);
        task.putInt("mrtimes", 1);
        manager.submitTask(task);

        // The short body fails the request; after handling, 5000 ms of clock lets the retry run.
        waitForErrorHandled(task, 1);
        advance(5000);
        waitFor("success /drop");
        assertArrayEquals(body, Files.readAllBytes(file(task).toPath()));
        assertEquals(null, ranges.get(0));
        // The retry asks from a non-zero offset, the length kept in the temp file.
        assertTrue(ranges.get(1).matches("bytes=[1-9][0-9]*-"));
    }

    @Test
    public void changedEtagOnResumeFailsAndDeletesFiles() throws Exception {
        // Held until the connectivity broadcast is sent, so the first request is still open when
        // it arrives.
        CountDownLatch drop = new CountDownLatch(1);
        // The first request gets ETag v1, later ones v2.
        serve("/etag", bytes(100000), drop, "v1", "v2");
        manager = new DownloadRequestManager(this);
        DownloadTask task = task("/etag", 0, 0);
        task.putInt("mrtimes", 1);
        manager.submitTask(task);
        waitFor("started /etag");
        // a connectivity change that is still settling makes the retry reuse the request.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        drop.countDown();

        waitForErrorHandled(task, 1);
        advance(5000);
        waitFor("error /etag");
        // The resumed request sees v2 where v1 was, so the run fails with EtagError, reported as
        // the final error.
        assertTrue(errors.get(task) instanceof EtagError);
        // Both the temp file and the target are gone after the failure.
        waitFor(() -> !new File(file(task).getPath() + ".tmp").exists());
        assertFalse(file(task).exists());
    }

    @Test
    public void waitingTaskStartsOnlyAfterNetworkChangeSettles() throws Exception {
        serve("/n", bytes(10), null);
        // No active network at all.
        setNetwork(-1, 0);
        manager = new DownloadRequestManager(this);
        DownloadTask task = task("/n", 0, 0);
        manager.submitTask(task);
        // With no network the task is held but not started.
        assertTrue(manager.containTask(task));
        assertFalse(manager.isTaskDownloading());

        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Nothing starts until 5000 ms after the broadcast.
        advance(4900);
        assertFalse(manager.isTaskDownloading());
        advance(100);
        assertTrue(manager.isTaskDownloading());
        waitFor("success /n");
    }

    // --- the listener, as a caller writes it: it counts "crtimes" in onRetry.

    @Override
    public void onStarted(DownloadTask task) {
        events.add("started " + name(task));
    }

    @Override
    public void onSuccess(DownloadTask task) {
        events.add("success " + name(task));
    }

    @Override
    public void onError(DownloadTask task, Exception error) {
        events.add("error " + name(task));
        // The error object is kept so tests can check its type.
        errors.put(task, error);
    }

    @Override
    public void onProgress(DownloadTask task, ProgressInfo progressInfo) {
        progress.add(progressInfo.getProgress());
    }

    @Override
    public void onPaused(DownloadTask task) {
        events.add("paused " + name(task));
    }

    @Override
    public void onRetry(DownloadTask task, boolean isDeleteDownloadFile) {
        task.putInt("crtimes", task.getInt("crtimes") + 1);
        events.add("retry " + name(task));
    }

    // --- helpers

    private static String name(DownloadTask task) {
        // Keeps the slash: a url ending in "/a" gives "/a".
        String url = task.getString("url");
        return url.substring(url.lastIndexOf('/'));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private DownloadTask task(String path, int priority, int group) {
        DownloadTask task = new DownloadTask();
        task.putString("url", url(path));
        // The path plus ".bin" in the temp folder, e.g. "/a.zip" gives a.zip.bin, so extracted
        // entries land beside it.
        task.putString("path", new File(folder.getRoot(), path.substring(1) + ".bin").getPath());
        task.putInt("priority", priority);
        task.putInt("dgroup", group);
        task.putExtendString("maxconcurrency", "1");
        return task;
    }

    private static File file(DownloadTask task) {
        return new File(task.getString("path"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> errorInfo(DownloadTask task) {
        // The per-error maps under "errorinfo", or an empty list before any error is recorded.
        Object info = task.getProcessLocalInfo().get("errorinfo");
        return info == null ? Collections.<Map<String, String>>emptyList() : (List<Map<String, String>>) info;
    }

    private void setNetwork(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A type below 0 leaves no active network; otherwise a connected network of that type and
        // subtype.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Varies with position, with an extra step every 251 bytes, so bytes written at a
            // wrong offset change the content.
            bytes[i] = (byte) (i * 31 + i / 251);
        }
        return bytes;
    }

    private static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(("text of " + entry).getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private static void await(CountDownLatch latch, long ms) {
        try {
            latch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, byte[] body) throws IOException {
        // Length -1 tells HttpServer there is no body; 0 would mean a chunked body of any length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Serves body at path, honouring Range; the n-th request gets the n-th of etags (the last one
     * after that). With drop, the first request gets half the body and, once drop is counted down,
     * the connection drops.
     */
    private void serve(String path, final byte[] body, final CountDownLatch drop, final String... etags) {
        final AtomicInteger calls = new AtomicInteger();
        server.createContext(path, exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            int call = calls.getAndIncrement();
            if (etags.length > 0) {
                exchange.getResponseHeaders().set("ETag", "\"" + etags[Math.min(call, etags.length - 1)] + "\"");
            }
            // Declares the full length but sends half; the thrown exception makes the server drop
            // the connection, so the client sees the body end early.
            if (drop != null && call == 0) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                await(drop, 10000);
                throw new IOException("connection dropped on purpose");
            }
            // Drops all but digits, so "bytes=50000-" gives 50000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
            // 206 for a resumed request; -1 when nothing is left to send.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length == from ? -1 : body.length - from);
            exchange.getResponseBody().write(body, from, body.length - from);
            exchange.close();
        });
    }

    /** Serves body at path in 1 KB pieces 10 ms apart, ignoring Range. */
    private void serveSlowly(String path, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            for (int i = 0; i < body.length; i += 1024) {
                exchange.getResponseBody().write(body, i, Math.min(1024, body.length - i));
                exchange.getResponseBody().flush();
                // 10 ms between pieces.
                LockSupport.parkNanos(10000000);
            }
            exchange.close();
        });
    }

    private void advance(long ms) {
        // Runs main-looper work that falls due as its clock moves forward by ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitFor(String event) throws InterruptedException {
        waitFor(() -> events.contains(event));
    }

    /** Runs the main looper until the task's n-th error has been handled and its retry scheduled. */
    private void waitForErrorHandled(DownloadTask task, int n) throws InterruptedException {
        // Counting records alone is not enough; the n-th record must also hold its "wnet" entry.
        waitFor(() -> errorInfo(task).size() == n && errorInfo(task).get(n - 1).containsKey("wnet"));
    }

    /** Runs the main looper until condition holds, polling the background threads' work for 20 s. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // idle runs what is due without moving the clock, so timed delays pass through advance.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // Fails with the events so far after 20 s.
            assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
