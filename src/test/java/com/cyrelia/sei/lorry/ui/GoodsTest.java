/*
 * Exercises the goods listing, detail and publishing screens reached from the goods tile, seeding
 * entries in the server's hzc_message table through goods and post. The tests cover sorting by
 * distance once a location arrives, login before opening or switching tabs, and marking one's own
 * entry finished. They also cover field-by-field refusals on the publish form, pictures that are
 * missing or unreadable, and row views reused between entries of different shapes. Dates are built
 * from LocalDate.now, so valid and expired entries keep that status whenever the tests run.
 */
package com.cyrelia.sei.lorry.ui;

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
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class GoodsTest extends Listings {

	/**
	 * Every field except owner, start, latitude and valid date is fixed, and longitude stays
	 * 91.13, so an entry's distance depends on latitude alone; truckType 1 is shown as 高栏车.
	 */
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
		// 2020-01-01 lies in the past, so this entry is expired yet still listed.
		goods(other, "拉萨西", 29.66, "2020-01-01");
		goods(me, "拉萨东", 29.68, future);

		GoodTruckActivity a = fromTile(R.id.tile_good, GoodTruckActivity.class);
		assertNull(list(a).getAdapter()); // waiting for a fix
		newFix(29.65, 91.13);
		waitFor(() -> list(a).getAdapter() != null);
		// From latitude 29.65, rows sort nearest first. 拉萨西 at 29.66 is 0.01 degree away, about
		// 1.1 km, then 拉萨东 at 29.68, then 拉萨北 at 29.70, 0.05 degree or 5.6 km.
		assertEquals("拉萨西—日喀则", row(a, 0, R.id.start));
		assertEquals("1.1公里", row(a, 0, R.id.distance));
		assertEquals("求高栏车", row(a, 0, R.id.sub_tv1));
		assertEquals("12m", row(a, 0, R.id.tv2));
		assertNull(row(a, 0, R.id.is_valid)); // its valid date has passed
		assertEquals("拉萨东—日喀则", row(a, 1, R.id.start));
		assertEquals("拉萨北—日喀则", row(a, 2, R.id.start));
		assertEquals("5.6公里", row(a, 2, R.id.distance));
		assertNotNull(row(a, 2, R.id.is_valid));

		// Without login, both switching to the my-entries tab (1) and tapping a row lead to login.
		pick(a, 1);
		assertLogin(next(a));
		assertLogin(tapRow(a, 0));

		login(a, other);
		// Logged in as the other user, the detail of 拉萨东, which was posted by me, hides finish and
		// real_test and offers a call to the sender number 13800021001.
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
		// After finishing, my entry's status becomes 1 in the refreshed list.
		waitFor(() -> ((GoodInfo) list(a).getAdapter().getItem(0)).getStatus() == 1);

		pick(a, 0); // back to the nearby list, on the rows that my entries used
		waitFor(() -> "拉萨西".equals(((GoodInfo) list(a).getAdapter().getItem(0)).getStart()));
		// Lets the list redraw before the first row is checked, since that row view may be reused
		// from my entries.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TextView distance = list(a).getChildAt(0).findViewById(R.id.distance);
		assertEquals(View.VISIBLE, distance.getVisibility());
		assertEquals("1.1公里", distance.getText().toString());
	}

	static void validTime(Activity form, LocalDate day) {
		click(form, R.id.valid_time);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, hence getMonthValue minus 1; idling runs the date
		// callback so the field is set before the caller reads it.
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

		// The refusals follow the form's checks in the order they fire; each message appears only
		// once the fields checked before it are valid.
		refused(p, "请输入有效时间");
		validTime(p, LocalDate.now().minusDays(1));
		// Yesterday is refused and today is accepted, so the check lets the current day pass.
		refused(p, "有效时间输入错误");
		validTime(p, LocalDate.now());
		assertEquals(LocalDate.now().toString(), text(p, R.id.valid_time));
		refused(p, "请输入出发地和目的地");
		refused(p, "请填写货物类型", R.id.start, "那曲", R.id.end, "昌都");
		refused(p, "请填写货物体积", R.id.good_type, "牦牛肉");
		// A volume and weight of 0 pass the "filled in" checks but fail later: 货物体积填写错误 until the
		// volume is 8, then 货物重量填写错误, then 数据格式填写错误 for 两吨.
		refused(p, "请填写货物质量", R.id.good_volume, "0");
		refused(p, "请填写车型要求", R.id.good_weight, "0");
		pickType(p, 3);
		refused(p, "请完善发货人信息");
		// 1280002100 has only ten digits, so it is refused as a phone number.
		refused(p, "手机号输入错误", R.id.send_name, "扎西", R.id.send_phone, "1280002100");
		refused(p, "货物体积填写错误", R.id.send_phone, "13800021003");
		refused(p, "货物重量填写错误", R.id.good_volume, "8");
		refused(p, "数据格式填写错误", R.id.good_weight, "两吨");
		type(p, R.id.good_weight, "2");
		// Nothing has been posted while the form keeps refusing.
		assertNull(mine("goods", me));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(p, R.id.select_image);
		assertTrue(MenuUtils.dialog.findViewById(R.id.menu_item_one).performClick()); // 拍照
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real 64 by 48 JPEG with ImageIO into the file the camera intent names.
		assertTrue(ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath())));
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		publish(a, open, p);
		JSONObject g = mine("goods", me);
		assertEquals("那曲", g.getString("start"));
		// truckType 3 comes from pickType(p, 3).
		assertEquals("3", g.getString("truckType"));
		assertEquals(LocalDate.now().toString(), g.getString("validTime"));
		assertNotNull(server.image(g.getString("image")));

		waitFor(() -> list(a).getAdapter().getCount() > 0 && "那曲—昌都".equals(row(a, 0, R.id.start)));
		// A valid date of today still marks the new row as valid.
		assertNotNull(row(a, 0, R.id.is_valid));
	}

	@Test
	public void myEntriesBeforeAFixThenNearbyLocatesAgainShowsReusedRowsWholeAndABadReplyKeepsThem() throws Exception {
		String me = register("13800021004");
		String future = LocalDate.now().plusDays(3).toString();
		goods(me, "林芝", 35.00, future);
		// 米林 has empty volume and weight and no count, real name or id number, so its row hides
		// those fields.
		post("hzc_message", "userId", me, "start", "米林", "end", "日喀则", "goodType", "药材", "goodVolume", "",
				"goodWeight", "", "sendName", "次仁", "sendNum", "13800021004", "truckType", "1", "lat", "35.01",
				"lon", "91.13", "validTime", future);
		GoodTruckActivity a = fromTile(R.id.tile_good, GoodTruckActivity.class);
		ProgressDialog locating = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Cancelling the locating dialog before any location lets the test reach my entries with
		// no nearby list.
		locating.cancel(); // before any fix
		login(a, me);
		pick(a, 1);
		waitFor(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 2);
		// Going back to nearby without a location shows the locating dialog again, and it stays up
		// through pause and resume.
		pick(a, 0); // still no fix: locating again
		assertTrue(locating.isShowing());
		a.onPause(); // the user leaves and comes back
		a.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locating.isShowing());
		newFix(35.00, 91.13);
		waitFor(() -> "林芝".equals(((GoodInfo) list(a).getAdapter().getItem(0)).getStart()));

		// Building row 1 and then rebinding the same view to row 0 checks that the fields hidden
		// for 米林 show again for 林芝, whose weight is 3.
		View reused = list(a).getAdapter().getView(1, null, list(a)); // 米林: no weight, no volume
		assertEquals(View.GONE, reused.findViewById(R.id.tv3).getVisibility());
		list(a).getAdapter().getView(0, reused, list(a));
		assertEquals(View.VISIBLE, reused.findViewById(R.id.tv3).getVisibility());
		assertEquals("3吨", ((TextView) reused.findViewById(R.id.tv3)).getText().toString());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.tv2).getVisibility());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.tv2_).getVisibility());

		int rows = list(a).getAdapter().getCount();
		// Feeds handleResult a record missing most fields; it toasts 数据异常, and the list keeps its
		// row count and content.
		a.new GetPublishGoods(a, 35.00, 91.13).handleResult("[{\"chufa\":\"林芝\"}]"); // a record lacking fields
		assertEquals("数据异常", toast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(rows, list(a).getAdapter().getCount());
		assertEquals("林芝—日喀则", ((TextView) list(a).getChildAt(0).findViewById(R.id.start)).getText().toString());
	}

	/** A WebP file with only its EXIF part (turned 90 degrees), no image. */
	static final byte[] NO_IMAGE = { 'R', 'I', 'F', 'F', 38, 0, 0, 0, 'W', 'E', 'B', 'P', 'E', 'X', 'I', 'F', 26, 0, 0, 0,
			'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };

	@Test
	public void publishGoodsAfterAGalleryWithoutPathAndAPictureThatCannotBeRead() throws Exception {
		String me = register("13800021005");
		knownFix(31.48, 92.05);
		GoodTruckActivity a = fromTile(R.id.tile_good, GoodTruckActivity.class);
		waitFor(() -> list(a).getAdapter() != null);
		login(a, me);
		click(a, R.id.my_publish);
		Intent open = next(a);
		PublishGoodActivity p = start(PublishGoodActivity.class, open);
		validTime(p, LocalDate.now());
		type(p, R.id.start, "那曲");
		type(p, R.id.end, "昌都");
		type(p, R.id.good_type, "牦牛肉");
		type(p, R.id.good_volume, "8");
		type(p, R.id.good_weight, "2");
		type(p, R.id.send_name, "扎西");
		type(p, R.id.send_phone, "13800021005");
		pickType(p, 3);
		gallery(p); // a gallery that gives no file path
		Intent camera = picture(p, R.id.menu_item_one);
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The file exists but holds no readable image; publishing still succeeds and stores an
		// empty image field.
		Files.write(photo.toPath(), NO_IMAGE);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(photo.exists());
		publish(a, open, p);
		assertEquals("", mine("goods", me).getString("image"));
	}
}
