/*
 * Drives the mall screens through Robolectric against the test server: the category list, the
 * per-category mall page and its title drop-down, item and tire details, insurance purchase,
 * leave-a-message forms and the hotline and rescue buttons. Small helpers read view text and
 * visibility, wait for server images and compare them pixel by pixel, pick drop-down rows and
 * press the AppDialog confirm button. record checks what a flow stored in a server table. Several
 * tests call a task's handleResult directly with a reply that is not a number, which reaches the
 * failure branches without the server refusing anything.
 */
package com.cyrelia.sei.lorry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.ItemBean;
import com.cyrelia.sei.lorry.tool.ListAdapter;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The mall, purchase contact, messages and rescue. Phones 1380004xxxx. */
public class MallTest extends LorryTest {

	/**
	 * Casts to TextView, so id must name a TextView under v; a missing id ends in a
	 * NullPointerException rather than a failed assert.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the raw visibility constant so callers compare it with View.GONE or View.VISIBLE
	 * directly.
	 */
	private static int shown(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	/** Waits until the view shows the server's image NAME. */
	private static void showsImage(ImageView iv, String name) {
		// Images load asynchronously, so the wait comes first; checking at once would see whatever
		// drawable the view held before the load finished.
		waitFor(() -> iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap() != null);
		// Decodes the server's own bytes for the same name, giving a reference bitmap to compare
		// with what the view shows.
		byte[] png = server.image(name);
		Bitmap expected = BitmapFactory.decodeByteArray(png, 0, png.length);
		// sameAs compares size, config and every pixel, and the image name is the failure message,
		// so a mismatch names the file.
		assertTrue(name, ((BitmapDrawable) iv.getDrawable()).getBitmap().sameAs(expected));
	}

	/**
	 * The category index travels in the "key_message" extra; as the tests below show, 1 lists
	 * items under "通信", 2 shows the insurance view, 3 lists tires and 0 shows the oil view.
	 */
	private static MallActivity mall(int category) {
		return start(MallActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MallActivity.class).putExtra("key_message", category));
	}

	/** Picks a category in the title's drop-down. */
	private static void pick(MallActivity mall, int position) {
		click(mall, R.id.mall_title);
		// The title opens a popup window rather than a dialog, so its list is found through the
		// latest popup's content view.
		ListView titles = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.mall_title_list);
		// Clicks with a null view and uses the position as the row id as well.
		titles.performItemClick(null, position, position);
		// Runs the work queued by the selection, so the title change and the reload are under way
		// before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The frames that finish the pager's scroll: the pages it leaves go. */
	private static void settle(ViewPager pager) {
		// Lets one second of main-looper time pass so the pager's smooth scroll has run out its
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The first call moves the pager to the scroller's final position; the second finds the
		// scroller finished and completes the scroll, which is when the pager drops the pages it
		// left.
		pager.computeScroll();
		pager.computeScroll();
	}

	private static Intent open(Activity a, ListView list, int position, Class<?> screen) {
		// getChildAt(position) is the clicked row only while the list is scrolled to its top,
		// which holds for these short lists.
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = next(a);
		// Every open also asserts which screen the click started, so a wrong target fails here
		// instead of at a later start.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String dialogText() {
		return text(AppDialog.aDialog.getWindow().getDecorView(), R.id.dialogWindowMessageContent);
	}

	/** The AppDialog message, then its confirm button. */
	private static void confirm(String message) {
		// Asserting isShowing first keeps a stale dialog, already dismissed, from passing on its
		// old message.
		assertTrue(AppDialog.aDialog.isShowing());
		assertEquals(message, dialogText());
		AppDialog.aDialog.findViewById(R.id.dialogWindowLeftBtn).performClick();
		// Idles so the work posted by the confirm click, such as the server request, starts before
		// the caller waits on its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Scans the whole table and returns the one row whose key equals value, or null when none
	 * does; a second match fails with "one record".
	 */
	private static JSONObject record(String table, String key, String value) throws Exception {
		JSONArray rows = server.table(table);
		JSONObject found = null;
		for (int i = 0; i < rows.length(); i++) {
			// optString gives "" for a row without the key, so an empty value would match such
			// rows too.
			if (rows.getJSONObject(i).optString(key).equals(value)) {
				assertNull("one record", found);
				found = rows.getJSONObject(i);
			}
		}
		return found;
	}

	@Test
	public void categoriesShowNameDiscountImageAndOpenTheMall() {
		MainPageActivity main = start(MainPageActivity.class, null);
		click(main, R.id.tile_mall);
		MallCategoryActivity cat = start(MallCategoryActivity.class, next(main));
		ListView list = cat.findViewById(R.id.mall_category_list);
		// The categories arrive from the server, so the test waits until all four rows are laid
		// out before reading the fourth.
		waitFor(() -> list.getChildCount() == 4);
		View tire = list.getChildAt(3);
		assertEquals("轮胎", text(tire, R.id.name_tv));
		assertEquals("全场包安装", text(tire, R.id.discount_tv));
		showsImage(tire.findViewById(R.id.image), "tire.png");
		// Opening the tire row passes its index 3 on to MallActivity in the same "key_message"
		// extra that mall() uses.
		assertEquals(3, open(cat, list, 3, MallActivity.class).getIntExtra("key_message", -1));
	}

	@Test
	public void mallListsACategorySwitchesAndOpensItsItems() {
		MallActivity mall = mall(1);
		ListView list = mall.findViewById(R.id.mall_list);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("通信", text(mall, R.id.title));
		View row = list.getChildAt(0);
		assertEquals("司机畅聊套餐", text(row, R.id.name_tv));
		assertEquals("￥48", text(row, R.id.price_tv));
		// The communication item has no market price, so that field is hidden rather than left
		// empty.
		assertEquals(View.GONE, shown(row, R.id.market_price_tv));
		showsImage(row.findViewById(R.id.image), "phone.png");
		Intent detail = open(mall, list, 0, MallDetailActivity.class);
		MallDetailActivity d = start(MallDetailActivity.class, detail);
		waitFor(() -> text(d, R.id.name_tv).equals("司机畅聊套餐"));
		assertEquals("￥48", text(d, R.id.price_tv));
		assertEquals("每月国内通话1000分钟，流量5G", text(d, R.id.detail_tv));
		showsImage(d.findViewById(R.id.image), "phone.png");

		// Switching to category 3 reloads the same ListView; the wait on the first name is what
		// tells the reload has finished.
		pick(mall, 3);
		waitFor(() -> text(list.getChildAt(0), R.id.name_tv).startsWith("全钢"));
		assertEquals("轮胎", text(mall, R.id.title));
		row = list.getChildAt(0);
		assertEquals("1680元/条", text(row, R.id.price_tv));
		assertEquals("1880元/条", text(row, R.id.market_price_tv));
		// Unlike the insurance items, tire rows hide the baoyou field.
		assertEquals(View.GONE, shown(row, R.id.baoyou_tv));
		// Tire rows open MallTireDetailActivity, not the MallDetailActivity used for the
		// communication item.
		MallTireDetailActivity t = start(MallTireDetailActivity.class, open(mall, list, 0, MallTireDetailActivity.class));
		ViewPager pager = t.findViewById(R.id.vPager);
		waitFor(() -> pager.getAdapter().getCount() == 3);
		// Moving to the third tab lets the three pages be read as children 0, 1 and 2 right after,
		// while the scroll is still running.
		click(t, R.id.tire_tab3);
		View p0 = pager.getChildAt(0), p1 = pager.getChildAt(1), p2 = pager.getChildAt(2);
		assertEquals("全钢子午线轮胎 12R22.5", text(p0, R.id.name_tv));
		assertEquals("￥1680", text(p0, R.id.price_tv));
		// Joins spec pairs 0 and 2 of the first page into one string so a single assert covers
		// both keys and values.
		assertEquals("规格 12R22.5 层级 18PR", text(p0, R.id.key_tv0) + " " + text(p0, R.id.val_tv0) + " "
				+ text(p0, R.id.key_tv2) + " " + text(p0, R.id.val_tv2));
		showsImage(p0.findViewById(R.id.image), "tire.png");
		LinearLayout more = p0.findViewById(R.id.images_layout);
		// The first page carries exactly one extra image besides the main one.
		assertEquals(1, more.getChildCount());
		showsImage((ImageView) more.getChildAt(0), "tire_side.png");
		assertEquals(View.GONE, shown(p1, R.id.name_tv));
		assertEquals("负荷指数 速度级别", text(p1, R.id.key_tv0) + " " + text(p1, R.id.key_tv1));
		// The second page fills two spec rows, so the third key stays hidden; the third page fills
		// one, so its second value is hidden.
		assertEquals(View.GONE, shown(p1, R.id.key_tv2));
		assertEquals("适用位置 驱动轮", text(p2, R.id.key_tv0) + " " + text(p2, R.id.val_tv0));
		assertEquals(View.GONE, shown(p2, R.id.val_tv1));
		// settle finishes the move to the third page so the pages left behind go; returning to tab
		// 1 must still leave one extra image, not a second copy.
		settle(pager);
		click(t, R.id.tire_tab1);
		assertEquals(1, more.getChildCount());

		pick(mall, 2);
		// Category 2 swaps the list for the single insurance view, so the wait is on that view's
		// visibility rather than on list rows.
		waitFor(() -> mall.findViewById(R.id.mall_view).getVisibility() == View.VISIBLE);
		assertEquals("货车商业险套餐", text(mall, R.id.insure_name));
		assertEquals("最高省30%", text(mall, R.id.insure_discount));
		showsImage(mall.findViewById(R.id.mall_view).findViewById(R.id.image), "insurance.png");
		assertEquals(View.GONE, mall.findViewById(R.id.mall_list).getVisibility());

		// Category 0 shows the oil view and hides both the insurance view and the list.
		pick(mall, 0);
		waitFor(() -> mall.findViewById(R.id.oil_view).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, mall.findViewById(R.id.mall_view).getVisibility());
		assertEquals(View.GONE, mall.findViewById(R.id.mall_list).getVisibility());
	}

	@Test
	public void buyNeedsALoginThenTheRequestIsRecordedAndConnectMeOpens() throws Exception {
		String uid = register("13800040001");
		MallActivity mall = mall(2);
		waitFor(() -> text(mall, R.id.insure_name).length() > 0);
		// Buying without a logged-in user opens the login screen with a toast and sends nothing.
		click(mall, R.id.buy);
		assertEquals(LoginActivity.class.getName(), next(mall).getComponent().getClassName());
		assertEquals("请先登录", toast());

		login(mall, uid);
		click(mall, R.id.buy);
		// After login the purchase still asks for confirmation first; only the confirm click posts
		// the contact request.
		confirm("确定购买?");
		waitFor(() -> "操作成功".equals(toast()));
		Intent connect = next(mall);
		assertEquals(ConnectMeActivity.class.getName(), connect.getComponent().getClassName());
		// The server's contacts row for this user carries the shown item's id.
		assertEquals("302", record("contacts", "userId", uid).getString("itemId"));
		ConnectMeActivity c = start(ConnectMeActivity.class, connect);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.help_tel), text(c, R.id.tel));
	}

	@Test
	public void leaveMessageRefusesBadPhoneAndEmptyTextThenIsRecorded() throws Exception {
		MallActivity mall = mall(2);
		waitFor(() -> text(mall, R.id.insure_name).length() > 0);
		click(mall, R.id.leave_msg);
		// Leaving a message needs a login as well; "40002" is passed as the user id.
		assertEquals(LoginActivity.class.getName(), next(mall).getComponent().getClassName());
		login(mall, "40002");
		click(mall, R.id.leave_msg);
		LeaveMsgActivity m = start(LeaveMsgActivity.class, next(mall));
		type(m, R.id.name_et, "王师傅");
		// Ten digits fail the phone check, so nothing is sent and the form stays open.
		type(m, R.id.phone_et, "1380004000");
		type(m, R.id.ps_et, "请来电");
		click(m, R.id.submit);
		assertEquals("手机号不正确", toast());
		type(m, R.id.phone_et, "13800040002");
		// A message made only of a space counts as empty.
		type(m, R.id.ps_et, " ");
		click(m, R.id.submit);
		assertEquals("请填写留言信息", toast());
		// Neither refusal stored anything on the server.
		assertNull(record("messages", "name", "王师傅"));

		type(m, R.id.ps_et, "想了解商业险");
		click(m, R.id.submit);
		// The reply arrives asynchronously, so the test waits for the dialog to show the success
		// message before confirming it.
		waitFor(() -> AppDialog.aDialog != null && AppDialog.aDialog.isShowing()
				&& dialogText().equals("留言成功"));
		confirm("留言成功");
		assertTrue(m.isFinishing());
		JSONObject msg = record("messages", "name", "王师傅");
		assertEquals("302 13800040002 想了解商业险", msg.getString("itemId") + " " + msg.getString("phone") + " "
				+ msg.getString("ps"));
	}

	@Test
	public void leaveMessageTakesNumbersFrom17xAnd181To184() throws Exception {
		// Numbers from both prefixes pass the phone check; each run starts a fresh form with the
		// order id in "key_order_id".
		for (String phone : new String[] { "17700040003", "18200040003" }) {
			LeaveMsgActivity m = start(LeaveMsgActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), LeaveMsgActivity.class).putExtra("key_order_id", "302"));
			// The phone in the name makes each name unique, so record finds exactly one row per
			// run.
			type(m, R.id.name_et, "李师傅" + phone);
			type(m, R.id.phone_et, phone);
			type(m, R.id.ps_et, "想了解交强险");
			click(m, R.id.submit);
			// No dialog is checked here, so the wait is on the server table itself.
			waitFor(() -> server.table("messages").toString().contains(phone));
			assertEquals(phone, record("messages", "name", "李师傅" + phone).getString("phone"));
		}
	}

	@Test
	public void aReplyThatIsNoNumberIsAFailure() {
		MallActivity mall = mall(2);
		waitFor(() -> text(mall, R.id.insure_name).length() > 0);
		// Calling handleResult directly with text that is not a number takes the failure branch
		// without the server refusing anything.
		mall.new ContactMeTask(mall, "1", "302").handleResult("服务器繁忙");
		assertEquals("操作失败", toast());
		// A failed contact opens no screen.
		assertNull(next(mall));
		LeaveMsgActivity m = start(LeaveMsgActivity.class, null);
		m.new LeaveMsgTask(m, "302", "13800040004", "王", "留言").handleResult("服务器繁忙");
		assertEquals("留言失败", toast());
		// The same intent starts four more screens, each of whose contact tasks takes the same
		// failing reply; the toast is asserted only after the last of them.
		Intent order = new Intent().putExtra("key_order_id", "302"); // the other screens that ask to be called
		InsuranceActivity ins = start(InsuranceActivity.class, order);
		ins.new ContactMeTask(ins, "1", "302").handleResult("服务器繁忙");
		OilActivity oil = start(OilActivity.class, order);
		oil.new ContactMeTask(oil, "1", "302").handleResult("服务器繁忙");
		MallDetailActivity d = start(MallDetailActivity.class, order);
		d.new ContactMeTask(d, "1", "302").handleResult("服务器繁忙");
		MallTireDetailActivity t = start(MallTireDetailActivity.class, order);
		t.new ContactMeTask(t, "1", "302").handleResult("服务器繁忙");
		assertEquals("操作失败", toast());
	}

	/** A reload whose second entry lacks its name shows none of it, and the list view is told. */
	@Test
	public void aBrokenReloadEmptiesTheList() {
		// The first entry is complete, the second has only an id; the whole reload must be dropped
		// rather than half shown.
		String broken = "[{\"id\":\"9\",\"name\":\"加油卡\",\"discount\":\"9折\"},{\"id\":\"10\"}]";
		MallActivity mall = mall(1);
		ListView list = mall.findViewById(R.id.mall_list);
		waitFor(() -> list.getChildCount() == 2);
		mall.new GetMallInfoTask(mall, 1).handleResult(broken);
		// The ListView re-lays out only on a layout pass, so requestLayout and an idle make
		// getChildCount reflect the emptied adapter.
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("数据异常", toast());
		assertEquals(0, list.getChildCount());

		MallListTireActivity tires = start(MallListTireActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MallListTireActivity.class).putExtra("key_message", 1));
		ListView rows = tires.findViewById(R.id.mall_list);
		waitFor(() -> rows.getChildCount() == 2);
		// The tire list's task takes a third argument; the same broken reply must empty this list
		// too.
		tires.new GetMallInfoTask(tires, 1, 0).handleResult(broken);
		rows.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows.getChildCount());
	}

	/** The tire list's tab, its cursor and the widths they rest on after the screen turns. */
	@Test
	public void theTireTabKeepsItsCursorWhenTheScreenTurns() {
		// Built through a controller so the same activity can be recreated; setup runs it through
		// create, start and resume.
		ActivityController<MallListTireActivity> c = Robolectric.buildActivity(MallListTireActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MallListTireActivity.class).putExtra("key_message", 2)).setup();
		waitFor(() -> c.get().adapter != null);
		click(c.get(), R.id.tire_tab3);
		// Switching to landscape and recreating rebuilds the screen with new widths while the
		// selected tab must survive.
		RuntimeEnvironment.setQualifiers("+land");
		c.recreate();
		MallListTireActivity t = c.get();
		// oldIndex 2 is the third tab.
		assertEquals(2, t.oldIndex);
		assertEquals(t.cursor.getLayoutParams().width, t.bmpW);
		Animation a = t.cursor.getAnimation();
		Transformation end = new Transformation();
		// The first call starts the cursor animation at the current time; the second, one second
		// later, reads the transform the test takes as final.
		a.getTransformation(AnimationUtils.currentAnimationTimeMillis(), end);
		a.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, end);
		float[] m = new float[9];
		end.getMatrix().getValues(m);
		// The cursor's final x translation must equal two, within half a pixel.
		assertEquals(t.two, m[Matrix.MTRANS_X], 0.5);
		// two is five offsets plus two cursor widths; with OFFSET 10 and bmpW 100 it would be 50 +
		// 200 = 250.
		assertEquals(t.OFFSET * 5 + t.bmpW * 2, t.two);
	}

	/** Each call button asks first with the number, then dials it. */
	private static void dials(Activity a, int button, String action) {
		String tel = RuntimeEnvironment.getApplication().getString(R.string.help_tel);
		click(a, button);
		assertNull(next(a));
		confirm(tel);
		Intent call = next(a);
		assertEquals(action, call.getAction());
		assertEquals("tel:" + tel, call.getDataString());
	}

	@Test
	public void hotlineAndRescueAskThenDial() {
		MallActivity mall = mall(2);
		waitFor(() -> mall.findViewById(R.id.mall_view).getVisibility() == View.VISIBLE);
		// The mall and insurance buttons use ACTION_CALL, while the rescue screen's three buttons
		// below use ACTION_DIAL.
		dials(mall, R.id.call, Intent.ACTION_CALL);
		InsuranceActivity ins = start(InsuranceActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InsuranceActivity.class).putExtra("key_order_id", "302"));
		waitFor(() -> text(ins, R.id.insure_name).equals("货车商业险套餐"));
		dials(ins, R.id.call, Intent.ACTION_CALL);

		MainPageActivity main = start(MainPageActivity.class, null);
		click(main, R.id.tile_rescue);
		RescueActivity rescue = start(RescueActivity.class, next(main));
		for (int button : new int[] { R.id.call_server1, R.id.call_server2, R.id.call_server3 }) {
			dials(rescue, button, Intent.ACTION_DIAL);
		}
	}

	@Test
	public void listPricesShowZeroHideNegativeAndResetRecycledRows() {
		// insur is category 2 with price 0, market price 60 and discount "8折"; plain is category 1
		// with price -1 and no discount.
		ItemBean insur = item(2, 0, 60, "8折"), plain = item(1, -1, 60, "");
		ListAdapter adapter = new ListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(insur, plain));
		View row = adapter.getView(0, null, null);
		// A price of 0 is shown as "￥0", not hidden.
		assertEquals("￥0", text(row, R.id.price_tv));
		assertEquals("￥60", text(row, R.id.market_price_tv));
		// The baoyou field shows for this category 2 item.
		assertEquals(View.VISIBLE, shown(row, R.id.baoyou_tv));
		// Passing the first row as convertView checks that a recycled row hides every field the
		// first item had shown, not only ones it never set.
		row = adapter.getView(1, row, null);
		for (int id : new int[] { R.id.price_tv, R.id.market_price_tv, R.id.baoyou_tv, R.id.discount_tv }) {
			assertEquals(View.GONE, shown(row, id));
		}
	}

	/**
	 * Sets only category, prices and discount; everything else keeps ItemBean's defaults.
	 */
	private static ItemBean item(int category, int price, int marketPrice, String discount) {
		ItemBean b = new ItemBean();
		b.setCategory(category);
		b.setPrice(price);
		b.setMarketPrice(marketPrice);
		b.setDiscount(discount);
		return b;
	}

	@Test
	public void contactMeRefusedShowsFailureAndOpensNothing() throws Exception {
		InsuranceActivity ins = start(InsuranceActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InsuranceActivity.class).putExtra("key_order_id", "302"));
		waitFor(() -> text(ins, R.id.insure_name).length() > 0);
		// "1380004999" is a user whose contact request the server refuses, as the failure toast
		// below shows.
		login(ins, "1380004999");
		click(ins, R.id.buy);
		confirm("确定购买?");
		waitFor(() -> "操作失败".equals(toast()));
		assertNull(next(ins));
		// Neither a screen nor a contacts row results from the refusal.
		assertNull(record("contacts", "userId", "1380004999"));
	}
}
