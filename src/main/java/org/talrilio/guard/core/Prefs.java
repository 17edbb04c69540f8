/*
 * Persists the scanner's state in one private SharedPreferences file: last-scan time, the last
 * report and a baseline as JSON strings, per-finding user decisions, three settings and a rolling
 * audit log. Decisions and the audit log are each kept as a single JSON string, which every write
 * reads in full, changes and writes back whole. All writes use apply(), so they are queued and may
 * not yet be on disk when a setter returns.
 */
package org.talrilio.guard.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistence layer backed by SharedPreferences: scan reports, the snapshot
 * used for comparison, user decisions, settings and the audit log.
 */
public final class Prefs {

    /**
     * Every key lives inside this file, so renaming it leaves all previously stored values
     * unreachable.
     */
    private static final String FILE = "sentinel.guard.v1";
    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        // The application context is used, so a Prefs can outlive the Context it was built from;
        // MODE_PRIVATE keeps the file private to this app.
        sp = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // ---- decisions on findings ----------------------------------------------------

    public static final String KEEP = "keep";
    public static final String IGNORE = "ignore";
    public static final String DONT_KEEP = "dont-keep";

    /**
     * Decisions are stored as one JSON object mapping a finding id to one of the three values
     * above, e.g. {"kev-watchlist":"ignore"}.
     */
    private static final String KEY_DECISIONS = "decisions";

    /** finding-id -> decision */
    public Map<String, String> decisions() {
        Map<String, String> out = new LinkedHashMap<>();
        // A missing key reads as "{}", which gives an empty map; unparsable stored text also gives
        // an empty map, because the exception is swallowed.
        String raw = sp.getString(KEY_DECISIONS, "{}");
        try {
            JSONObject o = new JSONObject(raw);
            JSONArray ks = o.names();
            // names() returns null for an empty object, so the null check covers "{}".
            for (int i = 0; ks != null && i < ks.length(); i++) {
                String k = ks.getString(i);
                out.put(k, o.optString(k, ""));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public String decision(String id) {
        // Returns null when no decision is stored for the id; each call re-parses the whole JSON
        // string.
        return decisions().get(id);
    }

    public String setDecision(String id, String decision) {
        // Read-modify-write of the whole map: a null decision removes the id, any other value
        // replaces the old one, and the full object is written back; the given decision is
        // returned in every case.
        Map<String, String> m = decisions();
        if (decision == null) {
            m.remove(id);
        } else {
            m.put(id, decision);
        }
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, String> e : m.entrySet()) {
                o.put(e.getKey(), e.getValue());
            }
        } catch (Exception e) {
            return decision;
        }
        sp.edit().putString(KEY_DECISIONS, o.toString()).apply();
        return decision;
    }

    // ---- preferences --------------------------------------------------------------

    private static final String KEY_BACKGROUND = "backgroundScan";
    private static final String KEY_NOTIFY = "notifyOnFindings";
    private static final String KEY_RECENT_DAYS = "recentInstallDays";

    public boolean backgroundScan() {
        return sp.getBoolean(KEY_BACKGROUND, true);
    }

    public void setBackgroundScan(boolean on) {
        sp.edit().putBoolean(KEY_BACKGROUND, on).apply();
    }

    public boolean notifyOnFindings() {
        return sp.getBoolean(KEY_NOTIFY, true);
    }

    public void setNotifyOnFindings(boolean on) {
        sp.edit().putBoolean(KEY_NOTIFY, on).apply();
    }

    public int recentInstallDays() {
        // Defaults to 14 days when never set.
        return sp.getInt(KEY_RECENT_DAYS, 14);
    }

    public void setRecentInstallDays(int d) {
        // Values below 1 are stored as 1, so 0 or -5 both become 1.
        sp.edit().putInt(KEY_RECENT_DAYS, Math.max(1, d)).apply();
    }

    // ---- reports & snapshots -------------------------------------------------------

    private static final String KEY_LAST_SCAN = "lastScanAt";
    private static final String KEY_REPORT = "report";
    private static final String KEY_BASELINE = "baseline";

    public long lastScanAt() {
        // 0 means no scan has been recorded yet.
        return sp.getLong(KEY_LAST_SCAN, 0);
    }

    public void setLastScanAt(long t) {
        sp.edit().putLong(KEY_LAST_SCAN, t).apply();
    }

    public String lastReportJson() {
        // Both the report and the baseline read as an empty string when nothing has been stored.
        return sp.getString(KEY_REPORT, "");
    }

    public void setLastReportJson(String json) {
        sp.edit().putString(KEY_REPORT, json).apply();
    }

    public String baselineJson() {
        return sp.getString(KEY_BASELINE, "");
    }

    public void setBaselineJson(String json) {
        sp.edit().putString(KEY_BASELINE, json).apply();
    }

    // ---- audit log -----------------------------------------------------------------

    private static final String KEY_AUDIT = "audit";

    /** Append a line to the local audit log (capped at 200 entries). */
    public void audit(String line) {
        List<String> cur = auditList();
        // Each entry is the current epoch milliseconds, a pipe character, then the given line.
        cur.add(System.currentTimeMillis() + "|" + line);
        // Removes entries from the front, the oldest, until 200 remain, so the 201st append evicts
        // the first entry.
        while (cur.size() > 200) {
            cur.remove(0);
        }
        JSONArray a = new JSONArray();
        for (int i = 0; i < cur.size(); i++) {
            a.put(cur.get(i));
        }
        sp.edit().putString(KEY_AUDIT, a.toString()).apply();
    }

    public List<String> auditList() {
        List<String> out = new ArrayList<>();
        // A missing or unparsable log reads as an empty list.
        String raw = sp.getString(KEY_AUDIT, "[]");
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                out.add(a.getString(i));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public void clearAudit() {
        sp.edit().putString(KEY_AUDIT, "[]").apply();
    }

    // ---- full reset ----------------------------------------------------------------

    /** Wipes everything stored in this preferences file. */
    public void resetAll() {
        // This also erases decisions, the report, the baseline and the audit log, and sends the
        // settings back to their defaults.
        sp.edit().clear().apply();
    }
}
