/*
 * Drives each of the seven HTML screen activities through the same checks under Robolectric. Each
 * screen is opened through StartScreens and its WebView is found by id. The test then calls the
 * WebView's WebViewClient, WebChromeClient and DownloadListener directly, as the WebView would.
 * Results are read back from Robolectric shadows: loaded URLs, started intents, toasts and
 * dialogs. Every test loops over SCREENS, so all screens must pass the same assertions. The latest
 * toast, latest dialog and next started activity are global shadow state, so each is read right
 * after the call that produces it.
 */
package com.mivorio.dev661033.app724090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {
    /**
     * The screens under test; a class added here runs through every test below.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Html118786.class, Html118787.class,
            Html118788.class, Html118789.class, Html118790.class, Html118791.class, Html118793.class);

    /**
     * Builds the URL a screen is expected to load: the asset root, then a folder named after the
     * class's simple name, then the page. For example, Html118790 with page2.html ends in
     * Html118790/page2.html.
     */
    private static String asset(Class<?> screen, String page) {
        return "file:///android_asset/" + screen.getSimpleName() + "/" + page;
    }

    private static WebView webView(Activity activity) {
        // Every screen's layout must hold its WebView under the shared id R.id.webView1.
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        // Returns the client the activity installed on its WebView, so tests can fire its
        // callbacks by hand.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void opensFromTheStartScreenOnItsStartPage() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = StartScreens.open(screen).get();
            // The first load must be the screen's own index.html, and the toolbar must show the
            // activity title.
            assertEquals(asset(screen, "index.html"), shadowOf(webView(activity)).getLastLoadedUrl());
            assertEquals(activity.getTitle(), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        }
    }

    @Test
    public void appLinkOpensTheNamedScreenOnTheGivenPage() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = StartScreens.open(screen).get();
            // A link in the app's own scheme must be consumed (true) and turned into an intent for
            // the named screen. The URL's path, with its leading slash, goes in the
            // NAVIGATION_PAGE extra, so Html118790/page2.html yields "/page2.html".
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://Html118790/page2.html"));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals("/page2.html", next.getStringExtra("com.mivorio.dev661033.app724090.NAVIGATION_PAGE"));
            // Builds the opened screen from that intent, to show the extra makes it load
            // page2.html instead of index.html.
            Activity opened = org.robolectric.Robolectric.buildActivity(Html118790.class, next).setup().get();
            assertEquals(asset(Html118790.class, "page2.html"), shadowOf(webView(opened)).getLastLoadedUrl());

            // An unknown screen name is still consumed, and the failure is reported as the
            // failed_to_open_url toast naming the URL.
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://NoSuchScreen"));
            assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void recreationRestoresThePage() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = StartScreens.open(screen);
            // Drops the navigation extra so the recreated activity cannot take its page from the
            // intent; the page must come from the saved WebView state.
            controller.get().getIntent().removeExtra("com.mivorio.dev661033.app724090.NAVIGATION_PAGE");
            // Makes page2.html the current history entry, so the restored page is distinguishable
            // from the index.html start page.
            shadowOf(webView(controller.get())).pushEntryToHistory(asset(screen, "page2.html"));
            controller.recreate();
            assertEquals(asset(screen, "page2.html"), webView(controller.get()).getUrl());
        }
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsThePage() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = StartScreens.open(screen).get();
            WebView view = webView(activity);
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // onPageStarted must put an action view (the progress indicator) on the refresh item,
            // and onPageFinished must remove it.
            client(activity).onPageStarted(view, asset(screen, "page2.html"), null);
            assertNotNull(refresh.getActionView());
            client(activity).onPageFinished(view, asset(screen, "page2.html"));
            assertNull(refresh.getActionView());
            // Loading a blank page moves the last-loaded URL away from page2.html. So page2.html
            // after refresh shows the activity reloads the page its client reported, not the
            // WebView's last load.
            view.loadUrl("about:blank");
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertEquals(asset(screen, "page2.html"), shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void backWalksThePageHistory() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = StartScreens.open(screen).get();
            // With history available, back must call goBack once and keep the activity open.
            shadowOf(webView(activity)).setCanGoBack(true);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            // With no history left, back must not call goBack again, so the count stays at 1.
            shadowOf(webView(activity)).setCanGoBack(false);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        }
    }

    @Test
    public void failedMainPageShowsOfflineDialogWhoseRetryReloads() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = StartScreens.open(screen).get();
            WebView view = webView(activity);
            String page = asset(screen, "index.html");
            // The client must remember the main page from onPageStarted. An error for another URL
            // is ignored, so the main page remains the last load.
            client(activity).onPageStarted(view, page, null);
            client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", asset(screen, "other.html"));
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
            // An error for the main page itself must replace it with a blank page and show the
            // offline dialog.
            client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idles the main looper so any work queued by the Retry click runs before the reload
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void linksGoToTheirAppsOrStayInTheWebView() {
        // Each row holds the link, the expected intent action and the expected data string. The
        // tel row expects spaces and parentheses stripped from the number, and smsto alone expects
        // ACTION_SENDTO.
        String[][] links = {
                {"tel:+1 (555) 0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:5550100", Intent.ACTION_VIEW, "sms:5550100"},
                {"smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com"},
                {"geo:1,2", Intent.ACTION_VIEW, "geo:1,2"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = StartScreens.open(screen).get();
            for (String[] link : links) {
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                Intent started = shadowOf(activity).getNextStartedActivity();
                // The link is the assertion message, so a failure names its row.
                assertEquals(link[0], link[1], started.getAction());
                assertEquals(link[0], link[2], started.getDataString());
            }
            // Web and asset URLs must return false, which leaves the WebView to load them itself.
            assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "http://127.0.0.1/page.html"));
            assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), asset(screen, "page2.html")));
        }
    }

    @Test
    public void linkWithNoAppShowsItsToast() {
        // Makes Robolectric refuse to start activities that nothing resolves, so every link below
        // fails to find an app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = StartScreens.open(screen).get();
            // Each scheme has its own message: dialer_not_available for tel,
            // no_email_clients_configured for mailto, and the general no_app_found_to_open_url for
            // sms.
            client(activity).shouldOverrideUrlLoading(webView(activity), "tel:5550100");
            assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
            client(activity).shouldOverrideUrlLoading(webView(activity), "mailto:a@example.com");
            assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
            client(activity).shouldOverrideUrlLoading(webView(activity), "sms:5550100");
            assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadGoesToAViewerElseToTheBrowser() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only a browsable VIEW intent for the download URL is registered to resolve. The
        // audio/mpeg typed viewer intent therefore matches nothing, and the listener must fall
        // back to this untyped browser intent.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a.mp3")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "browser.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser, info);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = StartScreens.open(screen).get();
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://127.0.0.1/a.mp3", "agent", "", "audio/mpeg", 10);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertNull(started.getType());
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
    }

    @Test
    public void chromeClientDeniesLocationAndRaisesTheDatabaseQuota() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = StartScreens.open(screen).get();
            // Collects the arguments both callbacks hand back, in call order, for one comparison
            // at the end.
            final List<Object> answers = new ArrayList<>();
            shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                    (origin, allow, retain) -> answers.addAll(Arrays.asList(origin, allow, retain)));
            shadowOf(webView(activity)).getWebChromeClient().onExceededDatabaseQuota("u", "db", 100, 300, 400,
                    quota -> answers.add(quota));
            // Geolocation must be answered for the same origin with allow and retain both false.
            // The quota updater must receive 600 for a quota of 100, an estimated size of 300 and
            // a total of 400.
            assertEquals(Arrays.asList("http://127.0.0.1", false, false, 600L), answers);
        }
    }

    @Test
    public void rendererCrashIsSurvived() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = StartScreens.open(screen);
            WebView view = webView(controller.get());
            // Reports a crashed renderer. Returning true tells the WebView framework the app
            // handled the loss, so the process is not killed.
            assertTrue(client(controller.get()).onRenderProcessGone(view, new RenderProcessGoneDetail() {
                @Override
                public boolean didCrash() {
                    return true;
                }

                @Override
                public int rendererPriorityAtExit() {
                    return 0;
                }
            }));
            // The client must destroy the dead WebView.
            assertTrue(shadowOf(view).wasDestroyCalled());
            // Back goes through dispatchKeyEvent as a full down/up pair. With the WebView
            // destroyed, the activity must still finish.
            controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(controller.get().isFinishing());
            // Runs the rest of the lifecycle, so the activity is destroyed after its WebView
            // already was.
            controller.pause().stop().destroy();
        }
    }
}
