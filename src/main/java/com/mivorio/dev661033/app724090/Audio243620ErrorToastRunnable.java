/*
 * Failure runnable that holds an Audio243620 screen. Running it changes none of the screen's info
 * fields; it only affects the dialog and shows a toast.
 */
package com.mivorio.dev661033.app724090;

import android.widget.Toast;

final class Audio243620ErrorToastRunnable implements Runnable
{
	final Audio243620 audio;

	Audio243620ErrorToastRunnable(Audio243620 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// On the failure path, dialog 3 is removed and a long toast is shown instead of dialog 2.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
