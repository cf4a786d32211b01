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
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.AppDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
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
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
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

	/** Picks a truck type from the form's pop-up list. */
	static void pickType(Activity a, int row) {
		click(a, R.id.truck_type);
		ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.pop_list);
		assertTrue(shadowOf(types).performItemClick(row));
	}

	static void refused(Activity a, String why) {
		click(a, R.id.publish);
		assertEquals(why, toast());
	}

	/** Confirms the "发布成功" dialog and hands the form's result to the list. */
	static void published(Activity list, Intent open, Activity form) {
		waitFor(() -> AppDialog.aDialog != null && AppDialog.aDialog.isShowing()
				&& "发布成功".equals(((TextView) AppDialog.aDialog.findViewById(R.id.dialogWindowMessageContent)).getText().toString()));
		assertTrue(AppDialog.aDialog.findViewById(R.id.dialogWindowLeftBtn).performClick());
		assertTrue(form.isFinishing());
		shadowOf(list).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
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

		shadowOf(locationManager()).simulateLocation(fix(0.5, 87.60)); // below 1: no fix yet
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(locating.isShowing());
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

	@Test
	public void publishTruckPrefilledWithoutPhotoShowsInListAndMyEntries() throws Exception {
		String me = register("13800020003", "chepai", "新B23456", "weight", "8", "length", "5", "width", "2",
				"height", "2.2", "realName", "马师傅");
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.58, 84.89));
		TruckGoodActivity a = fromTile(R.id.tile_truck, TruckGoodActivity.class);
		ListView lv = a.findViewById(R.id.truck_list);
		waitFor(() -> lv.getAdapter() != null);
		login(a, me);
		click(a, R.id.my_publish);
		Intent open = next(a);
		PublishTruckActivity p = start(PublishTruckActivity.class, open);
		waitFor(() -> text(p, R.id.truck_license).length() > 0);
		assertEquals("新B23456", text(p, R.id.truck_license));
		assertEquals("8", text(p, R.id.truck_weight));
		assertEquals("马师傅", text(p, R.id.driver_name));
		assertEquals("13800020003", text(p, R.id.driver_phone));
		type(p, R.id.start, "克拉玛依");
		type(p, R.id.end, "奎屯");
		refused(p, "请选择车型");
		pickType(p, 3);
		assertEquals("冷藏车", text(p, R.id.truck_type));
		click(p, R.id.publish);
		published(a, open, p);
		JSONObject t = mine("trucks", me);
		assertEquals("新B23456", t.getString("license"));
		assertEquals("3", t.getString("type"));
		assertEquals("", t.getString("image"));

		waitFor(() -> lv.getAdapter().getCount() > 0 && "克拉玛依—奎屯".equals(row(lv, 0, R.id.start)));
		assertEquals("冷藏车", row(lv, 0, R.id.tv1));
		assertNull(row(lv, 0, R.id.distance)); // published here: distance 0 is not shown
		assertEquals("22m", row(lv, 0, R.id.sub_tv2));
		pick(a, 1);
		waitFor(() -> "我的发布".equals(text(a, R.id.title)));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("克拉玛依—奎屯", row(lv, 0, R.id.start));
	}

	/** The server's newest record of a user in a table. */
	static JSONObject mine(String table, String user) throws Exception {
		JSONArray all = server.table(table);
		for (int i = all.length() - 1; i >= 0; i--) {
			if (all.getJSONObject(i).getString("userId").equals(user)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void publishTruckRefusesEachBadField() throws Exception {
		String me = register("13800020004");
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.58, 84.89));
		TruckGoodActivity a = fromTile(R.id.tile_truck, TruckGoodActivity.class);
		waitFor(() -> ((ListView) a.findViewById(R.id.truck_list)).getAdapter() != null);
		login(a, me);
		PublishTruckActivity p = start(PublishTruckActivity.class, null);
		waitFor(() -> text(p, R.id.driver_phone).length() > 0);
		refused(p, "请输入出发地和目的地");
		type(p, R.id.start, "克拉玛依");
		type(p, R.id.end, "奎屯");
		type(p, R.id.truck_license, "新C1234");
		refused(p, "车牌号输入错误");
		type(p, R.id.truck_license, "新C12345");
		refused(p, "请输入载重");
		type(p, R.id.truck_weight, "0");
		refused(p, "请选择车型");
		pickType(p, 0);
		refused(p, "请完善驾驶员信息");
		type(p, R.id.driver_name, "马师傅");
		type(p, R.id.driver_phone, "1380002");
		refused(p, "手机号输入错误");
		type(p, R.id.driver_phone, "13800020004");
		refused(p, "载重填写错误");
		type(p, R.id.truck_weight, "五");
		refused(p, "数据格式填写错误");
		type(p, R.id.truck_weight, "5");
		type(p, R.id.truck_height, "0");
		refused(p, "高度度填写错误");
		type(p, R.id.truck_height, "2");
		type(p, R.id.truck_width, "-2");
		refused(p, "宽度填写错误");
		type(p, R.id.truck_width, "2");
		type(p, R.id.truck_length, "0");
		refused(p, "长度填写错误");
		assertNull(mine("trucks", me));
	}
}
