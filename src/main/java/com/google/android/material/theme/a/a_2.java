package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class a_2
{
    private static final int[] a = {android.R.attr.theme, R.attr.theme};

    private static final int[] b = new int[] {R.attr.materialThemeOverlay};


    private static int a(Context context, AttributeSet attributeSet)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, a);
        int resourceId = typedArray.getResourceId(0, 0);
        int resourceId2 = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // android:theme takes precedence; the second attribute is used only when the first is
        // unset (0).
        return resourceId == 0 ? resourceId2 : resourceId;
    }


    private static int b(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, b, defStyleAttr, defStyleRes);
        int resourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resourceId;
    }


    public static Context c(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
    {
        int themeResId = b(context, attributeSet, defStyleAttr, defStyleRes);
        boolean wrap = true;
        // No new wrapper when the context is already a ContextThemeWrapper whose theme matches, so repeated calls do
        // not stack wrappers.
        if ((context instanceof ContextThemeWrapper) && ((ContextThemeWrapper)context).getThemeResId() == themeResId)
        {
            wrap = false;
        }
        if (themeResId == 0 || !wrap)
        {
            return context;
        }
        Context wrapped = new ContextThemeWrapper(context, themeResId);
        int overlayResId = a(context, attributeSet);
        if (overlayResId != 0)
        {
            // force=true lets the overlay replace values already set by themeResId.
            wrapped.getTheme().applyStyle(overlayResId, true);
        }
        return wrapped;
    }


}
