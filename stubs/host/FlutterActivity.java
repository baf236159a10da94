// Stand-in for the Flutter engine: the activity that hosts an engine and tracks its lifecycle.
package host;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import io.flutter.plugin.platform.PlatformViewsController;

import runtime.FlutterEngine;

public class FlutterActivity extends Activity {
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry();
    private FlutterEngine engine;

    public static final class LifecycleRegistry {
        public Lifecycle.State currentState = Lifecycle.State.INITIALIZED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.currentState = Lifecycle.State.CREATED;
        engine = new FlutterEngine(this, null, new PlatformViewsController(), false, false);
        configureFlutterEngine(engine);
    }

    /**
     * Empty here, unlike Flutter's default, which registers the generated plugins.
     */
    public void configureFlutterEngine(FlutterEngine engine) {
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.currentState = Lifecycle.State.STARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED;
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED;
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED;
        engine.destroy();
        super.onDestroy();
    }
}
