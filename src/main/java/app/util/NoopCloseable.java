package app.util;

import app.common.EnrollmentConfig;

import java.io.Closeable;

/**
 * 아무 동작도 하지 않는 Closeable. of()는 항상 같은 인스턴스를 반환합니다.
 */
public final class NoopCloseable implements Closeable {
    private static final NoopCloseable EMPTY = new NoopCloseable(false, null);

    /**
     * Both arguments are ignored, and nothing is stored or checked.
     */
    public static NoopCloseable of(boolean undoKioskMode, EnrollmentConfig settings) {
        return EMPTY;
    }

    @Override
    public final void close() { }

    private NoopCloseable(boolean undoKioskMode, Runnable closeAction) {

    }
}
