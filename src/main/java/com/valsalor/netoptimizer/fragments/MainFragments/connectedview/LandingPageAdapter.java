/*
 * Pager adapter that reports an effectively endless page count and fills each page with a rounded,
 * elevated image. Glide loads the image from the landing base URL, with the file index cycling
 * through the available images.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.valsalor.netoptimizer.R;

public class LandingPageAdapter extends PagerAdapter {


    private String landingId;
    private int imageCount;

    public LandingPageAdapter(String landingId, int imageCount) {
        this.landingId = landingId;
        // Clamped to at least 1, so the modulo in instantiateItem never divides by zero, even for
        // a count of 0 or less.
        this.imageCount = Math.max(1, imageCount);
    }

    private int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);

    }

    private String buildImageUrl(Context context, String packageName, int index) {
        return context.getString(R.string.landing_base_url) + packageName + "/" + index + ".jpg";
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The page object is the image view itself, which is why isViewFromObject compares them by
        // identity and destroyItem removes that object directly.
        ElevationRoundedImageView imageView = new ElevationRoundedImageView(container.getContext());
        imageView.setElevation(container.getContext().getResources().getDimension(R.dimen.tap_tastic_image_elevation));
        imageView.setCornerRadius(dpToPx(container.getContext(), 16));

        container.addView(imageView);
        // Pages repeat endlessly over the available images
        Glide.with(imageView)
                .load(buildImageUrl(container.getContext(), landingId, position % imageCount + 1))
                .into(imageView);

        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }
}
