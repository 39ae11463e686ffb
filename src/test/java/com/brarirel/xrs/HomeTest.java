/*
 * Drives the launcher PadHomeActivity under Robolectric and checks its tabs, book grid, category
 * menu, search dialog, options menu and new-message dialog. It also checks that the home screen
 * still works after a catalogue copy fails partway. Each test starts its own activity through
 * startHome, and booksGrid waits for the grid's adapter because the book sets arrive after setup
 * returns.
 */
package com.brarirel.xrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.brarirel.database.BookSet;
import com.brarirel.database.DbFactory;
import com.brarirel.login.AccountActivity;
import com.brarirel.login.LoginConst;
import com.brarirel.login.UserEntity;
import com.brarirel.pdf.reader.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTestCase {

	/**
	 * Gives the set names in adapter order, joined by single spaces with the trailing space
	 * trimmed: two sets give "简爱 红旗谱" and an empty adapter gives "". The adapter must not be null,
	 * which booksGrid ensures.
	 */
	private static String names(GridView grid) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.append(((BookSet) grid.getAdapter().getItem(i)).getBooksetName()).append(' ');
		}
		return names.toString().trim();
	}

	/**
	 * setup() takes the activity through create, start and resume, and each call builds a new home
	 * screen.
	 */
	private static PadHomeActivity startHome() {
		return Robolectric.buildActivity(PadHomeActivity.class).setup().get();
	}

	private static GridView booksGrid(PadHomeActivity home) {
		// "VP".hashCode() is the pager's view id. It is the same number FragmentPagerAdapter puts
		// into the "android:switcher:<id>:<position>" fragment tags used below.
		GridView grid = (GridView) home.findViewById("VP".hashCode()).findViewById(R.id.gridView1);
		waitFor(() -> grid.getAdapter() != null);
		return grid;
	}

	@Test
	public void launcherShowsTheFreeBookSets() {
		PadHomeActivity home = startHome();
		assertEquals(4, home.getActionBar().getTabCount());
		assertEquals("简爱 红旗谱", names(booksGrid(home)));
	}

	@Test
	public void aCatalogueCopyThatFailsPartwayIsMadeAgainAtTheNextStart() throws Exception {
		// With the file gone, initDatabase has to copy the catalogue from the assets.
		new File(DbFactory.getDbPath()).delete();
		AssetManager assets = mock(AssetManager.class);
		when(assets.open(DbFactory.DB_MAIN)).thenReturn(new InputStream() {
			private int count;

			@Override
			public int read() throws IOException {
				// count runs from 0 to 4095 on reads that answer a zero byte, and the 4097th read
				// throws, so the copy fails after 4096 bytes.
				if (count++ == 4096) {
					throw new IOException("存储空间不足");
				}
				return 0;
			}
		});
		Context storageFull = new ContextWrapper(BaseApplication.getContext()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		assertFalse(DbFactory.initDatabase(storageFull));
		// The next home screen still lists the free sets, so the half-written copy does not stand
		// as the catalogue.
		assertEquals("简爱 红旗谱", names(booksGrid(startHome())));
	}

	@Test
	public void leavingTheHomeScreenBeforeItsBookSetsAreLoaded() {
		ActivityController<PadHomeActivity> controller = Robolectric.buildActivity(PadHomeActivity.class).setup();
		// Tag position 0 is the books page, and bindList(-1) starts a load that the activity then
		// outlives.
		BooksListFragment books = (BooksListFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + "VP".hashCode() + ":0");
		books.bindList(-1);
		// There is no assert: the test passes if the work that settle runs after destroy throws
		// nothing.
		controller.pause().stop().destroy();
		settle();
	}

	@Test
	public void menuOpensWithTheHomeButtonAndItsCategoryListsItsBookSets() {
		PadHomeActivity home = startHome();
		// The parent of menu_frame is the view that the home button shows and hides, and it starts
		// out GONE.
		View menuView = (View) home.findViewById(R.id.menu_frame).getParent();
		assertEquals(View.GONE, menuView.getVisibility());
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menuView.getVisibility());

		ListView categories = (ListView) home.findViewById(R.id.menu_frame).findViewById(R.id.listView1);
		assertEquals(5, categories.getAdapter().getCount());
		GridView grid = booksGrid(home);
		categories.performItemClick(null, 3, 3); // 古典演义
		// The grid reloads in the background after a category click, hence waitFor.
		waitFor(() -> names(grid).equals("西游记 水浒传 三国演义"));
		categories.performItemClick(null, 1, 1); // 最新上架
		waitFor(() -> names(grid).equals("西游记"));
	}

	/**
	 * The intent to SearchActivity with KEY_WORD is asserted for every keyword, even an empty one.
	 * So the toasts checked after the last two searches come from the SearchActivity started here.
	 */
	private SearchActivity search(PadHomeActivity home, String keyword) {
		shadowOf(home).clickMenuItem(R.id.menu_search);
		AlertDialog dialog = latestAlert();
		((EditText) shadowOf(dialog).getView()).setText(keyword);
		clickPositive(dialog);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(keyword, intent.getStringExtra("KEY_WORD"));
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	@Test
	public void searchDialogReachesSearchActivity() {
		PadHomeActivity home = startHome();
		GridView result = (GridView) search(home, "三国").findViewById(R.id.gridView1);
		assertEquals("三国演义", names(result));
		search(home, "水浒传2"); // a book's name finds its set
		search(home, "没有这本书");
		assertEquals(home.getString(R.string.search_noresult), toast());
		search(home, "");
		assertEquals(home.getString(R.string.keyword_input_hit), toast());
	}

	@Test
	public void searchIsOfferedOnTheBooksPageOnly() {
		PadHomeActivity home = startHome();
		Menu menu = new PopupMenu(home, null).getMenu();
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
		// Preparing the menu again after selecting tab 2 hides search, while account and about
		// still start their activities.
		home.getActionBar().setSelectedNavigationItem(2);
		home.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_search).isVisible());

		shadowOf(home).clickMenuItem(R.id.menu_account);
		assertEquals(AccountActivity.class.getName(), startedActivity(home));
		shadowOf(home).clickMenuItem(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(), startedActivity(home));
	}

	@Test
	public void newMessageIsShownOnceAndNotToVipUsers() {
		UserEntity vip = new UserEntity();
		vip.setLoginName(unique("vip"));
		vip.setVip(1);
		LoginConst.setCurrentUser(vip);
		startHome();
		// settle lets pending work run, so the null below means no dialog was shown, not one still
		// to come.
		settle();
		assertNull(ShadowDialog.getLatestDialog());

		LoginConst.setCurrentUser(null);
		startHome();
		AlertDialog dialog = waitForAlert("西游记");
		clickPositive(dialog);
		assertFalse(dialog.isShowing());

		// reset forgets the dialogs recorded so far. Without it, getLatestDialog would still
		// return the one above and the last check would fail.
		ShadowDialog.reset();
		startHome();
		settle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
