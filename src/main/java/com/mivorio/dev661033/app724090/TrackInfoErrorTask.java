/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev661033.app724090;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio243610 owner;

    TrackInfoErrorTask(Audio243610 recipient) {
        owner = recipient;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
