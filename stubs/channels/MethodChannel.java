// Stand-in for the Flutter engine: a named channel on a messenger.
package channels;

import embedding.BinaryMessenger;

import handlers.MethodHandler;

public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Stores the handler as given with no codec, unlike Flutter, which wraps it to decode binary
     * messages.
     */
    public void setMethodCallHandler(MethodHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }
}
