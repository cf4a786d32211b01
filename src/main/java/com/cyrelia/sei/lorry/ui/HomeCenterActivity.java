/*
 * Shows the signed-in user's profile (nickname, real name, car plate, operator and avatar) and
 * saves edits back to the server. onCreate loads the profile through GetPersonalInfoTask, and
 * parsePersonalJson fills the views and selectedYunying. Each field is edited in a separate
 * screen, a camera or the gallery, and the results come back through onActivityResult. The
 * operator is picked in two steps, a group list and then the operators in that group, both in one
 * shared listDialog. The finish button hands the views' text, filePath and the selected operator
 * id to RegisterTask, which posts them as one multipart request.
 */
package com.cyrelia.sei.lorry.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.api.WebServiceFactory;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AppDialogWrap;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.bean.CustomMultipartEntity;
import com.cyrelia.sei.lorry.bean.IdName;
import com.cyrelia.sei.lorry.util.ImagesUtils;
import com.cyrelia.sei.lorry.util.MenuUtils;
import com.cyrelia.sei.lorry.util.NetworkUtils;
import com.cyrelia.sei.lorry.util.SdCardUtils;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCenterActivity extends Activity implements View.OnClickListener {
	TextView nickTV, nameTV, carNumTV, yunyingTV;
	ImageView headIV;
	String TAG = "TAG";
	View dialogView;
	Dialog listDialog;
	Button modifyBtn;
	/**
	 * Holds whichever list the shared dialog currently shows: group names first, then operators.
	 * It is cleared on cancel and on the final pick, so an empty list means the next click fetches
	 * again.
	 */
	List<IdName> yunyingList;
	/**
	 * yunyingP is the group entry returned by the first dialog step. selectedYunying is the
	 * operator whose id is sent on save; it stays null until the profile or the dialog supplies
	 * one.
	 */
	IdName yunyingP, selectedYunying;
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_center);
		findViewById(R.id.input_nickname).setOnClickListener(this);
		findViewById(R.id.input_realname).setOnClickListener(this);
		findViewById(R.id.select_image).setOnClickListener(this);
		findViewById(R.id.input_car_num).setOnClickListener(this);
		findViewById(R.id.get_yunying).setOnClickListener(this);
		modifyBtn = (Button) findViewById(R.id.finish);
		modifyBtn.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		headIV = (ImageView) findViewById(R.id.image);
		nickTV = (TextView) findViewById(R.id.nickname);
		nameTV = (TextView) findViewById(R.id.realname);
		carNumTV = (TextView) findViewById(R.id.car_num);
		yunyingTV = (TextView) findViewById(R.id.yunying);
		
		// Falls back to user id "1" when no id is stored.
		String uid = new SpUtils().getString(this, "key_user_id",
				"1");
		GetPersonalInfoTask task = new GetPersonalInfoTask(this, uid);
		task.showProgressDialog("正在获取数据");
		task.execute();
	}

	class GetPersonalInfoTask extends AsyncNetworkTask<String> {
		String uid;

		public GetPersonalInfoTask(Context context, String uid) {
			super(context);
			this.uid = uid;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getPersonalInfo(uid);
		}

		@Override
		protected void handleResult(String result) {
			// Null and empty replies are both treated as a network failure.
			if (result != null && !result.equals("")) {
				Log.d(TAG, result);
				parsePersonalJson(result);
			} else {
				showToast("网络异常");
			}
		}
	}

	String filePath = "";
	class GetImage extends AsyncNetworkTask<Bitmap> {
		String url;
		public GetImage(Context context, String url) {
			super(context);
			this.url = url;
		}
		@Override
		protected Bitmap doNetworkTask() {
			return NetworkUtils.getBitmap(url);
		}

		@Override
		protected void handleResult(Bitmap result) {
			if(result!=null){
				headIV.setImageBitmap(result);
			}else{
				showToast("网络异常");
			}
		}
		
	}
	/**
	 * Each key is optional and is applied only if present. "yunying" is read last, so a missing
	 * "yunyingid" throws only after the other fields are already filled, and it leaves
	 * selectedYunying unchanged.
	 */
	private void parsePersonalJson(String json) {
		try {
			JSONObject object = new JSONObject(json);
			if (object.has("nickName")) {
				String name = object.getString("nickName");
				nickTV.setText(name);
			}
			if (object.has("touxiang")) {
				String url = object.getString("touxiang");
				// The avatar is fetched separately and shown asynchronously. The server path is
				// the server root + "images/" + the stored name.
				if (!TextUtils.isEmpty(url)) {
					Log.d(TAG, HttpWebService.SERVER + "images/" + url);
					new GetImage(this, HttpWebService.SERVER + "images/" + url)
							.execute();
				}
			}
			if (object.has("realName")) {
				String realName = object.getString("realName");
				nameTV.setText(realName);
			}
			if (object.has("chepai")) {
				String chepai = object.getString("chepai");
				carNumTV.setText(chepai);
			}
			// selectedYunying is filled from the profile, so saving without opening the operator
			// dialog keeps the current operator.
			if(object.has("yunying")){
				String yunying = object.getString("yunying");
				yunyingTV.setText(yunying);
				int yunyingId = object.getInt("yunyingid");
				selectedYunying = new IdName();
				selectedYunying.setId(yunyingId);
				selectedYunying.setName(yunying);
			}
		} catch (JSONException e) {
			Log.d(TAG, "error:" + e.getMessage());
			e.printStackTrace();
		}
	  }

	/**
	 * Request codes: 3 is the text editor, 4 is the camera and 5 is the gallery. A cancelled
	 * activity, or any result code other than RESULT_OK, leaves everything unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			switch (requestCode) {
			case 3:
				String msg = data.getStringExtra("key_message");
				int regType = data.getIntExtra("key_reg_type", 0);
				// The reg type codes match the codes getInputInfo sends: 0 is nickname, 1 is car
				// plate and 2 is real name.
				switch (regType) {
				case 0:
					nickTV.setText(msg);
					break;
				case 1:
					carNumTV.setText(msg);
					break;
				case 2:
					nameTV.setText(msg);
				default:
					break;
				}
				break;
			case 4:
				// 拍照
				if (!TextUtils.isEmpty(filePath)) {
					int angle = ImagesUtils.readPictureDegree(filePath);
					// Rewrites the file upright when its orientation tag shows a rotation.
					// RegisterTask reads the same file, so the upload is upright too.
					if (angle != 0)
						ImagesUtils.writeToFile(angle, filePath, screenWidth);
					headIV.setImageBitmap(ImagesUtils.scaleImg(filePath, 80));
				}
				break;
			case 5:
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// Without a cursor, a row or a path column the pick is skipped.
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0) {
						filePath = cursor.getString(columnIndex);
					}
					cursor.close();
				}
				// If the query found no path, filePath keeps its earlier value and that image is
				// shown again.
				headIV.setImageBitmap(ImagesUtils.scaleImg(filePath, 80));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Posts the profile fields and an optional JPEG to the update action. It runs on a fresh
	 * HttpClient that is shut down after the single request.
	 */
	public class RegisterTask extends AsyncNetworkTask<String> {

		HttpClient httpClient;
		HttpContext httpContext;
		String postUrl = HttpWebService.SERVER + "update_persional.action";
		HttpPost httpPost;
		/**
		 * Set only after every part is added. Progress callbacks divide by it, so it must be
		 * non-zero before the entity is written.
		 */
		long totalSize = 0;

		String filePath;
		String nickName, realName, chepai;
		String userId;
		int yunyingId;
		public RegisterTask(Context context, String userId, String nickName,
				String realName, String chepai, String filePath,int yunyingId) {
			super(context);
			this.nickName = nickName;
			this.realName = realName;
			this.userId = userId;
			this.chepai = chepai;
			this.filePath = filePath;
			this.yunyingId = yunyingId;
		}

		/**
		 * Gets an instance of DefaultHttpClient.
		 */
		private synchronized HttpClient getHttpClient() {
			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// Each of the three waits is 30 seconds: getting a pooled connection, connecting and
			// reading.
			ConnManagerParams.setTimeout(params, 30 * 1000);
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			return new DefaultHttpClient(params);
		}

		@Override
		protected String doNetworkTask() {
			httpClient = getHttpClient();
			httpContext = new BasicHttpContext();
			httpPost = new HttpPost(postUrl);
			Log.d(TAG, postUrl);
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Converts the bytes written so far into a percent. For example, 51200
							// of 204800 bytes gives (int)(0.25 * 100) = 25. The message goes
							// through mHandler, so the dialog is updated off the network thread.
							mHandler.obtainMessage(0,
									(int) ((num / (float) totalSize) * 100), -1)
									.sendToTarget();
						}
					});
			// No image is sent for a picture that does not decode (after a cancelled camera, say).
			Bitmap bitmap = ImagesUtils.scaleImg(filePath, 80);
			if (filePath != null && !"".equals(filePath) && bitmap != null) {
				// Upload the scaled image as JPEG bytes
				ByteArrayOutputStream photoBao = new ByteArrayOutputStream();
				// Quality 100 means the payload size depends only on the 80-based scaling. The
				// part's file name is the last path segment of filePath.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, photoBao);
				Log.d(TAG, photoBao.toByteArray().length / 1024 + "KB");
				ByteArrayBody byteArrayBody = new ByteArrayBody(photoBao.toByteArray(), filePath.substring(filePath.lastIndexOf("/") + 1));
				bitmap.recycle();
				multipartContent.addPart("image", byteArrayBody);
			}
			String serverResponse = null;
			try {
				multipartContent.addPart("nickName", new StringBody(nickName,
						Charset.defaultCharset()));
				multipartContent.addPart("chepai", new StringBody(chepai,
						Charset.defaultCharset()));
				multipartContent.addPart("yunying", new StringBody(yunyingId+"",
						Charset.defaultCharset()));
				multipartContent.addPart("userId", new StringBody(userId,
						Charset.defaultCharset()));
				multipartContent.addPart("realName", new StringBody(realName,
						Charset.defaultCharset()));
				totalSize = multipartContent.getContentLength();
				Log.d(TAG, "上传内容大小：" + totalSize / 1024.0);
				httpPost.setEntity(multipartContent);
				HttpResponse response = null;
				try {
					response = httpClient.execute(httpPost, httpContext);
				} catch (ClientProtocolException e1) {
					Log.d(TAG, "e1:" + e1.getMessage());
					e1.printStackTrace();
				} catch (IOException e1) {
					Log.d(TAG, "e2:" + e1.getMessage());
					e1.printStackTrace();
				}
				// serverResponse stays null if execution failed or the status is not 200, and
				// handleResult then reports a network error.
				serverResponse = null;
				if (response != null) {
					try {
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// The body is decoded as GB2312 whatever charset the server declares.
							serverResponse = EntityUtils.toString(
									response.getEntity(), "GB2312");
						}
					} catch (ParseException e) {
						Log.d(TAG, "e:" + e.getMessage());
						e.printStackTrace();
					} catch (IOException e) {
						Log.d(TAG, "e:" + e.getMessage());
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				Log.d(TAG, "e:" + e.getMessage());
				e.printStackTrace();
			}
			// Runs on every path that reaches this point, so the per-task client's connections are
			// released.
			httpClient.getConnectionManager().shutdown();
			return serverResponse;
		}

		/**
		 * Created when the task is constructed, so it binds to the constructing thread's looper.
		 * Here that is the UI thread, via regist.
		 */
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					showProgressDialog("正在保存" + msg.arg1 + "%");
				}
			}

		};

		@Override
		protected void handleResult(String result) {
			if (result != null) {
				Log.d(TAG, result + result.length());
				try {
					// Any "1" anywhere in the body counts as success.
					if (result.contains("1")) {
						AppDialog.confirm(HomeCenterActivity.this,
								new AppDialogWrap("修改成功") {
									@Override
									public void confirm() {
										// Sets key_login_refresh before finishing, so the flag is
										// stored before this screen closes.
										new SpUtils().setBoolean(
												HomeCenterActivity.this,
												"key_login_refresh",
												true);
										finish();
									}

									@Override
									public void cancel() {

									}
								});
					} else {
						showToast("修改失败");
					}
				} catch (Exception e) {
					Log.d(TAG, "error:" + e.getMessage());
					Log.d(TAG, "保存失败");
				}
			} else {
				showToast("网络异常");
				Log.d(TAG, "保存失败");
			}
		}
	}

	/**
	 * Collects the current view text, not values saved separately. An operator id of -1 is sent
	 * when none was loaded or picked.
	 */
	private void regist() {
		String nickName = nickTV.getText().toString().trim();
		String chepai = carNumTV.getText().toString().trim();
		String realName = nameTV.getText().toString().trim();
		String userId = new SpUtils().getString(this, "key_user_id",
				"1");
		RegisterTask task = new RegisterTask(this, userId, nickName, realName,
				chepai, filePath,selectedYunying==null?-1:selectedYunying.getId());
		task.showProgressDialog("正在保存...");
		task.execute();
	}

	private void selectFromGallery() {
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, 5);
	}

	private void takePhoto() {
		// The photo goes to "compass" on external storage, named after the current file count. For
		// example, 3 existing files give photo_3.jpg. If mkdir fails or the listing is null, the
		// camera is never started and filePath is left unchanged.
		if (SdCardUtils.exists()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File folder = new File(Environment.getExternalStorageDirectory(),
					"compass");
			String name = "";
			if (!folder.exists()) {
				if (folder.mkdir()) {
					File[] files = folder.listFiles();
					if (files != null) {
						name = "photo_" + files.length + ".jpg";
						File file = new File(folder, name);
						filePath = file.getPath();
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(file));
						startActivityForResult(intent, 4);
					}
				}
			} else {
				File[] files = folder.listFiles();
				if (files != null) {
					name = "photo_" + files.length + ".jpg";
					File file = new File(folder, name);
					filePath = file.getPath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(file));
					startActivityForResult(intent, 4);
				}
			}
		} else {
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * "取消" discards the chosen picture: an empty filePath makes RegisterTask skip the image part.
	 */
	private void selectImg() {
		MenuUtils.setAllButton(HomeCenterActivity.this, "拍照",
				new MenuUtils.OnClickListener() {
					@Override
					protected void onButtonClick(View v) {
						takePhoto();
					}
				}, "从相册选择照片", new MenuUtils.OnClickListener() {
					@Override
					protected void onButtonClick(View v) {
						selectFromGallery();
					}
				}, "取消", new MenuUtils.OnClickListener() {
					@Override
					protected void onButtonClick(View v) {
						filePath = "";
						headIV.setImageBitmap(null);
					}
				});
	}

	/**
	 * type is sent under "key_message"; onActivityResult reads the edited text back under that
	 * key, and the field under "key_reg_type".
	 */
	void getInputInfo(int type) {
		Intent intent = new Intent(HomeCenterActivity.this,
				RegNickActivity.class);
		intent.putExtra("key_message", type);
		startActivityForResult(intent, 3);
	}

	void getYunying() {
		// Does nothing while yunyingList still holds entries.
		if (yunyingList == null || yunyingList.size() == 0) {
			GetYunyingPTask task = new GetYunyingPTask(this);
			task.showProgressDialog("正在获取数据");
			task.execute();
		}
	}
	/**
	 * Group entries carry names only; their ids are never set. The item returned by showDialog is
	 * stored in yunyingP and gets its values only when a group is clicked.
	 */
	private void parseYunyingP(String json){
		try {
			yunyingList = new ArrayList<IdName>();
			JSONArray array = new JSONArray(json);
			for(int i=0;i<array.length();i++)
			{
				IdName item = new IdName();
				String name = array.getString(i);
				item.setName(name);
				yunyingList.add(item);
			}
			yunyingP = showDialog(yunyingList,yunyingTV,0);
		} catch (JSONException e) {
			Log.d(TAG, "error:" + e.getMessage());
			showToast("数据异常");
			e.printStackTrace();
		}
	}
	/**
	 * Operator entries carry both id and name. The result replaces the group list in yunyingList
	 * and is shown in the same dialog with flag 1.
	 */
	private void parseYunying(String json){
		try {
			yunyingList = new ArrayList<IdName>();
			JSONArray array = new JSONArray(json);
			for(int i=0;i<array.length();i++)
			{
				JSONObject obj = array.getJSONObject(i);
				IdName item = new IdName();
				item.setId(obj.getInt("id"));
				item.setName(obj.getString("name"));
				yunyingList.add(item);
			}
			showDialog(yunyingList,yunyingTV,1);
		} catch (JSONException e) {
			Log.d(TAG, "error:" + e.getMessage());
			showToast("数据异常");
			e.printStackTrace();
		}
	}
	/**
	 * Fetches the operators for one group, using the clicked group's name as the query value.
	 */
	class GetYunyingTask extends AsyncNetworkTask<String> {
		String province;
		public GetYunyingTask(Context context, String province) {
			super(context);
			this.province = province;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getYunying(province);
		}

		@Override
		protected void handleResult(String result) {
			if (!TextUtils.isEmpty(result)) {
				Log.d(TAG, result);
				parseYunying(result);
			} else {
				showToast("网络异常");
			}
		}
	}

	class GetYunyingPTask extends AsyncNetworkTask<String> {

		public GetYunyingPTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getYunyingP();
		}

		@Override
		protected void handleResult(String result) {
			if (!TextUtils.isEmpty(result)) {
				Log.d(TAG, result);
				parseYunyingP(result);
			} else {
				showToast("网络异常");
			}
		}
	}

	void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * flag 0 shows groups and flag 1 shows operators. An empty list closes any open dialog and
	 * returns a blank item. Otherwise the dialog is reused while it exists, and its adapter and
	 * both listeners are replaced each call. The returned item is filled later by the click
	 * listener, which is why yunyingP stays usable in step two.
	 */
	private IdName showDialog(final List<IdName> itemsList,
			final TextView textView, final int flag) {
		final IdName item = new IdName();
		if (itemsList.size() <= 0) {
			if (listDialog != null && listDialog.isShowing()) {
				listDialog.dismiss();
				listDialog = null;
				dialogView = null;
			}
		} else {
			if (listDialog == null) {
				listDialog = new Dialog(this, R.style.MyDialogStyle);
				dialogView = LayoutInflater.from(this).inflate(
						R.layout.pop_dialog, null);
				listDialog.setContentView(dialogView,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				listDialog.setCanceledOnTouchOutside(true);
				listDialog.setCancelable(true);
			}
			// Cancelling either step clears the list and the text, so the next click starts over
			// from the groups.
			listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (yunyingList != null && yunyingList.size() > 0) {
						yunyingList.clear();
					}
					textView.setText("");
				}
			});
			final TextView title = (TextView) dialogView
					.findViewById(R.id.title);
			final ListView popList = (ListView) dialogView
					.findViewById(R.id.pop_list);
			final String[] items = new String[itemsList.size()];
			for (int i = 0; i < itemsList.size(); i++) {
				items[i] = itemsList.get(i).getName();
			}
			popList.setAdapter(new ArrayAdapter<String>(this,
					R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
			popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Appends rather than replaces. onClick clears yunyingTV before fetching, so
					// after step one it holds only the group name.
					textView.setText(textView.getText().toString()+items[arg2]);
					
					item.setId(itemsList.get(arg2).getId());
					item.setName(itemsList.get(arg2).getName());
					switch (flag) {
					case 0:
						title.setText("已选择" + item.getName());
						// Step one keeps the dialog open and retitles it. The operator list then
						// reaches this same dialog through GetYunyingTask and parseYunying.
						GetYunyingTask task = new GetYunyingTask(HomeCenterActivity.this, item.getName());
						task.showProgressDialog("正在获取数据");
						task.execute();
						break;
					case 1:
						selectedYunying = item;
						// Shows "group-operator" and then drops the dialog and list. The next
						// get_yunying click builds a new dialog and fetches the groups again.
						textView.setText(yunyingP.getName()+"-"+items[arg2]);
						listDialog.dismiss();
						listDialog = null;
						dialogView = null;
						yunyingList.clear();
						break;
					default:
						break;
					}
				}
			});
			if (!listDialog.isShowing()) {
				listDialog.show();
			}
		}
		return item;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.finish:
			regist();
			break;
		case R.id.select_image:
			selectImg();
			break;
		case R.id.input_nickname:
			getInputInfo(0);
			break;
		case R.id.input_realname:
			getInputInfo(2);
			break;
		case R.id.input_car_num:
			getInputInfo(1);
			break;
		case R.id.get_yunying:
			// Cleared before fetching because the group click appends its name to this view.
			yunyingTV.setText("");
			getYunying();
			break;
		default:
			break;
		}
	}
}
