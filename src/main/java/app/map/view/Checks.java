/*
 * Precondition helper that throws IllegalArgumentException with the given message.
 */
package app.map.view;

final class Checks {
    private Checks() {
    }

    static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
