/*
 * Serves store paths and device facts to other code from the Context given at construction.
 * resolveKeyFile maps a store key to exactly one .enc file inside storeDir. capture gathers the OS
 * version fields, the security patch level, the device maker and model, and the browser version
 * into an ordered map.
 */
package platform;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.alerts.ApiCompat;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Locates the encrypted stores in no-backup storage and reads the device facts that advisories
 * are matched against.
 */
public final class PlatformServices {
    public final Context context;
    public final File storeDir;

    public PlatformServices(Context context) {
        this.context = context;
        // Directly under the no-backup directory, so "protectionStatus" reports it as excluded.
        this.storeDir = new File(context.getNoBackupFilesDir(), "private_store");
    }

    /**
     * Example: line_v1 resolves to storeDir/line_v1.enc, while ../alert-state.json fails because
     * getName returns only alert-state.json, which differs from the key.
     */
    public File resolveKeyFile(String key) {
        // A key names one file in the store; anything that names a path is refused.
        if (key == null || key.isEmpty() || !key.equals(new File(key).getName())) {
            throw new IllegalArgumentException("Check failed.");
        }
        return new File(storeDir, key + ".enc");
    }

    public Map<String, Object> capture() {
        // LinkedHashMap keeps the keys in insertion order, so callers see sdkInt first and
        // chromeVersion last.
        Map<String, Object> facts = new LinkedHashMap<>();
        facts.put("sdkInt", Build.VERSION.SDK_INT);
        facts.put("release", Build.VERSION.RELEASE);
        facts.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        facts.put("manufacturer", Build.MANUFACTURER);
        facts.put("model", Build.MODEL);
        String chromeVersion;
        try {
            chromeVersion = ApiCompat.getChromePackageInfo(context.getPackageManager(), ApiCompat.noPackageInfoFlags())
                    .versionName;
        } catch (PackageManager.NameNotFoundException notInstalled) {
            chromeVersion = null;
        }
        facts.put("chromeVersion", chromeVersion);
        return facts;
    }
}
