/*
 * Exercises the map screens against the test server with a set device location: road reports,
 * nearby service search, repair shops, the refusals when no location, result or network is there,
 * and two helpers for elapsed time and map fitting. fix sets both the device's newest location and
 * the Geocoder's answer, so screens that turn the location into an address see a known street;
 * NaviTest uses it too. user registers accounts by posting a multipart form straight to the
 * server, so tests can own several users without going through the registration screen.
 */
package com.cyrelia.sei.lorry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.bean.AutoZoomAndLocation;
import com.cyrelia.sei.lorry.bean.PoiAddress;
import com.cyrelia.sei.lorry.util.MapUtils;
import com.cyrelia.sei.lorry.util.TimeUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGeocoder;

public class MapsTest extends LorryTest {

	/** The device's newest fix and the Geocoder's address for it. */
	static void fix(double lat, double lon, String addr, String city) {
		// knownFix supplies the location; the Geocoder shadow below supplies the address for it.
		knownFix(lat, lon);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, addr);
		a.setLocality(city);
		// The shadow Geocoder returns this single address for any location asked, giving the
		// address line and city for every lookup.
		Shadow.<ShadowGeocoder>extract(MyApplication.getInstance().getLocationClient().getGeocoder())
				.setFromLocation(Collections.singletonList(a));
	}

	/** A new user registered on the server as RegisteTruckActivity does it; returns the user id. */
	static String user(String phone, String nick) throws Exception {
		MultipartEntity e = new MultipartEntity();
		e.addPart("phone", new StringBody(phone));
		e.addPart("password", new StringBody("pw1234"));
		// The nickname is sent as UTF-8 so the Chinese name reaches the server intact.
		e.addPart("nickName", new StringBody(nick, StandardCharsets.UTF_8));
		// Any image bytes satisfy the upload; the server's oil.png is reused.
		e.addPart("image", new ByteArrayBody(server.image("oil.png"), "a.png"));
		HttpPost post = new HttpPost(server.url() + "register.action");
		post.setEntity(e);
		String r = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
		// The server's reply is JSON with the new id under "userid".
		return new JSONObject(r).getString("userid");
	}

	@Test
	public void roadReportsShowReportAndTap() throws Exception {
		String other = user("13800030001", "老王");
		String me = user("13800030002", "小李");
		// The other user's report sits 0.01 degrees of latitude north of the fix, about 1.11 km,
		// which the panel later shows as "1.1公里"; the service answers "1" on success.
		assertEquals("1", new HttpWebService().uploadRoadConditon(other, 36.1334, 103.8765, 2, "兰州北滨河路").trim());
		fix(36.1234, 103.8765, "兰州市城关区", "兰州市");

		PintuActivity p = start(PintuActivity.class, null);
		// Reports load asynchronously into the overlay mo, so the test waits for at least one
		// item.
		waitFor(() -> p.mo != null && p.mo.size() > 0);
		PintuActivity.RoadCondition seen = p.mo.getItem(0).getRoadCondition();
		assertEquals("兰州北滨河路", seen.addr);

		// Reporting without a login opens the login screen with a toast.
		click(p, R.id.pintu_report_view);
		assertEquals(LoginActivity.class.getName(), next(p).getComponent().getClassName());
		assertEquals(p.getString(R.string.login_toast), toast());
		login(p, me);
		click(p, R.id.pintu_report_view);
		GridView grid = p.findViewById(R.id.pintu_report_gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Six kinds of report are offered; the one at position 3 reads "施工".
		assertEquals(6, grid.getAdapter().getCount());
		View kind = grid.getAdapter().getView(3, null, grid);
		assertEquals("施工", ((TextView) kind.findViewById(R.id.report_txt)).getText().toString());
		grid.performItemClick(kind, 3, 3);
		// The new report joins the overlay with the nickname "我" rather than the user's own nick.
		waitFor(() -> p.mo.size() > 1 && "我".equals(p.mo.getItem(p.mo.size() - 1).getRoadCondition().nickName));
		// Position 3 in the grid is sent as condition 4, one above the position.
		assertEquals(4, p.mo.getItem(p.mo.size() - 1).getRoadCondition().condition);
		assertEquals(2, p.mo.size());
		JSONArray roads = server.table("roads");
		JSONObject mine = roads.getJSONObject(roads.length() - 1);
		assertEquals(me, mine.getString("userId"));
		// The address stored on the server is the Geocoder's line for the fix.
		assertEquals("兰州市城关区", mine.getString("address"));

		// Tapping the first item, the other user's report, opens the center panel with its kind,
		// distance, age, place and nick.
		p.mo.performTap(0);
		assertEquals(View.VISIBLE, p.findViewById(R.id.pintu_center).getVisibility());
		assertEquals("拥堵", text(p, R.id.pintu_selected_name));
		assertEquals("距离：1.1公里", text(p, R.id.pintu_selected_dis));
		assertEquals("刚刚", text(p, R.id.pintu_selected_time));
		assertEquals("地点：兰州北滨河路", text(p, R.id.pintu_selected_addr));
		assertEquals("老王", text(p, R.id.pintu_selected_nick));
		// The avatar loads asynchronously, so only its eventual visibility is checked.
		waitFor(() -> p.findViewById(R.id.pintu_selected_touxiang).getVisibility() == View.VISIBLE);
	}

	@Test
	public void nearbyServicesSearchSwitchCategoryAndNavigate() {
		// With this fix the search starts on food and finds five results.
		fix(39.8946, 116.3222, "北京市丰台区莲花池东路118号", "北京市");
		RoundServiceActivity r = start(RoundServiceActivity.class, null);
		waitFor(() -> r.mo != null);
		assertEquals("周边美食", text(r, R.id.title));
		assertEquals("共搜索到5个结果", text(r, R.id.search_result_tv));
		assertEquals(5, r.mo.size());

		click(r, R.id.path_btn);
		View menu = r.findViewById(R.id.round_service_guidance);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The guidance menu's items are found by the ids 1 and 2; item 1 switches to lodging, with
		// three results, and closes the menu.
		assertTrue(menu.findViewById(1).performClick());
		waitFor(() -> text(r, R.id.search_result_tv).equals("共搜索到3个结果"));
		assertEquals("周边住宿", text(r, R.id.title));
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(3, r.mo.size());

		r.mo.performTap(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping a result attaches the popup to the map view, showing the place's name and
		// distance.
		assertEquals(r.mapView, r.popView.getParent());
		assertEquals("如家快捷酒店(北京西站店)", r.nameTV.getText().toString());
		assertEquals("434米", r.disTV.getText().toString());
		assertTrue(r.popView.findViewById(R.id.navigate).performClick());
		Intent navi = next(r);
		assertEquals(NaviInputActivity.class.getName(), navi.getComponent().getClassName());
		// Navigate hands the tapped place to NaviInputActivity as a PoiAddress under
		// "key_end_poiaddr".
		PoiAddress end = (PoiAddress) navi.getSerializableExtra("key_end_poiaddr");
		assertEquals("丰台区莲花池东路120号", end.getAddress());
		assertEquals(39.8968, end.getLatitude(), 1e-5);
	}

	@Test
	public void repairShopsNearTheFixWithDistanceAndNavigate() {
		fix(39.8946, 116.3222, "北京市丰台区莲花池东路118号", "北京市");
		RepairsListActivity r = start(RepairsListActivity.class, null);
		ListView list = r.findViewById(R.id.ListView01);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("诚信汽车修理厂", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The first shop is about 1.778 km from the fix.
		assertEquals("距离此处约1.778公里", ((TextView) row.findViewById(R.id.distance)).getText().toString());
		assertTrue(row.findViewById(R.id.navigate).performClick());
		Intent navi = next(r);
		assertEquals(NaviInputActivity.class.getName(), navi.getComponent().getClassName());
		// External storage is set to mounted before NaviInputActivity starts, as NaviTest also
		// does.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NaviInputActivity n = start(NaviInputActivity.class, navi);
		// The shop passed on fills the end field and the end address's coordinates.
		assertEquals("海淀区莲花池西路12号", n.endET.getText().toString());
		assertEquals(39.8985, n.endAddress.getLatitude(), 1e-5);
	}

	@Test
	public void withoutAFixNothingIsReportedSearchedOrNavigated() {
		PintuActivity p = start(PintuActivity.class, null);
		login(p, "1");
		click(p, R.id.pintu_navi_view);
		click(p, R.id.pintu_report_view);
		// Neither navigation nor reporting opens a screen, and the report grid stays hidden.
		assertEquals(null, next(p));
		assertEquals("暂无法定位您的位置！", toast());
		assertEquals(View.GONE, p.findViewById(R.id.pintu_report_gridview).getVisibility());

		RoundServiceActivity r = start(RoundServiceActivity.class, null);
		click(r, R.id.path_btn);
		assertTrue(r.findViewById(R.id.round_service_guidance).findViewById(2).performClick());
		assertEquals("暂无法定位您的位置", toast());
		// The category stays on food when the switch is refused.
		assertEquals("周边美食", text(r, R.id.title));
	}

	@Test
	public void refusedReportsEmptySearchesAndNoNetworkAreToldSo() throws Exception {
		fix(36.1234, 103.8765, "兰州市城关区", "兰州市");
		PintuActivity p = start(PintuActivity.class, null);
		waitFor(() -> p.getRoadTask != null);
		// User id "0" makes the upload fail, which shows as "上传失败".
		login(p, "0");
		click(p, R.id.pintu_report_view);
		GridView grid = p.findViewById(R.id.pintu_report_gridview);
		grid.performItemClick(null, 0, 0);
		waitFor(() -> "上传失败".equals(toast()));
		MyApplication.stopLocation(); // each screen left stops locating in onPause

		RoundServiceActivity r = start(RoundServiceActivity.class, null);
		// An empty search shows a toast and hides the result count.
		waitFor(() -> "抱歉，未找到结果".equals(toast()));
		assertEquals(View.GONE, r.findViewById(R.id.search_result_tv).getVisibility());
		MyApplication.stopLocation();
		RepairsListActivity shops = start(RepairsListActivity.class, null);
		waitFor(() -> !shops.locatingDialog.isShowing());
		// When no shops come back the locating dialog closes and no adapter is set.
		assertEquals(null, ((ListView) shops.findViewById(R.id.ListView01)).getAdapter());

		MyApplication.stopLocation();
		// With no active network the shop list reports "网络异常" instead of searching.
		shadowOf((ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(RepairsListActivity.class, null);
		waitFor(() -> "网络异常".equals(toast()));
	}

	@Test
	public void timeAgoAsThePanelShowsIt() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		long now = System.currentTimeMillis();
		String[] want = { "刚刚", "5分钟前", "3小时前", "2天前" };
		// Each age is one second past its unit's edge so the run's own time cannot push it back:
		// 20 s gives "刚刚", 5 min 1 s "5分钟前", 3 h 1 s "3小时前", 2 days 1 s "2天前".
		long[] ago = { 20000, 5 * 60000 + 1000, 3 * 3600000 + 1000, 2 * 86400000 + 1000 };
		for (int i = 0; i < ago.length; i++) {
			assertEquals(want[i], TimeUtils.getTimeDiff(TimeUtils.getTimeDate(f.format(new Date(now - ago[i])))));
		}
		// A date that cannot be parsed gives an empty string.
		assertEquals("", TimeUtils.getTimeDiff(TimeUtils.getTimeDate("昨天")));
	}

	@Test
	public void theMapFitCoversEveryPoint() {
		// Latitudes run from 38.0 to 39.5 degrees, so the center is 38.75 and the span 1.5;
		// longitudes run from 115 to 117, giving center 116 and span 2. All values are in
		// millionths of a degree.
		AutoZoomAndLocation.In in = new AutoZoomAndLocation.In();
		in.points.add(new GeoPoint(39000000, 116000000));
		in.points.add(new GeoPoint(39500000, 115000000));
		in.points.add(new GeoPoint(38000000, 117000000));
		AutoZoomAndLocation.Out out = MapUtils.autoZoomAndLocation(in);
		assertEquals(38750000, out.center.getLatitudeE6());
		assertEquals(116000000, out.center.getLongitudeE6());
		assertEquals(1500000, out.latitudeSpanE6);
		assertEquals(2000000, out.longitudeSpanE6);
	}
}
