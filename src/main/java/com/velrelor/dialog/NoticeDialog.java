/*
 * Shows a notice's content in a dialog built from a caller-supplied layout, with one OK button
 * that closes it. onCreate inflates the layout, looks up the views, and then fills in the text.
 * Only the five-argument constructor sets the notice and the layout that onCreate relies on.
 */
package com.velrelor.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrelor.app.ibobarpro.R;
import com.velrelor.entity.Notice;

@SuppressLint("NewApi")
public class NoticeDialog extends Dialog implements View.OnClickListener {

	public static final int UPDATE_REMIND = 0;

	private Context mContext;
	private Notice mNotice;
	private Button mBtnOK;
	private TextView mTxtViewNotice;
	private TextView mTxtViewInfo;
	private int mLayout;

	public NoticeDialog(Context context) {
		super(context);
	}

	public NoticeDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		// With this constructor, back-press cannot close the dialog; only the OK button can.
		setCancelable(false);
	}

	public NoticeDialog(Context context, int theme,Notice notice,int layout,Handler mHandler) {
		super(context, theme);
		mContext = context;
		mNotice = notice ;
		mLayout = layout ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mLayout must contain the button and text views that initView looks up, or those lookups
		// return null.
		setContentView(mLayout);
		// Must run before initData, which uses the views this step finds.
		initView();
		initData();
	}

	private void initData() {
		mBtnOK.setVisibility(View.VISIBLE);
		mTxtViewInfo.setText(mNotice.getContent());
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		mBtnOK = findViewById(R.id.btn_notice_ok);
		mTxtViewNotice = findViewById(R.id.txtview_notice_title);
		mTxtViewInfo = findViewById(R.id.txtView_notice_info);
		mBtnOK.setOnClickListener(this);
		// Lets long notice text scroll inside the TextView rather than being cut off.
		mTxtViewInfo.setMovementMethod(new ScrollingMovementMethod());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_notice_ok:
			dismiss();
			break;

		default:
			break;
		}
	}
}
