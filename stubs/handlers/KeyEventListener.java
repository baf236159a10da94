// Stand-in for the Flutter engine: receives the framework's reply to a key event.
package handlers;

public interface KeyEventListener {
    void onReply(Object reply);
}
