// Stand-in for the Flutter engine: a method name and its arguments, as decoded from the Dart side.
package channels;

import java.util.Map;

import org.json.JSONObject;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).get(key);
        }
        Object value = ((JSONObject) arguments).opt(key);
        // Unlike Flutter's argument, which returns JSONObject.NULL from opt, this gives null.
        return value == JSONObject.NULL ? null : value;
    }
}
