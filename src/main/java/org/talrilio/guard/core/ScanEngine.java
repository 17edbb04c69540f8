/*
 * Runs a full device scan. Five scanners run in a fixed order and share one ScanContext and
 * report; then the device profile is matched against a vulnerability catalogue, and the findings
 * are de-duplicated by id, counted by severity and scored. The result is then compared with the
 * previous stored report and saved. A failing scanner or catalogue step is recorded in
 * report.errors, and the scan continues. Scoring reads the user's decisions from Prefs, so
 * recompute can rescore an existing report after a decision changes, without rescanning.
 */
package org.talrilio.guard.core;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.talrilio.guard.scanners.AppScanner;
import org.talrilio.guard.scanners.DeviceScanner;
import org.talrilio.guard.scanners.NetworkScanner;
import org.talrilio.guard.scanners.StorageScanner;
import org.talrilio.guard.scanners.SystemScanner;

/**
 * Runs every scanner, matches the catalogue, scores and produces a
 * {@link ScanReport}.
 */
public final class ScanEngine {

    private ScanEngine() {
    }

    /** Progress callback. */
    public interface Progress {
        /**
         * Called synchronously from run with a percentage that only rises, from 5 to 100, and a
         * short label.
         */
        void on(int percent, String label);
    }

    /**
     * Blocks until every step is done; progress may be null. It stores lastScanAt and the report
     * JSON, and appends one audit line.
     */
    public static ScanReport run(Context ctx, Prefs prefs, Progress progress) {
        ScanReport report = new ScanReport();
        ScanContext sc = new ScanContext(ctx.getApplicationContext(), prefs, report);
        // ScanContext starts at 14 days; the stored setting replaces that before any scanner runs.
        sc.recentInstallDays = prefs.recentInstallDays();
        report.startedAt = System.currentTimeMillis();

        // Order matters: de-duplication keeps the first finding per id, so an earlier scanner wins
        // over a later one, and all scanner findings win over catalogue findings with the same id.
        List<Scanner> scanners = new ArrayList<>();
        scanners.add(new AppScanner());
        scanners.add(new SystemScanner());
        scanners.add(new NetworkScanner());
        scanners.add(new StorageScanner());
        scanners.add(new DeviceScanner());

        List<Finding> found = new ArrayList<>();
        for (int i = 0; i < scanners.size(); i++) {
            Scanner s = scanners.get(i);
            if (progress != null) {
                // Spreads the scanners over 5 to 65 percent: with five scanners, i = 0..4 gives 5,
                // 17, 29, 41 and 53.
                progress.on(5 + Math.round(i / (float) scanners.size() * 60), "Running " + s.name());
            }
            try {
                List<Finding> got = s.scan(sc);
                // A null return is treated as no findings.
                if (got != null) {
                    found.addAll(got);
                }
            } catch (Throwable t) {
                // one failing scanner must not abort the whole scan
                String msg = s.name() + " failed: " + describe(t);
                // Catching Throwable also covers Errors; the failure goes both into the report and
                // into the audit log.
                report.errors.add(msg);
                prefs.audit("scanner error \u00b7 " + msg);
            }
        }

        if (progress != null) {
            progress.on(70, "Matching the vulnerability catalogue");
        }
        try {
            // This runs after the scanners because buildProfile reads report.apps as it stands by
            // then. If loading or matching throws, no kev-* finding is added, and only a report
            // error is recorded, with no audit line.
            matchCatalogue(ctx, sc, found);
        } catch (Throwable t) {
            report.errors.add("catalogue failed: " + describe(t));
        }

        // de-dupe by id, keep first occurrence
        Map<String, Finding> uniq = new LinkedHashMap<>();
        // Keeps the first Finding per id in encounter order; a later finding with the same id is
        // dropped, not merged.
        for (int i = 0; i < found.size(); i++) {
            Finding f = found.get(i);
            if (!uniq.containsKey(f.id)) {
                uniq.put(f.id, f);
            }
        }
        report.findings.addAll(uniq.values());

        if (progress != null) {
            progress.on(88, "Scoring");
        }

        // The duration is taken before scoring, so it excludes tallying, scoring and saving.
        report.finishedAt = System.currentTimeMillis();
        report.durationMs = report.finishedAt - report.startedAt;
        // The counts cover every finding, including ones the user kept or ignored, while the score
        // leaves those out.
        tally(report);
        applyScore(report, prefs);

        // delta vs. the previous scan
        ScanReport prev = ScanReport.fromJson(prefs.lastReportJson());
        // On the first scan, deltaScore and deltaNew are not set here.
        if (prev.hasScanned()) {
            report.deltaScore = report.score - prev.score;
            Set<String> old = new LinkedHashSet<>();
            for (int i = 0; i < prev.findings.size(); i++) {
                old.add(prev.findings.get(i).id);
            }
            // Only ids absent from the previous report are counted, and findings that disappeared
            // do not lower the count: previous {a,b} and current {b,c,d} give deltaNew 2.
            int added = 0;
            for (int i = 0; i < report.findings.size(); i++) {
                if (!old.contains(report.findings.get(i).id)) {
                    added++;
                }
            }
            report.deltaNew = added;
        }

        prefs.setLastScanAt(report.finishedAt);
        prefs.setLastReportJson(report.toJson());
        prefs.audit("scan finished in " + report.durationMs + " ms \u00b7 "
                + report.findings.size() + " findings \u00b7 risk " + report.score + "/100");

        if (progress != null) {
            progress.on(100, "Done");
        }
        return report;
    }

    /** Re-applies the user's Keep/Ignore decisions and rescores. */
    public static void recompute(ScanReport r, Prefs prefs) {
        // Same order as run: counts first, then score. Neither step saves the report.
        tally(r);
        applyScore(r, prefs);
    }

    /** Recomputes the score, skipping findings marked "keep" or "ignore". */
    public static void applyScore(ScanReport r, Prefs prefs) {
        // Findings with no decision, or marked DONT_KEEP, add their weight to the score.
        Map<String, String> dec = prefs.decisions();
        double sum = 0;
        for (int i = 0; i < r.findings.size(); i++) {
            Finding f = r.findings.get(i);
            String d = dec.get(f.id);
            if (Prefs.KEEP.equals(d) || Prefs.IGNORE.equals(d)) {
                continue;
            }
            sum += Finding.weight(f.severity);
        }
        // a weight sum of SCORE_DIVISOR maps to full risk, clamped to 0..100
        int score = (int) Math.round(sum / SCORE_DIVISOR * 100);
        r.score = Math.max(0, Math.min(100, score));
    }

    private static void tally(ScanReport r) {
        // The counts are rebuilt from scratch, so repeated calls don't accumulate; the keys are
        // the severity strings exactly as found.
        r.counts.clear();
        for (int i = 0; i < r.findings.size(); i++) {
            String s = r.findings.get(i).severity;
            Integer c = r.counts.get(s);
            r.counts.put(s, (c == null ? 0 : c) + 1);
        }
    }

    /** Sum of severity weights that maps to a "fully risky" phone. */
    private static final double SCORE_DIVISOR = 40.0;

    // ---- catalogue matching --------------------------------------------------

    /**
     * Matches the device profile against the CISA catalogue, filling the
     * report's catalogue fields and adding findings.
     */
    private static void matchCatalogue(Context ctx, ScanContext sc, List<Finding> out)
            throws Exception {
        Catalogue cat = Catalogue.load(ctx);
        // Version and size are recorded before profiling and matching, so they stay on the report
        // even if a later step throws.
        sc.report.catalogueVersion = cat.version();
        sc.report.catalogueEntries = cat.size();

        Catalogue.Profile profile = buildProfile(sc);
        Catalogue.Match m = cat.match(profile);
        sc.report.candidates = m.candidates;
        sc.report.affected = m.affected.size();
        sc.report.patched = m.patched.size();
        sc.report.unknown = m.unclear.size();
        sc.report.watchlistOnly = m.watchlist.size();

        // a bounded summary quotes whatever actually matched
        List<Catalogue.Entry> quoted = m.affected.isEmpty() ? m.watchlist : m.affected;
        sc.report.matches.addAll(cat.notable(quoted, 40));

        if (!m.affected.isEmpty()) {
            List<String> evidence = new ArrayList<>();
            boolean anyRansom = false;
            // The evidence holds at most the first 12 affected entries, and ransomware use is
            // checked only among those same 12 when choosing the severity.
            for (int i = 0; i < m.affected.size() && i < 12; i++) {
                Catalogue.Entry e = m.affected.get(i);
                evidence.add(e.cve + " \u00b7 " + e.label() + " \u00b7 installed " + e.installedVersion
                        + " is " + e.rule);
                anyRansom = anyRansom || e.ransomware;
            }
            // Catalogue findings use fixed ids, so user decisions on them carry over from one scan
            // to the next.
            out.add(new Finding("kev-affected",
                    m.affected.size() == 1
                            ? "1 exploited vulnerability matches an installed version"
                            : m.affected.size() + " exploited vulnerabilities match installed versions",
                    // known ransomware use raises a confirmed match to critical
                    anyRansom ? "critical" : "high",
                    "catalogue",
                    "The catalogue entry carries a version rule, and a version installed on this phone"
                            + " satisfies it. This is the strongest signal Sentinel can give: not 'your"
                            + " model is affected' but 'this exact installed version is inside the affected"
                            + " range'.",
                    "Update the affected app (or the component) now. If no update exists, stop using it.",
                    evidence));
        }

        if (!m.watchlist.isEmpty()) {
            List<String> evidence = new ArrayList<>();
            // Watchlist evidence is capped at 10 entries, each marked when ransomware use is
            // known; the finding itself is always "medium".
            for (int i = 0; i < m.watchlist.size() && i < 10; i++) {
                Catalogue.Entry e = m.watchlist.get(i);
                evidence.add(e.cve + " \u00b7 " + e.label()
                        + (e.ransomware ? " \u00b7 known ransomware use" : ""));
            }
            out.add(new Finding("kev-watchlist",
                    m.watchlist.size() + " exploited vulnerabilities name products this phone runs",
                    "medium",
                    "catalogue",
                    "These are entries in CISA's exploited-in-the-wild list whose vendor or product"
                            + " matches something on this device (your OS, chipset vendor or an installed"
                            + " app). Most advisories do not state a version range, so Sentinel cannot say"
                            + " whether your exact version is affected - it can only say the product is on"
                            + " the list.",
                    "Patch the app or the system update when your vendor ships it, and treat these"
                            + " products as worth watching rather than ignored.",
                    evidence));
        }

        if (!m.unclear.isEmpty()) {
            // The summary has only the unclear count and the candidate total, with no evidence
            // list.
            out.add(Finding.of("kev-unclear",
                    m.unclear.size() + " exploited-vulnerability entries could not be resolved to a version",
                    "info",
                    "catalogue",
                    "The catalogue matched " + m.candidates + " entries to products present on this device."
                            + " " + m.unclear.size() + " of them have no usable version rule in the advisory"
                            + " text, so the only honest answer is 'unclear'. This is a limit of the"
                            + " advisories, not of your device.",
                    "Nothing to do - this exists so the counts above are not mistaken for a clean bill of health."));
        }

        // Added whenever loading and matching succeed, even with zero candidates, so a successful
        // catalogue step always leaves a kev-scope finding.
        out.add(Finding.of("kev-scope",
                "Catalogue check ran against " + m.candidates + " relevant entries",
                "info",
                "catalogue",
                "Sentinel ships " + cat.size() + " CISA Known Exploited Vulnerabilities entries"
                        + " (catalogue " + cat.version() + ") and matched them against this device's OS"
                        + " build, chipset words and " + sc.report.apps.size() + " installed packages, plus"
                        + " the resolved versions of " + profile.versions.size() + " products.",
                "Use the Catalogue tab to read the entries that matched."));
    }

    /**
     * Builds the set of words and the product-to-version map that the catalogue matches against,
     * from Build fields and the apps on the report.
     */
    private static Catalogue.Profile buildProfile(ScanContext sc) {
        Catalogue.Profile p = new Catalogue.Profile();
        p.watchlist.addAll(sc.watchlist);
        // Build fields can be empty strings, and socFields gives "" below API 31.
        String[] seed = {
                "android", "linux kernel", "linux",
                Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT,
                Build.HARDWARE, Build.BOARD, Build.BOOTLOADER, Build.DISPLAY, Build.FINGERPRINT,
                socFields(),
        };
        for (int i = 0; i < seed.length; i++) {
            p.addWord(seed[i]);
        }
        // The OS release is entered before any app, so a package part named "android" never
        // replaces it.
        p.versions.put("android", Build.VERSION.RELEASE);
        for (int i = 0; i < sc.report.apps.size(); i++) {
            AppInfo a = sc.report.apps.get(i);
            p.addWord(a.label);
            p.addWord(a.packageName);
            // every reverse-DNS component is a vendor word (com.google.android...)
            String[] parts = a.packageName.split("\\.");
            for (int j = 0; j < parts.length; j++) {
                p.addWord(parts[j]);
                if (Versions.firstVersion(a.versionName) != null
                        && !p.versions.containsKey(parts[j]) && parts[j].length() >= 4) {
                    p.versions.put(parts[j].toLowerCase(Locale.US), a.versionName);
                }
            }
            // the first word of the label is often the product name advisories use
            if (!a.label.isEmpty() && Versions.firstVersion(a.versionName) != null) {
                // A label like "Chrome Beta" yields the head "chrome". A label starting with
                // punctuation, or with no ASCII letter or digit, gives an empty head, and the length
                // check skips it.
                String[] words = a.label.split("[^A-Za-z0-9]+");
                // Label heads share the version map with package parts, so whichever is entered
                // first for a word keeps its version.
                String head = words.length == 0 ? "" : words[0].toLowerCase(Locale.US);
                if (head.length() >= 4 && !p.versions.containsKey(head)) {
                    p.versions.put(head, a.versionName);
                }
            }
        }
        return p;
    }

    private static String describe(Throwable t) {
        // Yields e.g. "IllegalStateException: bad input", or just the simple class name when the
        // message is null.
        String m = t.getMessage();
        return t.getClass().getSimpleName() + (m == null ? "" : ": " + m);
    }

    private static String socFields() {
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31 (S), hence the guard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return "";
        }
        return Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
    }
}
