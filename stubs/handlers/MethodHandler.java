// Stand-in for the Flutter engine: handles the method calls of one channel.
package handlers;

import channels.MethodCall;

import embedding.ResponseCallback;

public interface MethodHandler {
    void onMethodCall(MethodCall call, ResponseCallback result);
}
