/*
 * Holds a single static method whose call does nothing at all.
 */
package app.common;

public final class NoOp {

    public static void run() {
        // Intentionally empty.
    }
}
