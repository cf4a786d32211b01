/*
 * Walks the account screens under Robolectric against the server's tables: login, the sign-up
 * chain (phone, captcha, password, info, truck), password reset, the personal page, and the texts
 * shown for bad input. Helpers move between screens by taking the intent a screen has started and
 * starting the named activity from it, so every step asserts which screen comes next. Outcomes are
 * checked in two places: SpUtils preferences under key_ names, and the users table looked up by
 * phone. register clears key_user_id after signing up, so the steps that follow begin logged out.
 */
package com.cyrelia.sei.lorry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.util.MenuUtils;
import com.cyrelia.sei.lorry.util.SpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class AccountsTest extends LorryTest {

	/**
	 * These are the application context and the SpUtils instance that the helpers and assertions
	 * use to read and write preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final SpUtils sp = new SpUtils();

	/**
	 * Scans the server's users table for the first record with the given phone and returns null
	 * when none matches, so a getString on the result then throws a NullPointerException.
	 */
	private static JSONObject user(String phone) {
		JSONArray users = server.table("users");
		for (int i = 0; i < users.length(); i++) {
			if (phone.equals(users.optJSONObject(i).optString("phone"))) {
				return users.optJSONObject(i);
			}
		}
		return null;
	}

	/** The code the stand-in sent to the phone last. */
	private static String captcha(String phone) {
		JSONArray c = server.table("captchas");
		// Scans from the newest row backwards, so after a reacquire the latest code for the phone
		// wins over the earlier one.
		for (int i = c.length() - 1; i >= 0; i--) {
			if (phone.equals(c.optJSONObject(i).optString("phone"))) {
				return c.optJSONObject(i).optString("code");
			}
		}
		return null;
	}

	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Expects the intent to be started already; this suits screens that move on synchronously,
		// while await polls for screens that wait on the server.
		Intent i = next(from);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return start(cls, i);
	}

	/** Waits for the screen to start the next one and opens it. */
	private static <T extends Activity> T await(Activity from, Class<T> cls) {
		Intent[] i = new Intent[1];
		// The array cell keeps the intent found inside the lambda so it can be checked and started
		// afterwards.
		waitFor(() -> (i[0] = next(from)) != null);
		assertEquals(cls.getName(), i[0].getComponent().getClassName());
		return start(cls, i[0]);
	}

	private static String dialogText() {
		// Returns an empty string instead of failing when no AppDialog is up, so waitFor
		// predicates can call equals before the dialog appears.
		return AppDialog.aDialog == null || !AppDialog.aDialog.isShowing() ? ""
				: ((TextView) AppDialog.aDialog.findViewById(R.id.dialogWindowMessageContent)).getText().toString();
	}

	private static String alertText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns empty when no alert has been shown yet; a shown alert without a message would
		// read "null" through String.valueOf.
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}


	/** The user types text into RegNick, opened from the field, and the answer goes back. */
	private static void fill(Activity a, int field, String text) {
		// Clicking the field starts RegNick; its result is handed back by hand with receiveResult,
		// since Robolectric does not pass one activity's result to another.
		click(a, field);
		Intent req = next(a);
		RegNickActivity nick = start(RegNickActivity.class, req);
		type(nick, R.id.edit_content, text);
		click(nick, R.id.finish);
		// The screen finishing shows that the text passed RegNick's checks; a refused plate keeps
		// it open, as passwordAndPlateRules shows.
		assertTrue(nick.isFinishing());
		shadowOf(a).receiveResult(req, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
	}

	/** The camera's picture for the avatar, through MenuUtils. */
	private void photo(Activity a, int w, int h) throws IOException {
		// External storage must read as mounted before the camera item is chosen, because the
		// capture goes to a file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(a, R.id.select_image);
		MenuUtils.dialog.findViewById(R.id.menu_item_one).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the menu's closing animation
		// MenuUtils sets its static dialog back to null once the menu closes; asserting this
		// catches a menu left open.
		assertNull(MenuUtils.dialog);
		Intent cam = next(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// The capture intent names the output file. A real JPEG of w by h pixels is written there,
		// and the sizes are checked later after upload: 60 wide during sign-up, 50 by 30 on the
		// personal page.
		File f = new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(f)) { // the camera's picture
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A camera that wrote to EXTRA_OUTPUT answers RESULT_OK with an empty intent, so the
		// activity has to read the picture from the file it named.
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent());
	}

	/** Picks 上海, then 上海电信 (id 6) in the operator picker. */
	private static void operator(Activity a) {
		click(a, R.id.get_yunying);
		// The picker dialog is built asynchronously, so the test waits for its list before using
		// it.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pop_list) != null);
		ListView ops = ShadowDialog.getLatestDialog().findViewById(R.id.pop_list);
		// The same ListView is refilled with operators after the first click, so the wait checks
		// its new first item before the second click is made.
		pick(ops, 1);
		waitFor(() -> ops.getAdapter().getItem(0).equals("上海移动"));
		pick(ops, 2);
	}

	/** Picks item pos of a list dialog. */
	private static void pick(ListView list, int pos) {
		// populateItems makes the rows exist so getChildAt(pos) is not null, and idling the main
		// looper runs whatever the click posted.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(pos), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last screen of the sign-up chain, with the register button clicked. */
	private RegisteTruckActivity registerScreen(String phone, String pwd, String nick) {
		// Carries every extra the earlier sign-up screens pass along. key_yunying 2 is shown later
		// as 北京-北京联通 and stored as 2, and the empty image path means sign-up happens without an
		// avatar.
		Intent i = new Intent(app, RegisteTruckActivity.class).putExtra("key_user", phone).putExtra("key_pwd", pwd)
				.putExtra("key_car_num", "京A12345").putExtra("key_nick_name", nick).putExtra("key_real_name", "张三")
				.putExtra("key_yunying", 2).putExtra("key_img_path", "");
		RegisteTruckActivity reg = start(RegisteTruckActivity.class, i);
		click(reg, R.id.register);
		return reg;
	}

	/** Signs a user up, then logs out as a new start of the app does. */
	private void register(String phone, String pwd, String nick) {
		RegisteTruckActivity reg = registerScreen(phone, pwd, nick);
		// Waits until registration moves on to the next screen, which means the user record exists
		// on the server.
		waitFor(() -> next(reg) != null);
		// Clearing key_user_id logs the user out, so the main page's centre tile leads to
		// LoginActivity instead of the personal page.
		sp.setString(app, "key_user_id", "");
	}

	private LoginActivity loginScreen() {
		// With no user id stored, the centre tile opens the login screen; personalPage shows that
		// it opens HomeCenterActivity once an id is set.
		MainPageActivity main = start(MainPageActivity.class, null);
		click(main, R.id.tile_center);
		return open(main, LoginActivity.class);
	}

	@Test
	public void logIn() throws Exception {
		register("13800010001", "secret1", "老王");
		// This location is the one reported at login, and the user's login record is checked
		// against it below.
		knownFix(39.8946, 116.3222);
		LoginActivity login = loginScreen();
		type(login, R.id.login_user_edit, "13800010001");
		type(login, R.id.login_passwd_edit, "secret1");
		click(login, R.id.login);
		// A successful login finishes the screen, while the refusals in loginAlerts leave it open.
		waitFor(login::isFinishing);

		JSONObject u = user("13800010001");
		assertEquals(u.getString("id"), sp.getString(app, "key_user_id", ""));
		assertEquals(u.getString("carid"), sp.getString(app, "key_car_id", ""));
		assertEquals("13800010001", sp.getString(app, "key_user", ""));
		assertEquals("secret1", sp.getString(app, "key_pwd", ""));
		assertTrue(sp.getBoolean(app, "key_login_refresh", false));
		assertEquals("39.8946", u.getJSONObject("login").getString("latitude"));
		assertEquals("116.3222", u.getJSONObject("login").getString("longitude"));
	}

	@Test
	public void registerOneScreenAfterAnother() throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.id.regist);
		RegPhoneActivity phone = open(login, RegPhoneActivity.class);
		type(phone, R.id.reg_phone, "13800010002");
		click(phone, R.id.next);
		// The captcha screen starts only after the server answers, hence await here; open is used
		// where the next screen starts at once.
		RegCaptchaActivity code = await(phone, RegCaptchaActivity.class);
		assertEquals("13800010002", text(code, R.id.reg_phone));
		// Types the real code read from the server's captchas table for this phone.
		type(code, R.id.reg_captcha, captcha("13800010002"));
		click(code, R.id.next);
		RegPwdActivity pwd = open(code, RegPwdActivity.class);
		type(pwd, R.id.pwd, "secret2");
		type(pwd, R.id.confirm_pwd, "secret2");
		click(pwd, R.id.next);
		RegInfoActivity info = open(pwd, RegInfoActivity.class);
		fill(info, R.id.input_nickname, "小李");
		fill(info, R.id.input_car_num, "冀B54321");
		fill(info, R.id.input_realname, "李四");
		operator(info);
		assertEquals("上海-上海电信", text(info, R.id.yunying));
		photo(info, 60, 40);
		click(info, R.id.finish);
		RegisteTruckActivity truck = open(info, RegisteTruckActivity.class);
		click(truck, R.id.goumai);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so (2020, 4, 6) is shown and stored as 2020-05-06.
		date.updateDate(2020, 4, 6);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2020-05-06", text(truck, R.id.goumai));
		type(truck, R.id.pinpai, "解放");
		type(truck, R.id.truck_length, "9.6");
		type(truck, R.id.truck_weight, "20");
		click(truck, R.id.register);
		MainPageActivity main = await(truck, MainPageActivity.class);

		JSONObject u = user("13800010002");
		assertEquals("secret2", u.getString("password"));
		assertEquals("小李", u.getString("nickName"));
		assertEquals("冀B54321", u.getString("chepai"));
		assertEquals("李四", u.getString("realName"));
		// The server stores 6, which is the operator's id, not its list position 2.
		assertEquals("6", u.getString("yunying"));
		assertEquals("2020-05-06", u.getString("riqi"));
		assertEquals("解放", u.getString("pinpai"));
		assertEquals("9.6", u.getString("length"));
		byte[] avatar = server.image(u.getString("touxiang"));
		// The avatar is decoded from the server's copy; a width of 60 matches the picture written
		// by photo(info, 60, 40).
		assertEquals(60, BitmapFactory.decodeByteArray(avatar, 0, avatar.length).getWidth());
		assertEquals(u.getString("id"), sp.getString(app, "key_user_id", ""));
		assertEquals("13800010002", text(main, R.id.user));
	}

	@Test
	public void signUpDetailsSurviveMissingPicturesAndPostTheUser() throws Exception {
		RegInfoActivity info = start(RegInfoActivity.class,
				new Intent().putExtra("key_user", "13800010012").putExtra("key_pwd", "secret12"));
		gallery(info);
		String noPicture = new File(app.getCacheDir(), "photo_1.jpg").getPath(); // the camera's path, no picture taken
		// Runs RegisterTask directly with operator id 6 and a camera path that has no file; the
		// 是否登录? dialog shows the user was still posted.
		info.new RegisterTask(info, "小吴", "冀A67890", "13800010012", "secret12", noPicture, 6).execute();
		waitFor(() -> dialogText().equals("是否登录?"));
		assertEquals("6", user("13800010012").getString("yunying"));
	}

	@Test
	public void registerAfterACancelledCamera() {
		// RegInfo passes on the path it gave the camera, though no picture was taken.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device
		Intent i = new Intent(app, RegisteTruckActivity.class).putExtra("key_user", "13800010009").putExtra("key_pwd", "secret9")
				.putExtra("key_car_num", "京A12345").putExtra("key_nick_name", "小吴").putExtra("key_real_name", "吴九")
				.putExtra("key_yunying", 2).putExtra("key_img_path", new File(app.getCacheDir(), "photo_0.jpg").getPath());
		RegisteTruckActivity reg = start(RegisteTruckActivity.class, i);
		click(reg, R.id.register);
		waitFor(() -> next(reg) != null);
		// The unreadable camera path still lets sign-up complete, with touxiang left empty.
		assertEquals("", user("13800010009").optString("touxiang"));
	}

	@Test
	public void resetPassword() throws Exception {
		register("13800010003", "oldpwd1", "老赵");
		LoginActivity login = loginScreen();
		click(login, R.id.forget_pwd);
		RegPhoneActivity phone = open(login, RegPhoneActivity.class);
		// The same RegPhone screen serves password reset, with its own title, and the password
		// screen's button changes to 提交.
		assertEquals("重设密码", text(phone, R.id.title));
		type(phone, R.id.reg_phone, "13800010003");
		click(phone, R.id.next);
		RegCaptchaActivity code = await(phone, RegCaptchaActivity.class);
		type(code, R.id.reg_captcha, captcha("13800010003"));
		click(code, R.id.next);
		RegPwdActivity pwd = open(code, RegPwdActivity.class);
		assertEquals("提交", text(pwd, R.id.next));
		type(pwd, R.id.pwd, "newpwd1");
		type(pwd, R.id.confirm_pwd, "newpwd1");
		click(pwd, R.id.next);
		await(pwd, MainPageActivity.class);
		assertEquals("newpwd1", user("13800010003").getString("password"));
		// Clears the stored id so the next visit to the centre tile reaches the login screen
		// again.
		sp.setString(app, "key_user_id", "");

		login = loginScreen();
		type(login, R.id.login_user_edit, "13800010003");
		type(login, R.id.login_passwd_edit, "oldpwd1");
		click(login, R.id.login);
		// The old password is now refused and the screen stays open; only the new one finishes it.
		waitFor(() -> alertText().equals("密码错误！"));
		type(login, R.id.login_passwd_edit, "newpwd1");
		click(login, R.id.login);
		waitFor(login::isFinishing);
		assertEquals(user("13800010003").getString("id"), sp.getString(app, "key_user_id", ""));
	}

	@Test
	public void personalPage() throws Exception {
		register("13800010004", "secret4", "老孙");
		String id = user("13800010004").getString("id");
		// Storing the user's id counts as logged in, so the centre tile opens HomeCenterActivity.
		sp.setString(app, "key_user_id", id);
		MainPageActivity main = start(MainPageActivity.class, null);
		click(main, R.id.tile_center);
		HomeCenterActivity home = open(main, HomeCenterActivity.class);
		// The page fills in after the server answers, so the test waits for the nickname before
		// checking the other fields.
		waitFor(() -> text(home, R.id.nickname).equals("老孙"));
		assertEquals("张三", text(home, R.id.realname));
		assertEquals("京A12345", text(home, R.id.car_num));
		assertEquals("北京-北京联通", text(home, R.id.yunying));

		fill(home, R.id.input_nickname, "孙师傅");
		operator(home);
		photo(home, 50, 30);
		click(home, R.id.finish);
		waitFor(() -> dialogText().equals("修改成功"));
		// The left button of the success dialog closes the personal page and sets
		// key_login_refresh.
		AppDialog.aDialog.findViewById(R.id.dialogWindowLeftBtn).performClick();
		assertTrue(home.isFinishing());
		assertTrue(sp.getBoolean(app, "key_login_refresh", false));

		JSONObject u = user("13800010004");
		assertEquals("孙师傅", u.getString("nickName"));
		// A fresh page reloads from the server, showing that the nickname, operator and avatar
		// were saved and not only displayed.
		HomeCenterActivity again = start(HomeCenterActivity.class, null);
		waitFor(() -> text(again, R.id.nickname).equals("孙师傅"));
		assertEquals("上海-上海电信", text(again, R.id.yunying));
		ImageView head = again.findViewById(R.id.image); // the new avatar, fetched from the stand-in
		// Waits until the image is a bitmap 30 high, the uploaded picture, then checks its width
		// of 50.
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getHeight() == 30);
		assertEquals(50, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void personalPageKeepsItsOperatorAndSavesThroughCancelledPicks() throws Exception {
		register("13800010011", "secret11", "老钱");
		sp.setString(app, "key_user_id", user("13800010011").getString("id"));
		HomeCenterActivity home = start(HomeCenterActivity.class, null);
		waitFor(() -> text(home, R.id.yunying).equals("北京-北京联通"));
		click(home, R.id.get_yunying);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pop_list) != null);
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView ops = picker.findViewById(R.id.pop_list);
		pick(ops, 1);
		waitFor(() -> ops.getAdapter().getItem(0).equals("上海移动"));
		picker.cancel(); // no city taken
		gallery(home);
		shadowOf(home).receiveResult(picture(home, R.id.menu_item_one), Activity.RESULT_CANCELED, null); // no picture taken
		click(home, R.id.finish);
		waitFor(() -> dialogText().equals("修改成功"));
		// Cancelling the city step keeps the operator 2 from sign-up, and the save still succeeds
		// with no picture.
		assertEquals("2", user("13800010011").getString("yunying"));
	}

	@Test
	public void loginAlerts() {
		LoginActivity login = loginScreen();
		// A seven-digit user name and an empty password are refused before any request, so their
		// alerts are read at once; only the unknown-user alert comes from the server and needs a
		// wait.
		type(login, R.id.login_user_edit, "1380001");
		type(login, R.id.login_passwd_edit, "secret");
		click(login, R.id.login);
		assertEquals("用户名应为手机号！", alertText());
		type(login, R.id.login_user_edit, "13800010010");
		type(login, R.id.login_passwd_edit, "");
		click(login, R.id.login);
		assertEquals("请填写密码！", alertText());
		type(login, R.id.login_passwd_edit, "secret");
		click(login, R.id.login);
		waitFor(() -> alertText().equals("用户不存在！"));
		assertFalse(login.isFinishing());
		assertEquals("", sp.getString(app, "key_user_id", ""));
	}

	@Test
	public void takenAndUnknownPhones() {
		register("13800010005", "secret5", "老周");
		// With key_flag_pwd false, RegPhone runs as sign-up and refuses a registered number; with
		// it true it runs as reset and refuses an unknown one.
		sp.setBoolean(app, "key_flag_pwd", false);
		RegPhoneActivity taken = start(RegPhoneActivity.class, null);
		type(taken, R.id.reg_phone, "13800010005");
		click(taken, R.id.next);
		waitFor(() -> dialogText().equals("手机号已注册"));

		sp.setBoolean(app, "key_flag_pwd", true);
		RegPhoneActivity unknown = start(RegPhoneActivity.class, null);
		type(unknown, R.id.reg_phone, "17800010006");
		click(unknown, R.id.next);
		waitFor(() -> dialogText().equals("手机号尚未注册"));
		assertNull(next(unknown));

		// Signing up an existing phone again is refused, and the stored password stays secret5.
		RegisteTruckActivity again = registerScreen("13800010005", "other5", "小周");
		waitFor(() -> dialogText().equals("用户已存在"));
		assertNull(next(again));
		assertEquals("secret5", user("13800010005").optString("password"));
	}

	@Test
	public void wrongCodeThenReacquire() {
		sp.setBoolean(app, "key_flag_pwd", false);
		RegPhoneActivity phone = start(RegPhoneActivity.class, null);
		type(phone, R.id.reg_phone, "13800010007");
		click(phone, R.id.next);
		RegCaptchaActivity code = await(phone, RegCaptchaActivity.class);
		// The countdown has to read 50 to 59 seconds; (?s) lets the single character between the
		// label and the bracket be a newline.
		waitFor(() -> text(code, R.id.countdown).matches("(?s)重新获取.\\(5\\d秒\\)"));
		// Appending a digit makes the code wrong, so it is refused by toast, the screen stays, and
		// the countdown hides so reacquire can be offered.
		type(code, R.id.reg_captcha, captcha("13800010007") + "0");
		click(code, R.id.next);
		assertEquals("验证码错误", toast());
		assertNull(next(code));
		assertEquals(View.GONE, code.findViewById(R.id.countdown).getVisibility());

		// Reacquiring sends a new code and shows the countdown again; captcha then reads that
		// newest code.
		click(code, R.id.reacquire);
		waitFor(() -> code.findViewById(R.id.countdown).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, code.findViewById(R.id.reacquire).getVisibility());
		type(code, R.id.reg_captcha, captcha("13800010007"));
		click(code, R.id.next);
		open(code, RegPwdActivity.class);
	}

	@Test
	public void passwordAndPlateRules() {
		RegPwdActivity pwd = start(RegPwdActivity.class, new Intent().putExtra("key_user", "13800010008"));
		// Five characters are refused as 密码错误; six characters that don't match are refused as
		// 密码不一致.
		type(pwd, R.id.pwd, "12345");
		type(pwd, R.id.confirm_pwd, "12345");
		click(pwd, R.id.next);
		assertEquals("密码错误", toast());
		type(pwd, R.id.confirm_pwd, "123456");
		type(pwd, R.id.pwd, "654321");
		click(pwd, R.id.next);
		assertEquals("密码不一致", toast());
		assertNull(next(pwd));

		// key_message 1 makes RegNick check a plate; 京12345, unlike the 京A12345 used elsewhere, is
		// refused and the screen stays open.
		RegNickActivity nick = start(RegNickActivity.class, new Intent().putExtra("key_message", 1));
		type(nick, R.id.edit_content, "京12345");
		click(nick, R.id.finish);
		assertEquals("车牌号输入有误", toast());
		assertFalse(nick.isFinishing());
	}
}
