/*
 * Runs the app headless under Robolectric and prints what its screens show, steered by the entry
 * system property. start first prepares the host: it clears StartedServices, makes it host bound
 * services, reports external storage as mounted, and starts the audio server unless the port is
 * taken. run then resolves and builds the launcher activity. If an entry is given, it finds the
 * view with exactly that text, clicks its parent and builds the activity the click started. show
 * settles services before printing, and print walks the view tree.
 */
package com.mivorio.dev661033.app724090;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;

import audioserver.AudioServer;

/**
 * The README's start command, not a test: `mvn -q test -Dtest=StartApp [-Dentry=TITLE]`.
 * Robolectric, the host, starts the manifest's launcher activity and prints what it shows; given an
 * entry's title, it taps that entry and prints the screen that opens. The screen is tall enough
 * to show every tile. The host runs the services that the screens start and bind, and the audio
 * server on the port that the playlists name, unless it runs already.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StartedServices.clear();
        StartedServices.hostBoundServices();
        // Reports external storage as mounted, so screens that check it take their normal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioServer server = null;
        try {
            // An IOException means the port is already in use; that running server is used and is
            // not stopped here.
            server = PlaylistManagersTest.startServer();
        } catch (IOException alreadyRunning) {
            // The README's server command runs it.
        }
        try {
            run();
        } finally {
            // Only a server this run started is stopped.
            if (server != null) {
                server.stop();
            }
        }
    }

    private void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves this package's launcher activity the way a launcher would, so the start screen
        // follows the manifest.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Activity start = show(Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get());
        String entry = System.getProperty("entry");
        if (entry == null) {
            return;
        }
        View tile = find(start.getWindow().getDecorView(), entry);
        if (tile == null) {
            System.out.println("No entry titled " + entry);
            return;
        }
        ((View) tile.getParent()).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
    }

    private static Activity show(Activity activity) {
        // Lets started and bound services finish their work before the screen is printed.
        StartedServices.settle();
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
        return activity;
    }

    private static void print(View view) {
        if (view instanceof WebView) {
            System.out.println("page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static View find(View view, String text) {
        // Depth-first, first match wins. The text must equal the title exactly, and contentEquals
        // also compares spanned text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
