/*
 * Material button that styles itself from theme attributes when constructed: fill tint, ripple
 * color, corner radius, a fully-rounded flag and a font. Each value is looked up in the current
 * theme, and a resolved value of zero falls back to the library's own color, dimension or boolean
 * resource. Both constructors run applyStyle after the superclass, so these settings override the
 * matching values from the button's style.
 */
package com.syvano.ads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.syvano.utils.UiUtils;
import com.google.android.material.button.MaterialButton;

import compat.FontCompat;

public class CTAButton extends MaterialButton {

	public CTAButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyStyle(context);
	}

	public CTAButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyStyle(context);
	}

	private int resolveStyleId(Context ctx) {
		return UiUtils.getResourceIdFromAttr(ctx, R.attr.ctaButtonFont);
	}

	private void applyStyle(Context ctx) {
		int allIn1Tint = resolveIntAttr(ctx, R.attr.ctaButtonColor, ContextCompat.getColor(ctx, R.color.cta_button_default_color));
		int allIn1RippleTint = resolveIntAttr(ctx, R.attr.ctaButtonRippleColor, ContextCompat.getColor(ctx, R.color.cta_button_default_ripple_color));
		int roundness = resolveDimenAttr(ctx, R.attr.ctaButtonCornerRadius, ctx.getResources().getDimensionPixelSize(R.dimen.cta_button_default_corner_radius));
		boolean full = resolveBoolAttr(ctx, R.attr.ctaButtonFullyRounded, ctx.getResources().getBoolean(R.bool.cta_button_default_fully_rounded));

		// An id of zero means the theme names no font, so btnTypeface stays null and the button
		// keeps the typeface it already has.
		int buttonStyle = UiUtils.getResourceIdFromAttr(ctx, R.attr.ctaButtonFont);
		if (buttonStyle == 0) buttonStyle = resolveStyleId(ctx);
		Typeface btnTypeface = null;
		if (buttonStyle != 0) {
			btnTypeface = FontCompat.getFont(ctx, buttonStyle);
		}

		ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(allIn1Tint));
		setRippleColor(ColorStateList.valueOf(allIn1RippleTint));
		// Fully rounded ignores the configured roundness and uses a fixed 100dp radius, large next
		// to common button heights.
		if (full) {
			setCornerRadius(UiUtils.dpToPx(ctx, 100f));
		} else {
			setCornerRadius(roundness);
		}

		if (btnTypeface != null) {
			setTypeface(btnTypeface);
		}
	}

	/**
	 * Zero counts as unset, so a theme that really sets zero, such as a fully transparent
	 * 0x00000000 color, still gets the default.
	 */
	private int resolveIntAttr(Context ctx, int attrRes, int defaultValue) {
		int outputValue = UiUtils.resolveAttribute(ctx, attrRes);
		if (outputValue == 0) return defaultValue;
		return outputValue;
	}

	/**
	 * A true dimension is converted to pixels with the display metrics, e.g. 8dp at density 2.0
	 * gives 16 px; any other type falls through to resolveIntAttr.
	 */
	private int resolveDimenAttr(Context ctx, int attrRes, int defaultValue) {
		TypedValue value = new TypedValue();
		if (ctx.getTheme().resolveAttribute(attrRes, value, true) && value.type == TypedValue.TYPE_DIMENSION) {
			return TypedValue.complexToDimensionPixelSize(value.data, ctx.getResources().getDisplayMetrics());
		}
		return resolveIntAttr(ctx, attrRes, defaultValue);
	}

	/**
	 * Any nonzero resolved value yields true, and only zero falls back to the default.
	 */
	private boolean resolveBoolAttr(Context ctx, int attrRes, boolean defaultValue) {
		int outputValue = UiUtils.resolveAttribute(ctx, attrRes);
		if (outputValue == 0) return defaultValue;
		return true;
	}

}
