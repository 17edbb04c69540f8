/*
 * Builds an inventory of installed packages as AppInfo records, flags the capabilities that are
 * actually switched on, scores each app and turns the results into report findings. scan reads the
 * package list with permissions, services and signing data, then merges in device-wide state from
 * secure settings, the device policy manager and app ops before any scoring, because several score
 * reasons depend on those flags. The SENSITIVE map is used twice: to filter each app's requested
 * permissions and to weight them in scoreApp. After sorting, scan adds the apps and counts to ctx
 * and emits a finding per category only when its list is non-empty. It ends with changeDetection,
 * which compares against the baseline JSON in ctx.prefs and then overwrites it.
 */
package org.talrilio.guard.scanners;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.talrilio.guard.core.AppInfo;
import org.talrilio.guard.core.Finding;
import org.talrilio.guard.core.ScanContext;
import org.talrilio.guard.core.Scanner;

/**
 * App audit.
 *
 * For every installed package we record signer, installer, target
 * SDK and the permissions that matter. Two whole-device facts then emerge:
 *
 *   - who enabled an ACCESSIBILITY SERVICE and is therefore reading every
 *     screen and synthesising gestures (Settings.Secure.enabled_accessibility_services)
 *   - who is an ACTIVE DEVICE ADMIN and can lock or wipe the device
 *     (DevicePolicyManager.getActiveAdmins())
 *
 * Both lists are NOT derivable from the permission map: permission declaration
 * tells you what an app CAN ask for, not what has been granted or switched on.
 *
 * Change detection: each run stores a baseline of
 *   packageName -> signer SHA-256 + version + installer
 * Later runs report packages that were ADDED, packages whose SIGNER has
 * changed, and version updates.
 */
public final class AppScanner implements Scanner {

    /**
     * Used as the source of every finding built in scan; changeDetection is static and writes the
     * same value "apps" literally.
     */
    public String name() { return "apps"; }

    /** Sensitive permissions we weight, by how much abuse they enable. */
    private static final Map<String, Integer> SENSITIVE = new HashMap<>();
    static {
        SENSITIVE.put("android.permission.READ_SMS", 8);
        SENSITIVE.put("android.permission.SEND_SMS", 8);
        SENSITIVE.put("android.permission.RECEIVE_SMS", 8);
        SENSITIVE.put("android.permission.RECEIVE_MMS", 5);
        SENSITIVE.put("android.permission.READ_CALL_LOG", 7);
        SENSITIVE.put("android.permission.WRITE_CALL_LOG", 6);
        SENSITIVE.put("android.permission.PROCESS_OUTGOING_CALLS", 6);
        SENSITIVE.put("android.permission.REQUEST_INSTALL_PACKAGES", 7);
        SENSITIVE.put("android.permission.MANAGE_EXTERNAL_STORAGE", 7);
        SENSITIVE.put("android.permission.BIND_ACCESSIBILITY_SERVICE", 7);
        SENSITIVE.put("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", 6);
        SENSITIVE.put("android.permission.ACCESS_BACKGROUND_LOCATION", 6);
        SENSITIVE.put("android.permission.SYSTEM_ALERT_WINDOW", 5);
        SENSITIVE.put("android.permission.BIND_DEVICE_ADMIN", 5);
        SENSITIVE.put("android.permission.BIND_VPN_SERVICE", 5);
        SENSITIVE.put("android.permission.WRITE_SETTINGS", 4);
        SENSITIVE.put("android.permission.RECORD_AUDIO", 4);
        SENSITIVE.put("android.permission.ACCESS_FINE_LOCATION", 4);
        SENSITIVE.put("android.permission.READ_CONTACTS", 4);
        SENSITIVE.put("android.permission.READ_PHONE_NUMBERS", 3);
        SENSITIVE.put("android.permission.GET_ACCOUNTS", 3);
        SENSITIVE.put("android.permission.CAMERA", 3);
        SENSITIVE.put("android.permission.CALL_PHONE", 3);
        SENSITIVE.put("android.permission.WRITE_CONTACTS", 3);
        SENSITIVE.put("android.permission.PACKAGE_USAGE_STATS", 3);
        SENSITIVE.put("android.permission.ACCESS_COARSE_LOCATION", 2);
        SENSITIVE.put("android.permission.READ_PHONE_STATE", 2);
        SENSITIVE.put("android.permission.QUERY_ALL_PACKAGES", 2);
        SENSITIVE.put("android.permission.WRITE_EXTERNAL_STORAGE", 2);
        SENSITIVE.put("android.permission.READ_CALENDAR", 2);
        SENSITIVE.put("android.permission.BODY_SENSORS", 2);
        SENSITIVE.put("android.permission.ACTIVITY_RECOGNITION", 2);
        SENSITIVE.put("android.permission.READ_EXTERNAL_STORAGE", 1);
    }

    public List<Finding> scan(ScanContext ctx) throws Exception {
        List<Finding> out = new ArrayList<>();
        Context c = ctx.app;
        PackageManager pm = c.getPackageManager();

        // From API 28 the signer comes from signingInfo, which needs GET_SIGNING_CERTIFICATES;
        // older releases only fill pi.signatures, which needs GET_SIGNATURES. fillSigner reads
        // whichever field matches the same version test.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES | PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES | PackageManager.GET_SIGNATURES;

        List<PackageInfo> pkgs = pm.getInstalledPackages(flags);
        List<AppInfo> apps = new ArrayList<>();

        for (PackageInfo pi : pkgs) {
            // Entries without a package name or ApplicationInfo are skipped, so every AppInfo has
            // both packageName and uid set.
            if (pi == null || pi.applicationInfo == null || pi.packageName == null) continue;
            ApplicationInfo ai = pi.applicationInfo;
            AppInfo a = new AppInfo();
            a.packageName = pi.packageName;
            a.uid = ai.uid;

            // loadLabel can fail for a broken package; falling back to the package name keeps the
            // label non-null for the comparator and every display string built below.
            try { a.label = String.valueOf(ai.loadLabel(pm)); } catch (Throwable t) { a.label = pi.packageName; }
            a.versionName = pi.versionName != null ? pi.versionName : "";
            // getLongVersionCode exists only from API 28; older releases use the int field.
            a.versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            a.targetSdk = ai.targetSdkVersion;
            a.minSdk = ai.minSdkVersion;
            a.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            a.updatedSystemApp = (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            a.debuggable = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            a.testOnly = (ai.flags & ApplicationInfo.FLAG_TEST_ONLY) != 0;
            a.firstInstallTime = pi.firstInstallTime;
            a.lastUpdateTime = pi.lastUpdateTime;

            a.installer = installerOf(pm, pi.packageName);
            fillSigner(a, pi);

            if (pi.requestedPermissions != null) {
                for (int i = 0; i < pi.requestedPermissions.length; i++) {
                    String perm = pi.requestedPermissions[i];
                    if (perm == null) continue;
                    // A permission counts as tracked only if it is a key of SENSITIVE. Requesting
                    // it is enough; this does not check whether it was granted.
                    if (SENSITIVE.get(perm) != null) a.dangerousPermissions.add(perm);
                    if ("android.permission.BIND_ACCESSIBILITY_SERVICE".equals(perm)) a.declaresAccessibilityService = true;
                    if ("android.permission.BIND_VPN_SERVICE".equals(perm)) a.declaresVpnService = true;
                    if ("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE".equals(perm)) a.declaresNotificationListener = true;
                }
            }

            apps.add(a);
        }

        // Who actually switched an accessibility service on?
        Set<String> enabledA11y = enabledComponents(c, "enabled_accessibility_services");
        // enabledComponents returns both full "package/Class" entries and bare package prefixes,
        // so the first test matches any enabled service of the package.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            // The setting stores "package/ServiceClass".
            if (enabledA11y.contains(a.packageName)) a.enabledAccessibilityService = true;
            // This second test only matches a component whose class part equals the package name;
            // the first test already covers any entry whose prefix is the package.
            if (enabledA11y.contains(a.packageName + "/" + a.packageName)) a.enabledAccessibilityService = true;
        }

        // Enabled notification listeners are marked as notification listeners.
        Set<String> enabledNl = enabledComponents(c, "enabled_notification_listeners");
        // An enabled listener sets declaresNotificationListener even when the manifest loop did
        // not, so scoring and the notification finding count it the same way.
        for (int i = 0; i < apps.size(); i++) {
            if (enabledNl.contains(apps.get(i).packageName)) apps.get(i).declaresNotificationListener = true;
        }

        // Device admins.
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Admins are collected by package name, so a package with several admin components is
        // marked once.
        Set<String> admins = new HashSet<>();
        try {
            // getActiveAdmins returns null when no admin is active, which the loop condition
            // handles. A null manager or any other failure is caught and leaves the set empty.
            List<ComponentName> active = dpm.getActiveAdmins();
            for (int i = 0; active != null && i < active.size(); i++) {
                ComponentName cn = active.get(i);
                if (cn != null && cn.getPackageName() != null) admins.add(cn.getPackageName());
            }
        } catch (Throwable ignored) { }
        // Uses the same package-name match as the accessibility and listener passes.
        for (int i = 0; i < apps.size(); i++) {
            if (admins.contains(apps.get(i).packageName)) apps.get(i).activeDeviceAdmin = true;
        }

        // SYSTEM_ALERT_WINDOW is an appops grant, not a manifest one.
        markOverlays(c, apps);
        // Scored once the device-wide flags above are merged in, so their reasons count.
        for (int i = 0; i < apps.size(); i++) scoreApp(apps.get(i));

        // Orders by risk descending, then by label ignoring case. The Apps list and every
        // per-category list below follow this order because they iterate the sorted apps.
        Collections.sort(apps, new Comparator<AppInfo>() {
            public int compare(AppInfo a, AppInfo b) {
                if (a.risk != b.risk) return b.risk - a.risk;
                return a.label.compareToIgnoreCase(b.label);
            }
        });

        // ctx.report receives the sorted, scored records; the findings below read the same
        // objects.
        ctx.report.apps.addAll(apps);

        // A package counts as user-installed only when FLAG_SYSTEM is clear, so updated system
        // apps fall into the system count.
        int user = 0;
        for (int i = 0; i < apps.size(); i++) if (!apps.get(i).system) user++;
        ctx.fact("installed packages", String.valueOf(apps.size()));
        ctx.fact("user-installed apps", String.valueOf(user));
        ctx.fact("system packages", String.valueOf(apps.size() - user));

        // Always emitted, even when the list is empty, so each scan reports an inventory count.
        out.add(Finding.of("app-inventory",
                apps.size() + " packages installed, " + user + " of them user-installed", "info", name(),
                "Sentinel read the full package list, each app's signer, installer, target API level and "
                        + "sensitive permissions. That inventory is what the Apps tab is built from, and "
                        + "it is re-checked on every scan so a new or replaced package shows up.",
                "Open the Apps tab and sort by risk. Anything you do not recognise is worth investigating."));

        // --- Accessibility services -------------------------------------------------------
        List<String> a11y = new ArrayList<>();
        // Unlike several lists below, this one does not skip system apps, because an enabled
        // service matters whoever provides it.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            if (a.enabledAccessibilityService) a11y.add(a.label + " (" + a.packageName + ")");
        }
        ctx.fact("accessibility services enabled", String.valueOf(a11y.size()));
        if (!a11y.isEmpty()) {
            // Severity becomes critical if any enabled service belongs to a non-system app, or to
            // a system app that isSideloaded reports as sideloaded. Otherwise it is medium.
            boolean nonSystem = false;
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).enabledAccessibilityService && (!apps.get(i).system || apps.get(i).isSideloaded()))
                    nonSystem = true;
            }
            // The fact is recorded even when zero, but the finding is added only when at least one
            // service is enabled.
            out.add(new Finding("app-accessibility",
                    a11y.size() == 1 ? "1 app can read and control your screen"
                            : a11y.size() + " apps can read and control your screen",
                    nonSystem ? "critical" : "medium", name(),
                    "An enabled accessibility service can see the contents of every screen, read what you "
                            + "type into other apps (including passwords and one-time codes) and press buttons "
                            + "on your behalf. It is a legitimate accessibility feature and simultaneously the "
                            + "favourite technique of Android banking trojans. This is the one list on your "
                            + "phone you should be able to explain, item by item.",
                    "Check each of these in Settings > Accessibility. If you did not deliberately turn it on, "
                            + "turn it off and uninstall the app that requested it.",
                    a11y));
        }

        // --- Notification listeners --------------------------------------------------------
        List<String> nl = new ArrayList<>();
        // System apps are left out here, although scoreApp uses the same rule, so the list and the
        // scores stay consistent.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            if (a.declaresNotificationListener && !a.system) nl.add(a.label + " (" + a.packageName + ")");
        }
        if (!nl.isEmpty()) {
            out.add(new Finding("app-notification-listener",
                    nl.size() == 1 ? "1 app can read all of your notifications"
                            : nl.size() + " apps can read all of your notifications",
                    "medium", name(),
                    "Notification access lets an app read every notification on the phone, including message "
                            + "previews and one-time codes. It also lets it dismiss or replace them.",
                    "Review these in Settings > Notifications > Device & app notifications.", nl));
        }

        // --- Device admins -----------------------------------------------------------------
        List<String> adm = new ArrayList<>();
        // Device admins are listed for system and non-system apps alike and reported as low
        // severity.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            if (a.activeDeviceAdmin) adm.add(a.label + " (" + a.packageName + ")");
        }
        if (!adm.isEmpty()) {
            out.add(new Finding("app-device-admin",
                    adm.size() == 1 ? "1 app holds device administrator rights"
                            : adm.size() + " apps hold device administrator rights",
                    "low", name(),
                    "Device administrator apps can lock or wipe the device, change the screen lock and "
                            + "enforce policies. Find My Device legitimately uses this; anything else deserves "
                            + "a second look, because device admin is also how ransomware-style apps prevent "
                            + "uninstallation.",
                    "Check these in Settings > Security > Device admin apps.", adm));
        }

        // --- High-signal individual permissions ---------------------------------------------
        List<String> sms = new ArrayList<>();
        // Only READ_SMS, RECEIVE_SMS, SEND_SMS and READ_CALL_LOG qualify. RECEIVE_MMS and
        // WRITE_CALL_LOG alone do not add an app to this list.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            if (a.system) continue;
            // Each app is added at most once, however many of the four permissions it requests.
            if (a.dangerousPermissions.contains("android.permission.READ_SMS")
                    || a.dangerousPermissions.contains("android.permission.RECEIVE_SMS")
                    || a.dangerousPermissions.contains("android.permission.SEND_SMS")
                    || a.dangerousPermissions.contains("android.permission.READ_CALL_LOG")) {
                sms.add(a.label + " (" + a.packageName + ")");
            }
        }
        if (!sms.isEmpty()) {
            out.add(new Finding("app-message-access",
                    sms.size() == 1 ? "1 non-system app can read your messages or call log"
                            : sms.size() + " non-system apps can read your messages or call log",
                    "high", name(),
                    "SMS and call-log access is how one-time passcodes get stolen. Only a default messaging "
                            + "app and a dialler need it, and both of those ship with the phone as system apps. "
                            + "Any other app holding this permission is the pattern worth acting on.",
                    "Open each app's permission settings and remove SMS and call-log access, unless you "
                            + "deliberately use it as your messaging app.", sms));
        }

        List<String> inst = new ArrayList<>();
        // Excludes system apps and any package whose name contains "vending", a plain substring
        // test on the package name.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            if (!a.system && a.dangerousPermissions.contains("android.permission.REQUEST_INSTALL_PACKAGES")
                    && !a.packageName.contains("vending")) inst.add(a.label + " (" + a.packageName + ")");
        }
        if (!inst.isEmpty()) {
            out.add(new Finding("app-install-packages",
                    inst.size() == 1 ? "1 app can install other apps" : inst.size() + " apps can install other apps",
                    "medium", name(),
                    "REQUEST_INSTALL_PACKAGES lets an app hand you an installer prompt for a new APK. File "
                            + "managers and stores need it; for anything else it is a dropper capability, which "
                            + "is how a lot of Android malware installs its payload.",
                    "Check Settings > Apps > Special app access > Install unknown apps and revoke it from "
                            + "anything you do not use to install software.", inst));
        }

        List<String> ovl = new ArrayList<>();
        // Overlay rights are listed for every app, including system ones. The flag comes only from
        // markOverlays, not from the manifest.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            if (a.canDrawOverlays) ovl.add(a.label + " (" + a.packageName + ")");
        }
        if (!ovl.isEmpty()) {
            out.add(new Finding("app-overlay",
                    ovl.size() + " app" + (ovl.size() == 1 ? "" : "s") + " can draw over other apps",
                    "medium", name(),
                    "An app that can draw over other apps can put its own buttons on top of a banking or "
                            + "messaging screen. Not every overlay is hostile (screen filters and accessibility "
                            + "tools use it), but overlay plus accessibility access is a classic credential-theft "
                            + "combination.",
                    "Review Settings > Apps > Special app access > Display over other apps.", ovl));
        }

        // --- Age of target API -------------------------------------------------------------
        List<String> oldTarget = new ArrayList<>();
        List<String> veryOld = new ArrayList<>();
        // Each non-system app lands in at most one bucket. For example targetSdk 23 goes to
        // veryOld, 28 goes to oldTarget, and 30 goes to neither. A targetSdk of 0 is treated as
        // unknown and skipped.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            if (a.system) continue;
            if (a.targetSdk > 0 && a.targetSdk < 26) veryOld.add(a.label + " (API " + a.targetSdk + ")");
            else if (a.targetSdk > 0 && a.targetSdk < 30) oldTarget.add(a.label + " (API " + a.targetSdk + ")");
        }
        if (!veryOld.isEmpty()) {
            out.add(new Finding("app-ancient-target",
                    veryOld.size() + " app" + (veryOld.size() == 1 ? "" : "s")
                            + " target an API level from before Android 8",
                    "high", name(),
                    "These apps were built for an Android older than 8.0. They run in a compatibility mode "
                            + "that bypasses newer storage, permission and background restrictions, which is "
                            + "exactly why malware likes to declare a low target. The Play Store no longer "
                            + "accepts updates at these levels, so they are unmaintained rather than merely old.",
                    "Replace or remove them. If they are important, check for a current version on the "
                            + "developer's site.", veryOld));
        }
        if (!oldTarget.isEmpty()) {
            out.add(new Finding("app-old-target",
                    oldTarget.size() + " app" + (oldTarget.size() == 1 ? "" : "s") + " target an outdated API level",
                    "medium", name(),
                    "Apps targeting an API below 30 miss several years of Android hardening: scoped storage "
                            + "rules, background-activity limits and permission auto-reset. They still work, but "
                            + "they get a more permissive environment than modern apps.",
                    "Update them if updates exist; old target levels usually mean the app has been abandoned.",
                    oldTarget));
        }

        // --- Debuggable / debug-signed -----------------------------------------------------
        List<String> dbg = new ArrayList<>();
        List<String> debugSigned = new ArrayList<>();
        // One app may appear in both lists, once for its build flags and once for its signer.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            if (a.system) continue;
            if (a.debuggable || a.testOnly) dbg.add(a.label + " (" + a.packageName + ")");
            // Compared against signerSha1, which is filled only when fillSigner succeeds; an app
            // with no readable signer never matches.
            if (DEBUG_KEY_SHA1.equals(a.signerSha1)) debugSigned.add(a.label + " (" + a.packageName + ")");
        }
        if (!dbg.isEmpty()) {
            out.add(new Finding("app-debuggable",
                    dbg.size() + " app" + (dbg.size() == 1 ? "" : "s") + " shipped as a debug build",
                    "high", name(),
                    "A debuggable app exposes its internals to anything running as the shell/debug user - "
                            + "its data, its state and code execution through the debug socket. Release builds "
                            + "should never be published this way, so a debuggable app sideloaded onto a phone "
                            + "is a red flag about where it came from.",
                    "Remove them unless you installed them deliberately for development.", dbg));
        }
        if (!debugSigned.isEmpty()) {
            out.add(new Finding("app-debug-signed",
                    debugSigned.size() + " app" + (debugSigned.size() == 1 ? "" : "s")
                            + " signed with the standard Android debug key",
                    "high", name(),
                    "These apps are signed with the universal debug keystore. Anyone can produce a build "
                            + "under that same identity, so a signature check gives you no protection at all: "
                            + "an attacker can ship an update to the same package name and it will install over "
                            + "the top of this one.",
                    "Remove them, or replace them with properly signed releases.", debugSigned));
        }

        // --- Sideloaded --------------------------------------------------------------------
        List<String> side = new ArrayList<>();
        // System apps are skipped even if isSideloaded would report them; the fact recorded below
        // counts only this filtered list.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            if (!a.system && a.isSideloaded())
                side.add(a.label + " <- " + a.installerLabel());
        }
        ctx.fact("sideloaded apps", String.valueOf(side.size()));
        if (!side.isEmpty()) {
            out.add(new Finding("app-sideloaded",
                    side.size() + " app" + (side.size() == 1 ? " was" : "s were") + " not installed by an app store",
                    "low", name(),
                    "Nothing is wrong with installing an app by hand - that is how you would install Sentinel "
                            + "itself, and how you install anything a developer sends you directly. The reason it "
                            + "is listed is that sideloading skips the store's review, so you are relying on the "
                            + "APK's source rather than on someone else's check.",
                    "Confirm you recognise each one. Anything you did not install yourself is worth removing.",
                    side));
        }

        // --- Recently installed ------------------------------------------------------------
        List<String> recent = new ArrayList<>();
        // The L suffix makes the multiplication run in long arithmetic. For example 7 days gives 7
        // × 86,400,000 = 604,800,000 ms before now.
        long cutoff = System.currentTimeMillis() - ctx.recentInstallDays * 86400000L;
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            // The comparison is strict, so an app installed exactly at the cutoff is not listed.
            if (!a.system && a.firstInstallTime > cutoff)
                recent.add(a.label + " (installed " + daysAgo(a.firstInstallTime) + " days ago)");
        }
        if (!recent.isEmpty()) {
            out.add(new Finding("app-recent",
                    recent.size() + " app" + (recent.size() == 1 ? "" : "s") + " installed in the last "
                            + ctx.recentInstallDays + " days",
                    "info", name(),
                    "A short list of what has arrived recently, so something you do not remember installing "
                            + "has somewhere to show up.",
                    "Scan this list once. If you recognise everything, you are done.", recent));
        }

        // --- Change detection --------------------------------------------------------------
        changeDetection(ctx, apps, out);

        // changeDetection has already appended its findings to out, after every category above.
        return out;
    }

    // ----------------------------------------------------------------- change detection

    private static void changeDetection(ScanContext ctx, List<AppInfo> apps, List<Finding> out) {
        // A missing or empty stored string, or one that fails to parse, leaves baseline null. That
        // run then reports no additions, signer changes or updates, but still writes a fresh
        // baseline.
        String baselineJson = ctx.prefs.baselineJson();
        JSONObject baseline = null;
        if (baselineJson != null && !baselineJson.isEmpty()) {
            try { baseline = new JSONObject(baselineJson); } catch (Exception ignored) { }
        }

        // Build the new baseline from non-system and updated system apps.
        JSONObject next = new JSONObject();
        // The baseline keeps non-system apps and system apps that have been updated; untouched
        // system images are left out. The same filter is repeated in the comparison loop so both
        // sides cover the same packages.
        try {
            for (int i = 0; i < apps.size(); i++) {
                AppInfo a = apps.get(i);
                if (a.system && !a.updatedSystemApp) continue;
                JSONObject entry = new JSONObject();
                // Keys are "s" for signer SHA-256, "v" for versionName and "i" for installer. The
                // comparison below reads only "s" and "v".
                entry.put("s", a.signerSha256);
                entry.put("v", a.versionName);
                entry.put("i", a.installer);
                next.put(a.packageName, entry);
            }
        } catch (Exception ignored) { }

        // Only current packages are examined, so a package removed since the last scan simply
        // drops out of the next baseline without a finding.
        if (baseline != null) {
            List<String> added = new ArrayList<>();
            List<String> resigned = new ArrayList<>();
            List<String> updated = new ArrayList<>();

            for (int i = 0; i < apps.size(); i++) {
                AppInfo a = apps.get(i);
                if (a.system && !a.updatedSystemApp) continue;
                JSONObject old = baseline.optJSONObject(a.packageName);
                // A package missing from the old baseline counts as added and is not checked for
                // signer or version.
                if (old == null) {
                    added.add(a.label + " (" + a.packageName + ")");
                    continue;
                }
                String oldSigner = old.optString("s", "");
                // The signer check runs only when both old and new hashes are non-empty, so an
                // unreadable signer on either scan is never reported as a change. A signer change
                // takes precedence; the same app is not also listed as updated.
                if (!a.signerSha256.isEmpty() && !oldSigner.isEmpty() && !oldSigner.equals(a.signerSha256)) {
                    resigned.add(a.label + " (" + a.packageName + ")");
                } else if (!a.versionName.isEmpty() && !a.versionName.equals(old.optString("v", ""))) {
                    updated.add(a.label + " " + old.optString("v", "?") + " -> " + a.versionName);
                }
            }

            // Findings are appended in severity order: signer changes, then additions, then
            // updates.
            if (!resigned.isEmpty()) {
                out.add(new Finding("app-signer-changed",
                        resigned.size() + " app" + (resigned.size() == 1 ? "" : "s") + " changed signing identity since the last scan",
                        "critical", "apps",
                        "The cryptographic identity of an installed app changed between two scans. A legitimate "
                                + "update keeps the same signer for the life of the app. A change means the package "
                                + "was replaced by a build signed with a different key - which is what repackaging "
                                + "looks like, and what an Android update cannot normally do without uninstalling "
                                + "the original first.",
                        "Uninstall the app and reinstall it only from a source you trust. Treat any account it "
                                + "could reach as potentially exposed.",
                        resigned));
            }
            if (!added.isEmpty()) {
                out.add(new Finding("app-added",
                        added.size() + " package" + (added.size() == 1 ? "" : "s") + " appeared since the last scan",
                        "low", "apps",
                        "These packages are new since your previous scan. Installing an app is normal; this is "
                                + "here so an install you did not perform is impossible to miss.",
                        "Confirm you installed each one.", added));
            }
            if (!updated.isEmpty()) {
                out.add(new Finding("app-updated",
                        updated.size() + " app" + (updated.size() == 1 ? "" : "s") + " updated",
                        "info", "apps",
                        "Version changes since the last scan. Updates are usually the fix, not the problem - "
                                + "this list exists so you can see what moved.",
                        "Nothing to do.", updated));
            }
        }

        // Written on every run, including the first and ones where parsing failed, so each scan
        // compares only against the immediately preceding scan.
        ctx.prefs.setBaselineJson(next.toString());
    }

    // ---------------------------------------------------------------- risk scoring

    private static void scoreApp(AppInfo a) {
        // score sums the SENSITIVE weights of the tracked permissions. For example READ_SMS (8),
        // SEND_SMS (8) and CAMERA (3) give 19, with reasons "requests READ_SMS" and "requests
        // SEND_SMS", because only weights of 6 or more name a reason.
        int score = 0;
        for (int i = 0; i < a.dangerousPermissions.size(); i++) {
            String perm = a.dangerousPermissions.get(i);
            Integer w = SENSITIVE.get(perm);
            if (w != null) {
                score += w;
                // Named permission reasons stop once four reasons exist. Reasons added later
                // through addReason are not capped by this check.
                if (w >= 6 && a.riskReasons.size() < 4)
                    a.addReason("requests " + shortPerm(perm), 0);
            }
        }
        // The permission total is added to whatever risk the record already holds, before the
        // weighted reasons below.
        a.risk += score;
        // An app with more than six tracked permissions gets one summary reason, subject to the
        // same four-reason limit.
        if (a.dangerousPermissions.size() > 6 && a.riskReasons.size() < 4)
            a.riskReasons.add("requests " + a.dangerousPermissions.size() + " tracked sensitive permissions");

        // Target level, build flags, debug signing and sideloading are weighed only for non-system
        // apps, matching the filters used by the findings in scan.
        if (!a.system) {
            if (a.targetSdk > 0 && a.targetSdk < 26) {
                // The two target bands are exclusive, like the finding buckets: below 26 passes
                // 14, and 26 to 29 passes 6.
                a.addReason("targets API " + a.targetSdk + " (pre-Android 8)", 14);
            } else if (a.targetSdk > 0 && a.targetSdk < 30) {
                a.addReason("targets API " + a.targetSdk, 6);
            }
            if (a.debuggable) { a.addReason("debuggable", 12); }
            if (a.testOnly) { a.addReason("test-only build", 10); }
            if (DEBUG_KEY_SHA1.equals(a.signerSha1)) { a.addReason("signed with the Android debug key", 12); }
            if (a.isSideloaded()) { a.addReason("not from an app store", 4); }
        }

        // These flags come from the device-wide passes in scan, which is why scoring has to run
        // after them.
        if (a.enabledAccessibilityService) { a.addReason("accessibility service is switched on", 18); }
        if (a.declaresNotificationListener && !a.system) { a.addReason("can read notifications", 6); }
        if (a.activeDeviceAdmin) { a.addReason("device administrator", 6); }
        if (a.canDrawOverlays) { a.addReason("can draw over other apps", 6); }
        if (a.declaresVpnService && !a.system) { a.addReason("runs a VPN service", 4); }

        // Gives a low-scoring app with tracked permissions, but no other reason, a short
        // explanation for its risk.
        if (a.riskReasons.isEmpty() && score > 0 && a.risk < 5)
            a.riskReasons.add("holds routine permissions only");

        // Caps risk at 100 after all contributions.
        if (a.risk > 100) a.risk = 100;
        // An app with no tracked permissions and zero risk keeps no reasons, so the Apps tab shows
        // nothing for it.
        if (score == 0 && a.risk == 0) a.riskReasons.clear();
    }

    /**
     * Keeps the text after the last dot: "android.permission.READ_SMS" becomes "READ_SMS". A
     * string without a dot is returned unchanged.
     */
    private static String shortPerm(String p) {
        int i = p.lastIndexOf('.');
        return i >= 0 ? p.substring(i + 1) : p;
    }

    private static String daysAgo(long ms) {
        // Integer division rounds down, so 36 hours ago gives 1. Math.max keeps a future timestamp
        // from showing a negative count.
        long d = (System.currentTimeMillis() - ms) / 86400000L;
        return String.valueOf(Math.max(0, d));
    }

    // ----------------------------------------------------------------- helpers

    private static String installerOf(PackageManager pm, String pkg) {
        // From API 30 the installing package is preferred, with the initiating package as
        // fallback. An empty string means no installer was found or the lookup failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                InstallSourceInfo isi = pm.getInstallSourceInfo(pkg);
                if (isi != null) {
                    String installing = isi.getInstallingPackageName();
                    if (installing != null) return installing;
                    String initiating = isi.getInitiatingPackageName();
                    return initiating != null ? initiating : "";
                }
            } catch (Throwable ignored) { }
            return "";
        }
        // Below API 30 the deprecated single-name lookup is the only source; failures also return
        // an empty string.
        try {
            @SuppressWarnings("deprecation")
            String installer = pm.getInstallerPackageName(pkg);
            return installer != null ? installer : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Leaves both signer fields untouched when no certificate is available or anything throws.
     * Only the first certificate of the chosen array is hashed.
     */
    private static void fillSigner(AppInfo a, PackageInfo pi) {
        try {
            Signature[] sigs = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (pi.signingInfo != null) {
                    // With multiple signers the APK content signers are used; otherwise the
                    // signing certificate history is read.
                    sigs = pi.signingInfo.hasMultipleSigners()
                            ? pi.signingInfo.getApkContentsSigners()
                            : pi.signingInfo.getSigningCertificateHistory();
                }
            } else {
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) return;
            // Both hashes are taken over the same DER-encoded certificate bytes, SHA-256 for the
            // baseline and SHA-1 for the debug-key check.
            byte[] der = sigs[0].toByteArray();
            a.signerSha256 = digest("SHA-256", der);
            a.signerSha1 = digest("SHA-1", der);
        } catch (Throwable ignored) { }
    }

    /**
     * Returns lowercase hex with two characters per byte, 64 for SHA-256 and 40 for SHA-1. Any
     * failure returns an empty string, which the signer comparison treats as unknown.
     */
    private static String digest(String algo, byte[] bytes) {
        try {
            byte[] d = MessageDigest.getInstance(algo).digest(bytes);
            char[] hex = new char[d.length * 2];
            for (int i = 0; i < d.length; i++) {
                // Masking with 0xFF undoes sign extension. For example byte 0xAF gives v = 175,
                // high nibble 10 becomes 'a' and low nibble 15 becomes 'f'.
                int v = d[i] & 0xFF;
                hex[i * 2] = HEX[v >>> 4];
                hex[i * 2 + 1] = HEX[v & 0x0F];
            }
            return new String(hex);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Indexed by nibble value 0 to 15 in digest.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** SHA-1 of the standard Android debug signing certificate. */
    private static final String DEBUG_KEY_SHA1 = "61ed377e85d386a8dfee6b864bd85b0bfaa5af81";

    /** Parse a colon-separated Settings.Secure component list into components and package names. */
    private static Set<String> enabledComponents(Context c, String key) {
        // The setting separates entries with ':'. For example "com.a/com.a.Svc:com.b/.X" yields
        // the two full entries plus "com.a" and "com.b". Blank parts are dropped, and a missing
        // setting or any read failure gives an empty set.
        Set<String> out = new HashSet<>();
        try {
            String val = Settings.Secure.getString(c.getContentResolver(), key);
            if (val == null || val.isEmpty()) return out;
            String[] parts = val.split(":");
            for (int i = 0; i < parts.length; i++) {
                String cn = parts[i].trim();
                if (cn.isEmpty()) continue;
                out.add(cn);
                int slash = cn.indexOf('/');
                // slash > 0 requires a non-empty package part before the first '/'.
                if (slash > 0) out.add(cn.substring(0, slash));
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /**
     * Marks an app only when the system_alert_window op is exactly MODE_ALLOWED. MODE_DEFAULT and
     * other modes leave the flag false.
     */
    private static void markOverlays(Context c, List<AppInfo> apps) {
        // A null app-ops manager leaves every canDrawOverlays flag unchanged.
        AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        if (ops == null) return;
        for (int i = 0; i < apps.size(); i++) {
            AppInfo a = apps.get(i);
            // Apps already flagged are skipped, so repeated calls do not query them again.
            if (a.canDrawOverlays) continue;
            try {
                // The uid is looked up again by package name. If the package has since been
                // removed, the lookup throws and the exception is swallowed, leaving that app
                // unmarked.
                int uid = c.getPackageManager().getApplicationInfo(a.packageName, 0).uid;
                int mode;
                // unsafeCheckOpNoThrow is the API 29 name for the same check, so both branches ask
                // the same question.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    mode = ops.unsafeCheckOpNoThrow("android:system_alert_window", uid, a.packageName);
                else
                    mode = ops.checkOpNoThrow("android:system_alert_window", uid, a.packageName);
                if (mode == AppOpsManager.MODE_ALLOWED) a.canDrawOverlays = true;
            } catch (Throwable ignored) { }
        }
    }
}
