/*
 * Contract for a card-like view whose background color and click listener can be set.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.view.View;

public interface CardHost {
    void setCardBackgroundColor(int color);

    void setOnClickListener(View.OnClickListener onClickListener);
}
