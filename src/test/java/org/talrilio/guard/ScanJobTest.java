/*
 * Runs the background scan job directly under Robolectric, waits for it to report finished, and
 * then checks what it left behind: a saved scan report in Prefs and the notifications held by the
 * shadow NotificationManager. Both tests share runJob, which also asserts that the saved report
 * has scanned. One test checks the single posted notification's title, text and tap target; the
 * other checks that nothing is posted when notifying is switched off.
 */
package org.talrilio.guard;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.talrilio.guard.core.Finding;
import org.talrilio.guard.core.Prefs;
import org.talrilio.guard.core.ScanReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Prefs prefs = new Prefs(app);

    private List<Notification> runJob() throws Exception {
        ScanJob job = Robolectric.setupService(ScanJob.class);
        // onStartJob must return true, which means the work goes on after the call returns, so the
        // test has to wait for the shadow to mark the job finished.
        assertTrue(job.onStartJob(null));
        // Polls at most 600 times every 50 ms, about 30 seconds, before the next assertion fails
        // the test.
        for (int i = 0; i < 600 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(ScanReport.fromJson(prefs.lastReportJson()).hasScanned());
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void aBackgroundRunSavesTheReportAndNotifies() throws Exception {
        List<Notification> posted = runJob();

        ScanReport r = ScanReport.fromJson(prefs.lastReportJson());
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // The title is built from the saved report's own score, so with a score of 42 it must read
        // "Risk score 42/100 (" plus Finding.band(42) plus ")".
        assertEquals("Risk score " + r.score + "/100 (" + Finding.band(r.score) + ")",
                n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).endsWith(" new since the previous scan"));
        // The notification's content intent must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withNotifyOffNothingIsPosted() throws Exception {
        // The preference is set before runJob starts the job, so that run sees it.
        prefs.setNotifyOnFindings(false);
        assertTrue(runJob().isEmpty());
    }
}
