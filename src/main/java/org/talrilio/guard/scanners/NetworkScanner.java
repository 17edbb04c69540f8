/*
 * Gathers network facts and findings for one scan: it reads the active connection's transports,
 * Wi-Fi security type, DNS servers, Private DNS state and HTTP proxy, then totals each app's Wi-Fi
 * and mobile bytes for the last 30 days and lists installed apps that declare a VPN service.
 * `scan` is the only entry point; it fetches the active network's capabilities and link properties
 * once and passes them to static helpers. Each helper records plain facts on the shared
 * `ScanContext` and appends findings to the one list that `scan` returns. The per-app parts read
 * `ctx.report.apps`, so that list must already be filled before this scanner runs.
 */
package org.talrilio.guard.scanners;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Process;
import android.util.SparseLongArray;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.talrilio.guard.core.Access;
import org.talrilio.guard.core.AppInfo;
import org.talrilio.guard.core.Finding;
import org.talrilio.guard.core.ScanContext;
import org.talrilio.guard.core.Scanner;

/**
 * What the network says about the phone.
 *
 * Everything a web page cannot do is here: which Wi-Fi encryption protects the
 * link itself, whether DNS is resolved in the clear, whether an HTTP proxy is
 * intercepting, whether a VPN is present, and - where usage access is granted -
 * how much data each app has actually moved.
 */
public final class NetworkScanner implements Scanner {

    @Override public String name() { return "network"; }

    /**
     * Without a ConnectivityManager the scan returns an empty list after recording a single fact.
     * Otherwise the helpers run in a fixed order and share `out`, and the scope finding is
     * appended last on every path that reaches the end.
     */
    @Override public List<Finding> scan(ScanContext ctx) throws Exception {
        List<Finding> out = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) ctx.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) { ctx.fact("network", "unavailable"); return out; }

        Network active = cm.getActiveNetwork();
        // With no active network, both `caps` and `lp` stay null; every helper below checks for
        // null and records an "unavailable" or "not on wi-fi" style fact instead.
        NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
        LinkProperties lp = active == null ? null : cm.getLinkProperties(active);

        ctx.fact("active connection", describeTransport(caps));
        boolean vpn = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        ctx.fact("vpn active", vpn ? "yes" : "no");
        if (vpn) {
            out.add(Finding.of("net-vpn-active", "Traffic is going through a VPN", "info", "network",
                    "A VPN is carrying this device's traffic right now. That hides your traffic from "
                    + "the local network, and it also means the VPN operator can see it - a VPN moves "
                    + "trust rather than removing it. This is recorded so the rest of the report makes "
                    + "sense when something resolves differently than you expect.",
                    "Nothing to do. Confirm you recognise the VPN app."));
        }

        wifiSecurity(ctx, caps, out);
        dnsAndProxy(ctx, lp, out);
        dataUsage(ctx, out);
        vpnApps(ctx, out);

        out.add(Finding.of("net-scope", "Network check covered the active link, DNS, proxy and per-app data", "info",
                "network",
                "Native checks that a web page cannot make: the Wi-Fi link's own encryption type, whether "
                + "DNS is resolved in the clear, whether an HTTP proxy is configured for this connection, "
                + "and per-app traffic totals where usage access is granted.",
                "See the Network tab for the individual rows."));
        return out;
    }

    /**
     * Builds a readable label from every transport the capabilities report, joined with " + ". For
     * example, Wi-Fi carried over a VPN without NOT_METERED gives "Wi-Fi + VPN (metered)". Null
     * capabilities give "none", and a transport outside the five checked gives "unknown".
     */
    private static String describeTransport(NetworkCapabilities caps) {
        if (caps == null) return "none";
        List<String> parts = new ArrayList<>();
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) parts.add("Wi-Fi");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) parts.add("cellular");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) parts.add("ethernet");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) parts.add("VPN");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) parts.add("bluetooth");
        if (parts.isEmpty()) parts.add("unknown");
        // A network counts as metered whenever it lacks the NOT_METERED capability, so a missing
        // flag is reported as metered.
        boolean metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        return join(parts, " + ") + (metered ? " (metered)" : " (unmetered)");
    }

    /**
     * Reports the current Wi-Fi security type. Only open, WEP and EAP links produce a finding; PSK
     * and SAE links, and unreadable types, produce only the fact.
     */
    private static void wifiSecurity(ScanContext ctx, NetworkCapabilities caps, List<Finding> out) {
        if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            ctx.fact("wi-fi security", "not on wi-fi");
            return;
        }
        // The security type is only read from Android 12 (API 31) onward; on older versions this
        // helper records that the value is not readable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ctx.fact("wi-fi security", "not readable below Android 12");
            return;
        }
        int type;
        // A null transport info, or any exception from the cast or the call, ends here. A null
        // info becomes -1, which falls through to "unknown" in the switch, while an exception
        // records "unavailable" and returns.
        try {
            WifiInfo info = (WifiInfo) caps.getTransportInfo();
            type = info != null ? info.getCurrentSecurityType() : -1;
        } catch (Throwable t) {
            ctx.fact("wi-fi security", "unavailable");
            return;
        }
        String name;
        switch (type) {
            case WifiInfo.SECURITY_TYPE_OPEN: name = "open (no encryption)"; break;
            case WifiInfo.SECURITY_TYPE_WEP: name = "WEP"; break;
            case WifiInfo.SECURITY_TYPE_PSK: name = "WPA/WPA2-PSK"; break;
            case WifiInfo.SECURITY_TYPE_SAE: name = "WPA3-SAE"; break;
            case WifiInfo.SECURITY_TYPE_EAP: name = "WPA-Enterprise (EAP)"; break;
            default: name = "unknown"; break;
        }
        ctx.fact("wi-fi security", name);
        if (type == WifiInfo.SECURITY_TYPE_OPEN) {
            out.add(Finding.of("net-open-wifi", "You are on an open Wi-Fi network", "high", "network",
                    "This Wi-Fi link has no encryption at all. Any device in radio range can read the "
                    + "traffic that is not itself encrypted, and can inject responses. HTTPS still "
                    + "protects the content of a site that uses it, but the names of the sites you "
                    + "visit, and anything sent over plain HTTP, are visible - and an attacker on "
                    + "this network can force you onto plain HTTP for many sites.",
                    "Avoid signing in to anything sensitive on this network, or use mobile data / a VPN."));
        } else if (type == WifiInfo.SECURITY_TYPE_WEP) {
            out.add(Finding.of("net-wep-wifi", "This Wi-Fi network uses WEP, which is broken", "high",
                    "network",
                    "WEP was deprecated in 2004 and can be cracked in minutes with free tools. Being "
                    + "connected to it gives the same practical exposure as an open network.",
                    "Switch the router to WPA2 or WPA3, or treat this network as untrusted."));
        } else if (type == WifiInfo.SECURITY_TYPE_EAP) {
            out.add(Finding.of("net-enterprise-wifi", "This is an enterprise Wi-Fi network", "info",
                    "network",
                    "Enterprise (EAP) networks authenticate each user with credentials rather than "
                    + "one shared password. They are usually well run, but they also often come with "
                    + "an organisation-installed certificate authority so traffic can be inspected - "
                    + "check the user certificate store in the System tab.",
                    "Nothing to do. Just be aware the network operator can see more than on a home "
                    + "Wi-Fi."));
        }
    }

    private static void dnsAndProxy(ScanContext ctx, LinkProperties lp, List<Finding> out) {
        // With no link properties, neither DNS nor proxy is examined, so no DNS or proxy finding
        // can appear.
        if (lp == null) { ctx.fact("dns", "unavailable"); return; }

        List<String> servers = new ArrayList<>();
        // Any exception while walking the server list keeps only the addresses read so far, and
        // the fact then shows that partial list or "none reported".
        try {
            for (InetAddress a : lp.getDnsServers()) if (a != null && a.getHostAddress() != null) {
                servers.add(a.getHostAddress());
            }
        } catch (Throwable ignored) { }
        ctx.fact("dns servers", servers.isEmpty() ? "none reported" : join(servers, ", "));

        boolean privateDns = false;
        String privateServer = null;
        // `privateDns` is only set to true after both calls succeed. If reading the server name
        // throws, the state stays "off" even when the first call returned true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                boolean activeDns = lp.isPrivateDnsActive();
                privateServer = lp.getPrivateDnsServerName();
                privateDns = activeDns;
            } catch (Throwable ignored) { }
        }
        // Formats as "on (name)" when a resolver hostname is set, "on" for opportunistic mode with
        // no name, and "off" otherwise.
        ctx.fact("private dns", privateDns ? "on" + (privateServer != null && !privateServer.isEmpty()
                ? " (" + privateServer + ")" : "") : "off");

        // Plain DNS is visible to whoever runs the recursive resolver - usually
        // the network operator or the ISP, not the site you opened. HTTPS keeps
        // the content private; it does not keep which sites you looked up private.
        if (!privateDns && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            out.add(Finding.of("net-dns-plain", "DNS lookups are not encrypted", "low", "network",
                    "This connection resolves names with plain DNS, so every hostname the phone looks "
                    + "up travels unencrypted - visible to the network you are on even if the sites "
                    + "themselves are HTTPS. Encrypting DNS does not hide which server you talk to, "
                    + "but it stops the network from logging and rewriting the names you resolve.",
                    "Turn on Settings > Network & internet > Private DNS and choose Automatic "
                    + "(or a provider you trust). Note that a VPN or private DNS moves that visibility "
                    + "to whoever runs the resolver."));
        }

        ProxyInfo proxy = null;
        try { proxy = lp.getHttpProxy(); } catch (Throwable ignored) { }
        // Unlike most findings, the proxy finding is built with the full constructor so that the
        // host:port string also appears as its single evidence item.
        if (proxy != null) {
            String where = proxy.getHost() + ":" + proxy.getPort();
            ctx.fact("http proxy", where);
            out.add(new Finding("net-proxy", "An HTTP proxy is configured for this connection", "medium",
                    "network",
                    "This connection routes HTTP through " + where + ". A proxy sees every request that "
                            + "is not encrypted and can modify the responses of requests that are. On a "
                            + "network you do not control - a hotel, an airport, a conference - a proxy "
                            + "you did not set up is how traffic gets intercepted. On a managed work "
                            + "network it is expected.",
                    "If you do not recognise this proxy, remove it in the Wi-Fi network's advanced "
                            + "settings, or switch to mobile data.",
                    single("Proxy: " + where)));
        } else {
            ctx.fact("http proxy", "none");
        }
    }

    /**
     * Needs usage access. Without it, this helper records a fact and an info finding and returns
     * before touching NetworkStatsManager. Any later exception is logged to the report's errors by
     * class name only, and the data row is then marked unavailable.
     */
    private static void dataUsage(ScanContext ctx, List<Finding> out) {
        Context app = ctx.app;
        if (!Access.hasUsageAccess(app)) {
            ctx.fact("per-app data", "needs usage access");
            out.add(Finding.of("net-usage-access-missing",
                    "Per-app data usage needs usage access, which is not granted", "info", "network",
                    "Android only reports per-app network totals to an app the user has granted usage "
                            + "access to, in Settings > Apps > Special app access > Usage access. Without "
                            + "it, this row is unavailable - every other check in this scan is unaffected.",
                    "Grant usage access to Sentinel to see per-app traffic here."));
            return;
        }
        try {
            NetworkStatsManager nsm = (NetworkStatsManager) app.getSystemService(Context.NETWORK_STATS_SERVICE);
            if (nsm == null) { ctx.fact("per-app data", "unavailable"); return; }
            long end = System.currentTimeMillis();
            // The window is 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. That value
            // exceeds the int range, so the leading 30L keeps the arithmetic in long.
            long start = end - (30L * 24 * 60 * 60 * 1000);

            // Maps uid to app for labelling. If several apps share a uid, the one later in the
            // list replaces the earlier one, so only one label is shown for that uid.
            Map<Integer, AppInfo> byUid = new HashMap<>();
            for (int i = 0; i < ctx.report.apps.size(); i++) {
                AppInfo a = ctx.report.apps.get(i);
                byUid.put(a.uid, a);
            }

            // Sum Wi-Fi and mobile traffic per uid; a transport whose query fails is skipped.
            SparseLongArray totals = new SparseLongArray();
            int[] transports = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
            for (int transport : transports) {
                NetworkStats stats;
                try {
                    // Passing a null subscriber id asks for totals that are not limited to one
                    // SIM. A transport whose query throws or returns null simply adds nothing to
                    // the totals.
                    stats = nsm.querySummary(transport, null, start, end);
                } catch (Throwable ignored) {
                    continue;
                }
                if (stats == null) continue;
                NetworkStats.Bucket b = new NetworkStats.Bucket();
                while (stats.getNextBucket(b)) {
                    long bytes = b.getRxBytes() + b.getTxBytes();
                    // Rx and Tx are summed per uid across buckets and both transports. For
                    // example, 5 MB over Wi-Fi plus 2 MB over mobile for uid 10123 gives 7 MB.
                    // Buckets with zero bytes are skipped, so uids with no traffic never appear.
                    if (bytes > 0) totals.put(b.getUid(), totals.get(b.getUid(), 0) + bytes);
                }
                // Each NetworkStats is closed once its buckets have been read; a failing close is
                // ignored, so it cannot stop the other transport from being counted.
                try { stats.close(); } catch (Throwable ignored) { }
            }
            if (totals.size() == 0) { ctx.fact("per-app data", "no buckets reported"); return; }

            // Rank without copying the values as we sort.
            List<int[]> rank = new ArrayList<>();
            for (int i = 0; i < totals.size(); i++) rank.add(new int[]{totals.keyAt(i), 0});
            // The comparator returns -1 when x has more bytes, so the list is sorted with the
            // heaviest uid first. Equal totals compare as 0, and the sort keeps their relative
            // order.
            Collections.sort(rank, new Comparator<int[]>() {
                @Override public int compare(int[] x, int[] y) {
                    long vx = totals.get(x[0], 0), vy = totals.get(y[0], 0);
                    return vx == vy ? 0 : (vx < vy ? 1 : -1);
                }
            });

            List<String> top = new ArrayList<>();
            long grand = 0;
            // The grand total covers every uid that reported traffic, not only the ten listed
            // below.
            for (int i = 0; i < rank.size(); i++) grand += totals.get(rank.get(i)[0], 0);
            ctx.fact("data used (30 days)", bytes(grand));

            // At most the ten heaviest uids are listed. A uid without a matching app is labelled
            // "system (uid N)" when it is below the first application uid, and "uid N" otherwise.
            for (int i = 0; i < rank.size() && i < 10; i++) {
                int uid = rank.get(i)[0];
                long bytes = totals.get(uid, 0);
                AppInfo a = byUid.get(uid);
                String label = a != null ? a.label
                        : (uid < Process.FIRST_APPLICATION_UID ? "system (uid " + uid + ")" : "uid " + uid);
                top.add(label + " - " + bytes(bytes));
            }
            if (!top.isEmpty()) {
                // After sorting, `top.get(0)` is the largest user, so the title names that app and
                // the full top-ten list goes in as evidence.
                out.add(new Finding("net-data-hog", "Top data users over the last 30 days: " + top.get(0),
                        "info", "network",
                        "Per-app traffic totals for the last 30 days, from the platform's own accounting. "
                                + "This is worth a glance for the same reason an unexpected charge is: an app "
                                + "that is quietly moving a lot of data is either doing its job loudly or "
                                + "doing something else.",
                        "If something here surprises you, the Network tab lists the totals.",
                        top));
            }
        } catch (Throwable t) {
            ctx.report.errors.add("data usage: " + t.getClass().getSimpleName());
            ctx.fact("per-app data", "unavailable");
        }
    }

    /**
     * Collects apps that declare a VPN service, skipping system apps, and labels each one as
     * "label (package)". If none are found, no finding is added.
     */
    private static void vpnApps(ScanContext ctx, List<Finding> out) {
        List<String> declaring = new ArrayList<>();
        for (int i = 0; i < ctx.report.apps.size(); i++) {
            AppInfo a = ctx.report.apps.get(i);
            if (a.declaresVpnService && !a.system) declaring.add(a.label + " (" + a.packageName + ")");
        }
        if (declaring.isEmpty()) return;
        // The title is pluralised from the count. One app gives "1 app can run a VPN service", and
        // three give "3 apps can run a VPN service".
        out.add(new Finding("net-vpn-apps",
                declaring.size() + " app" + (declaring.size() == 1 ? " can" : "s can") + " run a VPN service",
                "low", "network",
                "An app with the VPN service permission can route all of this device's traffic "
                        + "through itself. That is what a legitimate VPN does - and it is also a "
                        + "complete, unencrypted view of everything the phone sends if the app is not "
                        + "one you chose. Android only allows one at a time and shows a key icon "
                        + "while one is active.",
                "Confirm you recognise each one; remove any you do not use.",
                declaring));
    }

    /**
     * Returns a new one-item ArrayList, which is used as the evidence list of the proxy finding.
     */
    private static List<String> single(String s) {
        List<String> l = new ArrayList<String>();
        l.add(s);
        return l;
    }

    /**
     * The separator goes only between items, so a one-item list comes back unchanged and an empty
     * list gives "".
     */
    private static String join(List<String> xs, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < xs.size(); i++) { if (i > 0) sb.append(sep); sb.append(xs.get(i)); }
        return sb.toString();
    }

    /**
     * Scales by 1024 per step with one decimal place. For example, 1023 gives "1023 B", 1536 gives
     * "1.5 KB", and 3,221,225,472 gives "3.0 GB". Anything at or above 1024 MB stays in GB,
     * however large.
     */
    static String bytes(long b) {
        if (b < 1024) return b + " B";
        double k = b / 1024.0;
        if (k < 1024) return round(k) + " KB";
        double m = k / 1024.0;
        if (m < 1024) return round(m) + " MB";
        return round(m / 1024) + " GB";
    }

    private static String round(double v) {
        // Locale.US forces a dot as the decimal separator, so "1.5 KB" is formatted the same
        // whatever the device language is.
        return String.format(Locale.US, "%.1f", v);
    }
}
