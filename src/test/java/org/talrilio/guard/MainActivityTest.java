package org.talrilio.guard;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.talrilio.guard.core.Finding;
import org.talrilio.guard.core.Prefs;
import org.talrilio.guard.core.ScanEngine;
import org.talrilio.guard.core.ScanEngineTest;
import org.talrilio.guard.core.ScanReport;
import org.talrilio.guard.export.ReportWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Prefs prefs = new Prefs(app);

    @Before
    public void clearFileProviderCache() throws Exception {
        // FileProvider caches its roots statically, while every test gets a new data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A scan as the Scan button runs it, then the app opened on its report. */
    private MainActivity openScanned() {
        ScanEngine.run(app, prefs, null);
        return open();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent shared(MainActivity a, int menuItem) {
        shadowOf(a).clickMenuItem(menuItem);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the latest dialog's OK-side button; the dialog delivers the click through the main looper. */
    private static void confirm() {
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanButtonRunsOffTheMainThreadAndShowsTheReport() throws Exception {
        MainActivity a = open();
        assertEquals(a.getString(R.string.no_scan), text(a, R.id.score));

        a.findViewById(R.id.scan).performClick();
        assertFalse(a.findViewById(R.id.scan).isEnabled());
        for (int i = 0; i < 600 && !a.findViewById(R.id.scan).isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ScanReport r = ScanReport.fromJson(prefs.lastReportJson());
        assertEquals("100% \u00b7 Done", text(a, R.id.status));
        assertEquals("Risk score: " + r.score + "/100 (" + Finding.band(r.score) + ")", text(a, R.id.score));
        assertEquals(Finding.bandColor(r.score), ((TextView) a.findViewById(R.id.score)).getCurrentTextColor());
        assertEquals(r.findings.size(), ((LinearLayout) a.findViewById(R.id.findings)).getChildCount());
    }

    @Test
    public void openingRescoresTheSavedReportWithCurrentDecisionsAndShowsTheChange() {
        ScanEngine.run(app, prefs, null);
        ScanEngineTest.install("com.fresh.app", "Fresh", "1.0", null);
        ScanReport r = ScanEngine.run(app, prefs, null);
        for (Finding f : r.findings) prefs.setDecision(f.id, Prefs.IGNORE);
        MainActivity a = open();
        assertEquals("Risk score: 0/100 (low)", text(a, R.id.score));
        assertTrue(text(a, R.id.summary).contains(a.getString(R.string.delta, r.deltaScore, r.deltaNew)));
        assertTrue(r.deltaNew > 0);
    }

    @Test
    public void aDecisionOnAFindingRescoresAtOnceAndIsAudited() {
        MainActivity a = openScanned();
        String before = text(a, R.id.score);
        Finding top = ReportWriter.sortFindings(ScanReport.fromJson(prefs.lastReportJson()).findings).get(0);

        ((LinearLayout) a.findViewById(R.id.findings)).getChildAt(0).performClick();
        confirm();
        shadowOf(latest()).clickOnItem(1);

        assertEquals(Prefs.IGNORE, prefs.decision(top.id));
        assertFalse(before.equals(text(a, R.id.score)));
        assertTrue(((TextView) ((LinearLayout) a.findViewById(R.id.findings)).getChildAt(0)).getText().toString()
                .endsWith(top.title + " \u00b7 ignore"));
        assertTrue(prefs.auditList().get(prefs.auditList().size() - 1).endsWith("decision \u00b7 " + top.id + " \u00b7 ignore"));

        ((LinearLayout) a.findViewById(R.id.findings)).getChildAt(0).performClick();
        confirm();
        shadowOf(latest()).clickOnItem(3);
        assertNull(prefs.decision(top.id));
        assertEquals(before, text(a, R.id.score));
    }

    @Test
    public void shareSummarySendsTheSummaryText() {
        MainActivity a = openScanned();
        Intent send = shared(a, R.id.share_summary);
        assertEquals(ReportWriter.summary(ScanReport.fromJson(prefs.lastReportJson())),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exportsShareTheWrittenHtmlAndJsonFiles() throws Exception {
        // A failing scanner's message, with its quotes and apostrophe, goes into the audit log.
        ScanEngine.run(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public PackageManager getPackageManager() {
                throw new IllegalStateException("can't read \"packages\"");
            }
        }, prefs, null);
        MainActivity a = openScanned();
        int[] items = {R.id.export_html, R.id.export_json};
        String[] types = {"text/html", "application/json"};
        String[] starts = {"<!doctype html>", "{\n  \"report\": {"};
        String body = "";
        for (int i = 0; i < items.length; i++) {
            Intent send = shared(a, items[i]);
            assertEquals(types[i], send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://org.talrilio.guard.fileprovider", uri.toString().substring(0, 41));
            InputStream in = app.getContentResolver().openInputStream(uri);
            body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            assertTrue(body, body.startsWith(starts[i]));
        }
        JSONArray audit = new JSONObject(body).getJSONArray("audit");
        assertEquals(prefs.auditList().size(), audit.length());
        for (int i = 0; i < audit.length(); i++) assertEquals(prefs.auditList().get(i), audit.getString(i));
        assertTrue(audit.getString(0).endsWith("failed: IllegalStateException: can't read \"packages\""));
    }

    @Test
    public void fullReportIsLoadedInAWebView() {
        MainActivity a = openScanned();
        shadowOf(a).clickMenuItem(R.id.full_report);
        Dialog page = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Sentinel scan report</h1>") && html.contains("Installed apps"));
    }

    @Test
    public void backgroundScanAndNotifySettingsFollowTheMenu() {
        MainActivity a = open();
        JobScheduler js = (JobScheduler) app.getSystemService(JobScheduler.class);
        assertEquals(1, js.getAllPendingJobs().size());

        shadowOf(a).clickMenuItem(R.id.background_scan);
        assertFalse(prefs.backgroundScan());
        assertTrue(js.getAllPendingJobs().isEmpty());
        shadowOf(a).clickMenuItem(R.id.background_scan);
        assertEquals(ScanJob.class.getName(), js.getPendingJob(ScanJob.JOB_ID).getService().getClassName());

        shadowOf(a).clickMenuItem(R.id.notify_findings);
        assertFalse(prefs.notifyOnFindings());
    }

    @Test
    public void recentInstallsWindowTakesANumberAndIgnoresAnythingElse() {
        MainActivity a = open();
        String[] entries = {"30", "", "abc"};
        for (String entry : entries) {
            shadowOf(a).clickMenuItem(R.id.recent_days);
            EditText days = (EditText) shadowOf(latest()).getView();
            days.setText(entry);
            confirm();
            assertEquals(30, prefs.recentInstallDays());
        }

        ScanEngineTest.install("com.fresh.app", "Fresh", "1.0", null);
        ScanReport r = ScanEngine.run(app, prefs, null);
        boolean seen = false;
        for (Finding f : r.findings) seen |= f.id.equals("app-recent") && f.title.endsWith("in the last 30 days");
        assertTrue(seen);
    }

    @Test
    public void clearAuditLogEmptiesIt() {
        MainActivity a = openScanned();
        assertFalse(prefs.auditList().isEmpty());
        shadowOf(a).clickMenuItem(R.id.clear_audit);
        assertTrue(prefs.auditList().isEmpty());
    }

    @Test
    public void resetAfterConfirmingWipesEverythingAndShowsNoScan() {
        MainActivity a = openScanned();
        prefs.setNotifyOnFindings(false);
        shadowOf(a).clickMenuItem(R.id.reset);
        confirm();

        assertEquals("", prefs.lastReportJson());
        assertTrue(prefs.notifyOnFindings());
        assertEquals(a.getString(R.string.no_scan), text(a, R.id.score));
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.findings)).getChildCount());
    }
}
