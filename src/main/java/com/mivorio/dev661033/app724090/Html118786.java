/*
 * Shows web content in a WebView and sends links that the page cannot open itself to other apps.
 * onCreate picks the first page (a bundled asset page named in an intent extra, saved WebView
 * state, or a URL from a string resource) and installs PageWebViewClient and PageChromeClient. The
 * view client routes each navigation to an app link, an external app for special schemes, the
 * external browser, or the WebView itself, and blanks the view with a retry dialog when the
 * current page fails to load. The chrome client answers geolocation prompts, sometimes after a
 * runtime permission request whose result comes back through onRequestPermissionsResult and the
 * pending callback fields. The pageLoading flag and refreshMenuItem link page loads to the refresh
 * spinner, and onPause and onResume toggle cookie sync, the WebView and the resumed flag that
 * gates the offline dialog.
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
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Html118786 extends MivorioActivity {

    /**
     * Set to null by onRenderProcessGone, so later users such as onKeyDown, onOptionsItemSelected,
     * onSaveInstanceState and callWebViewMethod check it before use.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; startRefreshing and onPageFinished do nothing to the
     * menu while it is null.
     */
    MenuItem refreshMenuItem;

    /**
     * -1 means not yet assigned; onCreate fills it from AdHelper.getAdSlotId only while it still
     * holds -1.
     */
    int themeIndex = -1;
    private int lastRequestCode = -1;
    /**
     * When true, handleUrlScheme opens non-local URLs in the external browser and sms/smsto links
     * skip their own branch and take that browser path.
     */
    private boolean useExternalBrowser = false;
    /**
     * Kept so onCreateOptionsMenu can put the spinner back if the menu is built after a load has
     * already started.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and PageChromeClient denies every
     * location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Last non-blank URL whose load started; showOfflineDialog matches errors against it, and
     * Retry and the refresh item reload it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause, so the offline dialog is never shown on a paused
     * activity.
     */
    private boolean resumed;
    /**
     * Held together with pendingGeoOrigin between a permission request and its answer;
     * onRequestPermissionsResult invokes it and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Html118786.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL this client passed to another app or let the WebView load; when a page
         * navigates to about:blank, handleUrlScheme repeats this navigation.
         */
        String lastLoadedUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed renderer leaves the view unusable, so it is destroyed and dropped;
            // returning true tells the WebView the crash was handled, so the app process is not
            // killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Ignores failures whose URL differs from currentUrl, so a broken image or script on
         * another URL does not blank the page. The failed page is swapped for about:blank, and
         * onPageFinished then clears the back history for that URL.
         */
        private void showOfflineDialog(final WebView view, String url) {
            if (currentUrl == null) {
                return;
            }
            if (!currentUrl.equals(url)) {
                return;
            }
            view.loadUrl("about:blank");
            // The dialog needs a live foreground activity; when paused or finishing, the page is
            // still blanked but no dialog appears.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Html118786.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // currentUrl is read at click time, and about:blank never overwrites it,
                        // so Retry loads the page that failed.
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Let's track the current url
            if (!url.equals("about:blank")) {
                // Skipping about:blank keeps the URL that showOfflineDialog replaced, so refresh
                // and Retry still target it.
                currentUrl = url;
            }
            // Show the refresh indicator while the page is loading
            pageLoading = true;
            // Shows the progress view on the refresh item if the menu already exists; otherwise
            // onCreateOptionsMenu does it using pageLoading.
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stop the refresh indicator when the webview has finished loading
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.setActionView(refreshMenuItem, null);
            }

            // Flushes cookies after each finished page so they are written out while the app runs.
            CookieSyncManager.getInstance().sync();

            // If this is a 'blank' page, clear the history
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads lead to showOfflineDialog, which filters by URL.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: the WebView loads nothing and the value is
            // recorded as the last URL.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            }
            return handleUrlScheme(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload takes the same route as the string overload, through
            // handleUrlScheme.
            final Uri uri = request.getUrl();
            return handleUrlScheme(view, uri);
        }

        /**
         * Records the URL before trying; any exception from startActivity shows the given toast
         * (none when the id is 0) and returns false. Callers in handleUrlScheme still return true,
         * so the WebView never loads these links itself.
         */
        private boolean startActivityForAction(String action, Uri uri, int errorMessageId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as startActivityForAction, but IntentHelper.createIntent builds the intent
         * and the caller passes the link's scheme as the default type.
         */
        private boolean launchUriWithType(Uri uri, String defaultType) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri,defaultType);
                startActivity(intent);
                return true;
            }
            catch(Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();


            // App links come before any scheme check; if opening fails, only a toast appears and
            // the WebView still does not load the link.
            if (UrlUtils.isAppLink(uri))
            {
                if (!IntentHelper.openAppLink(Html118786.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startActivityForAction(Intent.ACTION_DIAL, IntentFactory.decorateUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!useExternalBrowser && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriWithType(IntentFactory.decorateUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startActivityForAction(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Local URIs stay in the WebView. Any other URI is converted by
            // IntentFactory.toExternalUri and sent to the browser; a missing browser only shows a
            // toast, and the navigation still counts as handled.
            if (useExternalBrowser) {
                String url = null;
                Uri appUri = null;
                try {
                    if (UrlUtils.isLocalUri(uri)) {
                        // Let the WebView load this one itself
                        lastLoadedUrl = urlString;
                        return false;
                    }
                    appUri = IntentFactory.toExternalUri(uri);
                    url = appUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), url);
                    } catch (ActivityNotFoundException ax2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = url;
                    return true;
                } catch (Exception e) {
                    if (UrlUtils.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = urlString;
                    } else if (appUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(appUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = url;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = urlString;
                    }
                }
                return true;
            }
            else
            {
                // Outside external-browser mode, this exact asset URL loads in the view without
                // changing lastLoadedUrl.
                if ("file:///android_asset/webkit/" .equals(urlString))
                {
                    return false;
                }
            }
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri tempUri = Uri.parse(lastLoadedUrl);
                boolean isUriKnown = false;
                if (tempUri != null) {
                    String protocol = tempUri.getScheme();
                    if ("mivorio".equals(protocol) || "tel".equals(protocol) || "mailto".equals(protocol) || "geo".equals(protocol) || "market".equals(protocol) || "vnd.youtube".equals(protocol) || "sms".equals(protocol) || "smsto".equals(protocol)) {
                        isUriKnown = true;
                    }
                }
                if (isUriKnown) {
                    handleUrlScheme(view, tempUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }
            else
            {
                // Ordinary URL: record it so a later about:blank can replay it, then let the
                // WebView load it.
                lastLoadedUrl = urlString;
                return false;
            }
        }
    };

    final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded it becomes twice the estimate; for example, an
            // estimatedSize of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation off, the else branch denies the prompt at once; the last invoke
            // argument false means the answer is not remembered.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html118786.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html118786.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already granted, so the page gets location access now,
                    // also without remembering the grant.
                    callback.invoke(origin, true, false);
                } else {
                    // Saved because the answer comes later, either in onRequestPermissionsResult
                    // or from the rationale dialog buttons.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The system dialog is requested directly unless either permission needs a
                    // rationale first; in that case an explanation is shown where OK requests the
                    // permissions and Cancel or dismissal denies the origin.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html118786.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html118786.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // This will prompt the user with a Permission dialog.
                        ActivityCompat.requestPermissions(Html118786.this, locationPermissions, 1);
                    } else {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This will prompt the user with a Permission dialog.
                                        ActivityCompat.requestPermissions(Html118786.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        final AlertDialog.Builder builder = new AlertDialog.Builder(Html118786.this);
                        builder.setMessage(message).setPositiveButton("OK", listener).setNegativeButton("Cancel", listener).setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html118786_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched only while still unset, so a value already held is not replaced.
        if (themeIndex == -1) {
            themeIndex = AdHelper.getAdSlotId(this);
        }

        setToolbarTitle(R.string.Html118786_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl below, so the first page is already routed
        // through them.
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);  // enable javascript
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points WebView database storage at the databases folder in this app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and above, mixed content runs in compatibility mode and third-party cookies
        // are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Built-in pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download opens a VIEW intent for the URL and its MIME type; if no app accepts it, the
        // URL goes to the browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent,
                                        String contentDisposition, final String mimetype,
                                        long contentLength) {

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navigationPagePath = "";
        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            navigationPagePath = currentIntent.getStringExtra("com.mivorio.dev661033.app724090.NAVIGATION_PAGE");
        }

        if (navigationPagePath != null && !navigationPagePath.equals("")) {
            String assetPath = "file:///android_asset/Html118786";
            assetPath += navigationPagePath;
            webView.loadUrl(assetPath);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html118786_webview_content));
        }

        // onDelayedAdLoad repeats this same ad load into the same layout.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdConfig.AdPlacement bannerPlacementCode = AdConfig.AdPlacement.CONTENT;
        AdLoader.loadAd(this, adLayout, bannerPlacementCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Pairs with webView.restoreState in onCreate, which is used only when no navigation
            // extra is present.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only answers a code-1 request while a prompt is still pending; every other result goes
        // to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowed = true;
            // Access is allowed only if every result is granted, and an empty result array counts
            // as denial. Example: {GRANTED, DENIED} gives false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            else
            {
                allowed = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Cleared so a later result cannot answer the same prompt twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Replaces the refresh item with the refresh_progress layout; onPageFinished sets the action
     * view back to null.
     */
    protected final void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    //Handle the back button to scroll through the history
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        

        // Back steps through WebView history while possible; once about:blank has cleared the
        // history, Back falls through to the default behavior.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        
        
        
        // The menu may be built after onPageStarted, so the spinner is put back here from
        // pageLoading.
        if (pageLoading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl instead of calling reload() brings back the failed page after
                // the offline blank; reload() is used only when no URL has been recorded.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView through reflection, stops cookie syncing and clears resumed so no
        // offline dialog can appear while paused.
        callWebViewMethod("onPause");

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

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows the offline
        // dialog again.
        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdConfig.AdPlacement bannerPlacementCode = AdConfig.AdPlacement.CONTENT;
        AdLoader.loadAd(this, adLayout, bannerPlacementCode);
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void callWebViewMethod(String name) {
        // Looks up a public no-argument method by name on WebView and calls it on webView; a
        // missing method or a call failure is ignored, and nothing happens once webView is null.
        if (webView != null) {
            try {
                Method pause = WebView.class.getMethod(name);
                pause.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e1) {
            } catch (InvocationTargetException e2) {
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
