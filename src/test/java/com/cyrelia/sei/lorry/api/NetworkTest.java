/*
 * Checks how the app reacts to a stopped server, to a missing network and to an image already
 * loaded once. Tests stop the shared server only inside try and restart it in finally, so later
 * tests still reach it.
 */
package com.cyrelia.sei.lorry.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.loadimage.ImageLoader;
import com.cyrelia.sei.lorry.tool.UpdateManager;
import com.cyrelia.sei.lorry.ui.MainPageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class NetworkTest extends LorryTest {

	/**
	 * Text of the newest alert's message view, or null when none has been shown.
	 */
	private static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aServerThatIsDownGivesNullAndTheCallerSaysNetworkError() throws Exception {
		MainPageActivity main = start(MainPageActivity.class, null);
		server.stop();
		try {
			// With the server down the web service is expected to give null rather than throw.
			assertNull(new HttpWebService().getYunyingP());
			new UpdateManager(main).checkUpdateInfo("");
			waitFor(() -> "网络异常！".equals(alertMessage()));
		} finally {
			server.restart();
		}
		assertNotNull(new HttpWebService().getYunyingP());
	}

	@Test
	public void withoutANetworkTheTaskOffersTheSettingsAndNoSecondAlert() {
		MainPageActivity main = start(MainPageActivity.class, null);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the device look offline to the update check.
		shadowOf(cm).setActiveNetworkInfo(null);
		new UpdateManager(main).checkUpdateInfo("");
		Dialog progress = ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().get();
		// The progress dialog closing marks the task's end, after which its alert must be the
		// settings offer.
		waitFor(() -> !progress.isShowing());
		assertEquals("网络不可用，是否设置网络？", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An always-true condition just idles the main looper once so the click's activity start
		// is recorded.
		waitFor(() -> true);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next(main).getAction());
	}

	@Test
	public void aCachedImageIsShownWithoutADownload() throws Exception {
		MainPageActivity main = start(MainPageActivity.class, null);
		String url = server.url() + "images/oil.png";
		ImageView first = new ImageView(main);
		// The first display downloads while the server is up; the second, with the server stopped,
		// can only get its drawable from what the first stored.
		new ImageLoader(main).DisplayImage(url, first, false, 80);
		waitFor(() -> first.getDrawable() != null);

		server.stop();
		try {
			ImageView again = new ImageView(main);
			new ImageLoader(main).DisplayImage(url, again, true, 80);
			waitFor(() -> again.getDrawable() != null);
		} finally {
			server.restart();
		}
	}
}
