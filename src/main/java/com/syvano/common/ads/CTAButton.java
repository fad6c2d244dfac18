/*
 * Material button for call-to-action use, styled from theme attributes, each falling back to a
 * bundled resource when unset. Both constructors call applyAttributes after the MaterialButton
 * constructor. The resolved tint, ripple, corner radius and typeface therefore replace whatever
 * the superclass applied.
 */
package com.syvano.common.ads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.Px;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;

import app.support2.ViewHelper;

public class CTAButton extends MaterialButton {
    public CTAButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context);
    }

    @AttrRes
    private int resolveFallbackAttr(Context context) {
        return ViewHelper.getResourceIdOfAttribute(context, R.attr.alsdk_cta_button_custom_font);
    }

    private void applyAttributes(Context context) {
        int bgColor = resolveIntAttr(context,
                R.attr.alsdk_cta_button_color,
                ContextCompat.getColor(context, R.color.alsdk_star_rating_enabled_color));
        int rippleColor = resolveIntAttr(context,
                R.attr.alsdk_cta_button_ripple_color,
                ContextCompat.getColor(context, R.color.cardview_dark_background));
        @Px int cornerRadius = resolveDimensionAttr(context,
                R.attr.alsdk_cta_button_corner_radius,
                context.getResources().getDimensionPixelSize(R.dimen.alsdk_cta_button_default_radius));
        boolean fullCorner = resolveBooleanAttr(context,
                R.attr.alsdk_cta_button_full_corner,
                context.getResources().getBoolean(R.bool.alsdk_cta_button_default_full_corner));
        @StyleRes
        int customFontStyle = ViewHelper.getResourceIdOfAttribute(context, R.attr.alsdk_cta_button_custom_font);
        // A zero id means the attribute is unset. Without any font style the button keeps its
        // default typeface.
        if (customFontStyle == 0) customFontStyle = resolveFallbackAttr(context);
        Typeface customFont = customFontStyle != 0 ? ResourcesCompat.getFont(context, customFontStyle) : null;

        // Priskirti atributai
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(bgColor));
        setRippleColor(ColorStateList.valueOf(rippleColor));
        // When full corners are on, the resolved corner radius is ignored and a fixed 100dp radius
        // is used.
        if (fullCorner)
            setCornerRadius(ViewHelper.dpToPx(context, 100f));
        else
            setCornerRadius(cornerRadius);
        if (customFont != null) setTypeface(customFont);
    }

    /**
     * Theme data of 0 counts as unset. A fully transparent black theme color (0x00000000)
     * therefore also falls back.
     */
    @ColorInt
    private int resolveIntAttr(Context context, @AttrRes int resourceAttr, @ColorInt int fallback) {
        @ColorInt
        int colorInt = ViewHelper.getDataOfAttribute(context, resourceAttr);
        return colorInt != 0 ? colorInt : fallback;
    }

    /**
     * A dimension attribute is converted to pixels with the current display metrics; for example,
     * 8dp at density 2.0 gives 16px. Any other attribute type returns its raw data, or the
     * fallback when that data is 0.
     */
    @Px
    private int resolveDimensionAttr(Context context, @AttrRes int resourceAttr, @Px int fallback) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(resourceAttr, value, true)
                && value.type == TypedValue.TYPE_DIMENSION) {
            return TypedValue.complexToDimensionPixelSize(value.data,
                    context.getResources().getDisplayMetrics());
        }
        return resolveIntAttr(context, resourceAttr, fallback);
    }

    /**
     * The attribute can only switch the flag on. Nonzero data gives true, while false in the theme
     * (data 0) leaves the resource default in effect.
     */
    private boolean resolveBooleanAttr(Context context, @AttrRes int resourceAttr, boolean fallback) {
        return ViewHelper.getDataOfAttribute(context, resourceAttr) != 0 || fallback;
    }

    public CTAButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context);
    }
}
