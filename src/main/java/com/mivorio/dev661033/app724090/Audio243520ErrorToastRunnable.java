/*
 * Runnable returned by Audio243520.infoErrorToast. It keeps the screen so the failure message can
 * be shown on it, and it leaves every track-info field untouched.
 */
package com.mivorio.dev661033.app724090;

import android.widget.Toast;

final class Audio243520ErrorToastRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio243520ErrorToastRunnable(Audio243520 outer)
    {
        audio = outer;
    }

    final Audio243520 audio;
}
