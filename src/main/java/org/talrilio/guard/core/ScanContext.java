package org.talrilio.guard.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * What a scanner gets to work with and where it puts its results.
 */
public final class ScanContext {

    public final Context app;
    public final Prefs prefs;
    public final ScanReport report;

    /**
     * Vendor watchlist: an advisory naming one of these is worth a human look
     * even when no version range was published.
     */
    public final List<String> watchlist = new ArrayList<>();

    /** How far back to look for "recently installed" apps, in days. */
    public int recentInstallDays = 14;

    public ScanContext(Context app, Prefs prefs, ScanReport report) {
        this.app = app;
        this.prefs = prefs;
        this.report = report;
        // These vendor words are fixed. buildProfile copies them into the catalogue profile.
        // ScanEngine.run replaces recentInstallDays from Prefs before any scanner runs.
        watchlist.add("google");
        watchlist.add("android");
        watchlist.add("qualcomm");
        watchlist.add("mediatek");
        watchlist.add("samsung");
        watchlist.add("microsoft");
        watchlist.add("apple");
        watchlist.add("linux");
    }

    /** Convenience for scanners: drop a raw fact on the report. */
    public void fact(String key, String value) {
        report.facts.put(key, value);
    }
}
