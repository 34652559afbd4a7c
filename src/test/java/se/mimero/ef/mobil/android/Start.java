/*
 * Builds SkatteverketActivity once through Robolectric's full setup, then prints the progress
 * dialog's message, the URL the WebView was last told to load and whether the WebView is visible.
 */
package se.mimero.ef.mobil.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android launches it, with Robolectric as the device, and prints what the screen shows.
 * Not a test: run it with mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		// Set before the activity is built, so log lines from startup are printed as well.
		ShadowLog.stream = System.out;
		SkatteverketActivity activity = Robolectric.buildActivity(SkatteverketActivity.class).setup().get();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
		System.out.println("WebView visible: " + (activity.webView.getVisibility() == View.VISIBLE));
	}
}
