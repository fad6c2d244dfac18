/*
 * Text view that turns off the extra font padding when created, so its height follows the font's
 * ascent and descent without added space above and below.
 */
package com.valsalor.netoptimizer.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class WithoutFontPaddingTextView extends AppCompatTextView
{

    public WithoutFontPaddingTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WithoutFontPaddingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setIncludeFontPadding(false);
    }
}
