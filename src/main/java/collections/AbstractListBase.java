package collections;

import java.util.AbstractList;
import java.util.List;

/**
 * This abstract class provides a simple base class which can be extended to
 * implement the List interface.
 *
 * <p>It only provides {@link #size}, which answers {@link #elementCount}, and
 * {@link #remove(int)}, which delegates to {@link #removeAt(int)}.
 */
public abstract class AbstractListBase<E>
    extends AbstractList<E>
    implements List<E> {

    /**
     * Constructor.
     */
    protected AbstractListBase() {
        super();
    }

    /**
     * Answer the current number of elements in the list.
     *
     * @return the element count
     */
    public abstract int elementCount();

    /**
     * Remove the element at the specified index.
     *
     * @param index the required index
     * @return the element before removal
     */
    public abstract E removeAt(final int index);

    /**
     * Final, so removal by index can only be changed through removeAt, which also sets the index
     * rules.
     */
    @Override
    public final E remove(final int index) {
        return removeAt(index);
    }

    /**
     * Final; the element count always comes from elementCount, never from a subclass override of
     * size.
     */
    @Override
    public final int size() {
        return elementCount();
    }
}
