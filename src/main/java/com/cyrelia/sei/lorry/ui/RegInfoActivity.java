/*
 * Collects a user's registration details (nickname, plate number, real name, avatar photo and an
 * operator chosen from a two-level list) and passes them on to RegisteTruckActivity. The text
 * fields are filled by RegNickActivity through request code 3, with a type code that names the
 * field. The avatar comes from the camera (request 4, whose target file is fixed in filePath
 * first) or from the gallery (request 5, whose URI is resolved to a path). The operator pick runs
 * GetYunyingPTask, which loads provinces into a list dialog; tapping a province runs
 * GetYunyingTask, whose operators replace the list in the same dialog, and tapping an operator
 * fills yunyingTV. The fields yunyingList, listDialog and dialogView are shared across these steps
 * and reset after a cancel or a final pick. RegisterTask can post all the fields as a multipart
 * form with upload progress.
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
import com.cyrelia.sei.lorry.util.SdCardUtils;
import com.cyrelia.sei.lorry.util.SpUtils;
import com.cyrelia.sei.lorry.util.TimeUtils;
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
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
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

/**
 * 注册信息填写
 *
 */
public class RegInfoActivity extends Activity implements View.OnClickListener {
	String TAG = "TAG";
	TextView carNumTV, nickTV, nameTV, yunyingTV;
	ImageView headIV;
	/**
	 * The launching Intent, kept so regist can reuse it as the Intent to the next screen; any
	 * extras the caller put on it travel along.
	 */
	Intent data;
	/**
	 * Avatar path; empty means no image. takePhoto sets it before the camera starts, a gallery
	 * pick sets it on return, and the menu's cancel button empties it.
	 */
	String filePath = "";
	/**
	 * Holds provinces first and then the operators of the tapped province. A cancel or the final
	 * pick clears it, which makes getYunying fetch again.
	 */
	List<IdName> yunyingList;
	/**
	 * The IdName that showDialog returned for the province level. The item click fills that same
	 * object in later, so it holds the tapped province only after the tap.
	 */
	IdName selectedYunyingP;
	/**
	 * Filled in when an operator is tapped; regist sends its id.
	 */
	IdName selectedYunying;
	/**
	 * 数据列表对话框
	 */
	Dialog listDialog;
	/**
	 * 自定义Dialog View
	 */
	View dialogView;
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
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_user_info);
		data = getIntent();
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.input_nickname).setOnClickListener(this);
		findViewById(R.id.input_realname).setOnClickListener(this);
		findViewById(R.id.select_image).setOnClickListener(this);
		findViewById(R.id.input_car_num).setOnClickListener(this);
		findViewById(R.id.get_yunying).setOnClickListener(this);		
		findViewById(R.id.finish).setOnClickListener(this);
		headIV = (ImageView) findViewById(R.id.image);
		nickTV = (TextView) findViewById(R.id.nickname);
		nameTV = (TextView) findViewById(R.id.realname);
		carNumTV = (TextView) findViewById(R.id.car_num);
		yunyingTV = (TextView) findViewById(R.id.yunying);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only results with RESULT_OK are handled; any other result leaves the fields and filePath
		// unchanged.
		if(resultCode == RESULT_OK){ 
			// Screen width is the size bound handed to writeToFile when a camera photo has to be
			// rotated.
			int   screenWidth=getWindowManager().getDefaultDisplay().getWidth();  
			switch (requestCode) {
			// RegNickActivity echoes the type that getInputInfo sent: 0 nickname, 1 plate number,
			// 2 real name.
			case 3:
				String str = data.getStringExtra("key_message");
				int type = data.getIntExtra("key_reg_type", 0);
				switch (type) {
				case 0:
					nickTV.setText(str);
					break;
				case 1:
					carNumTV.setText(str);
					break;
				case 2:
					nameTV.setText(str);
				default:
					break;
				}
				break;
			// The camera wrote into the file named by filePath. If its EXIF degree is non-zero,
			// the file is rewritten rotated before the scaled preview is shown.
			case 4:
				if(!TextUtils.isEmpty(filePath)){
					int degree = ImagesUtils.readPictureDegree(filePath);
					if(degree != 0){
						ImagesUtils.writeToFile(degree, filePath, screenWidth);
					}
					headIV.setImageBitmap(ImagesUtils.scaleImg(filePath, 80));
				}				
				break;
			// The gallery returns a content URI; its DATA column gives the file path.
			case 5:
				Uri selectedImage = data.getData();   
				String[] filePathColumn = {MediaStore.Images.Media.DATA};   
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
				// If no path was found, filePath keeps whatever value it had before.
				headIV.setImageBitmap(ImagesUtils.scaleImg(filePath, 80));
				break;
			}
		}
		 
	}
	/**
	 * Reads the trimmed labels, puts them as extras on the launching Intent and sends that Intent
	 * on to RegisteTruckActivity.
	 */
	private void regist() {
		String nickName = nickTV.getText().toString().trim();
		String chepai = carNumTV.getText().toString().trim();
		String realName = nameTV.getText().toString().trim();
		data.putExtra("key_flag_reg", true);
		data.putExtra("key_car_num", chepai);
		data.putExtra("key_nick_name", nickName);
		data.putExtra("key_real_name", realName);
		// -1 means no operator. Clicking get_yunying empties the label, so a pick made earlier is
		// sent only when the label has been filled again; a cancelled new pick sends -1.
		data.putExtra("key_yunying", selectedYunying == null || yunyingTV.length() == 0 ? -1 : selectedYunying.getId());
		data.putExtra("key_img_path", filePath);
		data.setClass(this, RegisteTruckActivity.class);
		startActivity(data);
	}
	private void selectFromGallery(){
		Intent i = new Intent(  
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		// Request code 5 routes the result to the gallery branch of onActivityResult.
		startActivityForResult(i, 5);
	}
	/**
	 * Names the new photo after the number of files already in the folder: with 3 files it becomes
	 * photo_3.jpg. filePath is set before the camera starts because the camera result carries no
	 * path back.
	 */
	private void takePhoto(){
		if(SdCardUtils.exists()){// 判断是否有SD卡
			String name = "";
			Intent intent = new Intent(  
	                MediaStore.ACTION_IMAGE_CAPTURE);
			File folder = new File(Environment.getExternalStorageDirectory(), "compass");// 设置存储路径
			if(!folder.exists()){
				// A folder that was just created is empty, so the photo is photo_0.jpg. If mkdir
				// fails, no camera is launched and no message is shown.
				if(folder.mkdir()){ // 路径不存在,新建存储路径
					File[] files = folder.listFiles();
					if(files != null){
						name = "photo_" + files.length + ".jpg";
						File out = new File(folder, name);
						filePath = out.getPath();
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
						startActivityForResult(intent, 4);
					}
					
				}
			}else{
				File[] files = folder.listFiles();
				if(files != null){
					name = "photo_" + files.length + ".jpg";
					File out = new File(folder, name);
					filePath = out.getPath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
					startActivityForResult(intent, 4);
				}
			}
		}else{
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Opens a three-button menu: camera, gallery, or clear, where clear empties filePath and the
	 * preview so that no image is sent.
	 */
	private void selectImg() {
		MenuUtils.setAllButton(this, "拍照", new MenuUtils.OnClickListener() {
			
			@Override
			protected void onButtonClick(View view) {
				takePhoto();
			}
		}, "从相册选择照片", new MenuUtils.OnClickListener() {
			
			@Override
			protected void onButtonClick(View view) {
				selectFromGallery();
			}
		}, "取消", new MenuUtils.OnClickListener() {
			
			@Override
			protected void onButtonClick(View view) {
				filePath = "";
				headIV.setImageBitmap(null);
			}
		});
	}
	/**
	 * The type indexes RegNickActivity's titles array and comes back as key_reg_type under request
	 * code 3.
	 */
	void getInputInfo(int type){
		Intent i = new Intent(this, RegNickActivity.class);
		i.putExtra("key_message", type);
		startActivityForResult(i, 3);
	}
	void getYunying(){
		// A fetch starts only while no list is held; a cancel or the final operator pick clears
		// the list, so the next click fetches again.
		if(yunyingList == null || yunyingList.size() <= 0){
			// 获得运营商列表
			GetYunyingPTask task = new GetYunyingPTask(this);
			task.showProgressDialog("正在获取数据");
			task.execute();
		}
	}
	/**
	 * Expects a JSON array of plain strings. Each becomes an IdName with only its name set, and
	 * the dialog opens at level 0.
	 */
	private void parseYunyingP(String result) {
		try {
			yunyingList = new ArrayList<IdName>();
			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				IdName province = new IdName();
				province.setName(array.getString(i));
				yunyingList.add(province);
			}
			selectedYunyingP = showDialog(yunyingList, yunyingTV, 0);
		} catch (JSONException e) {
			Log.d(TAG, "error:" + e.getMessage());
			showToast("数据异常");
			e.printStackTrace();
		}		
	}
	/**
	 * Expects a JSON array of objects with "id" and "name". An entry missing either key stops
	 * parsing with a toast, and the dialog is not updated.
	 */
	private void parseYunying(String result) {
		try {
			yunyingList = new ArrayList<IdName>();	
			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				IdName operator = new IdName();
				operator.setId(obj.getInt("id"));
				operator.setName(obj.getString("name"));
				yunyingList.add(operator);
			}
			selectedYunying = showDialog(yunyingList, yunyingTV, 1);
		} catch (JSONException e) {
			Log.d(TAG, "error:" + e.getMessage());
			showToast("数据异常");
			e.printStackTrace();
		}		
	}
	/**
	 * 显示Toast
	 * @param text - Toast内容
	 */
	void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	/**
	 * 显示数据列表
	 * @param itemsList中的对象 - IdName，将里面的Name加入到TextView中
	 */
	private IdName showDialog(final List<IdName> itemsList, final TextView textView, final int flag) {
		final IdName item = new IdName();
		if(itemsList.size() > 0){
			if (listDialog == null) {
				listDialog = new Dialog(RegInfoActivity.this, R.style.MyDialogStyle);
	            LayoutInflater inflater = LayoutInflater.from(RegInfoActivity.this);
	            dialogView = inflater.inflate(R.layout.pop_dialog, null);
	            listDialog.setContentView(dialogView,
	                new ViewGroup.LayoutParams(
	                    ViewGroup.LayoutParams.WRAP_CONTENT,
	                    ViewGroup.LayoutParams.WRAP_CONTENT));
	            listDialog.setCanceledOnTouchOutside(true);
	            listDialog.setCancelable(true);
	        }
			// Clearing the list on cancel makes the next get_yunying click fetch the provinces
			// again.
			listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (yunyingList != null && yunyingList.size() > 0) {
						yunyingList.clear();
					}
				}
			});
			final TextView title = (TextView) dialogView.findViewById(R.id.title);
			ListView popList = (ListView) dialogView.findViewById(R.id.pop_list);
			final String[] items = new String[itemsList.size()];
			// Copies the names into an array for the adapter and empties the target label while
			// the list is shown.
			for (int j = 0; j < itemsList.size(); j++) {
				items[j] = itemsList.get(j).getName();
				textView.setText("");
			}
			popList.setAdapter(new ArrayAdapter<String>(RegInfoActivity.this, 
		            R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
			popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					item.setId(itemsList.get(position).getId());
					item.setName(itemsList.get(position).getName());
					// Flag 0 (province): the dialog stays open, its title shows the choice and the
					// operators of that province are fetched by name. Flag 1 (operator): the label
					// becomes "province-operator", and the dialog and list are dropped so that the
					// next open starts over.
					switch (flag) {
					case 0:
						title.setText("已选择" + item.getName());
						GetYunyingTask task = new GetYunyingTask(RegInfoActivity.this, item.getName());
						task.showProgressDialog("正在获取数据");
						task.execute();
						break;
					case 1:
						// Relies on selectedYunyingP having been filled by the earlier tap at
						// level 0.
						yunyingTV.setText(selectedYunyingP.getName() + "-" + items[position]);
						listDialog.dismiss();
						yunyingList.clear();
						dialogView = null;
						listDialog = null;
						break;
					}
				}
			});
			if (!listDialog.isShowing()) {
				listDialog.show();
			}
			return item;
		}else{
			if (listDialog != null && listDialog.isShowing()) {
				listDialog.dismiss();
				dialogView = null;
				listDialog = null;
			}
			return item;
		}		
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
			// Empties the label first, so regist sends -1 unless a new operator pick completes.
			yunyingTV.setText("");
			getYunying();
			break;
		}
	}
	/**
	 * Uploads the registration to register.action as a multipart POST on the task's worker, then
	 * shows the outcome in dialogs on return.
	 */
	public class RegisterTask extends AsyncNetworkTask<String> {
		
		String postUrl = HttpWebService.SERVER + "register.action";
		long totalSize = 0;
		HttpClient httpClient;
		HttpContext httpContext;
		HttpPost httpPost;
		String nickName, phone, pwd, filePath, chepai;
		int yunying;
		/**
		 * A no-argument Handler binds to the Looper of the thread that builds the task, and the
		 * progress dialog text is updated there.
		 */
		Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					showProgressDialog("正在注册" + msg.arg1 + "%");
					break;
				}
			}
		};
		public RegisterTask(Context context, String nickName, String chepai, 
				String phone, String pwd, String filePath, int yunying) {
			super(context);
			this.nickName = nickName;
			this.phone = phone;
			this.pwd = pwd;
			this.chepai = chepai;
			this.filePath = filePath;
			this.yunying = yunying;
		}
		/**
		 * Builds a new client for each call, with 30-second limits on getting a pooled connection,
		 * on connecting and on reading. Only plain http on port 80 is registered.
		 */
		private synchronized HttpClient getHttpClient()
		{
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			ConnManagerParams.setTimeout(params, 30 * 1000); // 从连接池获取连接超时30秒
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000); // 设置连接超时30秒
			HttpConnectionParams.setSoTimeout(params, 30 * 1000); // 设置读取数据超时30秒
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			return new DefaultHttpClient(conMgr, params);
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
                        	 // Percent is num / totalSize * 100; for example, 51200 of 204800
                        	 // bytes gives 25. arg2 is not read.
                        	 mHandler.obtainMessage(0, 
                        			 (int)((num / (float) totalSize) * 100), -1).sendToTarget();
                         }
       });
			String response = null;
			// No image is sent for a picture that does not decode (after a cancelled camera, say).
			Bitmap scaledPhotoBitmap = ImagesUtils.scaleImg(filePath, 80);
			// The image is downscaled by scaleImg, re-encoded as JPEG at quality 100 and named
			// after the last path segment: "/a/compass/photo_3.jpg" gives "photo_3.jpg".
			if(filePath != null && !"".equals(filePath) && scaledPhotoBitmap != null){
				ByteArrayOutputStream photoBao = new ByteArrayOutputStream();
				scaledPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, photoBao);
				
				Log.d(TAG, photoBao.toByteArray().length / 1024 + "KB");
				ByteArrayBody body = new ByteArrayBody(photoBao.toByteArray(), filePath.substring(filePath.lastIndexOf("/") + 1));
				// Safe to recycle here because the JPEG bytes have already been copied out into
				// the body.
				scaledPhotoBitmap.recycle();
				multipartContent.addPart("image",
						body);
			}
            try {
            	multipartContent.addPart("phone",
								new StringBody(phone, Charset.defaultCharset()));
            	multipartContent.addPart("password",
						        new StringBody(pwd, Charset.defaultCharset()));
            	multipartContent.addPart("nickName",
								new StringBody(nickName, Charset.defaultCharset()));
				multipartContent.addPart("chepai",
						new StringBody(chepai, Charset.defaultCharset()));
				multipartContent.addPart("yunying",
						new StringBody(yunying + "", Charset.defaultCharset()));
				multipartContent.addPart("registTime",
						new StringBody(TimeUtils.getCurrentTime(), Charset.defaultCharset()));
				// 注册渠道
				String channel = new SpUtils().getString(RegInfoActivity.this, "key_channel", "");
				multipartContent.addPart("channel",
						new StringBody(channel, Charset.defaultCharset()));
				// Measured after every part is added, so the progress percentage covers the whole
				// body.
				totalSize = multipartContent.getContentLength();
				Double length = totalSize / (double) 1024;
				Log.d(TAG, "上传内容大小：" + length);
				httpPost.setEntity(multipartContent);
				
				HttpResponse httpResponse = null;
				// On a protocol or I/O error, httpResponse stays null, the task returns null and
				// handleResult shows the network-error toast.
				try {
					httpResponse = httpClient.execute(httpPost, httpContext);
				} catch (ClientProtocolException e1) {
					Log.d(TAG, "e1:" + e1.getMessage());
					e1.printStackTrace();
				} catch (IOException e2) {
					Log.d(TAG, "e2:" + e2.getMessage());
					e2.printStackTrace();
				}
				if(httpResponse != null){
					try {
						// Only a 200 status has its body read; any other status also returns null.
						if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
							response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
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
			// Shuts down the connection manager of this call's own client before returning.
			httpClient.getConnectionManager().shutdown();
			return response;
		}

		@Override
		protected void handleResult(String result) {
			if (result != null) {
				Log.d(TAG, result + result.length());
				try {
					// The order matters: "-1" also contains "1", so it must be tested first. Any
					// other body containing "1" counts as success, and a body such as "0" gives
					// the connection-failed toast.
					if(result.contains("-1")){
						AppDialog.alert(RegInfoActivity.this, "用户已存在");
					}else if(result.contains("1")){
						AppDialogWrap wrapMessage = new AppDialogWrap("是否登录?") {
							@Override
							public void confirm() {
								Intent i = new Intent(RegInfoActivity.this, LoginActivity.class);
			        			// CLEAR_TOP reuses an existing LoginActivity on the stack and
			        			// drops the screens above it; finish also closes this screen.
			        			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        			startActivity(i);
			        			finish();
							}
							@Override
							public void cancel() {
								
							}
						};
						wrapMessage.setTitle("注册成功");
						AppDialog.alert(RegInfoActivity.this, wrapMessage);
					}
					else{
						Toast.makeText(RegInfoActivity.this, "连接失败", Toast.LENGTH_LONG).show();
					}
					} catch (Exception e) {
					Log.d(TAG,
							"error:" + e.getMessage());
					Log.d(TAG,
							"保存失败");
				}
			} else {
				Toast.makeText(RegInfoActivity.this, "网络异常", Toast.LENGTH_LONG).show();
				Log.d(TAG,
						"保存失败");
			}
		}
		
	}
	/**
	 * Fetches the province list; a null or empty reply shows a toast instead of the dialog.
	 */
	class GetYunyingPTask extends AsyncNetworkTask<String>{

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
			if(!TextUtils.isEmpty(result)){
				Log.d(TAG, result);
				parseYunyingP(result);
			}else{
				showToast("网络异常");
			}	
		}	
	}
	/**
	 * Fetches the operators of the given province name and passes them to parseYunying, which
	 * fills the dialog at level 1.
	 */
	class GetYunyingTask extends AsyncNetworkTask<String>{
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
			if(!TextUtils.isEmpty(result)){
				Log.d(TAG, result);
				parseYunying(result);
			}else{
				showToast("网络异常");
			}	
		}	
	}
}
