/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast,
 * using the owner as the Context.
 */
package com.mivorio.dev661033.app724090;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio243595 owner;

    TrackInfoErrorRunnable(Audio243595 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
