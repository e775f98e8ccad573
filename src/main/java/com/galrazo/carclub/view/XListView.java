package com.galrazo.carclub.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView that refreshes when its top is pulled down and released, and loads more from its
 * "load more" footer (a tap, or a pull up at the bottom). It adds one header of its own, the pull
 * header, in front of any header the caller adds; the footer comes with setPullLoadEnable(true).
 * Neither is a selectable row, so item clicks only come from the caller's rows and headers.
 */
public class XListView extends ListView {

	/** What the list asks of its owner. */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** How far (px) the header must be pulled before a release refreshes. */
	private final int pullDistance;
	private final TextView header;
	private TextView footer;
	private IXListViewListener listener;
	private String refreshTime = "";
	private float startY;
	private boolean refreshing;
	private boolean loading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		setHeaderHeight(0);
		addHeaderView(header, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/** Shows (true) or removes the "load more" footer. */
	public void setPullLoadEnable(boolean enable) {
		if (enable && footer == null) {
			footer = new TextView(getContext());
			footer.setGravity(Gravity.CENTER);
			footer.setPadding(0, pullDistance / 4, 0, pullDistance / 4);
			footer.setText("加载更多");
			footer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadMore();
				}
			});
			addFooterView(footer, null, false);
		} else if (!enable && footer != null) {
			removeFooterView(footer);
			footer = null;
		}
	}

	/** Ends the refreshing state that a pull started. */
	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	/** Ends the loading state of the footer. */
	public void stopLoadMore() {
		loading = false;
		if (footer != null) {
			footer.setText("加载更多");
		}
	}

	/** The time shown in the pull header as the last update. */
	public void setRefreshTime(String time) {
		refreshTime = time;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float pulled = ev.getRawY() - startY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing && getFirstVisiblePosition() == 0 && pulled > 0) {
				setHeaderHeight((int) pulled / 2);
				header.setText((pulled / 2 > pullDistance ? "松开刷新" : "下拉刷新")
						+ "\n最后更新：" + refreshTime);
			}
			break;
		default:
			if (!refreshing) {
				if (ev.getAction() == MotionEvent.ACTION_UP && pulled / 2 > pullDistance
						&& getFirstVisiblePosition() == 0) {
					refreshing = true;
					setHeaderHeight(pullDistance);
					header.setText("正在刷新...");
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			if (ev.getAction() == MotionEvent.ACTION_UP && -pulled > pullDistance
					&& getLastVisiblePosition() == getCount() - 1) {
				loadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void loadMore() {
		if (footer != null && !loading && listener != null) {
			loading = true;
			footer.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	/** Keeps the header's own layout params, where the list marks it as a header (not recycled). */
	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = header.getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
		}
		params.height = height;
		header.setLayoutParams(params);
	}
}
