/*
 * Shows the about screen with the installed version name and the number of books in the database.
 * Its buttons start a manual update check or close the screen.
 */
package com.brarirel.xrs;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarirel.database.DatabaseHandler;
import com.brarirel.pdf.reader.AppInfo;
import com.brarirel.update.AppUpdate;

public class AboutActivity extends Activity {
	private AppUpdate updater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);	
		setTitle("关于");
			
		//获得当前应用信息
		AppInfo info = AppInfo.getInstance(this);
							
		if(info != null)
		{										
			String versionName = info.getAppVerName();			
			TextView tv = (TextView) findViewById(R.id.textView3);
			tv.setText("版本号:" + versionName);			 
		}
		
		TextView tvCount = (TextView) findViewById(R.id.textView4);
		// The count is read through the DatabaseHandler singleton on the UI thread while the
		// screen is created.
		int _count = DatabaseHandler.getInstance().getBooksCount();
		tvCount.setText("书库图书总量:" + _count + "册");
		
		Button buttonCheck = (Button)findViewById(R.id.button1);
		buttonCheck.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v){	    
		    	// The updater is created on the first click and reused. Passing true shows the
		    	// check spinner and every result message, including "already current".
		    	if (updater == null) {
		    		updater = new AppUpdate(AboutActivity.this);	
		    	}

				updater.checkNewVersion(true);
		    }
		});
		
		Button buttonClose = (Button)findViewById(R.id.button_close);
		buttonClose.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v){	    
		    	finish();
		    }
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    	// The action bar's home button closes the screen like the close button.
	    	case android.R.id.home:
	    	finish();
	        return true;
	    	default:
	        return super.onOptionsItemSelected(item);
	    }
	}	
}
