/*
 * Gives each test a fresh setup: a copy of stubs/data served by a KSyncServer on a free port, and
 * a new SQLite database and base folder handed to KSyncConfig. A main-looper Handler records every
 * message in log. Tests change the server's data by editing app.json and restarting through serve,
 * or by uploading rows with serverGets. run and await both drain the Robolectric main looper so
 * handler messages appear in log. KSyncConfig and KSyncService.service are static, so setUp resets
 * them, and tearDown stops the server and closes the database.
 */
package com.bratelix.ksynclib;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bratelix.ksynclib.model.KMap;
import com.bratelix.ksynclib.service.KSyncService;
import com.bratelix.ksynclib.sqlite.KSyncDao;
import com.bratelix.ksynclib.utils.KOkHttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import ksyncserver.KSyncServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A host app's setup: KSyncConfig on a new database and base folder, against the server stand-in on
 * its own copy of stubs/data; every message to the handler lands in log as "what:text".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KSyncTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected final List<String> log = new ArrayList<>();
    /**
     * Runs on the main looper, which Robolectric advances only when idle is called. Messages
     * therefore wait until run, idle or await.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            log.add(msg.what + ":" + msg.obj);
        }
    };
    protected File data;
    protected File base;
    protected SQLiteDatabase db;
    private KSyncServer server;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data");
        Path from = Paths.get("stubs/data");
        // skip(1) drops the root itself. Files.walk lists a folder before its contents, so each
        // folder is copied as an empty folder before the files inside it.
        for (Path path : Files.walk(from).skip(1).collect(Collectors.toList())) {
            Files.copy(path, data.toPath().resolve(from.relativize(path).toString()));
        }
        base = tmp.newFolder("base");
        db = SQLiteDatabase.openOrCreateDatabase(new File(tmp.getRoot(), "pad.db"), null);
        KSyncConfig.initConfig(RuntimeEnvironment.getApplication(), db, "demo", "", "pad1", base.getPath());
        // dynicParam is static, so entries added by one test would otherwise reach the next.
        KSyncConfig.dynicParam.clear();
        // Replaces whatever service a previous test left in the static field.
        KSyncService.service = new KSyncService();
        // Starts the server with app.json unchanged.
        serve("", "");
    }

    @After
    public void tearDown() {
        server.stop();
        db.close();
    }

    /**
     * (Re)starts the stand-in after replacing text in its app.json, and points KSyncConfig.url at it.
     */
    protected void serve(String from, String to) throws IOException {
        // Stopping the old server frees its port and drops the rows uploaded to it, because the
        // new one rereads app.json.
        if (server != null) {
            server.stop();
        }
        Path json = data.toPath().resolve("app.json");
        // The edit is written to the copy in data, so later restarts in the same test keep earlier
        // edits.
        Files.write(json, read(json.toFile()).replace(from, to).getBytes(UTF_8));
        server = new KSyncServer(data);
        // Port 0 lets the system choose a free port, and the returned base address becomes the URL
        // for every request.
        KSyncConfig.url = server.start(0);
    }

    /**
     * Another client's upload: {tbl_name: [rows]} reach the server.
     */
    protected void serverGets(String rows) throws IOException {
        KMap params = new KMap();
        params.put("cmd", "upload_data");
        // Sent with the configured appid and clientid. The reply text is ignored, and an error
        // status throws.
        KOkHttpUtil.httpReq(KOkHttpUtil.ksyncURL, params, rows);
    }

    /**
     * Runs a job on a worker thread, as a host app does, then delivers its messages.
     */
    protected void run(Runnable job) throws InterruptedException {
        Thread thread = new Thread(job);
        thread.start();
        // join lets the job finish before messages are delivered. Work it hands to other threads
        // may still post later, which is what await is for.
        thread.join();
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers messages until done holds, for at most 10 seconds.
     */
    protected void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 seconds, and each round drains the looper before
        // checking again.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checking once more after the loop fails the test with the log attached.
        assertTrue("log: " + log, done.getAsBoolean());
    }

    protected String last() {
        return log.get(log.size() - 1);
    }

    protected List<String> rows(String sql) {
        // The query must name its column v.
        return new KSyncDao(db).querySingleField(sql, "v");
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }
}
