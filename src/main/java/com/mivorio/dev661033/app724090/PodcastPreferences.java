/*
 * Reads the podcast choices from the app's default shared preferences.
 */
package com.mivorio.dev661033.app724090;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's choices for playing podcasts. */
public class PodcastPreferences {

    public static StreamType getStreamType(Context context) {
        // A missing key gives STREAM, but a stored name that is not a StreamType constant makes
        // valueOf throw IllegalArgumentException.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
