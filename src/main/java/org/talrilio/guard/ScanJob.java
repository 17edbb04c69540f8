package org.talrilio.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.talrilio.guard.core.Finding;
import org.talrilio.guard.core.Prefs;
import org.talrilio.guard.core.ScanEngine;
import org.talrilio.guard.core.ScanReport;

/**
 * The daily background scan, with a notification when it finds anything above info.
 */
public final class ScanJob extends JobService {

    static final int JOB_ID = 1;
    private static final String CHANNEL = "findings";

    /** Schedules the daily scan when on, cancels it when off. */
    static void schedule(Context c, boolean on) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!on) {
            js.cancel(JOB_ID);
            return;
        }
        // Scheduling again would restart the period, so a pending job is left as it is.
        if (js.getPendingJob(JOB_ID) == null) {
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, ScanJob.class))
                    .setPeriodic(24 * 60 * 60 * 1000L).build());
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            public void run() {
                Prefs prefs = new Prefs(ScanJob.this);
                ScanReport r = ScanEngine.run(getApplicationContext(), prefs, null);
                if (prefs.notifyOnFindings()) notifyFindings(r);
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void notifyFindings(ScanReport r) {
        int above = 0;
        for (int i = 0; i < r.findings.size(); i++) {
            if (Finding.rank(r.findings.get(i).severity) < Finding.rank("info")) above++;
        }
        if (above == 0) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.channel),
                NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        nm.notify(JOB_ID, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(getString(R.string.notify_title, r.score, Finding.band(r.score)))
                .setContentText(getString(R.string.notify_text, above, r.deltaNew))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
