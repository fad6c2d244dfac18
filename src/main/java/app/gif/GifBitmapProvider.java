package app.gif;

import android.graphics.Bitmap;

import app.decoder.GifDecoder;
import app.pool.ArrayPool;
import app.pool.BitmapPool;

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
    public Bitmap obtainBitmap(int width, int height, Bitmap.Config config) {
        return bitmapPool.get(width, height, config);
    }

    @Override
    public byte[] obtainByteArray(int size) {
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
    public void releaseBitmap(Bitmap bitmap) {
        bitmapPool.put(bitmap);
    }

    @Override
    public void releaseByteArray(byte[] bytes) {
        if (arrayPool == null) {
            return;
        }

        arrayPool.put(bytes);
    }

    @Override
    public void releaseIntArray(int[] array) {
        if (arrayPool == null) {
            return;
        }

        arrayPool.put(array);
    }
}
