/*
 * Broadcast receiver whose onReceive body is empty, so every intent it receives is ignored.
 */
package com.mivorio.dev661033.app724090;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
