/*
 * Applies a bitmap transformation to a GIF by running it once on the first frame. It then passes
 * the transformation and the transformed first frame to the drawable, which uses them for the
 * frames after it. The resource that was passed in is changed in place and returned as is.
 * Equality, hashing and the disk cache key all delegate to the wrapped transformation, so two
 * wrappers around equal transformations count as one for caching.
 */
package app.gif;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

/**
 * Wraps a bitmap {@link Transformation} to allow
 * applying the wrapped transformation to individual frames of a GIF.
 */
public class GifFrameTransformation implements Transformation<GifDrawable> {

    private final Transformation<Bitmap> frameTransformation;

    public GifFrameTransformation(Transformation<Bitmap> transformation) {
        this.frameTransformation = Preconditions.checkNotNull(transformation);
    }

    @Override
    public Resource<GifDrawable> transform(Context context, Resource<GifDrawable> resource, int outWidth, int outHeight) {
        GifDrawable drawable = resource.get();
        BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
        Bitmap firstFrame = drawable.getFirstFrame();
        // Wrapping the first frame in a pooled bitmap resource lets the bitmap transformation
        // accept it, and lets its bitmap go back to the pool afterwards.
        Resource<Bitmap> bitmapResource = new BitmapResource(firstFrame, bitmapPool);
        Resource<Bitmap> transformed = frameTransformation.transform(context, bitmapResource, outWidth, outHeight);
        // If the transformation returned a different resource, the wrapper around the original
        // first frame is no longer needed and is recycled into the pool. If it returned the same
        // resource, recycling it would free the bitmap that the next line reads.
        if (!bitmapResource.equals(transformed)) {
            bitmapResource.recycle();
        }

        Bitmap newFirstFrame = transformed.get();
        drawable.setFrameTransformation(frameTransformation, newFirstFrame);
        return resource;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        frameTransformation.updateDiskCacheKey(messageDigest);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof GifFrameTransformation) {
            GifFrameTransformation that = (GifFrameTransformation) other;
            return frameTransformation.equals(that.frameTransformation);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return frameTransformation.hashCode();
    }
}
