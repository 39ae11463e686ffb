/*
 * Lets the signed-in user change their password. onCreate fills the login name from the current
 * user and wires the fields and buttons. doModify checks the three entries and sends them through
 * HttpFactory.modifyPwd, and the reply callback turns the server's answer into a message code for
 * handler. handler re-enables the form through changeUi(true) and shows the outcome in a dialog;
 * only success and an expired login close the screen. If no user is logged in when the screen
 * opens, it shows a dialog and finishes before any view is looked up, so the view fields stay
 * null.
 */
package com.brarirel.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.R;

import java.lang.reflect.Field;

public class ModifyPwdActivity extends Activity {
    private EditText loginNameEdit;
    private EditText oldPasswordEdit;
    private EditText loginPasswordEdit;
    private EditText loginRePassword;
    /**
     * Read once in onCreate from the current user and sent unchanged with every request.
     */
    private String loginName;
    /**
     * Taken from the trimmed field each time doModify runs.
     */
    private String loginPwd;
    private String oldPassword;
    private CheckBox checkBox1;
    private Button buttonSubmit;
    private Button buttonCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Window features must be requested before setContentView; this enables the title-bar
    	// spinner that changeUi switches on and off.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.modify_pwd);
        setTitle("修改密码");

		// On an expired login the dialog is shown and the activity finishes at once, so none of
		// the wiring in the else branch runs.
		if (!LoginConst.isLogin()) {
			showMessage("无法修改密码:登录已失效,请重新登录!");
			finish();
		} else {
			loginNameEdit = (EditText) findViewById(R.id.editText_LoginName);
			loginName = LoginConst.getCurrentUser().getLoginName();
			loginNameEdit.setText(loginName);
			oldPasswordEdit = (EditText) findViewById(R.id.editText_OldPwd);
			loginPasswordEdit = (EditText) findViewById(R.id.editText_password);
			loginRePassword = (EditText) findViewById(R.id.editText_repassword);

			// Toggles between visible and masked password fields
			checkBox1 = (CheckBox)findViewById(R.id.checkBox1);
			checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						// All three fields get the same input type so they are shown or masked
						// together; the plain PASSWORD variation in the else branch masks them
						// again.
						loginPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						loginRePassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					}
					else{
						loginPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
						loginRePassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
						oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}            
				}       
			});     
			
			// Button
			buttonSubmit = (Button) findViewById(R.id.button_submit);
			buttonSubmit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					doModify();
				}    
			});   
			buttonCancel = (Button) findViewById(R.id.button_cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}    
			});  
			
	        // The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
	        getActionBar().setDisplayHomeAsUpEnabled(true);
			
		    getOverflowMenu();
		}
    }
    
    // Forces the overflow menu to show even on devices with a hardware menu key
    private void getOverflowMenu() {    
    	try {   
    	// The flag is set to false on the ViewConfiguration object for this context; any
    	// reflection failure is printed and ignored, leaving the default menu behaviour in place.
    	ViewConfiguration config = ViewConfiguration.get(this);   
    	Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");          
    	if(menuKeyField != null) {  
    	menuKeyField.setAccessible(true);  
    	menuKeyField.setBoolean(config, false);   
    	}  
    	} catch (Exception e) {   
    	e.printStackTrace();   
    	}   
    }

    
    
    /**
     * Called with false before a request, to disable both buttons, relabel submit and start the
     * spinner, and with true from handler when a reply arrives; this keeps a second submit from
     * starting while one is pending.
     */
    private void changeUi(boolean enable){
    	buttonSubmit.setEnabled(enable);
    	buttonSubmit.setText(enable?"提交":"正在提交...");
        buttonCancel.setEnabled(enable);
    	setProgressBarIndeterminateVisibility(!enable);
    }


    
    /**
     * The empty check runs first, so a blank field reports incomplete input even when the two new
     * entries differ, and whitespace-only entries count as blank because of trim. Example: new
     * "abc " and repeat "abc" pass both checks, since both trim to "abc".
     */
    private void doModify(){
        oldPassword = oldPasswordEdit.getText().toString().trim();	
        loginPwd = loginPasswordEdit.getText().toString().trim();
        String rePwd = loginRePassword.getText().toString().trim();
        
        if(oldPassword.length()==0||loginPwd.length()==0||rePwd.length()==0){
        	showMessage("请填写完整!");
        }else if(!loginPwd.equals(rePwd)){
        	showMessage("两次输入的新密码不一致!");
        }else{
        	changeUi(false);
        	// The callback does not touch views; it posts codes to handler instead: MODIFY_SUCCESS
        	// 0, MODIFY_FAILED 1, LOGIN_ID_PWD_INVALID 2, LOGIN_EXPIRED 4, and 3 for an HTTP
        	// error. Any other reply posts nothing, and the form stays in its submitting state.
        	HttpFactory.getInstance().modifyPwd(loginName, oldPassword,loginPwd,
        			new HttpFactory.HttpHandler(){
						@Override
						public void onComplete(String result) {
							// MODIFY_FAILED
							// MODIFY_SUCCESS
							// LOGIN_ID_PWD_INVALID
							if(result.equals("MODIFY_FAILED")){
								handler.sendEmptyMessage(1);
							}else if(result.equals("MODIFY_SUCCESS")){
								handler.sendEmptyMessage(0);
							}else if(result.equals("LOGIN_ID_PWD_INVALID")){
								handler.sendEmptyMessage(2);
							}else if(result.equals("LOGIN_EXPIRED")){
								handler.sendEmptyMessage(4);
							}
						}

						@Override
						public void onHttpError(String err) {
							handler.sendEmptyMessage(3);
						}
        			}
        	);
        }
    }

    /**
     * Created by the field initialiser, so it binds to the looper of the thread that constructs
     * the activity, the main thread. Every message first restores the form, and code 4 also clears
     * the stored login before the closing dialog.
     */
    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		changeUi(true);
			if (msg.what == 0) {
				showMessageAndClose("密码修改成功,请牢记您的新密码!");
			} else if (msg.what == 1) {
				showMessage("密码修改失败:服务器错误!");
			} else if (msg.what == 2) {
				showMessage("密码校验失败:原密码输入错误!");
			} else if (msg.what == 3) {
				showMessage("密码修改失败:网络连接错误!");
			}else if (msg.what == 4) {
				LoginConst.logout();
				showMessageAndClose("登录已失效:您需要重新登录!");
			}
    	}
    };
    private void showMessage(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("登录").setCancelable(true)
        .setMessage(message)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
        
    }
    /**
     * Unlike showMessage, the OK button here also finishes the activity; closing the dialog with
     * back only dismisses it, since it is cancelable.
     */
    private void showMessageAndClose(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("登录").setCancelable(true)
        .setMessage(message)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ModifyPwdActivity.this.finish();
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
        
    }
    
	/**
	 * Home finishes the screen and reports the item as handled; any other item gets the default
	 * handling, and that result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=true;
		switch(item.getItemId()){
		case android.R.id.home:
			this.finish();
			break;
		default :
			ret=super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
