/*
 * Tests the Catalogue loaded from the app's assets. One test feeds a Profile of product words,
 * installed versions and a vendor watchlist into match and checks how the candidate entries are
 * sorted into affected, patched, unclear and watchlist. It also checks that a match result stays
 * unchanged when the profile changes later. The other test checks how notable picks and orders
 * entries.
 */
package org.talrilio.guard.core;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Reduces entries to their CVE ids so that lists can be compared as strings in one assertion.
     */
    private static List<String> cves(List<Catalogue.Entry> es) {
        List<String> out = new ArrayList<>();
        for (Catalogue.Entry e : es) out.add(e.cve);
        return out;
    }

    @Test
    public void eachCandidateIsAffectedPatchedWatchlistedOrUnclear() throws Exception {
        Catalogue cat = Catalogue.load(RuntimeEnvironment.getApplication());
        // The expected counts and ids below hold only for this bundled catalogue version.
        assertEquals("2025.08.25", cat.version());

        Catalogue.Profile p = new Catalogue.Profile();
        p.watchlist.add("qualcomm");
        p.addWord("Qualcomm SM8550");   // 4 entries, no version rule, watched vendor
        p.addWord("Exim");              // "before 4.70"
        p.versions.put("exim", "4.69");
        p.addWord("mongo-express");     // "before 0.54.0"
        p.versions.put("mongo-express", "0.54.0");
        p.addWord("GNU");               // "through 4.3", but no installed version
        // Null and blank words add no candidates: 4 Qualcomm entries plus Exim, mongo-express and
        // GNU give the 7 checked below.
        p.addWord(null);
        p.addWord("  ");
        Catalogue.Match m = cat.match(p);

        assertEquals(7, m.candidates);
        // Exim 4.69 is before 4.70, so it is affected; mongo-express 0.54.0 is not before 0.54.0,
        // so it is patched; GNU has no installed version, so it is unclear.
        assertEquals("[CVE-2010-4344]", cves(m.affected).toString());
        assertEquals("[CVE-2019-10758]", cves(m.patched).toString());
        assertEquals("[CVE-2014-6271]", cves(m.unclear).toString());
        // The four Qualcomm entries have no version rule and land only in the watchlist, because
        // the vendor is watched.
        assertEquals(4, m.watchlist.size());

        // Each match works on copies: a later profile leaves the earlier result as it was.
        p.versions.put("exim", "4.70");
        // At 4.70 Exim is no longer before 4.70, so it joins mongo-express as patched.
        assertEquals("[CVE-2010-4344, CVE-2019-10758]", cves(cat.match(p).patched).toString());
        // The first result still holds 4.69, so match did not share its entries with the profile
        // or with later results.
        assertEquals("4.69", m.affected.get(0).installedVersion);
    }

    @Test
    public void notableTakesRansomwareFirstThenNewestUpToMax() throws Exception {
        List<Catalogue.Entry> in = new ArrayList<>();
        // Each row holds the CVE id, the date it was added and a ransomware flag.
        String[][] rows = {{"old", "2021-01-01", "no"}, {"ransom", "2020-05-05", "yes"}, {"new", "2024-02-02", "no"}};
        for (String[] row : rows) {
            Catalogue.Entry e = new Catalogue.Entry();
            e.cve = row[0];
            e.dateAdded = row[1];
            e.ransomware = row[2].equals("yes");
            in.add(e);
        }
        Catalogue cat = Catalogue.load(RuntimeEnvironment.getApplication());
        // With a maximum of 2, "ransom" comes first despite its 2020 date, then the newest
        // remaining entry "new" (2024), and "old" (2021) is dropped.
        assertEquals("[ransom, new]", cves(cat.notable(in, 2)).toString());
        // notable leaves the order of its input list untouched.
        assertEquals("[old, ransom, new]", cves(in).toString());
    }
}
