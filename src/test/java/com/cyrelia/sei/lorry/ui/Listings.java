package com.cyrelia.sei.lorry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.util.SpUtils;


import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the truck and goods tests share: server records, the location fix, the lists and forms. */
abstract class Listings extends LorryTest {

	/** The server's newest record of a user in a table, or null. */
	static JSONObject mine(String table, String user) throws Exception {
		JSONArray all = server.table(table);
		for (int i = all.length() - 1; i >= 0; i--) {
			if (all.getJSONObject(i).getString("userId").equals(user)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** Opens a list screen from the main page's tile. */
	static <T extends Activity> T fromTile(int tile, Class<T> cls) {
		// As StartActivity leaves it at every launch: nobody logged in.
		new SpUtils().setString(RuntimeEnvironment.getApplication(), "key_user_id", "");
		MainPageActivity main = start(MainPageActivity.class, null);
		click(main, tile);
		Intent i = next(main);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return start(cls, i);
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.truck_list);
	}

	/** A field of row i as the list's adapter binds it, or null when hidden. */
	static String row(Activity a, int i, int id) {
		TextView tv = list(a).getAdapter().getView(i, null, list(a)).findViewById(id);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
	}

	static Intent tapRow(Activity a, int i) {
		assertTrue(shadowOf(list(a)).performItemClick(i));
		return next(a);
	}

	/** Picks a row of the title's drop-down: 0 nearby, 1 my entries. */
	static void pick(Activity a, int row) {
		click(a, R.id.title);
		assertTrue(shadowOf((ListView) a.findViewById(R.id.down_list)).performItemClick(row));
	}

	static void assertLogin(Intent i) {
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("请先登录", toast());
	}

	static void assertCall(Activity detail, String phone) {
		click(detail, R.id.contact);
		Intent call = next(detail);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + phone, call.getDataString());
	}

	/** Presses the detail's finish button and hands its result back to the list. */
	static void finishEntry(Activity list, Intent open, Activity detail, int button) {
		waitFor(() -> detail.findViewById(button).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.contact).getVisibility());
		click(detail, button);
		waitFor(detail::isFinishing);
		assertEquals("操作成功", toast());
		shadowOf(list).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
	}

	static void pickType(Activity form, int row) {
		click(form, R.id.truck_type);
		ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.pop_list);
		assertTrue(shadowOf(types).performItemClick(row));
	}

	/** Types the (id, text) pairs, presses publish and expects the refusal. */
	static void refused(Activity form, String why, Object... idText) {
		for (int i = 0; i < idText.length; i += 2) {
			type(form, (Integer) idText[i], (String) idText[i + 1]);
		}
		click(form, R.id.publish);
		assertEquals(why, toast());
	}

	/** Presses publish, confirms "发布成功" and hands the form's result to the list. */
	static void publish(Activity list, Intent open, Activity form) {
		click(form, R.id.publish);
		waitFor(() -> AppDialog.aDialog != null && AppDialog.aDialog.isShowing() && "发布成功".equals(
				((TextView) AppDialog.aDialog.findViewById(R.id.dialogWindowMessageContent)).getText().toString()));
		assertTrue(AppDialog.aDialog.findViewById(R.id.dialogWindowLeftBtn).performClick());
		assertTrue(form.isFinishing());
		shadowOf(list).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}
}
