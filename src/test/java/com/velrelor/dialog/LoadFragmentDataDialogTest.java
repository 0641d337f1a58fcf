/*
 * Runs LoadFragmentDataDialog as a screen does for each ReturnMode and checks the object it hands
 * to the caller's Handler: books, chapters, categories, search titles, news links, users and
 * single values. load() builds the name-value parameters, executes the task on a URL under
 * API.HOST and polls until a message arrives or the task finishes. A request that sends no message
 * therefore comes back as null, and failure cases also check for the load_fail toast.
 */
package com.velrelor.dialog;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velrelor.AppTestBase;
import com.velrelor.app.ibobarpro.R;
import com.velrelor.dialog.LoadFragmentDataDialog.ReturnMode;
import com.velrelor.entity.Album;
import com.velrelor.entity.Book;
import com.velrelor.entity.CDNEntity;
import com.velrelor.entity.Category;
import com.velrelor.entity.Notice;
import com.velrelor.entity.User;
import com.velrelor.http.API;
import com.velrelor.manager.SaveJsonManager;
import com.velrelor.manager.SharedPreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoadFragmentDataDialogTest extends AppTestBase {
	private Activity mActivity;
	/**
	 * Book handed to every dialog; null unless a test sets it, as the album test does.
	 */
	private Book mBook;

	@Before
	public void setUp() {
		mActivity = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * Runs the dialog as a screen does and returns what its Handler got, or null.
	 */
	private Object load(ReturnMode mode, String path, String... nameValues) throws InterruptedException {
		// A one-element array lets the anonymous Handler store the message object, since a local
		// it captures cannot be reassigned.
		final Object[] got = new Object[1];
		// Bound to the main looper, so it receives only when waitFor idles that looper.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got[0] = msg.obj;
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments are read as name then value, so ("id", "1") becomes id=1; an odd count throws
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		LoadFragmentDataDialog dialog = new LoadFragmentDataDialog(mActivity, R.string.load_loading,
				R.string.load_fail);
		// Handler, mode, params and book are all set before execute(), the call that starts the
		// AsyncTask.
		dialog.initDialog(handler, mode);
		dialog.setParams(params);
		dialog.setBook(mBook);
		dialog.execute(API.HOST + path);
		// Stops on the first message or when the task is FINISHED, so a request that sends nothing
		// ends early instead of using all 100 polls.
		waitFor(() -> got[0] != null || dialog.getStatus() == AsyncTask.Status.FINISHED);
		return got[0];
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(Object books) {
		List<String> names = new ArrayList<String>();
		// Unchecked cast: the argument must be a List of Book, and a null result throws
		// NullPointerException in the loop.
		for (Book book : (List<Book>) books) {
			names.add(book.getName());
		}
		return names;
	}

	private String failText() {
		return mActivity.getString(R.string.load_fail);
	}

	@Test
	public void bookModesGiveTheBookOfTheId() throws Exception {
		Book book = (Book) load(ReturnMode.Book, "book", "id", "1");
		assertEquals("西游记", book.getName());
		assertEquals("吴承恩", book.getAuther());
		assertEquals("水浒传", ((Book) load(ReturnMode.Extend, "extend", "id", "3")).getName());
	}

	@Test
	public void listModesGiveTheServersBooks() throws Exception {
		assertEquals(Arrays.asList("三国演义"), names(load(ReturnMode.Books, "books", "cid", "2")));
		assertEquals(Arrays.asList("西游记", "三国演义"), names(load(ReturnMode.Guide, "guide")));
		// The path "any" shows the Exclusive result is expected not to depend on the URL passed
		// in.
		assertEquals(Arrays.asList("三国演义"), names(load(ReturnMode.Exclusive, "any")));
		// Paid and order are expected to send an empty list, not null.
		assertEquals(Collections.emptyList(), load(ReturnMode.Paid, "paid"));
		assertEquals(Collections.emptyList(), load(ReturnMode.Order, "order"));
	}

	@Test
	public void historyGivesTheBookOfThePlayedChapter() throws Exception {
		Book book = new Book();
		book.setId(3);
		book.setName("水浒传");
		Album chapter = new Album();
		chapter.setId(301);
		chapter.setName("第一回");
		chapter.setBook(book);
		// The chapter and its book are saved as JSON under play_store; History mode is expected to
		// give a list whose first Book is that chapter's book.
		new SharedPreManager(mActivity).saveString("play_store",
				new SaveJsonManager(mActivity).getJsonFromAlbum(chapter));
		List<?> history = (List<?>) load(ReturnMode.History, "history");
		assertEquals(3, ((Book) history.get(0)).getId());
		assertEquals("水浒传", ((Book) history.get(0)).getName());
	}

	@Test
	public void categoryGivesTheCategories() throws Exception {
		List<?> categories = (List<?>) load(ReturnMode.Category, "category");
		assertEquals(2, categories.size());
		assertEquals("评书", ((Category) categories.get(1)).getName());
	}

	@Test
	public void albumGivesTheChaptersOfTheGivenBook() throws Exception {
		mBook = new Book();
		mBook.setId(2);
		// With mBook set, every returned Album is expected to hold that same instance, and their
		// ids to run 201, 202, 203.
		List<?> chapters = (List<?>) load(ReturnMode.Album, "albums", "id", "2");
		assertEquals(3, chapters.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(201 + i, ((Album) chapters.get(i)).getId());
			assertSame(mBook, ((Album) chapters.get(i)).getBook());
		}
	}

	@Test
	public void searchModesGiveTheTitlesWithTheKeyword() throws Exception {
		// Both Search and Strings are expected to give plain title strings that contain the
		// keyword, not Book objects.
		assertEquals(Arrays.asList("西游记"), load(ReturnMode.Search, "search", "keyword", "西游"));
		assertEquals(Arrays.asList("水浒传"), load(ReturnMode.Strings, "search", "keyword", "水浒"));
	}

	@Test
	public void newsGivesTheLinksOfThePage() throws Exception {
		List<?> news = (List<?>) load(ReturnMode.News, "news");
		assertEquals(2, news.size());
		assertEquals("新书上架", ((Album) news.get(0)).getName());
		// Each news entry is an Album carrying a link's text as its name and its target as its
		// url.
		assertEquals("http://localhost:18765/news/1", ((Album) news.get(0)).getUrl());
		assertEquals("本周推荐", ((Album) news.get(1)).getName());
	}

	@Test
	public void singleValueModesGiveTheServersValues() throws Exception {
		assertEquals("reader", ((User) load(ReturnMode.User, "user", "uid", "1")).getName());
		assertTrue(((Notice) load(ReturnMode.Notice, "notice")).getContent().startsWith("欢迎收听"));
		assertEquals("1.1", load(ReturnMode.Update, "version"));
		assertEquals("http://localhost:18765/img/",
				((CDNEntity) load(ReturnMode.CDNHeader, "cdn")).getImageHeader());
	}

	@Test
	public void registGivesTheNewUserAndRefusesATakenName() throws Exception {
		String name = "listener" + System.nanoTime();
		// The server's user list is static and lives as long as the server, so a name from
		// System.nanoTime avoids clashing with an earlier registration.
		User user = (User) load(ReturnMode.Regist, "regist", "username", name, "password", "pw");
		assertEquals(name, user.getName());
		// Registering the existing name "reader" is expected to send nothing.
		assertNull(load(ReturnMode.Regist, "regist", "username", "reader", "password", "pw"));
	}

	@Test
	public void loginGivesTheUserOnlyForTheRightPassword() throws Exception {
		User user = (User) load(ReturnMode.Login, "login", "username", "reader", "password", "secret");
		assertEquals(1, user.getId());
		// No toast after a good login, so the load_fail toast below comes only from the wrong
		// password.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(load(ReturnMode.Login, "login", "username", "reader", "password", "wrong"));
		assertEquals(failText(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedRequestShowsTheFailureAndSendsNothing() throws Exception {
		// An unknown id is expected to send no message and show load_fail as a toast.
		assertNull(load(ReturnMode.Book, "book", "id", "99"));
		assertEquals(failText(), ShadowToast.getTextOfLatestToast());
	}
}
