/*
 * Runs one background data request for a screen, choosing which ParseResultFromHttp call to make
 * from the ReturnMode set in initDialog, and hands the parsed object to the caller's Handler. The
 * caller configures the dialog first with initDialog, setParams and, where needed, setBook or
 * setNewsType, because doInBackground reads those fields. doInBackground then takes the request
 * URL as its first argument. A null result shows the failure message; any other result is posted
 * to the Handler.
 */
package com.velrelor.dialog;

import android.app.Activity;
import android.os.Handler;

import com.velrelor.VelrelorApplication;
import com.velrelor.entity.Book;
import com.velrelor.fragment.NewsFragment;
import com.velrelor.http.ParseResultFromHttp;
import com.velrelor.util.UrlUtil;
import com.velrelor.widget.BaseLoadingDialog;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 后台处理框
 */
public class LoadFragmentDataDialog extends BaseLoadingDialog<String, Object> {
	// 需要的参数
	private Handler mHandler;
	/**
	 * Only the Album mode reads this, passing it to getAlbums along with the URL and parameters.
	 */
	private Book mBook;
	private int cid;
	//加载类型
	private ReturnMode mReturnMode = ReturnMode.Books;
	//请求参数
	private List<NameValuePair> mParams ;

	/**
	 * Nothing in this class sets this to true, so the loop ends only through the break after one
	 * request or through cancellation.
	 */
	private boolean mIsFinish = false;

	/**
	 * Only the News mode reads this; it selects how getListFromHtml parses the page.
	 */
	private NewsFragment.NewsType mNewsType = NewsFragment.NewsType.YouKu;

	public LoadFragmentDataDialog(Activity activity, int loadingRes,
			int failRes) {
		super(activity, loadingRes, failRes);
	}

	/**
	 * Must be called before the task runs: without a handler the result is dropped silently, and
	 * the mode defaults to Books.
	 */
	public void initDialog(Handler handler, ReturnMode returnMode) {
		this.mHandler = handler;
		this.mReturnMode = returnMode;
	}

	public void setBook(Book mBook) {
		this.mBook = mBook;
	}

	public void setBookCategoryId(int cid) {

	}

	public void setNewsType(NewsFragment.NewsType mType) {
		this.mNewsType = mType;
	}

	private UrlUtil getUrl() {
		return VelrelorApplication.getUriUtil();
	}

	public void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Runs one request and returns its parsed object. A null return makes doStuffWithResult show
	 * the failure message.
	 */
	@Override
	public Object doInBackground(String... params) {

		Object object = null;
		// With no URL argument the loop keeps spinning until the task is cancelled; with one it
		// runs a single request and leaves through the break below.
		while (!mIsFinish && !isCancelled()) {
			// 没有请求地址时继续等待
			if (params.length <= 0) {
				continue;
			} else {
				// History and Exclusive ignore the URL, yet they still need a non-empty argument
				// list to get past the check above.
				switch (mReturnMode) {
				case Book:
					object = ParseResultFromHttp.getBookInfo(params[0],mParams);
					break;
				case Books:
					object = ParseResultFromHttp.getBooks(params[0],mParams);
					break;
				case History:
					object = ParseResultFromHttp.getHistoryBooks(mActivity);
					break;
				case Category:
					object = ParseResultFromHttp.getCategoryList(params[0],mParams);
					break;
				case User:
					object = ParseResultFromHttp.getUsers(params[0],mParams);
					break;
				case Album:
					object = ParseResultFromHttp.getAlbums(params[0],mParams,mBook);
					break;
				case Search:
					object = ParseResultFromHttp.getSearchTitle(params[0],mParams);
					break;
				case Guide:
					object = ParseResultFromHttp.getRecommentBars(params[0],mParams);
					break;
				case News:
					object = ParseResultFromHttp.getListFromHtml(params[0],
							mNewsType);
					break;
				// Strings makes the same call as Search, so both modes produce the same result
				// type.
				case Strings:
					object = ParseResultFromHttp.getSearchTitle(params[0],mParams);
					break;
				case Extend:
					object = ParseResultFromHttp.getExtendBookInfo(params[0],mParams);
					break;
				case Paid:
					object = ParseResultFromHttp.getPaidList(params[0],mParams,mActivity);
					break;
				case Notice:
					object = ParseResultFromHttp.getNotice(params[0],mParams);
					break;
				case Order:
					object = ParseResultFromHttp.getOrder(params[0],mParams,mActivity);
					break;
				case Exclusive:
					object = ParseResultFromHttp.getExclusiveContains();
					break;
				case Update:
					object = ParseResultFromHttp.getVersion(params[0],mParams);
					break;
				case Regist:
					object = ParseResultFromHttp.getRegisters(params[0],mParams);
					break;
				case Login:
					object = ParseResultFromHttp.getLogin(params[0],mParams);
					break;
				case CDNHeader:
					object = ParseResultFromHttp.getCDNHeader(params[0]);
					break;
				}
				// Leaves the loop after a single request, whatever the request returned.
				break;
			}
		}
		return object;
	}

	/**
	 * The message is sent with what 0 and the parsed object as obj, so the Handler must cast obj
	 * according to getReturnMode().
	 */
	@Override
	public void doStuffWithResult(Object result) {
		if (result == null) {
		
			failMsg();
		} else {
			if(mHandler!=null){
				mHandler.sendMessage(mHandler
						.obtainMessage(0, result));
			}
		}
	}
	
	/**
	 * The list is read by reference when the request runs, so it must be complete before the task
	 * starts.
	 */
	public void setParams(List<NameValuePair> params){
		this.mParams = params ;
	}
	
	public ReturnMode getReturnMode(){
		return this.mReturnMode ;
	}

	public enum ReturnMode {
		Category, Books, Book, User, Strings, Album, Guide, Search, Regist, Paid, Update, Exclusive, News,History, Login, CDNHeader,Order,Notice,Extend
	}

}
