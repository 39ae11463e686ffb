/*
 * Shows a grid of book sets for one category and opens a detail screen for the tapped set. When
 * the activity is created, it registers a receiver for LOAD_BOOKS_MESSAGE and loads category -1;
 * each broadcast carries a category id that reruns bindList. bindList queries DatabaseHandler on a
 * background thread and posts the list to handler. The handler stores the list in the static
 * bookSetList and builds a new PadBookSetAdapter from it, so a click position indexes the same
 * list the grid shows. The receiver is unregistered in onDestroy.
 */
package com.brarirel.xrs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brarirel.database.BookSet;
import com.brarirel.database.DatabaseHandler;

import java.util.List;

public class BooksListFragment extends Fragment {
	/**
	 * Static, so every instance of this fragment shares it; it is replaced only in handler,
	 * together with the grid's adapter.
	 */
	private static List<BookSet> bookSetList;
	private GridView bookGridView;
	private BaseBroadcastReceiver _receiver;
	
	public static final String BOOKSET_TYPE = "BOOKSETTYPE";
	public static final String MESSAGE_PAYLOAD = "MESSAGEPAYLOAD";
	public static final String LOAD_BOOKS_MESSAGE = "LOADBOOKS";
	private View mainView;
	private PadBookSetAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.bookset_layout_pad, null);
		bookGridView = (GridView)mainView.findViewById(R.id.gridView1);
		bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
					// position indexes bookSetList directly, which holds because the adapter was
					// built from that same list in handler.
					BookSet selectedBookSet = bookSetList.get(position);
					showBooks(selectedBookSet);			     
			}
		});
		return mainView;
	}
	
	private void showBooks(BookSet selectedBookSet) {	  
    	   Intent intent = new Intent(getActivity(), BooksDetailActivity.class);
           intent.putExtra("BOOKSETID", selectedBookSet.getBooksetId());
           intent.putExtra("BOOKSETNAME", selectedBookSet.getBooksetName());
           // True only for sets whose category id is -1; a set with category 3, for example, opens
           // with downloads off.
           intent.putExtra("ALLOWDOWNLOAD", selectedBookSet.getCategoryId() == -1);
           getActivity().startActivity(intent);       
	}
	
    private void initReceiver()
    {
		// Unregisters any earlier receiver first, so calling this twice leaves one registration
		// instead of two deliveries per broadcast.
		if (_receiver != null) {
			getActivity().unregisterReceiver(_receiver);
		}
		_receiver = new BaseBroadcastReceiver();    	
		IntentFilter filter = new IntentFilter();
		filter.addAction(LOAD_BOOKS_MESSAGE);
		getActivity().registerReceiver(_receiver, filter);
    }
    
    
    private class BaseBroadcastReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().equals(LOAD_BOOKS_MESSAGE))
    		{
    		  // Falls back to category 0 when the broadcast has no payload.
    		  int _categoryId = intent.getIntExtra(MESSAGE_PAYLOAD, 0);
    		  
    		  bindList(_categoryId );
    		  
    		}
    	}
    }
    

    @Override
    public void onDestroy() {
		if (_receiver != null) {
			getActivity().unregisterReceiver(_receiver);
		}
		super.onDestroy();
    }	
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initReceiver();	
		// The first load uses category -1, the same value showBooks treats as downloadable.
		bindList(-1);
	}
	
	/**
	 * Handler() binds to the looper of the thread that creates the fragment, so handleMessage and
	 * its grid update run there rather than on the loader thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// what == 1: the book sets were loaded by bindList; none is shown once the screen is left
			if (msg.what == 1 && getActivity() != null)
			{
				bookSetList = (List<BookSet>) msg.obj;
				getActivity().setProgressBarIndeterminateVisibility(false);
				adapter = new PadBookSetAdapter(getActivity(), bookSetList);
				bookGridView.setAdapter(adapter);							
			}			
		}
	};

	public void bindList(final int _categoryId)
	{
		// Needs an attached activity, because getActivity() is dereferenced here; handler hides
		// the spinner again.
		getActivity().setProgressBarIndeterminateVisibility(true);
		
		new Thread()
		{
			public void run()
			{
				// Runs the database query off the calling thread; the result travels in msg.obj
				// with what = 1.
				handler.obtainMessage(1, DatabaseHandler.getInstance().getBookSet(_categoryId)).sendToTarget();
			}
		}.start();						
	}

}
