// Stand-in for the Flutter engine: the engine itself, holding the Dart executor and its channels.
package runtime;

import android.content.Context;

import dart.DartExecutor;

import io.flutter.plugin.platform.PlatformViewsController;

public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Ignores every argument, unlike Flutter, which starts a native engine.
     */
    public FlutterEngine(Context context, String[] args, PlatformViewsController platformViews,
            boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
    }

    /** After this, calls on the engine's channels find no handler. */
    public void destroy() {
        dartExecutor.binaryMessenger.handlers.clear();
    }
}
