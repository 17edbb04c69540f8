/*
 * Renders a ScanReport three ways and hands the result to the Android share chooser. summary
 * builds a short plain-text digest, json wraps the report's own JSON with the Prefs decisions and
 * audit list, and html builds a single page with inline CSS. Text and HTML both list findings in
 * sortFindings order, and the HTML passes every report and Prefs string through escape before it
 * enters the markup. shareFile writes content under the cache directory and shares it through
 * FileProvider, falling back to shareText on any failure; both end in launch. All methods are
 * static and share no state.
 */
package org.talrilio.guard.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.talrilio.guard.core.AppInfo;
import org.talrilio.guard.core.Catalogue;
import org.talrilio.guard.core.Finding;
import org.talrilio.guard.core.Prefs;
import org.talrilio.guard.core.ScanReport;

/**
 * Turns a ScanReport into plain text, a self-contained HTML page, or a JSON bundle,
 * and hands that text to the Android share sheet.
 *
 * HTML output escapes every string taken from the device, so such values
 * cannot break out of their cell in the report and inject markup into the viewer.
 *
 * Produced and shared locally: the report is never sent anywhere by the app.
 */
public final class ReportWriter {

  private ReportWriter() {}

  /** Short plain-text summary, suitable as the body of an e-mail or chat message. */
  public static String summary(ScanReport r) {
    StringBuilder b = new StringBuilder();
    // stamp turns a finishedAt of zero or less into "never", so an unfinished report still gets a
    // heading.
    b.append("Sentinel scan - ").append(stamp(r.finishedAt)).append('\n');
    b.append("Risk score: ").append(r.score).append("/100 (")
      .append(Finding.band(r.score)).append(")\n");
    b.append("Duration: ").append(r.durationMs).append(" ms\n");
    // The totals count every severity, including info, even though the loop below leaves info
    // findings out of the body.
    b.append("Findings: ").append(r.findings.size()).append("  [critical ")
      .append(r.count("critical")).append(", high ").append(r.count("high"))
      .append(", medium ").append(r.count("medium")).append(", low ")
      .append(r.count("low")).append(", info ").append(r.count("info"))
      .append("]\n");
    // The delta line appears when either delta is nonzero, and the sign test uses >= 0. So
    // deltaScore 0 with deltaNew 3 prints "+0 points, 3 new findings".
    if (r.deltaScore != 0 || r.deltaNew != 0) {
      b.append("Since the previous scan: ")
       .append(r.deltaScore >= 0 ? "+" : "").append(r.deltaScore).append(" points, ")
       .append(r.deltaNew).append(" new findings\n");
    }
    b.append("Catalogue: ").append(r.catalogueEntries).append(" entries (")
     .append(r.catalogueVersion).append("), ").append(r.candidates).append(" matched, ")
     .append(r.affected).append(" affected, ").append(r.patched).append(" patched, ")
     .append(r.unknown).append(" unclear, ").append(r.watchlistOnly).append(" watchlist\n");
    b.append("Packages installed: ").append(r.apps.size()).append('\n');
    b.append('\n');
    // sortFindings returns a sorted copy, so the report's own findings list keeps its order.
    for (Finding f : sortFindings(r.findings)) {
      if ("info".equals(f.severity)) continue;
      b.append('[').append(f.severity.toUpperCase(Locale.US)).append("] ").append(f.title).append('\n');
      // oneLine folds multi-line detail into one line, so each finding stays a two- or three-line
      // block in chat or mail bodies.
      b.append("  ").append(oneLine(f.detail)).append('\n');
      if (!f.recommendation.isEmpty()) {
        b.append("  -> ").append(oneLine(f.recommendation)).append('\n');
      }
      b.append('\n');
    }
    b.append("No network connection was used: this report was produced entirely on the device.\n");
    return b.toString();
  }

  /** Machine readable JSON: the report plus finding decisions and the audit trail. */
  public static String json(ScanReport r, Prefs prefs) {
    StringBuilder b = new StringBuilder();
    b.append("{\n");
    // indent re-lays the report's compact JSON over several lines. Its depth starts at zero, so
    // nested lines are indented from column zero, not from the "report" key.
    b.append("  \"report\": ").append(indent(r.toJson())).append(",\n");
    b.append("  \"decisions\": {");
    // The counter puts a separator before every entry except the first. It is reused as the audit
    // index below.
    int i = 0;
    for (Map.Entry<String, String> e : prefs.decisions().entrySet()) {
      if (i++ > 0) b.append(", ");
      // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
      // characters, so keys and values stay valid JSON whatever they contain.
      b.append(JSONObject.quote(e.getKey())).append(": ").append(JSONObject.quote(e.getValue()));
    }
    b.append("},\n");
    b.append("  \"audit\": [");
    List<String> audit = prefs.auditList();
    for (i = 0; i < audit.size(); i++) {
      if (i > 0) b.append(", ");
      b.append(JSONObject.quote(audit.get(i)));
    }
    b.append("]\n");
    b.append("}\n");
    return b.toString();
  }

  /** Self-contained, offline HTML report. */
  public static String html(ScanReport r, Prefs prefs) {
    StringBuilder b = new StringBuilder();
    b.append("<!doctype html>\n<html lang=\"en\"><head><meta charset=\"utf-8\">\n");
    b.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n");
    b.append("<title>Sentinel scan - ").append(escape(stamp(r.finishedAt))).append("</title>\n");
    b.append("<style>\n")
      .append(":root{--bg:#0a0e14;--panel:#111823;--line:#1d2735;--tx:#e6edf7;--mut:#8b98ac;")
      .append("--acc:#4aa8ff;--ok:#28d17c;--warn:#ffb020;--bad:#ff3b5c;--hi:#ff7a45}")
      .append("\n*{box-sizing:border-box}\n")
      .append("body{margin:0;background:var(--bg);color:var(--tx);font:15px/1.55 ")
      .append("-apple-system,system-ui,Roboto,Segoe UI,sans-serif}\n")
      .append(".wrap{max-width:900px;margin:0 auto;padding:22px 16px 60px}\n")
      .append("h1{font-size:22px;margin:0 0 2px}\n")
      .append(".sub{color:var(--mut);font-size:13px;margin-bottom:18px}\n")
      .append(".score{display:flex;gap:16px;align-items:center;background:var(--panel);")
      .append("border:1px solid var(--line);border-radius:14px;padding:16px;margin-bottom:14px}\n")
      .append(".num{font-size:40px;font-weight:800;line-height:1}\n")
      .append(".card{background:var(--panel);border:1px solid var(--line);border-radius:14px;")
      .append("padding:14px;margin-bottom:12px}\n")
      .append(".card h2{font-size:11.5px;text-transform:uppercase;letter-spacing:.08em;")
      .append("color:var(--mut);margin:0 0 10px}\n")
      .append("table{width:100%;border-collapse:collapse;font-size:13px}\n")
      .append("td,th{padding:5px 4px;border-bottom:1px solid #141c28;text-align:left;")
      .append("vertical-align:top;word-break:break-word}\n")
      .append("th{color:var(--mut);font-weight:600;font-size:11px;text-transform:uppercase}\n")
      .append(".f{border-left:3px solid #4b5566;background:var(--panel);border:1px solid var(--line);")
      .append("border-radius:12px;padding:12px;margin-bottom:10px}\n")
      .append(".f.critical{border-left-color:var(--bad)}.f.high{border-left-color:var(--hi)}")
      .append(".f.medium{border-left-color:var(--warn)}.f.low{border-left-color:var(--acc)}\n")
      .append(".f h3{margin:0 0 6px;font-size:15px}\n")
      .append(".pill{display:inline-block;font-size:10px;font-weight:700;text-transform:uppercase;")
      .append("letter-spacing:.05em;padding:2px 8px;border-radius:99px;margin-left:8px;")
      .append("vertical-align:2px}\n")
      .append(".p-critical{background:#3a1420;color:#ff6b86}.p-high{background:#3a2118;color:#ff9b6a}")
      .append(".p-medium{background:#3a2f14;color:#ffcf6a}.p-low{background:#14273a;color:#7cc4ff}")
      .append(".p-info{background:#1d222c;color:#9aa7bb}\n")
      .append(".rec{margin-top:10px;font-size:13px;color:#9ee6bd;background:#0f2119;")
      .append("border:1px solid #1c3f2e;border-radius:10px;padding:9px 11px}\n")
      .append("ul.ev{margin:9px 0 0;padding-left:18px;font-size:12px;color:var(--mut)}\n")
      .append(".mut{color:var(--mut)}.small{font-size:12.5px}\n")
      .append("</style></head><body><div class=\"wrap\">\n");

    b.append("<h1>Sentinel scan report</h1>\n");
    b.append("<div class=\"sub\">").append(escape(stamp(r.finishedAt)))
     .append(" &middot; scanned in ").append(r.durationMs).append(" ms on this device")
     .append(" &middot; no network was used</div>\n");

    // Score panel
    int scoreColor = Finding.bandColor(r.score);
    b.append("<div class=\"score\">\n");
    // Masking with 0xFFFFFF drops the alpha byte and %06X zero-pads to six hex digits. For
    // example, 0xFF123456 becomes "#123456", a colour CSS accepts.
    b.append("<div class=\"num\" style=\"color:").append(String.format("#%06X", 0xFFFFFF & scoreColor))
     .append("\">").append(r.score).append("</div>\n");
    b.append("<div><div style=\"font-weight:700;font-size:16px\">")
     .append(escape(Finding.band(r.score))).append("</div>")
     .append("<div class=\"mut small\">risk score out of 100</div>");
    // Unlike the text summary, this line is shown only for a nonzero score delta, and it uses > 0,
    // so no "+0" ever appears.
    if (r.deltaScore != 0) {
      b.append("<div class=\"mut small\">")
       .append(r.deltaScore > 0 ? "+" : "").append(r.deltaScore)
       .append(" since the previous scan, ").append(r.deltaNew).append(" new findings</div>");
    }
    b.append("</div>\n</div>\n");

    // Counts
    b.append("<div class=\"card\"><h2>Counts</h2><table><tr>");
    b.append("<th>Critical</th><th>High</th><th>Medium</th><th>Low</th><th>Info</th></tr><tr>");
    b.append("<td>").append(r.count("critical")).append("</td>");
    b.append("<td>").append(r.count("high")).append("</td>");
    b.append("<td>").append(r.count("medium")).append("</td>");
    b.append("<td>").append(r.count("low")).append("</td>");
    b.append("<td>").append(r.count("info")).append("</td>");
    b.append("</tr></table></div>\n");

    // Catalogue
    b.append("<div class=\"card\"><h2>Vulnerability catalogue</h2><table>");
    // kv escapes both cells and shows a null value as an empty cell, so missing catalogue fields
    // leave a blank rather than "null".
    kv(b, "Catalogue version", r.catalogueVersion);
    kv(b, "Entries shipped", String.valueOf(r.catalogueEntries));
    kv(b, "Entries matched to this device", String.valueOf(r.candidates));
    kv(b, "Affected installed version", String.valueOf(r.affected));
    kv(b, "Already patched", String.valueOf(r.patched));
    kv(b, "Unclear (no version rule)", String.valueOf(r.unknown));
    kv(b, "Match the device's product only", String.valueOf(r.watchlistOnly));
    b.append("</table></div>\n");

    // Findings
    List<Finding> sorted = sortFindings(r.findings);
    b.append("<div class=\"card\"><h2>Findings (").append(sorted.size()).append(")</h2></div>\n");
    Map<String, String> decisions = prefs.decisions();
    for (Finding f : sorted) {
      // The escaped severity becomes a CSS class. Only critical, high, medium and low have border
      // colours above; any other value keeps the default grey border.
      b.append("<div class=\"f ").append(escape(f.severity)).append("\">\n");
      b.append("<h3>").append(escape(f.title))
       .append("<span class=\"pill p-").append(escape(f.severity)).append("\">").append(escape(f.severity))
       .append("</span>");
      // Decisions are keyed by finding id. A recorded decision shows as an extra neutral pill next
      // to the severity.
      String d = decisions.get(f.id);
      if (d != null) {
        b.append("<span class=\"pill p-info\">").append(escape(d)).append("</span>");
      }
      b.append("</h3>\n");
      b.append("<div class=\"small\">").append(escape(f.detail)).append("</div>\n");
      if (!f.recommendation.isEmpty()) {
        b.append("<div class=\"rec\">").append(escape(f.recommendation)).append("</div>\n");
      }
      // The evidence list is emitted only when non-empty, which avoids an empty bullet block.
      if (!f.evidence.isEmpty()) {
        b.append("<ul class=\"ev\">");
        for (int i = 0; i < f.evidence.size(); i++) {
          b.append("<li>").append(escape(f.evidence.get(i))).append("</li>");
        }
        b.append("</ul>\n");
      }
      b.append("<div class=\"mut\" style=\"font-size:11px;margin-top:8px\">")
       .append("id ").append(escape(f.id)).append(" &middot; category ")
       .append(escape(f.category)).append("</div>\n");
      b.append("</div>\n");
    }

    // Matched catalogue entries
    if (!r.matches.isEmpty()) {
      b.append("<div class=\"card\"><h2>Catalogue entries that matched this device</h2><table>");
      b.append("<tr><th>CVE</th><th>Product</th><th>Installed</th><th>Rule</th><th>Added</th></tr>");
      for (int i = 0; i < r.matches.size(); i++) {
        Catalogue.Entry e = r.matches.get(i);
        // Only the fixed literals ("(ransomware)", "unclear", "match") are appended raw. Every
        // catalogue string goes through escape or nullDash plus escape. A null rule reads
        // "unclear", and constraintHit adds a bold "match" after the rule text.
        b.append("<tr><td>").append(escape(e.cve)).append("</td><td>").append(escape(e.label()))
         .append(e.ransomware ? " <span class=\"mut\">(ransomware)</span>" : "")
         .append("</td><td>").append(escape(nullDash(e.installedVersion))).append("</td><td>")
         .append(e.rule == null ? "<span class=\"mut\">unclear</span>"
                                : escape(e.rule.toString()) + (e.constraintHit ? " <b>match</b>" : ""))
         .append("</td><td class=\"mut\">").append(escape(e.dateAdded)).append("</td></tr>");
      }
      b.append("</table></div>\n");
    }

    // Device facts
    b.append("<div class=\"card\"><h2>Device</h2><table>");
    // Facts appear in the map's own iteration order; nothing here sorts them.
    for (Map.Entry<String, String> e : r.facts.entrySet()) {
      kv(b, e.getKey(), e.getValue());
    }
    b.append("</table></div>\n");

    // Apps with anything notable
    List<AppInfo> apps = new ArrayList<AppInfo>(r.apps);
    // The comparator orders by risk descending: it returns 1 when x has lower risk, so x goes
    // after y. Equal risks fall back to a case-insensitive label order.
    Collections.sort(apps, new Comparator<AppInfo>() {
      public int compare(AppInfo x, AppInfo y) {
        if (x.risk == y.risk) return x.label.compareToIgnoreCase(y.label);
        return x.risk < y.risk ? 1 : -1;
      }
    });
    b.append("<div class=\"card\"><h2>Installed apps (").append(apps.size())
     .append("), highest risk first</h2><table>");
    b.append("<tr><th>App</th><th>Package</th><th>Version</th><th>Target</th><th>Source</th>")
     .append("<th>Risk</th><th>Why</th></tr>");
    for (int i = 0; i < apps.size(); i++) {
      AppInfo a = apps.get(i);
      // System apps with zero risk are skipped, which keeps the table to user apps and anything
      // with a risk. The heading count is taken from the full list before this filter.
      if (a.system && a.risk == 0) continue;
      b.append("<tr><td>").append(escape(a.label)).append("</td><td class=\"mut\">")
       .append(escape(a.packageName)).append("</td><td>").append(escape(a.versionName))
       .append("</td><td>").append(a.targetSdk > 0 ? String.valueOf(a.targetSdk) : "-")
       .append("</td><td>").append(escape(a.installerLabel())).append("</td><td>")
       .append(a.risk).append("</td><td class=\"mut\">").append(escape(join(a.riskReasons, "; ")))
       .append("</td></tr>");
    }
    b.append("</table></div>\n");

    if (!r.errors.isEmpty()) {
      b.append("<div class=\"card\"><h2>Scan errors</h2><table>");
      for (int i = 0; i < r.errors.size(); i++) {
        b.append("<tr><td>").append(escape(r.errors.get(i))).append("</td></tr>");
      }
      b.append("</table></div>\n");
    }

    // Audit trail (newest slice)
    b.append("<div class=\"card\"><h2>Audit trail</h2><table>");
    List<String> audit = prefs.auditList();
    // The loop walks from the end of the list, the newest entries, and stops after at most 60
    // rows. With 100 entries i runs 99 down to 40; with 10 it runs 9 down to 0.
    for (int i = audit.size() - 1; i >= 0 && i > audit.size() - 61; i--) {
      String row = audit.get(i);
      // Rows are expected as "millis|text". The bar must be past index 0, so a row starting with
      // "|" is shown whole with an empty time.
      int bar = row.indexOf('|');
      // A prefix that fails to parse becomes 0, which stamp shows as "never". For example, "abc|x"
      // gives "never" and "x".
      String when = bar > 0 ? stamp(parseLong(row.substring(0, bar), 0)) : "";
      String what = bar > 0 ? row.substring(bar + 1) : row;
      b.append("<tr><td class=\"mut\" style=\"white-space:nowrap\">").append(escape(when))
       .append("</td><td>").append(escape(what)).append("</td></tr>");
    }
    b.append("</table></div>\n");

    b.append("<div class=\"mut small\">Generated by Sentinel on the device itself. The catalogue is ")
     .append("CISA's Known Exploited Vulnerabilities list, shipped inside the app. Nothing in ")
     .append("this report was produced by, or sent to, a remote service.</div>\n");
    b.append("</div></body></html>\n");
    return b.toString();
  }

  // ---------------------------------------------------------------- sharing

  /** Share plain text directly, no file involved. */
  public static void shareText(Context ctx, String subject, String body) {
    // No file and no URI grant is needed here; receivers read the body straight from EXTRA_TEXT.
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    send.putExtra(Intent.EXTRA_SUBJECT, subject);
    send.putExtra(Intent.EXTRA_TEXT, body);
    launch(ctx, send, subject);
  }

  /** Write text to the app's cache dir and share it as a file via FileProvider. */
  public static void shareFile(Context ctx, String fileName, String mime, String subject, String content) {
    try {
      // Reports share one cache subdirectory. The FileProvider paths configuration must expose it,
      // or getUriForFile throws and the catch below falls back to text.
      File dir = new File(ctx.getCacheDir(), "reports");
      // If the directory cannot be created, the content is still shared, only as text.
      if (!dir.exists() && !dir.mkdirs()) {
        shareText(ctx, subject, content);
        return;
      }
      File file = new File(dir, fileName);
      // FileOutputStream truncates by default, so sharing again under the same name replaces the
      // earlier file.
      FileOutputStream fos = new FileOutputStream(file);
      Writer w = new OutputStreamWriter(fos, "UTF-8");
      try {
        w.write(content);
        w.flush();
      } finally {
        // Closing in finally releases the file handle even when write fails. The exception still
        // propagates to the outer catch, which shares as text.
        w.close();
      }

      // The authority must equal the provider authority declared for this package. A mismatch
      // throws, and the outer catch handles it.
      Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType(mime);
      send.putExtra(Intent.EXTRA_STREAM, uri);
      send.putExtra(Intent.EXTRA_SUBJECT, subject);
      // Without the read grant, the receiving app could not open the content URI.
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      launch(ctx, send, subject);
    } catch (Throwable t) {
      // Anything goes wrong with the file route, share as text instead.
      shareText(ctx, subject, content);
    }
  }

  private static void launch(Context ctx, Intent send, String subject) {
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; without
    // it, startActivity throws.
    if (!(ctx instanceof Activity)) {
      send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    try {
      // The chooser uses the subject as its title, so the user always picks the target even when a
      // default share app exists.
      ctx.startActivity(Intent.createChooser(send, subject));
    } catch (Throwable ignored) {
      // No activity on this device can handle sharing. Nothing sensible to do.
    }
  }

  public static String fileStamp(long when) {
    // The pattern has no spaces or colons, so it fits in file names. It uses the default time
    // zone.
    return new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(new Date(when));
  }

  // ---------------------------------------------------------------- helpers

  public static List<Finding> sortFindings(List<Finding> in) {
    ArrayList<Finding> out = new ArrayList<Finding>(in);
    Collections.sort(out, new Comparator<Finding>() {
      public int compare(Finding a, Finding b) {
        // Findings sort by ascending Finding.rank of their severity, then by title ignoring case,
        // so equal-rank findings come out alphabetically.
        int ra = Finding.rank(a.severity), rb = Finding.rank(b.severity);
        if (ra != rb) return ra < rb ? -1 : 1;
        return a.title.compareToIgnoreCase(b.title);
      }
    });
    return out;
  }

  private static void kv(StringBuilder b, String k, String v) {
    b.append("<tr><td class=\"mut\">").append(escape(k)).append("</td><td><b>")
     .append(escape(v == null ? "" : v)).append("</b></td></tr>\n");
  }

  private static String oneLine(String s) {
    if (s == null) return "";
    // Null becomes an empty string. Newlines and every run of whitespace collapse to a single
    // space, and the ends are trimmed, so "a\n  b " becomes "a b".
    return s.replace('\n', ' ').replaceAll("\\s+", " ").trim();
  }

  /**
   * The separator goes only between parts, so an empty list gives "" and a single part gives it
   * unchanged.
   */
  private static String join(List<String> parts, String sep) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < parts.size(); i++) {
      if (i > 0) b.append(sep);
      b.append(parts.get(i));
    }
    return b.toString();
  }

  private static String nullDash(String s) {
    // Both null and empty strings show as "-", so a missing installed version still fills its
    // table cell.
    return s == null || s.isEmpty() ? "-" : s;
  }

  public static String stamp(long when) {
    // Zero or negative times read "never". This covers unset report times and audit prefixes that
    // parseLong could not read.
    if (when <= 0) return "never";
    return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.US).format(new Date(when));
  }

  private static long parseLong(String s, long dflt) {
    // Throwable is caught, so a null or malformed prefix returns the default instead of aborting
    // the HTML build.
    try { return Long.parseLong(s.trim()); } catch (Throwable t) { return dflt; }
  }

  /** Minimal JSON pretty printer so the .json export is readable. */
  private static String indent(String json) {
    StringBuilder b = new StringBuilder();
    int depth = 0;
    boolean inStr = false, esc = false;
    for (int i = 0; i < json.length(); i++) {
      char c = json.charAt(i);
      // Inside a string, every character is copied unchanged. The esc flag makes a
      // backslash-escaped quote, as in "a\"b", leave the string open, so braces and commas inside
      // values are never split.
      if (inStr) {
        b.append(c);
        if (esc) esc = false;
        else if (c == '\\') esc = true;
        else if (c == '"') inStr = false;
        continue;
      }
      if (c == '"') { inStr = true; b.append(c); continue; }
      // Openers end their line and indent the next one level deeper. {"a":[1,2]} becomes {, "a":[,
      // 1, and 2 on their own lines, then ] and } closing back out at each level.
      if (c == '{' || c == '[') {
        b.append(c).append('\n'); depth++; pad(b, depth);
      } else if (c == '}' || c == ']') {
        // The depth is clamped at zero, so an unbalanced closer cannot produce a negative pad. An
        // empty {} prints as an opener, a blank indented line, and the closer.
        b.append('\n'); depth = Math.max(0, depth - 1); pad(b, depth); b.append(c);
      } else if (c == ',') {
        // Commas also end a line at the current depth. Other characters, including any existing
        // whitespace, are copied as they are.
        b.append(c).append('\n'); pad(b, depth);
      } else {
        b.append(c);
      }
    }
    return b.toString();
  }

  private static void pad(StringBuilder b, int n) {
    for (int i = 0; i < n; i++) b.append("  ");
  }

  /**
   * Null becomes an empty string. Both quote kinds are escaped along with &, < and >, so the
   * result is safe inside element text and inside quoted attributes such as the class values
   * above.
   */
  public static String escape(String s) {
    if (s == null) return "";
    StringBuilder b = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }
}
