/*
 * Adapts a caller-supplied List<File> to grid cells, keeping the given list reference so the
 * caller's later edits appear after notifyDataSetChanged. getView reuses recycled cells through a
 * ViewHolder stored in the view tag. Each cell shows the file name without its extension and the
 * file's preview bitmap, or cover.png from assets when there is no preview. The title is hidden
 * unless SortEntity's display flag equals 1.
 */
package com.brarirel.bookshelves;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarirel.pdf.reader.SortEntity;
import com.brarirel.pdf.reader.Utils;
import com.brarirel.xrs.R;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * PDF文档列表适配器
 */
public class PdfGridAdapter extends BaseAdapter implements
		View.OnClickListener {

	private ViewHolder holder;
	private Context c = null;
	private LayoutInflater myInflater = null;
	private List<File> dataList;

	/**
	 * 构造函数
	 * 
	 * @param myContext
	 *            上下文
	 */
	public PdfGridAdapter(final Context myContext,
			final List<File> _dataList) {

		dataList = _dataList;
		c = myContext;

	}

	public void release() {

	}

	public int getCount() {

		// A null list is shown as zero cells.
		return dataList != null ? dataList.size() : 0;
	}

	public void remove(final int index) {

		// Indexes at or beyond the list size are ignored.
		if (dataList != null && index<dataList.size()) {
			dataList.remove(index);
		}
	}

	public Object getItem(final int position) {

		// Returns 0 in place of a file when the list is null.
		return dataList != null? (Serializable) dataList.get(position): 0;
	}

	public long getItemId(final int position) {

		return position;
	}

	public void onClick(final View v) {

		v.getId();
	}

	/**
	 * 显示列表项
	 */
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		if (convertView == null) {

			holder = new ViewHolder();
			// 通过布局填充器，从XML布局文件中获得相应的视图
			myInflater = LayoutInflater.from(c);
			convertView = myInflater.inflate(R.layout.pdf_grid_item, null);
			holder.pdfTitle = (TextView) convertView
					.findViewById(R.id.textView1);
			holder.pdfImage = (ImageView) convertView
					.findViewById(R.id.imageView1);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		final File _file = dataList.get(position);

		if (_file != null) {

			String _title = _file.getName();
			int _index = _title.lastIndexOf(".");
			if (_index > -1) {
				_title = _title.substring(0, _index);
			}

			holder.pdfTitle.setText(_title);
			// Clears the recycled cell's old cover before loading this file's preview.
			holder.pdfImage.setImageBitmap(null);
			Bitmap _bitmap = Utils.getPreviewBitmap(
					_file, c);

		
			if (_bitmap != null) {
				holder.pdfImage.setImageBitmap(_bitmap);
			} else {
				holder.pdfImage.setImageBitmap(Utils.getImageFromAssetsFile(c, "cover.png"));
				
			}

			boolean showName = SortEntity
					.getDisplayName(c) == 1;

			// INVISIBLE keeps the title's space, so cells keep the same size whether titles are
			// shown or not.
			holder.pdfTitle.setVisibility(showName ? View.VISIBLE
					: View.INVISIBLE);

		}

		return convertView;

	}

	/**
	 * ListItem中UI组件
	 */
	private class ViewHolder {

		TextView pdfTitle;
		ImageView pdfImage;
	}

}
