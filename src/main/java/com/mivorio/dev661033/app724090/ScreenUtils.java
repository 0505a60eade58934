/*
 * Answers column questions from the column_width dimension of the current configuration.
 */
package com.mivorio.dev661033.app724090;

import android.content.Context;

/** Screen measures read from the resources. */
public class ScreenUtils {

    public static boolean hasColumnWidth(Context context) {
        // A resource value of 0 means there is no column width here.
        return getColumnWidth(context) > 0;
    }

    /** The width in pixels that a column of the start screen's grid aims at. */
    public static int getColumnWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_width);
    }
}
