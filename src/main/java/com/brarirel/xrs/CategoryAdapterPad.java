/*
 * Renders a list of book categories as single-text rows, at most one of them highlighted. Callers
 * pick the highlighted index with setSelectedPosition and then invalidate the list, and getView
 * reapplies text colour and background on every call.
 */
package com.brarirel.xrs;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarirel.database.BookCategory;

import java.util.List;

public class CategoryAdapterPad extends BaseAdapter{
	private Context c = null;
	private LayoutInflater myInflater =null;
	private ViewHolder holder;
	private List<BookCategory> dataList = null;
	/**
	 * -1 highlights no row.
	 */
	private int selectedPosition = -1;

	
	public  CategoryAdapterPad(Context myContext, List<BookCategory> _dataList)
	{
	    dataList = _dataList;
	    c = myContext;		
	}
	
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
	}
	
	@Override
	public int getCount() {

		return dataList != null? dataList.size():0;
	}
	
	public void remove(int index)
	{
		if (dataList != null)
		{
			// An index at or past the end is ignored instead of throwing.
			if (index < dataList.size())
			{
			  dataList.remove(index);	
			}
		}
	}

	@Override
	public Object getItem(int position) {

		return dataList!= null ? dataList.get(position): 0;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when a
		// row is first inflated.
		if (convertView == null) {
			myInflater = LayoutInflater.from(c);
			convertView = myInflater.inflate(R.layout.navitation_channel_item,
					null);
			
			holder = new ViewHolder();
		
			
			holder.rb = (TextView) convertView.findViewById(R.id.rb_button);
			
			convertView.setTag(holder);
		}		
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		BookCategory _item = dataList.get(position);
		
		if (_item != null) {			
		
				holder.rb.setText(_item.getCategoryName());	
				// Category id -2 is drawn in red; the else branch resets the colour to black
				// because a recycled row may still be red.
				if (_item.getCategoryId() == -2)
				{
					holder.rb.setTextColor(Color.RED);
				}else
				{
				  holder.rb.setTextColor(Color.BLACK);
				}
		}

		// The background is set in both branches for the same reason: a recycled row may have been
		// the gray selected one.
		if (selectedPosition != position)
		{
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			convertView.setBackgroundColor(Color.GRAY);
		}
	
		return convertView;
	}

	
	private class ViewHolder {
		TextView rb;
	}

}
