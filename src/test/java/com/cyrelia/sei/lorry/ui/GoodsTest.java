package com.cyrelia.sei.lorry.ui;

import static com.cyrelia.sei.lorry.ui.TrucksTest.assertLogin;
import static com.cyrelia.sei.lorry.ui.TrucksTest.fix;
import static com.cyrelia.sei.lorry.ui.TrucksTest.fromTile;
import static com.cyrelia.sei.lorry.ui.TrucksTest.locationManager;
import static com.cyrelia.sei.lorry.ui.TrucksTest.mine;
import static com.cyrelia.sei.lorry.ui.TrucksTest.pick;
import static com.cyrelia.sei.lorry.ui.TrucksTest.pickType;
import static com.cyrelia.sei.lorry.ui.TrucksTest.post;
import static com.cyrelia.sei.lorry.ui.TrucksTest.published;
import static com.cyrelia.sei.lorry.ui.TrucksTest.refused;
import static com.cyrelia.sei.lorry.ui.TrucksTest.register;
import static com.cyrelia.sei.lorry.ui.TrucksTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.GoodInfo;
import com.cyrelia.sei.lorry.util.MenuUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class GoodsTest extends LorryTest {

	static void goods(String user, String start, double lat, double lon, String validTime) throws IOException {
		post("hzc_message", "userId", user, "start", start, "end", "日喀则", "goodType", "青稞", "goodVolume", "12",
				"goodWeight", "3", "goodCount", "40", "sendName", "次仁", "sendNum", "13800021001", "realName", "次仁",
				"idNum", "540102198001011234", "truckType", "1", "lat", "" + lat, "lon", "" + lon, "validTime", validTime);
	}

	@Test
	public void goodsNearbyWaitForAFixAndOpenDetailsAfterLogin() throws Exception {
		String other = register("13800021001");
		String me = register("13800021002");
		String future = LocalDate.now().plusDays(3).toString();
		goods(other, "拉萨北", 29.70, 91.13, future);
		goods(other, "拉萨西", 29.66, 91.13, "2020-01-01");
		goods(me, "拉萨东", 29.68, 91.13, future);

		GoodTruckActivity a = fromTile(R.id.tile_good, GoodTruckActivity.class);
		ListView lv = a.findViewById(R.id.truck_list);
		ProgressDialog locating = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在定位您的位置", shadowOf(locating).getMessage());
		assertTrue(locating.isShowing());
		assertNull(lv.getAdapter());
		shadowOf(locationManager()).simulateLocation(fix(29.65, 91.13));
		waitFor(() -> lv.getAdapter() != null);
		assertTrue(!locating.isShowing());
		assertEquals("拉萨西—日喀则", row(lv, 0, R.id.start));
		assertEquals("1.1公里", row(lv, 0, R.id.distance));
		assertEquals("求高栏车", row(lv, 0, R.id.sub_tv1));
		assertEquals("12m", row(lv, 0, R.id.tv2));
		assertEquals("3吨", row(lv, 0, R.id.tv3));
		assertNull(row(lv, 0, R.id.is_valid));
		assertEquals("拉萨东—日喀则", row(lv, 1, R.id.start));
		assertEquals("拉萨北—日喀则", row(lv, 2, R.id.start));
		assertEquals("5.6公里", row(lv, 2, R.id.distance));
		assertNotNull(row(lv, 2, R.id.is_valid));

		pick(a, 1);
		assertLogin(a);
		assertTrue(shadowOf(lv).performItemClick(0));
		assertLogin(a);

		login(a, other);
		assertTrue(shadowOf(lv).performItemClick(1));
		GoodDetailActivity d = start(GoodDetailActivity.class, next(a));
		waitFor(() -> text(d, R.id.send_phone).length() > 0);
		assertEquals("拉萨东", text(d, R.id.start));
		assertEquals("高栏车", text(d, R.id.truck_type));
		assertEquals(View.GONE, d.findViewById(R.id.finish).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.real_test).getVisibility());
		click(d, R.id.contact);
		Intent call = next(d);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800021001", call.getDataString());

		login(a, me);
		pick(a, 1);
		waitFor(() -> lv.getAdapter().getCount() == 1 && "拉萨东—日喀则".equals(row(lv, 0, R.id.start)));
		assertTrue(shadowOf(lv).performItemClick(0));
		Intent open = next(a);
		GoodDetailActivity mine = start(GoodDetailActivity.class, open);
		waitFor(() -> mine.findViewById(R.id.finish).getVisibility() == View.VISIBLE);
		assertEquals("540102198001011234", text(mine, R.id.id_num));
		click(mine, R.id.finish);
		waitFor(mine::isFinishing);
		assertEquals("操作成功", toast());
		shadowOf(a).receiveResult(open, shadowOf(mine).getResultCode(), shadowOf(mine).getResultIntent());
		waitFor(() -> ((GoodInfo) lv.getAdapter().getItem(0)).getStatus() == 1);

		pick(a, 0); // back to the nearby list, whose rows reuse those of my entries
		waitFor(() -> "拉萨西".equals(((GoodInfo) lv.getAdapter().getItem(0)).getStart()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("1.1公里", ((TextView) lv.getChildAt(0).findViewById(R.id.distance)).getText().toString());
		assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.distance).getVisibility());
	}

	/** Picks a date in the valid-time dialog. */
	static void validTime(Activity a, LocalDate day) {
		click(a, R.id.valid_time);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void publishGoodsRefusesEachBadFieldThenPostsWithPhoto() throws Exception {
		String me = register("13800021003");
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.48, 92.05));
		GoodTruckActivity a = fromTile(R.id.tile_good, GoodTruckActivity.class);
		ListView lv = a.findViewById(R.id.truck_list);
		waitFor(() -> lv.getAdapter() != null);
		login(a, me);
		click(a, R.id.my_publish);
		Intent open = next(a);
		PublishGoodActivity p = start(PublishGoodActivity.class, open);

		refused(p, "请输入有效时间");
		validTime(p, LocalDate.now().minusDays(1));
		refused(p, "有效时间输入错误");
		validTime(p, LocalDate.now());
		assertEquals(LocalDate.now().toString(), text(p, R.id.valid_time));
		refused(p, "请输入出发地和目的地");
		type(p, R.id.start, "那曲");
		type(p, R.id.end, "昌都");
		refused(p, "请填写货物类型");
		type(p, R.id.good_type, "牦牛肉");
		refused(p, "请填写货物体积");
		type(p, R.id.good_volume, "0");
		refused(p, "请填写货物质量");
		type(p, R.id.good_weight, "0");
		refused(p, "请填写车型要求");
		pickType(p, 3);
		refused(p, "请完善发货人信息");
		type(p, R.id.send_name, "扎西");
		type(p, R.id.send_phone, "1280002100");
		refused(p, "手机号输入错误");
		type(p, R.id.send_phone, "13800021003");
		refused(p, "货物体积填写错误");
		type(p, R.id.good_volume, "8");
		refused(p, "货物重量填写错误");
		type(p, R.id.good_weight, "两吨");
		refused(p, "数据格式填写错误");
		type(p, R.id.good_weight, "2");
		assertNull(mine("goods", me));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(p, R.id.select_image);
		assertTrue(MenuUtils.dialog.findViewById(R.id.menu_item_one).performClick());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		File photo = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		assertTrue(ImageIO.write(img, "jpg", photo));
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);

		click(p, R.id.publish);
		published(a, open, p);
		JSONObject g = mine("goods", me);
		assertEquals("那曲", g.getString("start"));
		assertEquals("3", g.getString("truckType"));
		assertEquals(LocalDate.now().toString(), g.getString("validTime"));
		assertNotNull(server.image(g.getString("image")));
		waitFor(() -> lv.getAdapter().getCount() > 0 && "那曲—昌都".equals(row(lv, 0, R.id.start)));
		assertEquals("求冷藏车", row(lv, 0, R.id.sub_tv1));
		assertNotNull(row(lv, 0, R.id.is_valid));
	}
}
