/*
 * Drives the app's update check end to end under Robolectric. Starting MainPageActivity starts
 * CheckUpdateService, which the test then runs by hand so that its answer appears in the shared
 * AppDialog. One test accepts the offer and follows the download until an install intent appears.
 * It then compares the saved package byte for byte with what the server serves at the same path.
 * The other test raises the installed version name to 1.1, triggers the check from the menu and
 * expects the up-to-date message.
 */
package com.cyrelia.sei.lorry.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.ui.MainPageActivity;
import com.cyrelia.sei.lorry.util.MenuUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class UpdateTest extends LorryTest {

	/**
	 * AppDialog.aDialog is static and may be null before any dialog opens, so callers wait until
	 * it is showing before reading its text.
	 */
	private static String dialogMessage() {
		return ((TextView) AppDialog.aDialog.findViewById(R.id.dialogWindowMessageContent)).getText().toString();
	}

	@Test
	public void theStartCheckOffersTheNewVersionAndInstallsItsDownload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// External storage is marked mounted before the activity starts, since the downloaded
		// package is expected under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainPageActivity main = start(MainPageActivity.class, null);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CheckUpdateService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records a started service, so building it and calling startCommand is
		// what actually runs the check.
		Robolectric.buildService(CheckUpdateService.class, service).create().startCommand(0, 1);
		waitFor(() -> AppDialog.aDialog != null && AppDialog.aDialog.isShowing());
		// The message pairs the installed version 1.0 with the 1.1 the server offers, which is why
		// an update is proposed here.
		assertEquals("当前版本1.0,最新版本1.1,是否更新？", dialogMessage());

		AppDialog.aDialog.findViewById(R.id.dialogWindowLeftBtn).performClick();
		// The progress bar is looked up in the most recent AlertDialog, the one opened by clicking
		// the left button.
		ProgressBar progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress);
		Intent[] install = new Intent[1];
		// The one-element array lets the polling lambda hand back the intent it found; polling
		// ends once the activity starts another one.
		waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
		// By the time the install intent is started, the download's progress must already read
		// 100.
		assertEquals(100, progress.getProgress());
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "download/Lorry_1.1.apk");
		assertEquals(apk.getPath(), install[0].getData().getPath());
		byte[] served = new URL(server.url() + "apk/Lorry_1.1.apk").openStream().readAllBytes();
		// Reading the same path fresh from the server and comparing every byte shows the whole
		// body was written to the file.
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void theMenuCheckSaysTheCurrentVersionIsTheLatest() {
		Application app = RuntimeEnvironment.getApplication();
		// With the installed version name equal to the one offered, the check takes the branch
		// that reports no newer version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		MainPageActivity main = start(MainPageActivity.class, null);
		// The menu key opens MenuUtils.dialog, and its last item starts the same version check.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		MenuUtils.dialog.findViewById(R.id.menu_item_last).performClick();
		waitFor(() -> AppDialog.aDialog != null && AppDialog.aDialog.isShowing());
		assertEquals("当前版本1.1已是最新版本", dialogMessage());
	}
}
