/*
 * Fills a ListView with one row per PayItem from a list the caller supplies, showing amount, order
 * id, time and a readable payment type. Rows are reused through a ViewHolder kept in each view's
 * tag.
 */
package com.brarirel.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarirel.xrs.R;

import java.util.List;

public class PayHistoryAdapter extends BaseAdapter {
    private List<PayItem> dataList;
    private Context c = null;
    private LayoutInflater myInflater = null;
    private ViewHolder holder;

    private class ViewHolder {
	TextView moneyText;
	TextView orderIdText;
	TextView payTypeText;
	TextView orderTimeText;
    }

    public PayHistoryAdapter(Context myContext, List<PayItem> _dataList) {
	this.dataList = _dataList;
	c = myContext;
    }

    public int getCount() {
	return dataList != null ? dataList.size() : 0;
    }

    /**
     * Removes the entry from the caller's list itself; an index at or beyond the size is ignored.
     */
    public void remove(int index) {
	if (dataList != null) {
	    if (index < dataList.size()) {
		dataList.remove(index);
	    }
	}

    }

    public Object getItem(int position) {
	// With no list, returns Integer 0 instead of an item.
	return dataList != null ? dataList.get(position) : Integer.valueOf(0);
    }

    public long getItemId(int position) {
	return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
	final PayItem _item = dataList.get(position);
	// A row is inflated only when no recycled view is passed in; otherwise the holder stored in
	// the view's tag supplies the text views.
	if (convertView == null) {
	    holder = new ViewHolder();
	    myInflater = LayoutInflater.from(c);
	    convertView = myInflater.inflate(R.layout.pay_item, null);
	    holder.moneyText = (TextView) convertView
		    .findViewById(R.id.textView_money);
	    holder.orderIdText = (TextView) convertView
		    .findViewById(R.id.textView_orderId);
	    holder.payTypeText = (TextView) convertView
		    .findViewById(R.id.textView_payType);
	    holder.orderTimeText = (TextView) convertView
		    .findViewById(R.id.textView_orderTime);
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}
	if (_item != null) {
	    // The amount gets a yuan sign prefix, e.g. "10" becomes "￥10".
	    holder.moneyText.setText("￥" + _item.getMoney());
	    holder.orderIdText.setText(String.valueOf(_item.getOrderId()));
	    holder.orderTimeText.setText(String
		    .valueOf(_item.getOrderTime()));
	    holder.payTypeText.setText(getPayDesc(_item.getPayType()));
	}

	return convertView;
    }

    /**
     * Codes "1" and "6" map to the same bank card label.
     */
    private String getPayDesc(String type) {
	// 将支付类型代码转为显示名称，未知代码原样返回
	if (type.equals("1")) {
	    type = "银行卡";
	} else if (type.equals("2")) {
	    type = "支付宝";
	} else if (type.equals("3")) {
	    type = "充值卡";
	} else if (type.equals("4")) {
	    type = "财付通";
	} else if (type.equals("5")) {
	    type = "余额支付";
	} else if (type.equals("6")) {
	    type = "银行卡";
	}
	return type;

    }

}
