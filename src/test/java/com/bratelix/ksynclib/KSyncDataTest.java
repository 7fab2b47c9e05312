/*
 * Runs KSync's data download and upload against a local KSyncServer, then reads the device's
 * SQLite database through rows. Each job runs on a worker thread through run, so its handler
 * messages are already in log when run returns. Changes from other clients reach the server
 * through serverGets before the next download. The tests cover incremental fetching, filtering by
 * dynamic params, the all-tables mode, sending local changes only once, local rows outlasting
 * server updates, triggers surviving a failed download, and errors reported through the handler.
 */
package com.bratelix.ksynclib;

import com.bratelix.ksynclib.model.KMap;
import com.bratelix.ksynclib.utils.KOkHttpUtil;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Collections;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KSyncDataTest extends KSyncTestBase {
    /**
     * A row that other clients upload in several tests. Later downloads are expected to bring it
     * to the device.
     */
    private static final String ROW_6 = "{\"id\":6,\"name\":\"新检查\",\"org_id\":1,\"enabled\":\"0\",\"update_time\":\"2026-02-01 08:00:00\"}";

    private void download(String... tables) throws InterruptedException {
        run(() -> KSync.getInstance(handler).download(tables));
    }

    @Test
    public void downloadCreatesTablesThenFetchesOnlyChangedRows() throws Exception {
        download();
        assertTrue(last(), last().startsWith("3:同步完成,本次同步耗时: "));
        // setUp opens a new database each time, so version 1 here comes from this first download.
        assertEquals(1, db.getVersion());
        assertEquals(asList("1", "2", "3", "4", "5"), rows("select id as v from petrol_check order by id"));
        assertEquals(asList("1", "2"), rows("select id as v from org order by id"));
        // Only petrol_check gets insert, update and delete triggers. org has none.
        assertEquals(asList("petrol_check_delete_trigger", "petrol_check_insert_trigger", "petrol_check_update_trigger"),
                rows("select name as v from sqlite_master where type='trigger' order by name"));

        // Row 1 is edited locally while the server stays unchanged. The second download adds row 6
        // but must not bring back the server copy of row 1.
        db.execSQL("update petrol_check set name='本机修改' where id=1");
        serverGets("{\"petrol_check\":[" + ROW_6 + "]}");
        download();
        assertEquals(asList("本机修改", "新检查"), rows("select name as v from petrol_check where id in (1, 6) order by id"));
    }

    @Test
    public void downloadOfOneTableKeepsOtherOrgAway() throws Exception {
        // org_id=2 goes out with every request, and the server keeps only rows whose org_id column
        // holds that value, leaving ids 3 and 4. org stays empty because only petrol_check is
        // named.
        KSyncConfig.addDyincParam("org_id", 2);
        download("petrol_check");
        assertEquals(asList("3", "4"), rows("select id as v from petrol_check order by id"));
        assertEquals(Collections.emptyList(), rows("select id as v from org"));
    }

    @Test
    public void allModelFetchesEveryTableInOneRequest() throws Exception {
        // Restarts the server with sync_model changed from single to all. The first download fills
        // the tables, and the second one must fetch the new rows of both tables.
        serve("\"single\"", "\"all\"");
        download();
        serverGets("{\"petrol_check\":[" + ROW_6 + "],\"org\":[{\"id\":3,\"name\":\"三号加油站\",\"enabled\":\"0\",\"update_time\":\"2026-02-01 08:00:00\"}]}");
        // Clearing log lets the checks below see only the second download's messages.
        log.clear();
        download();
        assertTrue(log.toString(), log.contains("1:开始数据同步..."));
        assertTrue(last(), last().startsWith("3:同步完成"));
        assertEquals(asList("1", "2", "3", "4", "5", "6"), rows("select id as v from petrol_check order by id"));
        assertEquals(asList("1", "2", "3"), rows("select id as v from org order by id"));
    }

    @Test
    public void uploadSendsLocalChangesOnce() throws Exception {
        download();
        // One insert and two updates, matching the server's count of three received records.
        db.execSQL("insert into petrol_check(id, name, org_id, enabled, update_time) values (7, '本机新增', 1, '0', '2026-02-02 08:00:00')");
        db.execSQL("update petrol_check set name='本机修改' where id=1");
        db.execSQL("update petrol_check set enabled='1' where id=2");
        run(() -> KSync.getInstance(handler).uploadData());
        assertEquals("3:数据上传完成,处理结果:共接收3条记录", last());
        // No change record is left with enabled '0' after a successful upload, which is why the
        // second upload below finds nothing to send.
        assertEquals(Collections.emptyList(), rows("select id as v from ksync_modify_record where enabled='0'"));
        // Asks the server directly for every petrol_check row, since lst "0" is lower than any
        // timestamp digits. This confirms that all three local changes arrived.
        KMap params = new KMap();
        params.put("cmd", "down_data_all");
        params.put("petrol_check", "0");
        String onServer = KOkHttpUtil.httpReq(KOkHttpUtil.ksyncURL, params, null);
        assertTrue(onServer, onServer.contains("本机新增") && onServer.contains("本机修改") && onServer.contains("\"enabled\":\"1\""));

        run(() -> KSync.getInstance(handler).uploadData());
        assertEquals("3:本机没有需要上传的数据", last());
    }

    @Test
    public void rowDeletedOnDeviceKeepsItsLocalState() throws Exception {
        download();
        db.execSQL("update petrol_check set enabled='1' where id=3");
        // The server changes row 3 after the device set its enabled to '1', which this test treats
        // as deleted on the device. The row must keep its local name and flag.
        serverGets("{\"petrol_check\":[{\"id\":3,\"name\":\"服务器修改\",\"org_id\":2,\"enabled\":\"0\",\"update_time\":\"2026-02-03 08:00:00\"}]}");
        download();
        assertEquals(asList("消防检查|1"), rows("select name || '|' || enabled as v from petrol_check where id=3"));
    }

    @Test
    public void failedDownloadKeepsRecordingLocalChanges() throws Exception {
        String triggers = "select count(*) as v from sqlite_master where type='trigger'";
        // ROW_6 with an extra note column that the device table does not have, so applying it ends
        // the download with an error.
        String badRow = "{\"petrol_check\":[" + ROW_6.replace("{", "{\"note\":\"新列\",") + "]}";
        download();
        serverGets(badRow);
        download();
        assertTrue(last(), last().startsWith("80:数据同步错误:"));
        // All three triggers must still exist after the failed download, so local edits keep being
        // recorded.
        assertEquals(asList("3"), rows(triggers));

        // Repeats the same failure in the all-tables mode.
        serve("\"single\"", "\"all\"");
        serverGets(badRow);
        download();
        assertTrue(last(), last().startsWith("80:数据同步错误:"));
        assertEquals(asList("3"), rows(triggers));
    }

    @Test
    public void errorsComeThroughTheCallback() throws Exception {
        // For an unknown appid the server's connecting reply has no app, which the library reports
        // as the Appid error.
        KSyncConfig.appid = "unknown";
        download();
        assertEquals("80:数据同步错误:Appid为空,请检查配置文件", last());

        // The port was free and its socket is closed before the download, so nothing should be
        // listening there.
        try (ServerSocket closed = new ServerSocket(0)) {
            KSyncConfig.url = "http://127.0.0.1:" + closed.getLocalPort();
        }
        download();
        assertTrue(last(), last().startsWith("80:数据同步错误:"));
    }
}
