/*
 * Classifies uris by scheme and turns them into dialer or display forms.
 */
package com.mivorio.dev661033.app724090;

import android.net.Uri;

/** Tests and display forms of the uris that the web screens route. */
public class UrlUtils {

    /** The scheme of the app's own links, which open one of its screens. */
    public static final String APP_SCHEME = "mivorio";

    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** A tel: uri with only the characters a dialer takes: digits, +, *, #, and , ; for pauses. */
    public static Uri toDialUri(Uri uri) {
        // Everything else is removed, so tel:12 34-56 becomes tel:123456.
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""));
    }

    public static String getDisplayUrl(Uri uri) {
        // Percent-escapes are decoded for reading, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    /** The url without its http(s):// prefix and trailing slash. */
    public static String formatDisplayUrl(String url) {
        return url.replaceFirst("^(?i)https?://", "").replaceFirst("/$", "");
    }

    /** True for a uri that the web view loads itself: a page bundled with the app. */
    public static boolean isLocalUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }
}
