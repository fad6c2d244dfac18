package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * 主题覆盖包装类<br/>
 * 用于将 xml 中指定的主题覆盖到 View 上
 */
public class ThemeOverlayWrapper {

    /**
     * xml 布局文件中指定的默认主题属性名
     */
    private static final int[] themeAttrs = new int[]{
            android.R.attr.theme,
            R.attr.theme
    };

    /**
     * 主题覆盖的属性名
     */
    private static final int[] overlayAttrs = new int[]{
            R.attr.materialThemeOverlay
    };

    /**
     * 从 xml 中获取节点视图主题属性
     *
     * @param context 上下文对象
     * @param set xml 视图节点属性集合
     * @return 主题ID
     */
    private static int resolveThemeId(Context context, AttributeSet set) {
        int result = 0;
        TypedArray a = context.obtainStyledAttributes(set, themeAttrs);
        // Index 0 is android:theme. The material library's theme at index 1 is used only when
        // android:theme is unset.
        result = a.getResourceId(0, 0);
        if (result == 0) {
            // 尝试获取默认主题属性
            int anotherTheme = a.getResourceId(1, 0);
            result = anotherTheme;
        }
        // Must come after both reads, since the array returns to the pool.
        a.recycle();

        return result;
    }

    /**
     * 通过属性集合获取主题覆盖
     *
     * @param context 上下文
     * @param set xml 视图节点属性集合
     * @param defStyleAttr 默认的主题属性 ID
     * @param defStyleRes 默认的样式资源 ID
     * @return 主题覆盖资源 ID
     */
    private static int resolveOverlayId(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        int result = 0;
        // defStyleAttr and defStyleRes let a style supply the overlay when the XML does not.
        TypedArray a = context.obtainStyledAttributes(set, overlayAttrs, defStyleAttr, defStyleRes);
        result = a.getResourceId(0, 0);
        a.recycle();
        return result;
    }

    /**
     * 使用 xml 中声明的主题属性包装 View 上下文对象
     * @param baseContext 基础上下文
     * @param set xml 视图节点属性集合
     * @param defStyleAttr 默认的主题属性 ID
     * @param defStyleRes 默认的样式资源 ID
     * @return 包装后的上下文对象
     */
    public static Context wrapWithOverlay(Context baseContext,
                                          AttributeSet set,
                                          int defStyleAttr,
                                          int defStyleRes) {
        int overlayTheme = resolveOverlayId(baseContext, set, defStyleAttr, defStyleRes);
        // Skips wrapping when the context already carries this exact overlay, so repeated
        // inflation does not stack wrappers.
        boolean alreadyWrapped = baseContext instanceof ContextThemeWrapper && ((ContextThemeWrapper) baseContext).getThemeResId() == overlayTheme;
        if (overlayTheme != 0 && !alreadyWrapped) {
            Context wrapped = new ContextThemeWrapper(baseContext, overlayTheme);
            // Read from the base context and applied with force=true, so the view's own theme
            // overrides the overlay's values.
            int targetTheme = resolveThemeId(baseContext, set);
            if (targetTheme != 0) {
                wrapped.getTheme().applyStyle(targetTheme, true);
            }
            return wrapped;
        }

        // With no overlay (0), or one already applied, the context comes back unchanged, even if
        // the view declares its own theme.
        return baseContext;
    }
}
