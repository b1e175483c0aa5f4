/*
 * Stand-in for the outside library's ScrollSwipeRefreshLayout, which no registry serves: a
 * SwipeRefreshLayout whose pull starts a refresh only while the view given to setViewGroup is
 * scrolled to its top.
 */
package com.spring.swiperefreshlayout.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {
	private View viewGroup;

	public ScrollSwipeRefreshLayout(Context context) {
		super(context);
	}

	public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewGroup(View viewGroup) {
		this.viewGroup = viewGroup;
	}

	@Override
	public boolean canChildScrollUp() {
		return viewGroup != null ? viewGroup.canScrollVertically(-1) : super.canChildScrollUp();
	}
}
