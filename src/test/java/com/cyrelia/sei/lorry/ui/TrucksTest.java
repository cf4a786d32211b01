package com.cyrelia.sei.lorry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TrucksTest extends LorryTest {

	/** Posts a form to the server as the app's multipart posts would, and returns the reply. */
	static String post(String action, String... kv) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + action + ".action").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(b.toString().getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Registers a user (register.action) and returns its id. */
	static String register(String phone, String... kv) throws Exception {
		String[] all = new String[kv.length + 4];
		System.arraycopy(new String[] { "phone", phone, "password", "pw" }, 0, all, 0, 4);
		System.arraycopy(kv, 0, all, 4, kv.length);
		return new JSONObject(post("register", all)).getString("userid");
	}

	static String truck(String user, String start, String end, double lat, double lon, String phone) throws IOException {
		return post("czh_message", "userId", user, "start", start, "end", end, "type", "2", "license", "新A12345",
				"weight", "10", "width", "2", "height", "2.5", "length", "6", "name", "王师傅", "phone", phone,
				"lat", "" + lat, "lon", "" + lon);
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Opens a screen from the main page's tile. */
	static <T extends Activity> T fromTile(int tile, Class<T> cls) {
		MainPageActivity main = start(MainPageActivity.class, null);
		click(main, tile);
		Intent i = next(main);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return start(cls, i);
	}

	/** Row i of a list as its adapter binds it. */
	static String row(ListView lv, int i, int id) {
		TextView tv = lv.getAdapter().getView(i, null, lv).findViewById(id);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
	}

	static void pick(Activity a, int row) {
		click(a, R.id.title);
		assertTrue(shadowOf((ListView) a.findViewById(R.id.down_list)).performItemClick(row));
	}

	static void assertLogin(Activity a) {
		assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
		assertEquals("请先登录", toast());
	}

	@Test
	public void trucksNearbyWaitForAFixAndOpenDetailsAfterLogin() throws Exception {
		String other = register("13800020001");
		String me = register("13800020002");
		truck(other, "乌鲁木齐北站", "喀什", 43.95, 87.60, "13800020001");
		truck(other, "乌鲁木齐南站", "哈密", 43.83, 87.60, "13800020001");
		truck(me, "乌鲁木齐东站", "吐鲁番", 43.87, 87.60, "13800020002");

		TruckGoodActivity a = fromTile(R.id.tile_truck, TruckGoodActivity.class);
		ListView lv = a.findViewById(R.id.truck_list);
		ProgressDialog locating = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(locating.isShowing());
		assertEquals("正在定位您的位置", shadowOf(locating).getMessage());
		assertNull(lv.getAdapter());

		shadowOf(locationManager()).simulateLocation(fix(43.80, 87.60));
		waitFor(() -> lv.getAdapter() != null);
		assertTrue(!locating.isShowing());
		assertEquals("乌鲁木齐南站—哈密", row(lv, 0, R.id.start));
		assertEquals("3.3公里", row(lv, 0, R.id.distance));
		assertEquals("乌鲁木齐东站—吐鲁番", row(lv, 1, R.id.start));
		assertEquals("乌鲁木齐北站—喀什", row(lv, 2, R.id.start));
		assertEquals("16.7公里", row(lv, 2, R.id.distance));
		assertEquals("厢式车", row(lv, 0, R.id.tv1));

		pick(a, 1);
		assertLogin(a);
		assertTrue(shadowOf(lv).performItemClick(0));
		assertLogin(a);

		login(a, other);
		assertTrue(shadowOf(lv).performItemClick(1));
		TruckDetailActivity d = start(TruckDetailActivity.class, next(a));
		waitFor(() -> text(d, R.id.driver_phone).length() > 0);
		assertEquals("乌鲁木齐东站", text(d, R.id.start));
		assertEquals(View.GONE, d.findViewById(R.id.switch_status).getVisibility());
		click(d, R.id.contact);
		Intent call = next(d);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800020002", call.getDataString());

		login(a, me);
		pick(a, 1);
		waitFor(() -> "我的发布".equals(text(a, R.id.title)));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("空闲", row(lv, 0, R.id.sub_tv1));
		assertTrue(shadowOf(lv).performItemClick(0));
		Intent open = next(a);
		TruckDetailActivity mine = start(TruckDetailActivity.class, open);
		waitFor(() -> mine.findViewById(R.id.switch_status).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, mine.findViewById(R.id.contact).getVisibility());
		click(mine, R.id.switch_status);
		waitFor(mine::isFinishing);
		assertEquals("操作成功", toast());
		shadowOf(a).receiveResult(open, shadowOf(mine).getResultCode(), shadowOf(mine).getResultIntent());
		waitFor(() -> "忙碌".equals(row(lv, 0, R.id.sub_tv1)));
	}
}
