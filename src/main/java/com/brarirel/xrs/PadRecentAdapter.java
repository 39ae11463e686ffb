/*
 * Shows recently read files as rows with the file's name and a cover. The cover URL is looked up
 * in DatabaseHandler by that name. Rows are recycled through a ViewHolder kept as the row's tag.
 */
package com.brarirel.xrs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarirel.database.DatabaseHandler;
import com.brarirel.pdf.reader.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class PadRecentAdapter extends BaseAdapter implements View.OnClickListener{
	private List<File> dataList;
	private Context c = null;
	private ViewHolder holder;
	private LayoutInflater myInflater = null;

	public PadRecentAdapter(Context myContext, List<File> _dataList){
		this.dataList = _dataList;
		this.c = myContext;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty.
		return dataList != null ? dataList.size() : 0;
	}
	
	public void remove(int index) {
		if (dataList != null && index < dataList.size()) {
			dataList.remove(index);
		}
	}
	
	@Override
	public Object getItem(int position) {
		// File implements Serializable, so the cast always succeeds. A null list yields a boxed
		// Integer 0 instead.
		return dataList != null ? (Serializable)dataList.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case 0:
			break;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			myInflater = LayoutInflater.from(c);
			convertView = myInflater.inflate(R.layout.recent_item_pad, null);
			holder.pdfTitle = (TextView)convertView.findViewById(R.id.textView1);
			holder.pdfImage = (ImageView)convertView.findViewById(R.id.imageView1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		File _file = dataList.get(position);
		if (_file != null) {
			String _title = _file.getName();
			holder.pdfTitle.setText(_title);
			
			// The lookup key is the full file name, including any extension. When no URL is found,
			// the image view is left untouched.
			String coverUrl = DatabaseHandler.getInstance().getCoverUrl(_title);
			if (coverUrl != null) {
				Utils.displayImage(c, holder.pdfImage, coverUrl);
			}
		}
		return convertView;
	}
	
	private class ViewHolder {  
		TextView pdfTitle;
        ImageView pdfImage;
    }  
	
}
