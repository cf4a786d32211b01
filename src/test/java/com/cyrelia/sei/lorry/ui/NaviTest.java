/*
 * Walks the route planning screen from the road report map: the start taken from the device's fix,
 * address suggestions for the end, swapping the two, the key check that navigation stops at, and a
 * paged list of search results. A second test checks that an end place passed in without
 * coordinates leaves the end field empty.
 */
package com.cyrelia.sei.lorry.ui;

import static com.cyrelia.sei.lorry.ui.MapsTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.PoiAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class NaviTest extends LorryTest {

	@Test
	public void navigationFromMyPositionSuggestsListsAndStopsAtTheKeyCheck() {
		// External storage must read as mounted before NaviInputActivity starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		fix(39.8946, 116.3222, "北京市丰台区莲花池东路118号", "北京市");
		PintuActivity p = start(PintuActivity.class, null);
		// The fix reaches the application asynchronously; the navigation button needs it.
		waitFor(() -> MyApplication.getLastKnownLocation() != null);
		click(p, R.id.pintu_navi_view);
		NaviInputActivity n = start(NaviInputActivity.class, next(p));
		// The start shows "我的位置" in the field while its address holds the geocoded street and fix.
		assertEquals("我的位置", n.startET.getText().toString());
		assertEquals("北京市丰台区莲花池东路118号", n.startAddress.getAddress());
		assertEquals(39.8946, n.startAddress.getLatitude(), 1e-9);

		n.endET.requestFocus();
		n.endET.setText("北京西");
		// Typing into the focused end field opens a suggestion popup, found as the latest list
		// popup window.
		waitFor(() -> n.endET.isPopupShowing());
		ListView drop = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
		assertEquals(2, drop.getAdapter().getCount());
		// Picking the second suggestion fills the end field with that address and its coordinates.
		drop.performItemClick(drop.getAdapter().getView(1, null, drop), 1, 1);
		assertEquals("丰台区莲花池东路118号", n.endET.getText().toString());
		assertEquals(116.3222, n.endET.getPoiAddress().getLongitude(), 1e-5);

		// The swap exchanges both the field texts and the addresses behind them.
		click(n, R.id.switch_addr);
		assertEquals("丰台区莲花池东路118号", n.startET.getText().toString());
		assertEquals("我的位置", n.endET.getText().toString());
		assertEquals("北京市丰台区莲花池东路118号", n.endAddress.getAddress());
		assertEquals(116.3222, n.startET.getPoiAddress().getLongitude(), 1e-5);

		// Navigating stops at the key check dialog, so no route is started.
		click(n, R.id.navigate);
		assertEquals("正在校验密钥，请稍后", ((TextView) AppDialog.aDialog.findViewById(R.id.dialogWindowMessageContent)).getText().toString());

		n.endET.setText("丰台区");
		// The search action opens NaviDetailActivity for a result, so its intent comes from the
		// started-for-result record.
		n.endET.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent list = shadowOf(n).getNextStartedActivityForResult().intent;
		NaviDetailActivity d = start(NaviDetailActivity.class, list);
		ListView lv = d.findViewById(R.id.addr_detail_lv);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("1", text(d, R.id.page_tv));
		// Thirteen matches are split 10 on page 1 and 3 on page 2; on page 2 only the previous
		// button stays enabled.
		assertEquals(10, lv.getAdapter().getCount());
		assertTrue(d.findViewById(R.id.next_btn).isEnabled());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("丰台区莲花池东路116号", ((TextView) row.findViewById(R.id.key)).getText().toString());
		assertEquals("291米", ((TextView) row.findViewById(R.id.dis)).getText().toString());
		click(d, R.id.next_btn);
		waitFor(() -> text(d, R.id.page_tv).equals("2"));
		assertEquals(3, lv.getAdapter().getCount());
		assertTrue(d.findViewById(R.id.pre_btn).isEnabled());
		assertTrue(!d.findViewById(R.id.next_btn).isEnabled());
		lv.performItemClick(row, 0, 0);
		// Selecting a result after the key check shows "init failed".
		assertEquals("init failed", toast());
	}


	@Test
	public void anEndWithoutPositionIsNotTaken() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The address is set but no latitude or longitude, so the end must not be taken.
		PoiAddress end = new PoiAddress();
		end.setAddress("丰台区莲花池东路120号");
		Intent i = new Intent().putExtra("key_activity_name", "x").putExtra("key_end_poiaddr", end);
		NaviInputActivity n = start(NaviInputActivity.class, i);
		assertEquals("", n.endET.getText().toString());
	}
}
