/*
 * Shows a grid of book files that is either the bookshelf list from BookShelfManager or the
 * recent-read list from RecentReadManager, switched by a radio group. pdfFiles is the state shared
 * by everything here. showBooks and showRecentBooks replace the list and build a new
 * PdfGridAdapter on it. addFile, the remove methods and the sorts change that list in place and
 * then notify the adapter. A long press records listViewCickedIndex before the context menu opens,
 * and each menu action reads that index. A broadcast receiver for MESSAGE_UPDATE_GRID lets other
 * code add, remove or reload entries; it is registered in onCreateView and unregistered in
 * onDestroy.
 */
package com.brarirel.bookshelves;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brarirel.pdf.reader.RecentReadManager;
import com.brarirel.pdf.reader.SortEntity;
import com.brarirel.pdf.reader.Utils;
import com.brarirel.xrs.LocalStorage;
import com.brarirel.xrs.PadHomeActivity;
import com.brarirel.xrs.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MyBookShelvesFragment extends Fragment {

	/**
	 * 接受文件删除的消息
	 */
	public static final int ACTION_DELETE_FILE = 1;
	/**
	 * 接受添加文件的消息
	 */
	public static final int ACTION_ADD_FILE = 2;
	/**
	 * 接受更新的消息
	 */
	public static final int ACTION_REFRESH = 3;
	/**
	 * 事件类型
	 */
	public static final String ACTION_TYPE = "MESSAGE_TYPE";

	/**
	 * Intent extra key holding the path of the file to remove or add; only ACTION_DELETE_FILE and
	 * ACTION_ADD_FILE messages read it.
	 */
	public static final String MESSAGE_FILE_PATH = "FILEPATH";

	/**
	 * The adapter keeps a reference to this same list, so in-place changes only need
	 * notifyDataSetChanged, but assigning a new list here requires a new adapter.
	 */
	private List<File> pdfFiles = new ArrayList<File>();
	/**
	 * True while the recent-read view is shown; it hides menu items 5 to 8 and makes addFile do
	 * nothing.
	 */
	private boolean isRecentList = false;
	private RadioGroup viewSelector;
	private GridView bookShelf;
	private PdfGridAdapter adapter;
	private Context mContext;
	// 上下文菜单中选中的列索引
	private int listViewCickedIndex;
	/**
	 * Direction flag (0 or 1) flipped by sort and read without flipping by sortAsLast; name and
	 * date sorting share this one flag.
	 */
	private int current_sort = 0;
	private View mainView;

	/**
	 * The only action the receiver's filter accepts; the ACTION_TYPE int extra then selects
	 * delete, add or refresh.
	 */
	public static final String MESSAGE_UPDATE_GRID = "UPDATEGRID";
	public static final String DOWNLOAD_COMPLETE_ACTION = "PDF_DOWNLOAD_SUCCESS";
	public static final String DOWNLOAD_SUCCESS_FILE_PATH = "DOWNLOADED_FILE";

	private BaseBroadcastReceiver _receiver;

	/**
	 * Unregisters any earlier receiver before registering a new one, so a repeated onCreateView
	 * leaves only one receiver listening.
	 */
	private void initReceiver() {

		if (_receiver != null) {
			this.getActivity().unregisterReceiver(_receiver);
		}
		_receiver = new BaseBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MESSAGE_UPDATE_GRID);
		this.getActivity().registerReceiver(_receiver, filter);
	}

	@Override
	public void onDestroy() {

		if (_receiver != null) {
			this.getActivity().unregisterReceiver(_receiver);
		}
		super.onDestroy();
	}

	private class BaseBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// A missing ACTION_TYPE extra reads as 0, which matches no branch, so the message is
			// ignored.
			if (intent.getAction().equals(MESSAGE_UPDATE_GRID)) {
				int type = intent.getIntExtra(ACTION_TYPE, 0);
				if (type == ACTION_DELETE_FILE) {
					String path = intent.getStringExtra(MESSAGE_FILE_PATH);
					removeFromBookShelf(new File(path));
				} else if (type == ACTION_ADD_FILE) {
					String path = intent.getStringExtra(MESSAGE_FILE_PATH);
					addFile(new File(path));
				} else if(type == ACTION_REFRESH){
					refresh();
				}

			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = this.getActivity();

		// Inflated with a null parent; the fragment manager attaches the returned view itself.
		mainView = inflater.inflate(R.layout.pdf_grid, null);
		/* 获取当前书架视图模式 */

		viewSelector = (RadioGroup) mainView.findViewById(R.id.radioGroup1);
		// radio0 reloads the shelf with showBooks(true), which re-applies the saved order without
		// flipping its direction; radio1 loads the recent list unsorted.
		viewSelector
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.radio0) {
							isRecentList = false;
							showBooks(true);
						} else if (checkedId == R.id.radio1) {
							isRecentList = true;
							showRecentBooks();
						}
					}
				});
		bookShelf = (BookshelfView) mainView.findViewById(R.id.bookshelfView1);
		// Builds item ids 0 to 8, where each id equals its position; the shelf-only items 5 to 8
		// are left out in the recent view. Every item gets a listener that switches on the id and
		// returns false.
		bookShelf
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						menu.add(0, 0, 0, R.string.context_menu_read);
						menu.add(0, 1, 1, R.string.context_menu_info);
						menu.add(0, 2, 2, R.string.c_sort_name);
						menu.add(0, 3, 3, R.string.c_sort_date);
						menu.add(0, 4, 4, R.string.c_switch_name);
						if (!isRecentList) {
							menu.add(0, 5, 5,
									R.string.context_menu_remove_from_bookshelf);
							menu
									.add(0, 6, 6,
											R.string.context_menu_book_delete);
							menu.add(0, 7, 7, R.string.c_remove_old_book);
							menu.add(0, 8, 8, R.string.c_clear_books);
						}
						for (int i = 0; i < menu.size(); i++) {
							menu.getItem(i).setOnMenuItemClickListener(
									new MenuItem.OnMenuItemClickListener() {

										public boolean onMenuItemClick(
												MenuItem item) {
											switch (item.getItemId()) {
											// 读取书籍
											case 0: {
												// Opens the entry at the index saved by the
												// long-press listener just before this menu was
												// shown.
												Utils
														.read(pdfFiles
																.get(listViewCickedIndex),
																mContext);
												break;
											}
											// 书籍信息
											case 1: {

												File m_file = pdfFiles
														.get(listViewCickedIndex);
												showFileDialog(m_file);
												break;
											}
											// 文件名排序
											case 2: {
												// Calling sort(0) again flips the direction, so
												// choosing this item twice reverses the name order.
												sort(0);
												break;
											}
											// 文件日期排序
											case 3: {
												sort(1);
												break;
											}
											case 4: {
												// Flips the stored display-name flag between 0 and
												// 1; getView reads it on each call, so notifying the
												// adapter is enough to show or hide the titles.
												int _value = SortEntity
														.getDisplayName(MyBookShelvesFragment.this
																.getActivity());
												if (_value == 0) {
													_value = 1;
												} else {
													_value = 0;
												}
												SortEntity
														.setDisplayName(
																_value,
																MyBookShelvesFragment.this
																		.getActivity());
												if (adapter != null) {
													adapter
															.notifyDataSetChanged();
												}
												break;
											}
											// 从书架中移除书籍
											case 5: {
												AlertDialog.Builder _builder = new AlertDialog.Builder(
														getActivity())
														.setTitle("移除")
														.setMessage(
																"将文件从书架移除\n不会删除文件")
														.setNegativeButton(
																"取消", null)
														.setPositiveButton(
																"确定",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// Calls the no-argument overload, which removes the
																		// entry at listViewCickedIndex.
																		removeFromBookShelf();
																		dialog
																				.dismiss();
																	}
																});
												AlertDialog _dlg = _builder
														.create();
												_dlg.show();
												break;
											}
											// 从手机中删除书籍
											case 6: {
												deleteBook();
												break;
											}
											case 7: {
												AlertDialog.Builder n_builder = new AlertDialog.Builder(
														getActivity())
														.setTitle("移除")
														.setMessage(
																"将已打开过的文件从书架移除\n不会删除文件")
														.setNegativeButton(
																"取消", null)
														.setPositiveButton(
																"确定",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// The manager drops every opened book at once, so
																		// the list cannot be patched entry by entry and is
																		// reloaded with showBooks(true) instead.
																		BookShelfManager
																				.removeOpenedBooks(getActivity());
																		showBooks(true);
																		dialog
																				.dismiss();
																	}
																});
												AlertDialog n_dlg = n_builder
														.create();
												n_dlg.show();
												break;
											}
											case 8: {

												AlertDialog.Builder s_builder = new AlertDialog.Builder(
														getActivity())
														.setTitle("清空书架")
														.setMessage(
																"将书架上的图书全部移除\n不会删除文件")
														.setNegativeButton(
																"取消", null)
														.setPositiveButton(
																"确定",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {

																		// Clears the list in place; this is the same list
																		// object the adapter holds, so notifying it empties
																		// the grid.
																		BookShelfManager
																				.removeAll();
																		if (pdfFiles != null) {
																			pdfFiles
																					.clear();
																		}
																		adapter
																				.notifyDataSetChanged();
																		dialog
																				.dismiss();
																	}
																});
												AlertDialog s_dlg = s_builder
														.create();
												s_dlg.show();

												break;
											}

											default:
												break;
											}
											return false;
										}
									});
						}
					}
				});

		// Returning false leaves the long click unconsumed, so the context menu is still created
		// afterwards; the saved position is what the menu actions use.
		bookShelf
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						listViewCickedIndex = position;
						return false;
					}
				});

		bookShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opening a book requires storage that is both readable and writable; otherwise
				// only a toast is shown.
				if (!Utils.sdcardCanReadAndWrite()) {
					Utils.showToast(mContext, R.string.sdcard_invalid);
				} else {
					listViewCickedIndex = position;
					Utils.read(pdfFiles.get(listViewCickedIndex), mContext);
				}
			}
		});

		initReceiver();
		// Passing false makes sort flip current_sort. For example, with current_sort at 0 and a
		// saved sort type of 1, the list is sorted with FileDateComparator and current_sort
		// becomes 1.
		showBooks(false);
		return mainView;
	}

	/**
	 * Inserts at position 0, so a new file shows first whatever the current sort; in the recent
	 * view the file is not added.
	 */
	public void addFile(File mFile) {

		if (isRecentList) {
			return;
		}
		if (pdfFiles != null) {
			pdfFiles.add(0, mFile);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reloads whichever view is active; the shelf is reloaded with asLast true so its sort
	 * direction stays unchanged.
	 */
	public void refresh() {
		
		if(isRecentList){
			
			this.showRecentBooks();
		}else{
			
			this.showBooks(true);
		}
		
	}

	/**
	 * Each resource string is a format template with one placeholder. The message lists name,
	 * time, date, size and path on separate lines, with the time taken from File.lastModified,
	 * which is 0 for a missing file.
	 */
	public void showFileDialog(File file) {

		String fileName = String.format(mContext
				.getString(R.string.file_dlg_filename), file.getName());
		String fileDesc = fileName;
		long _time = file.lastModified();
		Date date = new Date(_time);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String fileDate = String.format(mContext
				.getString(R.string.file_dlg_filedate), sdf.format(date));
		SimpleDateFormat _sdf = new SimpleDateFormat("HH:mm:ss");
		String fileTime = String.format(mContext
				.getString(R.string.file_dlg_filetime), _sdf.format(date));
		fileDesc = fileDesc + "\n" + fileTime;
		fileDesc = fileDesc + "\n" + fileDate;
		String fileSize = String.format(mContext
				.getString(R.string.file_dlg_filesize), Utils
				.getFileSize(file.length()));
		fileDesc = fileDesc + "\n" + fileSize;
		String filePath = String.format(mContext
				.getString(R.string.file_dlg_filepath), file.getAbsolutePath());
		fileDesc = fileDesc + "\n" + filePath;

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("文件详情").setCancelable(true).setMessage(fileDesc)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 显示最近阅读的文件
	 */
	public void showRecentBooks() {
		// Both mounted and read-only mounted states are accepted, because listing files only needs
		// read access.
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			Toast.makeText(mContext,
					mContext.getString(R.string.sdcard_invalid), Toast.LENGTH_SHORT)
					.show();
		} else {
			if (pdfFiles != null) {
				pdfFiles.clear();
			}
			// A new list replaces the old one, so a new adapter is built and set on the grid.
			pdfFiles = RecentReadManager.getRecent(mContext);
			adapter = new PdfGridAdapter(mContext, pdfFiles);
			bookShelf.setAdapter(adapter);
		}
	}

	public void showBooks(boolean asLast) {

		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

			Toast.makeText(mContext,
					mContext.getString(R.string.sdcard_invalid), Toast.LENGTH_SHORT)
					.show();
		} else {
			if (pdfFiles != null) {
				pdfFiles.clear();
			}
			pdfFiles = BookShelfManager.getBooks(mContext);
			adapter = new PdfGridAdapter(mContext, pdfFiles);
			bookShelf.setAdapter(adapter);
			// asLast re-applies the direction current_sort already records; otherwise sort flips
			// that direction before sorting.
			if (asLast)
				sortAsLast(SortEntity.getSortParam(mContext));
			else
				sort(SortEntity.getSortParam(mContext));
		}
	}

	/**
	 * 根据排序类型进行排序
	 * 
	 * @param sortType
	 */
	private void sortAsLast(int sortType) {
		// Each branch uses the comparator that sort applied when it last set current_sort to the
		// same value. For example, sort(1) from 0 uses FileDateComparator and sets 1, and
		// sortAsLast(1) with 1 again picks FileDateComparator. An empty list returns before
		// anything is saved.
		if (pdfFiles == null || pdfFiles.size() == 0)
			return;
		if (sortType == 1) {
			if (current_sort == 0) {
				Collections.sort(pdfFiles, SortEntity.FileDateComparatorEx);

			} else if (current_sort == 1) {
				Collections.sort(pdfFiles, SortEntity.FileDateComparator);
			}
		} else if (sortType == 0) {
			if (current_sort == 0) {
				Collections.sort(pdfFiles, SortEntity.FileNameComparator);
			} else if (current_sort == 1) {
				Collections.sort(pdfFiles, SortEntity.FileNameComparatorEx);
			}
		}

		// 更新数据并刷新界面
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		SortEntity.setSortParam(sortType, mContext);
	}

	private void sort(int sortType) {

		// On an empty list neither the direction is flipped nor the sort type saved.
		if (pdfFiles == null || pdfFiles.size() == 0)
			return;
		if (sortType == 1) {
			if (current_sort == 0) {
				Collections.sort(pdfFiles, SortEntity.FileDateComparator);
				current_sort = 1;
			} else if (current_sort == 1) {
				Collections.sort(pdfFiles, SortEntity.FileDateComparatorEx);
				current_sort = 0;
			}
		} else if (sortType == 0) {
			if (current_sort == 0) {
				Collections.sort(pdfFiles, SortEntity.FileNameComparatorEx);
				current_sort = 1;
			} else if (current_sort == 1) {
				Collections.sort(pdfFiles, SortEntity.FileNameComparator);
				current_sort = 0;
			}
		}

		// 更新数据并刷新界面
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		SortEntity.setSortParam(sortType, mContext);
	}

	/**
	 * Counts whichever list is currently loaded, shelf or recent.
	 */
	public int getBookCounts() {
		return pdfFiles.size();
	}

	public void clearAll(boolean deleteFiles) {
		if (!Utils.sdcardCanReadAndWrite()) {
			Utils.showToast(mContext, R.string.sdcard_invalid);
			return;
		}
		// The list is only cleared if the manager reports success. With deleteFiles set, every
		// file is also deleted from disk first, and any delete failures are ignored.
		if (BookShelfManager.removeAll()) {
			if (deleteFiles) {
				for (int i = 0; i < pdfFiles.size(); i++)
					pdfFiles.get(i).delete();
			}

			pdfFiles.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * remove file from book shelf. it's just remove it from book shelf, can not
	 * delete the file.
	 * 
	 * @param mFile
	 */
	public void removeFromBookShelf(File mFile) {
		// The manager must remove the entry first; then only the first list entry with the same
		// absolute path is removed.
		if (!BookShelfManager.removeFromBookShelf(mFile, mContext))
			return;
		if (pdfFiles != null) {
			for (int i = 0; i < pdfFiles.size(); i++) {
				String _path = pdfFiles.get(i).getAbsolutePath();
				if (mFile.getAbsolutePath().equals(_path)) {

					pdfFiles.remove(i);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * remove file from book shelf. it's just remove it from book shelf, can not
	 * delete the file.
	 */
	private void removeFromBookShelf() {
		// Uses the position saved by the long press and needs writable storage.
		if (!Utils.sdcardCanReadAndWrite()) {
			Utils.showToast(mContext, R.string.sdcard_invalid);
		} else {
			File file = pdfFiles.get(listViewCickedIndex);
			if (!BookShelfManager.removeFromBookShelf(file, mContext))
				return;
			if (pdfFiles != null) {
				pdfFiles.remove(listViewCickedIndex);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 从手机中删除书籍
	 */
	private void deleteBook() {
		final File file = pdfFiles.get(listViewCickedIndex);
		if (file.exists()) {
			String message = mContext.getString(
					R.string.book_delete_confirm);
			String _name = file.getName();
			// Removes the last extension for display, e.g. "guide.v2.pdf" becomes "guide.v2".
			int _index = _name.toLowerCase().lastIndexOf(".");
			if (_index > -1) {
				_name = _name.substring(0, _index);
			}
			final String _deleteName = _name;
			message = String.format(message, _name);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					this.getActivity());
			builder
					.setTitle("删除")
					.setCancelable(true)
					.setMessage(message)
					.setNegativeButton("取消", null)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									boolean removed = false;
									// Deletes the file of the same name inside LocalStorage's
									// default download directory, which is not necessarily the
									// listed path. Only when that delete succeeds are the preview
									// image, the list entry and the host activity's entry removed.
									File _dir = LocalStorage
											.getDefaultDownloadDir();
									File m_file = new File(_dir, LocalStorage
											.getFileName(file
													.getAbsolutePath()));
									if (m_file.exists()) {
										removed = m_file.delete();
									}

									if (removed) {
										Utils.deletePreviewImage(file,
												mContext);
										// Removes by File.equals, which compares paths, so the
										// entry goes even if its index has changed since the long
										// press.
										pdfFiles.remove(file);
										adapter.notifyDataSetChanged();
										Utils
												.showToast(
														mContext,
														String
																.format(
																		mContext
																				.getString(R.string.book_delete_success),
																		_deleteName));
										((PadHomeActivity) getActivity())
												.removeFileFromList(file);
									} else {
										Utils
												.showToast(
														mContext,
														String
																.format(
																		mContext
																				.getString(R.string.book_delete_failed),
																		_deleteName));
									}
									dialog.dismiss();
								}
							});
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}
}
