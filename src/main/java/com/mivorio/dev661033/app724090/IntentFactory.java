/*
 * Maps the web screens' uris to the uris of the intents they start. Both methods return the Uri
 * object they are given, and decorateUri does not read its code argument.
 */
package com.mivorio.dev661033.app724090;

import android.net.Uri;

/** Turns the uris that the web screens route into the uris of the intents that they start. */
public class IntentFactory {

    /** The code says where the uri came from; the uri itself is handed on unchanged. */
    public static Uri decorateUri(Uri uri, int code) {
        return uri;
    }

    /** The uri that an outside browser opens for a link of the web view. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
