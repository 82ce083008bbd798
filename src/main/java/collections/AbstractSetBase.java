package collections;

import java.util.AbstractSet;
import java.util.Set;

/**
 * This abstract class provides a simple base class which can be extended to
 * implement the {@code Set} interface.
 *
 * <p>It only provides {@link #size}, which answers {@link #elementCount}.
 */
public abstract class AbstractSetBase<E>
    extends AbstractSet<E>
    implements Set<E> {

    /**
     * Constructor.
     */
    protected AbstractSetBase() {
        super();
    }

    /**
     * Subclasses report their count here; size() is final and always answers this value.
     */
    public abstract int elementCount();

    @Override
    public final int size() {
        return elementCount();
    }
}
