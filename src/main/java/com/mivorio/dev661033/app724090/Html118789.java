/*
 * Hosts a WebView that shows a bundled asset page, a saved state or a configured start URL, with a
 * refresh item in the toolbar, Back navigation through page history and a content ad slot.
 * LinkWebViewClient records the main page in currentUrl and the last handled link in
 * lastLoadedUrl. It sends tel, sms, mailto, geo, market, vnd.youtube and app links to other apps,
 * and it blanks the page and offers Retry when the main page fails. LocationChromeClient answers
 * geolocation prompts, storing the callback until onRequestPermissionsResult gets the system
 * answer for request code 1. The lifecycle methods pause and resume the WebView and cookie syncing
 * and set resumed, which decides whether the offline dialog may appear.
 */
package com.mivorio.dev661033.app724090;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html118789 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult grants access only if every result is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * -1 means no slot has been fetched yet, and onCreate replaces it.
     */
    int adSlot = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * The last main-frame URL that started loading, never about:blank. Refresh and Retry reload
     * it, and showOfflineDialog uses it to tell main-page failures from failures of subresources.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed;
    private int lastRequestCode = -1;
    /**
     * When true, sms and smsto links skip their own branch in handleUrl, and every non-local link
     * that no earlier branch handles goes to an outside browser.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can still show the spinner.
     */
    private boolean loading = false;
    /**
     * Nothing in this class sets it to true, so as initialised every geolocation prompt is denied
     * at once and the WebView setting in onCreate is skipped.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation request while the system permission dialog or the rationale dialog is
     * open, and is cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ParentHelper helper = new MivorioActivity.ParentHelper();
    /**
     * Assigned in onCreate and set back to null when the renderer dies, which is why later uses
     * check for null.
     */
    WebView webView;

    /**
     * Returns true if and only if this activity has a valid parent, false otherwise
     */
    @Override
    protected boolean isParentReachable() {
        // The check is passed to the shared static helper along with the fixed key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html118789_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field starts at -1, so the slot is fetched on each new instance.
        if (adSlot == -1) {
            adSlot = AdHelper.getAdSlotId(this);
        }

        setToolbarTitle(R.string.Html118789_activity_title);

        // createInstance must run before the CookieSyncManager.getInstance calls in
        // onPageFinished, onPause and onResume, because getInstance throws IllegalStateException
        // if no instance exists.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new LocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the path from the runtime package name, so a package p gives
        // /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are set only on Lollipop and later, where
        // these APIs exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are switched on only above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden, and
        // overview mode with a wide viewport makes wide pages fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to any app that can view the URL with its MIME type, and if no such
        // app exists the URL goes to IntentHelper.openInBrowser.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html118789.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Start page order: a non-empty NAVIGATION_PAGE extra comes first, then the saved WebView
        // state, then the URL from the string resource. getStringExtra can return null, hence the
        // null check below.
        String startPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("com.mivorio.dev661033.app724090.NAVIGATION_PAGE");
        }

        if (startPage != null && !startPage.equals("")) {
            String localInternalUrl = "file:///android_asset/Html118789" + startPage;
            webView.loadUrl(localInternalUrl);

        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html118789_webview_content));
        }
        // onDelayedAdLoad repeats this same call into contentAdLayout.
        AdLoader.loadAd(Html118789.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after a renderer crash, and then no page state is saved.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only permission results for request code 1 that have a stored geolocation request are
        // handled here, and every other result goes to the superclass.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
            boolean allPermissionsGranted = true;
            // An empty result array, as returned when the request is interrupted, counts as a
            // denial.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }

            } else {
                allPermissionsGranted = false;
            }

            // The false retain flag means the WebView will ask again on the next request from this
            // origin. Both stored fields are then cleared so a later result cannot answer the same
            // request twice.
            pendingLocationCallback.invoke(pendingLocationOrigin, allPermissionsGranted, false);

            pendingLocationCallback = null;
            pendingLocationOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Routes link clicks, tracks load state for the refresh spinner and handles page errors.
     * lastLoadedUrl holds the last URL it handled, which an about:blank navigation replays.
     */
    final class LinkWebViewClient extends WebViewClient {
        String lastLoadedUrl = "";

        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        private void showOfflineDialog(final WebView view, final String failingUrl) {
            // Return immediately (to avoid loading the offline page) if not the main request
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            // Send user to a blank page
            view.loadUrl("about:blank");

            // If onResume has not occurred (i.e. activity is in background) or in the middle of closing the Activity, don't display dialog
            if (!resumed || isFinishing()) {
                return;
            }

            // Retry reads currentUrl when it is clicked, not when the dialog is built.
            final AlertDialog.Builder builder = new AlertDialog.Builder(Html118789.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Both error callbacks end in showOfflineDialog, whose currentUrl check drops errors
            // for anything other than the main page.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // This variant also reports subresource errors, which the URL comparison in
            // showOfflineDialog filters out.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is left out so that after the offline dialog blanks the view, currentUrl
            // still names the failed page for Retry and refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            // Before the menu exists this does nothing, and the loading flag lets
            // onCreateOptionsMenu start the spinner later.
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            loading = false;
            if (refreshItem != null) {
                // Removing the action view brings back the plain refresh icon.
                MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank page has loaded makes canGoBack false, so Back
            // leaves the activity instead of going to the failed or blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String requestUrl) {
            // A null or empty URL is recorded and blocked, since returning true stops the WebView
            // from loading it.
            if (requestUrl == null || requestUrl.equals("")) {
                lastLoadedUrl = requestUrl;
                return true;
            }

            // Older callback that passes a string; it is parsed and sent through the same
            // handleUrl path as the newer request-based callback.
            return handleUrl(view, Uri.parse(requestUrl));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI before launching so an about:blank navigation can replay it. Any
         * exception gives false and shows the toast unless the id is 0. The callers in handleUrl
         * ignore the result.
         */
        private boolean launchIntentForAction(final String action, final Uri uri, final int errorMsgResourceId) {
            lastLoadedUrl = uri.toString();

            boolean result;
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;

            } catch (Exception e) {
                result = false;

                if (errorMsgResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgResourceId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        /**
         * Builds the intent through IntentHelper.createIntent. Unlike launchIntentForAction, it
         * always shows the generic no-app toast when launching fails.
         */
        private boolean launchSchemeIntent(final Uri uri, final String scheme) {
            lastLoadedUrl = uri.toString();
            boolean result = false;

            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                result = true;

            } catch (Exception e) {
                final int errorMessageId = R.string.no_app_found_to_open_url;
                Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Branch order matters: app links are checked first, sms only applies while openExternally
         * is false, and the openExternally branch then takes every remaining non-local URI before
         * the about:blank case.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String requestUrl = uri.toString();

            if (UrlUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html118789.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and opened with ACTION_DIAL, which shows
                // the number in the dialer without placing the call.
                final Uri telUri = IntentFactory.decorateUri(UrlUtils.toDialUri(uri), 5432);
                launchIntentForAction(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;

            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                final Uri smsUri = IntentFactory.decorateUri(uri, 5432);
                launchSchemeIntent(smsUri, scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                int errorMsg = R.string.no_email_clients_configured;
                final Uri emailUri = IntentFactory.decorateUri(uri, 5418);
                launchIntentForAction(Intent.ACTION_VIEW, emailUri, errorMsg);
                return true;

            } else if ("geo".equals(scheme)) {
                int errorMsg = R.string.no_app_found_to_open_map_location;
                final Uri geoUri = IntentFactory.decorateUri(uri, 5418);
                launchIntentForAction(Intent.ACTION_VIEW, geoUri, errorMsg);
                return true;

            } else if ("market".equals(scheme)) {
                int errorMsg = R.string.no_app_found_to_open_market_link;
                final Uri marketUri = IntentFactory.decorateUri(uri, 5432);
                launchIntentForAction(Intent.ACTION_VIEW, marketUri, errorMsg);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                int errorMsg = R.string.no_app_found_to_open_url;
                final Uri youtubeUri = IntentFactory.decorateUri(uri, 5383);
                launchIntentForAction(Intent.ACTION_VIEW, youtubeUri, errorMsg);
                return true;

            } else if (openExternally) {
                Uri browserUri = null;
                String browserUrl = null;
                try {
                    if (UrlUtils.isLocalUri(uri)) {
                        lastLoadedUrl = requestUrl;
                        return false;
                    }

                    browserUri = IntentFactory.toExternalUri(uri);
                    browserUrl = browserUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), browserUrl);

                    } catch (ActivityNotFoundException e) {
                        final int errorMessageId = R.string.no_app_found_to_open_url;
                        Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = browserUrl;
                    return true;

                } catch (Exception e) {
                    // Fall through to the error messages below
                }

                // The toast depends on how far the attempt got. If toExternalUri threw, browserUri
                // is still null and the original URI is shown. If the failure came after
                // conversion, the converted URI is shown.
                if (UrlUtils.isLocalUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = requestUrl;

                } else if (browserUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = browserUrl;

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = requestUrl;
                }

                return true;

            } else if ("file:///android_asset/webkit/".equals(requestUrl)) {
                return false;

            } else if ("about:blank".equalsIgnoreCase(requestUrl)) {
                // A navigation to about:blank replays lastLoadedUrl. If that URL uses one of the
                // listed schemes it goes back through handleUrl, and any other URL is loaded into
                // the view. For example, after a mailto link, about:blank opens the email app
                // again.
                boolean result = false;
                final Uri lastLoadedUri = Uri.parse(lastLoadedUrl);
                if (lastLoadedUri != null) {
                    final String lastLoadedScheme = lastLoadedUri.getScheme();
                    // These are the schemes that handleUrl sends to other apps (plus "mivorio"),
                    // so they are relaunched through handleUrl rather than loaded into the
                    // WebView.
                    if ("mivorio".equals(lastLoadedScheme) || "tel".equals(lastLoadedScheme) || "mailto".equals(lastLoadedScheme) || "geo".equals(lastLoadedScheme) || "market".equals(lastLoadedScheme) || "vnd.youtube".equals(lastLoadedScheme) || "sms".equals(lastLoadedScheme) || "smsto".equals(lastLoadedScheme)) {
                        result = true;
                    }
                }
                if (result) {
                    handleUrl(view, lastLoadedUri);

                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }

            // Any other URL is recorded and left for the WebView to load.
            lastLoadedUrl = requestUrl;
            return false;
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Replaces the refresh icon with the progress layout until onPageFinished removes it.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to or the WebView is gone.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured here so the page callbacks can switch the item between icon and spinner.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // currentUrl is preferred over reload because after the offline dialog the view shows
        // about:blank, and reload would only reload the blank page.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);

                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection with any lookup failure ignored, stops cookie
        // syncing and marks the activity as not resumed, so pages that fail in the background show
        // no dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView and cookie syncing resume, and resumed allows the offline
        // dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Grows the web database quota and answers geolocation prompts, asking the system for location
     * permission only when needed.
     */
    final class LocationChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If system permission to access location has been granted, no need to confirm with user
            if (ContextCompat.checkSelfPermission(Html118789.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html118789.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before either the system request or the dialog, so onRequestPermissionsResult
            // and the dialog listeners below can answer the WebView later.
            pendingLocationCallback = callback;
            pendingLocationOrigin = origin;

            // If we should not show the confirmation alert, go straight to the system location permission request
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html118789.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html118789.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Request code 1 matches the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Html118789.this, locationPermissions, 1);
                return;
            }

            final String name = getString(R.string.location_permission_request);

            // OK goes on to the system permission request, and Cancel denies the origin with the
            // retain flag false.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html118789.this, locationPermissions, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            break;

                        default:
                            break;
                    }
                }
            };

            // Dismissing the dialog with Back or a touch outside it also denies the request.
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                public void onCancel(final DialogInterface dialog) {
                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                }
            };

            final AlertDialog.Builder builder = new AlertDialog.Builder(Html118789.this);
            builder.setMessage(name).setPositiveButton("OK", listener).setNegativeButton("Cancel", listener).setOnCancelListener(cancelListener);

            final AlertDialog alert = builder.create();
            alert.show();
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate uses.
        AdLoader.loadAd(Html118789.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods that take no arguments, and an exception
                // thrown inside the called method is swallowed as InvocationTargetException.
                WebView.class.getMethod(methodName).invoke(webView);

            } catch (NoSuchMethodException e) {
                // Doesn't exist.  Do nothing.
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label for analytics, separate from the title.
        return "HTML Archive";
    }

}
