// Stand-in for the Android Support Library's android.support.v4.util.ArraySet (not in support-v4:r7):
// a Set kept in the framework's android.util.ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E>
{
    /**
     * Needs API 23, unlike the library's own implementation.
     */
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public boolean add(E value)
    {
        return set.add(value);
    }

    @Override
    public boolean contains(Object value)
    {
        return set.contains(value);
    }

    @Override
    public boolean remove(Object value)
    {
        return set.remove(value);
    }

    @Override
    public Iterator<E> iterator()
    {
        return set.iterator();
    }

    @Override
    public int size()
    {
        return set.size();
    }
}
