package com.cyrelia.sei.lorry.bean;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.cyrelia.sei.lorry.util.NetworkUtils;

/**
 * A network request run off the UI thread. doNetworkTask does the request in the background and
 * handleResult gets its result on the UI thread, after the progress dialog (if one was shown) is
 * dismissed. A null result means the request failed.
 * <p/>
 * Without a network connection doNetworkTask is not called: the error is reported (a dialog that
 * offers the network settings, or a toast after showNetworkSetting(false)), isError() becomes
 * true and handleResult gets null.
 */
public abstract class AsyncNetworkTask<T> extends AsyncTask<Void, Void, T> {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog progressDialog;
	private boolean networkSetting = true;
	private volatile boolean error = false;

	public AsyncNetworkTask(Context context) {
		this.context = context;
	}

	/** The background part: runs off the UI thread. */
	protected abstract T doNetworkTask();

	/** The UI-thread part: gets doNetworkTask's result, or null on a network error. */
	protected abstract void handleResult(T result);

	/**
	 * Shows a progress dialog with the message, or changes the message of the one already shown.
	 */
	public void showProgressDialog(String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/** false: report a missing network with a toast instead of the network-settings dialog. */
	public void showNetworkSetting(boolean show) {
		networkSetting = show;
	}

	/** true once this task has reported a missing network itself. */
	public boolean isError() {
		return error;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the thread that called execute(), which need not be the UI thread.
		if (!NetworkUtils.isConnected(context)) {
			error = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reportNetworkError();
				}
			});
		}
	}

	@Override
	protected T doInBackground(Void... params) {
		if (error) {
			return null;
		}
		return doNetworkTask();
	}

	@Override
	protected void onPostExecute(T result) {
		dismissProgressDialog();
		handleResult(result);
	}

	@Override
	protected void onCancelled() {
		dismissProgressDialog();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void runOnUiThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	private void reportNetworkError() {
		if (networkSetting && context instanceof Activity) {
			new AlertDialog.Builder(context).setTitle("网络异常")
					.setMessage("网络不可用，是否设置网络？")
					.setPositiveButton("设置", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}
					}).setNegativeButton("取消", null).show();
		} else {
			Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_LONG).show();
		}
	}
}
