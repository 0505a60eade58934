/*
 * Resolves theme attributes and style values into resource ids, contexts and ARGB colours.
 * getStyledContext wraps a context in a style, and the colour readers then take their attributes
 * from that styled context.
 */
package com.mivorio.dev661033.app724090;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the theme. */
public class ThemeAttrs {

    /** The style resource that the theme attribute names, or 0 for none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed to the
        // final resource; an unresolved attribute gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getStyledContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The style's text colour. */
    public static int getTextColor(Context styled) {
        TypedArray a = styled.obtainStyledAttributes(new int[]{android.R.attr.textColor});
        // A style without textColor reads as opaque black.
        int color = a.getColor(0, 0xFF000000);
        // The TypedArray must be recycled before the colour is returned, because the framework
        // reuses these arrays.
        a.recycle();
        return color;
    }

    /** The style's secondary text colour; without one, the active colour at half strength. */
    public static int getSecondaryColor(Context styled, int active) {
        TypedArray a = styled.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // The fallback keeps the active colour's RGB and sets alpha to 0x80, so 0xFF2196F3 becomes
        // 0x802196F3.
        int color = a.getColor(0, (active & 0x00FFFFFF) | 0x80000000);
        a.recycle();
        return color;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // data is the raw resolved value, which is the ARGB colour when the attribute holds a
        // colour.
        return value.data;
    }
}
