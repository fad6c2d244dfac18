/*
 * Wraps a value so that equals is decided by a supplied comparator, while hashCode still comes
 * from the value's own hashCode.
 */
package app.support2;

public class EqualityWrapper<T> {
    
    private final T value;
    private final AppUtils.Equality<T> comparator;
    
    public EqualityWrapper(T value, AppUtils.Equality<T> comparator) {
        this.value = value;
        this.comparator = comparator;
    }
    
    public T getValue() {
        return value;
    }
    
    @Override
    public boolean equals(Object o) {
        
        if (this == o) return true;
        if (!(o instanceof EqualityWrapper)) return false;
        
        EqualityWrapper other = ((EqualityWrapper) o);
        
        // A null wrapped value matches only another null; otherwise the comparator gets the other
        // value first and this value second.
        if(value != null) {
            return comparator.equals((T) other.value, value);
        } else {
            return other.value == null;
        }
    }
    
    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }
}
