/*
 * Lists book categories from DatabaseHandler. On a tap it highlights the row and broadcasts
 * LOAD_BOOKS_MESSAGE with the category id, so BooksListFragment reloads its grid. It then asks the
 * host PadHomeActivity to switch to the book list.
 */
package com.brarirel.xrs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brarirel.database.BookCategory;
import com.brarirel.database.DatabaseHandler;

import java.util.List;

public class CategoryListFragment extends Fragment {
	public List<BookCategory> mList;
	private CategoryAdapterPad adapter;
	private ListView listView1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View mainView = inflater.inflate(R.layout.navitation_channel_layout,null);
		listView1 = (ListView)mainView.findViewById(R.id.listView1);
		
		
		// Categories load synchronously here, on the thread that creates the view.
		mList = DatabaseHandler.getInstance().getCategory();		
		adapter = new CategoryAdapterPad(this.getActivity(), mList); 
		listView1.setAdapter(adapter);		
		
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
           // showBookList broadcasts first; the cast that follows requires the host to be a
           // PadHomeActivity, otherwise it throws ClassCastException.
           showBookList(arg2);
           ((PadHomeActivity)getActivity()).switchToBookList();
		}
		});	
		
		// Row 0 starts highlighted; invalidating makes the list redraw with the new selection.
		adapter.setSelectedPosition(0);
		adapter.notifyDataSetInvalidated();
		return mainView;
	}
	
	private void showBookList(int index)
	{	  
	  adapter.setSelectedPosition(index);
	  adapter.notifyDataSetInvalidated();
	  // index comes from the same list the adapter shows, so it is in range for a click.
	  BookCategory _category = mList.get(index);
	  Intent msgIntent = new Intent(BooksListFragment.LOAD_BOOKS_MESSAGE);
	  msgIntent.putExtra(BooksListFragment.MESSAGE_PAYLOAD, _category.getCategoryId());
	  getActivity().sendBroadcast(msgIntent);
	}
	

}
