package com.brarirel.xrs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.brarirel.database.BookCategory;
import com.brarirel.database.BookSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part and no more: Robolectric starts BaseApplication, then this starts the launcher
 * PadHomeActivity with the external storage mounted, as a device has it, and prints what the home
 * screen shows. Not one of the tests; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {

	@Test
	public void start() throws InterruptedException {
		// Set before setup, so the activity already finds the storage mounted when it starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PadHomeActivity home = Robolectric.buildActivity(PadHomeActivity.class).setup().get();

		ActionBar actionBar = home.getActionBar();
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			System.out.println("标签: " + actionBar.getTabAt(i).getText());
		}
		ListView categories = (ListView) home.findViewById(R.id.menu_frame).findViewById(R.id.listView1);
		for (int i = 0; i < categories.getAdapter().getCount(); i++) {
			System.out.println("分类: " + ((BookCategory) categories.getAdapter().getItem(i)).getCategoryName());
		}
		GridView books = (GridView) home.findViewById("VP".hashCode()).findViewById(R.id.gridView1);
		// The grid's adapter comes only once the book sets are loaded. Idling the main looper runs
		// what was posted to it, and the sleep gives other threads time. There is no time limit.
		while (books.getAdapter() == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (int i = 0; i < books.getAdapter().getCount(); i++) {
			BookSet bookSet = (BookSet) books.getAdapter().getItem(i);
			System.out.println("图书: " + bookSet.getBooksetName() + " (" + bookSet.getBookCount() + "册)");
		}
	}
}
