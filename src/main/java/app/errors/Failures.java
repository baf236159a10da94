/*
 * Static helpers that always throw: fail raises IllegalStateException with the message, and
 * failIndex raises IndexOutOfBoundsException with its four arguments joined in order.
 */
package app.errors;

public final class Failures {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void failIndex(String a, int i, String b, int j) {
        throw new IndexOutOfBoundsException(a + i + b + j);
    }
}
