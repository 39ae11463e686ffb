/*
 * Supplies grid cells for a list of PdfBook entries, each with a cover, a name and a button. The
 * button opens the book when its file exists locally, or else broadcasts a "downloadPdf" intent
 * that carries the book as XML. Cells are stored in map by book id and reused with their
 * ViewHolder tag. Text and button state are filled in from the book on every getView call, so
 * calling notifyDataSetChanged refreshes the labels.
 */
package com.brarirel.xrs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarirel.pdf.reader.Utils;
import com.brarirel.pdf.reader.XmlParser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class ResourceAdapter extends BaseAdapter {
	private Context c=null;
	private List<PdfBook> dataList;
	private LayoutInflater myInflater= null;
    private ViewHolder holder;
    HashMap<String,View> map = new HashMap<String,View>();
	
	public ResourceAdapter(Context myContext,List<PdfBook> _dataList) {
		dataList=_dataList;
		c=myContext;
	}

	@Override
	public int getCount() {
		// A null list yields zero cells.
		return dataList!=null?dataList.size():0;
	}
	
	public void remove(int index){
		// An index at or past the end is ignored; the caller must notify the adapter afterwards.
		if(dataList!=null&&index<dataList.size()){
			dataList.remove(index);
		}
	}

	// get data from your data source at the specified index and return it
	@Override
	public Object getItem(int position) {
		return dataList!=null?(Serializable)dataList.get(position):0;
	}


	// get a unique identifier for the item at the specified location
	@Override
	public long getItemId(int position) {

		// Positions serve as item ids.
		return position;
	}

	// make a view to hold each row.
	@Override
	public View getView(final int position,View convertView, ViewGroup parent) {	
		final PdfBook _item=dataList.get(position);
		final int p=position;
		View view;
		if (map.get(position)==null) {
			holder = new ViewHolder();
			myInflater = LayoutInflater.from(c);
			
			view = myInflater.inflate(R.layout.resource_grid_item, null);			
			
			holder.bookCover = (ImageView) view.findViewById(R.id.imageView1);
			holder.bookName = (TextView) view.findViewById(R.id.textView1);
			holder.downloadButton = (Button) view.findViewById(R.id.button1);
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The book is looked up at click time through the position captured when the
					// cell was built.
					PdfBook book=dataList.get(p);
					boolean isExist=Utils.fileExist(book);
					if(isExist){
						Utils.read(Utils.getFile(book), c);
					}else{
						Intent intent = new Intent("downloadPdf");
				    	intent.putExtra("pdfParam", XmlParser.GenerateXML(book));
				        c.sendBroadcast(intent);
					}
				}
			});
			// Caches the inflated cell under the book's id, with its holder as tag so a reused
			// cell gets back its widgets.
			map.put(dataList.get(p).getBookId(), view);
			view.setTag(holder);
		} else {
			view = map.get(dataList.get(p).getBookId());
			holder = (ViewHolder) view.getTag();
		}
		
		if(_item!=null){
			// The shown name has ".pdf" removed; the cover is loaded only when a URL is present.
			holder.bookName.setText(_item.getBookName().replace(".pdf", ""));
			String imageUrl=_item.getCoverUrl();
			if(imageUrl!=null){
				Utils.displayImage(c, holder.bookCover, imageUrl);
			}
			// A file that exists locally clears the downloading flag so the open label stays;
			// otherwise a set downloading flag overrides the label and the background.
			boolean isExist=Utils.fileExist(_item);
			if(isExist){
				_item.setDownloading(false);
				holder.downloadButton.setText("打开");
			}else{
				holder.downloadButton.setText("下载");
			}
			if(_item.isDownloading()){
				holder.downloadButton.setText("下载中");
				holder.downloadButton.setBackgroundResource(R.drawable.button_downloading);
			}
		}
		return view;
	}
	
	private class ViewHolder {
        ImageView bookCover;
        TextView bookName;
        Button downloadButton;
    }
}
