/*
 * Lists local PDF BookItems, each row with a checkbox that writes the item's selected flag.
 * Callers read or clear the current selection. After deleting files, callers call
 * refreshAfterDeleted, which drops the items whose files are gone. Each inflated row is stored in
 * map under its item's guid, and those entries are dropped together with their items. The bulk
 * methods lock on dataList, so they do not interleave with one another.
 */
package com.brarirel.xrs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarirel.pdf.reader.BookItem;
import com.brarirel.pdf.reader.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PadPdfAdapter extends BaseAdapter implements View.OnClickListener{
	private List<BookItem> dataList;
	private Context c = null;
	private ViewHolder holder;
	private LayoutInflater myInflater = null;
	/**
	 * 取消选择项，供外部调用
	 * 返回选择项的数量
	 * */
	public int cancelSelected() {
		// This clears every selected flag and returns how many were set. For example, with 2 of 5
		// items checked it returns 2. Checkboxes that are already drawn change only after the
		// caller refreshes the list.
		synchronized (dataList) {
			int counts = 0;
			for(int i=0;i<dataList.size();i++){
				
				if(dataList.get(i).isSelected()){
					counts++;
					dataList.get(i).setSelected(false);
				}
			}
			return counts;
		}
	}
	/**
	 * 获取已经被选择的文件列表，供外部调用
	 * */
	public List<File> getSelectedFiles() {
		synchronized (dataList) {
			// Returns a new list of the selected items' files, in list order.
			List<File> files = new ArrayList<File>();
			for(int i=0;i< dataList.size();i++){

				if(dataList.get(i).isSelected()){
					files.add(dataList.get(i).getFile());
				}
			}
			return files;
		}
	}
	/**
	 * 从列表中移除被删除文件的引用，通知改变ui，供外部调用
	 * 当文件被删除后，调用此方法更新listview ui
	 * */
	public void refreshAfterDeleted() {
		synchronized (dataList) {
			// The loop walks backwards, so removing index i does not shift the items it has not
			// yet visited. An item is removed only if it is selected and its file no longer
			// exists, so a selected file that failed to delete stays in the list.
			for(int i=dataList.size()-1;i>-1;i--){

				if(dataList.get(i).isSelected()&&!dataList.get(i).getFile().exists()){
					map.remove(dataList.get(i).getGuid());
					dataList.remove(i);
				}
			}
			return;
		}
	}
	public PadPdfAdapter(Context myContext, List<BookItem> _dataList){
		this.dataList = _dataList;
		this.c = myContext;
	}
	
	HashMap<String, View> map = new HashMap<String, View>();
	
	@Override
	public int getCount() {
		return dataList != null ? dataList.size() : 0;
	}
	
	public void remove(int index) {
		synchronized (dataList) {
			if (dataList != null && index < dataList.size()) {
				dataList.remove(index);
			}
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
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case 0:
			break;
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The listener captures this position, so the checkbox always updates the item the row was
		// created for.
		final int p = position;
		View _view = null;
		if (map.get(position) == null) {
			holder = new ViewHolder();
			myInflater = LayoutInflater.from(c);
			_view = myInflater.inflate(R.layout.pdf_list_item_pad, null);
			holder.pdfSize = (TextView)_view.findViewById(R.id.textView2);
			holder.pdfTitle = (TextView)_view.findViewById(R.id.textView1);
			holder.pdfImage = (ImageView)_view.findViewById(R.id.imageView1);
			holder.box = (CheckBox)_view.findViewById(R.id.checkBox1);
			
			holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					dataList.get(p).setSelected(isChecked);
				}
			});
			
			map.put(dataList.get(position).getGuid(), _view);
			_view.setTag(holder);
		} else {
			_view = map.get(dataList.get(position).getGuid());
			holder = (ViewHolder) _view.getTag();
		}
		
		BookItem _item = dataList.get(position);
		if (_item != null) {
			
			File _file = _item.getFile();
			holder.pdfTitle.setText(_file.getName());
			holder.pdfSize.setText(Utils.getFileSize(_file.length()));
			// setChecked fires the listener registered above with the item's own value, which
			// writes back the same flag.
			holder.box.setChecked(_item.isSelected());
		}
		return _view;
	}
	
	private class ViewHolder {  
		TextView pdfTitle, pdfSize;
		CheckBox box;
        ImageView pdfImage;
    }  

}
