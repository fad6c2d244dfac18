/*
 * Supplies the bitmaps and scratch arrays that a GIF decoder asks for, and takes them back when
 * the decoder releases them. Bitmaps always come from and return to Glide's bitmap pool. Arrays
 * use the array pool when one was given; otherwise they are plainly allocated and, on release,
 * simply dropped.
 */
package app.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Default provider of pooled byte arrays, int arrays and bitmaps.
 */
public final class GifBitmapProvider implements GifDecoder.BitmapProvider {
    private final BitmapPool bitmapPool;
    private final ArrayPool arrayPool;

    public GifBitmapProvider(BitmapPool bitmapPool, ArrayPool arrayPool) {
        this.bitmapPool = bitmapPool;
        this.arrayPool = arrayPool;
    }

    @Override
    public Bitmap obtain(int width, int height, Bitmap.Config config) {
        return bitmapPool.get(width, height, config);
    }

    @Override
    public byte[] obtainByteArray(int size) {
        // A null array pool is accepted, and each request then allocates a fresh array of exactly
        // the requested size.
        if (arrayPool == null) {
            return new byte[size];
        }

        return arrayPool.get(size, byte[].class);
    }

    @Override
    public int[] obtainIntArray(int size) {
        if (arrayPool == null) {
            return new int[size];
        }

        return arrayPool.get(size, int[].class);
    }

    @Override
    public void release(Bitmap bitmap) {
        bitmapPool.put(bitmap);
    }

    @Override
    public void release(byte[] bytes) {
        // With no array pool there is nowhere to return the array, so it is left for the garbage
        // collector.
        if (arrayPool == null) {
            return;
        }

        arrayPool.put(bytes);
    }

    @Override
    public void release(int[] array) {
        if (arrayPool == null) {
            return;
        }

        arrayPool.put(array);
    }
}
