/*
 * Tests ScanEngine.run against Robolectric's shadow package manager and secure settings. Fake user
 * apps are installed with install, a scan is run, and the report's findings, per-app risk reasons,
 * score, catalogue counts and the ReportWriter summary are checked. The find and app helpers look
 * up a finding by id or an app by package and return null when it is absent. Decisions stored in
 * Prefs change the score only through recompute, which reuses the same report without scanning
 * again.
 */
package org.talrilio.guard.core;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.talrilio.guard.export.ReportWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanEngineTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Prefs prefs = new Prefs(app);

    /** Installs a user app installed just now; installer null leaves it unknown. */
    public static void install(String pkg, String label, String version, String installer) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version;
        pi.firstInstallTime = System.currentTimeMillis();
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        // Every fake app counts as installed just now and targets SDK 34.
        pi.applicationInfo.targetSdkVersion = 34;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The same package is passed as both install-source arguments.
        if (installer != null) shadowOf(app.getPackageManager()).setInstallSourceInfo(pkg, installer, installer);
    }

    /**
     * A linear search by id; a null result means the scan produced no such finding, which the last
     * test relies on.
     */
    private static Finding find(ScanReport r, String id) {
        for (Finding f : r.findings) if (f.id.equals(id)) return f;
        return null;
    }

    private static AppInfo app(ScanReport r, String pkg) {
        for (AppInfo a : r.apps) if (a.packageName.equals(pkg)) return a;
        return null;
    }

    private void enableAccessibility(String pkg, String label) {
        install(pkg, label, "1.0", null);
        // The setting takes "package/class", here "com.evil.reader/com.evil.reader.Svc", and
        // replaces any earlier value.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", pkg + "/" + pkg + ".Svc");
    }

    @Test
    public void infoWeighsNothingAndKeepOrIgnoreDropAFindingsWeight() {
        ScanReport r = ScanEngine.run(app, prefs, null);
        assertNotNull(find(r, "app-inventory"));
        Finding counted = null;
        // Every non-info finding is ignored; counted keeps the last one, so the test needs at
        // least one such finding in the scan.
        for (Finding f : r.findings) {
            if (!"info".equals(f.severity)) {
                prefs.setDecision(f.id, Prefs.IGNORE);
                counted = f;
            }
        }
        ScanEngine.recompute(r, prefs);
        // A score of 0 while app-inventory is still present shows that info findings add no
        // weight.
        assertEquals(0, r.score);

        prefs.setDecision(counted.id, Prefs.DONT_KEEP);
        ScanEngine.recompute(r, prefs);
        // DONT_KEEP brings the finding's weight back, while KEEP below removes it again, just as
        // IGNORE did.
        assertTrue(r.score > 0);
        prefs.setDecision(counted.id, Prefs.KEEP);
        ScanEngine.recompute(r, prefs);
        assertEquals(0, r.score);
    }

    @Test
    public void enabledAccessibilityServiceIsCriticalAndRanksTheAppFirst() {
        enableAccessibility("com.evil.reader", "Reader");
        ScanReport r = ScanEngine.run(app, prefs, null);

        Finding f = find(r, "app-accessibility");
        assertEquals("critical", f.severity);
        assertTrue(f.evidence.contains("Reader (com.evil.reader)"));
        assertTrue(app(r, "com.evil.reader").riskReasons.contains("accessibility service is switched on"));
        // Apps are ranked by risk, so the accessibility app comes first.
        assertEquals("com.evil.reader", r.apps.get(0).packageName);
    }

    @Test
    public void summaryListsFindingsCriticalFirstWithoutInfo() {
        enableAccessibility("com.evil.reader", "Reader");
        String s = ReportWriter.summary(ScanEngine.run(app, prefs, null));

        // Only lines starting with "[" are findings; "[CRITICAL] ..." gives rank("critical"), and
        // ranks must never go down and must stay below info's rank.
        int last = -1;
        for (String line : s.split("\n")) {
            if (!line.startsWith("[")) continue;
            int rank = Finding.rank(line.substring(1, line.indexOf(']')).toLowerCase());
            assertTrue(line, rank >= last && rank < Finding.rank("info"));
            last = rank;
        }
        // Equal indexes mean the accessibility finding is the first finding line in the summary.
        assertEquals(s.indexOf("\n["), s.indexOf("\n[CRITICAL] 1 app can read and control your screen"));
        // last > 0 requires the final finding line to have a rank above zero, so it is not the
        // only kind listed.
        assertTrue(s.startsWith("Sentinel scan - ") && last > 0);
    }

    @Test
    public void onlyAppsFromNoStoreAreSideloaded() {
        // "com.android.vending" is shown as Google Play; "com.example.files" is not treated as a
        // store.
        install("com.shop.app", "Shop", "1.0", "com.android.vending");
        install("com.side.app", "Side", "1.0", "com.example.files");
        ScanReport r = ScanEngine.run(app, prefs, null);

        List<String> side = find(r, "app-sideloaded").evidence;
        // Sideload evidence has the form "label <- installer".
        assertTrue(side.contains("Side <- com.example.files"));
        for (String line : side) assertFalse(line, line.startsWith("Shop"));
        assertEquals("Google Play", app(r, "com.shop.app").installerLabel());
        assertFalse(app(r, "com.shop.app").riskReasons.contains("not from an app store"));
    }

    @Test
    public void installedVersionsAreMatchedAgainstTheCatalogue() {
        install("org.exim", "Exim", "4.69", null);
        install("com.sonatype.nexus", "Nexus Repository Manager", "3.15.0", null);
        // A label with no ASCII letter or digit gives no product word, and the match goes on.
        install("org.example.notes", "\u0417\u0430\u043c\u0435\u0442\u043a\u0438", "2.0", null);
        ScanReport r = ScanEngine.run(app, prefs, null);

        // The evidence below shows that Exim 4.69 is the affected match, which leaves one patched
        // match among the other installs.
        assertEquals(1, r.affected);
        assertEquals(1, r.patched);
        // 40 is the number of entries in the bundled catalogue.
        assertEquals(40, r.catalogueEntries);
        Finding f = find(r, "kev-affected");
        assertEquals("high", f.severity);
        // The evidence line is made of the CVE id, the name twice and the rule that was hit, with
        // the installed version against the limit.
        assertEquals("CVE-2010-4344 \u00b7 Exim Exim \u00b7 installed 4.69 is < 4.70", f.evidence.get(0));
        // Only one match is stored even though two products matched, and its rule was hit.
        assertEquals(1, r.matches.size());
        assertTrue(r.matches.get(0).constraintHit);
        // The saved report keeps the match and its rule.
        assertEquals("< 4.70", ScanReport.fromJson(prefs.lastReportJson()).matches.get(0).rule.toString());
    }

    @Test
    public void aCatalogueThatFailsToLoadKeepsTheScannerFindings() {
        // A context whose getAssets throws, so the catalogue cannot load while the other scanners
        // still run.
        ContextWrapper broken = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                throw new IllegalStateException("no assets");
            }
        };
        ScanReport r = ScanEngine.run(broken, prefs, null);

        // The error text has the form "catalogue failed: " followed by the exception's simple
        // class name, a colon and its message.
        assertTrue(r.errors.contains("catalogue failed: IllegalStateException: no assets"));
        assertNotNull(find(r, "app-inventory"));
        // No kev-scope finding is produced when the catalogue fails to load.
        assertNull(find(r, "kev-scope"));
    }
}
