/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, using the owner as its context.
 */
package com.mivorio.dev661033.app724090;

import android.widget.Toast;

final class Audio243593ErrorToastRunnable
    implements Runnable
{

    Audio243593ErrorToastRunnable(Audio243593 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio243593 owner;
}
