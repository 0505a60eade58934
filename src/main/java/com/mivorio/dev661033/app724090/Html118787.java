/*
 * Shows bundled HTML asset pages or a default URL from resources in a WebView, under a toolbar
 * with a refresh menu item and a content ad slot. onCreate configures the WebView and installs two
 * inner clients. PageClient records the loading page in currentUrl and lastUrl, drives the refresh
 * spinner through the shared loading flag and refreshItem, shows a retry dialog on load errors,
 * and hands non-web schemes to intents. WebChromeHandler answers storage quota and geolocation
 * prompts; a prompt that needs runtime permission parks its callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers request code 1.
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

public class Html118787 extends MivorioActivity {
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return Html118787.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html118787_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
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
        // parentIndex starts at -1, meaning unset, so a value already assigned before onCreate
        // runs is kept rather than replaced by the ad slot id.
        if (parentIndex==-1) {
            parentIndex = AdHelper.getAdSlotId(this);
        }
        setToolbarTitle(R.string.Html118787_activity_title);
        
        // The sync manager must exist before CookieSyncManager.getInstance() is called in onPause,
        // onResume and onPageFinished, so this has to run before any page loads.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1); 
        webView.setWebChromeClient(new WebChromeHandler());
        // The same geolocationEnabled flag also decides how WebChromeHandler answers location
        // prompts, so the setting and the prompt answer stay consistent.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie acceptance only exist from API 21, hence the
        // version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All four zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden so pinch zoom works without them.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that views its URL and MIME type; if none is installed,
        // the same URL goes to IntentHelper.openInBrowser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent fileintent = new Intent(Intent.ACTION_VIEW);
                fileintent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(fileintent);
                }
                catch(ActivityNotFoundException ex) {
                    IntentHelper.openInBrowser(webView.getContext(), url); 
                }
            }
        });

        String navPage = "";
        Intent parentIntent = getIntent();
        if (parentIntent != null) {
            navPage = parentIntent.getStringExtra("com.mivorio.dev661033.app724090.NAVIGATION_PAGE");
        }
        if (navPage != null  && !navPage.equals("")) {
            String originalPath = "file:///android_asset/Html118787";
            String assetPath = originalPath + navPage;
            webView.loadUrl(assetPath);
        }
        else {
            // Without a navigation page, a recreated activity restores the WebView's back stack
            // and page from the bundle; a fresh start loads the default URL from string resources.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Html118787_webview_content));
            }
        }
                
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView can be null here after onRenderProcessGone destroyed it.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked geolocation callback is handled here; all other
        // results go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allGranted = false;
            // An empty results array, as when the request is interrupted, counts as denied;
            // otherwise every entry must be granted. For example, fine denied and coarse granted
            // gives false.
            if (grantResults.length > 0) {
                allGranted = true;
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            // The callback is answered without retaining the decision, then both parked fields are
            // cleared so a later result cannot answer the same prompt twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Swaps the refresh item for a progress view. refreshItem is null until the menu exists, which
     * is why onCreateOptionsMenu calls this again when a load is already running.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; the activity only sees the key when there is
        // no page to go back to.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so PageClient can switch the spinner on and off later.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload() because after an error the WebView
                    // shows about:blank, which onPageStarted never stores, so refresh retries the
                    // failed page; reload() is used only before any page has started.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause is looked up by name, so the activity keeps working even where that call
        // fails.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // resumed gates the error dialog in PageClient.handleLoadError.
        resumed = false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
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
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }
    
    /**
     * Looks up a public no-argument WebView method by name and calls it on the current webView;
     * each of the three reflective failures is swallowed so the lifecycle method continues.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException e) {
                return;
            }
            catch (IllegalAccessException e) {
                return;
            }
            catch (InvocationTargetException e) {
                return;
            }
        }
    }
    
    int parentIndex = -1;
    private int pendingCode = -1;
    /**
     * When true, sms and smsto links skip their own branch in overrideUrl, and every non-local URL
     * is sent out of the WebView.
     */
    private boolean externalHandling = false;
    /**
     * True from onPageStarted to onPageFinished; read by onCreateOptionsMenu to restore the
     * spinner.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin while a location permission request is outstanding, and
     * cleared together once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    WebView webView;
    MenuItem refreshItem;
    private boolean resumed;

    /**
     * Both permissions are always requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * Last URL that began loading other than about:blank; used by refresh, the error check and the
     * Retry button.
     */
    private String currentUrl;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();
    
    final class PageClient extends WebViewClient {
        /**
         * Last URL that overrideUrl or the launch helpers dealt with, so an about:blank navigation
         * can replay it.
         */
        String lastUrl = "";
        
        /**
         * Destroys the activity's webView field rather than the view argument and nulls it, so the
         * null checks elsewhere skip it; returning true tells the framework the crash was handled
         * and the app should not be killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {           
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
        
        private void handleLoadError(final WebView webView, String url) {
            // Errors for subresources or for pages other than currentUrl are ignored; only the
            // page the user asked for is blanked.
            if (currentUrl == null || !currentUrl.equals(url)) {
                return;
            }
            // onPageStarted does not store about:blank, so currentUrl keeps the failed URL for
            // Retry and refresh.
            webView.loadUrl("about:blank");
            // No dialog is built while the activity is paused or finishing; the blank page alone
            // is left in that case.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Html118787.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                }});
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }});
                builder.create().show();
            }
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Leaving currentUrl untouched for about:blank is what lets error recovery find the
            // failed URL.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            showLoadingIndicator();
        }
        
        @Override
        public void onPageFinished (WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history here keeps the back key from returning to the blank placeholder
                // or the failed page before it.
                view.clearHistory();
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass the failing URL as a string to handleLoadError; the
            // request-based one also fires for subresources, which the currentUrl comparison
            // filters out.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the WebView never tries to
            // load it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return overrideUrl(view, uri); 
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This variant has no empty-URL check and goes straight to overrideUrl.
            return overrideUrl(view, request.getUrl());
        }
        
        private boolean launchIntent(String action, Uri uri, int toastId) {
            // lastUrl is recorded before the attempt, so an about:blank replay targets this URI
            // even when launching fails.
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            }
            catch (Exception ex) {
                // Any failure shows the given toast unless toastId is 0; the result is true only
                // when the activity started, though overrideUrl ignores it and returns true
                // regardless.
                if (toastId != 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), toastId,
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            return false;
        }

        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                // Same pattern as launchIntent, but IntentHelper.createIntent builds the intent
                // from the URI and scheme, and a fixed toast is always used on failure.
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            }
            catch (Exception ex) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                toast.show();
            }
            return false;
        }

        /**
         * Returns true when the URL was handled or consumed outside the WebView and false to let
         * the WebView load it. App links are checked first, then schemes, then externalHandling,
         * then two special URLs. For example "tel:123" opens the dialer and returns true, while an
         * https page with externalHandling off sets lastUrl and returns false.
         */
        private boolean overrideUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();   
            String url = uri.toString();    
            if (UrlUtils.isAppLink(uri)) {
                // Even when the app link cannot be opened, true is returned so the WebView does
                // not load it.
                if (!IntentHelper.openAppLink(Html118787.this, uri)) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT);
                    toast.show();
                }
                lastUrl = uri.toString();
                return true;
            }            
            else if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.decorateUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri toUri = IntentFactory.decorateUri(uri, 5432);
                launchIntentForUri(toUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.decorateUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Local URIs stay in the WebView; others are converted and passed to openInBrowser.
            // Any other exception picks its toast text from the most specific URI available: the
            // original when local, the converted one if conversion succeeded, else the original.
            // Every non-local case returns true.
            if (externalHandling) {
                Uri toUri = null;
                String toUrl = null;
                try {
                    if (UrlUtils.isLocalUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    toUri = IntentFactory.toExternalUri(uri);
                    toUrl = toUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), toUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    lastUrl = toUrl;
                    return true;
                } catch (Exception ex) {
                    if (UrlUtils.isLocalUri(uri)) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, 
                                        UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), 
                                Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = url;
                    }
                    else if (toUri != null) {
                        Toast toast = Toast.makeText(getApplicationContext(), 
                                getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(toUri)), 
                                Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = toUrl;
                    }
                    else {
                        Toast toast = Toast.makeText(getApplicationContext(), 
                                getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), 
                                Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = url;
                    }
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // about:blank stands in for the previous URL: handle that one again
            else if ("about:blank".equalsIgnoreCase(url)) {
                Uri previousUri = Uri.parse(lastUrl);
                boolean needToUseIntent = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    // If the previous URL used one of the schemes listed here, overrideUrl runs
                    // again on it, so "tel:123" dials again; any other previous URL is loaded back
                    // into the WebView.
                    needToUseIntent = "mivorio".equals(previousScheme) || "tel".equals(previousScheme)
                            || "mailto".equals(previousScheme) || "geo".equals(previousScheme)
                            || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
                }
                if (needToUseIntent) {
                    overrideUrl(view, previousUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;    
            }

            // Every other URL is recorded and loaded in place.
            lastUrl = url;
            return false;                
        }
    }
    
    final class WebChromeHandler extends WebChromeClient { 
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater updater)
        {       
            // Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
            long quota = estimatedSize * 2;
            updater.updateQuota(quota);
        }
        
        @Override	
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            // Disabled geolocation denies every origin. When both permissions are already held,
            // the origin is allowed at once, but without retaining the answer, so the WebView asks
            // again next time.
            if (geolocationEnabled) {                
                if (ContextCompat.checkSelfPermission(Html118787.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html118787.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Parked before any dialog or request, because the answer arrives later in
                    // onRequestPermissionsResult or in the dialog listeners below.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // A rationale dialog is shown first when the system asks for one; one listener
                    // serves both buttons, OK requesting the permissions and Cancel denying, and
                    // dismissing the dialog also denies.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html118787.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html118787.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html118787.this, locationPermissions,
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html118787.this).setMessage(message)
                                .setPositiveButton("OK", okListener)
                                .setNegativeButton("Cancel", okListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // With no rationale needed, the permissions are requested directly and
                        // onRequestPermissionsResult answers the parked callback.
                        ActivityCompat.requestPermissions(Html118787.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
