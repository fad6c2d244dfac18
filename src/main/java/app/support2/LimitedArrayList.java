package app.support2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List with max capacity.  The elements are removed FIFO style when max capacity is reached.
 */
public class LimitedArrayList<T> extends ArrayList<T> {
    
    private final int capacity;
    
    /**
     * capacity also sizes the backing array up front, so a negative capacity makes the constructor
     * throw.
     */
    public LimitedArrayList(int capacity){
        super(capacity);
        this.capacity = capacity;
    }
    
    private void evictOldest(int incomingCount) {
        int size = size();
        // Example: size 10, capacity 10, adding 3 gives remove 3, so the three oldest entries at
        // the front are dropped before the new ones go in.
        int remove = size + incomingCount - capacity;
        // 0 or negative means no need to remove
        // remove >= size could happen if adding more items than capacity, then all are dropped
        if (remove > 0) {
            subList(0, Math.min(remove, size)).clear();
        }
    }
    
    @Override
    public boolean add(T o) {
        evictOldest(1);
        return super.add(o);
    }
    
    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean changed = super.addAll(c);
        evictOldest(0);
        return changed;
    }
    
    @Override
    public void add(int index, T element) {
        super.add(index, element);
        evictOldest(0);
    }
    
    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        boolean changed = super.addAll(index, c);
        evictOldest(0);
        return changed;
    }
}
