/*
 * Hosts the mobile web app at URL_MOBILAPP in a full-screen WebView, keeping a progress dialog up
 * and the WebView hidden until a normally started page finishes. An OkHttp client shares cookies
 * with the WebView's CookieManager and sends the same user agent, so the native loadUrl and
 * postUrl requests carry the same session as the pages. After every finished page a script defines
 * window.skvmob on top of the skvmobNative interface. When javascriptInterfaceBroken is set,
 * onLoadResource injects a reduced variant instead, and its showPdf calls come back as jshandler:
 * URLs. Failed loads end in handleError's retry dialog, and a resume after more than
 * MAX_SLEEP_MILLISECONDS of pause clears cookies and reloads the start URL.
 */
package se.mimero.ef.mobil.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpHost;

/**
 * The activity owns the WebView, the OkHttp client, the current dialog and the pause timestamp;
 * its inner clients and runnable read and change these fields directly, so all of them share one
 * state.
 */
@SuppressLint("NewApi")
public class SkatteverketActivity extends Activity {
	public static final String LOG_TAG = "Skatteverket_9";

	/**
	 * Appended to the WebView user agent in onCreate, and therefore also sent by every native
	 * request, because loadUrl and postUrl reuse userAgentString.
	 */
	private static final int SKVMOB_VERSION = 9;
	/**
	 * Message shown in the indeterminate progress dialog created by showActivityIndicator.
	 */
	private static final String LADDNINGSMEDDELANDE = "Kontaktar Skatteverket";

	/**
	 * Built once in onCreate. Its cookie jar reads cookieManager, which is assigned later in
	 * onCreate; this works because the jar is only called when a request actually runs.
	 */
	private OkHttpClient okHttpClient;
	public WebView webView;
	/**
	 * Holds either the progress dialog or the latest error alert; hideActivityIndicator tells them
	 * apart by type and only dismisses the progress dialog.
	 */
	private Dialog dialog;
	/**
	 * True from showActivityIndicator until hideActivityIndicator; shouldOverrideUrlLoading reads
	 * it to decide whether to reroute a navigation through webView.loadUrl.
	 */
	public boolean activityIndicatorShown;
	/**
	 * Fixed in onCreate from the release string; it selects either addJavascriptInterface plus
	 * skvmobScript or the injected fallback in onLoadResource.
	 */
	private boolean javascriptInterfaceBroken;
	/**
	 * Lets onLoadResource inject the fallback script only once per page; onResume and each
	 * navigation in shouldOverrideUrlLoading set it back to false.
	 */
	private boolean gingerBreadStupidityHandled;
	/**
	 * Long.MAX_VALUE means no pause should count. currentTimeMillis minus MAX_VALUE is negative,
	 * so the check in onResume can never reach the reload branch.
	 */
	private long lastPauseTimestamp;
	private CookieManager cookieManager;

	private static final String PRODUCTION_URL_MOBILAPP = "https://www.skatteverket.se/ef/mobilapp"; // slutlig skarp-URL till Skatteverket
	private static final String TEST_URL_MOBILAPP = "https://test.example/ef/mobil_webapp/index.jsp"; // utvecklingswebbserver
	private static final String PPX_URL_MOBILAPP = "https://ppx.example/efwa106/mobil_webapp/index.jsp";
	
	/**
	 * PPX_TEST compares this with == ; that works here because both sides are compile-time
	 * constant strings, which Java interns.
	 */
	private static final String URL_MOBILAPP = PRODUCTION_URL_MOBILAPP;

	/**
	 * 10 * 60 * 1000 = 600000 ms; onResume reloads only when the pause lasted strictly longer than
	 * this.
	 */
	private static final int MAX_SLEEP_MILLISECONDS = 10 // minuter
			* 60 // sekunder i minuten
			* 1000; // millisekunder i sekunden
	/**
	 * The flags below are derived from TEST; with TEST false each of them is false or null.
	 */
	public static final boolean TEST = false;
	public static final boolean PPX_TEST = TEST && (URL_MOBILAPP == PPX_URL_MOBILAPP);
	public static final boolean FALLBACK_ON_WEBVIEW_RESOURCE_LOADING = false;
	public static final boolean TRY_LOCAL_ASSETS = TEST && false;
	public static final boolean EMULATOR_TEST = TEST && false;
	public static final Proxy TEST_WITH_PROXY = (TEST) ? null : null;
	private static final SSLSocketFactory SSL_SOCKET_FACTORY = (TEST) ? null : null;

	/**
	 * Private preferences file holding the last seen "versionCode" for checkAppVersionUpdated.
	 */
	private static final String APP_PREFS_FILE = "SkvPrefsFile";

	/**
	 * Set once in onCreate from the WebView's own user agent plus the version suffix; loadUrl and
	 * postUrl send it explicitly as User-Agent.
	 */
	private String userAgentString;
	/**
	 * Built and run in onCreate, then run again by onPageFinished. It stays null when
	 * javascriptInterfaceBroken is set, and onPageFinished checks that same flag before using it.
	 */
	private String skvmobScript;
	/**
	 * One instance serves all three paths: the skvmobNative bridge, the literal values baked into
	 * the fallback script, and the jshandler showPdf route.
	 */
	private SkatteverketJavascriptInterface skatteverketJavascriptInterface;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		// The steps below run in order: the HTTP client and cache first, then the progress dialog
		// and WebView settings, then the cookie reset, the JavaScript bridge, the version check,
		// and only after that the first page load.
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate");
		
		// On SDK levels below FROYO the HTTP keep-alive system property is switched off before any
		// connection is made.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}

		final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
		// Bridges OkHttp and the WebView cookie store, so cookies set by native responses become
		// visible to pages, and cookies set by pages go out with native requests.
		okHttpClientBuilder.cookieJar(new CookieJar() {
			@Override
			public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
				// Each cookie is stored under the full request URL in its Set-Cookie text form, as
				// produced by Cookie.toString.
				final String urlString = url.toString();
				for(Cookie cookie : cookies) {
					cookieManager.setCookie(urlString, cookie.toString());
				}
			}

			@Override
			public List<Cookie> loadForRequest(HttpUrl url) {
				final String urlString = url.toString();
				// CookieManager returns one header-style string such as "a=1; b=2". Splitting on
				// ';' gives "a=1" and " b=2", and each part is parsed against the request URL. A
				// null or empty string yields an empty list.
				final String cookiesString = cookieManager.getCookie(urlString);
				final List<Cookie> list;
				if(cookiesString == null || cookiesString.isEmpty()) {
					list = Collections.emptyList();
				} else {
					final String[] cookieHeaders = cookiesString.split(";");
					list = new ArrayList<Cookie>(cookieHeaders.length);
					for(String header : cookieHeaders) {
						list.add(Cookie.parse(url, header));
					}
				}
			    return list;
			}
		});
		// The proxy goes to OkHttp and, through setProxyHostField, also to the system properties
		// and the WebView internals, so both paths use it.
		if(TEST_WITH_PROXY != null) {
			okHttpClientBuilder.proxy(TEST_WITH_PROXY);
			setProxyHostField(TEST_WITH_PROXY);
		}
		if(SSL_SOCKET_FACTORY != null) {
			okHttpClientBuilder.sslSocketFactory(SSL_SOCKET_FACTORY);
		}
		okHttpClient = okHttpClientBuilder.build();
		
		// HttpResponseCache is looked up by reflection. Where the class or method is missing, the
		// exception is swallowed and requests run without a 10 MiB cache under cacheDir/http.
		try {
			File httpCacheDir = new File(getCacheDir(), "http");
			long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
			Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
		}

		setContentView(R.layout.main);
		// The dialog is shown before the WebView is configured. The WebView is then made
		// invisible, and only hideActivityIndicator makes it visible again.
		showActivityIndicator();

		webView = findViewById(R.id.webview);
		// The custom clients handle navigation routing, errors, script injection and console
		// logging; without them the WebView would use its default behaviour for all of these.
		webView.setWebViewClient(new SkatteverketWebViewClient());
		webView.setWebChromeClient(new SkatteverketWebChromeClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
		// append to user agent string
		userAgentString = webSettings.getUserAgentString() + " (SKVMob Version " + SKVMOB_VERSION + ")";
		webSettings.setUserAgentString(userAgentString);
		
		// Form data and history are cleared so that every start begins with nothing left from an
		// earlier session.
		webView.clearFormData();
		webView.clearHistory();
		webView.setVisibility(View.INVISIBLE);

		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		// Removing all cookies on every create means each launch starts without a server session;
		// onResume does the same after a long pause.
		cookieManager.removeAllCookie();

		// Any release string beginning with "2.3" counts as having a broken interface, and the
		// fallback path in onLoadResource is used instead.
		if(Build.VERSION.RELEASE.startsWith("2.3")) {
			javascriptInterfaceBroken = true;
		} else {
			javascriptInterfaceBroken = false;
		}

		// Created even when the interface is broken, because the fallback script takes its
		// canOpenBankID and canShowPdf values from it, and jshandler showPdf calls it directly.
		skatteverketJavascriptInterface = new SkatteverketJavascriptInterface(this);
		if (!javascriptInterfaceBroken) {
			// Registered as "skvmobNative", the name that skvmobScript wraps.
			webView.addJavascriptInterface(skatteverketJavascriptInterface, "skvmobNative");

			// Exposes the native interface as window.skvmob, with Promise based get and post; each finished page gets it again
			skvmobScript = "javascript: window.skvmob = {"
				+ "\t\t\t\t\t\t\t\t\tcanOpenBankID: function() { return window.skvmobNative.canOpenBankID(); },"
				+ "\t\t\t\t\t\t\t\t\tcanShowPdf: function() { return window.skvmobNative.canShowPdf(); },"
				+ "\t\t\t\t\t\t\t\t\tshowPdf: function(title, urlString) { return window.skvmobNative.showPdf(title, urlString); },"
				+ "\t\t\t\t\t\t\t\t\tget: function(url, data, requestConfigurator) {"
				+ "                                      return new Promise("
				+ "                                          function(resolve, reject) {"
				+ "                                              var slumpNamnResolve = 's' + Math.floor(Math.random()*1000000);"
				+ "                                              var slumpNamnReject = 's' + Math.floor(Math.random()*1000000);"
				+ "                                              window.skvmob[slumpNamnResolve] = function() {"
				+ "                                                  console.log('Resolve: ' + slumpNamnResolve);"
				+ "                                                  delete window.skvmob[slumpNamnResolve]; "
				+ "                                                  delete window.skvmob[slumpNamnReject]; "
				+ "                                                  resolve.apply(null, arguments)"
				+ "                                              };"
				+ "                                              window.skvmob[slumpNamnReject] = function() {"
				+ "                                                  console.log('Reject: ' + slumpNamnReject);"
				+ "                                                  delete window.skvmob[slumpNamnResolve]; "
				+ "                                                  delete window.skvmob[slumpNamnReject]; "
				+ "                                                  reject.apply(null, arguments)"
				+ "                                              };"
				+ "                                              if(data) {"
				+ "                                                  var firstKey = true;"
				+ "                                                  for(var key in data) {"
				+ "                                                      if(firstKey) {"
				+ "                                                          firstKey = false;"
				+ "                                                          url += '?';"
				+ "                                                      }"
				+ "                                                      else {"
				+ "                                                          url += '&';"
				+ "                                                      }"
				+ "                                                      url += key;"
				+ "                                                      url += '=';"
				+ "                                                      url += encodeURIComponent(data[key]);"
				+ "                                                  }"
				+ "                                              }"
				+ "                                              var acceptHeaderValue = null;"
				+ "                                              if(requestConfigurator) {"
				+ "                                                  requestConfigurator({setRequestHeader:function(header,value){"
				+ "                                                      if(\'Accept\' == header) {"
				+ "                                                          acceptHeaderValue = value;"
				+ "                                                      }"
				+ "                                                  }});"
				+ "                                              }"
				+ "                                              window.skvmobNative.doGet(url, acceptHeaderValue, slumpNamnResolve, slumpNamnReject, window.location.href);"
				+ "                                          }"
				+ "                                      );"
				+ "                                  },"
				+ "\t\t\t\t\t\t\t\tpost: function(url, data, requestConfigurator) {"
				+ "                                      return new Promise("
				+ "                                          function(resolve, reject) {"
				+ "                                              var slumpNamnResolve = 's' + Math.floor(Math.random()*1000000);"
				+ "                                              var slumpNamnReject = 's' + Math.floor(Math.random()*1000000);"
				+ "                                              window.skvmob[slumpNamnResolve] = function() {"
				+ "                                                  delete window.skvmob[slumpNamnResolve]; "
				+ "                                                  delete window.skvmob[slumpNamnReject]; "
				+ "                                                  resolve.apply(null, arguments)"
				+ "                                              };"
				+ "                                              window.skvmob[slumpNamnReject] = function() {"
				+ "                                                  delete window.skvmob[slumpNamnResolve]; "
				+ "                                                  delete window.skvmob[slumpNamnReject]; "
				+ "                                                  reject.apply(null, arguments)"
				+ "                                              };"
				+ "                                              var stringData;"
				+ "                                              if(data) {"
				+ "                                                  var firstKey = true;"
				+ "                                                  for(var key in data) {"
				+ "                                                      if(firstKey) {"
				+ "                                                          stringData = '';"
				+ "                                                          firstKey = false;"
				+ "                                                      }"
				+ "                                                      else {"
				+ "                                                          stringData += '&';"
				+ "                                                      }"
				+ "                                                      stringData += key;"
				+ "                                                      stringData += '=';"
				+ "                                                      stringData += encodeURIComponent(data[key]);"
				+ "                                                  }"
				+ "                                              }"
				+ "                                              else {"
				+ "                                                  stringData = null;"
				+ "                                              }"
				+ "                                              var acceptHeaderValue = null;"
				+ "                                              if(requestConfigurator) {"
				+ "                                                  requestConfigurator({setRequestHeader:function(header,value){"
				+ "                                                      if(\'Accept\' == header) {"
				+ "                                                          acceptHeaderValue = value;"
				+ "                                                      }"
				+ "                                                  }});"
				+ "                                              }"
				+ "                                              window.skvmobNative.doPost(url, stringData, acceptHeaderValue, slumpNamnResolve, slumpNamnReject, window.location.href);"
				+ "                                          }"
				+ "                                      );"
				+ "                                  }}";
			// In the script, get and post each store two one-shot callbacks named 's' plus a
			// random number on window.skvmob and pass their names to doGet or doPost. For data
			// {a:1, b:'x y'} and url '/q', get requests '/q?a=1&b=x%20y', while post sends the
			// body 'a=1&b=x%20y' (null when data is falsy). Only an 'Accept' header set through
			// requestConfigurator is passed on; all other headers are dropped.
			webView.loadUrl(skvmobScript);
		}
	
		// Runs before the first page load, so any cache cleanup happens before the app's resources
		// are fetched.
		checkAppVersionUpdated();
		
		// Set to MAX_VALUE so that the onResume which follows this onCreate does not trigger a
		// second reload.
		lastPauseTimestamp = Long.MAX_VALUE;
		
		webView.loadUrl(URL_MOBILAPP);
	}
	
	/**
	 * Shows a non-cancelable indeterminate dialog and records it in dialog, so that
	 * hideActivityIndicator can later find and dismiss it.
	 */
	public void showActivityIndicator() {
		dialog = ProgressDialog.show(SkatteverketActivity.this, "", LADDNINGSMEDDELANDE, true);
		activityIndicatorShown = true;
	}
	
	/**
	 * This is the only place that makes the WebView visible. If dialog holds an error alert or
	 * null, nothing changes, so an error message stays on screen.
	 */
	public void hideActivityIndicator() {
		if (dialog instanceof ProgressDialog) {
			webView.setVisibility(View.VISIBLE);
			dialog.dismiss();
			dialog = null;
			activityIndicatorShown = false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the flag lets onLoadResource inject the fallback script again after the
		// activity comes back.
		gingerBreadStupidityHandled = false;
		SkatteverketSingleFileStore.getInstance(this).clean();
		// Example: paused at t and resumed at t + 600001 ms, so 600000 < 600001; cookies are
		// cleared and the start URL reloads behind a fresh indicator. A resume at exactly t +
		// 600000 does not reload.
		if(MAX_SLEEP_MILLISECONDS < System.currentTimeMillis() - lastPauseTimestamp) {
			cookieManager.removeAllCookie();
			showActivityIndicator();
			// Reset again so a quick later resume without a new pause cannot trigger another
			// reload.
			lastPauseTimestamp = Long.MAX_VALUE;
			webView.loadUrl(URL_MOBILAPP);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SkatteverketSingleFileStore.getInstance(this).clean();
	}
	
	@Override
	protected void onPause() {
		// Recorded on every pause; onResume measures the gap from this value.
		lastPauseTimestamp = System.currentTimeMillis();
		super.onPause();
		// Hiding the indicator here also makes the WebView visible, so the page is shown when the
		// user comes back.
		hideActivityIndicator();
	}
	
	/**
	 * Posted through runOnUiThread by loadUrl and postUrl, because those methods block on the
	 * network off the main thread, while handleError works with views and dialogs. Code -1 never
	 * equals SSL_INVALID, so this always leads to the network-problem dialog.
	 */
	private class HandleErrorRunnable implements Runnable {
		private final String urlString;
		
		public HandleErrorRunnable(String urlString) {
			this.urlString = urlString;
		}
		
		@Override
		public void run() {
			handleError("Kunde inte ladda " + urlString, -1);
		}
	}
	
	protected void handleError(String description, int code) {
		// The page is hidden and the current dialog dismissed; dialog is then replaced by the
		// alert built below.
		webView.setVisibility(View.INVISIBLE);
		if (dialog != null) {
			dialog.dismiss();
		}
		
		AlertDialog.Builder dialogBuilder;
		// The certificate dialog is chosen only when the code equals SslError.SSL_INVALID and the
		// description contains both the issuer and the organisation text. onReceivedSslError
		// passes error.toString() as the description, so this text comes from the SslError. Every
		// other case gets the generic dialog.
		if(code == SslError.SSL_INVALID && description.contains("Symantec Class 3 Secure Server CA - G4") && description.contains("O=Skatteverket")) {
			dialogBuilder = new AlertDialog.Builder(this)
				.setTitle("Certifikatproblem")
				.setMessage("Du beh\u00f6ver uppdatera din enhet f\u00f6r att kunna n\u00e5 Skatteverket.\nKlicka p\u00e5 knappen nedan f\u00f6r att \u00f6ppna Play Store och f\u00f6lj sedan anvisningarna f\u00f6r att uppdatera WebView p\u00e5 din enhet.")
				.setCancelable(false)
				.setPositiveButton("\u00d6ppna Play Store", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The indicator comes back and the pause timestamp is neutralised before
						// leaving for the store page of the WebView package, so returning does not
						// count as a long pause.
						showActivityIndicator();
						lastPauseTimestamp = Long.MAX_VALUE;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("market://details?id=com.google.android.webview"));
						startActivity(i);
					}
				});
		} else {
			dialogBuilder = new AlertDialog.Builder(this)
				.setTitle("N\u00e4tproblem")
				.setMessage("Kunde inte n\u00e5 Skatteverket\n" + description + "\nFelkod: " + code + "\nSe \u00f6ver dina n\u00e4tverksinst\u00e4llningar och f\u00f6rs\u00f6k igen.")
				.setCancelable(false)
				.setPositiveButton("Prova igen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Retry starts a fresh load of the start URL, not of the page that failed.
						showActivityIndicator();
						lastPauseTimestamp = Long.MAX_VALUE;
						webView.loadUrl(URL_MOBILAPP);
					}
				});
		}
		// A failing show is swallowed so the error path itself never throws; in that case dialog
		// keeps the previously dismissed dialog.
		try {
			dialog = dialogBuilder.show();
		}
		catch(Exception e) {
			// lets keep it going...
		}
	}
	
	/**
	 * Compares the manifest versionCode with the stored one (default 0). Stored 0 on a fresh
	 * install, or stored 8 with manifest 9, saves the new code and clears the cache. Stored 9 with
	 * manifest 9, or stored 10 with manifest 9, leaves the cache alone.
	 */
	private void checkAppVersionUpdated() {
		final int manifestVersionCode;
		try {
			manifestVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			Log.i(LOG_TAG, "Manifest versionCode: " + manifestVersionCode);
		} catch(PackageManager.NameNotFoundException e) {
			Log.w(LOG_TAG, "Failed to get versionCode from manifest.xml, nothing to compare...");
			return;
		}
		
		SharedPreferences settings = getSharedPreferences(APP_PREFS_FILE, Context.MODE_PRIVATE);
		int storedVersionCode = settings.getInt("versionCode", 0);
		Log.i(LOG_TAG, "Stored versionCode: " + storedVersionCode);
		
		// a new or updated installation clears the cache
		if(storedVersionCode != 0 && manifestVersionCode <= storedVersionCode) {
			Log.i(LOG_TAG, "Cache untouched, manifest versionCode == stored versionCode");
		} else {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("versionCode", manifestVersionCode);
			// commit writes synchronously, so the new code is stored before the cache is deleted.
			editor.commit();
			Log.i(LOG_TAG, "versionCode = " + manifestVersionCode + " saved in " + APP_PREFS_FILE);
			cleanAppCache();
		}
	}
	
	/**
	 * Deletes the whole cache directory tree, the directory included. Any exception is logged and
	 * ignored, so startup continues. The log line is written whether or not deleteDir succeeded.
	 */
	private void cleanAppCache() {
		try {
			File cache = getCacheDir();
			if(cache != null && cache.isDirectory()) {
				deleteDir(cache);
				Log.i(LOG_TAG, "*** File " + cache.getPath() + " DELETED ***");
			}
		} catch(Exception e) {
			Log.e(LOG_TAG, "Exception caught in SkatteverketActivity::cleanAppCache() - ignoring...", e);
		}
	}
	
	/**
	 * Deletes depth-first: for dir/a/b.txt it removes b.txt, then a, then dir. At the first child
	 * that fails it stops and returns false, leaving the rest in place. A plain file is deleted
	 * directly.
	 */
	private static boolean deleteDir(File dir) {
		if(dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for(int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if(!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the back key is acted on; repeats while held go to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Goes back through the page's own history.back, so the web app can handle it, only
			// when there is history and the URL has no trailing '#'. Otherwise the activity
			// closes. In both cases the key is consumed.
			if(webView.canGoBack() && !webView.getUrl().endsWith("index.jsp#") && !webView.getUrl().endsWith("#")) {
				webView.loadUrl("javascript:window.history.back()");
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Plain holder for a successful native fetch. inputStream is the still-open response body, and
	 * whoever receives it must read and close it; shouldInterceptRequest hands it to the WebView.
	 */
	protected static class EfWebResourceResponse {
		public final String mimeType;
		public final String encoding;
		public final String pragmaHeaderValue;
		public final InputStream inputStream;
		
		public EfWebResourceResponse(final String mimeType, final String encoding, final String pragmaHeaderValue, final InputStream inputStream) {
			this.mimeType = mimeType;
			this.encoding = encoding;
			this.pragmaHeaderValue = pragmaHeaderValue;
			this.inputStream = inputStream;
		}
	}

	/**
	 * Loads the resource, waiting a second and trying again on failure until the retries are exhausted.
	 * 
	 * @param urlString the URL to load
	 * @param interationsLeft the number of retries left
	 * @return the response, or null on failure
	 */
	public EfWebResourceResponse loadUrl(final String urlString, final int interationsLeft) {
		// Uses no Accept header and retries on every non-200 status except 404.
		return loadUrl(urlString, interationsLeft, null, true);
	}
	
	/**
	 * Blocks the calling thread. interationsLeft counts retries: 3 allows up to 4 attempts, with a
	 * 1 s sleep before each retry. The result is null after a 404, after a non-retried status, or
	 * when retries run out; only the last case posts the error dialog.
	 */
	public EfWebResourceResponse loadUrl(final String urlString, final int interationsLeft, final String acceptHeaderValue, final boolean retryOnNonSuccessfulHttpStatus) {
		final Response response;
		try {
			// MalformedURLException is an IOException, so a bad URL string is also retried and
			// finally reported through the error dialog.
			URL url = new URL(urlString);
			final Request.Builder requestBuilder = new Request.Builder().url(url).addHeader("User-Agent", userAgentString);
			if(acceptHeaderValue != null) {
				requestBuilder.addHeader("Accept", acceptHeaderValue);
			}
			response = okHttpClient.newCall(requestBuilder.build()).execute();
		}
		// Catches both java.net.SocketException and java.net.UnknownHostException
		catch (IOException exception) {
			// Connection-level failures recurse with one retry fewer. An interrupted sleep is
			// ignored and the retry happens at once.
			if(0 < interationsLeft) {
				try {
					Thread.sleep(1000L);
				} catch(InterruptedException interruptedException) {
				}
				return loadUrl(urlString, interationsLeft - 1, acceptHeaderValue, retryOnNonSuccessfulHttpStatus);
			} else {
				Log.e(LOG_TAG, "Error(1) when loading " + urlString, exception);
				runOnUiThread(new HandleErrorRunnable(urlString));
				return null;
			}
		}

		EfWebResourceResponse returnValue;
		try {
			// keeps the IOException handler below valid for the compiler
			if(false) {
				throw new IOException();
			}
			final int responseCode = response.code();
			// Any status other than 200 closes the response first, so that its connection is
			// released before a retry.
			if(responseCode != 200) {
				response.close();
				// A 404, or any status when retryOnNonSuccessfulHttpStatus is false, returns null
				// with only a warning and no dialog. Example: 503 with interationsLeft 0 logs an
				// error and posts HandleErrorRunnable.
				if(404 != responseCode && retryOnNonSuccessfulHttpStatus) {
					if(0 < interationsLeft) {
						try {
							Thread.sleep(1000L);
						} catch(InterruptedException e) {
						}
						returnValue = loadUrl(urlString, interationsLeft - 1, acceptHeaderValue, retryOnNonSuccessfulHttpStatus);
					} else {
						Log.e(LOG_TAG, "got status " + responseCode + " when requesting \"" + urlString + '"');
						runOnUiThread(new HandleErrorRunnable(urlString));
						returnValue = null;
					}
				} else {
					Log.w(LOG_TAG, "got status " + responseCode + " when requesting \"" + urlString + '"');
					returnValue = null;
				}
			} else {
				// The body stream is returned open, so the response is not closed on this path.
				InputStream inputStream = response.body().byteStream();
				String contentTypeHeader = response.header("Content-Type");
				String mimeType;
				String encoding;
				if(contentTypeHeader == null) {
					mimeType = null;
					encoding = null;
				} else {
					// Parsing examples: "text/html" gives mime text/html with ISO-8859-1;
					// "image/png" gives UTF-8; "text/css; charset=utf-8" gives text/css and
					// "utf-8"; "text/css; q=1" gives encoding null; "text/plain,x" splits at the
					// comma. The charset value runs to the next ';' or the end and is not trimmed.
					int indexOfSemiColonOrComma = contentTypeHeader.indexOf(';');
					if(indexOfSemiColonOrComma == -1) {
						indexOfSemiColonOrComma = contentTypeHeader.indexOf(',');
					}
					if(indexOfSemiColonOrComma == -1) {
						mimeType = contentTypeHeader;
						if("text/html".equals(mimeType)) {
							encoding = "ISO-8859-1";
						} else {
							encoding = "UTF-8";
						}
					} else {
						mimeType = contentTypeHeader.substring(0, indexOfSemiColonOrComma);
						int indexOfCharset = contentTypeHeader.indexOf("charset=", indexOfSemiColonOrComma);
						if(indexOfCharset == -1) {
							encoding = null;
						} else {
							int secondIndexOfSemiColon = contentTypeHeader.indexOf(';', indexOfCharset);
							if(secondIndexOfSemiColon == -1) {
								encoding = contentTypeHeader.substring(indexOfCharset + "charset=".length());
							} else {
								encoding = contentTypeHeader.substring(indexOfCharset + "charset=".length(), secondIndexOfSemiColon);
							}
						}
					}
				}
				final String pragmaHeaderValue = response.header("Pragma");
				returnValue = new EfWebResourceResponse(mimeType, encoding, pragmaHeaderValue,
						inputStream);
			}
		} catch (IOException exception) {
			// Any remaining body is drained in 1 KiB chunks, then the same retry-or-report rule as
			// for connection failures applies.
			final ResponseBody responseBody = response.body();
			final InputStream errorStream = (responseBody == null) ? null : responseBody.byteStream();
			if (errorStream != null) {
				final byte[] buffer = new byte[1024];
				try {
					while (errorStream.read(buffer) != -1) {
					}
				} catch (IOException readException) {
					Log.e(LOG_TAG, "Error(2) when loading " + urlString, readException);
				}
			}
			if(0 < interationsLeft) {
				try {
					Thread.sleep(1000L);
				} catch(InterruptedException e) {
				}
				returnValue = loadUrl(urlString, interationsLeft - 1, acceptHeaderValue, retryOnNonSuccessfulHttpStatus);
			} else {
				Log.e(LOG_TAG, "Error(3) when loading " + urlString, exception);
				runOnUiThread(new HandleErrorRunnable(urlString));
				returnValue = null;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Works like loadUrl, but adds a form-encoded Content-Type header and an optional POST body.
	 * Every retry sends the body again, so the server may receive the same POST several times.
	 */
	public EfWebResourceResponse postUrl(final String urlString, final int interationsLeft, final String data, final String acceptHeaderValue, final boolean retryOnNonSuccessfulHttpStatus) {
		final Response response;
		try {
			URL url = new URL(urlString);
			final Request.Builder requestBuilder = new Request.Builder().url(url).addHeader("User-Agent", userAgentString).addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if(acceptHeaderValue != null) {
				requestBuilder.addHeader("Accept", acceptHeaderValue);
			}
			if(data != null) {
				// When data is null no body is attached, so the builder keeps OkHttp's default GET
				// while still carrying the form Content-Type header.
				requestBuilder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data));
			}
			response = okHttpClient.newCall(requestBuilder.build()).execute();
		}
		// Catches both java.net.SocketException and java.net.UnknownHostException
		catch (IOException exception) {
			// Same retry rule as in loadUrl: 1 s sleep, then recursion with one retry fewer; when
			// none are left, log and post the error dialog.
			if(0 < interationsLeft) {
				try {
					Thread.sleep(1000L);
				} catch(InterruptedException interruptedException) {
				}
				return postUrl(urlString, interationsLeft - 1, data, acceptHeaderValue, retryOnNonSuccessfulHttpStatus);
			} else {
				Log.e(LOG_TAG, "Error(1) when loading " + urlString, exception);
				runOnUiThread(new HandleErrorRunnable(urlString));
				return null;
			}
		}

		EfWebResourceResponse returnValue;
		try {
			// keeps the IOException handler below valid for the compiler
			if(false) {
				throw new IOException();
			}
			final int responseCode = response.code();
			// Status handling matches loadUrl: 404 and non-retried statuses return null quietly,
			// other statuses retry until interationsLeft reaches 0.
			if(responseCode != 200) {
				response.close();
				if(404 != responseCode && retryOnNonSuccessfulHttpStatus) {
					if(0 < interationsLeft) {
						try {
							Thread.sleep(1000L);
						} catch(InterruptedException e) {
						}
						returnValue = postUrl(urlString, interationsLeft - 1, data, acceptHeaderValue, retryOnNonSuccessfulHttpStatus);
					} else {
						Log.e(LOG_TAG, "got status " + responseCode + " when requesting \"" + urlString + '"');
						runOnUiThread(new HandleErrorRunnable(urlString));
						returnValue = null;
					}
				} else {
					Log.w(LOG_TAG, "got status " + responseCode + " when requesting \"" + urlString + '"');
					returnValue = null;
				}
			} else {
				// Content-Type is split into mime type and charset exactly as in loadUrl, and the
				// open body stream is passed on to the caller.
				InputStream inputStream = response.body().byteStream();
				String contentTypeHeader = response.header("Content-Type");
				String mimeType;
				String encoding;
				if(contentTypeHeader == null) {
					mimeType = null;
					encoding = null;
				} else {
					int indexOfSemiColonOrComma = contentTypeHeader.indexOf(';');
					if(indexOfSemiColonOrComma == -1) {
						indexOfSemiColonOrComma = contentTypeHeader.indexOf(',');
					}
					if(indexOfSemiColonOrComma == -1) {
						mimeType = contentTypeHeader;
						if("text/html".equals(mimeType)) {
							encoding = "ISO-8859-1";
						} else {
							encoding = "UTF-8";
						}
					} else {
						mimeType = contentTypeHeader.substring(0, indexOfSemiColonOrComma);
						int indexOfCharset = contentTypeHeader.indexOf("charset=", indexOfSemiColonOrComma);
						if(indexOfCharset == -1) {
							encoding = null;
						} else {
							int secondIndexOfSemiColon = contentTypeHeader.indexOf(';', indexOfCharset);
							if(secondIndexOfSemiColon == -1) {
								encoding = contentTypeHeader.substring(indexOfCharset + "charset=".length());
							} else {
								encoding = contentTypeHeader.substring(indexOfCharset + "charset=".length(), secondIndexOfSemiColon);
							}
						}
					}
				}
				final String pragmaHeaderValue = response.header("Pragma");
				returnValue = new EfWebResourceResponse(mimeType, encoding, pragmaHeaderValue,
						inputStream);
			}
		} catch (IOException exception) {
			// Drains what is left of the body before retrying or reporting, as in loadUrl.
			final ResponseBody responseBody = response.body();
			final InputStream errorStream = (responseBody == null) ? null : responseBody.byteStream();
			if (errorStream != null) {
				final byte[] buffer = new byte[1024];
				try {
					while (errorStream.read(buffer) != -1) {
					}
				} catch (IOException readException) {
					Log.e(LOG_TAG, "Error(2) when loading " + urlString, readException);
				}
			}
			if(0 < interationsLeft) {
				try {
					Thread.sleep(1000L);
				} catch(InterruptedException e) {
				}
				returnValue = postUrl(urlString, interationsLeft - 1, data, acceptHeaderValue, retryOnNonSuccessfulHttpStatus);
			} else {
				Log.e(LOG_TAG, "Error(3) when loading " + urlString, exception);
				runOnUiThread(new HandleErrorRunnable(urlString));
				returnValue = null;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Writes the proxy into the JVM http and https proxy properties, then into internal WebView
	 * networking by reflection: below ICE_CREAM_SANDWICH through mProxyHost of the request queue
	 * held by android.webkit.Network, otherwise through WebViewCore.sendStaticMessage with a
	 * ProxyProperties object. It returns false when one of the internal objects cannot be looked
	 * up.
	 */
	@SuppressLint("NewApi")
	private boolean setProxyHostField(Proxy proxyServer) {
		boolean success = false;
		
		// Expects the proxy address to be an InetSocketAddress; host and port are taken from it
		// for every setting below.
		final InetSocketAddress proxyAddress = (InetSocketAddress)proxyServer.address();
		System.setProperty("http.proxyHost", proxyAddress.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(proxyAddress.getPort()));
		System.setProperty("https.proxyHost", proxyAddress.getHostName());
		System.setProperty("https.proxyPort", String.valueOf(proxyAddress.getPort()));
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.i(LOG_TAG, "Setting proxy for Build.VERSION.SDK_INT < 14");
			Class<?> networkClass;
			Object network;
			try {
				final String networkClassName = "android.webkit.Network";
				networkClass = Class.forName(networkClassName);
				Method getInstanceMethod = networkClass.getMethod("getInstance", new Class[] {
						Context.class
				});

				network = getInstanceMethod.invoke(null, new Object[] {
					this
				});
			} catch (Exception ex) {
				Log.e(SkatteverketActivity.class.getName(), "error getting network, " + ex.getMessage());
				return false;
			}
			if (network == null) {
				Log.e(SkatteverketActivity.class.getName(), "error getting network : null");
				return false;
			}

			Object requestQueueObject;
			try {
				Field requestQueueField = networkClass.getDeclaredField("mRequestQueue");
				requestQueueObject = getFieldValueSafely(requestQueueField, network);
			} catch (Exception ex) {
				Log.e(SkatteverketActivity.class.getName(), "error getting field value, " + ex.getMessage());
				return false;
			}
			if (requestQueueObject == null) {
				Log.e(SkatteverketActivity.class.getName(), "Request queue is null");
				return false;
			}

			Field proxyHostField;
			try {
				Class<?> requestQueueClass = Class.forName("android.net.http.RequestQueue");
				proxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
			} catch (Exception ex) {
				Log.e(SkatteverketActivity.class.getName(), "error getting proxy host field, " + ex.getMessage());
				return false;
			}

			// The previous accessibility is restored in finally, whether or not the set succeeded.
			boolean oldAccessibleValue = proxyHostField.isAccessible();
			try {
				proxyHostField.setAccessible(true);
				proxyHostField.set(requestQueueObject, new HttpHost(proxyAddress.getHostName(), proxyAddress.getPort()));
			} catch (Exception ex) {
				Log.e(SkatteverketActivity.class.getName(), "error setting proxy host, " + ex.getMessage());
			} finally {
				proxyHostField.setAccessible(oldAccessibleValue);
			}
			
			success = true;
			Log.i(LOG_TAG, "Setting proxy for Build.VERSION.SDK_INT < 14, successful");
		}
		else { // Ice Cream Sandwich and later
			Log.i(LOG_TAG, "Setting proxy for Build.VERSION.SDK_INT >= 14");
			success = false;
			Class<?> webViewCoreClass = null;
			Class<?> proxyPropertiesClass = null;
			try{
				webViewCoreClass = Class.forName("android.webkit.WebViewCore"); 
				proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
				if(webViewCoreClass != null && proxyPropertiesClass != null){
					Method sendStaticMessageMethod = webViewCoreClass.getDeclaredMethod("sendStaticMessage", new Class[]{Integer.TYPE, Object.class});
					Constructor<?> proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(new Class[]{String.class, Integer.TYPE, String.class});
					sendStaticMessageMethod.setAccessible(true);
					proxyPropertiesConstructor.setAccessible(true);
					// The ProxyProperties constructor takes host, port and an exclusion list,
					// which is passed as null here.
					Object properties = proxyPropertiesConstructor.newInstance(new Object[]{proxyAddress.getHostName(), proxyAddress.getPort(), null});
					sendStaticMessageMethod.invoke(null, new Object[]{193, properties});
					success = true;
					Log.i(LOG_TAG, "Setting proxy for Build.VERSION.SDK_INT >= 14, successful");
				} else {
					Log.e(SkatteverketActivity.class.getName(), "error setting proxy for ICS");
				}
			} catch(Exception e){
				Log.e(SkatteverketActivity.class.getName(), "error setting proxy for ICS, "+e.getMessage());
			}
		}
		
		return success;
	}
	
	/**
	 * Makes the field accessible only for the read, then restores the earlier flag.
	 */
	private Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException, IllegalAccessException {
		boolean oldAccessibleValue = field.isAccessible();
		field.setAccessible(true);
		Object result = field.get(classInstance);
		field.setAccessible(oldAccessibleValue);
		return result;
	}
		
	/**
	 * Collects asset file paths recursively. An entry with no children counts as a file only if it
	 * can be opened, so empty directories are left out. Paths are joined with '/', and an empty
	 * root adds no prefix: root "" with www/index.html yields "www/index.html".
	 */
	private void addAssetFiles(final AssetManager assetManager, String path, List<String> list) throws IOException {
		final String[] assets = assetManager.list(path);
		if(assets.length == 0) {
			try {
				assetManager.open(path).close();
				list.add(path);
			} catch(IOException ignore) {
			}
		} else {
			for(final String asset : assets) {
				addAssetFiles(assetManager, path + (path.isEmpty() ? "" : '/') + asset, list);
			}
		}
	}

	/**
	 * Returns a fresh list of every asset file path below root, in the order AssetManager lists
	 * them.
	 */
	private List<String> getAssetFiles(String root) throws IOException {
		List<String> returnValue = new ArrayList<String>();
		addAssetFiles(getAssets(), root, returnValue);
		return returnValue;
	}
	
	private class SkatteverketWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Messages are formatted as "console (source:line): text" and logged at the level that
			// matches the console level; unknown levels go to info.
			String message = "console (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "): " + consoleMessage.message();
			switch(consoleMessage.messageLevel()) {
				case DEBUG:
					Log.d(LOG_TAG, message);
					break;
				case ERROR:
					Log.e(LOG_TAG, message);
					break;
				case WARNING:
					Log.w(LOG_TAG, message);
					break;
				default:
					Log.i(LOG_TAG, message);
					break;
			}
			// Returning true marks the message as handled.
			return true;
		}

		@Override
		public void onConsoleMessage(final String message, final int lineNumber, final String sourceId) {
			Log.i(LOG_TAG, "console (" + sourceId + ":" + lineNumber + "): " + message);
		}
	}
	
	/**
	 * WebViewClient handling page loads, URL overrides, errors and resource interception.
	 */
	private class SkatteverketWebViewClient extends WebViewClient {
		/**
		 * onPageFinished hides the indicator only in PAGE_STARTED. When shouldOverrideUrlLoading
		 * reroutes a load it sets PAGE_REDIRECTED, and the rerouted load's onPageStarted sets
		 * PAGE_STARTED again, so only that load's finish hides the indicator.
		 */
		private final int PAGE_STARTED = 1;
		private final int PAGE_REDIRECTED = 2;
		private int webViewPreviousState;
		private String activeNetworkTypeName;
		private String activeNetworkExtraInfo;

		/**
		 * Injects the JavaScript handler when the JavaScript interface is broken.
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if(javascriptInterfaceBroken && !gingerBreadStupidityHandled) {
				gingerBreadStupidityHandled = true;
				String handleGingerbreadStupidity = "javascript: " +
					"function showPdf(title, urlString) { window.location = 'jshandler://showPdf/' + encodeURIComponent(title) + '/' + encodeURIComponent(urlString); return true; }; " +
					"javascript: function canOpenBankID() { return " + skatteverketJavascriptInterface.canOpenBankID() + "; }; " +
					"javascript: function canShowPdf() { return " + skatteverketJavascriptInterface.canShowPdf() + "; }; " +
					"javascript: function handler() { this.canOpenBankID = canOpenBankID; this.canShowPdf = canShowPdf; this.showPdf = showPdf; }; " +
					"javascript: var skvmob = new handler();";
				webView.loadUrl(handleGingerbreadStupidity);
			}
		}
	 
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webViewPreviousState = PAGE_STARTED;
		}
	
		/**
		 * Called on page completion and hides the activity indicator under normal load.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs skvmobScript again after every page, because window.skvmob does not survive a
			// new document.
			if (!javascriptInterfaceBroken) {
				webView.loadUrl(skvmobScript);
			}
			// A finish counts only when it follows a normal onPageStarted and the indicator is up;
			// the first such finish reveals the page.
			if (webViewPreviousState == PAGE_STARTED && activityIndicatorShown) {
				hideActivityIndicator();
			}
		}
	
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean returnValue;
			
			// open http(s) urls outside /mobil_webapp/ and /stangt/ in the default browser instead
			if((url.startsWith("http://") || url.startsWith("https://")) && !url.contains("/mobil_webapp/") && !url.contains("/stangt/")) {
				Log.i(LOG_TAG, "Overrides url loading for " + url);
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				
				returnValue = true;
			} else if(url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
				
				returnValue = true;
			} else if(url.startsWith("bankid:")) {				
				// bankid: URLs go to an explicit package as a browsable VIEW intent with type
				// "bankid", started with request code 0.
				Intent intent = new Intent();
				intent.setPackage("com.bankid.bus");
				intent.setAction("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.BROWSABLE");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setType("bankid");
				intent.setData(Uri.parse(url));
				startActivityForResult(intent, 0);
				
				returnValue = true;
			} else if(url.startsWith("jshandler:")) {
				final Uri parsedUri = Uri.parse(url);
				final String host = parsedUri.getHost();
				final String path = parsedUri.getEncodedPath();
				if("showPdf".equals(host)) {
					final String title;
					final String urlString;
					final int indexOfSlash = path.indexOf('/', 1);
					try {
						title = URLDecoder.decode(path.substring(1, indexOfSlash), "UTF-8");
						urlString = URLDecoder.decode(path.substring(indexOfSlash + 1), "UTF-8");
					} catch(UnsupportedEncodingException e) {
						return false;
					}
					skatteverketJavascriptInterface.showPdf(title, urlString);
					returnValue = true;
				} else {
					// jshandler URLs with any other host return false, so the WebView handles them
					// itself.
					returnValue = false;
				}
			} else if(activityIndicatorShown) {
				// if the activity indicator is showing, intervene and use the WebView to load the URL
				webViewPreviousState = PAGE_REDIRECTED;
				webView.loadUrl(url);
				// A new page is being loaded, so the fallback script must be injected again.
				gingerBreadStupidityHandled = false;
				
				returnValue = true;
			} else {
				// Returning false lets the WebView load the URL itself; the flag is reset for the
				// same reason as above.
				gingerBreadStupidityHandled = false;
				
				returnValue = false;
			}

			return returnValue;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Every reported load error goes through handleError with the WebView's own code and
			// description.
			Log.e(LOG_TAG, "onReceivedError (" + errorCode + ", " + failingUrl + "): " + description);
			handleError(description, errorCode);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The SslError text and its primary error are passed on, so that handleError can
			// recognise the certificate case.
			Log.e(LOG_TAG, "onReceivedSslError (view, handler, \"" + error + "\")");
			handleError(error.toString(), error.getPrimaryError());
		}
		
		@SuppressLint("DefaultLocale")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
			final WebResourceResponse returnValue;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && url.indexOf("google-analytics.com") == -1 && (url.startsWith("http") || url.startsWith("https")) && (url.endsWith(".js") || url.endsWith(".css") || url.endsWith(".gif") || url.endsWith(".png") || url.endsWith(".jsp"))) {
				Log.i(LOG_TAG, "shouldInterceptRequest(view, \"" + url + "\"): true");
				// Fetched natively with up to 3 retries, so the request carries the shared cookies
				// and the app's user agent.
				final EfWebResourceResponse efWebResourceResponse = loadUrl(url, 3);
				if(efWebResourceResponse == null) {
					// A null from loadUrl also returns null here, and the WebView then loads the
					// URL itself; after exhausted retries an error dialog has already been posted.
					returnValue = null;
				} else {
					returnValue = new WebResourceResponse(efWebResourceResponse.mimeType, efWebResourceResponse.encoding, efWebResourceResponse.inputStream);
				}
			} else {
				Log.i(LOG_TAG, "shouldInterceptRequest(view, \"" + url + "\"): false");
				returnValue = null;
			}
			
			return returnValue;
		}
	}
}
