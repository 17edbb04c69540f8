/*
 * Holds the outcome of one device scan: timestamps, score and its change, severity counts,
 * findings, facts, app details, errors, and the totals and entries from matching against the
 * vulnerability catalogue. toJson writes every field into one JSON object, using one- or
 * two-letter keys for apps and catalogue matches. fromJson reads the same keys back, substituting
 * defaults for anything missing. The two methods must keep their key names in step. fromJson also
 * drops apps without a package name and matches without a CVE. Any parse failure yields an empty
 * report.
 */
package org.talrilio.guard.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Результат проверки устройства. */
public final class ScanReport {

    /**
     * Zero means not set; a report from fromJson keeps zero when the key is absent, and hasScanned
     * relies on finishedAt staying at zero until a scan completes.
     */
    public long startedAt = 0;
    public long finishedAt = 0;
    public long durationMs = 0;
    public int score = 0;
    /** Изменение скора относительно предыдущего скана. */
    public int deltaScore = 0;
    /** Сколько новых (относительно прошлого скана) уязвимостей. */
    public int deltaNew = 0;
    /**
     * Keyed by severity string; count reads it with a zero fallback. Insertion order is kept in
     * the map itself, though the JSON object written from it may not preserve it.
     */
    public final Map<String, Integer> counts = new LinkedHashMap<>();
    /**
     * The final collections are filled in place by callers and by fromJson; they are never
     * replaced.
     */
    public final List<Finding> findings = new ArrayList<>();
    public final Map<String, String> facts = new LinkedHashMap<>();
    public final List<AppInfo> apps = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    // --- итоги сопоставления с каталогом уязвимостей ---
    /** Версия каталога. */
    public String catalogueVersion = "";
    /** Сколько записей в каталоге. */
    public int catalogueEntries = 0;
    /** Сколько записей пересеклись с установленным. */
    public int candidates = 0;
    /** Затронуто наверняка. */
    public int affected = 0;
    /** Неопределённо. */
    public int unknown = 0;
    /** Исправлено. */
    public int patched = 0;
    /** Только упоминания из watch-листа. */
    public int watchlistOnly = 0;
    /** Сами совпадения с каталогом. */
    public final List<Catalogue.Entry> matches = new ArrayList<>();

    /**
     * Missing severities read as zero, e.g. with counts {"high":3}, count("low") is 0 and
     * count("high") is 3.
     */
    public int count(String severity) {
        Integer c = counts.get(severity);
        return c == null ? 0 : c;
    }

    /**
     * A report built from null, empty or unparsable JSON has finishedAt 0, so this is false for
     * it.
     */
    public boolean hasScanned() {
        return finishedAt > 0;
    }

    /** Сериализация отчёта в JSON. */
    public String toJson() {
        // Created outside the try so that, if a put throws, the keys added so far are still
        // returned.
        JSONObject o = new JSONObject();
        try {
            o.put("startedAt", startedAt);
            o.put("finishedAt", finishedAt);
            o.put("durationMs", durationMs);
            o.put("score", score);
            o.put("deltaScore", deltaScore);
            o.put("deltaNew", deltaNew);
            o.put("catalogueVersion", catalogueVersion);
            o.put("catalogueEntries", catalogueEntries);
            o.put("candidates", candidates);
            o.put("affected", affected);
            o.put("unknown", unknown);
            o.put("patched", patched);
            o.put("watchlistOnly", watchlistOnly);
            // Derived from the list size; fromJson does not read it back and recounts nothing, the
            // apps array itself is the source.
            o.put("appCount", apps.size());

            // The counts map is copied key by key into a nested object, which fromJson walks with
            // names().
            JSONObject c = new JSONObject();
            for (Map.Entry<String, Integer> e : counts.entrySet()) c.put(e.getKey(), e.getValue());
            o.put("counts", c);

            JSONObject f = new JSONObject();
            for (Map.Entry<String, String> e : facts.entrySet()) f.put(e.getKey(), e.getValue());
            o.put("facts", f);

            // Each finding becomes an object whose evidence list is written as a plain string
            // array.
            JSONArray fs = new JSONArray();
            for (int i = 0; i < findings.size(); i++) {
                Finding x = findings.get(i);
                JSONObject fo = new JSONObject();
                fo.put("id", x.id);
                fo.put("title", x.title);
                fo.put("severity", x.severity);
                fo.put("category", x.category);
                fo.put("detail", x.detail);
                fo.put("recommendation", x.recommendation);
                JSONArray ev = new JSONArray();
                for (int j = 0; j < x.evidence.size(); j++) ev.put(x.evidence.get(j));
                fo.put("evidence", ev);
                fs.put(fo);
            }
            o.put("findings", fs);

            JSONArray er = new JSONArray();
            for (int i = 0; i < errors.size(); i++) er.put(errors.get(i));
            o.put("errors", er);

            // This local array shadows the apps field, so the field is reached through this.apps
            // inside the loop.
            JSONArray apps = new JSONArray();
            for (int i = 0; i < this.apps.size(); i++) {
                AppInfo a = this.apps.get(i);
                JSONObject ao = new JSONObject();
                // Short keys must match those read in fromJson exactly; renaming one here without
                // the other silently loses that field on reload.
                ao.put("p", a.packageName);
                ao.put("l", a.label);
                ao.put("v", a.versionName);
                ao.put("t", a.targetSdk);
                ao.put("s", a.system);
                ao.put("i", a.installer);
                ao.put("r", a.risk);
                ao.put("f", a.firstInstallTime);
                ao.put("ab", a.appBytes);
                ao.put("db", a.dataBytes);
                ao.put("cb", a.cacheBytes);
                ao.put("sha", a.signerSha1);
                JSONArray w = new JSONArray();
                for (int j = 0; j < a.riskReasons.size(); j++) w.put(a.riskReasons.get(j));
                ao.put("w", w);
                apps.put(ao);
            }
            o.put("apps", apps);

            // Совпадения; op/rv записываются только если у записи есть правило диапазона.
            JSONArray mm = new JSONArray();
            for (int i = 0; i < matches.size(); i++) {
                Catalogue.Entry e = matches.get(i);
                JSONObject mo = new JSONObject();
                mo.put("cve", e.cve);
                mo.put("v", e.vendor);
                mo.put("p", e.product);
                mo.put("n", e.name);
                mo.put("d", e.dateAdded);
                mo.put("due", e.dueDate);
                mo.put("r", e.ransomware);
                // A null installed version is stored as an empty string; fromJson turns an empty
                // string back into null.
                mo.put("iv", e.installedVersion == null ? "" : e.installedVersion);
                mo.put("ch", e.constraintHit);
                if (e.rule != null) {
                    mo.put("op", e.rule.op);
                    mo.put("rv", e.rule.version);
                }
                mm.put(mo);
            }
            o.put("matches", mm);
        } catch (Exception ignored) {
        }
        return o.toString();
    }

    public static ScanReport fromJson(String s) {
        ScanReport r = new ScanReport();
        // Null or empty input gives a blank report whose hasScanned is false.
        if (s == null || s.isEmpty()) return r;
        try {
            JSONObject o = new JSONObject(s);
            r.startedAt = o.optLong("startedAt", 0);
            r.finishedAt = o.optLong("finishedAt", 0);
            r.durationMs = o.optLong("durationMs", 0);
            r.score = o.optInt("score", 0);
            r.deltaScore = o.optInt("deltaScore", 0);
            r.deltaNew = o.optInt("deltaNew", 0);
            r.catalogueVersion = o.optString("catalogueVersion", "");
            r.catalogueEntries = o.optInt("catalogueEntries", 0);
            r.candidates = o.optInt("candidates", 0);
            r.affected = o.optInt("affected", 0);
            r.unknown = o.optInt("unknown", 0);
            r.patched = o.optInt("patched", 0);
            r.watchlistOnly = o.optInt("watchlistOnly", 0);

            // names() gives null for an empty object, which the loop condition guards against.
            JSONObject c = o.optJSONObject("counts");
            if (c != null) {
                JSONArray names = c.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String key = names.getString(i);
                    r.counts.put(key, c.optInt(key, 0));
                }
            }
            JSONObject f = o.optJSONObject("facts");
            if (f != null) {
                JSONArray names = f.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String key = names.getString(i);
                    r.facts.put(key, f.optString(key, ""));
                }
            }
            JSONArray fs = o.optJSONArray("findings");
            for (int i = 0; fs != null && i < fs.length(); i++) {
                // Unlike apps and matches, a non-object element here throws, and the catch then
                // discards the whole report.
                JSONObject fo = fs.getJSONObject(i);
                List<String> ev = new ArrayList<>();
                JSONArray evArr = fo.optJSONArray("evidence");
                for (int j = 0; evArr != null && j < evArr.length(); j++) ev.add(evArr.getString(j));
                // A finding without severity is read as "info"; the other text fields default to
                // empty.
                r.findings.add(new Finding(
                        fo.optString("id", ""), fo.optString("title", ""),
                        fo.optString("severity", "info"), fo.optString("category", ""),
                        fo.optString("detail", ""), fo.optString("recommendation", ""),
                        ev));
            }
            JSONArray er = o.optJSONArray("errors");
            for (int i = 0; er != null && i < er.length(); i++) r.errors.add(er.getString(i));

            JSONArray apps = o.optJSONArray("apps");
            for (int i = 0; apps != null && i < apps.length(); i++) {
                // Non-object elements are skipped rather than failing the whole parse.
                JSONObject ao = apps.optJSONObject(i);
                if (ao == null) continue;
                AppInfo a = new AppInfo();
                a.packageName = ao.optString("p", "");
                a.label = ao.optString("l", "");
                a.versionName = ao.optString("v", "");
                a.targetSdk = ao.optInt("t", 0);
                a.system = ao.optBoolean("s", false);
                a.installer = ao.optString("i", "");
                a.risk = ao.optInt("r", 0);
                a.firstInstallTime = ao.optLong("f", 0);
                a.appBytes = ao.optLong("ab", 0);
                a.dataBytes = ao.optLong("db", 0);
                a.cacheBytes = ao.optLong("cb", 0);
                a.signerSha1 = ao.optString("sha", "");
                JSONArray w = ao.optJSONArray("w");
                for (int j = 0; w != null && j < w.length(); j++) a.riskReasons.add(w.getString(j));
                // Apps with an empty package name are not kept, so the reloaded list can be
                // shorter than the saved one.
                if (!a.packageName.isEmpty()) r.apps.add(a);
            }

            JSONArray mm = o.optJSONArray("matches");
            for (int i = 0; mm != null && i < mm.length(); i++) {
                JSONObject mo = mm.optJSONObject(i);
                if (mo == null) continue;
                Catalogue.Entry e = new Catalogue.Entry();
                e.cve = mo.optString("cve", "");
                e.vendor = mo.optString("v", "");
                e.product = mo.optString("p", "");
                e.name = mo.optString("n", "");
                e.dateAdded = mo.optString("d", "");
                e.dueDate = mo.optString("due", "");
                e.ransomware = mo.optBoolean("r", false);
                String iv = mo.optString("iv", "");
                // Restores null for an empty string, mirroring how toJson wrote a null installed
                // version.
                e.installedVersion = iv.isEmpty() ? null : iv;
                e.constraintHit = mo.optBoolean("ch", false);
                String op = mo.optString("op", "");
                String rv = mo.optString("rv", "");
                // The range rule is rebuilt only if both parts are present, e.g. op "<" and rv
                // "12.1" give Rule("<", "12.1"); otherwise rule stays null and Versions.satisfies
                // returns false for this entry.
                if (!op.isEmpty() && !rv.isEmpty()) e.rule = new Versions.Rule(op, rv);
                // Matches without a CVE identifier are dropped.
                if (!e.cve.isEmpty()) r.matches.add(e);
            }
        } catch (Exception ignored) {
            // Any exception discards the partly filled report and returns a fresh empty one, so
            // callers never see half-loaded data.
            return new ScanReport();
        }
        return r;
    }
}
