/*
 * Runnable returned by Audio245223.infoErrorToast. It keeps the screen as the toast's context and
 * changes none of its info fields.
 */
package com.mivorio.dev661033.app724090;

import android.widget.Toast;

final class Audio245223ErrorToastRunnable implements Runnable {
    final Audio245223 audio;

    Audio245223ErrorToastRunnable(Audio245223 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
