/*
 * Checks a server for a newer build of the app, asks the user, downloads the APK to external
 * storage and hands it to the system installer. An update starts either from checkUpdateInfo,
 * whose CheckUpdateTask parses the server's JSON, or from an "action_update" broadcast caught by
 * MyReciever. Both paths set apkUrl and newVersion and open the notice dialog. Confirming opens a
 * progress dialog and starts a worker thread running DownloadApkRunnable, which streams the file
 * and posts message codes to MyHandler. The handler then updates the bar, starts installation or
 * shows an error, reading the counters the worker writes.
 */
package com.cyrelia.sei.lorry.tool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.api.HttpWebService;
import com.cyrelia.sei.lorry.api.WebService;
import com.cyrelia.sei.lorry.bean.AppDialog;
import com.cyrelia.sei.lorry.bean.AppDialogWrap;
import com.cyrelia.sei.lorry.bean.AsyncNetworkTask;
import com.cyrelia.sei.lorry.util.DialogUtils;
import com.cyrelia.sei.lorry.util.SdCardUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

	/* 下载中 */
	private static final int DOWNLOAD_UPDATE = 1;
	/* 下载结束 */
	private static final int DOWNLOAD_OVER = 2;
	/* 下载错误 */
	private static final int DOWNLOAD_ERROR = 3;
	private Context mContext = null;
	/**
	 * Set by CheckUpdateTask from "apkUrl" or by MyReciever from the "key_json" extra; the worker
	 * also derives the saved file name from it.
	 */
	private String apkUrl = null;
	/**
	 * Keeps its previous value, initially empty, when the server JSON has no "latestVersion".
	 */
	private String newVersion = "";

	/**
	 * Held so onReceive can skip a broadcast while the notice is open and unRegisterReceiver can
	 * dismiss it.
	 */
	private Dialog noticeDialog = null;
	private Dialog downloadDialog = null;
	private TextView mHintTextView = null;
	private ProgressBar mProgress = null;
	/* 记录进度条数量 */
	private int progress = 0;
	/**
	 * Content length from the server, -1 when unknown; count is the number of bytes written so
	 * far, and both appear in the progress hint.
	 */
	private int total = 0;
	private int count = 0;
	/* 是否取消下载 */
	private volatile boolean interceptFlag = false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * that thread must have one for the view updates to run there.
	 */
	private final Handler mHandler = new MyHandler();
	private Thread downLoadThread = null;
	private final Runnable mDownloadApkRunnable = new DownloadApkRunnable();

	private final File savePath = // 下载目标文件夹
	new File(Environment.getExternalStorageDirectory(), "download");
	String requestUrl;
	private File apkFile;
	String fileName;
	MyReciever receiver = null;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Only senders holding the app's UPDATE permission can reach MyReciever.
	 */
	public void registerReciver() {
		receiver = new MyReciever();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_update");
		mContext.registerReceiver(receiver, filter, "com.cyrelia.sei.lorry.permission.UPDATE", null);
	}

	public void unRegisterReceiver() {
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
			if (noticeDialog != null && noticeDialog.isShowing()) {
				noticeDialog.dismiss();
			}
		}
	}

	public void checkUpdateInfo(String channel) {
		CheckUpdateTask checkUpdateTask = new CheckUpdateTask(mContext,
				channel);
		checkUpdateTask.showProgressDialog("正在检测版本，请稍后...");
		checkUpdateTask.execute();
	}

	/**
	 * Returns null if the package lookup throws.
	 */
	private String getVersionName() {
		String version = null;
		try {
			// 获得包管理器
			PackageManager pm = mContext.getPackageManager();
			// 获得包信息
			PackageInfo packInfo = pm.getPackageInfo(
					mContext.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
		}
		return version;

	}

	/**
	 * Confirming needs external storage; without it an alert asks for an SD card and no download
	 * starts.
	 */
	private void showNoticeDialog(String newVersion) {
		AppDialogWrap wrap = new AppDialogWrap("当前版本" + getVersionName()
				+ ",最新版本" + newVersion + ",是否更新？") {

			@Override
			public void confirm() {
				if (SdCardUtils.exists()) {
					showDownloadDialog();
				} else {
					DialogUtils.alert(mContext, R.drawable.ic_launcher,
							R.string.alert, "未检测到您的SD卡，请先安装SD卡！",
							R.string.ok, null);
				}

			}

			@Override
			public void cancel() {
			}
		};
		wrap.setTitle("版本更新");
		AppDialog.alert(mContext, wrap);
		// Keeps the dialog AppDialog exposes after alert, so it can be checked and dismissed
		// later.
		noticeDialog = AppDialog.aDialog;

	}

	/**
	 * The cancel button only dismisses the dialog and raises interceptFlag, leaving the worker to
	 * stop after its current chunk.
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("下载新版本");

		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.progress, null);
		mHintTextView = (TextView) v.findViewById(R.id.hint_text_view);
		mHintTextView.setText("正在准备下载……");
		mProgress = (ProgressBar) v.findViewById(R.id.progress);

		builder.setView(v);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						interceptFlag = true;
					}
				});
		downloadDialog = builder.create();
		downloadDialog.show();

		downloadApk();

	}

	/**
	 * Resets the counters and the cancel flag before each start, so a new download works after a
	 * cancel; each call starts a new thread on the same runnable.
	 */
	private void downloadApk() {
		total = 0;
		count = 0;
		interceptFlag = false;
		downLoadThread = new Thread(mDownloadApkRunnable);
		downLoadThread.start();
	}

	/**
	 * Connects with a 5 s timeout, then streams the body in 1 KB chunks into the download folder.
	 */
	class DownloadApkRunnable implements Runnable {

		@Override
		public void run() {
			URL url = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				url = new URL(apkUrl);
				Log.d("----->", "apk=" + apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5000);
				conn.connect();
				Log.d("----->", "connetion==" + conn.getResponseCode());
				total = conn.getContentLength();
				is = conn.getInputStream();
				if (!savePath.exists()) {
					savePath.mkdir();
				}
				// Keeps the URL text from the last slash on, e.g. ".../app-2.apk" gives
				// "/app-2.apk", which File places inside savePath.
				apkFile = new File(savePath,
						apkUrl.substring(apkUrl.lastIndexOf("/")));
				fos = new FileOutputStream(apkFile);
				int numread = 0;
				count = 0;
				progress = 0;
				mHandler.sendEmptyMessage(DOWNLOAD_UPDATE);
				byte buf[] = new byte[1024];
				do {
					numread = is.read(buf);
					// read returns -1 at the end of the stream; only that path sends
					// DOWNLOAD_OVER, so a cancelled download is never installed.
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWNLOAD_OVER);
						break;
					}
					count += numread;
					// E.g. count 512000 of total 1024000 gives 50; with an unknown length (total
					// -1) it stays 0.
					progress = total > 0 ? (int) (((float) count / total) * 100) : 0;
					// 更新进度条
					mHandler.sendEmptyMessage(DOWNLOAD_UPDATE);
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消停止下载

				fos.close();
				is.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
			}

		}

	}

	/**
	 * Reads the shared counters when each message is handled, not when it was sent, so several
	 * updates can show the same latest value.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_UPDATE:
				String hint = String.format("已下载%d%%（%d/%d）", progress, count,
						total);
				mHintTextView.setText(hint);
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_OVER:
				installApk();
				break;
			case DOWNLOAD_ERROR:
				showError();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * NEW_TASK lets the installer start from a non-Activity Context; if the file is missing, only
	 * the dialog is closed.
	 */
	private void installApk() {
		if (downloadDialog != null) {
			// 安装文件的同时，把下载Dialog关闭
			downloadDialog.dismiss();
		}
		if (!apkFile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);

	}

	private void showError() {
		if (downloadDialog != null) {
			// 下载出错时，把下载Dialog关闭
			downloadDialog.dismiss();
		}
		DialogUtils.alert(mContext, R.drawable.ic_launcher, R.string.alert,
				"下载出错啦！", R.string.ok, null);
	}

	/**
	 * The extras overwrite apkUrl and newVersion even while a notice is showing. Otherwise a
	 * notice is shown and the sticky broadcast is removed, so it is not delivered again at the
	 * next registration.
	 */
	class MyReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_update")) {
				apkUrl = intent.getStringExtra("key_json");
				newVersion = intent.getStringExtra("key_new_version");
				if (noticeDialog == null || !noticeDialog.isShowing()) {// 正在显示，过滤掉
					showNoticeDialog(newVersion);
					context.removeStickyBroadcast(intent);
				}
			}

		}

	}

	class CheckUpdateTask extends AsyncNetworkTask<String> {
		String channel;

		public CheckUpdateTask(Context context, String channel) {
			super(context);
			this.channel = channel;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = new HttpWebService();
			return ws.checkUpdateInfo(getVersionName(), channel);
		}

		@Override
		protected void handleResult(String json) {
			// A null reply shows a network alert unless the task already reports isError().
			if (json == null) {
				if (!isError()) {
					DialogUtils.alert(mContext, R.drawable.ic_launcher,
							R.string.alert, "网络异常！", R.string.ok, null);
				}
			} else {
				try {
					Log.d("TAG", json);
					JSONObject object = new JSONObject(json);
					// A true flag requires "apkUrl" and opens the notice; false shows an
					// up-to-date message, and missing or mistyped keys fall into the JSONException
					// branch.
					boolean flag = object.getBoolean("flag");
					if (flag) {
						apkUrl = object.getString("apkUrl");
						if (object.has("latestVersion")) {
							newVersion = object.getString("latestVersion");
						}
						showNoticeDialog(newVersion);
					} else {
						AppDialog.confirm(mContext, new AppDialogWrap("当前版本"
								+ getVersionName() + "已是最新版本") {

							@Override
							public void confirm() {

							}

							@Override
							public void cancel() {

							}
						});
					}
				} catch (JSONException e) {
					Log.d("TAG", e.getMessage());
					e.printStackTrace();
					AppDialog.confirm(mContext, new AppDialogWrap("数据异常") {

						@Override
						public void cancel() {

						}

						@Override
						public void confirm() {

						}
					});
				}

			}
		}

	}
}
