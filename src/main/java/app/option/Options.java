/*
 * Holds values for Option keys and acts as a Glide Key: updateDiskCacheKey feeds every stored
 * entry, in map order, to its option's updater. equals and hashCode compare the stored maps. get
 * falls back to the option's default only when no entry exists for it.
 */
package app.option;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

public final class Options implements Key
{

    private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

    @SuppressWarnings("unchecked")
    private static <T> void updateKey(
            @NonNull Option<T> option, @NonNull Object value, @NonNull MessageDigest messageDigest)
    {
        option.updateDigest((T) value, messageDigest);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest)
    {
        for (int i = 0; i < values.size(); i++)
        {
            updateKey(values.keyAt(i), values.valueAt(i), messageDigest);
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(@NonNull Option<T> option)
    {
        // containsKey decides, not a null check: after put(option, null), get returns null instead
        // of the default.
        return values.containsKey(option) ? (T) values.get(option) : option.getValue();
    }

    public void putAll(@NonNull Options other)
    {
        // Entries from other overwrite entries here that have an equal key, that is, the same key
        // string.
        values.putAll((SimpleArrayMap<Option<?>, Object>) other.values);
    }

    public <T> Options put(@NonNull Option<T> option, @Nullable T value)
    {
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Options)
        {
            Options other = (Options) o;
            return values.equals(other.values);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return values.hashCode();
    }

    @Override
    public String toString()
    {
        return "Options{" + "values=" + values + '}';
    }
}
