/*
 * Shows web content in a WebView, loading either a bundled asset page named by an intent extra, a
 * start address from resources, or the saved history after recreation. The page client records the
 * current address and loading state, which drive the refresh menu item's progress view and the
 * retry dialog shown when the current page fails. It also routes each link by scheme, either into
 * the WebView or out to other apps through intents. The chrome client answers geolocation prompts,
 * parking the WebView callback in shared fields until the permission result or a dialog answers
 * it. Lifecycle methods pause and resume the WebView and cookie syncing, and the back key walks
 * page history first.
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

public class Html118791 extends MivorioActivity {
    /**
     * Request code that onRequestPermissionsResult compares against to recognise the location
     * request made by the chrome client.
     */
    private final static int PERM_REQUEST_LOCATION = 1;
    /**
     * Both location permissions are requested together, and the prompt handler grants at once only
     * when both are already held.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker instance serves every instance of this activity.
     */
    private static ParentHelper parentChecker = new ParentHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means the slot id has not been fetched yet, and onCreate fills it from AdHelper only in
     * that case.
     */
    int adSlotId = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last address that started loading, never "about:blank"; refresh reloads it, and load errors
     * are acted on only when they concern this address.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the error dialog is built only while it is true.
     */
    private boolean resumed;
    private int requestCode = -1;
    /**
     * When true, sms links skip their own branch and every non-local link is handed to a browser
     * instead of loading in the WebView.
     */
    private boolean externalSchemeMode = false;
    /**
     * Set while a page loads, so onCreateOptionsMenu can still show the progress view when the
     * menu is created after the load started.
     */
    private boolean isLoading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler, which denies every prompt
     * while this is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Geolocation callback and origin waiting for a permission outcome; onRequestPermissionsResult
     * answers only when both are set, then clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html118791_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        if (this.adSlotId == -1) {
            this.adSlotId = AdHelper.getAdSlotId(this);
        }
        this.setToolbarTitle(R.string.Html118791_activity_title);
        // The sync manager must exist before getInstance is called in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        (this.webView = (WebView) this.findViewById(R.id.webView1)).setWebChromeClient(new ChromeViewClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both this call and third-party cookies need API 21.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin state is only set above API 7 (ECLAIR_MR1).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom still works when enabled, but the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads leave the WebView: a VIEW intent carries the URL and MIME type, and the
        // browser is used when no activity accepts it.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html118791.this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openInBrowser(Html118791.this.webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app724090.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (state != null) {
                this.webView.restoreState(state);
            } else {
                this.webView.loadUrl(this.getString(R.string.Html118791_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html118791" + navigationPage);
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // webView is null after the render process died, and then there is no history to save.
        if (this.webView != null) {
            this.webView.saveState(bundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results for other request codes, or arriving when no prompt is pending, go to the
        // superclass.
        if (requestCode != PERM_REQUEST_LOCATION || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // granted ends true only when the array is non-empty and every entry is
        // PERMISSION_GRANTED. {GRANTED, GRANTED} grants, {GRANTED, DENIED} denies, and an empty
        // array (a cancelled request) denies.
        boolean granted = false;
        if (grantResults.length > 0) {
            for (int length = grantResults.length, j = 0; j < length; ++j) {
                if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
                granted = true;
            }
        }
        // The last argument false means the WebView does not retain the decision, so the next
        // prompt asks again.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        // Clearing both fields makes later unrelated results fall through to the superclass.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    /**
     * Swaps the refresh icon for a progress layout; onPageFinished restores it by setting a null
     * action view.
     */
    protected final void startRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps through page history first and leaves the activity only when no history is
        // left.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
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
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can switch its progress view on and off.
        this.refreshItem = menu.findItem(R.id.refresh);
        // The page load may have started before the menu existed.
        if (this.isLoading) {
            this.startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        // After a renderer crash webView is null, and refresh only consumes the click.
        if (this.webView != null) {
            // currentUrl is used rather than reload(), because after an error the WebView shows
            // "about:blank" while currentUrl still holds the failed address, so refresh retries
            // that address.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView's own onPause is reached by name through invokeWebViewMethod, so reflection
        // failures are ignored instead of crashing the pause.
        this.invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused, and onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(final String methodName) {
        // Skips the call when the WebView was destroyed after a renderer crash.
        if (this.webView != null) {
            try {
                // getMethod finds only public methods. The three listed reflection failures are
                // swallowed, and any other exception still propagates.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (IllegalAccessException e) {
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Chrome client that raises storage quotas and answers geolocation prompts.
     */
    final class ChromeViewClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is raised to twice the estimated database size, so an estimate of 5 MB gives
            // 10 MB.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the else branch denies the origin without any dialog.
            if (Html118791.this.geolocationEnabled) {
                // Both permissions are already held, so the origin is granted without asking the
                // user.
                if (ContextCompat.checkSelfPermission(Html118791.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html118791.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any request or dialog, so onRequestPermissionsResult, the dialog
                // buttons or the cancel listener can answer the WebView later.
                Html118791.this.pendingGeoCallback = callback;
                Html118791.this.pendingGeoOrigin = origin;
                // When the system says an explanation is due, a dialog comes first: OK requests
                // the permissions, while Cancel or dismissing it denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html118791.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html118791.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String message = Html118791.this.getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // The same listener serves both buttons.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Html118791.this, Html118791.locationPermissions, PERM_REQUEST_LOCATION);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    Html118791.this.pendingGeoCallback.invoke(Html118791.this.pendingGeoOrigin, false, false);
                                    break;
                                }
                            }
                        }
                    };
                    final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            Html118791.this.pendingGeoCallback.invoke(Html118791.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html118791.this).setMessage(message).setPositiveButton("OK", onClickListener).setNegativeButton("Cancel", onClickListener).setOnCancelListener(onCancelListener).create().show();
                    return;
                }
                // No explanation is needed, so the permissions are requested straight away.
                ActivityCompat.requestPermissions(Html118791.this, Html118791.locationPermissions, PERM_REQUEST_LOCATION);
                return;
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Page client that tracks loading for the refresh item, turns failed main loads into a blank
     * page and retry dialog, and decides for each link whether the WebView or another app handles
     * it.
     */
    final class PageViewClient extends WebViewClient {
        /**
         * Last address routed through handleUriScheme or an intent launch; a later "about:blank"
         * request replays it.
         */
        String lastUrl = "";

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and the field nulled, which is why other methods check
            // webView for null. Returning true tells the system the app handled the loss, so the
            // app process is not killed.
            if (Html118791.this.webView != null) {
                Html118791.this.webView.destroy();
                Html118791.this.webView = null;
            }

            return true;
        }

        private void handleLoadError(final WebView view, final String failingUrl) {
            // Only failures of the current page are handled, so a failing sub-resource with
            // another URL is ignored. The blank page is skipped by onPageStarted, so currentUrl
            // keeps the failed address for Retry and refresh.
            if (Html118791.this.currentUrl != null && Html118791.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is shown only while resumed and not finishing, so nothing is built
                // for an activity in the background or going away.
                if (Html118791.this.resumed && !Html118791.this.isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Html118791.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // Retry loads the same failed address again and goes back through this
                            // error path if it fails once more.
                            if (Html118791.this.currentUrl != null) {
                                view.loadUrl(Html118791.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(final WebView webView, final String url) {
        }

        @Override
        public final void onPageStarted(final WebView webView, final String currentUrl, final Bitmap bitmap) {
            // "about:blank" is not recorded, so the real address stays available for retry and
            // refresh.
            if (!currentUrl.equals("about:blank")) {
                Html118791.this.currentUrl = currentUrl;
            }
            Html118791.this.isLoading = true;
            Html118791.this.startRefreshing();
        }

        @Override
        public final void onPageFinished(final WebView webView, final String url) {
            // Loading ends: the progress view is removed and cookies are written out.
            Html118791.this.isLoading = false;
            if (Html118791.this.refreshItem != null) {
                MenuItemCompat.setActionView(Html118791.this.refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // After the blank error page the whole back history is cleared, so canGoBack turns
            // false and back then leaves the activity.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        /**
         * Older callback that passes the failing URL directly. The newer overload below passes a
         * request, and both go through handleLoadError, which filters by currentUrl.
         */
        @Override
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            this.handleLoadError(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError error) {
            this.handleLoadError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is consumed, so nothing loads and lastUrl takes that value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return this.handleUriScheme(webView, Uri.parse(url));
        }

        /**
         * The API 24 variant hands the request's Uri straight to the scheme router.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            return this.handleUriScheme(webView, webResourceRequest.getUrl());
        }

        /**
         * Records the target before launching, and on failure shows the toast unless resourceId is
         * 0. Callers ignore the returned flag and still report the link as handled.
         */
        private boolean launchActionIntent(final String action, final Uri data, final int resourceId) {
            this.lastUrl = data.toString();
            try {
                Html118791.this.startActivity(new Intent(action, data));
                return true;
            } catch (Exception e) {
                if (resourceId != 0) {
                    Toast.makeText(Html118791.this.getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchActionIntent, but IntentHelper builds the intent and the failure
         * toast is fixed.
         */
        private boolean launchUriIntent(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            try {
                Html118791.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html118791.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is handled here and the WebView must not load it, and false
         * to let the WebView load it. Checks run in this order: app links, tel, sms (outside
         * external mode), mailto, geo, market, vnd.youtube, external mode, the webkit asset path,
         * and the blank-page replay. Anything left loads in the WebView.
         */
        private boolean handleUriScheme(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UrlUtils.isAppLink(uri)) {
                // A failed app-link open only shows a toast, and the link is still consumed.
                if (!IntentHelper.openAppLink(Html118791.this, uri)) {
                    Toast.makeText(Html118791.this.getApplicationContext(), Html118791.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // tel links become dial URIs opened with ACTION_DIAL, so the number appears in the
                // dialer without being called.
                this.launchActionIntent(Intent.ACTION_DIAL, IntentFactory.decorateUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // In external mode, sms links skip this branch and reach the external block below.
            if (!Html118791.this.externalSchemeMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchUriIntent(IntentFactory.decorateUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.launchActionIntent(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.launchActionIntent(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.launchActionIntent(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.launchActionIntent(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode, local URIs load in the WebView, while all others are converted and
            // handed to a browser.
            if (Html118791.this.externalSchemeMode) {
                Uri externalUri = null;
                String externalUrl = null;
                // Any exception thrown by the conversion or the open leaves this block. externalUri
                // and externalUrl show how far it got, so the report below names the converted
                // address when there is one.
                openExternally:
                {
                    try {
                        if (UrlUtils.isLocalUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            // A missing browser only shows a toast; the link still counts as
                            // handled, and lastUrl becomes the converted address.
                            IntentHelper.openInBrowser(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(Html118791.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                        // Leaving the labelled block jumps to the failure report below, with
                        // externalUri still null when the conversion itself threw.
                        break openExternally;
                    }
                }

                // Opening externally failed: report the address that could not be opened.
                if (UrlUtils.isLocalUri(uri)) {
                    Toast.makeText(Html118791.this.getApplicationContext(), Html118791.this.getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                } else if (externalUri != null) {
                    Toast.makeText(Html118791.this.getApplicationContext(), Html118791.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                } else {
                    Toast.makeText(Html118791.this.getApplicationContext(), Html118791.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                }
                return true;
            }
            // This exact asset address loads in the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // A blank page replays the last URL, handing special schemes back to this method.
            if ("about:blank".equalsIgnoreCase(url)) {
                // If the last link used a scheme in the list below, it is routed again, so a blank
                // request after "tel:123" reopens the dialer. Otherwise the last address is loaded
                // into the WebView.
                final Uri lastUri = Uri.parse(this.lastUrl);
                boolean replay = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    replay = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }
                if (replay) {
                    this.handleUriScheme(webView, lastUri);
                } else {
                    webView.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Ordinary addresses are recorded, and returning false lets the WebView load them
            // itself.
            this.lastUrl = url;
            return false;
        }
    }
}
