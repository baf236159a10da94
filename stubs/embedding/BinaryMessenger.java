// Stand-in for the Flutter engine: routes a method call sent on a channel to the handler set there,
// as the Dart side's calls would arrive.
package embedding;

import channels.MethodCall;

import handlers.MethodHandler;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    public final Map<String, MethodHandler> handlers = new HashMap<>();

    public void send(String channel, MethodCall call, ResponseCallback callback) {
        MethodHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.notImplemented();
        } else {
            handler.onMethodCall(call, callback);
        }
    }
}
