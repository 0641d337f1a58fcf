/*
 * A Dialog that sets its content to the layout resource id given at construction, in onCreate, and
 * keeps the given Handler in a protected field for subclasses.
 */
package com.velrelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * 使用给定布局的对话框
 */
public class CustomDialog extends Dialog {
	protected Handler mHandler;
	private int mLayout;

	public CustomDialog(Context context, int theme, int layout, Handler handler) {
		super(context, theme);
		mLayout = layout;
		mHandler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayout);
	}
}
