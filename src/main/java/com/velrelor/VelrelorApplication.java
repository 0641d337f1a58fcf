/*
 * Application subclass that holds the app's shared state and keeps the player service and the rest
 * of the app in contact. onCreate sets the static instance, the request cache, the resource
 * manager, the title map, the vendor suffix and the version name. Most other state is created
 * lazily in static getters and is read app-wide. The inner IntentPlayerEngine sends player calls
 * to the service's engine once setConcretePlayerEngine has supplied it. Until then, some calls
 * start PlayerService with an action string instead. checkIsNeedToPay chains up to three POST
 * checks: version, then category, then book.
 */
package com.velrelor;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velrelor.app.ibobarpro.R;
import com.velrelor.entity.Album;
import com.velrelor.entity.Book;
import com.velrelor.entity.CDNEntity;
import com.velrelor.entity.DownEntry;
import com.velrelor.entity.Playlists;
import com.velrelor.http.API;
import com.velrelor.http.LoadResultFromHttp;
import com.velrelor.http.RequestCache;
import com.velrelor.manager.DownManager;
import com.velrelor.manager.HttpManager;
import com.velrelor.manager.PayManager;
import com.velrelor.manager.ResourceManager;
import com.velrelor.manager.SharedPreManager;
import com.velrelor.media.PlayerEngine;
import com.velrelor.media.PlayerEngineListener;
import com.velrelor.service.PlayerService;
import com.velrelor.util.Const;
import com.velrelor.util.FragmentUri;
import com.velrelor.util.HttpMode;
import com.velrelor.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VelrelorApplication extends Application {
	public static final String TAG = "velrelor";
	private Playlists mPlaylist;
	private static Timer mTimer;
	/**
	 * Filled by addActivity, emptied by removeActivity when an activity is destroyed, and walked by
	 * exit.
	 */
	private static List<Activity> activityList = new LinkedList<Activity>();
	private static ArrayList<Book> mHistoryListen;
	/**
	 * Set in onCreate; static getters such as getDownManager, getResourceManager, getTitles and
	 * getVender read it, so they rely on onCreate having run first.
	 */
	public static VelrelorApplication mInstance;
	public static CDNEntity mCDNHeader;
	public static String VENDOR_CHAIN = null;
	public static String VERSION_NAME = null;

	// 正在下载的 实体类
	private static DownEntry mDownEntry;
	public static ProgressDialog mLoadingDialog;
	// 下载管理
	private static DownManager mDownManager;
	// Application全局变量，记录正在加载
	public static boolean mIsLoading = false;
	// Application全局变量
	public static boolean mIsRemoving = false;

	// 获取资源管理
	public static ResourceManager mResourceManager;
	public static HashMap<FragmentUri, String> mTitleMap;
	private static RequestCache mRequestCache;

	private PlayerEngineListener mPlayerEngineListener;
	private PlayerEngine mIntentPlayerEngine;
	private PlayerEngine mServicePlayerEngine;
	// 全局用户ID
	private int mUserId;
	private List<NameValuePair> params = null;

	private SharedPreManager mPreManager;

	/**
	 * 首次获取图片头
	 */
	public static CDNEntity getCDNHeader() {
		if (mCDNHeader == null)
			mCDNHeader = new CDNEntity();
		return mCDNHeader;
	}

	/**
	 * 全局设置图片头
	 */
	public static void setCDNEntity(CDNEntity cdnHeader) {
		mCDNHeader = cdnHeader;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// The cache is handed to LoadResultFromHttp before any other setup, so HTTP result loading
		// has it from the start.
		mRequestCache = new RequestCache();
		LoadResultFromHttp.setRequestCache(mRequestCache);
		mResourceManager = new ResourceManager(this);
		mTitleMap = new HashMap<FragmentUri, String>();
		// setTitles fills the map that was just created; getTitles refills it later if it is found
		// empty.
		mResourceManager.setTitles(this, mTitleMap);
		String APK_NAME = this.getApplicationContext().getPackageName();
		String appToken = ".app.";
		// Takes the text after the first ".app.", e.g. "com.velrelor.app.ibobarpro": indexOf gives
		// 10, plus 5 is 15, leaving "ibobarpro". If the token is absent, indexOf is -1 and the
		// substring starts at index 4.
		VENDOR_CHAIN = APK_NAME.substring(APK_NAME.indexOf(appToken) + appToken.length());
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// If the lookup throws, the exception is only printed and VERSION_NAME stays null.
			VERSION_NAME = pInfo.versionName.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}
		// checkIsNeedToPay reads the user id through this manager, so that method needs onCreate
		// to have run.
		mPreManager = new SharedPreManager(mInstance);

	}

	public static VelrelorApplication getInstance() {
		// Returns the instance stored by onCreate; only if that is null is a new object built with
		// the constructor.
		if (mInstance == null)
			mInstance = new VelrelorApplication();
		return mInstance;
	}

	/**
	 * 全局加载滚动条
	 * 
	 * @param activity
	 */
	public static void setLoadingDialog(Activity activity) {
		// A dialog that is showing, or that was made for another activity, is dismissed and rebuilt
		// for this one.
		if (mLoadingDialog != null
				&& (mLoadingDialog.isShowing() || mLoadingDialog.getOwnerActivity() != activity)) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(activity);
			mLoadingDialog.setOwnerActivity(activity);
			String show = activity.getResources().getString(R.string.load_loading);
			mLoadingDialog.setMessage(show);
			// 当周围其他地方被点击时不能取消Dialong
			mLoadingDialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * 获取LoadingDialog
	 */
	public static ProgressDialog getLoadingDialog() {
		return mLoadingDialog;
	}

	/**
	 * add activity
	 * 
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		// Registers the activity so that exit() can finish it.
		activityList.add(activity);
	}

	/**
	 * remove activity
	 * 
	 * @param activity
	 */
	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 获取Download
	 * 
	 * @return
	 */
	public static DownManager getDownManager() {
		if (mDownManager == null)
			mDownManager = new DownManager(mInstance);
		return mDownManager;
	}

	/**
	 * 获取收听历史
	 */
	public static ArrayList<Book> getBooksOfHistory() {
		if (mHistoryListen == null)
			mHistoryListen = new ArrayList<Book>();
		return mHistoryListen;
	}

	/*
	 * 已选中的专辑列表
	 */
	private static ArrayList<Album> mCheckedList;

	public ArrayList<Album> getCheckedList() {
		if (mCheckedList == null)
			mCheckedList = new ArrayList<Album>();
		return mCheckedList;
	}

	/**
	 * 将listener 交给播放引擎
	 * 
	 * @param l
	 */
	public void setPlayerEngineListener(PlayerEngineListener l) {
		// Goes through IntentPlayerEngine.setListener, which stores the listener in
		// mPlayerEngineListener and may start the service to bind it.
		getPlayerEngineInterface().setListener(l);
	}

	/**
	 * 获取当前播放列表
	 */
	public Playlists fetchPlaylist() {
		return mPlaylist;
	}

	/**
	 * 设置player service 里面的播放引擎
	 */
	public void setConcretePlayerEngine(PlayerEngine playerEngine) {
		mServicePlayerEngine = playerEngine;
	}

	/**
	 * 获取播放引擎接口
	 */
	public PlayerEngine getPlayerEngineInterface() {
		// One proxy per application, created on first use; callers always receive this proxy and
		// never the service engine itself.
		if (null == mIntentPlayerEngine) {
			mIntentPlayerEngine = new IntentPlayerEngine();
		}
		return mIntentPlayerEngine;
	}

	/**
	 * 获取ResourceManager
	 * 
	 * @return
	 */
	public static ResourceManager getResourceManager() {
		if (mResourceManager == null) {
			mResourceManager = new ResourceManager(
					mInstance.getApplicationContext());
		}
		return mResourceManager;
	}

	/**
	 * 获取播放监听
	 */
	public PlayerEngineListener fetchPlayerEngineListener() {
		return mPlayerEngineListener;
	}

	/**
	 * 获取UrlUtil
	 */
	public static UrlUtil getUriUtil() {
		if (mUrlUtil == null)
			mUrlUtil = new UrlUtil();
		return mUrlUtil;
	}

	public static UrlUtil mUrlUtil;

	/**
	 * 获取Fragment标题
	 */
	public static HashMap<FragmentUri, String> getTitles() {
		if (mTitleMap == null)
			mTitleMap = new HashMap<FragmentUri, String>();
		if (mResourceManager == null)
			mResourceManager = new ResourceManager(mInstance);
		// An empty map, for example one recreated after clear() set it to null, is refilled from
		// resources on the next call.
		if (mTitleMap.size() == 0)
			mResourceManager.setTitles(mInstance, mTitleMap);
		return mTitleMap;
	}

	/**
	 * 获取下载中实体类(DownEntity)
	 */
	public static DownEntry getDownEntry() {
		if (mDownEntry == null)
			mDownEntry = new DownEntry();
		return mDownEntry;
	}

	/**
	 * @return the vender
	 */
	public static String getVender() {
		// Same suffix logic as in onCreate, for the case where VENDOR_CHAIN was never set.
		if (VENDOR_CHAIN == null) {
			String APK_NAME = mInstance.getPackageName();
			String appToken = ".app.";
			VENDOR_CHAIN = APK_NAME.substring(APK_NAME.indexOf(appToken) + appToken
					.length());
		}
		return VENDOR_CHAIN;
	}

	// 关闭时所有需要回收掉的都清除
	public void clear() {
		// Cancels the shared timer, drops the titles, cancels all notifications and removes the
		// loading dialog. The CDN header object is kept, but its image header is set to null.
		stopTimer();
		if (mTitleMap != null) {
			mTitleMap.clear();
			mTitleMap = null;
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancelAll();
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
		if (mCDNHeader != null)
			mCDNHeader.setImageHeader(null);
	}

	/**
	 * 停止计量器(全局)
	 */
	public static void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 获取mTimer
	 * 
	 * @return
	 */
	public static Timer getTimer() {
		if (mTimer == null)
			mTimer = new Timer();
		return mTimer;
	}

	// 退出应用程序杀进程
	public void exit() {
		// Every activity registered through addActivity is finished before System.exit(0) ends the
		// process.
		for (Activity activity : activityList) {
			activity.finish();
		}
		System.exit(0);
	}

	/**
	 * Proxy that calls mServicePlayerEngine when it is set. Otherwise play, prev and next start
	 * PlayerService with an action, while pause, skipTo, forward, rewind and seekBarChange do
	 * nothing.
	 */
	private class IntentPlayerEngine implements PlayerEngine {
		@Override
		public boolean isPlaying() {
			// Reports false until the service has supplied its engine.
			return (mServicePlayerEngine == null) ? false : mServicePlayerEngine
					.isPlaying();
		}

		@Override
		public void play() {
			if (null != mServicePlayerEngine) {
				// playlistCheck first passes the app's playlist to the engine if the engine has
				// none, so play works on the current list.
				playlistCheck();
				mServicePlayerEngine.play();
			} else {
				// No engine yet, so the service is started with the play action and is left to
				// handle playback.
				startAction(PlayerService.ACTION_PLAY);
			}

		}

		@Override
		public void pause() {
			if (null != mServicePlayerEngine) {
				mServicePlayerEngine.pause();
			}

		}

		@Override
		public void stop() {
			// Unlike the other controls, stop always goes through a service intent, even when the
			// engine is available.
			startAction(PlayerService.ACTION_STOP);

		}

		@Override
		public void skipTo(int position) {
			if (null != mServicePlayerEngine) {
				mServicePlayerEngine.skipTo(position);
			}

		}

		@Override
		public void prev() {
			if (null != mServicePlayerEngine) {
				playlistCheck();
				mServicePlayerEngine.prev();
			} else {
				startAction(PlayerService.ACTION_PREV);
			}
		}

		@Override
		public void next() {
			if (null != mServicePlayerEngine) {
				playlistCheck();
				mServicePlayerEngine.next();
			} else {
				startAction(PlayerService.ACTION_NEXT);
			}

		}

		@Override
		public void setListener(PlayerEngineListener listener) {
			mPlayerEngineListener = listener;
			// The bind action is sent when either the engine or the new listener is non-null;
			// clearing the listener with no engine sends nothing.
			if ((null != mServicePlayerEngine) || (mPlayerEngineListener != null)) {
				startAction(PlayerService.ACTION_BIND_LISTENER);
			}

		}

		@Override
		public void openPlaylist(Playlists ppl) {
			// The playlist is kept here as well, so playlistCheck can pass it to an engine that
			// connects later.
			mPlaylist = ppl;
			if (null != mServicePlayerEngine) {
				mServicePlayerEngine.openPlaylist(ppl);
			}
		}

		@Override
		public Playlists getPlaylist() {
			return mPlaylist;
		}

		private void startAction(String action) {
			Intent playerIntent = new Intent(VelrelorApplication.this,
					PlayerService.class);
			playerIntent.setAction(action);
			// startService sends the intent to the service whether or not it is already running;
			// the action string tells it what to do.
			startService(playerIntent);
		}

		private void playlistCheck() {
			// Only fills an empty engine playlist, so a playlist the service already holds is
			// never replaced here.
			if ((null != mServicePlayerEngine) &&
					(null == mServicePlayerEngine.getPlaylist()) &&
					(null != mPlaylist)) {
				mServicePlayerEngine.openPlaylist(mPlaylist);
			}
		}

		@Override
		public void setPlaybackMode(Playlists.PlaylistPlaybackMode aMode) {
			// Uses mPlaylist directly, so openPlaylist must have supplied a playlist before this
			// is called.
			mPlaylist.setPlaylistPlaybackMode(aMode);
		}

		@Override
		public Playlists.PlaylistPlaybackMode getPlaybackMode() {
			return mPlaylist.getPlaylistPlaybackMode();
		}

		@Override
		public void forward(int time) {
			if (null != mServicePlayerEngine) {
				mServicePlayerEngine.forward(time);
			}

		}

		@Override
		public void rewind(int time) {
			if (null != mServicePlayerEngine) {
				mServicePlayerEngine.rewind(time);
			}

		}

		@Override
		public void seekBarChange(int progress) {
			if (null != mServicePlayerEngine) {
				mServicePlayerEngine.seekBarChange(progress);
			}
		}
	}

	/**
	 * 检查是否需要缴费
	 * 
	 * @param book
	 * @return
	 */
	public boolean checkIsNeedToPay(Book book) {
		// Starts as true. It becomes false only when payment is switched off or when the
		// book-level check runs and fails.
		boolean result = true;
		mUserId = mPreManager.getInt(SharedPreManager.USER_KEY);
		// With Const.IS_NEED_PAY false, no request is made and the method returns false. A null
		// book skips every request and returns true.
		if (Const.IS_NEED_PAY) {
			if (book != null) {
				// 检查全局版本的付款
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("uid", mUserId + ""));
				String payVersionResult = new HttpManager().getParseResult(
						HttpMode.POST, API.VERSION_PAY_POST, params);
				boolean isVersionPaid = PayManager
						.isReturnVerify(payVersionResult);
				// Each step runs only if the one before was not verified: version, then category
				// with "cid", then book with "gid". A verified version or category returns true at
				// once.
				if (!isVersionPaid) {
					// 检查分类的付款
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uid", mUserId + ""));
					params.add(new BasicNameValuePair("cid", book
							.getCategoryId() + ""));
					String payCatagoryResult = new HttpManager().getParseResult(
							HttpMode.POST, API.CATEGORY_PAY_POST, params);
					boolean isCateGoryPaid = PayManager
							.isReturnVerify(payCatagoryResult);
					// 先检查一下分类，看是否已经缴费
					if (!isCateGoryPaid) {
						// 如果分类未缴费，则继续检测书目付款，价格为0的直接播放
						if (book.getPrice() > 0) {
							// 检测书目付款
							params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("uid", mUserId + ""));
							params.add(new BasicNameValuePair("gid", book.getId()
									+ ""));
							String payResult = new HttpManager().getParseResult(
									HttpMode.POST, API.BOOK_PAY_POST, params);
							boolean isPaid = PayManager.isReturnVerify(payResult);
							// The book check runs only for a price above 0, so a free book in an
							// unpaid category still returns true.
							if (!isPaid) {
								result = false;
							}
						}
					}
				}
			}
		} else {
			result = false;
		}
		return result;
	}
}
