/*
 * Holds two values of possibly different types, set at construction and read through getFirst and
 * getSecond; of is shorthand for the constructor.
 */
package app.support2;

public class Pair<K, V> {
    private K first;
    private V second;

    public Pair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    public static <K, V> Pair<K, V> of(K k, V second) {
        return new Pair<>(k, second);
    }

    public K getFirst() {
        return first;
    }

    public V getSecond() {
        return second;
    }
}
