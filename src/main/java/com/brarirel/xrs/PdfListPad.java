/*
 * Shows the PDF files found in the default download directory as a list and lets the user open,
 * sort, multi-select, add to bookshelves and delete them. onCreateView builds pdfFiles from the
 * directory, sorts it by the saved sort type, hands that same list to PadPdfAdapter and registers
 * a broadcast receiver. Every later change edits pdfFiles in place and then calls
 * notifyDataSetChanged. Row clicks and long clicks record listViewCickedIndex, which the context
 * menu actions and deleteBook read back. Bookshelf updates cast the host activity to
 * PadHomeActivity, so the fragment must live inside one.
 */
package com.brarirel.xrs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.brarirel.bookshelves.BookShelfManager;
import com.brarirel.bookshelves.FileInfoDialog;
import com.brarirel.pdf.reader.BookItem;
import com.brarirel.pdf.reader.SortEntity;
import com.brarirel.pdf.reader.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself as the list's context menu listener, so onCreateContextMenu below builds the
 * long-press menu.
 */
public class PdfListPad extends Fragment implements View.OnCreateContextMenuListener {
	private View mainView;
	private ListView listView;
	/** 已下载到本地的pdf文件列表 */
	private List<BookItem> pdfFiles=new ArrayList<BookItem>();
	private Context mContext;
	private PadPdfAdapter adapter;
	/**
	 * Index into pdfFiles that the context menu actions and deleteBook use, so a row click or long
	 * click must set it before those run.
	 */
	private int listViewCickedIndex;//列表单击时的行位置
	/**
	 * Flipped by the select-all button and decides both what that button does next and its label.
	 */
	private boolean isSelectedAll =false;//是否全选状态
	/**
	 * At most one instance is registered at a time; startReceiver unregisters the old one first
	 * and onDestroy unregisters the last one.
	 */
	private BaseBroadcastReceiver _receiver;
	/**
	 * Actions handled by BaseBroadcastReceiver; the DELETE_FILE_NAME extra must hold an absolute
	 * path, because it is compared against each entry's getAbsolutePath.
	 */
	public static final String DOWNLOAD_COMPLETE_ACTION="PDF_DOWNLOAD_SUCCESS";
	public static final String ACTION_ALL_BOOKS_REMOVED="allBooksRemoved";
	public static final String ACTION_FILE_DELETED="fileDeleted";
	public static final String DELETE_FILE_NAME="deleteFileName";
	
	/**
	 * Extra holding the downloaded file's name, which is resolved relative to the default download
	 * directory.
	 */
	public static final String DOWNLOAD_SUCCESS_FILE_PATH="DOWNLOADED_FILE";
	
	/**
	 * Holds only 0 or 1 and is shared by both sort types, so each onFileSort call flips it
	 * whichever type was chosen.
	 */
	private int current_sort=0;//当前文件列表排序状态
	/**
	 * Raw result of listFiles, which is null when the directory cannot be listed.
	 */
	private File[] mFiles;
	
	/**
	 * 从列表中移除PDF文件
	 * @param mFile 目标文件
	 */
	public void removeFile(File mFile){
		// Removes only the first entry whose absolute path string equals the file's; adapter must
		// already exist, so this is valid only after onCreateView.
		if(pdfFiles!=null){
			for(int i=0;i<pdfFiles.size();i++){
				String _path=pdfFiles.get(i).getFile().getAbsolutePath();
				if(mFile.getAbsolutePath().equals(_path)){
					pdfFiles.remove(i);
					adapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}
	
	public ListView getListView(){
		return listView;
	}
	
	/**
	 * 对文件列表排序
	 * @param sortType 排序类型 0：按文件名排序；1：按修改日期排序
	 */
	private void onFileSort(int sortType){
		// An empty list returns here without flipping current_sort or saving the sort type.
		if(pdfFiles==null||pdfFiles.size()==0){
			return;
		}
		// Example: with current_sort 0, choosing date applies DateComparatorEx and sets 1;
		// choosing name next applies NameComparator, not NameComparatorEx, and sets 0, because the
		// state is shared.
		if(sortType==1){//按日期排序
			if(current_sort==0){
				Collections.sort(pdfFiles,SortEntity.DateComparatorEx);
				current_sort=1;
			}else if(current_sort==1){
				Collections.sort(pdfFiles,SortEntity.DateComparator);
				current_sort=0;
			}
		}else if(sortType==0){//按文件名排序
			if(current_sort==0){
				Collections.sort(pdfFiles,SortEntity.NameComparatorEx);
				current_sort=1;
			}else if(current_sort==1){
				Collections.sort(pdfFiles,SortEntity.NameComparator);
				current_sort=0;
			}
		}
		
		// adapter is still null during the first call from onCreateView; the adapter is built
		// afterwards from the already sorted list.
		if(adapter!=null){
			adapter.notifyDataSetChanged(); 
		}
		// Saves the type so the next onCreateView sorts the same way through getSortParam.
		SortEntity.setSortParam(sortType, mContext);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity serves as context for strings, dialogs, toasts and receiver
		// registration.
		mContext=getActivity();
        mainView=inflater.inflate(R.layout.pdf_list_pad, container, false);
        Button buttonAdd=(Button) mainView.findViewById(R.id.button_add);//添加书架
        buttonAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				List<File> selFiles=adapter.getSelectedFiles();
				int _successCount=0;
				synchronized(selFiles){
					if(selFiles.size()==0){
						Utils.showToast(mContext,R.string.no_selected_files);
						return;
					}
				}
				// Only files for which addBookShelf returns true are passed to the activity and
				// counted; e.g. with three selected and one rejected, the toast reports 2.
				for(int i=0;i<selFiles.size();i++){
					File _file=selFiles.get(i);
					if(BookShelfManager.addBookShelf(_file, mContext)){
						((PadHomeActivity)getActivity()).addFileToBookshelves(_file);
						_successCount++;
					}
				}
				
				String message=mContext.getString(R.string.add_book_success);
				message=String.format(message, _successCount);
				Utils.showToast(mContext,message);
			}
        });
        
        Button buttonCancelSelected=(Button)mainView.findViewById(R.id.button3);//取消选择
        buttonCancelSelected.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// cancelSelected returns how many items it cleared; zero shows the "nothing
				// selected" toast instead of the count.
				int counts=adapter.cancelSelected();
				adapter.notifyDataSetChanged();
				if(counts>0){
					String message=mContext.getString(R.string.cancel_details);
					message=String.format(message, counts);
					Utils.showToast(mContext,message);
				}else{
					Utils.showToast(mContext,R.string.no_selected_selected_items);
				}
			}
        });
        
        Button buttonSort=(Button)mainView.findViewById(R.id.button_sort);//按名称、按日期排序
        buttonSort.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(getActivity(),v);
		        MenuInflater inflater = popupMenu.getMenuInflater();
		        inflater.inflate(R.menu.sort_menu, popupMenu.getMenu());
		        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		            @Override
		            public boolean onMenuItemClick(MenuItem item) {
		                // The name entry maps to sort type 0 and the date entry to 1; other
		                // entries do nothing.
		                if (item.getItemId()==R.id.menu_sort_name) {
		                	onFileSort(0);
		                }else if(item.getItemId()==R.id.menu_sort_date){
		                	onFileSort(1);
		                }
		                return false;
		            }
		        });
		 
		        popupMenu.show();
			}
        });
        
        final Button buttonDelete=(Button)mainView.findViewById(R.id.button2);//删除
        buttonDelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final List<File> deleteFiles=adapter.getSelectedFiles();
				synchronized(deleteFiles){
					if(deleteFiles.size()==0){
						Utils.showToast(mContext,R.string.no_selected_files);
					}else{
						// Files are deleted only after the user confirms; the result of each
						// delete call is not checked, and the adapter and the activity's
						// bookshelves are refreshed afterwards.
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.common_dlg_title).setCancelable(true)
							   .setMessage(R.string.multi_delete_confirm)
							   .setNegativeButton("取消",new DialogInterface.OnClickListener() {  
								   @Override  
								   public void onClick(DialogInterface dialog, int which) {  
								         dialog.dismiss();  
								   }  
							   }).setPositiveButton("确定",new DialogInterface.OnClickListener() {  
								   @Override  
								   public void onClick(DialogInterface dialog, int which) { 
									   for(int i=deleteFiles.size()-1;i>-1;i--){
										   File _file=deleteFiles.get(i);
										   _file.delete();
									   }
									   adapter.refreshAfterDeleted();
									   adapter.notifyDataSetChanged();
									   ((PadHomeActivity)getActivity()).refreshBookShelves();
									   dialog.dismiss();
								   }  
						   });
						   AlertDialog dlg =builder.create();
						   dlg.show();
					}
				}
			}
        });
        
        final Button buttonAll=(Button)mainView.findViewById(R.id.button4);//全选
        buttonAll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// On an empty list the toggle is skipped, so the flag and label stay unchanged.
				if(pdfFiles.size()==0){
					return;
				}
				// Selecting marks every unselected item; deselecting goes through cancelSelected;
				// the button label switches between the two strings.
				isSelectedAll=isSelectedAll?false:true;
				if(isSelectedAll){
					synchronized(pdfFiles){
						for(int i=0;i<pdfFiles.size();i++){
							if(!pdfFiles.get(i).isSelected()){//未被选中的文件才做标记
								pdfFiles.get(i).setSelected(true);
							}
						}
						adapter.notifyDataSetChanged();
						if(pdfFiles.size()>0){
							buttonAll.setText(mContext.getString(R.string.cancel_selected));
						}
					}
				}else{
					adapter.cancelSelected();
					adapter.notifyDataSetChanged();
					buttonAll.setText(mContext.getString(R.string.common_button_select_all));
				}
			}
        });
        
        listView=(ListView)mainView.findViewById(R.id.listView1);
		// Keeps names ending in .pdf in any letter case; entries that are not regular files, such
		// as a folder named x.pdf, are dropped below.
		File mDirectory =LocalStorage.getDefaultDownloadDir();
		mFiles = mDirectory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".pdf");
			}
		});
		// pdfFiles is a field that outlives the view, so clearing it first keeps a recreated view
		// from listing files twice.
		pdfFiles.clear();
		if (mFiles != null) {
			for (File f : mFiles) {
				if(f.isFile()&&f.exists()){//检查文件是否存在，有可能出现问题
					BookItem _item=new BookItem();
					_item.setFile(f);
					pdfFiles.add(_item);
				}
			}
		}
		// On first creation current_sort is 0, so this applies the Ex comparator of the saved type
		// and leaves current_sort at 1.
		onFileSort(SortEntity.getSortParam(mContext));
		adapter=new PadPdfAdapter(mContext, pdfFiles);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    	@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
	    		listViewCickedIndex=position;
	    		Utils.read(pdfFiles.get(listViewCickedIndex).getFile(), mContext);
			}
		});
	    
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// Returning false leaves the long press unconsumed, so the list goes on to show
				// the context menu, with the index already recorded.
				listViewCickedIndex=position;
				return false;
			}
		});
	    // Called on every view creation; it replaces the existing receiver instead of adding a
	    // second registration.
	    startReceiver();
	    
	    listView.setOnCreateContextMenuListener(this);
        return mainView;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 0 to 3 match the switch cases below: read, add to bookshelf, file info, delete.
		menu.add(0,0,0,R.string.context_menu_read);
        menu.add(0,1,1,R.string.context_menu_add_bookshelf);
        menu.add(0,2,2,R.string.context_menu_info);
        menu.add(0,3,3,R.string.context_menu_book_delete);
        
		// One listener per item dispatches on the item id and returns false.
		for(int i=0;i<menu.size();i++){
			menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch(item.getItemId()){
					case 0:
						Utils.read(pdfFiles.get(listViewCickedIndex).getFile(), mContext);
						break;
					case 1:
						File _file=pdfFiles.get(listViewCickedIndex).getFile();
						// The success toast appears only when addBookShelf returns true; otherwise
						// nothing is shown.
						if(BookShelfManager.addBookShelf(_file, mContext)){
							((PadHomeActivity)getActivity()).addFileToBookshelves(_file);
							Utils.showToast(mContext, R.string.action_success);
						}
						break;
					case 2:
						File m_file=pdfFiles.get(listViewCickedIndex).getFile();					
						FileInfoDialog dlg=new FileInfoDialog(mContext,m_file);
						dlg.show();
						break;
					case 3:
						deleteBook();
						break;
					default:break;
					}
					return false;
				}
			});
		}
	}
	
	private void deleteBook(){
		// If the file no longer exists on disk, no dialog is shown and nothing happens.
		final File file =pdfFiles.get(listViewCickedIndex).getFile();
		if(file.exists()){
			String message=mContext.getString(R.string.book_delete_confirm);
			String _name=file.getName();
			// The display name drops everything from the last dot: "Notes.v2.pdf" becomes
			// "Notes.v2"; a name with no dot is kept whole.
			int _index=_name.toLowerCase().lastIndexOf(".");
			if(_index>-1){
				_name=_name.substring(0, _index);
			}
			final String _deleteName=_name;
			message=String.format(message, _name);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.common_dlg_title).setCancelable(true)
				   .setMessage(message)
				   .setNegativeButton("取消",new DialogInterface.OnClickListener() {  
					   @Override  
					   public void onClick(DialogInterface dialog, int which) {  
					         dialog.dismiss();  
					   }  
				   }).setPositiveButton("确定",new DialogInterface.OnClickListener() {  
					   @Override  
					   public void onClick(DialogInterface dialog, int which) {  
				            // Only a successful delete removes the entry from the list and from
				            // the bookshelves; on failure the list is left unchanged and a failure
				            // toast is shown.
				            if(file.delete()){
				            	removeFile(file);
								((PadHomeActivity)getActivity()).removeFileFromBookshelves(file);//从书架同步删除
				            	Utils.showToast(mContext,String.format(mContext.getString(R.string.book_delete_success),_deleteName));
				            }else{
				            	Utils.showToast(mContext,String.format(mContext.getString(R.string.book_delete_failed),_deleteName));
				            }
				            dialog.dismiss();
					   }  
				   }); 
			AlertDialog dlg =builder.create();
			dlg.show();
		}
	}
	
	@Override
	public void onDestroy() {
		// Pairs with startReceiver so the context does not keep a receiver tied to this fragment
		// after it is destroyed.
		if(_receiver!=null){
			mContext.unregisterReceiver(_receiver);
		}
		super.onDestroy();
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix check, and the appended separator
	 * stops a sibling such as /sd/dl2/a.pdf matching base /sd/dl. Example: fileName "../a.pdf"
	 * under /sd/dl becomes /sd/a.pdf and fails. Returns false on IOException.
	 */
	private static boolean isInDirectory(File dir, File file){
		try{
			String base=dir.getCanonicalPath();
			String path=file.getCanonicalPath();
			String prefix=base.endsWith(File.separator)?base:base+File.separator;
			return path.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}
	
	public void startReceiver(){
		// Unregisters the previous receiver so each broadcast reaches this fragment only once.
		if(_receiver!=null){
			mContext.unregisterReceiver(_receiver);
		}
		_receiver=new BaseBroadcastReceiver();
		IntentFilter filter=new IntentFilter();  
	    filter.addAction(DOWNLOAD_COMPLETE_ACTION);
	    filter.addAction(ACTION_ALL_BOOKS_REMOVED);
	    filter.addAction(ACTION_FILE_DELETED);
	    mContext.registerReceiver(_receiver, filter);
	}
	
	private class BaseBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The name is resolved against the download directory and accepted only if it stays
			// inside that directory and the file exists.
			if (intent.getAction().equals(DOWNLOAD_COMPLETE_ACTION)) {
				String fileName=intent.getStringExtra(DOWNLOAD_SUCCESS_FILE_PATH);
				if(fileName!=null){
					File dir = LocalStorage.getDefaultDownloadDir();
					File downloadedFile=new File(dir, fileName);
					if(isInDirectory(dir, downloadedFile)&&downloadedFile.exists()){
						boolean fileAdded=false;
						synchronized(pdfFiles){
							for(int i=0;i<pdfFiles.size();i++){
								// Duplicates are detected by file name, ignoring case; a new file
								// is inserted at the top whatever the current sort order.
								if(pdfFiles.get(i).getFile().getName().equalsIgnoreCase(fileName)){
									fileAdded=true;
									break;
								}
							}
						}
						if(!fileAdded){//文件未追加，将追加至列表
							BookItem _item=new BookItem();
							_item.setFile(downloadedFile);
							synchronized(pdfFiles){
								pdfFiles.add(0,_item);
								adapter.notifyDataSetChanged();
							}
						}						
						// The bookshelf is updated even when the file was already listed.
						BookShelfManager.addBookShelf(downloadedFile, mContext);
						((PadHomeActivity)getActivity()).addFileToBookshelves(downloadedFile);
					}
				}
			}else if(intent.getAction().equals(ACTION_ALL_BOOKS_REMOVED)){
				synchronized(pdfFiles){
					pdfFiles.clear();
					adapter.notifyDataSetChanged();
				}
			}else if(intent.getAction().equals(ACTION_FILE_DELETED)){
				// Only an exact absolute path match is removed, and only the first one; an unknown
				// or missing path changes nothing.
				String filePath=intent.getStringExtra(DELETE_FILE_NAME);
				synchronized(pdfFiles){
					for(int i=0;i<pdfFiles.size();i++){
						if(pdfFiles.get(i).getFile().getAbsolutePath().equals(filePath)){
							pdfFiles.remove(i);
							Log.i("===============", "file deleted");
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
	}
}
