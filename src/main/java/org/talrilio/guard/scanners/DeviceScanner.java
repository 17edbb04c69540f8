/*
 * Collects a device's hardware and platform picture for a scan: build identifiers, emulator
 * markers, battery, memory, thermal state, web engine packages, sensor and security provider
 * counts, storage block size and uptime. scan writes the Build strings as facts first, then runs
 * the helper steps in a fixed order, all sharing the same ScanContext and the same findings list.
 * Facts go to ctx.fact and are plain descriptive values, while findings are added only for
 * conditions worth flagging. The helpers that query system services catch every Throwable, so one
 * failing service leaves its own facts out or marked unavailable without stopping the steps after
 * it.
 */
package org.talrilio.guard.scanners;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.talrilio.guard.core.Finding;
import org.talrilio.guard.core.ScanContext;
import org.talrilio.guard.core.Scanner;

/**
 * The hardware picture: what device is this, is it a phone or a VM, how much
 * is left in the battery and at what temperature, memory, the web engine, and
 * a handful of platform details worth having.
 */
public final class DeviceScanner implements Scanner {

    @Override
    public String name() {
        // This string is the scanner's identifier, and the same value is passed as the category
        // argument of every finding built below.
        return "device";
    }

    @Override
    public List<Finding> scan(ScanContext ctx) throws Exception {
        // Only emulator, battery, memory, thermal and webEngine add to this list; sensors, crypto
        // and uptime only write facts.
        List<Finding> out = new ArrayList<Finding>();

        ctx.fact("manufacturer", dash(Build.MANUFACTURER));
        ctx.fact("model", dash(Build.MODEL));
        ctx.fact("device codename", dash(Build.DEVICE));
        ctx.fact("board", dash(Build.BOARD));
        ctx.fact("hardware", dash(Build.HARDWARE));
        ctx.fact("bootloader", dash(Build.BOOTLOADER));
        // Each supported ABI is joined with ", ", so an array of arm64-v8a and armeabi-v7a becomes
        // "arm64-v8a, armeabi-v7a"; a null or empty array becomes "-".
        ctx.fact("abis", join(Build.SUPPORTED_ABIS, ", "));
        ctx.fact("build fingerprint", Build.FINGERPRINT);
        // Build.SOC_MANUFACTURER and Build.SOC_MODEL exist only from API 31 (S), so reading them
        // on older releases would fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.fact("soc", dash(Build.SOC_MANUFACTURER) + " " + dash(Build.SOC_MODEL));
        }

        // These calls run in sequence and share out, so the findings come out in this order.
        emulator(ctx, out);
        battery(ctx, out);
        memory(ctx, out);
        thermal(ctx, out);
        webEngine(ctx, out);
        sensors(ctx);
        crypto(ctx);
        uptime(ctx);
        return out;
    }

    private static void emulator(ScanContext ctx, List<Finding> out) {
        // Each Build string is lowercased with Locale.US, and a null becomes "", so the marker
        // search below is case-insensitive and cannot throw on a missing field.
        String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.US);
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.US);
        String hw = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.US);
        String product = Build.PRODUCT == null ? "" : Build.PRODUCT.toLowerCase(Locale.US);

        List<String> hits = new ArrayList<String>();
        String[] marks = {"generic", "goldfish", "ranchu", "qemu", "vbox", "emulator", "sdk_gphone"};
        // The four strings are joined with spaces and searched with contains, so a marker matches
        // anywhere inside any of them. For example, a fingerprint containing "generic" adds
        // "generic" to hits, and each marker is listed at most once however many fields contain
        // it.
        String all = fp + " " + model + " " + hw + " " + product;
        for (int i = 0; i < marks.length; i++) {
            if (all.contains(marks[i])) {
                hits.add(marks[i]);
            }
        }
        // A single matching marker is enough to report a virtual device.
        boolean virtual = hits.size() > 0;
        ctx.fact("virtual device", virtual ? "yes" : "no");

        if (virtual) {
            out.add(Finding.of("device-emulator",
                    "This is an emulated or virtual device",
                    "info", "device",
                    "The build strings match an Android emulator or a virtual machine ("
                            + join(hits, ", ") + "). Everything in this report describes "
                            + "the emulated hardware, so the firmware, patch-level and chipset findings "
                            + "do not correspond to a physical phone's update channel.",
                    "Nothing to do if you are running an emulator on purpose."));
        }
    }

    private static void battery(ScanContext ctx, List<Finding> out) {
        try {
            // The BatteryManager properties supply level and charge, while the sticky intent
            // supplies health, temperature and plug state; either one can be null, and each is
            // checked separately.
            BatteryManager bm = (BatteryManager) ctx.app.getSystemService(Context.BATTERY_SERVICE);
            // Registering a null receiver for ACTION_BATTERY_CHANGED registers nothing and only
            // returns the last sticky broadcast, or null if there is none.
            Intent sticky = ctx.app.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (bm != null) {
                int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                ctx.fact("battery level", level + "%");
                long charge = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                if (charge > 0) {
                    // BATTERY_PROPERTY_CHARGE_COUNTER is in microampere-hours, so dividing by 1000
                    // gives mAh; for example, 3,000,000 becomes "3000 mAh". A value of zero or
                    // below is left out.
                    ctx.fact("battery charge", (charge / 1000) + " mAh");
                }
            }
            if (sticky != null) {
                int health = sticky.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and -1 is the default used
                // when the extra is missing.
                int temp = sticky.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                int plugged = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                // A reading of 312 becomes 31.2 C. A zero, negative or missing reading maps to -1,
                // which suppresses both the temperature fact and the hot-battery finding.
                float celsius = temp > 0 ? temp / 10.0f : -1;
                String healthName = healthLabel(health);
                ctx.fact("battery health", healthName);
                if (celsius > 0) {
                    ctx.fact("battery temperature", String.format(Locale.US, "%.1f C", celsius));
                }
                ctx.fact("battery charging", plugged > 0 ? "yes" : "no");

                // Overheat, dead and unspecified failure give a medium finding. Any other value
                // except good, unknown and the missing -1 falls into the low-severity branch
                // below, which covers over voltage and cold.
                if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT
                        || health == BatteryManager.BATTERY_HEALTH_DEAD
                        || health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
                    out.add(Finding.of("device-battery-health",
                            "The battery reports a problem: " + healthName,
                            "medium", "device",
                            "Android's own battery-health value is '" + healthName + "'. This is the "
                                    + "operating system reporting that the cell is degraded or failing, "
                                    + "not a guess from cycle counts. A swollen or failing pack is a "
                                    + "physical safety issue as well as a performance one.",
                            "Have the battery replaced; do not keep charging a pack that is swelling."));
                } else if (health != -1
                        && health != BatteryManager.BATTERY_HEALTH_GOOD
                        && health != BatteryManager.BATTERY_HEALTH_UNKNOWN) {
                    out.add(Finding.of("device-battery-degraded",
                            "Battery reports '" + healthName + "'",
                            "low", "device",
                            "The battery is not reporting GOOD. That usually means capacity has dropped "
                                    + "below the point the pack was designed for.",
                            "Check Settings > Battery for a health report, or have the battery tested."));
                }

                // This check is independent of the health value, so a hot battery can add a second
                // finding alongside a health finding.
                if (celsius >= 45) {
                    out.add(Finding.of("device-battery-hot",
                            "The battery is at " + String.format(Locale.US, "%.1f C", celsius),
                            "medium", "device",
                            "Batteries age quickly above about 45 C, and sustained heat is what turns "
                                    + "a degraded pack into a swollen one. Heat also throttles the CPU, "
                                    + "so a hot phone is a slow phone.",
                            "Unplug it, close whatever is working hardest, and let it cool - especially "
                                    + "while charging."));
                }
            }
        } catch (Throwable ignored) {
            // Any facts written before the failure stay in place, and this adds one more key on
            // top of them.
            ctx.fact("battery", "unavailable");
        }
    }

    /**
     * Maps the health constants to report labels; -1 and any unlisted value become "not reported".
     */
    private static String healthLabel(int health) {
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD: return "good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: return "overheating";
            case BatteryManager.BATTERY_HEALTH_DEAD: return "dead";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return "over voltage";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: return "failure";
            case BatteryManager.BATTERY_HEALTH_COLD: return "cold";
            case BatteryManager.BATTERY_HEALTH_UNKNOWN: return "unknown";
            default: return "not reported";
        }
    }

    private static void memory(ScanContext ctx, List<Finding> out) {
        try {
            ActivityManager am = (ActivityManager) ctx.app.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return;
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            ctx.fact("ram", NetworkScanner.bytes(mi.totalMem));
            ctx.fact("ram available", NetworkScanner.bytes(mi.availMem));

            boolean low = am.isLowRamDevice();
            ctx.fact("low ram device", low ? "yes" : "no");
            if (low) {
                out.add(Finding.of("device-low-ram",
                        "The device is flagged as low-RAM",
                        "low", "device",
                        "Android marks this device as low-RAM, which means it already runs a reduced "
                                + "build: fewer background processes, less caching and a smaller runtime "
                                + "heap. Apps do not get more capable on it over time.",
                        "Nothing to do - it is a property of the hardware."));
            }
        } catch (Throwable ignored) {
            ctx.fact("ram", "unavailable");
        }
    }

    private static void thermal(ScanContext ctx, List<Finding> out) {
        // PowerManager.getCurrentThermalStatus exists only from API 29 (Q), so older releases emit
        // no thermal fact at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        try {
            PowerManager pm = (PowerManager) ctx.app.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            int status = pm.getCurrentThermalStatus();
            String name = thermalLabel(status);
            ctx.fact("thermal status", name);

            // The thermal status constants rise with severity, so this test covers severe,
            // critical, emergency and shutdown.
            if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
                out.add(Finding.of("device-thermal",
                        "The device is thermally throttled: " + name,
                        "medium", "device",
                        "Android reports thermal status '" + name + "', meaning the platform is "
                                + "actively reducing performance to shed heat. That is usually a case, "
                                + "a hot environment or something running flat out in the background. "
                                + "Sustained heat is what ages a battery.",
                        "Let the device cool, and check Settings > Battery > Battery usage for what "
                                + "has been running hot."));
            }
        } catch (Throwable ignored) {
            // Unavailable: the field simply isn't emitted.
        }
    }

    /**
     * Converts a thermal status constant to its label; any value outside the known constants
     * becomes "unknown".
     */
    private static String thermalLabel(int status) {
        switch (status) {
            case PowerManager.THERMAL_STATUS_NONE: return "nominal";
            case PowerManager.THERMAL_STATUS_LIGHT: return "light";
            case PowerManager.THERMAL_STATUS_MODERATE: return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE: return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL: return "critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY: return "emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN: return "shutdown";
            default: return "unknown";
        }
    }

    private static void webEngine(ScanContext ctx, List<Finding> out) {
        PackageManager pm = ctx.app.getPackageManager();
        // This stays null unless the WebView package is found with a version name, and the
        // web-engine finding at the end depends on it.
        String webViewVersion = null;
        try {
            PackageInfo wv = WebView.getCurrentWebViewPackage();
            if (wv != null) {
                webViewVersion = wv.versionName;
                ctx.fact("webview", wv.packageName + " " + dash(wv.versionName));
                if (wv.applicationInfo != null
                        && (wv.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    out.add(Finding.of("device-webview-debuggable",
                            "The system WebView is a debuggable build",
                            "high", "device",
                            "The WebView package reports the debuggable flag. WebView renders web "
                                    + "content for many apps; a debuggable build exposes its internals "
                                    + "and its process to anything running as the debug user.",
                            "Reinstall WebView from the Play Store to get the signed release build."));
                }
            } else {
                ctx.fact("webview", "not reported");
            }
        } catch (Throwable ignored) {
            ctx.fact("webview", "unavailable");
        }

        // Which WebView is actually rendering: the default provider setting.
        String provider = "unknown";
        try {
            // Reads the webview_provider global setting; a null or empty result writes no fact.
            provider = Settings.Global.getString(ctx.app.getContentResolver(), "webview_provider");
        } catch (Throwable ignored) {
        }
        if (provider != null && !provider.isEmpty()) {
            ctx.fact("webview provider", provider);
        }

        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, and
            // the catch below turns that into no fact.
            PackageInfo chrome = pm.getPackageInfo("com.android.chrome", 0);
            if (chrome != null) {
                ctx.fact("chrome", dash(chrome.versionName));
            }
        } catch (Throwable ignored) {
            // Not installed: nothing to report.
        }

        try {
            PackageInfo gms = pm.getPackageInfo("com.google.android.gms", 0);
            if (gms != null) {
                ctx.fact("google play services", dash(gms.versionName));
            }
        } catch (Throwable ignored) {
        }

        // If the WebView lookup threw, or the package had no version name, no web-engine finding
        // is added.
        if (webViewVersion != null) {
            out.add(Finding.of("device-web-engine",
                    "Web content is rendered by WebView " + webViewVersion,
                    "info", "device",
                    "WebView is a complete browser engine embedded in the system, used by in-app "
                            + "browsers and by any app that shows a web page. It is the most frequently "
                            + "patched component on Android and one of the most frequently exploited, "
                            + "so its version is matched against the vulnerability catalogue in this scan.",
                    "Keep it updated - it normally updates through the Play Store like any app."));
        }
    }

    private static void sensors(ScanContext ctx) {
        try {
            SensorManager sm = (SensorManager) ctx.app.getSystemService(Context.SENSOR_SERVICE);
            if (sm == null) {
                return;
            }
            // TYPE_ALL returns every sensor, and only their count is recorded; a null list counts
            // as 0.
            List<Sensor> all = sm.getSensorList(Sensor.TYPE_ALL);
            ctx.fact("sensors", String.valueOf(all == null ? 0 : all.size()));
        } catch (Throwable ignored) {
            // Nothing meaningful to report.
        }
    }

    private static void crypto(ScanContext ctx) {
        // Number of installed security providers, as a device fact.
        try {
            // Only the count of installed java.security providers is recorded, with a null array
            // counting as 0.
            Provider[] providers = Security.getProviders();
            ctx.fact("security providers",
                    String.valueOf(providers == null ? 0 : providers.length));
        } catch (Throwable ignored) {
        }

        // Block size of the app's private storage; it is reported, not acted on.
        try {
            // StatFs is built on the app's own files directory, so the value is that filesystem's
            // block size in bytes.
            StatFs sf = new StatFs(ctx.app.getFilesDir().getAbsolutePath());
            ctx.fact("app-private block size", String.valueOf(sf.getBlockSizeLong()));
        } catch (Throwable ignored) {
        }
    }

    private static void uptime(ScanContext ctx) {
        try {
            // elapsedRealtime is in milliseconds since boot, and dividing by 3,600,000 gives whole
            // hours.
            long hours = SystemClock.elapsedRealtime() / 3_600_000L;
            // Below 48 hours the value is shown in hours, and from 48 hours on it is shown in
            // whole days. For example, 47 gives "47 hours" and 71 gives "2 days", because integer
            // division rounds down.
            ctx.fact("uptime", hours < 48 ? (hours + " hours") : ((hours / 24) + " days"));
        } catch (Throwable ignored) {
            // Nothing meaningful to report.
        }
    }

    private static String dash(String s) {
        // Turns a null or empty platform string into "-" so every fact has a visible value.
        return s == null || s.isEmpty() ? "-" : s;
    }

    /**
     * Joins the array with the separator. A null array, an empty array or a single empty element
     * all return "-".
     */
    private static String join(String[] items, String with) {
        if (items == null) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(with);
            }
            sb.append(items[i]);
        }
        return sb.length() == 0 ? "-" : sb.toString();
    }

    /**
     * Unlike the array version, an empty list returns "". It is only called here with a list that
     * has at least one marker.
     */
    private static String join(List<String> items, String with) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(with);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
