package com.mivorio.dev661033.app724090;

import android.os.AsyncTask;

/** A fetch of a track's information, which the screens hold and may cancel. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
