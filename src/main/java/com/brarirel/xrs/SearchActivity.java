/*
 * Shows search results as a grid of book sets and opens a detail screen for the set the user taps.
 * onCreate reads the KEY_WORD extra, strips single quotes and queries DatabaseHandler only if text
 * remains. The results are stored in the static bookSetList, which the grid click handler reads by
 * position.
 */
package com.brarirel.xrs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brarirel.database.BookSet;
import com.brarirel.database.DatabaseHandler;
import com.brarirel.pdf.reader.Utils;

import java.util.List;

public class SearchActivity extends Activity  {
	private GridView bookGridView;
	private static List<BookSet> bookSetList;
	private PadBookSetAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookset_layout_pad);
		bookGridView=(GridView)findViewById(R.id.gridView1);
		bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				BookSet selectedBookSet=bookSetList.get(position);
				showBooks(selectedBookSet);
			}
		});
		
		// The up arrow is handled in onOptionsItemSelected, which finishes the activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("搜索结果");
		Intent mIntent=getIntent();
		if(mIntent!=null){
			String keyword=mIntent.getStringExtra("KEY_WORD");
			// Quotes are removed before the empty check, so a keyword made only of quotes triggers
			// the input hint instead of a search.
			keyword=keyword.replace("\'", "");
			if(keyword.length()>0){
				bookSetList=DatabaseHandler.getInstance().search(this, keyword);
				adapter=new PadBookSetAdapter(this,bookSetList);
				bookGridView.setAdapter(adapter);
				
				if(bookSetList.size()==0){
					Utils.showToast(this, R.string.search_noresult);
				}
			}else{
				Utils.showToast(this, R.string.keyword_input_hit);
			}
		}
	}
	
	private void showBooks(BookSet selectedBookSet){
		Intent intent = new Intent(this, BooksDetailActivity.class);
		intent.putExtra("BOOKSETID", selectedBookSet.getBooksetId());
		intent.putExtra("BOOKSETNAME", selectedBookSet.getBooksetName());
		// Downloading is allowed only for sets whose category id is -1.
		intent.putExtra("ALLOWDOWNLOAD", selectedBookSet.getCategoryId()==-1?true:false);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes this screen; every other item goes to the default handling.
		boolean b=true;
		switch(item.getItemId()){
		case android.R.id.home:
			this.finish();
			break;
		default:
			b= super.onOptionsItemSelected(item);
		}
		return b;
	}
}
