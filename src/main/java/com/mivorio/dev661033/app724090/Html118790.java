/*
 * Shows a WebView screen that loads either a bundled asset page named by an intent extra or a
 * default page from a string resource, and restores saved WebView state when the activity is
 * recreated. An inner WebViewClient tracks the current and last requested URLs, hands non-web
 * schemes such as tel, mailto, geo and market to other apps, and blanks the page with a retry
 * dialog when the current page fails. An inner WebChromeClient answers geolocation prompts,
 * keeping the callback and origin in fields until onRequestPermissionsResult completes them.
 * Lifecycle callbacks pause and resume the WebView by reflection, start and stop cookie syncing
 * and keep a resumed flag that gates the error dialog, while the refresh menu item shows a
 * progress view during page loads.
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

public class Html118790 extends MivorioActivity {

	/**
	 * Starts at -1 so onCreate asks AdHelper for a slot only when no value has been set yet.
	 */
	int adSlotId = -1;
	private int lastRequestCode = -1;
	/**
	 * While false, sms and smsto links go through startIntentFromUri, and handleUrlScheme never
	 * reaches its branch that sends other links to an external browser.
	 */
	private boolean customSchemeHandling = false;

	WebView webView;
	/**
	 * Holds the URL of the last page that started loading, other than about:blank; refresh and the
	 * error dialog's retry reload it.
	 */
	private String currentUrl;
	private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html118790_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows progress.
	 */
	private boolean pageLoading = false;
	/**
	 * False here, so onCreate never enables geolocation in the WebView settings and every page
	 * prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	MenuItem refreshMenuItem;
	/**
	 * One flag drives all five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomSupported = true;
	/**
	 * True only between onResume and onPause; the connection error dialog is shown only while it
	 * is true.
	 */
	private boolean resumed;

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(adSlotId == -1) {
			adSlotId = AdHelper.getAdSlotId(this);
		}

		setToolbarTitle(R.string.Html118790_activity_title);

		// The instance must exist before CookieSyncManager.getInstance() is used in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ActivityChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ActivityWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, hence the
		// version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView , true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Built-in zoom is on but the on-screen controls are hidden, so only pinch zoom is
		// available.
		webView.getSettings().setBuiltInZoomControls(zoomSupported);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomSupported);
		webView.getSettings().setLoadWithOverviewMode(zoomSupported);
		webView.getSettings().setUseWideViewPort(zoomSupported);

		// A download is handed to any app that views the URL with its reported MIME type; when
		// none exists, the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

		// getStringExtra may return null, which the check below treats like an empty extra.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev661033.app724090.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Html118790" + navigationPage;
			webView.loadUrl(url);
		} else {
			// Only a fresh start loads the default page; after recreation the back/forward list
			// saved in onSaveInstanceState is restored instead.
			if (null == savedInstanceState) {
				webView.loadUrl(getString(R.string.Html118790_webview_content));
			} else {
				webView.restoreState(savedInstanceState);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// webView can be null after onRenderProcessGone has destroyed it.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	final class ActivityChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(
			String url,
			String databaseIdentifier,
			long currentQuota,
			long estimatedSize,
			long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(
			String origin,
			GeolocationPermissions.Callback callback) {

			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html118790.this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html118790.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {

					// We already have permission to access the location, invoke the callback.
					callback.invoke(origin, true, false);

				} else {

					// Location permissions not granted yet, request permissions.
					geoCallback = callback;
					geoOrigin = origin;

					// When neither permission needs a rationale the system request is made
					// directly with request code 1, which onRequestPermissionsResult matches;
					// otherwise an explanation dialog comes first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html118790.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Html118790.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						ActivityCompat.requestPermissions(Html118790.this,
							locationPermissions,
							1);
					} else {
						// Ask the user for location permission
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html118790.this,
											locationPermissions,
											1);

										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Declining or cancelling still answers the stored origin
										// with a denial, so the page's request is not left
										// pending.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Html118790.this)
							.setMessage(msg)
							.setPositiveButton("OK", onClickListener)
							.setNegativeButton("Cancel", onClickListener)
							.setOnCancelListener(onCancelListener)
							.create()
							.show();
					}
				}

			} else {
				// Geolocation is disabled, deny the request.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Hold a pending geolocation prompt between the permission request and its result; they are
	 * cleared after use so a later result with code 1 is not applied to the same prompt again.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults) {

		// Results for other request codes, or arriving with no pending prompt, go to the
		// superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			// success ends true only when every result is granted, e.g. {GRANTED, DENIED} gives
			// false; an empty array leaves it false.
			boolean success = false;
			if (grantResults.length > 0) {
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						success = false;
						break;
					} else {
						success = true;
					}
				}
			}
			geoCallback.invoke(geoOrigin, success, false);
			geoCallback = null;
			geoOrigin = null;

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	final class ActivityWebViewClient extends WebViewClient {
		/**
		 * Records the last URL routed through the scheme handling or launched externally, so a
		 * later about:blank request can replay it.
		 */
		String lastRequestedUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The crashed WebView is destroyed and the field nulled; returning true tells the
			// system the app handled the loss, and later uses of webView check for null.
			if(webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		/**
		 * Blanks the page and offers a retry when the current page failed to load.
		 */
		private void showConnectionErrorDialog(final WebView view, String url) {
			// Only errors for the page being shown act here; a failed image or script with a
			// different URL is ignored.
			if (currentUrl != null && currentUrl.equals(url)) {
				// onPageStarted skips about:blank, so currentUrl still names the failed page for
				// the retry, and onPageFinished clears history once the blank page finishes.
				view.loadUrl("about:blank");

				// Avoids showing a dialog over an activity that is paused or closing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html118790.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");

					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});

					AlertDialog dlg = builder.create();
					dlg.show();
				}
			}
		}


		@Override
		public void onLoadResource(final WebView view, String url) {
		}

		@Override
		public void onPageStarted(
			final WebView webView,
			String url,
			Bitmap icon) {

			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.setActionView(refreshMenuItem, null);
			}

			// Pushes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();

			// Clearing history here drops the blank error page and the entries before it from back
			// navigation.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@SuppressWarnings({"deprecation"})
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String url) {
			// Both error overloads funnel into showConnectionErrorDialog, which filters by URL.
			showConnectionErrorDialog(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			showConnectionErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Routes the url through the scheme handling; empty urls are swallowed.
		 */
		@SuppressWarnings({"deprecation"})
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed by returning true, so the WebView does not try to
			// load them.
			if (url == null || url.equals("")) {
				lastRequestedUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrlScheme(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlScheme(view, request.getUrl());
		}

		/**
		 * Returns true when an activity was started; any exception shows the given message unless
		 * its id is 0, and callers return true either way.
		 */
		private boolean startIntentOrToast(final String action, final Uri uri, final int errorMessageId) {
			lastRequestedUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (final Exception ex) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * IntentHelper builds the intent from the URI and scheme; a failure shows a generic "no
		 * app" message.
		 */
		private boolean startIntentFromUri(final Uri uri, final String uriScheme) {
			lastRequestedUrl = uri.toString();
			try {
				final Intent intent = IntentHelper.createIntent(uri, uriScheme);
				startActivity(intent);
				return true;
			} catch (final Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Attempt to handle all known custom scheme's by launching the appropriate app.
		 */
		private boolean handleUrlScheme(final WebView view, final Uri uri) {

			String scheme = uri.getScheme();
			String url = uri.toString();

			// App links are checked before any scheme and always return true, whether or not an
			// app opened them, so the WebView never loads them.
			if (UrlUtils.isAppLink(uri)) {
				// Non-web scheme
				if (IntentHelper.openAppLink(Html118790.this, uri)) {
					lastRequestedUrl = uri.toString();
					return true;
				} else {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT)
						.show();
					lastRequestedUrl = uri.toString();
					return true;
				}
			}

			// Each known-scheme branch returns true even when no app could be started, so the
			// WebView never tries to load these URLs itself.
			if ("tel".equals(scheme)) {
				startIntentOrToast(
					Intent.ACTION_DIAL,
					IntentFactory.decorateUri(UrlUtils.toDialUri(uri), 5432),
					R.string.dialer_not_available);
				return true;
			}
			else if (!customSchemeHandling &&
				("sms".equals(scheme) || "smsto".equals(scheme))) {

				startIntentFromUri(IntentFactory.decorateUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				startIntentOrToast(Intent.ACTION_VIEW,
					IntentFactory.decorateUri(uri, 5418),
					R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				startIntentOrToast(Intent.ACTION_VIEW,
					IntentFactory.decorateUri(uri, 5418),
					R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				startIntentOrToast(Intent.ACTION_VIEW,
					IntentFactory.decorateUri(uri, 5432),
					R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				startIntentOrToast(Intent.ACTION_VIEW,
					IntentFactory.decorateUri(uri, 5383),
					R.string.no_app_found_to_open_url);
				return true;
			}
			else if (customSchemeHandling) {
				Uri externalUri = null;
				String externalUrl = null;

				try {

					if(UrlUtils.isLocalUri(uri)) {
						lastRequestedUrl = url;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();

					try {

						IntentHelper.openInBrowser(view.getContext(), externalUrl);

					} catch (ActivityNotFoundException ex) {

						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastRequestedUrl = externalUrl;
					return true;

				} catch (Exception ex) {

					if(UrlUtils.isLocalUri(uri)) {

						Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))),
							Toast.LENGTH_SHORT)
							.show();

						lastRequestedUrl = url;

					} else if(externalUri != null) {
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)),
							Toast.LENGTH_SHORT)
							.show();

						lastRequestedUrl = externalUrl;

					} else {
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT)
							.show();

						lastRequestedUrl = url;
					}

					return true;
				}
			}

			// This asset URL is always left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// about:blank replays the last request: if its scheme is one of those listed it is
			// dispatched again, e.g. after "tel:123"; otherwise, e.g. after an https page, that
			// URL is loaded into the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				boolean result = false;

				Uri lastRequestedUri = Uri.parse(lastRequestedUrl);

				if (lastRequestedUri != null) {
					String lastRequestedUriScheme = lastRequestedUri.getScheme();

					result = "mivorio".equals(lastRequestedUriScheme);
					result = result || "tel".equals(lastRequestedUriScheme);
					result = result || "mailto".equals(lastRequestedUriScheme);
					result = result || "geo".equals(lastRequestedUriScheme);
					result = result || "market".equals(lastRequestedUriScheme);
					result = result || "vnd.youtube".equals(lastRequestedUriScheme);
					result = result || "sms".equals(lastRequestedUriScheme);
					result = result || "smsto".equals(lastRequestedUriScheme);
				}

				if (result) {
					handleUrlScheme(view, lastRequestedUri);
				} else {
					view.loadUrl(lastRequestedUrl);
				}
				return true;
			}

			// Ordinary web URLs are recorded and returned as false so the WebView loads them
			// itself.
			lastRequestedUrl = url;
			return false;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history before falling back to the activity; webView is null
		// after a renderer loss.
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
		refreshMenuItem = menu.findItem(R.id.refresh);

		// The menu may be built after a load has started, so the progress view is restored here.
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Loading currentUrl rather than reloading fetches the failed page again after an
				// error has replaced it with about:blank; reload is used only before any page has
				// started.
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

		invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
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

 		// Loads the content ad into the same layout as onCreate.
 		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Invokes the named no-argument WebView method by reflection, if the runtime has it.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, here the no-argument onPause and onResume
				// passed in by the lifecycle callbacks; any failure leaves the call as a no-op.
				Method onPauseOrResume = WebView.class.getMethod(methodName);
				onPauseOrResume.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (InvocationTargetException ignored) {
			} catch (IllegalAccessException ignored) {
			}
		}
	}

}
