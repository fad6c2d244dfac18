/*
 * Contract for decoders: handles reports whether a source of type T applies under the given
 * Options, and decode turns it into a Resource of Z for a width and height, or returns null.
 */
package app.option;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resource.Resource;

import java.io.IOException;

public interface ResourceDecoder<T, Z>
{

    boolean handles(@NonNull T source, @NonNull Options options) throws IOException;


    @Nullable
    Resource<Z> decode(
            @NonNull T source, int width, int height, @NonNull Options options)
            throws IOException;
}
