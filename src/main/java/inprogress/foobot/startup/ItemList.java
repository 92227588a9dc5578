/*
 * An ArrayList with a varargs add, an in-place map that replaces each element with a callback's
 * result for that element and its index, and removal of a run of elements from an index onward.
 */
package inprogress.foobot.startup;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Simple extension of {@link java.util.ArrayList} with varargs add, in-place mapping and range removal.
 */
public class ItemList<E> extends ArrayList<E> implements Serializable
{
    public interface MapInterface<E>
    {
        public E apply(E item, int index);
    }

    public ItemList()
    {
        super();
    }

    public ItemList(E... items)
    {
        super();
        add(items);
    }

    public void map(MapInterface itemInterface)
    {
        int cnt = size();

        for (int i = 0; i < cnt; i++)
            set(i, (E) itemInterface.apply(get(i), i));
    }

    public boolean add(E... items)
    {
        for (E item : items)
            add(item);

        return true;
    }

    @Override
    public E get(int index)
    {
        return super.get(index);
    }

    public void removeFrom(int idx)
    {
        // The count is chosen so the loop below reaches the last index: with size 5 and idx 2, cnt
        // is 2, so index 2 is removed three times, leaving elements 0 and 1.
        removeFrom(idx, size() - (idx + 1));
    }

    public void removeFrom(int idx, int cnt)
    {
        for (int i = idx; i <= cnt + idx; i++)
            remove(idx);
    }
}
