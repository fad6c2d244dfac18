/*
 * Describes one named setting with an optional default value and an Updater that writes the
 * setting into a MessageDigest. Options stores values under Option instances. Equality and hash
 * use only the key, so two Options with the same key string are the same entry even if their
 * defaults or updaters differ. updateDigest passes the key's bytes, computed once and then cached,
 * to the updater together with a value.
 */
package app.option;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class Option<T>
{
    private final T value;
    private final String key;
    private final Updater<T> updater;

    /**
     * Filled lazily by getKeyBytes; it is volatile so a thread sees a finished array, and two
     * racing threads may each build equal arrays.
     */
    private volatile byte[] keyBytes;

    /**
     * One shared instance serves every type because its update ignores all arguments, so options
     * made by ofKey or ofValue add nothing to a digest.
     */
    private static final Updater<Object> emptyUpdater = new Updater<Object>()
    {
        @Override
        public void update(@NonNull byte[] keyBytes, @Nullable Object value, @NonNull MessageDigest messageDigest) { }
    };

    private Option(@NonNull String key, @Nullable T defaultValue, @NonNull Updater<T> updater)
    {
        this.key = Preconditions.checkNotEmpty(key);
        this.value = defaultValue;
        this.updater = Preconditions.checkNotNull(updater);
    }

    @NonNull
    public static <T> Option<T> create(@NonNull String key, @Nullable T defaultValue, @NonNull Updater<T> updater)
    {
        return new Option<>(key, defaultValue, updater);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    private static <T> Updater<T> emptyUpdater()
    {
        return (Updater<T>) emptyUpdater;
    }

    @NonNull
    private byte[] getKeyBytes()
    {
        if (keyBytes == null)
        {
            keyBytes = key.getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    @NonNull
    public static <T> Option<T> ofKey(@NonNull String key)
    {
        return new Option<>(key, null, emptyUpdater());
    }

    @NonNull
    public static <T> Option<T> ofValue(@NonNull String key, @Nullable T value)
    {
        return new Option<>(key, value, emptyUpdater());
    }

    @Nullable
    public T getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Option)
        {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }

        return false;
    }

    public void updateDigest(@Nullable T value, @NonNull MessageDigest messageDigest)
    {
        updater.update(getKeyBytes(), value, messageDigest);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return "Option{" + "key='" + key + '\'' + '}';
    }

    public interface Updater<T>
    {
        void update(@NonNull byte[] keyBytes, @Nullable T value, @NonNull MessageDigest messageDigest);
    }
}
