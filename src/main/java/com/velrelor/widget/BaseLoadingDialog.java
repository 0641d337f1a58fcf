/*
 * Runs background work with a progress dialog shown from start to finish; subclasses supply the
 * work, and doStuffWithResult gets the result on the UI thread after the dialog closes.
 */
package com.velrelor.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velrelor.manager.ShowManager;

/**
 * 后台任务：运行时显示加载框，完成或取消后关闭，结果交给doStuffWithResult
 */
public abstract class BaseLoadingDialog<Params, Result> extends AsyncTask<Params, Void, Result> {
	protected Activity mActivity;
	private ProgressDialog mLoadingDialog;
	private int mFailRes;

	public BaseLoadingDialog(Activity activity, int loadingRes, int failRes) {
		mActivity = activity;
		mFailRes = failRes;
		mLoadingDialog = new ProgressDialog(activity);
		mLoadingDialog.setMessage(activity.getString(loadingRes));
		// Touches outside the dialog do not close it.
		mLoadingDialog.setCanceledOnTouchOutside(false);
	}

	public abstract void doStuffWithResult(Result result);

	@Override
	protected void onPreExecute() {
		mLoadingDialog.show();
	}

	@Override
	protected void onPostExecute(Result result) {
		mLoadingDialog.dismiss();
		doStuffWithResult(result);
	}

	@Override
	protected void onCancelled() {
		// A cancelled task never reaches onPostExecute, so doStuffWithResult is not called on
		// cancel.
		mLoadingDialog.dismiss();
	}

	/**
	 * 提示加载失败
	 */
	public void failMsg() {
		// Uses the failure message given at construction; subclasses decide when to call it.
		ShowManager.showToast(mActivity, mFailRes);
	}
}
