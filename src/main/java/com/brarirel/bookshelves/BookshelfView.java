/*
 * A GridView subclass that adds no behavior; its three constructors pass the context, attributes
 * and style straight to GridView.
 */
package com.brarirel.bookshelves;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 书架的网格视图
 */
public class BookshelfView extends GridView {

	public BookshelfView(Context context) {
		super(context);
	}

	public BookshelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookshelfView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
