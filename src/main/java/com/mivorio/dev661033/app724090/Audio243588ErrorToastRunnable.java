/*
 * Runnable returned by Audio243588.infoErrorToast. It holds the screen as the toast's context and
 * leaves the track-info fields unchanged.
 */
package com.mivorio.dev661033.app724090;

import android.widget.Toast;

final class Audio243588ErrorToastRunnable
  implements Runnable
{
  final Audio243588 audio;

  Audio243588ErrorToastRunnable(Audio243588 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Long toast; dialog 2 is not shown on this path.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
