// Stand-in for the Flutter engine: told whether the framework handled a key event.
package host;

public interface KeyEventCallback {
    void onResult(boolean handled);
}
