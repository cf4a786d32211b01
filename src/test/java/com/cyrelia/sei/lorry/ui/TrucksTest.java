/*
 * Robolectric tests of the truck listing screen, TruckGoodActivity, against records posted through
 * the Listings helpers. The list waits behind a locating dialog until a usable fix arrives, sorts
 * entries nearest first, and asks for login before opening details or the user's own entries.
 * Publishing is checked for fields prefilled from the profile, for the order in which the form
 * refuses bad input, and for saving with no photo. Each test registers its own phone number, so
 * its user and records are its own.
 */
package com.cyrelia.sei.lorry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyrelia.sei.lorry.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TrucksTest extends Listings {

	/**
	 * Posts one truck for user with a fixed size, type "2" and longitude 87.6, so with a fix at
	 * 87.6 only latitude changes the distance.
	 */
	static void truck(String user, String start, String end, double lat, String phone) throws Exception {
		post("czh_message", "userId", user, "start", start, "end", end, "type", "2", "license", "新A12345",
				"weight", "10", "width", "2", "height", "2.5", "length", "6", "name", "王师傅", "phone", phone,
				"lat", "" + lat, "lon", "87.6");
	}

	/** The truck list with a fix already known, logged in as user. */
	static TruckGoodActivity trucksAt(double lat, double lon, String user) {
		// Supplying the fix before the tile is clicked lets the list load without a newFix call.
		// The wait ends once an adapter is set.
		knownFix(lat, lon);
		TruckGoodActivity a = fromTile(R.id.tile_truck, TruckGoodActivity.class);
		waitFor(() -> list(a).getAdapter() != null);
		login(a, user);
		return a;
	}

	@Test
	public void trucksNearbyWaitForAFixAndOpenDetailsAfterLogin() throws Exception {
		String other = register("13800020001");
		String me = register("13800020002");
		truck(other, "乌鲁木齐北站", "喀什", 43.95, "13800020001");
		truck(other, "乌鲁木齐南站", "哈密", 43.83, "13800020001");
		truck(me, "乌鲁木齐东站", "吐鲁番", 43.87, "13800020002");

		TruckGoodActivity a = fromTile(R.id.tile_truck, TruckGoodActivity.class);
		ProgressDialog locating = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在定位您的位置", shadowOf(locating).getMessage());
		newFix(0.5, 87.6); // below 1: not a fix
		// Two seconds after a latitude below 1, the dialog must still be up and no adapter set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(locating.isShowing());
		assertNull(list(a).getAdapter());
		newFix(43.80, 87.6);
		waitFor(() -> list(a).getAdapter() != null);
		assertFalse(locating.isShowing());
		// Rows are nearest first from 43.80: 0.03 degrees of latitude is about 3.3 km, 43.87 about
		// 7.8 km, and 0.15 degrees about 16.7 km.
		assertEquals("乌鲁木齐南站—哈密", row(a, 0, R.id.start));
		assertEquals("3.3公里", row(a, 0, R.id.distance));
		assertEquals("乌鲁木齐东站—吐鲁番", row(a, 1, R.id.start));
		assertEquals("乌鲁木齐北站—喀什", row(a, 2, R.id.start));
		assertEquals("16.7公里", row(a, 2, R.id.distance));

		// Before login, both the my-entries tab and a row tap lead to the login screen.
		pick(a, 1);
		assertLogin(next(a));
		assertLogin(tapRow(a, 0));

		login(a, other);
		// Row 1 was posted by me, so another user sees it without the status switch, and the call
		// targets the poster's number.
		TruckDetailActivity d = start(TruckDetailActivity.class, tapRow(a, 1));
		waitFor(() -> text(d, R.id.start).equals("乌鲁木齐东站"));
		assertEquals(View.GONE, d.findViewById(R.id.switch_status).getVisibility());
		assertCall(d, "13800020002");

		login(a, me);
		pick(a, 1);
		waitFor(() -> "我的发布".equals(text(a, R.id.title)));
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("空闲", row(a, 0, R.id.sub_tv1));
		Intent open = tapRow(a, 0);
		// Toggling switch_status in the owner's detail screen turns the row from 空闲 to 忙碌 once the
		// list reloads.
		finishEntry(a, open, start(TruckDetailActivity.class, open), R.id.switch_status);
		waitFor(() -> "忙碌".equals(row(a, 0, R.id.sub_tv1)));
	}

	@Test
	public void publishTruckPrefilledWithoutPhotoShowsInListAndMyEntries() throws Exception {
		String me = register("13800020003", "chepai", "新B23456", "weight", "8", "length", "5", "width", "2",
				"height", "2.2", "realName", "马师傅");
		TruckGoodActivity a = trucksAt(45.58, 84.89, me);
		click(a, R.id.my_publish);
		Intent open = next(a);
		PublishTruckActivity p = start(PublishTruckActivity.class, open);
		// The form is filled from the profile fields passed to register, so the wait ends on the
		// licence.
		waitFor(() -> text(p, R.id.truck_license).equals("新B23456"));
		assertEquals("8", text(p, R.id.truck_weight));
		assertEquals("马师傅", text(p, R.id.driver_name));
		assertEquals("13800020003", text(p, R.id.driver_phone));
		refused(p, "请选择车型", R.id.start, "克拉玛依", R.id.end, "奎屯");
		// Type 3 is stored as "3" and shown as 冷藏车 in the list.
		pickType(p, 3);
		publish(a, open, p);
		JSONObject t = mine("trucks", me);
		assertEquals("新B23456", t.getString("license"));
		assertEquals("3", t.getString("type"));
		assertEquals("", t.getString("image"));

		waitFor(() -> list(a).getAdapter().getCount() > 0 && "克拉玛依—奎屯".equals(row(a, 0, R.id.start)));
		assertEquals("冷藏车", row(a, 0, R.id.tv1));
		// 22 is the product of the length 5, width 2 and height 2.2 registered above.
		assertEquals("22m", row(a, 0, R.id.sub_tv2));
		assertNull(row(a, 0, R.id.distance)); // published here: a distance of 0 is not shown
		pick(a, 1);
		waitFor(() -> "我的发布".equals(text(a, R.id.title)));
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("克拉玛依—奎屯", row(a, 0, R.id.start));
	}

	@Test
	public void publishTruckRefusesEachBadField() throws Exception {
		String me = register("13800020004");
		trucksAt(45.58, 84.89, me);
		PublishTruckActivity p = start(PublishTruckActivity.class, null);
		waitFor(() -> text(p, R.id.driver_phone).equals("13800020004"));
		refused(p, "请输入出发地和目的地");
		refused(p, "车牌号输入错误", R.id.start, "克拉玛依", R.id.end, "奎屯", R.id.truck_license, "新C1234");
		refused(p, "请输入载重", R.id.truck_license, "新C12345");
		refused(p, "请选择车型", R.id.truck_weight, "0");
		pickType(p, 0);
		refused(p, "请完善驾驶员信息");
		refused(p, "手机号输入错误", R.id.driver_name, "马师傅", R.id.driver_phone, "1380002");
		refused(p, "载重填写错误", R.id.driver_phone, "13800020004");
		refused(p, "数据格式填写错误", R.id.truck_weight, "五");
		refused(p, "高度度填写错误", R.id.truck_weight, "5", R.id.truck_height, "0");
		refused(p, "宽度填写错误", R.id.truck_height, "2", R.id.truck_width, "-2");
		refused(p, "长度填写错误", R.id.truck_width, "2", R.id.truck_length, "0");
		// No refusal may have stored a truck.
		assertNull(mine("trucks", me));
	}

	@Test
	public void myEntriesBeforeAFixThenNearbyLocatesAgainAndABadReplyKeepsTheRows() throws Exception {
		String me = register("13800020005");
		truck(me, "伊宁", "霍尔果斯", 40.0, "13800020005");
		MainPageActivity main = start(MainPageActivity.class, null); // no user id stored yet
		click(main, R.id.tile_truck);
		TruckGoodActivity a = start(TruckGoodActivity.class, next(main));
		ProgressDialog locating = (ProgressDialog) ShadowDialog.getLatestDialog();
		locating.cancel(); // before any fix
		pick(a, 1);
		assertLogin(next(a));

		login(a, me);
		pick(a, 1);
		waitFor(() -> "我的发布".equals(text(a, R.id.title)));
		pick(a, 0); // still no fix: locating again
		assertTrue(locating.isShowing());
		// Pausing and resuming while locating keeps the dialog showing. Only the later fix at 40.0
		// dismisses it and returns the title to 车找货.
		a.onPause(); // the user leaves and comes back
		a.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locating.isShowing());
		newFix(40.0, 87.6);
		waitFor(() -> "车找货".equals(text(a, R.id.title)));
		assertEquals("伊宁—霍尔果斯", row(a, 0, R.id.start));

		int rows = list(a).getAdapter().getCount();
		// A reply missing fields must only toast 数据异常. After idling, both the adapter count and
		// the first shown row stay as before.
		a.new GetPublishTrucks(a, 40.0, 87.6).handleResult("[{\"chufa\":\"伊宁\"}]"); // a record lacking fields
		assertEquals("数据异常", toast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(rows, list(a).getAdapter().getCount());
		assertEquals("伊宁—霍尔果斯", ((TextView) list(a).getChildAt(0).findViewById(R.id.start)).getText().toString());
	}

	@Test
	public void publishTruckAfterAGalleryWithoutPathAndACancelledCamera() throws Exception {
		String me = register("13800020006");
		TruckGoodActivity a = trucksAt(44.3, 86.0, me);
		click(a, R.id.my_publish);
		Intent open = next(a);
		PublishTruckActivity p = start(PublishTruckActivity.class, open);
		waitFor(() -> text(p, R.id.driver_phone).equals("13800020006"));
		type(p, R.id.start, "石河子");
		type(p, R.id.end, "奎屯");
		type(p, R.id.truck_license, "新C12345");
		type(p, R.id.truck_weight, "5");
		type(p, R.id.driver_name, "马师傅");
		pickType(p, 0);
		gallery(p); // a gallery that gives no file path
		// The camera returns RESULT_CANCELED with no data after a gallery pick without a path, and
		// the truck is still published with an empty image.
		shadowOf(p).receiveResult(picture(p, R.id.menu_item_one), Activity.RESULT_CANCELED, null); // no picture taken
		publish(a, open, p);
		assertEquals("", mine("trucks", me).getString("image"));
	}
}
