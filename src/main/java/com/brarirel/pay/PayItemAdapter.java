/*
 * Fills a ListView with one row per CartItem, a purchase option carrying price, points, award,
 * description, info text and a VIP flag. The visibility of each line is set on every bind, both to
 * shown and to hidden, because recycled rows would otherwise keep the state of the item they
 * showed before. The holder is taken from the view's tag when a row is reused.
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

public class PayItemAdapter extends BaseAdapter {
    private List<CartItem> dataList;
    private Context c = null;
    private LayoutInflater myInflater = null;
    private ViewHolder holder;

    private class ViewHolder {
	TextView priceItemText;
	TextView awardText;
	TextView chartPoints;
	TextView totalPoints;
	TextView chartAwardDesc;
	TextView chartInfo;
	TextView vipIcon;
    }

    public PayItemAdapter(Context myContext, List<CartItem> _dataList) {
	this.dataList = _dataList;
	c = myContext;
    }

    public int getCount() {
	return dataList != null ? dataList.size() : 0;
    }

    public void remove(int index) {
	if (dataList != null) {
	    if (index < dataList.size()) {
		dataList.remove(index);
	    }
	}

    }

    public Object getItem(int position) {
	return dataList != null ? dataList.get(position) : Integer.valueOf(0);
    }

    public long getItemId(int position) {
	return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
	final CartItem _item = dataList.get(position);
	if (convertView == null) {
	    myInflater = LayoutInflater.from(c);
	    convertView = myInflater.inflate(R.layout.price_item, null);
	    holder = new ViewHolder();
	    holder.priceItemText = (TextView) convertView
		    .findViewById(R.id.textView1);
	    holder.awardText = (TextView) convertView
		    .findViewById(R.id.textView_award);
	    holder.totalPoints = (TextView) convertView
		    .findViewById(R.id.textView_totalpoints);
	    holder.chartAwardDesc = (TextView) convertView
		    .findViewById(R.id.textView_desc);
	    holder.chartInfo = (TextView) convertView
		    .findViewById(R.id.textView_chart_info);
	    holder.chartPoints = (TextView) convertView
		    .findViewById(R.id.textView_chart_money_points);
	    holder.vipIcon = (TextView) convertView
		    .findViewById(R.id.imageview1);
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}
	if (_item != null) {
	    
	    holder.chartPoints.setText("购买" + _item.getCart_money_points()
		    + "书币");
	    holder.awardText.setText("奖励:" + _item.getCart_award_points()
		    + "书币");
	    // The award line is filled in but then hidden on every bind; award points only appear
	    // through the total line.
	    holder.awardText.setVisibility(View.GONE);
	    holder.totalPoints
		    .setText("共获得:" + _item.getCart_total_points() + "书币");
	    holder.chartAwardDesc.setText(_item.getCart_desc());
	    holder.chartInfo.setText(_item.getCart_info());
	    // A price of 0 marks a free option, and the pay label is replaced by a free-earning label.
	    if (_item.getCart_money() == 0) {
		holder.priceItemText.setText("免费赚书币");
	    } else {
		holder.priceItemText.setText("支付" + _item.getCart_money()
			+ "元");
	    }
	    // Purchased points are hidden for VIP and free options.
	    holder.chartPoints
		    .setVisibility(_item.isCart_vip() || _item.getCart_money() == 0 ?
			    View.GONE : View.VISIBLE);
	    // The total line shows only when the option carries award points.
	    holder.totalPoints
		    .setVisibility(_item.getCart_award_points() == 0 ? View.GONE
			    : View.VISIBLE);
	    // The description shows for options that have an award or are VIP.
	    holder.chartAwardDesc
		    .setVisibility(_item.getCart_award_points() == 0 && !_item.isCart_vip() ? View.GONE
			    : View.VISIBLE);
	    // Info is hidden only for a paid, non-VIP option without award: money 10, award 0 and not
	    // VIP hide it, while money 0 shows it.
	    holder.chartInfo.setVisibility(_item.getCart_money() != 0 && _item.getCart_award_points() <= 0 &&
		    !_item.isCart_vip() ? View.GONE : View.VISIBLE);
	    
	    String _cartInfo = _item.getCart_info();
	    // A null or blank info text hides the line, whatever the rule above decided.
	    if(_cartInfo == null|| _cartInfo.trim().length() == 0){
		holder.chartInfo.setVisibility(View.GONE);
	    }
	    // The VIP mark shows only for VIP options.
	    holder.vipIcon
	    .setVisibility(_item.isCart_vip() ? View.VISIBLE : View.GONE);

	}

	return convertView;
    }
}
