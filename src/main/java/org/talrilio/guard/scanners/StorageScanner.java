/*
 * Measures how full internal storage is and turns that into facts and graded findings on the
 * ScanContext. scan reads total and free bytes for the default volume, from StorageStatsManager or
 * else the data directory, and emits at most one fullness finding. It then calls volumeFacts and
 * perApp. perApp reads the apps in context.report.apps, writes each one's app, data and cache
 * sizes back into those shared AppInfo objects, and ranks them. All byte counts are formatted
 * through NetworkScanner.bytes.
 */
package org.talrilio.guard.scanners;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.talrilio.guard.core.Access;
import org.talrilio.guard.core.AppInfo;
import org.talrilio.guard.core.Finding;
import org.talrilio.guard.core.ScanContext;
import org.talrilio.guard.core.Scanner;

/**
 * Storage as a security signal.
 *
 * <p>An almost-full data partition can keep a system update from installing, leaving the
 * device on an older patch level. Per-app sizes show where the space went and how much
 * of it is cache that can be cleared.
 */
public final class StorageScanner implements Scanner {

    @Override
    public String name() {
        return "storage";
    }

    @Override
    public List<Finding> scan(ScanContext context) throws Exception {
        List<Finding> out = new ArrayList<Finding>();
        Context app = context.app;

        StorageStatsManager stats = (StorageStatsManager)
                app.getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storage = (StorageManager)
                app.getSystemService(Context.STORAGE_SERVICE);

        // -1 means unknown; a usable reading needs total above 0 and free at 0 or more.
        long total = -1;
        long free = -1;

        // StorageStatsManager is the primary source; Environment is the fallback.
        if (stats != null) {
            // If getTotalBytes succeeds but getFreeBytes throws, total is reset to -1 in the catch
            // so the Environment fallback still runs.
            try {
                total = stats.getTotalBytes(StorageManager.UUID_DEFAULT);
                free = stats.getFreeBytes(StorageManager.UUID_DEFAULT);
            } catch (Throwable ignored) {
                // Fall through to Environment.
                total = -1;
            }
        }
        // This also runs when the stats service is absent or reported a total of 0.
        if (total <= 0) {
            // Reset before the fallback so that if it throws, the reading is left unknown and is
            // reported as unavailable.
            total = -1;
            try {
                File data = Environment.getDataDirectory();
                long totalSpace = data.getTotalSpace();
                free = data.getFreeSpace();
                // Total is assigned only after both calls return, so a throw from either leaves
                // total at -1.
                total = totalSpace;
            } catch (Throwable ignored) {
            }
        }

        if (total > 0 && free >= 0) {
            // For 3 GiB free of 64 GiB, free/total = 0.046875, so used is 95.3125 and rounds to
            // 95.
            int usedPct = (int) Math.round(100.0 * (1.0 - (double) free / total));
            // Derived from the rounded used value so the two percentages always sum to 100; in the
            // example above this gives 5.
            int freePct = 100 - usedPct;
            context.fact("internal storage", usedPct + "% used");
            context.fact("free space", NetworkScanner.bytes(free) + " of " + NetworkScanner.bytes(total));

            // Only one branch fires: 5% free or less is high, 6–10% is medium, 11–15% is low, and
            // above 15% adds no finding.
            if (freePct <= 5) {
                out.add(new Finding("storage-critical",
                        "Only " + freePct + "% of internal storage is free",
                        "high", "storage",
                        "The device is " + usedPct + "% full with " + NetworkScanner.bytes(free)
                                + " free. A full data partition is not just inconvenient: it is how "
                                + "downloads fail halfway, how apps lose data they were writing, and - most "
                                + "relevant here - how a system update silently fails to apply, leaving the "
                                + "device on an older patch level than you think.",
                        "Free space now. The largest items are listed in the Storage tab; clearing app "
                                + "caches is the fastest win.",
                        single(freePct + "% free (" + NetworkScanner.bytes(free) + ")")));
            } else if (freePct <= 10) {
                out.add(new Finding("storage-low",
                        "Only " + freePct + "% of internal storage is free",
                        "medium", "storage",
                        "With " + NetworkScanner.bytes(free) + " free, an over-the-air system update may "
                                + "still fail because it needs room to stage the download and extract it. Keep "
                                + "a few gigabytes spare if you want updates to land.",
                        "Clear app caches, or move photos off the device.",
                        single(freePct + "% free (" + NetworkScanner.bytes(free) + ")")));
            } else if (freePct <= 15) {
                // Uses Finding.of, which takes no detail list, unlike the two branches above that
                // pass single(...).
                out.add(Finding.of("storage-tight",
                        "Internal storage is " + usedPct + "% used",
                        "low", "storage",
                        "Not urgent, but worth knowing before a large update or a long video.",
                        "Nothing to do yet."));
            }
        } else {
            context.fact("internal storage", "unavailable");
        }

        volumeFacts(context, storage, stats);
        perApp(context, stats, out);
        return out;
    }

    /**
     * Counts the storage volumes and reports how full the ones with a UUID are.
     */
    private static void volumeFacts(ScanContext context, StorageManager storage, StorageStatsManager stats) {
        // Both services are needed: one lists the volumes, the other sizes them.
        if (storage == null || stats == null) {
            return;
        }
        try {
            List<StorageVolume> volumes = storage.getStorageVolumes();
            int removable = 0;
            long totalAll = 0;
            long freeAll = 0;
            for (int i = 0; i < volumes.size(); i++) {
                StorageVolume volume = volumes.get(i);
                // Every volume counts toward the removable tally, whether or not it can be sized.
                if (volume.isRemovable()) {
                    removable++;
                }
                try {
                    String uuid = volume.getUuid();
                    // A volume without a UUID appears in the count but adds nothing to the totals;
                    // a UUID that fails to parse, or a failed query, skips just that volume.
                    if (uuid != null) {
                        UUID id = UUID.fromString(uuid);
                        totalAll += stats.getTotalBytes(id);
                        freeAll += stats.getFreeBytes(id);
                    }
                } catch (Throwable ignored) {
                }
            }
            context.fact("storage volumes", volumes.size() + " (" + removable + " removable)");
            // Reported only when at least one volume was sized, which also keeps the division from
            // using a zero total.
            if (totalAll > 0) {
                int usedPct = (int) Math.round(100.0 * (1.0 - (double) freeAll / totalAll));
                context.fact("shared storage", usedPct + "% used of " + NetworkScanner.bytes(totalAll));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Per-app sizes from the platform's own accounting.
     *
     * <p>They need usage access; without it the section is skipped and that is reported
     * as a finding.
     */
    private static void perApp(ScanContext context, StorageStatsManager stats, List<Finding> out) {
        if (stats == null) {
            return;
        }
        // Without usage access no package can be queried, so the section ends with an info finding
        // instead of empty numbers.
        if (!Access.hasUsageAccess(context.app)) {
            context.fact("per-app storage", "needs usage access");
            out.add(Finding.of("storage-usage-access-missing",
                    "Per-app storage sizes need usage access, which is not granted", "info", "storage",
                    "Android tracks how much space each app occupies - its install size, its data and "
                            + "its cache - but only reports it to an app holding usage access. Without it this "
                            + "row is unavailable; every other storage check above still works.",
                    "Grant usage access to Sentinel to see per-app sizes."));
            return;
        }

        List<AppInfo> measured = new ArrayList<AppInfo>();
        long reclaimable = 0;
        long appData = 0;

        // Each listed app is queried on the default volume for the current user.
        for (int i = 0; i < context.report.apps.size(); i++) {
            AppInfo app = context.report.apps.get(i);
            try {
                StorageStats s = stats.queryStatsForPackage(
                        StorageManager.UUID_DEFAULT, app.packageName, android.os.Process.myUserHandle());
                if (s == null) {
                    continue;
                }
                // Written onto the shared AppInfo, so anything reading the report afterwards sees
                // these sizes.
                app.appBytes = s.getAppBytes();
                app.dataBytes = s.getDataBytes();
                app.cacheBytes = s.getCacheBytes();
                // An app with install size only and no data or cache is sized but left out of the
                // rankings.
                if (app.dataBytes + app.cacheBytes > 0) {
                    measured.add(app);
                }
                // System apps are still ranked, but their cache and data are left out of the
                // reclaimable and app-data totals.
                if (!app.system) {
                    reclaimable += app.cacheBytes;
                    appData += app.dataBytes;
                }
            } catch (Throwable ignored) {
                // Packages that cannot be measured are skipped.
            }
        }

        // The count is of ranked apps, those with data plus cache above zero, not of every app
        // queried.
        context.fact("per-app storage", measured.size() + " packages measured");

        if (measured.isEmpty()) {
            return;
        }

        // Sorts in descending order of install plus data plus cache; comparing the longs directly
        // avoids the overflow that casting a difference to int could cause.
        Collections.sort(measured, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                long ta = a.appBytes + a.dataBytes + a.cacheBytes;
                long tb = b.appBytes + b.dataBytes + b.cacheBytes;
                return ta == tb ? 0 : (ta < tb ? 1 : -1);
            }
        });

        List<String> top = new ArrayList<String>();
        // At most 12 entries. top.get(0) below always exists because measured is non-empty here.
        for (int i = 0; i < measured.size() && i < 12; i++) {
            AppInfo app = measured.get(i);
            long t = app.appBytes + app.dataBytes + app.cacheBytes;
            top.add(app.label + " - " + NetworkScanner.bytes(t)
                    + " (" + NetworkScanner.bytes(app.cacheBytes) + " cache)");
        }
        out.add(new Finding("storage-largest",
                "Largest storage users: " + top.get(0),
                "info", "storage",
                "Every installed package's install size, data and cache, from the platform's own "
                        + "accounting. The cache column is the part that can be cleared at any time without "
                        + "losing anything.",
                "See the Storage tab for the full list.",
                top));

        context.fact("reclaimable cache", NetworkScanner.bytes(reclaimable));
        context.fact("app data total", NetworkScanner.bytes(appData));

        // The threshold is 1 GiB, 1,073,741,824 bytes, of non-system cache.
        if (reclaimable > 1024L * 1024L * 1024L) {
            List<String> hogs = new ArrayList<String>();
            // Sorts a copy, so measured keeps its size order.
            List<AppInfo> byCache = new ArrayList<AppInfo>(measured);
            Collections.sort(byCache, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo a, AppInfo b) {
                    return a.cacheBytes == b.cacheBytes ? 0 : (a.cacheBytes < b.cacheBytes ? 1 : -1);
                }
            });
            // Takes up to 8 of the largest caches and drops any with zero bytes. System apps can
            // appear here even though their cache was left out of reclaimable.
            for (int i = 0; i < byCache.size() && i < 8; i++) {
                if (byCache.get(i).cacheBytes > 0) {
                    hogs.add(byCache.get(i).label + " - " + NetworkScanner.bytes(byCache.get(i).cacheBytes));
                }
            }
            out.add(new Finding("storage-cache",
                    NetworkScanner.bytes(reclaimable) + " of app cache can be cleared at any time",
                    "medium", "storage",
                    "Caches are copies of things apps downloaded to avoid downloading them again. "
                            + "Deleting them loses nothing permanent - the apps rebuild them - so this is the "
                            + "largest block of storage you can reclaim without uninstalling anything. On a "
                            + "device that is short on space, this is the first thing to do.",
                    "Settings > Storage > Cached data, or clear the cache of the apps listed here.",
                    hogs));
        }
    }

    /**
     * Builds a mutable one-element detail list for a Finding.
     */
    private static List<String> single(String s) {
        List<String> l = new ArrayList<String>();
        l.add(s);
        return l;
    }
}
