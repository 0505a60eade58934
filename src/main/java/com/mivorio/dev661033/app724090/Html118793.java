/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, restores a
 * saved WebView state, or loads a default URL from string resources, and sends links with special
 * schemes to other apps. onCreate configures the WebView and installs two nested clients:
 * WebChromeHandler answers storage-quota and geolocation prompts, and WebPageClient tracks page
 * state and routes navigation. The page client writes currentUrl and loading, and the options
 * menu's refresh item reads them. The lifecycle methods toggle resumed, and the page client's
 * connection-error dialog reads it. A geolocation prompt that needs a runtime permission stores
 * its callback and origin in fields until onRequestPermissionsResult answers it with request code
 * 1.
 */
package com.mivorio.dev661033.app724090;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html118793 extends MivorioActivity 
{
	/**
	 * Set to null when the renderer process dies, which is why the back key, the refresh item,
	 * saveState and callWebViewMethod all check it first.
	 */
	WebView webView;
	/**
	 * Last URL whose load started, except about:blank; the error handler compares failing URLs
	 * against it, and Retry and refresh reload it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; the connection-error dialog is shown only while this
	 * holds.
	 */
	private boolean resumed;
	/**
	 * -1 means no slot has been fetched yet; onCreate fills it from AdHelper.
	 */
	int  adSlotId = -1;
	private int pendingIndex = -1;
	/**
	 * While false, sms and smsto links go through launchSchemeIntent and the generic
	 * external-intent branch of handleUrl never runs.
	 */
	private boolean externalIntentsEnabled = false;
	MenuItem refreshItem;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be built after a load has already begun.
	 */
	private boolean loading = false;
	/**
	 * While false, WebView geolocation stays off and every geolocation prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * The pending geolocation answer is held here across the asynchronous permission request,
	 * together with geoOrigin.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Requested together, always with request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString( R.string.Html118793_activity_title );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	

	@SuppressLint("ResourceAsColor")
	@Override
	protected void setContentView() 
	{
		// The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
		// look up.
		this.setContentView(R.layout.webview_main);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched only while the field still holds its -1 default.
		if( adSlotId == -1 )
		{
			adSlotId = AdHelper.getAdSlotId(this);
		}

		this.setToolbarTitle(R.string.Html118793_activity_title);
				
		// The CookieSyncManager instance must exist before the getInstance() calls in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView)this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());
		if( geolocationEnabled )
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient( new WebPageClient() );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
		webView.getSettings().setLightTouchEnabled( true );
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's private data directory, built from the package
		// name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath( databasePath );
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance need API 21, so older devices skip
		// both.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies( webView, true );
		}

		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in zoom is enabled but the on-screen controls are hidden, so zooming is by pinch
		// only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app as ACTION_VIEW with the server's MIME type; if no
		// app claims that type, the URL opens in a browser instead.
		webView.setDownloadListener( new DownloadListener() {
			
			@Override
			public void onDownloadStart( final String url, String userAgent, String contentDisposition, String mimetype, long contentLength ) 
			{
				Intent i = new Intent( Intent.ACTION_VIEW );
				i.setDataAndType( Uri.parse(url), mimetype );
				try 
				{
					startActivity( i );
				}
				catch( ActivityNotFoundException ex )
				{
					IntentHelper.openInBrowser( webView.getContext(), url );
				}
		    }
		} );
		
		String action = "";
		Intent intent = this.getIntent();
		if( intent != null )
		{
			action = intent.getStringExtra( "com.mivorio.dev661033.app724090.NAVIGATION_PAGE" );
		}

		// Priority order: an explicit page from the intent, then saved WebView state, then the
		// default content URL.
		if( action != null && !action.equals("") )
		{
			String url = "file:///android_asset/Html118793" + action;
			webView.loadUrl(url);
		}
		else if( savedInstanceState != null )
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl( getString(R.string.Html118793_webview_content) );
		}

		AdLoader.loadAd( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.CONTENT );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if( webView != null )
		{
			// Stores the WebView's back/forward list so onCreate can restore it when no page extra
			// is given.
			webView.saveState( outState );
		}
	}
	
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// Code 1 is the code used by both requestPermissions calls in WebChromeHandler; any other
		// result goes to the base class.
		if( requestCode == 1 && geoCallback != null && geoOrigin != null )
		{
			// An empty results array, as from a cancelled request, starts allow at false;
			// otherwise any non-granted entry clears it, so [GRANTED, DENIED] denies.
			boolean allow = grantResults.length > 0;
			for( int i : grantResults )
			{
				if( i != PackageManager.PERMISSION_GRANTED )
				{
					allow = false;
					break;
				}
			}
			
			// The answer is not retained, so the page is asked again next time; clearing the
			// fields sends any later code-1 result to super.
			geoCallback.invoke( geoOrigin, allow, false );
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

	final class WebChromeHandler extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota( String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater )
		{
			// Grants twice the page's estimated size, so a 5 MB estimate yields a 10 MB quota.
			quotaUpdater.updateQuota( estimatedSize * 2 );
		}

		@Override
		public void onGeolocationPermissionsShowPrompt( final String origin, final GeolocationPermissions.Callback callback )
		{
			if( geolocationEnabled )
			{
				if( ContextCompat.checkSelfPermission( Html118793.this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission( Html118793.this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
				{
					// Both location permissions are already held, so the prompt is allowed at once
					// without asking the user.
					callback.invoke( origin, true, false );
				}
				else
				{
					geoCallback = callback;
					geoOrigin = origin;
					// The explanatory dialog appears only when the system reports a rationale
					// should be shown; otherwise the permissions are requested directly.
					boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale( Html118793.this, Manifest.permission.ACCESS_FINE_LOCATION ) || ActivityCompat.shouldShowRequestPermissionRationale( Html118793.this, Manifest.permission.ACCESS_COARSE_LOCATION );
					if( showRationale )
					{
						String message = getString( R.string.location_permission_request );
						DialogInterface.OnClickListener onButtonClicked = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The user's choice then arrives in
										// onRequestPermissionsResult, which answers the stored
										// callback.
										ActivityCompat.requestPermissions( Html118793.this, locationPermissions, 1 );
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									{
										geoCallback.invoke( geoOrigin, false, false );
										break;
									}
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								// Dismissing the dialog without a button denies the page's
								// request, like Cancel.
								geoCallback.invoke( geoOrigin, false, false );
							}
						};

						new AlertDialog.Builder( Html118793.this )
								.setMessage( message )
								.setPositiveButton( "OK", onButtonClicked )
								.setNegativeButton( "Cancel", onButtonClicked )
								.setOnCancelListener( onCancelListener )
								.create()
								.show();
					}
					else
					{
						ActivityCompat.requestPermissions( Html118793.this, locationPermissions, 1 );
					}
				}
			}
			else
			{
				callback.invoke( origin, false, false );
			}
		}
	}

	final class WebPageClient extends WebViewClient
	{
		/**
		 * Last URL routed by this client; the about:blank branch of handleUrl replays it.
		 */
		String lastUrl = "";
	
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Destroying and dropping the WebView and returning true tells the system the app
			// handled the crash, so the app process is not killed.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			
			// The renderer crashed.  Discard the reference to this WebView and continue
			return true;
		}

		private void showConnectionError( final WebView view, String url )
		{
			// Only a failure of the main page URL, matching currentUrl, blanks the view and offers
			// Retry; failures of other resources are ignored here.
			if( currentUrl != null && currentUrl.equals( url ) )
			{
				// Replaces the browser's error page; onPageFinished then clears history so Back
				// does not return to the blank page.
				view.loadUrl( "about:blank" );

				// Skips the dialog when the activity is paused or finishing, since it would have
				// no visible window to attach to.
				if( resumed && !isFinishing() )
				{
					AlertDialog.Builder dlg = new AlertDialog.Builder( Html118793.this );
					dlg.setTitle( "No Internet connection" );
					dlg.setMessage( "Please check your connection and try again." );
					dlg.setPositiveButton( "Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							if( currentUrl != null )
							{
								view.loadUrl( currentUrl );
							}
						}
					} );
					dlg.setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							dialog.dismiss();
						}
					} );
					dlg.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(final WebView view, String url, Bitmap favicon) 
		{
			// Keeping about:blank out of currentUrl leaves the failed page there for Retry and
			// refresh.
			if( !url.equals( "about:blank" ) )
			{
				currentUrl = url;
			}

			loading = true;
			// Swaps the refresh item to a progress view until onPageFinished restores it.
			refreshMenuItem();
		}

		@Override
		public void onLoadResource(WebView view, String url) 
		{
		}

		@Override
		public void onPageFinished(final WebView view, String url) 
		{
			loading = false;
			if( refreshItem != null )
			{
				MenuItemCompat.setActionView( refreshItem, null );
			}

			// Pushes cookies from memory to persistent storage after each page.
			CookieSyncManager.getInstance().sync();
			
			if( url.equals( "about:blank" ) )
			{
				view.clearHistory();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Older error callback; it and the request-based overload below both feed the same
			// handler.
			showConnectionError( view, failingUrl );
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			showConnectionError( view, request.getUrl().toString() );
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
		{
			return super.shouldInterceptRequest(view, url);
		}
	
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// A null or empty URL is consumed so the WebView loads nothing; lastUrl records it.
			if( url == null || url.equals("") )
			{
				lastUrl = url;
				return true;
			}
			return handleUrl( view, Uri.parse( url ) );
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Returns true once the activity starts; on any exception it shows the given message,
		 * unless the id is 0, and returns false. lastUrl is set first either way.
		 */
		private boolean launchIntent( String action, Uri uri, int errorStringId )
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity( intent );
				return true;
			}
			catch( Exception ex )
			{
				if( errorStringId != 0 )
				{
					Toast.makeText( getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchIntent, but IntentHelper builds the intent from the scheme and the failure
		 * message is fixed.
		 */
		private boolean launchSchemeIntent( Uri uri, String scheme )
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent( uri, scheme );
				startActivity( intent );
				return true;
			}
			catch( Exception ex )
			{
				Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the URL was handled here and the WebView must not load it, false to
		 * let the WebView load it. Branches are tested in order, so app links win over every
		 * scheme check.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			if( UrlUtils.isAppLink( uri ) )
			{
				if( !IntentHelper.openAppLink( Html118793.this, uri ) )
				{
					Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UrlUtils.getDisplayUrl( uri ) ), Toast.LENGTH_SHORT ).show();
				}
				lastUrl = uri.toString();
			}
			else if( "tel".equals( scheme ) )
			{
				// The tel link becomes a dial URI opened with ACTION_DIAL, which shows the dialer
				// without placing the call.
				uri = IntentFactory.decorateUri( UrlUtils.toDialUri( uri ), 5432 );
				launchIntent( Intent.ACTION_DIAL, uri, R.string.dialer_not_available );
			}
			else if( !externalIntentsEnabled && ("sms".equals( scheme ) || "smsto".equals( scheme )) )
			{
				uri = IntentFactory.decorateUri( uri, 5432 );
				launchSchemeIntent( uri, scheme );
			}
			else if( "mailto".equals( scheme ) )
			{
				uri = IntentFactory.decorateUri( uri, 5418 );
				launchIntent( Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured );
			}
			else if( "geo".equals( scheme ) )
			{
				uri = IntentFactory.decorateUri( uri, 5418 );
				launchIntent( Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location );
			}
			else if( "market".equals( scheme ) )
			{
				uri = IntentFactory.decorateUri( uri, 5432 );
				launchIntent( Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link );
			}
			else if( "vnd.youtube".equals( scheme ) )
			{
				uri = IntentFactory.decorateUri( uri, 5383 );
				launchIntent( Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url );
			}
			else if( externalIntentsEnabled )
			{
				Uri originalUri = uri;
				Uri intentUri = null;
				String urlToLoad = null;

				try
				{
					if( UrlUtils.isLocalUri(uri) )
					{
						lastUrl = urlString;
						return false;
					}

					intentUri = IntentFactory.toExternalUri(uri);
					urlToLoad = intentUri.toString();

					try
					{
						IntentHelper.openInBrowser(view.getContext(), urlToLoad);
					}
					catch( ActivityNotFoundException ex )
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlToLoad;
				}
				catch( Exception ex )
				{
					if (UrlUtils.isLocalUri(originalUri))
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(originalUri))),
								Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					else if (intentUri != null)
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = urlToLoad;
					}
					else
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(originalUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
				}
			}
			else if( "file:///android_asset/webkit/".equals( urlString ) )
			{
				return false;
			}
			else if( "about:blank".equalsIgnoreCase( urlString ) )
			{
				uri = Uri.parse(lastUrl);
				boolean isIntent = false;
				if( uri != null )
				{
					String lastScheme = uri.getScheme();
					isIntent = "mivorio".equals( lastScheme ) ||
							"tel".equals( lastScheme ) ||
							"mailto".equals( lastScheme ) ||
							"geo".equals( lastScheme ) ||
							"market".equals( lastScheme ) ||
							"vnd.youtube".equals( lastScheme ) ||
							"sms".equals( lastScheme ) ||
							"smsto".equals(lastScheme);
				}
				if( isIntent )
				{
					handleUrl(view, uri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
			}
			else
			{
				// Ordinary URLs are recorded and left to the WebView.
				lastUrl = urlString;
				return false;
			}
			
			// Each branch that reaches here handled the URL itself or started another app, so the
			// WebView must not load it.
			return true;
		}
	}
	
	protected final void refreshMenuItem()
	{
		// Does nothing until onCreateOptionsMenu has stored the item.
		if( refreshItem != null )
		{
			MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back walks the WebView history first and leaves the activity only when there is no
		// earlier page.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack() )
		{
			webView.goBack();
			return true;
		}
    	return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// This method is called when the activity is visible
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// This method is called when the activity is not visible anymore
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Kept so page callbacks can swap its action view; if loading started before the menu
		// existed, the progress view is applied now.
		refreshItem = menu.findItem( R.id.refresh );

		if( loading )
		{
			refreshMenuItem();
		}
		
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int itemId = item.getItemId();
		
	    switch(itemId)
	    {
			case R.id.refresh:
			{
				if( webView != null )
				{
				    // Loading currentUrl rather than calling reload() matters after an error, when
				    // the WebView shows about:blank and reload would only reload the blank page.
				    if( currentUrl != null )
				    {
				        webView.loadUrl( currentUrl );
				    }
				    else
				    {
				    	webView.reload();
				    }
				}
				break;
			}
			default:
			{
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		
		return result;
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it; a missing method or a
	 * failed call is ignored, and the method does nothing when webView is null.
	 */
	private void callWebViewMethod(String methodName){
	    if (webView!=null){
	        try{
	            Method method = WebView.class.getMethod(methodName);
	            method.invoke(webView);
	        }catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e){
	            // The WebView lifecycle method is not available; ignore
	        }
	    }
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears resumed so connection-error dialogs
		// stay hidden while paused.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Resumes the WebView and cookie syncing, and sets resumed so connection-error dialogs can
		// show again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the content-slot ad again into the same layout that onCreate used.
		super.onDelayedAdLoad();
		
		// Ad Content Slot
		AdLoader.loadAd( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.CONTENT );
	}
}
