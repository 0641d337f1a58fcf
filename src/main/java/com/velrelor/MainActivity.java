/*
 * Drives the start screen: on creation it requests a notice and the book list, then shows the
 * notice in a dialog and the book names as list rows. Every request goes through load, whose
 * dialog hands the parsed result back through a Handler to show, and the ReturnMode fixed at
 * request time picks the branch there. Tapping a book requests its chapters and opens them in a
 * chapter dialog. Tapping a chapter calls back setOnChapterClick, which hands a new playlist to
 * the shared player engine and starts it.
 */
package com.velrelor;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrelor.app.ibobarpro.R;
import com.velrelor.dialog.LoadFragmentDataDialog;
import com.velrelor.dialog.LoadFragmentDataDialog.ReturnMode;
import com.velrelor.dialog.NoticeDialog;
import com.velrelor.dialog.PlayListDialog;
import com.velrelor.entity.Album;
import com.velrelor.entity.Book;
import com.velrelor.entity.Notice;
import com.velrelor.entity.Playlists;
import com.velrelor.http.API;
import com.velrelor.manager.ClickListenManager;
import com.velrelor.media.PlayerEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 启动页：显示公告并列出书；点一本书显示它的章节，点一章即播放
 */
public class MainActivity extends ListActivity implements
		ClickListenManager.OnVelrelorChapterListListen {
	/**
	 * Books from the last Books result, kept in row order; onListItemClick indexes it by row
	 * position, so it must match the adapter's rows.
	 */
	private ArrayList<Book> mBooks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VelrelorApplication.getInstance().addActivity(this);
		VelrelorApplication.setLoadingDialog(this);
		// Each request's mode is captured in its own callback, so show can tell the notice result
		// from the book list.
		load(ReturnMode.Notice, API.NOTICE, null);
		load(ReturnMode.Books, API.BOOKS, null);
	}

	@Override
	protected void onDestroy() {
		VelrelorApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	private PlayerEngine getPlayerEngine() {
		return VelrelorApplication.getInstance().getPlayerEngineInterface();
	}

	/**
	 * 后台加载，结果交给show
	 */
	private void load(final ReturnMode mode, String url, Book book) {
		LoadFragmentDataDialog dialog = new LoadFragmentDataDialog(this, R.string.load_loading,
				R.string.load_fail);
		// The Handler is created here on the UI thread, so show runs there with msg.obj as the
		// result; mode is final so the anonymous class can capture it.
		dialog.initDialog(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				show(mode, msg.obj);
			}
		}, mode);
		// Only the chapter request passes a book; its id is sent as the "id" parameter and the
		// book itself is handed to the dialog as well.
		if (book != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", book.getId() + ""));
			dialog.setParams(params);
			dialog.setBook(book);
		}
		dialog.execute(url);
	}

	@SuppressWarnings("unchecked")
	private void show(ReturnMode mode, Object result) {
		switch (mode) {
		case Notice:
			new NoticeDialog(this, android.R.style.Theme_Dialog, (Notice) result,
					R.layout.dialog_notice, null).show();
			break;
		case Books:
			// The cast relies on the Books mode yielding an ArrayList<Book>; each result replaces
			// mBooks rather than adding to it.
			mBooks = (ArrayList<Book>) result;
			ArrayList<String> names = new ArrayList<String>();
			for (Book book : mBooks) {
				names.add(book.getName());
			}
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
					names));
			break;
		case Album:
			ArrayList<Album> chapters = (ArrayList<Album>) result;
			// 还没有播放列表时，以这本书的章节为播放列表
			if (getPlayerEngine().getPlaylist() == null) {
				getPlayerEngine().openPlaylist(new Playlists(chapters));
			}
			// This activity is passed both as context and as the chapter-click listener, so taps
			// in the dialog come back to setOnChapterClick.
			PlayListDialog dialog = new PlayListDialog(this, this, android.R.style.Theme_Dialog,
					R.layout.dialog_playlist, null);
			dialog.setList(chapters);
			dialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position equals the index in mBooks because the row names were built from mBooks in the
		// same order.
		load(ReturnMode.Album, API.ALBUMS, mBooks.get(position));
	}

	@Override
	public void setOnChapterClick(ArrayList<Album> list, int position) {
		// A fresh playlist replaces any current one but keeps the engine's playback mode; tapping
		// the third chapter selects index 2 and plays it.
		Playlists playlist = new Playlists(list);
		playlist.select(position);
		playlist.setPlaylistPlaybackMode(getPlayerEngine().getPlaybackMode());
		getPlayerEngine().openPlaylist(playlist);
		getPlayerEngine().play();
	}
}
