/*
 * Shows the current playlist in a dialog and hands a tapped chapter to the host activity, which
 * must implement OnVelrelorChapterListListen. The list is given through setList before the dialog is
 * created. onCreate attaches the adapter and scrolls to the item the shared PlayerEngine reports
 * as selected. Before any entry other than the first is played, checkIsNeedToPay asks the server
 * whether the user may play that book. If it may not, a pay prompt is shown instead. The mode icon
 * cycles the engine's playback mode.
 */
package com.velrelor.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.velrelor.VelrelorApplication;
import com.velrelor.adapter.PlayListAdapter;
import com.velrelor.app.ibobarpro.R;
import com.velrelor.entity.Album;
import com.velrelor.entity.Book;
import com.velrelor.entity.Playlists;
import com.velrelor.http.API;
import com.velrelor.manager.ClickListenManager;
import com.velrelor.manager.HttpManager;
import com.velrelor.manager.PayManager;
import com.velrelor.manager.SharedPreManager;
import com.velrelor.manager.ShowManager;
import com.velrelor.media.PlayerEngine;
import com.velrelor.util.Const;
import com.velrelor.util.HttpMode;
import com.velrelor.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 播放列表dialog
 */
public class PlayListDialog extends CustomDialog implements AdapterView.OnItemClickListener {
	private ListView mListView;
	private PlayListAdapter mAdapter;
	private ArrayList<Album> mList;
	private ImageView mPlayMode;
	private Activity mActivity;
	private ClickListenManager.OnVelrelorChapterListListen mChapterListListen;
	private Handler mhandle;
	private SharedPreManager mPreManager;
	private int mUserId;
	private Book mBook;
	private List<NameValuePair> params = null ;

	public PlayListDialog(Activity activity, Context context, int theme,
			int layout, Handler mHandler) {
		super(context, theme, layout, mHandler);
		setCanceledOnTouchOutside(true);
		mActivity = activity;
		mhandle = mHandler;
		mPreManager = new SharedPreManager(context);
		// A ClassCastException is thrown here if the activity does not implement the chapter-list
		// listener.
		mChapterListListen = (ClickListenManager.OnVelrelorChapterListListen) activity;
	}

	
	private PlayerEngine getPlayerEngine(){
		return VelrelorApplication.getInstance().getPlayerEngineInterface();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = findViewById(R.id.listview_playlist);
		mPlayMode = findViewById(R.id.imgView_playmode);
		mAdapter = new PlayListAdapter(mActivity, mActivity);

		// The adapter and click handling are wired only when a non-empty list was set before
		// creation, so setList should come before show().
		if (mList != null && mList.size() > 0) {
			mAdapter.setList(mList);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			mListView.setSelected(true);
			setIndex();
		}

		mPlayMode.setOnClickListener(mRepeatOnClickListener);
	}



	/**
	 * After onCreate the adapter is given the new list too, so clicks and rows agree.
	 */
	public void setList(ArrayList<Album> list) {
		this.mList = list;
		if(mAdapter!=null){
		mAdapter.setList(list);
		mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing until the view, list and adapter all exist and the list is non-empty.
	 */
	public void setIndex() {
		if (mListView == null || mList == null || mAdapter == null
				|| mList.size() == 0) {

		} else {
			int index = getPlayerEngine().getPlaylist()
					.getSelectedIndex();
			// Puts the playing item two rows below the top where possible: index 5 scrolls to row
			// 3, while index 1 gives -1, which is clamped to 0.
			mListView.setSelection(index - 2 > -1 ? index - 2 : 0);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Dismisses first, then either plays or prompts. Position 0 always plays with no payment
	 * check, and any other position is checked against its book.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dismiss();
		if (position > 0) {

			if (checkIsNeedToPay(mList.get(position).getBook())) {
				mChapterListListen.setOnChapterClick(this.mList, position);
			} else {
				ShowManager.showNeedpayDialog(mActivity, mHandler);
			}
		} else {
			mChapterListListen.setOnChapterClick(this.mList, position);
		}
	}

	private View.OnClickListener mRepeatOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cycles NORMAL to REPEAT to REPEAT_LIST to SHUFFLE and back to NORMAL, swapping the
			// icon to match the new mode.
			switch (getPlayerEngine().getPlaybackMode()) {
			case NORMAL:
				getPlayerEngine().setPlaybackMode(
						Playlists.PlaylistPlaybackMode.REPEAT);
				mPlayMode.setImageResource(R.drawable.mode_repeatone);
				break;
			case SHUFFLE:
				getPlayerEngine().setPlaybackMode(
						Playlists.PlaylistPlaybackMode.NORMAL);
				mPlayMode.setImageResource(R.drawable.mode_orderplay);
				break;
			case REPEAT:
				getPlayerEngine().setPlaybackMode(
						Playlists.PlaylistPlaybackMode.REPEAT_LIST);
				mPlayMode.setImageResource(R.drawable.mode_repeatlist);
				break;
			case REPEAT_LIST:
				getPlayerEngine().setPlaybackMode(
						Playlists.PlaylistPlaybackMode.SHUFFLE);
				mPlayMode.setImageResource(R.drawable.mode_randplay);
				break;
			}
		}
	};

	/**
	 * 章节是否可以播放(无需付费或已付费)
	 * 
	 * @param book
	 * @return 可以播放返回true
	 */
	public boolean checkIsNeedToPay(Book book) {
		// Reads the stored user id each time, so a login made after construction is picked up.
		mUserId = mPreManager.getInt(SharedPreManager.USER_KEY);
		// When payment is off, the book is null, or every price and cash field is zero, the method
		// skips all requests and returns true.
		if (Const.IS_NEED_PAY&&book != null
				&& (book.getCate_price_lifetime() > 0
						|| book.getCate_price_year() > 0
						|| book.getCate_price_season() > 0
						|| book.getCate_price_month() > 0
						|| book.getCate_cash_lifetime() > 0
						|| book.getCate_cash_month() > 0
						|| book.getCate_cash_season() > 0 || book
						.getCate_cash_year() > 0)) {
			// 版权验证
			
			params = new ArrayList<NameValuePair>();
			// Makes up to three blocking HTTP POSTs on the calling thread. It tries the version
			// check, then the category check with cid, then the content check with gid, and stops
			// at the first one that verifies.
			params.add(new BasicNameValuePair("uid",mUserId+""));
			params.add(new BasicNameValuePair("mainkey", "MAIN_KEY_PLACEHOLDER"));
			String result_json = new HttpManager().getParseResult(HttpMode.POST, API.VERSION_PAY_POST, params);
			boolean isVersionPaid = PayManager.isReturnVerify(result_json);
			if (isVersionPaid) {
				return true;
			}
			// 分类验证
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid",mUserId+""));
			params.add(new BasicNameValuePair("mainkey", "MAIN_KEY_PLACEHOLDER"));
			params.add(new BasicNameValuePair("cid",book.getCategoryId()+""));
			
			String payUrl = new HttpManager().getParseResult(HttpMode.POST, API.CATEGORY_PAY_POST, params);
			
			boolean isCateGoryPaid = PayManager.isReturnVerify(payUrl);
			if (isCateGoryPaid) {
				return true;
			}
			
			
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid",mUserId+""));
			params.add(new BasicNameValuePair("mainkey", "MAIN_KEY_PLACEHOLDER"));
			params.add(new BasicNameValuePair("gid",book.getId()+""));
			// 内容验证
			payUrl = new HttpManager().getParseResult(HttpMode.POST, API.BOOK_PAY_POST, params);
			boolean isPaid = PayManager.isReturnVerify(payUrl);
			// The method returns false only when all three checks fail. A book whose version or
			// category is paid returns true before the content check runs.
			if (!isPaid) {
				return false;
			}
		}
		return true;
	}
}
