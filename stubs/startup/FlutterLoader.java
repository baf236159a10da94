// Stand-in for the Flutter engine: finds the app bundle that entrypoints run from.
package startup;

import android.content.Context;

import java.io.File;

public final class FlutterLoader {
    public final Settings settings = new Settings();

    public static final class Settings {
        public String appBundlePath;
    }

    public void startInitialization(Context context) {
        settings.appBundlePath = new File(context.getApplicationInfo().dataDir, "flutter_assets").getPath();
    }

    /**
     * Only checks call order; Flutter's also waits for setup and uses args.
     */
    public void ensureInitializationComplete(Context context, String[] args) {
        if (settings.appBundlePath == null) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }
}
