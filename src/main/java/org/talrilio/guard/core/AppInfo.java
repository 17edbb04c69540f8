package org.talrilio.guard.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One installed package, as AppScanner read it.
 */
public final class AppInfo {

    /** Installer package -> store name. An installer outside this map means the app was sideloaded. */
    private static final Map<String, String> STORES = new LinkedHashMap<>();
    static {
        STORES.put("com.android.vending", "Google Play");
        STORES.put("com.amazon.venezia", "Amazon Appstore");
        STORES.put("com.sec.android.app.samsungapps", "Galaxy Store");
        STORES.put("com.huawei.appmarket", "AppGallery");
        STORES.put("org.fdroid.fdroid", "F-Droid");
    }

    public String packageName = "";
    public String label = "";
    public String versionName = "";
    public String installer = "";
    public String signerSha256 = "";
    public String signerSha1 = "";

    public long versionCode;
    public long firstInstallTime;
    public long lastUpdateTime;
    public long appBytes;
    public long dataBytes;
    public long cacheBytes;

    public int uid;
    public int targetSdk;
    public int minSdk;
    /** 0..100, built up by addReason and the sensitive permissions' weights. */
    public int risk;

    public boolean system;
    public boolean updatedSystemApp;
    public boolean debuggable;
    public boolean testOnly;
    public boolean declaresAccessibilityService;
    public boolean declaresVpnService;
    public boolean declaresNotificationListener;
    public boolean enabledAccessibilityService;
    public boolean activeDeviceAdmin;
    public boolean canDrawOverlays;

    public final List<String> dangerousPermissions = new ArrayList<>();
    public final List<String> riskReasons = new ArrayList<>();

    public void addReason(String reason, int points) {
        riskReasons.add(reason);
        risk += points;
    }

    /** True when no app store installed it. A system app with no installer was preinstalled. */
    public boolean isSideloaded() {
        if (system && installer.isEmpty()) return false;
        return !STORES.containsKey(installer);
    }

    /** The store's name, else the installer package, else "unknown". */
    public String installerLabel() {
        String store = STORES.get(installer);
        if (store != null) return store;
        return installer.isEmpty() ? "unknown" : installer;
    }
}
