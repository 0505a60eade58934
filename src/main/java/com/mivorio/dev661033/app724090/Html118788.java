/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * WebView state, or a default URL from resources, in that order of preference. Two nested clients
 * handle navigation and permissions. The navigation client keeps ordinary pages inside the view,
 * hands phone, SMS, mail, map, store and video links and app links to other apps through intents,
 * and swaps failed main-page loads for a blank page with a retry dialog. The chrome client answers
 * geolocation prompts and parks the callback in fields until the permission result arrives. Shared
 * fields such as currentUrl, pageLoading and resumed tie these clients to the refresh menu item
 * and the lifecycle methods.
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

public class Html118788 extends MivorioActivity {
	/**
	 * Both location permissions are requested together with request code 1, and
	 * onRequestPermissionsResult reports a grant only when every entry in the result is granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Static, so one helper serves every instance of this screen; here it is used only by
	 * isParentReachable.
	 */
	private static com.mivorio.dev661033.app724090.MivorioActivity.ParentHelper activityHelper=new ParentHelper();
	

	/**
	 * Null until onCreate finds it, and set back to null by onRenderProcessGone, so later users
	 * check for null first.
	 */
	WebView webView;
	/**
	 * Assigned in onCreateOptionsMenu and may still be null while a page loads, which is why
	 * startRefreshAnimation and onPageFinished check it.
	 */
	MenuItem refreshItem;
    /**
     * -1 marks "not fetched yet"; onCreate fills it from AdHelper only when it still holds -1.
     */
    int loadKey = -1;
    /**
     * Last non-blank URL whose load started; refresh and Retry reload it, and handleLoadError
     * ignores errors for any other URL.
     */
    private String currentUrl;
    private int lastErrorCode = -1;
    /**
     * When true, SMS links skip their own branch, and every URL that UrlUtils.isLocalUri rejects
     * is sent to a browser instead of loading here.
     */
    private boolean useExternalHandler = false;
    /**
     * True from onPageStarted to onPageFinished, so a menu built mid-load can restart the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation request, held with geoOrigin while a rationale dialog or the system
     * permission dialog is open; a newer prompt overwrites an older pending one.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

	@Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
	protected String getActivityTitleForAnalytics(){
    	return getString(R.string.Html118788_activity_title);
    }

    @Override
    protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
		// look up by id.
		setContentView(R.layout.webview_main);
	}

    /**
     * Decides for each navigation whether the WebView loads it: returning true from
     * shouldOverrideUrlLoading means the URL was handled here, false lets the view load it.
     * lastUrl records the last URL dealt with so a later jump to about:blank can be replayed.
     */
    final class NavigationWebViewClient extends WebViewClient {
    	String lastUrl = "";
    	
    	public final void onLoadResource(WebView view, String url) {	   	
	   	}

    	@TargetApi(Build.VERSION_CODES.O)
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Reacts only to the URL in currentUrl, so failures of images or scripts on a page do
         * nothing. The view switches to about:blank, and because onPageStarted skips that URL,
         * currentUrl still names the failed page for Retry.
         */
        private void handleLoadError(final WebView view, String url) {
            if (currentUrl == null || !currentUrl.equals(url)) {
                return;
            }

            view.loadUrl("about:blank");
            // The dialog is skipped while the activity is hidden or closing, leaving only the
            // blank page.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Html118788.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }

                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        }

    	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Keeps currentUrl on the real page even while the blank error page is showing.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			pageLoading = true;
   			startRefreshAnimation();
    	}
    	
    	public final void onPageFinished(WebView view, String url) {	  
    	    pageLoading = false;

    	    if (refreshItem != null) {
	    	    // Removes the progress action view that startRefreshAnimation put on the refresh
	    	    // item.
	    	    MenuItemCompat.setActionView(refreshItem, null);
   		   	}

    	    // Persists cookies after each page; this needs the instance that onCreate made with
    	    // createInstance.
    	    CookieSyncManager.getInstance().sync();

    	    // Clears the back history once the blank error page has loaded.
    	    if (url.equals("about:blank")) {
    	        view.clearHistory();
            }
    	}

        /**
         * Both error overloads funnel into handleLoadError; the request-based one also fires for
         * subresources, so the URL check there filters them out.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    	return super.shouldInterceptRequest(view, url);
	    }
	    
	    @SuppressWarnings("deprecation")
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            final Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * Records the URI as lastUrl before launching. It returns true when an activity starts and
         * false when startActivity throws, and it shows a toast only when errorMessage is
         * non-zero. Callers in handleUrl still return true either way, so the WebView never tries
         * these schemes itself.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Same pattern as launchIntent, but the intent comes from IntentHelper.createIntent and a
         * failure always shows the generic toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed, even when opening fails; the toast shows the link's
            // display form.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html118788.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The number goes through UrlUtils.toDialUri and IntentFactory.decorateUri, and
                // ACTION_DIAL opens the dialer without placing the call.
                Uri callUri = IntentFactory.decorateUri(UrlUtils.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                return true;
            }

            // With the external handler on, SMS links fall through to that branch instead.
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.decorateUri(uri, 5432);
                launchUriIntent(smsUri, scheme);
                return true;
            }

            // Mail, map, store and video links all use ACTION_VIEW with their own failure message,
            // and each returns true whether or not an app opened.
            if ("mailto".equals(scheme)) {
                Uri mailtoUri = IntentFactory.decorateUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri mapUri = IntentFactory.decorateUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.decorateUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.decorateUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // With the external handler, only URLs that UrlUtils.isLocalUri accepts stay in
            // the view. Everything else is converted and sent to a browser. Any exception falls
            // through to the toasts below. A null intentUri means the failure came before or
            // inside toExternalUri, so the toast shows the original uri.
            if (useExternalHandler) {
                Uri intentUri = null;
                String intentUrl = null;

                try {
                    if (UrlUtils.isLocalUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        IntentHelper.openInBrowser(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;
                    return true;
                } catch (Exception ignore) { }

                if (UrlUtils.isLocalUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }

                return true;
            }

            // This exact asset directory URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // Navigation to about:blank is replaced by a replay of lastUrl. If lastUrl uses a
            // scheme routed to another app, it goes back through handleUrl; otherwise it loads in
            // the view. Returning true keeps this navigation from loading the blank page.
            if ("about:blank".equalsIgnoreCase(url)) {
                final Uri uri2 = Uri.parse(this.lastUrl);
                boolean hasUriHandler = false;
                if (uri2 != null) {
                    scheme = uri2.getScheme();

                    if ("mivorio".equals(scheme)) {
                        hasUriHandler = true;
                    } else if ("tel".equals(scheme)) {
                        hasUriHandler = true;
                    } else if ("mailto".equals(scheme)) {
                        hasUriHandler = true;
                    } else if ("geo".equals(scheme)) {
                        hasUriHandler = true;
                    } else if ("market".equals(scheme)) {
                        hasUriHandler = true;
                    } else if ("vnd.youtube".equals(scheme)) {
                        hasUriHandler = true;
                    } else if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                        hasUriHandler = true;
                    }
                }

                if (hasUriHandler) {
                    // uri2 carries one of the listed schemes, so it cannot reach this about:blank
                    // branch again and the recursion is only one level deep.
                    handleUrl(view, uri2);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                return true;
            }

            lastUrl = url;
            return false;
        }
    }
    
    /**
     * Grants extra storage quota and answers page requests for location.
     */
    final class PermissionWebChromeClient extends WebChromeClient {      
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimate; for example, an estimatedSize of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * When location is disabled, the request is denied. When both permissions are already
         * held, it is granted at once. Otherwise the callback is stored and a rationale dialog or
         * the system request follows, and the answer comes later from the dialog buttons or
         * onRequestPermissionsResult. The final false asks WebView not to remember the decision.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html118788.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html118788.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The rationale dialog appears when the platform asks for one: OK starts the
                    // system request, while Cancel or dismissing the dialog denies the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html118788.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html118788.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the check in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html118788.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder b = new AlertDialog.Builder(Html118788.this);
                        b.setMessage(message)
                                .setPositiveButton("OK", listener)
                                .setNegativeButton("Cancel", listener)
                                .setOnCancelListener(cancelListener);

                        b.create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Html118788.this, locationPermissions, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Fetched only once per instance, on the first onCreate.
    	if (loadKey == -1) {
    		loadKey = AdHelper.getAdSlotId(this);
    	}

		setToolbarTitle(R.string.Html118788_activity_title);

        // Must come before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
		// Both clients are installed before any load, so the first page already goes through them.
		webView.setWebChromeClient(new PermissionWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new NavigationWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name; for example, package "com.x" gives
        // "/data/data/com.x/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These settings exist only from Lollipop on, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom stays on while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Offers the download to any app that handles the URL and MIME type, and opens the URL in
		// a browser through IntentHelper when none does.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		            Html118788.this.startActivity(i);
		        }
		        catch (ActivityNotFoundException ex) {
		        	IntentHelper.openInBrowser(webView.getContext(), url);
		        }

		    }
		});

        String resourceName;
        {
            String srcPath = "";
			Intent intent = getIntent();
			if (intent != null) {            	
            	// getStringExtra returns null when the extra is absent, and the check below treats
            	// null and empty alike.
            	srcPath = intent.getStringExtra("com.mivorio.dev661033.app724090.NAVIGATION_PAGE");                
            }
            resourceName = srcPath;
        }
        
        if (resourceName != null && !resourceName.equals("")){
        	String assetName = "file:///android_asset/" + "Html118788" + resourceName;
        	webView.loadUrl(assetName);
		}
		else
		{
    		// A navigation extra wins even on recreation; saved state is used only when no extra
    		// was given.
    		if (savedInstanceState != null) {
    			webView.restoreState(savedInstanceState);
    		}
    		else
    		{
    			webView.loadUrl(getString(R.string.Html118788_webview_content));	
    		}    
		}
	          
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history so onCreate can restore it later; this is skipped when a
        // render crash has dropped the view.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is handled here. The result is true only for
        // a non-empty array in which all entries are granted: [GRANTED, DENIED] gives false, and
        // an empty array from an interrupted request also gives false.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean result = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }

            // The callback is answered once, then the fields are cleared so a later result cannot
            // reuse it.
            geoCallback.invoke(geoOrigin, result, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void startRefreshAnimation() {
    	if (refreshItem != null) {
    		MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    	}
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps through WebView history first, and falls through to the default only at the
        // start of that history.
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
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	
    	// The menu may be built after a load has started, so the spinner is restarted from the
    	// pageLoading flag.
    	refreshItem = menu.findItem(R.id.refresh);
    	if (pageLoading) {
    		startRefreshAnimation();
    	}
    	
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
            	// Loads currentUrl rather than calling reload so that, after an error, refresh
            	// returns to the failed page instead of the blank one; reload is used only before
            	// any page has started.
            	if (currentUrl != null) {
            		webView.loadUrl(currentUrl);
            	}
            	else {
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
    	// Pauses the WebView, stops cookie syncing and clears resumed, so load errors stop raising
    	// dialogs.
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
    	// Mirrors onPause: the WebView resumes, cookie syncing restarts and error dialogs are
    	// allowed again.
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
    	// Runs the same content ad load as the end of onCreate.
    	LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current view. A
	 * missing method, an access error or an exception thrown inside the call are all ignored, and
	 * nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
	    {	    	
	    	if (webView != null) {
		        try {
		            WebView.class.getMethod(methodName).invoke(webView);
		        } catch (NoSuchMethodException e) {
		            // No such method.
		        } catch (InvocationTargetException e) {
		            // Error calling the method.
		        } catch (IllegalAccessException e) {
		            // No access to the method.
		        }
	    	}
	    }
	}
    
    @Override
	protected String getActivityTypeForAnalytics(){
    	// Fixed type label reported for analytics on this screen.
    	return "HTML Archive";
    }

	@Override
	protected boolean getHandleCustomWindowColor(){
    	return false;
    }
    
   	@Override
	protected boolean isDetailActivity(){
    	return false;
    }

    @Override
 	protected boolean isToolbarEnabled(){
     	return true;
     }
}
