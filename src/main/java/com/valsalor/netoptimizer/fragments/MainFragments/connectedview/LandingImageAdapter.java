/*
 * Backs a RecyclerView that scrolls through one page's landing images endlessly, repeating them in
 * a cycle. It reports an effectively unbounded item count. Each time a holder is attached to the
 * window, its adapter position is mapped onto one of imageCount images, which Glide loads from a
 * URL built from a string resource and the page name.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valsalor.netoptimizer.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LandingImageAdapter extends RecyclerView.Adapter<LandingImageAdapter.ImageViewHolder> {
    private String pageName;
    private int imageCount;
    private Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<>());

    public LandingImageAdapter(String pageName, int imageCount) {
        super();
        this.pageName = pageName;
        this.imageCount = imageCount;
        setHasStableIds(true);
    }

    private String buildImageUrl(Context context, String pageName, int index) {
        return context.getString(R.string.landing_base_url) + pageName + "/" + index + ".jpg";
    }

    @Override
    public int getItemCount() {
        // Integer.MAX_VALUE items let the list keep scrolling, while the modulo in
        // onViewAttachedToWindow makes the real images repeat.
        return Integer.MAX_VALUE;
    }

    @Override
    public LandingImageAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_landing_image, parent, false));
    }

    @Override
    public void onBindViewHolder(LandingImageAdapter.ImageViewHolder holder, int position) {
        // Images are loaded when the holder gets attached to the window.
    }

    @Override
    public void onViewAttachedToWindow(ImageViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Wraps the position into 0 to imageCount - 1, so imageCount must be positive or the
        // modulo throws ArithmeticException. With imageCount 3, position 7 gives 1, which
        // bindImage turns into image 2.
        holder.bindImage(holder.getAdapterPosition() % imageCount);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stops this list from passing its scroll distance to a nested-scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        for (Bitmap bmp : bitmapCache.values()) {
            bmp.recycle();
        }
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.landing_image_view);
        }

        void bindImage(int position) {
            // Image files are numbered from 1, so position 0 resolves to the base URL string, then
            // pageName, then "/1.jpg".
            String url = buildImageUrl(itemView.getContext(), pageName, position + 1);
            // Glide ties the request to the item view's lifecycle, and into() replaces any load
            // still pending on the same ImageView when the holder is reused.
            Glide.with(itemView)
                    .applyDefaultRequestOptions(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                    .load(url)
                    .into(imageView);
        }
    }
}
