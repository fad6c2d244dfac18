package app.support2;

import java.util.Objects;

/**
 * A container object which may or may not contain a non-null value.
 *
 * If a value is present, isPresent() will return true.
 * Additional methods that depend on the presence or absence of a contained value are provided, such as orElse() and map().
 *
 * @param <T> The value type.
 */
public class OptionalValue<T> {

    private static final OptionalValue<?> EMPTY = new OptionalValue<>(null);

    private final T value;

    /**
     * A null argument yields an empty instance distinct from EMPTY.
     */
    public OptionalValue(T value) {
        this.value = value;
    }

    public static <T> OptionalValue<T> empty() {
        // The unchecked cast holds because the shared EMPTY never carries a value of any type.
        return (OptionalValue<T>) EMPTY;
    }

    /**
     * Unlike java.util.Optional.of, a null argument gives an empty value instead of throwing.
     */
    public static <T> OptionalValue<T> of(T value) {
        return new OptionalValue<>(value);
    }

    /**
     * If a value is present, invoke value with the value, otherwise do nothing.
     */
    public void ifPresent(AppUtils.Consumer<T> value) {
        Objects.requireNonNull(value);
        if (isPresent()) {
            value.run(this.value);
        }
    }

    /**
     * Returns true if there is a value present, otherwise false.
     */
    public boolean isPresent() {
        return value != null;
    }

    /**
     * If a value is present, returns an Optional describing (as if by of(U)) the result of applying mapper to
     * the value of this Optional, otherwise returns an empty Optional.
     */
    public <U> OptionalValue<U> map(AppUtils.Mapper<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) return empty();
        else {
            // A mapper result of null becomes empty, since of accepts null.
            return of(mapper.apply(value));
        }
    }

    /**
     * Returns the value if present, otherwise returns other.
     */
    public T orElse(T other) {
        return value != null ? value : other;
    }
}
