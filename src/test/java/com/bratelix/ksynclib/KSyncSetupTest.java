/*
 * Covers checks outside a sync run: a missing URL reported to the handler when KSync is created,
 * KNetUtil.ping sending each output line or its failure, and KSyncConfig's free-memory figure.
 */
package com.bratelix.ksynclib;

import android.app.ActivityManager;
import android.content.Context;

import com.bratelix.ksynclib.utils.KNetUtil;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KSyncSetupTest extends KSyncTestBase {

    @Test
    public void missingSettingIsReportedToHandler() {
        KSyncConfig.url = "";
        KSync.getInstance(handler);
        // The message is posted to the main looper, and idle delivers it before the check.
        idle();
        assertEquals(Collections.singletonList("80:请在KSyncConfig中设置同步URL!"), log);
    }

    @Test
    public void pingDeliversEachLineOrTheFailure() throws Exception {
        KNetUtil.ping("echo ksync", handler);
        await(() -> log.contains("1:ksync"));
        // A command that cannot run yields a single error message, making two entries in log.
        KNetUtil.ping("no-such-command-ksync", handler);
        await(() -> log.size() == 2);
        assertTrue(last(), last().startsWith("80:命令失败,错误原因:"));
    }

    @Test
    public void availableMemoryIsInKB() {
        // Robolectric's device reports no memory until it is given some.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 3145728 bytes divided by 1024 gives the expected 3072 KB.
        memoryInfo.availMem = 3145728;
        shadowOf((ActivityManager) KSyncConfig.context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        assertEquals(3072, KSyncConfig.getSystemAvaialbeMemorySize());
    }
}
