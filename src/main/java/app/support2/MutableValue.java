/*
 * A serializable holder for one value that may be null; hasValue and orElse treat null as absent,
 * and clear sets the value back to null.
 */
package app.support2;

import java.io.Serializable;

/**
 * A serializable mutable object.
 */
public class MutableValue<V> implements Serializable {
    
    private static final long serialVersionUID = 2934081295376873139L;
    
    private V value;
    
    public MutableValue(V value){
        this.value = value;
    }
    
    public MutableValue(){}
    
    public final void clear(){
        setValue(null);
    }
    
    public final V getValue() {
        return value;
    }
    
    /**
     * Returns the old value and stores the new one in one call: a holder with "a" given
     * getAndSet("b") returns "a" and then holds "b".
     */
    public final V getAndSet(V value) {
        V currentValue = this.value;
        this.value = value;
        return currentValue;
    }
    
    public final V orElse(V value) {
        return hasValue() ? getValue() : value;
    }
    
    public final boolean hasValue() {
        return getValue() != null;
    }
    
    public final void setValue(V value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
