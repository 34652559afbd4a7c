/*
 * Drives SkatteverketActivity under Robolectric and checks it from the outside. Each test calls
 * start() to build the activity, then acts as the web page by calling the WebViewClient or the
 * skvmobNative object directly. It then reads back what the activity loaded into the WebView, the
 * dialogs it showed and the intents it started. A MockWebServer answers the requests made by the
 * tests, handing out its queued responses in order, one per request. AsyncTasks run inline and the
 * file store singleton is reset before each test, so requests finish within the call and no stored
 * file carries over.
 */
package se.mimero.ef.mobil.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's jobs, with the page's part played by calling the WebView's clients and the skvmobNative interface.
 * The app's own package is instrumented so that its System.currentTimeMillis() follows ShadowSystemClock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "se.mimero.ef.mobil.android")
public class SkatteverketActivityTest {
	/**
	 * The address start() must load, and whose cookies the app clears on start and after a long
	 * pause.
	 */
	private static final String APP_URL = "https://www.skatteverket.se/ef/mobilapp";

	private final MockWebServer server = new MockWebServer();
	private ActivityController<SkatteverketActivity> controller;
	private SkatteverketActivity activity;
	private WebView webView;
	private WebViewClient client;
	private SkatteverketJavascriptInterface skvmobNative;

	@Before
	public void runAsyncTasksInPlace() {
		// Running AsyncTask work on the calling thread makes doGet, doPost and showPdf finish
		// their network step before they return, so the next assertion sees the result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Clearing INSTANCE gives each test a new store rather than one an earlier test filled.
		ReflectionHelpers.setStaticField(SkatteverketSingleFileStore.class, "INSTANCE", null);
	}

	@After
	public void stopServer() throws IOException {
		server.shutdown();
	}

	private void start() {
		// setup() runs create, start, postCreate, resume and visible, so resume logic already
		// applies on the first start.
		controller = Robolectric.buildActivity(SkatteverketActivity.class).setup();
		activity = controller.get();
		webView = activity.webView;
		client = shadowOf(webView).getWebViewClient();
		// This is null when the activity registers no interface under that name, as the Android
		// 2.3 test expects.
		skvmobNative = (SkatteverketJavascriptInterface) shadowOf(webView).getJavascriptInterface("skvmobNative");
	}

	private String lastLoadedUrl() {
		// Idling the main looper runs what the activity posted to it, so loads made from a posted
		// task are counted.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	private static boolean progressDialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a ProgressDialog counts: once an AlertDialog is the latest dialog, this reports
		// false.
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	private static AlertDialog latestAlert() {
		shadowOf(Looper.getMainLooper()).idle();
		// The cast throws if the latest dialog is not an AlertDialog, for example while the
		// progress dialog is still the latest.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void startShowsDialogAndLoadsTheAppInAHiddenWebView() {
		// Set before start so the test can see that start clears the cookies for the app's
		// address.
		CookieManager.getInstance().setCookie(APP_URL, "old=1");
		start();

		assertTrue(progressDialogShowing());
		assertEquals("Kontaktar Skatteverket", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		WebSettings settings = webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(settings.getUserAgentString().endsWith(" (SKVMob Version 9)"));
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertNull(CookieManager.getInstance().getCookie(APP_URL));
		assertNotNull(skvmobNative);
		assertEquals(APP_URL, lastLoadedUrl());
	}

	@Test
	public void pageFinishedHidesDialogAndShowsWebViewAndGivesThePageItsSkvmobScript() {
		start();
		client.onPageStarted(webView, APP_URL, null);
		client.onPageFinished(webView, APP_URL);

		assertFalse(progressDialogShowing());
		assertEquals(View.VISIBLE, webView.getVisibility());
		// The skvmob object reaches the page through a javascript: URL, so it appears as the last
		// loaded URL.
		assertTrue(lastLoadedUrl().startsWith("javascript: window.skvmob = {"));
	}

	@Test
	public void higherVersionCodeEmptiesCacheAndSameVersionCodeKeepsIt() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		// Stored version 8 is below the app's 9, so start must empty the cache dir and store 9;
		// the second start then sees 9 equal to 9 and keeps the file.
		context.getSharedPreferences("SkvPrefsFile", 0).edit().putInt("versionCode", 8).commit();
		File cached = new File(context.getCacheDir(), "page.js");
		assertTrue(cached.createNewFile());
		start();
		assertFalse(cached.exists());
		assertEquals(9, context.getSharedPreferences("SkvPrefsFile", 0).getInt("versionCode", 0));

		// Re-creates the same path as cached, so the later exists() check refers to this new file.
		assertTrue(new File(context.getCacheDir(), "page.js").createNewFile());
		start();
		assertTrue(cached.exists());
	}

	@Test
	public void linksGoToBrowserDialerBankIdOrWebView() {
		start();
		String outside = "https://www.skatteverket.se/privat/skatter";
		// Returning true means the WebView does not load the URL itself; an address outside the
		// app goes to a VIEW intent.
		assertTrue(client.shouldOverrideUrlLoading(webView, outside));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(outside), browser.getData());

		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0771567567"));
		Intent dialer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dialer.getAction());
		assertEquals(Uri.parse("tel:0771567567"), dialer.getData());

		// The bankid link is started for a result and pinned to one package.
		assertTrue(client.shouldOverrideUrlLoading(webView, "bankid:///?autostarttoken=abc"));
		Intent bankId = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.bankid.bus", bankId.getPackage());
		assertEquals(Uri.parse("bankid:///?autostarttoken=abc"), bankId.getData());

		String own = "https://www.skatteverket.se/ef/mobil_webapp/index.jsp";
		// While the progress dialog is up, an app URL is loaded by the activity itself and still
		// reported as overridden.
		assertTrue(client.shouldOverrideUrlLoading(webView, own));
		assertEquals(own, lastLoadedUrl());
		activity.hideActivityIndicator();
		// Once the indicator is hidden, the same URL and the /stangt/ page are both left to the
		// WebView.
		assertFalse(client.shouldOverrideUrlLoading(webView, own));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.skatteverket.se/stangt/index.html"));
	}

	/**
	 * Builds the minimal ResolveInfo the shadow package manager needs to match an activity of the
	 * given package.
	 */
	private static ResolveInfo app(String packageName) {
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = packageName;
		resolveInfo.activityInfo.name = packageName + ".Main";
		return resolveInfo;
	}

	@Test
	public void capabilitiesFollowTheInstalledApps() throws Exception {
		start();
		assertFalse(skvmobNative.canOpenBankID());
		assertFalse(skvmobNative.canShowPdf());

		// BankID support follows a resolvable bankid: intent, and PDF support follows a VIEW
		// intent of type application/pdf; registering one does not turn on the other.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(Intent.parseUri("bankid://redirect=", 0), app("com.bankid.bus"));
		assertTrue(skvmobNative.canOpenBankID());
		assertFalse(skvmobNative.canShowPdf());
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), app("pdf.viewer"));
		assertTrue(skvmobNative.canShowPdf());
	}

	private static MockResponse ok(String contentType, String body) {
		return new MockResponse().setHeader("Content-Type", contentType).setBody(body);
	}

	private static String callback(String name, String response, int status, String pragma) {
		return "javascript: if(window.skvmob['" + name + "']) { window.skvmob['" + name + "']({response: " + response + ",status: " + status
				+ ",request:{getResponseHeader:function(name){if('Pragma' == name) { return " + pragma + " } else { return null; }}}}); };";
	}

	@Test
	public void getResolvesWithItsOwnBodyAndRejectsOnAnErrorStatus() throws Exception {
		server.enqueue(ok("application/json; charset=UTF-8", "{\"namn\":\"\u00c5sa\"}").setHeader("Pragma", "no-cache"));
		server.enqueue(ok("text/plain; charset=UTF-8", "andra"));
		server.enqueue(new MockResponse().setResponseCode(500));
		start();
		// Relative paths given to doGet resolve against this base, so "person?id=1" becomes
		// /ef/mobil_webapp/person?id=1.
		String base = server.url("/ef/mobil_webapp/index.jsp").toString();

		skvmobNative.doGet("person?id=1", "application/json", "s1", "s2", base);
		RecordedRequest request = server.takeRequest();
		assertEquals("GET /ef/mobil_webapp/person?id=1 HTTP/1.1", request.getRequestLine());
		assertTrue(request.getHeader("User-Agent").endsWith(" (SKVMob Version 9)"));
		assertEquals("application/json", request.getHeader("Accept"));
		assertEquals(callback("s1", "window.skvmobNative.lastResult('s1')", 200, "'no-cache'"), lastLoadedUrl());
		skvmobNative.doGet("andra", null, "s5", "s6", base);
		assertEquals(callback("s5", "window.skvmobNative.lastResult('s5')", 200, "null"), lastLoadedUrl());
		// Both results are read after both calls, showing that they are kept per callback name and
		// not overwritten by the next request.
		assertEquals("{\"namn\":\"\u00c5sa\"}", skvmobNative.lastResult("s1"));
		assertEquals("andra", skvmobNative.lastResult("s5"));

		skvmobNative.doGet("person?id=2", null, "s3", "s4", base);
		// A 500 calls the second, failure name with a null response and status 1, not with the
		// server's status.
		assertEquals(callback("s4", "null", 1, "null"), lastLoadedUrl());
		assertEquals(3, server.getRequestCount());
	}

	@Test
	public void postSendsTheFormBodyAndResolves() throws Exception {
		server.enqueue(ok("text/plain; charset=UTF-8", "sparat"));
		start();

		// The body is passed as text that is already form-encoded and must arrive byte for byte.
		skvmobNative.doPost("spara", "namn=%C3%85sa&belopp=100", "text/plain", "s1", "s2", server.url("/ef/mobil_webapp/index.jsp").toString());
		RecordedRequest request = server.takeRequest();
		assertEquals("POST /ef/mobil_webapp/spara HTTP/1.1", request.getRequestLine());
		assertEquals("namn=%C3%85sa&belopp=100", request.getBody().readUtf8());
		assertEquals("text/plain", request.getHeader("Accept"));
		assertEquals(callback("s1", "window.skvmobNative.lastResult('s1')", 200, "null"), lastLoadedUrl());
		assertEquals("sparat", skvmobNative.lastResult("s1"));
	}

	@Test
	public void aPostRetriedAfterAFailedConnectionIsStillAPost() throws Exception {
		// The first connection drops before any answer, so the client must retry, and the retry
		// has to keep the method and body.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
		server.enqueue(ok("text/plain; charset=UTF-8", "sparat"));
		start();

		skvmobNative.doPost("spara", "belopp=100", null, "s1", "s2", server.url("/ef/mobil_webapp/index.jsp").toString());
		// The server still records the dropped attempt, so it is taken and skipped here.
		server.takeRequest();
		RecordedRequest retry = server.takeRequest();
		assertEquals("POST", retry.getMethod());
		assertEquals("belopp=100", retry.getBody().readUtf8());
		assertEquals(callback("s1", "window.skvmobNative.lastResult('s1')", 200, "null"), lastLoadedUrl());
	}

	private static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reads until read returns -1 and then closes the stream, which releases the provider's
		// descriptor.
		for(int n; (n = inputStream.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		inputStream.close();
		return out.toByteArray();
	}

	@Test
	public void aPdfIsOfferedToTheViewersAndServedUntilResume() throws Exception {
		byte[] pdf = "%PDF-1.4 slutskattebesked".getBytes("UTF-8");
		server.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf").setBody(new Buffer().write(pdf)));
		start();

		// showPdf returns true at once and keeps the progress dialog up during the download; the
		// chooser is started only after the looper is idled.
		assertTrue(skvmobNative.showPdf("Slutskattebesked", server.url("/ef/slutskatt.pdf").toString()));
		assertTrue(progressDialogShowing());
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("V\u00e4lj PDF-visare", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		Uri uri = view.getData();
		// The downloaded file is reached through the provider, with the store key as the last path
		// segment.
		assertTrue(uri.toString().startsWith("content://se.mimero.ef.mobil.android.provider/"));
		assertEquals("application/pdf", activity.getContentResolver().getType(uri));
		assertArrayEquals(pdf, readBytes(activity.getContentResolver().openInputStream(uri)));

		// Pausing and resuming must drop the stored file, so openFile then fails for the same URI.
		controller.pause().resume();
		try {
			activity.getContentResolver().openInputStream(uri);
			fail("the PDF is still served after resume");
		} catch(FileNotFoundException expected) {
		}
	}

	@Test
	public void anAnswerThatIsNoPdfOrMissingHidesTheDialogAndTellsThePage() {
		server.enqueue(ok("text/html; charset=UTF-8", "<html>Logga in</html>"));
		server.enqueue(new MockResponse().setResponseCode(404));
		start();

		for(String path : new String[] { "/ef/slutskatt.pdf", "/ef/saknas.pdf" }) {
			// about:blank is loaded first so the failure script shows up as a new last URL in both
			// cases, the HTML answer and the 404.
			webView.loadUrl("about:blank");
			skvmobNative.showPdf("Slutskattebesked", server.url(path).toString());
			assertEquals("javascript: if(window.skvmob.showPdfFailed) { window.skvmob.showPdfFailed(); }; ", lastLoadedUrl());
			assertFalse(progressDialogShowing());
		}
		// Neither case may start the chooser.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static String encodeURIComponent(String string) throws Exception {
		// URLEncoder writes spaces as +; replacing them with %20 matches how the page encodes the
		// parts of a jshandler link.
		return URLEncoder.encode(string, "UTF-8").replace("+", "%20");
	}

	@Test
	public void aJshandlerLinkShowsThePdfEvenWithASlashInTheTitle() throws Exception {
		server.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf").setBody("%PDF-1.4"));
		start();
		String pdfUrl = server.url("/ef/kvitto.pdf?id=1&typ=a").toString();

		// The encoded title holds a slash as %2F, so the app must split on the literal slash
		// between the two encoded parts. The URL's ? and & must survive decoding, as the recorded
		// path checks.
		assertTrue(client.shouldOverrideUrlLoading(webView, "jshandler://showPdf/" + encodeURIComponent("Kvitto 2026/01") + "/" + encodeURIComponent(pdfUrl)));
		// With a timeout, takeRequest returns null after one second instead of blocking when no
		// request was made.
		assertEquals("/ef/kvitto.pdf?id=1&typ=a", server.takeRequest(1, TimeUnit.SECONDS).getPath());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void aReceivedErrorShowsNetworkProblemWhoseButtonReloadsTheApp() {
		start();
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", APP_URL);
		AlertDialog alert = latestAlert();
		assertEquals("N\u00e4tproblem", shadowOf(alert).getTitle().toString());
		// The message carries the description and the error code; ERROR_HOST_LOOKUP is -2.
		assertTrue(shadowOf(alert).getMessage().toString().contains("net::ERR_NAME_NOT_RESOLVED\nFelkod: -2\n"));
		assertFalse(progressDialogShowing());
		assertEquals(View.INVISIBLE, webView.getVisibility());

		// about:blank is loaded so the check below proves that the button itself reloads APP_URL.
		webView.loadUrl("about:blank");
		assertEquals("Prova igen", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progressDialogShowing());
		assertEquals(APP_URL, lastLoadedUrl());
	}

	@Test
	public void aLoadThatFailsAfterItsRetriesShowsNetworkProblem() throws IOException {
		start();
		String base = server.url("/ef/mobil_webapp/index.jsp").toString();
		// base is taken before the shutdown, so requests go to a closed port and every connection
		// fails.
		server.shutdown();

		skvmobNative.doGet("person", null, "s1", "s2", base);
		// Once the retries give up, the failure name gets status 1, and the alert names the full
		// URL with code -1.
		assertEquals(callback("s2", "null", 1, "null"), lastLoadedUrl());
		assertEquals("N\u00e4tproblem", shadowOf(latestAlert()).getTitle().toString());
		assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("Kunde inte ladda " + server.url("/ef/mobil_webapp/person") + "\nFelkod: -1\n"));
	}

	@Test
	public void theInvalidCertificateErrorOpensTheWebViewStorePage() {
		start();
		SslCertificate certificate = new SslCertificate("CN=www.skatteverket.se, O=Skatteverket, C=SE",
				"CN=Symantec Class 3 Secure Server CA - G4, O=Symantec Corporation, C=US", new Date(), new Date());
		// An SSL_INVALID error with a certificate gets the certificate dialog, whose positive
		// button opens the store page of the WebView package.
		client.onReceivedSslError(webView, null, new SslError(SslError.SSL_INVALID, certificate, APP_URL));
		AlertDialog alert = latestAlert();
		assertEquals("Certifikatproblem", shadowOf(alert).getTitle().toString());

		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.google.android.webview"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void resumeAfterMoreThanTenMinutesReloadsTheApp() {
		start();
		controller.pause();
		assertFalse(progressDialogShowing());
		// The URL and cookie set while paused show whether resume reloads: a short pause keeps
		// both, while a long one clears the cookie and returns to APP_URL with the dialog.
		webView.loadUrl("https://www.skatteverket.se/ef/mobil_webapp/index.jsp#skattekonto");
		CookieManager.getInstance().setCookie(APP_URL, "session=1");

		// Nine minutes is under the ten minute limit; the next pause adds eleven, which is over
		// it.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
		controller.resume();
		assertEquals("https://www.skatteverket.se/ef/mobil_webapp/index.jsp#skattekonto", lastLoadedUrl());
		assertFalse(progressDialogShowing());

		controller.pause();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
		controller.resume();
		assertNull(CookieManager.getInstance().getCookie(APP_URL));
		assertTrue(progressDialogShowing());
		assertEquals(APP_URL, lastLoadedUrl());
	}

	private boolean pressBack() {
		// Calls onKeyDown directly, so the result is the activity's own return value.
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backGoesBackInThePageUntilItsUrlEndsInHash() {
		start();
		// The shadow history supplies the current URL; going back is done in the page through
		// JavaScript.
		shadowOf(webView).pushEntryToHistory(APP_URL);
		shadowOf(webView).pushEntryToHistory("https://www.skatteverket.se/ef/mobil_webapp/index.jsp#skattekonto");
		assertTrue(pressBack());
		assertEquals("javascript:window.history.back()", lastLoadedUrl());
		assertFalse(activity.isFinishing());

		// A current URL ending in # is treated as the start page, so back finishes the activity
		// instead.
		shadowOf(webView).pushEntryToHistory("https://www.skatteverket.se/ef/mobil_webapp/index.jsp#");
		assertTrue(pressBack());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cookiesGoBetweenOkHttpAndTheWebView() throws Exception {
		server.enqueue(ok("text/plain; charset=UTF-8", "a").addHeader("Set-Cookie", "JSESSIONID=abc; Path=/"));
		server.enqueue(ok("text/plain; charset=UTF-8", "b"));
		start();
		String base = server.url("/ef/mobil_webapp/index.jsp").toString();

		skvmobNative.doGet("a", null, "s1", "s2", base);
		// A Set-Cookie on an OkHttp response must reach the WebView's CookieManager, and a cookie
		// set there must go out on the next OkHttp request.
		assertTrue(CookieManager.getInstance().getCookie(base).contains("JSESSIONID=abc"));
		CookieManager.getInstance().setCookie(base, "lang=sv");
		skvmobNative.doGet("b", null, "s1", "s2", base);
		server.takeRequest();
		String cookies = server.takeRequest().getHeader("Cookie");
		assertTrue(cookies, cookies.contains("JSESSIONID=abc") && cookies.contains("lang=sv"));
	}

	@Test
	public void consoleMessagesAreLoggedAtTheirLevel() {
		start();
		ConsoleMessage.MessageLevel[] levels = { ConsoleMessage.MessageLevel.ERROR, ConsoleMessage.MessageLevel.WARNING,
				ConsoleMessage.MessageLevel.DEBUG, ConsoleMessage.MessageLevel.LOG };
		for(ConsoleMessage.MessageLevel level : levels) {
			assertTrue(shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(level.name(), "app.js", 7, level)));
		}
		int[] types = new int[levels.length];
		int i = 0;
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(SkatteverketActivity.LOG_TAG)) {
			// Only the console lines are collected, in the order they were logged.
			if(item.msg.startsWith("console (app.js:7): ")) {
				types[i++] = item.type;
			}
		}
		// LOG maps to info. If fewer than four lines are logged, types keeps zeros and the
		// comparison fails.
		assertArrayEquals(new int[] { Log.ERROR, Log.WARN, Log.DEBUG, Log.INFO }, types);
	}

	@Test
	public void belowKitKatResourcesLoadThroughOkHttp() throws IOException {
		server.enqueue(ok("application/javascript; charset=ISO-8859-1", "var skv;"));
		start();
		// SDK_INT is lowered after start, so only shouldInterceptRequest sees the old level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);

		WebResourceResponse response = client.shouldInterceptRequest(webView, server.url("/ef/app.js").toString());
		// The Content-Type header is split into the mime type and the charset.
		assertEquals("application/javascript", response.getMimeType());
		assertEquals("ISO-8859-1", response.getEncoding());
		assertEquals("var skv;", new String(readBytes(response.getData()), "UTF-8"));
		// A .json address is not intercepted and makes no request, so the count stays at 1.
		assertNull(client.shouldInterceptRequest(webView, server.url("/ef/data.json").toString()));
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void onAndroid23OnLoadResourceInjectsTheSkvmobFunctionsOncePerPage() {
		// With release 2.3.7 the app registers no interface, so skvmobNative is null and the
		// functions are injected as script instead.
		ShadowBuild.setVersionRelease("2.3.7");
		start();
		assertNull(skvmobNative);

		client.onLoadResource(webView, APP_URL);
		String script = lastLoadedUrl();
		assertTrue(script.startsWith("javascript: function showPdf(title, urlString) { window.location = 'jshandler://showPdf/'"));
		assertTrue(script.contains("function canOpenBankID() { return false; }"));
		assertTrue(script.endsWith("var skvmob = new handler();"));
		// A second resource of the same page must inject nothing, so about:blank stays the last
		// load.
		webView.loadUrl("about:blank");
		client.onLoadResource(webView, APP_URL + "/app.js");
		assertEquals("about:blank", lastLoadedUrl());
	}
}
