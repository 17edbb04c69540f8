/*
 * Inspects the device as a whole and turns what it finds into two outputs: short named facts
 * written to the scan context, and a list of findings returned to the caller. scan records the
 * build facts first and then runs seven private checks in a fixed order. Each check appends to the
 * same findings list and may add its own facts. The checks read static build constants, files
 * under /proc, /sys and the system partition, system services, the Android CA key store and
 * settings values. Most lookups catch their own errors and fall back to an "unknown",
 * "unavailable" or false result, so one unreadable source does not stop the later checks.
 */
package org.talrilio.guard.scanners;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.talrilio.guard.core.Finding;
import org.talrilio.guard.core.ScanContext;
import org.talrilio.guard.core.Scanner;

/**
 * {@code SystemScanner} - anything that describes the phone rather than one
 * app: patch level, root and hooking traces, SELinux, screen lock, encryption,
 * device management, user certificate authorities, developer switches and the
 * clock.
 */
public final class SystemScanner implements Scanner {

    // Binary locations a su install has used across Android's history.
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su",
            "/vendor/bin/su", "/system/bin/failsafe/su", "/system/sd/xbin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/magisk/.core/bin/su", "/debug_ramdisk/su"
    };

    /**
     * Evidence left behind by root tooling. These are files, not behaviour;
     * a determined tool hides them.
     */
    private static final String[] MAGISK_HINTS = {
            "/sbin/.magisk", "/dev/.magisk", "/cache/.disable_magisk",
            "/data/adb/modules", "/system/app/Superuser.apk",
            "/system/app/SuperSU/SuperSU.apk", "/system/etc/init/superuser.rc"
    };

    /**
     * Framework files checked by tamper. Any one that exists produces the hooking finding, with
     * the existing paths as its evidence.
     */
    private static final String[] XPOSED_HINTS = {
            "/system/framework/XposedBridge.jar", "/system/lib/libxposed_art.so",
            "/system/lib64/libxposed_art.so", "/system/lib/libxposed_art.so",
            "/system/framework/edxposed.jar", "/system/framework/lspd.jar"
    };

    /**
     * Lower-case words matched against each /proc/mounts line after that line is also lower-cased,
     * so the match ignores case.
     */
    private static final String[] HOOK_MODULES = {
            "magisk", "xposed", "substrate", "frida", "riru", "zygisk", "lsposed"
    };

    /**
     * The same "system" string is passed as the category argument of every finding this class
     * creates.
     */
    @Override
    public String name() { return "system"; }

    @Override
    public List<Finding> scan(ScanContext ctx) throws Exception {
        // Shared by every check below. Each check appends to this list, and its order is the order
        // in which the checks run.
        List<Finding> findings = new ArrayList<Finding>();

        // These facts are recorded before any check runs, so they are present even when a later
        // check adds nothing.
        ctx.fact("android version", Build.VERSION.RELEASE);
        ctx.fact("api level", String.valueOf(Build.VERSION.SDK_INT));
        ctx.fact("security patch", valueOrDash(Build.VERSION.SECURITY_PATCH));
        ctx.fact("build id", Build.DISPLAY);
        ctx.fact("kernel", System.getProperty("os.version", ""));

        // Each check receives both the context and the list. Reordering these calls changes only
        // the order of facts and findings, because no check reads another's output.
        patchAge(ctx, findings);
        tamper(ctx, findings);
        selinux(ctx, findings);
        deviceProtection(ctx, findings);
        certificateAuthorities(ctx, findings);
        developerSwitches(ctx, findings);
        clockIntegrity(ctx, findings);

        return findings;
    }

    // -------------------------------------------------------------------------
    // security patch age
    // -------------------------------------------------------------------------

    private static void patchAge(ScanContext ctx, List<Finding> out) {
        String patch = Build.VERSION.SECURITY_PATCH;
        // Ten characters is the length of a "yyyy-MM-dd" date. This guard also keeps the
        // substring(0, 10) in monthsSince within bounds.
        if (patch == null || patch.length() < 10) {
            out.add(Finding.of("system-patch-unknown",
                    "The security patch level is not reported", "medium", "system",
                    "Android reports the date of the most recent security bulletin the "
                            + "vendor has integrated. This device reports none, which means "
                            + "neither Sentinel nor any other tool can tell how current the "
                            + "platform is. That happens on uncertified or modified builds.",
                    "Check Settings > About phone > Android security update. If it is blank, "
                            + "your vendor's update channel is not certified."));
            return;
        }
        // The age fact is written even when it is -1, so a parse failure is visible as "-1" in the
        // facts but produces no finding.
        int months = monthsSince(patch);
        ctx.fact("patch age (months)", String.valueOf(months));
        // monthsSince clamps real ages at 0, so only its -1 failure value reaches this return.
        if (months < 0) return;

        // Built once and passed to whichever tier below matches. An age of 0 to 2 months adds no
        // finding, and this list is then discarded.
        List<String> evidence = new ArrayList<String>();
        evidence.add("Patch level reported: " + patch);
        evidence.add("That is roughly " + months + " months of security bulletins behind the current date.");

        // The tiers are checked from oldest down: 12 or more is high, 6 to 11 is medium, 3 to 5 is
        // low. For example, an age of 7 fails the first test and matches the second.
        if (months >= 12) {
            out.add(new Finding("system-patch-ancient",
                    "The security patch level is about " + months + " months old", "high", "system",
                    "This device has not integrated a security bulletin in roughly " + months
                            + " months (" + patch + "). Every vulnerability that was fixed upstream "
                            + "in that window is still present here, and the catalogue in this scan "
                            + "contains hundreds of entries whose fixes are inside that window.",
                    "Install a system update now (Settings > System > System update). If none is "
                            + "offered, your vendor has stopped shipping them - which is the single "
                            + "most important thing this scan can tell you about the device.",
                    evidence));
        } else if (months >= 6) {
            // Stale tier: ages from 6 to 11 months.
            out.add(new Finding("system-patch-stale",
                    "The security patch level is about " + months + " months old", "medium", "system",
                    "The most recent integrated security bulletin is " + patch
                            + ", roughly " + months + " months ago. Android ships monthly fixes; being "
                            + "this far behind means several publicly documented issues are unpatched "
                            + "here.",
                    "Install the pending system update.", evidence));
        } else if (months >= 3) {
            // Behind tier: ages from 3 to 5 months, the smallest age that yields a finding.
            out.add(new Finding("system-patch-behind",
                    "The security patch level is about " + months + " months old", "low", "system",
                    "Patch level " + patch + " is a few months behind. Not alarming, but worth "
                            + "clearing the pending update when you are on Wi-Fi.",
                    "Install the pending system update.", evidence));
        }
    }

    /**
     * Counts whole calendar months from the patch date to now, both in UTC. A patch date in the
     * future gives 0, and an unparsable string gives -1. It is package-visible, so code outside
     * this class can call it directly.
     */
    static int monthsSince(String patch) {
        try {
            // Locale.US and UTC keep parsing independent of the device's language and time zone.
            // Without them, the same patch string could fall on a different day.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(patch.substring(0, 10));
            Calendar then = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            then.setTime(d);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Calendar.MONTH is zero-based, but only the difference is used. A patch in month 11
            // of one year checked in month 1 of the next gives 12 + (1 - 11) = 2. A patch on day
            // 20 checked on day 5 of a month seven months later gives 7, which the day test then
            // lowers to 6.
            int months = (now.get(Calendar.YEAR) - then.get(Calendar.YEAR)) * 12
                    + (now.get(Calendar.MONTH) - then.get(Calendar.MONTH));
            // Only count whole months: the current month is not complete before the patch's day.
            if (now.get(Calendar.DAY_OF_MONTH) < then.get(Calendar.DAY_OF_MONTH)) months--;
            // A patch date later than now makes the count negative. Clamping keeps real results at
            // 0 or above, which leaves -1 free to mean failure.
            return Math.max(0, months);
        } catch (Throwable t) {
            // Any failure, including a parse exception, maps to -1, which patchAge treats as "age
            // not known".
            return -1;
        }
    }

    // -------------------------------------------------------------------------
    // root, Magisk, Xposed/LSPosed/Frida - anything that rewrites the system
    // -------------------------------------------------------------------------

    private static void tamper(ScanContext ctx, List<Finding> out) {
        // Collects root indicators from three sources: su binaries, matching mount lines and
        // Magisk or Superuser files. Its size becomes the count in the rooted finding's title.
        List<String> hits = new ArrayList<String>();

        for (int i = 0; i < SU_PATHS.length; i++) {
            // Only the path's existence is tested. The file is never run or read.
            if (new File(SU_PATHS[i]).exists()) hits.add(SU_PATHS[i]);
        }

        // A /proc/mounts line naming a hook or module framework counts as an
        // indicator; the first matching line per framework is recorded.
        List<String> mounts = mounts();
        // The outer loop runs over the words, so a single mount line containing two of the words
        // is added once for each, and the count reflects matches rather than distinct lines.
        for (int m = 0; m < HOOK_MODULES.length; m++) {
            String word = HOOK_MODULES[m];
            for (int i = 0; i < mounts.size(); i++) {
                String line = mounts.get(i);
                if (line.toLowerCase(Locale.US).contains(word)) {
                    hits.add("mount: " + line);
                    break;
                }
            }
        }
        for (int i = 0; i < MAGISK_HINTS.length; i++) {
            if (new File(MAGISK_HINTS[i]).exists()) hits.add(MAGISK_HINTS[i]);
        }

        // ro.build.tags containing "test-keys" means the build was signed with the
        // AOSP test keys, which stock retail firmware is not.
        String tags = Build.TAGS;
        // Build.TAGS may be null, and that case counts as no test keys.
        boolean testKeys = tags != null && tags.contains("test-keys");
        // The indicator count is recorded even when it is zero, so the facts show that the check
        // ran.
        ctx.fact("root indicators", String.valueOf(hits.size()));
        ctx.fact("build tags", valueOrDash(tags));

        // A single hit is enough for the critical rooted finding. The title chooses "sign" or
        // "signs" from the count.
        if (!hits.isEmpty()) {
            List<String> evidence = new ArrayList<String>();
            evidence.addAll(hits);
            evidence.add("A su binary, a hooking framework mount or a root manager package is visible to a normal app.");
            out.add(new Finding("system-rooted",
                    "This device shows " + hits.size() + " sign" + (hits.size() == 1 ? "" : "s") + " of being rooted",
                    "critical", "system",
                    "Root access is not automatically a problem - it is how a lot of legitimate "
                            + "customisation works. It matters here for two reasons. First, every app "
                            + "sandbox on the phone, including the permission system the other tabs "
                            + "describe, can be bypassed by a process running as root. Second, a rooted "
                            + "phone cannot pass Play Integrity checks, so banking and payment apps will "
                            + "either refuse to run or run with less protection. If you did not root it "
                            + "yourself, treat that as the finding.",
                    "If you rooted it deliberately, this is expected - keep it. If you did not, "
                            + "back up your data and reflash a clean vendor image.",
                    evidence));
        }

        // Reported separately from the rooted finding, so a test-keys build with no root files
        // still gets its own high finding.
        if (testKeys) {
            out.add(Finding.of("system-test-keys", "The build is signed with test keys", "high", "system",
                    "A release build is signed with the device vendor's private key. This build "
                            + "reports 'test-keys', meaning it was signed with the publicly known AOSP "
                            + "test key - the signature any developer can reproduce. That signature is "
                            + "the basis for verified boot and for OTA updates. A build signed this way "
                            + "is not from your vendor's factory image.",
                    "Reinstall the vendor's official firmware for your exact model."));
        }

        // Xposed / LSPosed / Frida present as loadable modules or injected libraries.
        List<String> xposed = new ArrayList<String>();
        // This list is built separately from hits, so files found here never add to the root
        // indicator count.
        for (int i = 0; i < XPOSED_HINTS.length; i++) {
            if (new File(XPOSED_HINTS[i]).exists()) xposed.add(XPOSED_HINTS[i]);
        }
        // The || short-circuits: when a framework file exists, /proc/self/maps is not read.
        // Otherwise it may be read twice, once per library name.
        if (!xposed.isEmpty() || hasMappedLibrary("XposedBridge") || hasMappedLibrary("frida")) {
            // Gives the finding at least one line of evidence when the detection came only from
            // the memory map.
            if (xposed.isEmpty()) xposed.add("a hooking library is mapped into the app process");
            out.add(new Finding("system-hooking",
                    "A runtime hooking framework is present", "high", "system",
                    "An instrumentation framework (Xposed/LSPosed or Frida) is installed. These "
                            + "modify other apps at runtime. They are used legitimately for research "
                            + "and for features vendors never shipped, and they are also exactly how "
                            + "a malicious module would rewrite a banking app's checks without "
                            + "touching its APK.",
                    "Remove the framework if you did not install it deliberately.",
                    xposed));
        }
    }

    /**
     * Returns every line of /proc/mounts that was read. A failure at any point leaves a shorter
     * list, possibly empty, rather than an exception.
     */
    private static List<String> mounts() {
        List<String> out = new ArrayList<String>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = r.readLine()) != null) out.add(line);
        } catch (Throwable t) {
            // The caller works with whatever was read.
        } finally {
            // Runs on both the success and the error path. close tolerates a null reader when
            // opening the file failed.
            close(r);
        }
        return out;
    }

    /**
     * Scans this app's own memory map for any line containing the needle. The match is
     * case-sensitive, and a read failure counts as not found.
     */
    private static boolean hasMappedLibrary(String needle) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            while ((line = r.readLine()) != null) {
                // Returns on the first match. The finally block still closes the reader before the
                // value is returned.
                if (line.contains(needle)) return true;
            }
        } catch (Throwable t) {
            // ignore
        } finally {
            close(r);
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // SELinux
    // -------------------------------------------------------------------------

    private static void selinux(ScanContext ctx, List<Finding> out) {
        // readLine returns null for a missing, unreadable or empty file. That case is reported as
        // unavailable and raises no finding.
        String v = readLine("/sys/fs/selinux/enforce");
        if (v == null) {
            ctx.fact("selinux", "unavailable");
            return;
        }
        v = v.trim();
        // Only an exact "1" counts as enforcing. "0", or any other content, is recorded as
        // permissive and triggers the critical finding below.
        ctx.fact("selinux", "1".equals(v) ? "enforcing" : "permissive");
        if (!"1".equals(v)) {
            out.add(Finding.of("system-selinux-permissive",
                    "SELinux is running permissive", "critical", "system",
                    "SELinux is the kernel-level access control that keeps one app's compromise "
                            + "from becoming the whole phone's. 'Permissive' means every rule is "
                            + "still evaluated but violations are logged instead of blocked - which "
                            + "is the state a device is put into to defeat it. Stock Android is "
                            + "always enforcing.",
                    "If you set this yourself for testing, revert it (setenforce 1 or reflash). "
                            + "Otherwise treat the device as compromised and reflash a clean image."));
        }
    }

    // -------------------------------------------------------------------------
    // protection around the data itself
    // -------------------------------------------------------------------------

    private static void deviceProtection(ScanContext ctx, List<Finding> out) {
        // Each of the three protection checks has its own try block, so a failing service in one
        // does not prevent the others from recording facts.
        try {
            KeyguardManager km = (KeyguardManager) ctx.app.getSystemService(Context.KEYGUARD_SERVICE);
            // A missing KeyguardManager counts as not secure, so it still produces the
            // no-screen-lock finding rather than "unknown".
            boolean secure = km != null && km.isDeviceSecure();
            ctx.fact("screen lock", secure ? "set" : "none");
            if (!secure) {
                out.add(Finding.of("system-no-screen-lock", "No screen lock is set", "high", "system",
                        "With no PIN, pattern, password or biometric, anyone holding the phone has "
                                + "everything on it. It also undermines full-disk encryption: the "
                                + "encryption key is derived from your lock credential, so with no lock "
                                + "credential the data is effectively readable by anyone who can boot "
                                + "the device.",
                        "Set a PIN or password (not just a swipe) in Settings > Security > Screen lock."));
            }
        } catch (Throwable t) {
            // Only an exception leads here. The fact becomes "unknown" and no finding is raised.
            ctx.fact("screen lock", "unknown");
        }

        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    ctx.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // -1 stands for a missing DevicePolicyManager and matches none of the encryption
            // status constants, so it lands in the default branch as "unknown".
            int status = dpm == null ? -1 : dpm.getStorageEncryptionStatus();
            String state;
            // All three active variants map to "active". Activating, unsupported and any other
            // value map to "unknown", which raises no finding.
            switch (status) {
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
                    state = "active";
                    break;
                case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                    state = "inactive";
                    break;
                default:
                    state = "unknown";
                    break;
            }
            ctx.fact("storage encryption", state);
            // Only a definite "inactive" status raises the encryption finding.
            if ("inactive".equals(state)) {
                out.add(Finding.of("system-not-encrypted", "Storage encryption is not active", "high",
                        "system",
                        "Without encryption, removing the flash chip or booting a custom recovery "
                                + "exposes every file on the device, including app databases and saved "
                                + "credentials.",
                        "Enable encryption in Settings > Security > Encryption."));
            }
        } catch (Throwable t) {
            ctx.fact("storage encryption", "unknown");
        }

        // Device owner, or (API 29+) a managed work profile.
        boolean managed = false;
        // Set only when a device owner is found. A managed work profile leaves it null, and the
        // texts below then omit the parenthesised name.
        String admin = null;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    ctx.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null) {
                // The null check sits inside the loop condition, so a null admin list simply skips
                // the loop.
                List<ComponentName> admins = dpm.getActiveAdmins();
                for (int i = 0; admins != null && i < admins.size(); i++) {
                    ComponentName c = admins.get(i);
                    // Stops at the first active admin that is also the device owner. Admins that
                    // are not the owner are passed over.
                    if (c != null && dpm.isDeviceOwnerApp(c.getPackageName())) {
                        managed = true;
                        admin = c.getPackageName();
                        break;
                    }
                }
            }
            // Consulted only when no device owner was found and the platform is at or above the
            // version this check requires.
            if (!managed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                UserManager um = (UserManager) ctx.app.getSystemService(Context.USER_SERVICE);
                managed = um != null && um.isManagedProfile();
            }
        } catch (Throwable t) {
            // A failed lookup is reported as not managed.
        }
        try {
            // Produces "no", "yes", or "yes" followed by the owner package in parentheses when one
            // was found.
            ctx.fact("managed device", managed ? "yes" + (admin == null ? "" : " (" + admin + ")") : "no");
            if (managed) {
                out.add(Finding.of("system-managed",
                        "This device is managed by an organisation", "info", "system",
                        "A device owner or profile owner has policy control here"
                                + (admin == null ? "" : " (" + admin + ")") + ". That is normal for a "
                                + "work phone, and it also means an administrator can remotely wipe "
                                + "the device, install or remove apps and read work-profile data. "
                                + "Worth knowing if you did not expect it.",
                        "Confirm in Settings > Security > Device admin apps who the administrator is."));
            }
        } catch (Throwable t) {
            ctx.fact("managed device", "unknown");
        }
    }

    // -------------------------------------------------------------------------
    // user-installed certificate authorities
    // -------------------------------------------------------------------------

    private static void certificateAuthorities(ScanContext ctx, List<Finding> out) {
        // Holds display labels for user-installed CAs. System entries are only counted.
        List<String> user = new ArrayList<String>();
        int system = 0;
        try {
            // The Android CA store lists both system and user-added authorities. load(null, null)
            // is the usual way to open this provider-backed store.
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            ks.load(null, null);
            Enumeration<String> aliases = ks.aliases();
            while (aliases != null && aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias == null) continue;
                // Aliases beginning "user:" are user-installed. Every other alias is counted as
                // system.
                if (alias.startsWith("user:")) {
                    // The text after the five-character "user:" prefix is the fallback label when
                    // the certificate cannot be read or is not X.509.
                    String subject = alias.substring(5);
                    try {
                        Certificate c = ks.getCertificate(alias);
                        if (c instanceof X509Certificate) {
                            X509Certificate x = (X509Certificate) c;
                            String cn = shortName(x.getSubjectX500Principal().getName());
                            // Only year and month are kept. The SimpleDateFormat here uses the
                            // device's default time zone.
                            String expires = new SimpleDateFormat("yyyy-MM", Locale.US).format(x.getNotAfter());
                            subject = cn + " (expires " + expires + ")";
                        }
                    } catch (Throwable t) {
                        // keep the alias
                    }
                    // Deduplicates by label, so two certificates with the same name and expiry
                    // month count once. user.size() therefore counts distinct labels.
                    if (!user.contains(subject)) user.add(subject);
                } else {
                    system++;
                }
            }
        } catch (Throwable t) {
            // If the store cannot be opened or enumerated, no finding is raised, even for user CAs
            // already collected.
            ctx.fact("certificate authorities", "unavailable");
            return;
        }
        // Written only after the whole store was read, for example "140 system, 1 user".
        ctx.fact("certificate authorities", system + " system, " + user.size() + " user");

        if (!user.isEmpty()) {
            // The title picks the singular or plural wording from the number of distinct labels.
            out.add(new Finding("system-user-ca",
                    user.size() == 1
                            ? "1 user-installed certificate authority can impersonate any website"
                            : user.size() + " user-installed certificate authorities can impersonate any website",
                    "high", "system",
                    "Android trusts the built-in system store, and separately trusts anything "
                            + "you added to the user store. A certificate authority in that store "
                            + "can issue a valid certificate for any domain name - including your "
                            + "bank's - and the phone will accept it without any error. This is the "
                            + "mechanism behind corporate traffic inspection, and behind malware "
                            + "that wants to read encrypted traffic.",
                    "Remove any you do not recognise in Settings > Security > Encryption & "
                            + "credentials > Trusted credentials > User. Most phones should have none.",
                    user));
        }
    }

    /**
     * Reduces a distinguished name to its common name. "CN=Example Root,O=Example" gives "Example
     * Root", and a name with no CN part is cut to 60 characters plus "...".
     */
    private static String shortName(String dn) {
        if (dn == null) return "";
        String[] parts = dn.split(",");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            // Each comma-separated part is trimmed first, so a CN part is found whether or not a
            // space follows the comma.
            if (p.startsWith("CN=")) return p.substring(3).trim();
        }
        // The fallback leaves names of 60 characters or fewer unchanged.
        return dn.length() > 60 ? dn.substring(0, 60) + "..." : dn;
    }

    // -------------------------------------------------------------------------
    // developer settings that stay on after the developer is done
    // -------------------------------------------------------------------------

    private static void developerSwitches(ScanContext ctx, List<Finding> out) {
        // globalFlag treats a missing setting or any read failure as off. Each of these facts
        // therefore reads "off" unless the value is explicitly enabled.
        boolean adb = globalFlag(ctx.app, Settings.Global.ADB_ENABLED);
        boolean dev = globalFlag(ctx.app, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
        // This setting key is passed as a literal string rather than through a Settings.Global
        // constant.
        boolean wifiAdb = globalFlag(ctx.app, "adb_wifi_enabled");
        ctx.fact("usb debugging", adb ? "on" : "off");
        ctx.fact("developer options", dev ? "on" : "off");
        ctx.fact("wireless debugging", wifiAdb ? "on" : "off");

        if (adb) {
            out.add(Finding.of("system-adb", "USB debugging is switched on", "medium", "system",
                    "With USB debugging enabled, any computer you approve can install apps, read "
                            + "app data and run commands as the shell user. On an unlocked phone that "
                            + "is a real path to installing software without your knowledge; the "
                            + "approval prompt only protects you if you actually read it.",
                    "Turn it off in Settings > Developer options unless you are actively developing."));
        }
        if (wifiAdb) {
            out.add(Finding.of("system-adb-wifi", "Wireless debugging is switched on", "high", "system",
                    "Wireless debugging exposes the same shell-level access as USB debugging, but over "
                            + "the network instead of a cable - so it is reachable without physical "
                            + "access to the phone.",
                    "Turn it off in Settings > Developer options."));
        }
        // Developer options alone add only a fact, not a finding. Only the debugging switches
        // above raise findings.
        if (dev) {
            ctx.fact("developer mode note", "on");
        }

        // The legacy flag is read from the Secure table, while the switches above come from the
        // Global table.
        boolean unknown = secureFlag(ctx.app, "install_non_market_apps");
        ctx.fact("unknown sources (legacy flag)", unknown ? "on" : "off");
        if (unknown) {
            out.add(Finding.of("system-unknown-sources",
                    "Installing apps from unknown sources is enabled", "low", "system",
                    "The legacy 'unknown sources' switch is on, which allows apps to be installed "
                            + "from outside the app store without a per-source prompt.",
                    "Prefer the per-app 'Install unknown apps' list in Settings > Apps > Special "
                            + "app access, which lets you allow it for one app at a time."));
        }
    }

    // -------------------------------------------------------------------------
    // clock
    // -------------------------------------------------------------------------

    private static void clockIntegrity(ScanContext ctx, List<Finding> out) {
        // A missing value counts as off here too, so a device that does not report AUTO_TIME gets
        // the manual-clock finding.
        boolean autoTime = globalFlag(ctx.app, Settings.Global.AUTO_TIME);
        boolean autoZone = globalFlag(ctx.app, Settings.Global.AUTO_TIME_ZONE);
        ctx.fact("automatic time", autoTime ? "on" : "off");
        // Either switch being off is enough. Only automatic time is recorded as a fact; the
        // time-zone setting appears only through this finding.
        if (!autoTime || !autoZone) {
            out.add(Finding.of("system-clock-manual", "Automatic date/time is switched off", "low",
                    "system",
                    "Certificates are only valid inside a date window, so a wrong clock causes "
                            + "security warnings to appear or to be ignored, and it breaks one-time "
                            + "codes. Turning automatic time off is also part of how some malware "
                            + "keeps an expired signing certificate valid.",
                    "Turn on Automatic date and time and Automatic time zone in "
                            + "Settings > System > Date and time."));
        }
    }

    // -------------------------------------------------------------------------
    // settings helpers
    // -------------------------------------------------------------------------

    private static boolean globalFlag(Context c, String key) {
        // Returns true only for "1" or a case-insensitive "true" after trimming. Null, any other
        // text, or an exception gives false.
        try {
            String v = Settings.Global.getString(c.getContentResolver(), key);
            if (v == null) return false;
            v = v.trim();
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Same parsing rules as globalFlag, applied to the Secure settings table instead of the Global
     * one.
     */
    private static boolean secureFlag(Context c, String key) {
        try {
            String v = Settings.Secure.getString(c.getContentResolver(), key);
            if (v == null) return false;
            v = v.trim();
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads at most 64 bytes in a single read and returns them trimmed. An empty file, a missing
     * file or any error gives null. It is package-visible for use outside this class.
     */
    static String readLine(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // A 64-byte buffer easily holds short kernel flag files such as the SELinux enforce
            // value. Anything longer is cut at 64 bytes.
            byte[] buf = new byte[64];
            int n = in.read(buf);
            // A read of zero bytes or end of stream gives null, the same result as a missing file.
            if (n <= 0) return null;
            return new String(buf, 0, n, "UTF-8").trim();
        } catch (Throwable t) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) { }
        }
    }

    /**
     * Accepts null so callers can call it from finally even when the reader was never opened. Any
     * exception from close is discarded.
     */
    private static void close(BufferedReader r) {
        if (r != null) try { r.close(); } catch (Throwable ignored) { }
    }

    /**
     * Null and the empty string both become "-", so a fact is never recorded with a blank value.
     */
    private static String valueOrDash(String v) {
        return v == null || v.isEmpty() ? "-" : v;
    }
}
