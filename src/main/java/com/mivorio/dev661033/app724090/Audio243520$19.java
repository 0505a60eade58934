package com.mivorio.dev661033.app724090;

import android.widget.Toast;

final class Audio243520$19
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a long toast (duration 1).
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio243520$19(Audio243520 outer)
    {
        audio = outer;
    }

    final Audio243520 audio;
}
