/*
 * Drives MainActivity under Robolectric through the welcome notice, the book list, the chapter
 * dialog opened from a book, playing a chapter and the play-mode icon. Before each test the
 * activity is started and the main looper is idled until both its list adapter and a shown
 * NoticeDialog exist, because background loads run on real threads. Helpers open a book by
 * clicking its list row and waiting for the PlayListDialog. They then lay out that dialog's list
 * so its rows exist as child views before they are read or clicked.
 */
package com.velrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrelor.app.ibobarpro.R;
import com.velrelor.dialog.NoticeDialog;
import com.velrelor.dialog.PlayListDialog;
import com.velrelor.entity.Album;
import com.velrelor.entity.Playlists;
import com.velrelor.entity.Playlists.PlaylistPlaybackMode;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {
	private MainActivity mActivity;

	@Before
	public void startActivity() throws InterruptedException {
		mActivity = Robolectric.setupActivity(MainActivity.class);
		// Waiting on both keeps every test from starting before either is built; waitFor gives up
		// after 100 polls of 50 ms, about 5 seconds, and returns without failing.
		waitFor(() -> mActivity.getListAdapter() != null && notice() != null);
	}

	@Test
	public void showsNoticeAndListsBooks() {
		Dialog notice = notice();
		assertTrue(notice.isShowing());
		assertEquals("欢迎收听，每周都有新书上架。 / Welcome: new books every week.",
				((TextView) notice.findViewById(R.id.txtView_notice_info)).getText().toString());
		// Clicking OK is expected to dismiss the notice; the books are then checked by position,
		// so the order of the loaded list matters.
		notice.findViewById(R.id.btn_notice_ok).performClick();
		assertFalse(notice.isShowing());
		ListAdapter books = mActivity.getListAdapter();
		assertEquals(3, books.getCount());
		assertEquals("西游记", books.getItem(0));
		assertEquals("三国演义", books.getItem(1));
		assertEquals("水浒传", books.getItem(2));
	}

	@Test
	public void bookShowsChaptersMarkingThePlayingOne() throws InterruptedException {
		ListView list = layout(openBook(0));
		String[] names = {"第一回", "第二回", "第三回"};
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++) {
			TextView item = (TextView) list.getChildAt(i);
			assertEquals(names[i], item.getText().toString());
			// Row 0 is expected in R.color.playing and rows 1 and 2 in R.color.chapter, so the
			// first chapter of the first book counts as playing right after opening.
			assertEquals(app().getColor(i == 0 ? R.color.playing : R.color.chapter),
					item.getCurrentTextColor());
		}
	}

	@Test
	public void listSetAfterOpeningIsTheOneShown() throws InterruptedException {
		PlayListDialog dialog = openBook(0);
		Album chapter = new Album();
		chapter.setName("第一章");
		// The list is replaced before the first layout, so the single new row, not the loaded
		// chapters, is expected to be drawn.
		dialog.setList(new ArrayList<Album>(Arrays.asList(chapter)));
		ListView list = layout(dialog);
		assertEquals(1, list.getChildCount());
		assertEquals("第一章", ((TextView) list.getChildAt(0)).getText().toString());
	}

	@Test
	public void firstChapterPlays() throws InterruptedException {
		// The first book's dialog is dismissed before the second book's is opened; clicking
		// chapter 0 there is expected to select track id 201 and start the service with the action
		// checked next.
		openBook(0).dismiss();
		click(openBook(1), 0);
		assertEquals(201, playlist().getSelectedTrack().getId());
		assertEquals("play667669", shadowOf(app()).getNextStartedService().getAction());
	}

	@Test
	public void laterChapterPlaysOnlyIfFree() throws InterruptedException {
		// Chapter 1 of the second book is expected to be refused: a need_pay alert shows, no
		// service start is recorded and the selected track stays 201.
		click(openBook(1), 1);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(app().getString(R.string.need_pay), shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(201, playlist().getSelectedTrack().getId());
		// Chapter 2 of the first book is expected to play as track 103, so a position refused in
		// one book can be accepted in another.
		click(openBook(0), 2);
		assertEquals(103, playlist().getSelectedTrack().getId());
		assertEquals("play667669", shadowOf(app()).getNextStartedService().getAction());
	}

	@Test
	public void modeIconCyclesPlaybackModes() throws InterruptedException {
		ImageView mode = openBook(0).findViewById(R.id.imgView_playmode);
		PlaylistPlaybackMode[] modes = {PlaylistPlaybackMode.REPEAT,
				PlaylistPlaybackMode.REPEAT_LIST, PlaylistPlaybackMode.SHUFFLE,
				PlaylistPlaybackMode.NORMAL};
		int[] icons = {R.drawable.mode_repeatone, R.drawable.mode_repeatlist,
				R.drawable.mode_randplay, R.drawable.mode_orderplay};
		// Four clicks walk REPEAT, REPEAT_LIST, SHUFFLE, NORMAL, so the cycle is expected to come
		// back to NORMAL after four steps.
		for (int i = 0; i < modes.length; i++) {
			mode.performClick();
			assertEquals(modes[i], app().getPlayerEngineInterface().getPlaybackMode());
			// getCreatedFromResId gives the drawable resource the icon was set from, so each mode
			// is matched to its icon by resource id.
			assertEquals(icons[i], shadowOf(mode.getDrawable()).getCreatedFromResId());
		}
	}

	private NoticeDialog notice() {
		// Returns the first NoticeDialog among the dialogs Robolectric recorded as shown, or null
		// if none was.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof NoticeDialog) {
				return (NoticeDialog) dialog;
			}
		}
		return null;
	}

	private Playlists playlist() {
		return app().getPlayerEngineInterface().getPlaylist();
	}

	private PlayListDialog openBook(int position) throws InterruptedException {
		// If no PlayListDialog shows within the wait, the cast below fails on whatever dialog was
		// shown last.
		shadowOf(mActivity.getListView()).performItemClick(position);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PlayListDialog);
		return (PlayListDialog) ShadowDialog.getLatestDialog();
	}

	private ListView layout(PlayListDialog dialog) {
		ListView list = dialog.findViewById(R.id.listview_playlist);
		// A ListView makes its row views only during layout; 480 by 800 gives room for every row
		// these tests read.
		list.layout(0, 0, 480, 800);
		return list;
	}

	private void click(PlayListDialog dialog, int position) {
		// Lays out first so the row exists, then idles so work posted by the click runs before the
		// caller asserts.
		shadowOf(layout(dialog)).performItemClick(position);
		idle();
	}
}
