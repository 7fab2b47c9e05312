/*
 * Checks KSync's file sync against the local server. downFile must fetch only the files the device
 * lacks, uploadFile must send only the files the server lacks, and failures must reach the handler
 * as messages. Transfers run on pool threads, so tests wait on log with await. At the end they
 * wait until those threads are gone, judged against the threads alive when the test object was
 * built.
 */
package com.bratelix.ksynclib;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class KSyncFileTest extends KSyncTestBase {

    /**
     * Captured when the test instance is created, before any pool starts, so awaitPoolsEnd can
     * tell new threads from old ones.
     */
    private final Set<Thread> before = Thread.getAllStackTraces().keySet();

    private boolean logged(String prefix) {
        return log.stream().anyMatch(message -> message.startsWith(prefix));
    }

    /**
     * The file pools' threads end once their files are done.
     */
    private void awaitPoolsEnd() throws InterruptedException {
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
    }

    @Test
    public void downFileFetchesOnlyTheFilesTheDeviceLacks() throws Exception {
        File docs = new File(base, "docs");
        docs.mkdirs();
        // rules.txt already exists locally with other content. It must stay untouched and never
        // appear in the log.
        Files.write(new File(docs, "rules.txt").toPath(), "本机".getBytes(UTF_8));
        run(() -> KSync.getInstance(handler).downFile());
        await(() -> log.contains("1:文件prices.txt下载完成"));
        assertEquals(read(new File(data, "files/docs/prices.txt")), read(new File(docs, "prices.txt")));
        assertEquals("本机", read(new File(docs, "rules.txt")));
        assertFalse(log.toString(), log.toString().contains("rules.txt"));
        awaitPoolsEnd();
    }

    @Test
    public void uploadFileSendsTheFilesTheServerLacks() throws Exception {
        File reports = new File(base, "reports");
        reports.mkdirs();
        // The first report already exists on the server with other content. The server copy stays,
        // so files are compared by name only.
        Files.write(new File(reports, "2026-01.txt").toPath(), "本机一月".getBytes(UTF_8));
        Files.write(new File(reports, "2026-02.txt").toPath(), "二月检查报告".getBytes(UTF_8));
        run(() -> KSync.getInstance(handler).uploadFile());
        await(() -> logged("1:文件2026-02.txt上传完成"));
        assertEquals("二月检查报告", read(new File(data, "files/reports/2026-02.txt")));
        assertEquals("一月检查报告\n", read(new File(data, "files/reports/2026-01.txt")));
        awaitPoolsEnd();
    }

    @Test
    public void fileErrorsComeThroughTheCallback() throws Exception {
        run(() -> KSync.getInstance(handler).downFile("docs", asList("missing.txt")));
        await(() -> logged("80:文件missing.txt下载失败:服务器返回错误:404"));
        // A failed download must not leave its .tmp file behind.
        assertFalse(new File(base, "docs/missing.txt.tmp").exists());

        run(() -> KSync.getInstance(handler).uploadFile(""));
        assertEquals("80:文件上传错误:上传文件夹未配置", last());

        // An empty down_folder on the server makes downFile report that no sync folder is
        // configured.
        serve("\"down_folder\": \"docs\"", "\"down_folder\": \"\"");
        run(() -> KSync.getInstance(handler).downFile());
        assertEquals("80:服务器端未配置同步文件夹,请联系管理员", last());
    }
}
