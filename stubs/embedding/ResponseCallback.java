// Stand-in for the Flutter engine: the answer to one method call.
package embedding;

public interface ResponseCallback {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
