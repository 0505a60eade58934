package com.mivorio.dev661033.app724090;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens call it where a banner would load into their layout.
 * It shows no ad and leaves the layout empty.
 */
public class AdLoader {

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        loadAd(activity, layout, AdConfig.AdPlacement.CONTENT);
    }

    public static void resume() {
    }
}
