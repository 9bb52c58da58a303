/*
 * Page indicator that draws one dot per page in a row and highlights the current one. setCount
 * stores the number of dots and setCurrentPage rebuilds them all from scratch, so setCount must be
 * called first and takes effect only on the next setCurrentPage.
 */
package com.belnorio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnorio.R;
import com.belnorio.util.AppUtils;

public class PointControl extends LinearLayout {
	private int count;
	private Context context;

	public void setCount(int count) {
		this.count = count;
	}

	public PointControl(Context context) {
		super(context);
		setContext(context);
	}

	public PointControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	private void setContext(Context context) {
		this.context = context;
	}

	public void setCurrentPage(int currentPage) {
		// All old dots are removed each call, so the row always has exactly count dots.
		removeAllViews();
		ImageView point = null;

		for (int i = 0; i < count; i++) {
			point = new ImageView(context);
			
			// 参数：水平，垂直
			LayoutParams p = new LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// 5dp on each side leaves 10dp between neighbouring dots.
			p.setMargins(AppUtils.dpToPx(5.0F), 0, AppUtils.dpToPx(5.0F), 0);
			point.setLayoutParams(p);
			// A currentPage outside 0 to count - 1 leaves every dot unfocused.
			if (currentPage == i) {
				point.setImageResource(R.drawable.page_indicator_focused);
			} else {
				point.setImageResource(R.drawable.page_indicator);
			}
			addView(point);
		}
	}
}
