/*
 * Holds one static method whose body does nothing.
 */
package app.config;

/**
 * 何もしない処理をまとめたクラスです。
 */
public final class EmptyOperations {

    public static void noOp() {
        // 何もしない。
    }
}
