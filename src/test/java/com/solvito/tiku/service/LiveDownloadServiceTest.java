/*
 * Drives the download service through its broadcast commands, while the downloader fetches each
 * recording from the folder or loopback server that the gensee.vod.server property names. Each
 * test inserts live_vod rows the way other screens do, creates the service, and sends add, stop,
 * begin, delete or list intents. It then checks the statuses in the database, the toasts shown,
 * and the entity list the service broadcasts back. A trigger records every status update in order,
 * so a test can check the whole sequence of writes as well as the final value.
 */
package com.solvito.tiku.service;

import static com.solvito.tiku.Broadcasts.await;
import static com.solvito.tiku.Broadcasts.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.Broadcasts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

    /**
     * The action of the service's list answers; they carry the VodDownEntity list under vodentity,
     * along with index and flag extras.
     */
    private static final String LIST = "com.solvito.yishi.tiku.live.vod.notifyWTKlist";
    /**
     * Rows hold statuses as the decimal text of the downloader's status numbers, so comparisons
     * use these strings.
     */
    private static final String START = "" + VodDownLoadStatus.START.getStatus();
    private static final String FINISH = "" + VodDownLoadStatus.FINISH.getStatus();
    private static final String STOP = "" + VodDownLoadStatus.STOP.getStatus();

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    /**
     * 200000 bytes, filled with seeded random data in setUp; every served recording has this
     * content, so a downloaded file can be compared byte for byte.
     */
    private final byte[] recording = new byte[200000];
    /**
     * Lets the held server send the second half of its response.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keeps every service created, so tearDown can destroy each one.
     */
    private final List<ServiceController<LiveDownloadService>> services = new ArrayList<>();
    private final Broadcasts answers = new Broadcasts(LIST);
    private final DatabaseUtil rows = new DatabaseUtil(RuntimeEnvironment.getApplication());
    /**
     * Opens yishi.db, the file DatabaseUtil names, so tests can add rows, a log table and a
     * trigger.
     */
    private final SQLiteDatabase db = rows.getWritableDatabase();
    private HttpServer http;

    @Before
    public void setUp() {
        new Random(7).nextBytes(recording);
        // By default recordings come from the temporary folder as file: URLs; serveHeld points the
        // property at its http server instead.
        System.setProperty("gensee.vod.server", "file:" + server.getRoot());
        // Logs every status written to a row, in order.
        db.execSQL("CREATE TABLE written (vodId TEXT, status TEXT)");
        // The trigger fires for every UPDATE on live_vod, including one that leaves the status
        // unchanged.
        db.execSQL("CREATE TRIGGER log AFTER UPDATE ON live_vod BEGIN INSERT INTO written VALUES (new.vodId, new.status); END");
    }

    @After
    public void tearDown() {
        services.forEach(ServiceController::destroy);
        // Counting down frees any handler that is still holding its response, so stop(0) can then
        // close the server at once.
        release.countDown();
        if (http != null) {
            http.stop(0);
        }
    }

    private void start(String... vodIds) {
        for (String vodId : vodIds) {
            // The row that the app's other screens write before asking for the download.
            db.execSQL("INSERT INTO live_vod (vodId) VALUES (?)", new Object[]{vodId});
        }
        // Only create() runs, with no start command, and the service has to hear the command
        // broadcasts from then on.
        services.add(Robolectric.buildService(LiveDownloadService.class).create());
    }

    private void serve(String vodId) throws Exception {
        // The file is named by the vodId, so the downloader's server-plus-id URL finds it in the
        // file: folder.
        Files.write(new File(server.getRoot(), vodId).toPath(), recording);
    }

    /** A loopback server that sends half of each recording, and the rest once released. */
    private void serveHeld() throws Exception {
        // Port 0 takes any free port, which is read back below for the property.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held handler sit waiting while another request is served, such as
        // the resumed download in recreatedServiceResumesDownload.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            // Declares the full 200000-byte length, so the downloader computes percentages against
            // the whole recording even while half of it is held back.
            exchange.sendResponseHeaders(200, recording.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(recording, 0, 100000);
                out.flush();
                // Waits at most ten seconds; if the latch is never released, the second half is
                // still written once the wait ends.
                release.await(10, TimeUnit.SECONDS);
                out.write(recording, 100000, 100000);
            } catch (Exception gone) {
                // the download was cut off
            }
        });
        http.start();
        System.setProperty("gensee.vod.server", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    /** Starts the service and a download of vodId that the server holds half way. */
    private void downloadHeld(String vodId) throws Exception {
        serveHeld();
        start(vodId);
        command("add", vodId);
        // The row reaches START once the connection is open, and it stays there while the server
        // holds back the second half.
        await(() -> START.equals(status(vodId)));
    }

    /** Starts the service and a download of vodId that finishes. */
    private void downloadFinished(String vodId) throws Exception {
        serve(vodId);
        start(vodId);
        command("add", vodId);
        await(() -> FINISH.equals(status(vodId)));
    }

    private static void command(String action, String vodId) {
        // send delivers the command with the app's custom permission and then runs the main
        // looper.
        send(new Intent("com.solvito.yishi.tiku.live.vod." + action).putExtra("vodId", vodId));
    }

    private String status(String vodId) {
        // Throws NullPointerException when the row is absent, because queryByVodId returns null in
        // that case.
        return rows.queryByVodId(vodId).status;
    }

    private List<String> written() {
        List<String> list = new ArrayList<>();
        // Joins each logged row as vodId:status, for example a:100.
        try (Cursor cursor = db.rawQuery("SELECT vodId || ':' || status FROM written", null)) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private VodDownEntity entry(String vodId) {
        // Reads only the latest list broadcast, and fails if none has been heard yet.
        for (VodDownEntity entity : (List<VodDownEntity>) answers.last(LIST).getSerializableExtra("vodentity")) {
            if (entity.getDownloadId.equals(vodId)) {
                return entity;
            }
        }
        return null;
    }

    @Test
    public void addDownloadsEachRecordingInTurn() throws Exception {
        serve("a");
        serve("b");
        start("a", "b");
        command("add", "a");
        command("add", "b");
        // Waiting for b alone is enough, because the downloader fetches one recording at a time in
        // queue order.
        await(() -> FINISH.equals(status("b")));
        // Each row is written 100, then START, then FINISH, and all of b's writes come after a's.
        assertEquals(Arrays.asList("a:100", "a:" + START, "a:" + FINISH, "b:100", "b:" + START, "b:" + FINISH), written());
        // localPath names the downloaded file, whose bytes must match the served recording.
        assertArrayEquals(recording, Files.readAllBytes(new File(rows.queryByVodId("a").localPath).toPath()));
    }

    @Test
    public void addRefusedShowsWhy() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vod");
        // A plain file sits at files/vod, the downloader's folder when none is given, so the
        // folder can't be made; download returns 3 and the service shows its toast for that code.
        folder.createNewFile();
        serveHeld();
        start("a");
        command("add", "a");
        assertEquals("SD卡异常", ShadowToast.getTextOfLatestToast());
        folder.delete();
        command("add", "a");
        // The first add makes a current behind the held server; this second add finds it already
        // downloading and gets code 1.
        command("add", "a");
        assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
        // An empty id gets code 5, which is checked before anything else.
        command("add", "");
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
        System.clearProperty("gensee.vod.server");
        // With no server address, code 6 is returned before the folder and queue checks, so even
        // the new id b is refused.
        command("add", "b");
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopThenBeginFinishes() throws Exception {
        downloadHeld("a");
        // Cuts the held download off mid-stream; the row receives STOP through the stop callback.
        command("stop", "a");
        await(() -> STOP.equals(status("a")));
        assertEquals(VodDownLoadStatus.STOP.getStatus(), entry("a").getnStatus);
        // Released first, so the fresh request made for begin gets the whole recording without
        // waiting.
        release.countDown();
        command("begin", "a");
        await(() -> FINISH.equals(status("a")));
        assertEquals(100, entry("a").getnPercent);
    }

    @Test
    public void stopLeavesRowWithEmptyStatus() throws Exception {
        serveHeld();
        start("a", "b");
        // b is still waiting behind the held a when it is stopped; the test expects only its list
        // entry to turn STOP while the row keeps this empty status.
        db.execSQL("UPDATE live_vod SET status = '' WHERE vodId = 'b'");
        command("add", "a");
        command("add", "b");
        command("stop", "b");
        assertEquals(VodDownLoadStatus.STOP.getStatus(), entry("b").getnStatus);
        assertEquals("", status("b"));
    }

    @Test
    public void deleteDropsEntries() throws Exception {
        downloadFinished("a");
        // delete takes its ids as a list under the vodlist extra.
        send(new Intent("com.solvito.yishi.tiku.live.vod.delete").putExtra("vodlist", new ArrayList<>(Arrays.asList("a"))));
        // The list broadcast heard after the delete must no longer contain a.
        assertNull(entry("a"));
    }

    @Test
    public void listBroadcastsSnapshotWithGrowingIndex() throws Exception {
        downloadFinished("a");
        // Each list answer must carry an index one greater than the previous answer's, and a flag
        // of 0.
        send(new Intent("com.solvito.yishi.tiku.live.vod.notifylist.service"));
        int index = answers.last(LIST).getIntExtra("index", -1);
        send(new Intent("com.solvito.yishi.tiku.live.vod.notifylist.service"));
        assertEquals(index + 1, answers.last(LIST).getIntExtra("index", -1));
        assertEquals(0, answers.last(LIST).getIntExtra("flag", -1));
        assertEquals(VodDownLoadStatus.FINISH.getStatus(), entry("a").getnStatus);
        // getnLength is the content length the source reported, 200000 bytes here.
        assertEquals(recording.length, entry("a").getnLength);
    }

    @Test
    public void missingRecordingFails() throws Exception {
        // No file is served for a, so opening its URL fails and the downloader reports FAILED.
        start("a");
        command("add", "a");
        await(() -> ("" + VodDownLoadStatus.FAILED.getStatus()).equals(status("a")));
    }

    @Test
    public void recreatedServiceResumesDownload() throws Exception {
        downloadHeld("a");
        // Destroying the first service ends its downloader, but the entries stay in the
        // downloader's per-folder store; start() with no ids then creates a service that is
        // expected to resume a from that store.
        services.remove(0).destroy();
        start();
        // Released only after the new service exists; the resumed fetch is a fresh request that
        // then gets the whole recording.
        release.countDown();
        await(() -> FINISH.equals(status("a")));
    }
}
