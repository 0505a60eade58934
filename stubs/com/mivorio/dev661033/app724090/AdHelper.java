package com.mivorio.dev661033.app724090;

import android.app.Activity;

/** Stand-in for the ad service's slot lookup: there are no ad slots, so every screen gets 0. */
public class AdHelper {

    public static int getAdSlotId(Activity activity) {
        return 0;
    }
}
