/*
 * Exercises the home screen's bookshelf and its list of downloaded PDFs: sorting, the name
 * display, reading, file info, adding, removing, deleting and clearing. It also covers the
 * recent-reads view and the message shown without storage. Each test first calls startWithBooks,
 * which writes the files, dates them and builds a new PadHomeActivity. names strips ".pdf" and
 * joins without separators, so assertions read like "cba", and context-menu items are chosen by
 * index.
 */
package com.brarirel.xrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.brarirel.bookshelves.BookShelfManager;
import com.brarirel.bookshelves.BookshelfView;
import com.brarirel.bookshelves.FileInfoDialog;
import com.brarirel.pdf.reader.BaseApplication;
import com.brarirel.pdf.reader.RecentReadManager;
import com.brarirel.pdf.reader.SortEntity;
import com.brarirel.pdf.reader.Utils;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

public class ShelfTest extends AppTestCase {
	/**
	 * home and the three files are set by startWithBooks, so each test calls it before using them.
	 */
	private PadHomeActivity home;
	private File a, b, c;

	/** Three downloaded books, b the newest and c the oldest, on the shelf unless said otherwise. */
	private void startWithBooks(boolean onShelf) throws Exception {
		Context context = BaseApplication.getContext();
		a = downloaded("a.pdf");
		b = downloaded("b.pdf");
		c = downloaded("c.pdf");
		downloaded("notes.txt");
		// The times are in milliseconds (c 1.0e12, a 1.1e12, b 1.2e12), so newest first is b, a,
		// c. notes.txt never shows in the downloaded list, whose asserted names hold only a, b and
		// c.
		c.setLastModified(1000000000000L);
		a.setLastModified(1100000000000L);
		b.setLastModified(1200000000000L);
		if (onShelf) {
			for (File f : Arrays.asList(a, b, c)) {
				BookShelfManager.addBookShelf(f, context);
			}
		}
		home = Robolectric.buildActivity(PadHomeActivity.class).setup().get();
	}

	private BookshelfView shelf() {
		return (BookshelfView) home.findViewById(R.id.bookshelfView1);
	}

	private String names(android.widget.AdapterView<?> view) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			// Items are File or BookItem depending on the adapter, and both come down to the file
			// name.
			File file = item instanceof File ? (File) item : ((com.brarirel.pdf.reader.BookItem) item).getFile();
			names.append(file.getName().replace(".pdf", ""));
		}
		return names.toString();
	}

	private ListView downloadedList() {
		// Only the downloaded list has a PadPdfAdapter, and get() fails the test if no such list
		// is in the window.
		return views(home.getWindow().getDecorView(), ListView.class).stream()
				.filter(list -> list.getAdapter() instanceof PadPdfAdapter).findFirst().get();
	}

	private Button button(View root, int id) {
		return (Button) root.findViewById(id);
	}

	@Test
	public void shelfShowsItsBooksSortsThemAndShowsNames() throws Exception {
		startWithBooks(true);
		// shown sorted by name the first time (the stored sort is by name)
		assertEquals("cba", names(shelf()));
		// Item 2 sorts by name and turns "cba" into "abc". Item 3, the date sort, gives oldest
		// first (cab) the first time and newest first (bac) the second.
		choose(contextMenu(shelf(), 0), 2);
		assertEquals("abc", names(shelf()));
		choose(contextMenu(shelf(), 0), 3);
		assertEquals("cab", names(shelf()));
		choose(contextMenu(shelf(), 0), 3);
		assertEquals("bac", names(shelf()));
		// The last date sort is stored as 1, and refreshBookShelves rebuilds the shelf in that
		// same order.
		assertEquals(1, SortEntity.getSortParam(home));
		home.refreshBookShelves();
		idle();
		assertEquals("bac", names(shelf()));

		assertEquals(1, SortEntity.getDisplayName(home));
		// Item 4 switches the name display from 1 to 0, after which item views hide textView1 as
		// INVISIBLE, keeping its space.
		choose(contextMenu(shelf(), 0), 4);
		assertEquals(0, SortEntity.getDisplayName(home));
		assertEquals(View.INVISIBLE, shelf().getAdapter().getView(0, null, shelf()).findViewById(R.id.textView1).getVisibility());

		// In "bac" order position 1 is a. Item 1 shows its info alert, and item 0 starts
		// MuPDFActivity with its path as data.
		choose(contextMenu(shelf(), 1), 1);
		assertTrue(message(latestAlert()).contains("a.pdf"));
		choose(contextMenu(shelf(), 1), 0);
		Intent reader = shadowOf(home).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(a.getAbsolutePath(), reader.getData().getPath());
	}

	@Test
	public void shelfMadeAgainAddsADownloadedBookOnce() throws Exception {
		startWithBooks(false);
		FragmentManager fragments = home.getSupportFragmentManager();
		Fragment shelfFragment = fragments.findFragmentByTag("android:switcher:" + "VP".hashCode() + ":1");
		// Detaching and attaching the shelf page (tag position 1) destroys and recreates its view,
		// and executePendingTransactions runs each step at once. Adding a afterwards must show it
		// once, not once for each view that was made.
		fragments.beginTransaction().detach(shelfFragment).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(shelfFragment).commit();
		fragments.executePendingTransactions();
		home.addFileToBookshelves(a);
		idle();
		assertEquals("a", names(shelf()));
	}

	@Test
	public void shelfRemovesDeletesAndClears() throws Exception {
		startWithBooks(true);
		// Position 0 is c in "cba" order, and its file is kept.
		choose(contextMenu(shelf(), 0), 5); // c: remove from the shelf
		clickPositive(latestAlert());
		assertEquals("ba", names(shelf()));
		assertTrue(c.exists());

		// The deleted b also leaves the downloaded list, which reloads in the background, hence
		// the waitFor for two items.
		choose(contextMenu(shelf(), 0), 6); // b: delete the file
		clickPositive(latestAlert());
		assertFalse(b.exists());
		assertEquals("a", names(shelf()));
		waitFor(() -> downloadedList().getAdapter().getCount() == 2);

		// a book opened in the reader leaves a thumbnail: the opened books go
		BookShelfManager.addBookShelf(c, home);
		// The MuPDFActivity stub writes a thumbnail for a, so item 7 drops a and keeps c, which
		// was never opened.
		Robolectric.buildActivity(MuPDFActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(a.getAbsolutePath()))).setup();
		choose(contextMenu(shelf(), 0), 7);
		clickPositive(latestAlert());
		assertEquals("c", names(shelf()));

		choose(contextMenu(shelf(), 0), 8);
		clickPositive(latestAlert());
		assertEquals(0, shelf().getAdapter().getCount());
		assertTrue(BookShelfManager.getBooks(home).isEmpty());
	}

	@Test
	public void recentReadsAreRecordedLatestFirstWhileTheFilesExist() throws Exception {
		startWithBooks(false);
		// Reads of a, b, a give [a, b]: the latest read comes first and each book appears once.
		Utils.read(a, home);
		Utils.read(b, home);
		Utils.read(a, home);
		assertEquals(Arrays.asList(a, b), RecentReadManager.getRecent(home));
		((RadioButton) home.findViewById(R.id.radio1)).setChecked(true);
		// radio1 switches the shelf to the recent reads, in the same order.
		assertEquals("ab", names(shelf()));
		assertEquals(2, contextMenu(shelf(), 0).size() - 3); // read, info and the sorts: no removing here
		// getRecent leaves out a book whose file is gone, even one that was read.
		b.delete();
		assertEquals(Arrays.asList(a), RecentReadManager.getRecent(home));
	}

	@Test
	public void shelfNeedsTheStorage() throws Exception {
		startWithBooks(true);
		// Storage goes away after the home screen has started, and both a book click and the
		// switch to recent reads then answer sdcard_invalid.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shelf().performItemClick(null, 0, 0);
		assertEquals(home.getString(R.string.sdcard_invalid), toast());
		((RadioButton) home.findViewById(R.id.radio1)).setChecked(true);
		assertEquals(home.getString(R.string.sdcard_invalid), toast());
	}

	@Test
	public void downloadedListSelectsAddsSortsAndDeletes() throws Exception {
		startWithBooks(false);
		ListView list = downloadedList();
		View panel = (View) list.getParent();
		assertEquals("cba", names(list));

		// Adding with nothing checked only toasts. button4 then checks all three and switches its
		// text to cancel_selected.
		button(panel, R.id.button_add).performClick();
		assertEquals(home.getString(R.string.no_selected_files), toast());
		Button all = button(panel, R.id.button4);
		all.performClick();
		assertEquals(home.getString(R.string.cancel_selected), all.getText());
		button(panel, R.id.button_add).performClick();
		assertEquals(home.getString(R.string.add_book_success, 3), toast());
		assertEquals(3, BookShelfManager.getBooks(home).size());
		all.performClick();
		assertEquals(home.getString(R.string.common_button_select_all), all.getText());
		button(panel, R.id.button3).performClick();
		assertEquals(home.getString(R.string.no_selected_selected_items), toast());

		button(panel, R.id.button_sort).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly: name gives abc, and date gives newest first,
		// bac.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_sort_name));
		assertEquals("abc", names(list));
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_sort_date));
		assertEquals("bac", names(list));

		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox1)).setChecked(true);
		// b, at position 0 in "bac", is checked, and button3 reports the count 1 in
		// cancel_details. b is checked again before button2 deletes it.
		button(panel, R.id.button3).performClick();
		assertEquals(home.getString(R.string.cancel_details, 1), toast());
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox1)).setChecked(true);
		button(panel, R.id.button2).performClick();
		clickPositive(latestAlert());
		assertFalse(b.exists());
		assertEquals("ac", names(list));
		// The shelf, which held all three, drops b in the background.
		waitFor(() -> shelf().getAdapter().getCount() == 2 && !names(shelf()).contains("b"));
	}

	@Test
	public void downloadedListContextMenuReadsAddsShowsAndDeletes() throws Exception {
		startWithBooks(false);
		ListView list = downloadedList();
		// Position 2 is a in "cba" order, and the shelf shows it only after a background update.
		choose(contextMenu(list, 2), 1); // a: add to the shelf
		assertEquals(home.getString(R.string.action_success), toast());
		waitFor(() -> names(shelf()).equals("a"));
		choose(contextMenu(list, 2), 0);
		assertEquals(a.getAbsolutePath(), shadowOf(home).getNextStartedActivity().getData().getPath());
		// Item 2 opens a FileInfoDialog, and item 3 asks to confirm deleting a.
		choose(contextMenu(list, 2), 2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof FileInfoDialog);
		choose(contextMenu(list, 2), 3);
		assertTrue(message(latestAlert()).contains("a"));
		clickPositive(latestAlert());
		assertFalse(a.exists());
		// The success toast names the book without .pdf, and a also leaves the shelf.
		assertEquals(home.getString(R.string.book_delete_success, "a"), toast());
		assertEquals("cb", names(list));
		waitFor(() -> shelf().getAdapter().getCount() == 0);
	}
}
