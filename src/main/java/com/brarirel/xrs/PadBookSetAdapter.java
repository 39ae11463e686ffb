/*
 * Shows each BookSet as a row with its name, its book count formatted from a string resource, and
 * the cover of the set's first book, which it looks up through DatabaseHandler. Rows are recycled:
 * the child views are found once and kept in a ViewHolder stored as the row's tag. A logged-in
 * non-VIP user sees the highlight colour on sets whose id appears in their comma-separated
 * purchased list, and black on all other sets. A logged-out user always gets black text. For a
 * logged-in VIP user the colours are not set.
 */
package com.brarirel.xrs;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarirel.database.BookSet;
import com.brarirel.database.DatabaseHandler;
import com.brarirel.login.LoginConst;
import com.brarirel.pdf.reader.Utils;

import java.util.List;

public class PadBookSetAdapter extends BaseAdapter{
	private Context c = null;
	private ViewHolder holder;
	private List<BookSet> dataList;
	private LayoutInflater myInflater = null;
	
	public PadBookSetAdapter(Context myContext, List<BookSet> _dataList){
		this.dataList = _dataList;
		this.c = myContext;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter shows no rows instead of throwing.
		return dataList != null ? dataList.size() : 0;
	}
	
	/**
	 * An index at or past the end is ignored. Nothing is redrawn here, so callers must call
	 * notifyDataSetChanged themselves.
	 */
	public void remove(int index) {
		if (dataList != null && index < dataList.size()) {
			dataList.remove(index);
		}
	}
	
	@Override
	public Object getItem(int position) {
		// When the list is null, a boxed Integer 0 is returned in place of an item.
		return dataList != null ? dataList.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookSet _item = dataList.get(position);
		
		// A layout is inflated only when there is no recycled row; otherwise the cached holder is
		// reused, which avoids repeated findViewById calls.
		if (convertView == null) {
			myInflater = LayoutInflater.from(c);
			convertView = myInflater.inflate(R.layout.bookset_item_pad, null);
			holder = new ViewHolder();
			holder.bookCountText = (TextView)convertView.findViewById(R.id.text_book_count);
			holder.bookSetName = (TextView)convertView.findViewById(R.id.text_category_name);
			holder.bookImage = (ImageView)convertView.findViewById(R.id.imageView1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (_item != null) {
			holder.bookSetName.setText(_item.getBooksetName());
			String _t = c.getString(R.string.book_count_text);
			// The count is inserted into the book_count_text format and prefixed with one space.
			_t = " " + String.format(_t, _item.getBookCount());
			holder.bookCountText.setText(_t);
			
			// This assumes the set has a first book, since the result is used without a null
			// check. The cover is loaded only when its URL is non-null.
			PdfBook book = DatabaseHandler.getInstance().getFirstBookByBookSetId(_item.getBooksetId());
			String imageUrl = book.getCoverUrl();
			if (imageUrl != null) {
				Utils.displayImage(c, holder.bookImage, imageUrl);
			}
			
			if (LoginConst.isLogin() && !LoginConst.isVIP()) {
				boolean buyed = false;
				String s = LoginConst.getCurrentUser().getBuyedBookSetList();
				// The match is on whole tokens. For example, with the list "3,17", set id 17
				// matches, but set id 1 does not match "17".
				String[] arrList = s.split(",");
				String _id = String.valueOf(_item.getBooksetId());
				for (int i = 0; i < arrList.length; i++) {
					if (arrList[i].equals(_id)) {
						buyed = true;
						break;
					}
				}
				if (!buyed) {
					holder.bookSetName.setTextColor(Color.BLACK);
					holder.bookCountText.setTextColor(Color.BLACK);
				} else {
					holder.bookSetName.setTextColor(0xFF4682B4);
					holder.bookCountText.setTextColor(0xFF4682B4);
				}
			} else if (!LoginConst.isLogin()) {
				boolean _buyed = false;
				if (_buyed) {
					holder.bookSetName.setTextColor(0xFF4682B4);
					holder.bookCountText.setTextColor(0xFF4682B4);
				} else {
					holder.bookSetName.setTextColor(Color.BLACK);
					holder.bookCountText.setTextColor(Color.BLACK);
				}
			}
 
		}
		return convertView;
	}
	
	private class ViewHolder {  
        TextView bookSetName, bookCountText;
        ImageView bookImage;
    }  

}
