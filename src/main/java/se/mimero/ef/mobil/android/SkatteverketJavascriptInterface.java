/*
 * Exposes native methods to JavaScript in the activity's WebView. It offers capability checks for
 * a BankID handler and a PDF viewer, GET and POST requests run off the UI thread, and a PDF
 * download handed to an external viewer. Each request task resolves its URL against a base and
 * reads the full body through the activity. Back on the UI thread it stores the body in
 * lastResults under the callback name, then calls window.skvmob[callbackName] by loading a
 * javascript: URL. The page pulls the body back through lastResult, so the text never goes into
 * that URL; the map is shared between task callbacks and calls from the page, hence the concurrent
 * map.
 */
package se.mimero.ef.mobil.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.mimero.ef.mobil.android.SkatteverketActivity.EfWebResourceResponse;

public class SkatteverketJavascriptInterface {

    private final SkatteverketActivity skatteverketActivity;

    /**
     * Keyed by callback name; an entry lives from onPostExecute until the page's first lastResult
     * call for that name.
     */
    private final Map<String, String> lastResults = new ConcurrentHashMap<String, String>();

	public SkatteverketJavascriptInterface(SkatteverketActivity skatteverketActivity) {
		this.skatteverketActivity = skatteverketActivity;
	}

	@JavascriptInterface
	public boolean canOpenBankID() {
		// Stays false when no activity handles the bankid scheme as a default action, or when the
		// URI fails to parse.
		boolean result = false;
		try {
			Intent intent = Intent.parseUri("bankid://redirect=", 0);
			List<ResolveInfo> matches = skatteverketActivity.getPackageManager()
					.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			result = matches.size() > 0;
		} catch (URISyntaxException e) { }
		return result;
	}

	@JavascriptInterface
	public boolean canShowPdf() {
		// Asks whether any default-category activity can view the application/pdf type, the same
		// kind of intent ShowPdfAsyncTask later opens.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("application/pdf");
		
		PackageManager packageManager = skatteverketActivity.getPackageManager();
		final List<ResolveInfo> handlers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return handlers != null && handlers.size() > 0;
	}

	@JavascriptInterface
	public boolean showPdf(String title, String pdfUrl) {
		// Returns true at once; the outcome arrives later as either an opened chooser or a call to
		// window.skvmob.showPdfFailed.
		skatteverketActivity.showActivityIndicator();
		
		ShowPdfAsyncTask asyncTask = new ShowPdfAsyncTask();
		asyncTask.execute(title, pdfUrl);
		
		return true;
	}
	
	@JavascriptInterface
	public void doGet(String url, String accept, String slumpNamnResolve, String slumpNamnReject, String baseUrl) {
		// Arguments are passed on by position (url, accept, resolve name, reject name, base URL);
		// url may be relative to baseUrl.
		GetAsyncTask asyncTask = new GetAsyncTask();
		asyncTask.execute(url, accept, slumpNamnResolve, slumpNamnReject, baseUrl);
	}
	
	@JavascriptInterface
	public void doPost(String url, String bodyString, String accept, String slumpNamnResolve, String slumpNamnReject, String baseUrl) {
		// Same order as doGet with the body inserted second, so the task reads them as params[0]
		// to params[5].
		PostAsyncTask asyncTask = new PostAsyncTask();
		asyncTask.execute(url, bodyString, accept, slumpNamnResolve, slumpNamnReject, baseUrl);
	}
	
    @JavascriptInterface
    public String lastResult(String slumpNamn) {
        // Removing rather than reading means each result can be fetched once; a second call, or a
        // name never stored, returns null.
        return lastResults.remove(slumpNamn);
    }
	
	protected class PostAsyncTask extends AsyncTask<String, Void, Object[]> {

		@SuppressLint("NewApi")
		@Override
		protected Object[] doInBackground(String... params) {
			Object[] result;
			
			try {
				URL fullUrl = new URL(new URL(params[5]), params[0]);
				String urlString = fullUrl.toString();
				
				EfWebResourceResponse response = skatteverketActivity.postUrl(urlString, 3, params[1], params[2], false);
				if(response != null) {
		            byte[] buffer = new byte[8192];
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            int bytesRead;
		            // The whole body is buffered in memory, then decoded with the response's
		            // encoding.
		            while( (bytesRead = response.inputStream.read(buffer)) != -1) {
		            	baos.write(buffer, 0, bytesRead);
		            }
		            
		            // Success selects the resolve name (params[3]) and status 200.
		            result = new Object[] { params[3], new String(baos.toByteArray(), response.encoding), 200, response.pragmaHeaderValue };
	            } else {
	            	// A null response, or any exception below, selects the reject name with status
	            	// 1 and no body.
	            	result = new Object[] { params[4], null, 1L, null };
	            }
			} catch(Exception e) {
				result = new Object[] { params[4], null, 1, null };
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Object[] result) {
			String responseString;
			// With no body the callback gets a literal null; otherwise the body is stored and the
			// response becomes an expression that fetches it through lastResult when evaluated.
			if(result[1] == null) {
				responseString = "null";
			} else {
				lastResults.put((String)result[0], (String)result[1]);
				responseString = "window.skvmobNative.lastResult(" + wrapString((String)result[0]) + ")";
			}

			String wrappedPragmaHeaderValue;
			if(result[3] == null) {
				wrappedPragmaHeaderValue = "null";
			} else {
				wrappedPragmaHeaderValue = wrapString((String)result[3]);
			}

			String wrappedCallbackName = (result[0] == null) ? "null" : wrapString((String)result[0]);

			skatteverketActivity.webView.loadUrl(String.format("javascript: if(window.skvmob[%s]) { " +
					   "window.skvmob[%s]({response: %s,status: %d," +
					   		"request:{getResponseHeader:function(name){if('Pragma' == name) { return %s } else { return null; }}}" +
					   		"}); };", wrappedCallbackName, wrappedCallbackName, responseString, result[2], wrappedPragmaHeaderValue));
		}
		
        protected String wrapString(String string) {
            StringBuilder sb = new StringBuilder("'");
            for (int i = 0; i < string.length(); i++) {
                char c = string.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == ' ' || c == '_' || c == '-' || c == '.') {
                    sb.append(c);
                } else {
                    String hex = Integer.toHexString(c);
                    sb.append("\\u");
                    for (int j = hex.length(); j < 4; j++) {
                        sb.append('0');
                    }
                    sb.append(hex);
                }
            }
            return sb.append("'").toString();
        }
	}
	
	/**
	 * Mirrors PostAsyncTask for GET; with no body the indexes shift by one, so resolve is
	 * params[2], reject params[3] and base params[4].
	 */
	protected class GetAsyncTask extends AsyncTask<String, Void, Object[]> {

		@SuppressLint("NewApi")
		@Override
		protected Object[] doInBackground(String... params) {
			Object[] result;
			
			try {
				URL fullUrl = new URL(new URL(params[4]), params[0]);
				String urlString = fullUrl.toString();
				
				EfWebResourceResponse response = skatteverketActivity.loadUrl(urlString, 3, params[1], false);
				if(response != null) {
		            byte[] buffer = new byte[8192];
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            int bytesRead;
		            while( (bytesRead = response.inputStream.read(buffer)) != -1) {
		            	baos.write(buffer, 0, bytesRead);
		            }
		            
		            result = new Object[] { params[2], new String(baos.toByteArray(), response.encoding), 200, response.pragmaHeaderValue };
	            } else {
	            	result = new Object[] { params[3], null, 1L, null };
	            }
			} catch(Exception e) {
				result = new Object[] { params[3], null, 1, null };
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Object[] result) {
			String responseString;
			if(result[1] == null) {
				responseString = "null";
			} else {
				lastResults.put((String)result[0], (String)result[1]);
				responseString = "window.skvmobNative.lastResult(" + wrapString((String)result[0]) + ")";
			}

			String wrappedPragmaHeaderValue;
			if(result[3] == null) {
				wrappedPragmaHeaderValue = "null";
			} else {
				wrappedPragmaHeaderValue = wrapString((String)result[3]);
			}

			String wrappedCallbackName = (result[0] == null) ? "null" : wrapString((String)result[0]);

			skatteverketActivity.webView.loadUrl(String.format("javascript: if(window.skvmob[%s]) { " +
					   "window.skvmob[%s]({response: %s,status: %d," +
					   		"request:{getResponseHeader:function(name){if('Pragma' == name) { return %s } else { return null; }}}" +
					   		"}); };", wrappedCallbackName, wrappedCallbackName, responseString, result[2], wrappedPragmaHeaderValue));
		}
		
        protected String wrapString(String string) {
            StringBuilder sb = new StringBuilder("'");
            for (int i = 0; i < string.length(); i++) {
                char c = string.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == ' ' || c == '_' || c == '-' || c == '.') {
                    sb.append(c);
                } else {
                    String hex = Integer.toHexString(c);
                    sb.append("\\u");
                    for (int j = hex.length(); j < 4; j++) {
                        sb.append('0');
                    }
                    sb.append(hex);
                }
            }
            return sb.append("'").toString();
        }
	}
	
	protected class ShowPdfAsyncTask extends AsyncTask<String, Void, Uri> {

		@SuppressLint("NewApi")
		@Override
		protected Uri doInBackground(String... params) {
			Uri uri = null;
			
			// Fetches params[1]; the title in params[0] is not used here.
			EfWebResourceResponse response = skatteverketActivity.loadUrl(params[1], 3);
			// Only a response declaring application/pdf is kept; its stream is copied into the
			// single-file store and exposed by id under the app's content authority.
			if(response != null && "application/pdf".equals(response.mimeType)) {
				String id = SkatteverketSingleFileStore.getInstance(skatteverketActivity).setFile("application/pdf", response.inputStream);
				uri = Uri.parse("content://se.mimero.ef.mobil.android.provider/" + id);
			} else {
				// Failure is posted to the UI thread, where the WebView and indicator must be
				// touched; the null returned then makes onPostExecute do nothing.
				skatteverketActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						skatteverketActivity.hideActivityIndicator();
						skatteverketActivity.webView.loadUrl("javascript: if(window.skvmob.showPdfFailed) { window.skvmob.showPdfFailed(); }; ");
					}
				});
			}
			
			return uri;
		}

		@Override
		protected void onPostExecute(Uri result) {
			if(result != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setDataAndType(result, "application/pdf");
				skatteverketActivity.startActivity(Intent.createChooser(intent, "Välj PDF-visare"));
			}
		}
	}
}
