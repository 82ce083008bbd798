package app.util;

import java.io.Closeable;

/**
 * No-op 클래스
 */
class CloseableBase implements Closeable {

    // No-op
    @Override
    public void close() { }
}
