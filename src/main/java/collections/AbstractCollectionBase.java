package collections;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * This abstract class provides a simple base class which can be extended to
 * implement the Collection interface.
 *
 * <p>It only provides {@link #size}, which answers {@link #elementCount}.
 */
public abstract class AbstractCollectionBase<E>
    extends AbstractCollection<E>
    implements Collection<E> {

    /**
     * Constructor.
     */
    protected AbstractCollectionBase() {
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
