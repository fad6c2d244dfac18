package app.support2;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;

// Queue with max capacity; the oldest elements are removed once the capacity is exceeded
public class LimitedQueue<T> extends LinkedBlockingQueue<T> implements Serializable {
    
    private static final long serialVersionUID = 1384923352993833980L;
    
    private final int capacity;
    
    public LimitedQueue(int capacity){
        // The backing queue is unbounded, so offer never refuses for lack of room; the limit is
        // applied afterwards by dropping from the head.
        super(Integer.MAX_VALUE);
        this.capacity = capacity;
    }
    
    @Override
    public boolean offer(T o){
        boolean result = super.offer(o);
        while (size() > capacity){
            remove();
        }
        return result;
    }
}
