/*
 * Checks downloads started from a book set's detail screen. A free book lands in the download
 * folder, the home screen's list and the bookshelf; a full queue of ten refuses an eleventh; a
 * failed address stays listed once and can be retried or cleared; and a paid set asks for a login.
 * The home screen is built first wherever the test reads its lists, and UrlManager's count shows
 * what is still queued. The last test also traces how an encoded download address turns back into
 * a file name.
 */
package com.brarirel.xrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.brarirel.bookshelves.BookShelfManager;
import com.brarirel.database.DbFactory;
import com.brarirel.database.UrlManager;
import com.brarirel.login.LoginActivity;
import com.brarirel.pdf.reader.AppConst;
import com.brarirel.pdf.reader.BaseApplication;
import com.brarirel.pdf.reader.Utils;
import com.brarirel.xrs.service.services.DownloadUrlItem;
import com.brarirel.xrs.service.utils.NetworkUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadTest extends AppTestCase {

	/**
	 * Opens the detail screen of a book set, passing the set id and whether downloads are allowed
	 * as extras.
	 */
	private static BooksDetailActivity detail(int bookSetId, boolean allowDownload) {
		Intent intent = new Intent(BaseApplication.getContext(), BooksDetailActivity.class);
		intent.putExtra("BOOKSETID", bookSetId);
		intent.putExtra("ALLOWDOWNLOAD", allowDownload);
		return Robolectric.buildActivity(BooksDetailActivity.class, intent).setup().get();
	}

	/**
	 * Asks the grid's adapter for a new view of the item and clicks its button1, so the item does
	 * not need to be on screen. The method is public so the pay tests can buy books the same way.
	 */
	public static void clickDownload(BooksDetailActivity detail, int position) {
		GridView grid = (GridView) detail.findViewById(R.id.gridView1);
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.button1).performClick();
		idle();
	}

	@Test
	public void freeBookDownloadsIntoTheFolderTheListAndTheShelf() {
		// The home screen is built before the download, since the test later reads its lists for
		// the finished book.
		PadHomeActivity home = Robolectric.buildActivity(PadHomeActivity.class).setup().get();
		clickDownload(detail(1, true), 0);
		File file = new File(LocalStorage.getDefaultDownloadDir(), "简爱1.pdf");
		waitFor(() -> file.exists());
		assertEquals(home.getString(R.string.download_begin, "简爱1.pdf"), toast());
		waitFor(() -> BookShelfManager.getBooks(home).contains(file));
		ListView downloaded = views(home.getWindow().getDecorView(), ListView.class).stream()
				.filter(list -> list.getAdapter() instanceof PadPdfAdapter).findFirst().get();
		assertEquals(1, downloaded.getAdapter().getCount());
		// A finished download leaves the queue empty.
		assertEquals(0, UrlManager.getUrlCount());
		// the detail screen now offers to open it
		BooksDetailActivity again = detail(1, true);
		GridView grid = (GridView) again.findViewById(R.id.gridView1);
		// Reopened, the item's button now offers to open the book.
		assertEquals("打开", ((Button) grid.getAdapter().getView(0, null, grid).findViewById(R.id.button1)).getText());
	}

	@Test
	public void eleventhDownloadAnswersQueueFull() {
		DbFactory.initDatabase(BaseApplication.getContext());
		// Fills the queue with ten waiting addresses; status 0 is STATUS_WAITING.
		for (int i = 0; i < 10; i++) {
			UrlManager.addUrl("http://queued/" + i, 0);
		}
		BooksDetailActivity detail = detail(2, true);
		clickDownload(detail, 0);
		// The busy message is formatted with the limit of 10, and the count staying at 10 shows
		// that nothing was added.
		waitForAlert(detail.getString(R.string.download_busy, 10));
		assertEquals(10, UrlManager.getUrlCount());
	}

	@Test
	public void failedDownloadStaysListedUntilCleared() {
		PadHomeActivity home = Robolectric.buildActivity(PadHomeActivity.class).setup().get();
		Context context = BaseApplication.getContext();
		// The address points to 没有/没有.pdf, encoded the way the app encodes paths, and this
		// download fails.
		String url = AppConst.downloadUrl + Utils.getEncodedString("没有/没有.pdf");
		Utils.download("没有.pdf", url, context);
		// Although the download is requested twice in a row, the address is listed only once.
		Utils.download("没有.pdf", url, context);
		ListView tasks = views(home.getWindow().getDecorView(), ListView.class).stream()
				.filter(list -> list.getAdapter() instanceof android.widget.ArrayAdapter).findFirst().get();
		waitFor(() -> tasks.getAdapter().getCount() == 1 && tasks.getAdapter().getItem(0).toString().contains("没有.pdf  下载失败"));
		assertEquals(1, UrlManager.getUrlCount());
		// asked again, it is tried again
		Utils.download("没有.pdf", url, context);
		idle();
		assertEquals(2, shadowOf(home.getApplication()).getBroadcastIntents().stream()
				.filter(sent -> BooksDetailActivity.ACTION_DOWNLOAD_BEGIN.equals(sent.getAction())).count());
		waitFor(() -> UrlManager.getUrlList().get(0).getStatus() == DownloadUrlItem.STATUS_FAILED);
		assertEquals(1, UrlManager.getUrlCount());
		// The clear button empties the task list at once.
		views(home.getWindow().getDecorView(), Button.class).stream().filter(b -> b.getText().equals("清空列表"))
				.findFirst().get().performClick();
		assertEquals(0, tasks.getAdapter().getCount());
	}

	@Test
	public void paidBookAsksToLogInAndFileNameComesFromTheEncodedUrl() {
		DbFactory.initDatabase(BaseApplication.getContext());
		// Set 3 is opened with downloads not allowed and nobody logged in, so the click asks for a
		// login first, and the positive button opens the login screen.
		BooksDetailActivity detail = detail(3, false);
		clickDownload(detail, 0);
		clickPositive(waitForAlert("您没有登录"));
		assertEquals(LoginActivity.class.getName(), startedActivity(detail));

		String url = AppConst.downloadUrl + Utils.getEncodedString("三国演义/三国演义1.pdf");
		// The encoded path carries its slash as %2F. getFileNameFromUrl decodes before cutting, so
		// 三国演义/三国演义1.pdf gives 三国演义1.pdf and not an encoded remainder.
		assertTrue(url.contains("%2F"));
		assertEquals("三国演义1.pdf", NetworkUtils.getFileNameFromUrl(url));
	}
}
