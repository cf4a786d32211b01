package com.cyrelia.sei.lorry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.GoodInfo;
import com.cyrelia.sei.lorry.util.MenuUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class GoodsTest extends Listings {

	static void goods(String user, String start, double lat, String validTime) throws Exception {
		post("hzc_message", "userId", user, "start", start, "end", "日喀则", "goodType", "青稞", "goodVolume", "12",
				"goodWeight", "3", "goodCount", "40", "sendName", "次仁", "sendNum", "13800021001", "realName", "次仁",
				"idNum", "540102198001011234", "truckType", "1", "lat", "" + lat, "lon", "91.13", "validTime", validTime);
	}

	@Test
	public void goodsNearbyWaitForAFixAndOpenDetailsAfterLogin() throws Exception {
		String other = register("13800021001");
		String me = register("13800021002");
		String future = LocalDate.now().plusDays(3).toString();
		goods(other, "拉萨北", 29.70, future);
		goods(other, "拉萨西", 29.66, "2020-01-01");
		goods(me, "拉萨东", 29.68, future);

		GoodTruckActivity a = fromTile(R.id.tile_good, GoodTruckActivity.class);
		assertNull(list(a).getAdapter()); // waiting for a fix
		newFix(29.65, 91.13);
		waitFor(() -> list(a).getAdapter() != null);
		assertEquals("拉萨西—日喀则", row(a, 0, R.id.start));
		assertEquals("1.1公里", row(a, 0, R.id.distance));
		assertEquals("求高栏车", row(a, 0, R.id.sub_tv1));
		assertEquals("12m", row(a, 0, R.id.tv2));
		assertNull(row(a, 0, R.id.is_valid)); // its valid date has passed
		assertEquals("拉萨东—日喀则", row(a, 1, R.id.start));
		assertEquals("拉萨北—日喀则", row(a, 2, R.id.start));
		assertEquals("5.6公里", row(a, 2, R.id.distance));
		assertNotNull(row(a, 2, R.id.is_valid));

		pick(a, 1);
		assertLogin(next(a));
		assertLogin(tapRow(a, 0));

		login(a, other);
		GoodDetailActivity d = start(GoodDetailActivity.class, tapRow(a, 1));
		waitFor(() -> text(d, R.id.start).equals("拉萨东"));
		assertEquals("高栏车", text(d, R.id.truck_type));
		assertEquals(View.GONE, d.findViewById(R.id.finish).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.real_test).getVisibility());
		assertCall(d, "13800021001");

		login(a, me);
		pick(a, 1);
		waitFor(() -> list(a).getAdapter().getCount() == 1 && "拉萨东—日喀则".equals(row(a, 0, R.id.start)));
		Intent open = tapRow(a, 0);
		finishEntry(a, open, start(GoodDetailActivity.class, open), R.id.finish);
		waitFor(() -> ((GoodInfo) list(a).getAdapter().getItem(0)).getStatus() == 1);

		pick(a, 0); // back to the nearby list, on the rows that my entries used
		waitFor(() -> "拉萨西".equals(((GoodInfo) list(a).getAdapter().getItem(0)).getStart()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TextView distance = list(a).getChildAt(0).findViewById(R.id.distance);
		assertEquals(View.VISIBLE, distance.getVisibility());
		assertEquals("1.1公里", distance.getText().toString());
	}

	static void validTime(Activity form, LocalDate day) {
		click(form, R.id.valid_time);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void publishGoodsRefusesEachBadFieldThenPostsWithPhoto() throws Exception {
		String me = register("13800021003");
		knownFix(31.48, 92.05);
		GoodTruckActivity a = fromTile(R.id.tile_good, GoodTruckActivity.class);
		waitFor(() -> list(a).getAdapter() != null);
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
		refused(p, "请填写货物类型", R.id.start, "那曲", R.id.end, "昌都");
		refused(p, "请填写货物体积", R.id.good_type, "牦牛肉");
		refused(p, "请填写货物质量", R.id.good_volume, "0");
		refused(p, "请填写车型要求", R.id.good_weight, "0");
		pickType(p, 3);
		refused(p, "请完善发货人信息");
		refused(p, "手机号输入错误", R.id.send_name, "扎西", R.id.send_phone, "1280002100");
		refused(p, "货物体积填写错误", R.id.send_phone, "13800021003");
		refused(p, "货物重量填写错误", R.id.good_volume, "8");
		refused(p, "数据格式填写错误", R.id.good_weight, "两吨");
		type(p, R.id.good_weight, "2");
		assertNull(mine("goods", me));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(p, R.id.select_image);
		assertTrue(MenuUtils.dialog.findViewById(R.id.menu_item_one).performClick()); // 拍照
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath())));
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		publish(a, open, p);
		JSONObject g = mine("goods", me);
		assertEquals("那曲", g.getString("start"));
		assertEquals("3", g.getString("truckType"));
		assertEquals(LocalDate.now().toString(), g.getString("validTime"));
		assertNotNull(server.image(g.getString("image")));

		waitFor(() -> list(a).getAdapter().getCount() > 0 && "那曲—昌都".equals(row(a, 0, R.id.start)));
		assertNotNull(row(a, 0, R.id.is_valid));
	}
}
