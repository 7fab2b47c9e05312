/*
 * Drives the two screens through Robolectric. The debug screen's boxes start from KSyncConfig, and
 * its buttons run jobs with whatever the boxes hold. The XJ screen downloads data and then files.
 * Results are awaited on the screens' text views rather than on log.
 */
package com.bratelix.ksynclib.activity;

import android.widget.EditText;
import android.widget.TextView;

import com.bratelix.ksynclib.KSyncConfig;
import com.bratelix.ksynclib.KSyncTestBase;
import com.bratelix.ksynclib.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class KSyncScreensTest extends KSyncTestBase {

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void debugScreenRunsJobsWithWhatItsBoxesHold() throws Exception {
        KSyncDebugActivity activity = Robolectric.buildActivity(KSyncDebugActivity.class).setup().get();
        EditText txtUrl = activity.findViewById(R.id.txtUrl);
        TextView textView = activity.findViewById(R.id.textView);
        // The URL box starts with the configured server address.
        assertEquals(KSyncConfig.url, text(txtUrl));
        assertEquals("demo", text(activity.findViewById(R.id.txtApp)));

        activity.findViewById(R.id.btnDown).performClick();
        await(() -> text(textView).contains("同步完成,本次同步耗时"));
        assertEquals(asList("5"), rows("select count(*) as v from petrol_check"));

        // With the box emptied, the upload reports a missing URL, which shows that the button
        // reads the box.
        txtUrl.setText("");
        activity.findViewById(R.id.btnUpload).performClick();
        await(() -> text(textView).contains("请在KSyncConfig中设置同步URL!"));
    }

    @Test
    public void xjScreenDownloadsDataThenFiles() throws Exception {
        // Static flag, set before the activity is built, so the download goes on to files.
        KSyncXJActivity.isDownFile = true;
        KSyncXJActivity activity = Robolectric.buildActivity(KSyncXJActivity.class).setup().get();
        assertEquals("数据同步(demo)", text(activity.findViewById(R.id.tv_title)));
        assertEquals("同步地址:" + KSyncConfig.url, text(activity.findViewById(R.id.tv_iphost)));

        activity.findViewById(R.id.tv_download).performClick();
        TextView progress = activity.findViewById(R.id.tv_progressBar_text);
        File docs = new File(base, "docs");
        // Waits for both files in docs and the finished progress text, since the files come after
        // the data.
        await(() -> new File(docs, "rules.txt").exists() && new File(docs, "prices.txt").exists()
                && text(progress).contains("下载完成"));
        assertEquals(asList("5"), rows("select count(*) as v from petrol_check"));
    }
}
