/*
 * Shows the user's point balance and a grid of purchase items, and opens PayActivity with the item
 * the user picks. onCreateView runs initViews before query, because query writes to tvMoney.
 * initViews wires the buttons and starts initPayGrid. initPayGrid parses the cart JSON into mList,
 * and bind attaches the adapter and the click handler. query asks HttpFactory for the balance of a
 * logged-in user who is not VIP. handler reacts to code 3 by logging out and showing a dialog that
 * leads to LoginActivity.
 */
package com.brarirel.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.brarirel.pay.CartItem;
import com.brarirel.pay.PayActivity;
import com.brarirel.pay.PayItemAdapter;
import com.brarirel.xrs.HttpFactory;
import com.brarirel.xrs.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPointsFragment extends Fragment {
	private View mainView;
	
	private ProgressDialog progressDialog;
	private TextView tvMoney;
	private Button loading_button;
	private TextView loading_label;
	/**
	 * Rebuilt from scratch by each successful initPayGrid; the grid click listener looks items up
	 * in it by position.
	 */
	private List<CartItem> mList;
	private PayItemAdapter adapter;
	private GridView gridView;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 3) {
				LoginConst.logout();
				showDialog("登录已失效:您需要重新登录!");
			} else if (msg.what == 0) {
				progressDialog.dismiss();
			} else if (msg.what == 110) {
				progressDialog.dismiss();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.pay_grid, null);
		
		initViews();
		query();
		
		return mainView;
	}
	
	/**
	 * Used both for an expired login and for a purchase attempt without login; OK dismisses the
	 * dialog and also opens LoginActivity.
	 */
	private void showDialog(String message) {
		// the screen was left before the answer came
		if (getActivity() == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示")
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(getActivity(),LoginActivity.class));
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	public void query() {
		// A logged-out user sees a prompt instead of a balance, and no request is sent.
		if (LoginConst.isLogin()) {
			if(LoginConst.isVIP()){
			}else{
				tvMoney.setText("正在查询账户余额...");
				String loginName = LoginConst.getCurrentUser().getLoginName();
				HttpFactory.getInstance().queryPoints(loginName,
						new HttpFactory.HttpHandler() {
							@Override
							public void onComplete(String result) {
								// QUERY_POINTS_FAILED
								// result is the value
								if (result.equals("QUERY_POINTS_FAILED")) {
									tvMoney.setText("书币余额:查询失败!");
								} else if (result.equals("LOGIN_EXPIRED")) {
									// Code 3 makes handler log out and show the login dialog; the
									// label is also set here directly.
									handler.sendEmptyMessage(3);
									tvMoney.setText("书币余额:查询失败!");
								} else {
									tvMoney.setText("书币余额:" + result);
								}
							}

							@Override
							public void onHttpError(String err) {
								tvMoney.setText("书币余额:查询失败!");
							}
						});
			}
		} else {
			tvMoney.setText("登录后显示书币余额");
		}
	}
	
	private void initViews() {
		gridView = (GridView)mainView.findViewById(R.id.gridView1);
		
		loading_label = (TextView)mainView.findViewById(R.id.loading_label);
		loading_button = (Button)mainView.findViewById(R.id.loading_button);
		// initPayGrid hides this retry button while a load runs and shows it again on success or
		// failure, so it cannot start a second cart request during a load.
		loading_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				initPayGrid();
			}			
		});
		
		Button button_problem = (Button)mainView.findViewById(R.id.button_problem);
		button_problem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder _builder = new AlertDialog.Builder(getActivity())
	            .setTitle("提示").setCancelable(true)
	            .setMessage(R.string.problem)
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            });
	            AlertDialog _dlg = _builder.create();
	            _dlg.show();
			}			
		});
		
    	tvMoney = (TextView)mainView.findViewById(R.id.textView2);
    	tvMoney.setText("书币余额:");
    	
    	// This button refreshes only the balance, not the purchase grid.
    	Button buttonRefresh = (Button)mainView.findViewById(R.id.button1);
    	buttonRefresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				query();
			}
    	});
		
    	initPayGrid();
    	
	}

	private void initPayGrid() {
		loading_label.setText("正在加载,请稍候");
		loading_button.setVisibility(View.GONE);
        HttpFactory.getInstance().queryCart(new HttpFactory.HttpHandler(){
        	@Override
			public void onComplete(String result) {
        		try{
					// Every element must carry all eight keys with the right types. Bad JSON or a
					// missing key throws into the catch, which shows the failure label and the
					// retry button without calling bind.
					JSONArray jsonArray = new JSONArray(result);                //解析JSON
					int count = jsonArray.length();
					mList = new ArrayList<CartItem>();

					for (int i = 0; i < count; i++) {
						CartItem item = new CartItem();
						JSONObject obj = jsonArray.getJSONObject(i);
						item.setCart_id(obj.getInt("cart_id"));             //购物id
						item.setCart_money(obj.getInt("cart_money"));       //购物金额
						item.setCart_money_points(obj.getInt("cart_money_points")); //购物书币
						item.setCart_award_points(obj.getInt("cart_award_points")); //购物奖励书币
						item.setCart_desc(obj.getString("cart_desc"));      //描述
						// cart_vip is numeric, and only the value 1 counts as VIP.
						item.setCart_vip(obj.getInt("cart_vip")==1);        //是否Vip
						item.setCart_total_points(obj.getInt("cart_total_points")); //购物总书币
						item.setCart_info(obj.getString("cart_info"));      //购物信息
						mList.add(item);
					}
					bind();
					loading_label.setText("购买项已加载");
					loading_button.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					loading_label.setText("购买项加载失败,请刷新");
					loading_button.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onHttpError(String err) {
				loading_label.setText("购买项加载失败,请刷新");
				loading_button.setVisibility(View.VISIBLE);
			}
        	
        });
		
	}
	
	private void bind() {
		adapter = new PayItemAdapter(getActivity(), mList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
        		CartItem selectedItem = mList.get(position);
        		// Without a login the dialog leads to LoginActivity. Otherwise the chosen CartItem
        		// goes to PayActivity as a Serializable extra under orderInfo.
        		if(!LoginConst.isLogin()){
        			showDialog("您没有登录,请先登录再充值。");
        		}else{
        	        Intent intent = new Intent(getActivity(),PayActivity.class);
        	        Bundle bundle = new Bundle();
        	        bundle.putSerializable("orderInfo", selectedItem);
        	        intent.putExtras(bundle);
                    getActivity().startActivity(intent);
        		}
			}
		});
	}
	

}
