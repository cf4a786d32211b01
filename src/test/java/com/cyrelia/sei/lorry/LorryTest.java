package com.cyrelia.sei.lorry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.util.MenuUtils;
import com.cyrelia.sei.lorry.util.SpUtils;

import compass.CompassServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests: the app runs under Robolectric against one Compass server stand-in per JVM,
 * on a free loopback port that the setting lorry.server points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LorryTest {

	protected static final CompassServer server;

	static {
		try {
			server = CompassServer.start(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("lorry.server", server.url());
	}

	/** The app keeps its shown dialogs in static fields, which outlive a test. */
	@Before
	public void forgetDialogs() {
		AppDialog.aDialog = null;
		MenuUtils.dialog = null;
	}

	/** A network task that a test leaves running ends within it, not in the next test's looper. */
	@After
	public void finishTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Posts a form to the server and returns the reply. */
	protected static String post(String action, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + action + ".action").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(b.substring(1).getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Registers a user with the password "pw" and returns its id. */
	protected static String register(String phone, String... kv) throws Exception {
		String[] all = new String[kv.length + 4];
		System.arraycopy(new String[] { "phone", phone, "password", "pw" }, 0, all, 0, 4);
		System.arraycopy(kv, 0, all, 4, kv.length);
		return new JSONObject(post("register", all)).getString("userid");
	}

	/** A fix that the device already knows when the screen starts. */
	protected static void knownFix(double lat, double lon) {
		shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
	}

	/** A fix arriving while location runs. */
	protected static void newFix(double lat, double lon) {
		shadowOf(lm()).simulateLocation(fix(lat, lon));
	}

	private static LocationManager lm() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** Runs the main looper until the condition holds: network tasks finish on other threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks the menu's item (拍照 or 从相册选择照片) and returns what it started. */
	protected static Intent picture(Activity form, int item) {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no picture from what is no image
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(form, R.id.select_image);
		assertTrue(MenuUtils.dialog.findViewById(item).performClick());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(form).getNextStartedActivityForResult().intent;
	}

	/** The gallery's answer through the same menu: a picture that no provider here can resolve. */
	protected static void gallery(Activity form) {
		Intent pick = picture(form, R.id.menu_item_two);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	protected static void login(Activity a, String userId) {
		new SpUtils().setString(a, "key_user_id", userId);
	}
}
