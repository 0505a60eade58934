/*
 * Builds and starts intents for the web screens' links. createIntent picks SENDTO or VIEW by
 * scheme. openAppLink maps an in-app link's host to an activity class in the app's package and its
 * path to a navigation extra, checking that the intent resolves before starting it. openInBrowser
 * starts a browsable VIEW intent for a url.
 */
package com.mivorio.dev661033.app724090;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds and starts the intents of the web screens' links. */
public class IntentHelper {

    /** The intent of an sms: or smsto: link: the messaging app, with the number filled in. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Only the exact lower-case "smsto" gets SENDTO; "sms" and every other scheme get VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens an in-app link, mivorio://SCREEN/PAGE: starts the screen SCREEN, on the bundled page
     * PAGE if one is given. False when no such screen can be started.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        // The host names the class: host "Settings" targets the app package plus ".Settings"; a
        // link without a host builds a ".null" class name, which does not resolve.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        // A path of "/" or nothing counts as no page; "/help.html" is passed with its leading
        // slash.
        if (uri.getPath() != null && uri.getPath().length() > 1) {
            intent.putExtra(activity.getPackageName() + ".NAVIGATION_PAGE", uri.getPath());
        }
        // An unknown screen returns false here before startActivity is tried.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the url in a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
        // browser.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
    }
}
