/*
 * Renders one bottom-tab button as an icon over a background plus a count badge. When a
 * MainImageItem is set, icon and background come from MainImageManager bitmaps and are scaled to
 * the local background's height; otherwise local drawable resources are used and selection relies
 * on the view's selected state. Both paths record a min and max height that callers read through
 * the two getters. setMainTabInfo must run before setTabImages or setIsSelect, because they read
 * the tabInfo field.
 */
package com.belnorio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnorio.R;
import com.belnorio.common.App;
import com.belnorio.mainimage.MainImageItem;
import com.belnorio.mainimage.MainImageManager;

/**
 * 从本地图片或下载图片中读取tab图片
 * 
 * @package com.belnorio.views
 */
public class MainTabImgLayout extends RelativeLayout {
	
	private Context context;
	private LayoutInflater inflater;
	private ImageView iconView;
	private ImageView bgView;
	private TextView countView;
	/**
	 * Local fallback resources; also the reference for scaling, as the unselected background's
	 * intrinsic height is the target height for downloaded images.
	 */
	private int bgResId;
	private int iconResId;
	private int selectedBgResId;
	/**
	 * Heights recorded by setTabImages, applyTabInfo and the fallbacks; meaningful only after one
	 * of them runs.
	 */
	private int maxHeight;
	private int minHeight;
	private MainImageItem tabInfo;
	
	public void setMainTabInfo(MainImageItem tabInfo) {
		this.tabInfo = tabInfo;
	}

	public MainTabImgLayout(Context context) {
		super(context);
		this.context = context;
		// 布局生成器
		inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.tabchildview, null);
		iconView = (ImageView) v.findViewById(R.id.tab_icon);
		bgView = (ImageView) v.findViewById(R.id.tab_bg);
		countView = (TextView) v.findViewById(R.id.text);
		// The inflated tree is added as the single child of this layout.
		this.addView(v);
	}
	
	public void setTabImages(MainImageItem tabInfo, int iconId, int bgId, int selectedBgId) {
		bgResId = bgId;
		iconResId = iconId;
		selectedBgResId = selectedBgId;
		// 判断如果下载的tab图片有效，设置下载的tab
		if(tabInfo != null) {
			// applyTabInfo reads the tabInfo field, not this parameter, so the field set by
			// setMainTabInfo decides which images are used.
			applyTabInfo();
		} else {
			// 设置本地图片
			iconView.setImageResource(iconId);
			
			Bitmap bgBitmap = BitmapFactory.decodeResource(
					App.appContext.getResources(), bgResId);
			bgView.setImageBitmap(bgBitmap);
			// For local images min is the unselected background height and max the selected
			// background height.
			minHeight = bgBitmap.getHeight();
			maxHeight = BitmapFactory.decodeResource(
					App.appContext.getResources(), selectedBgResId).getHeight();
		}
	}
	
	public void setIsSelect(boolean isSelect) {
		if(isSelect) {
			// 设置为选中状态
			if(tabInfo != null) {
				// Only the downloaded path swaps images; the local path just flips the selected
				// state and leaves image changes to the resources.
				applySelectedState();
			} else {
				setSelected(true);
			}
		} else {
			// 设置为非选中状态
			if(tabInfo != null) {
				applyTabInfo();
			} else {
				setSelected(false);
			}
		}
	}
	
	private void applySelectedState() {
		Bitmap iconBitmap = MainImageManager.getBitmap(tabInfo.imageSelect);
		Bitmap bgBitmap = MainImageManager.getBitmap(tabInfo.backgroundImgSelect);

		// 如果Logo图片有效
		if (iconBitmap != null) {
			iconView.setImageBitmap(iconBitmap);
			
			// 缩放背景
			if (bgBitmap != null) {
				Drawable drawable = App.appContext.getResources()
						.getDrawable(bgResId);
				int bgHeight = drawable.getIntrinsicHeight();
				if (bgBitmap.getHeight() != bgHeight) {
					// Only the height is changed, so the background is stretched or squeezed
					// vertically to the local height while keeping its width.
					Bitmap retBitmap = Bitmap.createScaledBitmap(bgBitmap, bgBitmap.getWidth(), bgHeight, true);
					bgView.setImageBitmap(retBitmap);
					
					// 计算缩放图标
					int iconHeight = iconBitmap.getHeight();
					int iconWidth = iconBitmap.getWidth();
					// The icon uses the same factor, e.g. local height 60 and downloaded
					// background 120 give 0.5, so an 80x80 icon becomes 40x40.
					float scale = (float) bgHeight / bgBitmap.getHeight();
					float iconScaledH = iconHeight * scale;
					float iconScaledW = iconWidth * scale;
					Bitmap iconRetBitmap = Bitmap.createScaledBitmap(iconBitmap, (int)iconScaledW, (int)iconScaledH, true);
					iconView.setImageBitmap(iconRetBitmap);
					
				} else {
					bgView.setImageBitmap(bgBitmap);
				}
			} else {
				// Without a downloaded selected background, the local selected background is used
				// under the downloaded icon.
				Bitmap bitmap = BitmapFactory.decodeResource(
						context.getResources(), selectedBgResId);
				bgView.setImageBitmap(bitmap);
			}
			
		} else {
			// 2.设置本地图片
			iconView.setImageResource(iconResId);
			bgView.setBackgroundResource(bgResId);
			
			setSelected(true);
		}
	}
	
	private void applyTabInfo() {
		
		int bgHeight = 0;
		int iconHeight = 0;
		// Same flow as applySelectedState but with the unselected images, and it also records the
		// heights.
		Bitmap iconBitmap = MainImageManager.getBitmap(tabInfo.image);
		Bitmap bgBitmap = MainImageManager.getBitmap(tabInfo.backgroundImg);

		// 如果Logo图片有效
		if (iconBitmap != null) {
			iconView.setImageBitmap(iconBitmap);
			iconHeight = iconBitmap.getHeight();
			int iconWidth = iconBitmap.getWidth();
			// 缩放背景
			if (bgBitmap != null) {
				Drawable drawable = App.appContext.getResources()
						.getDrawable(bgResId);
				bgHeight = drawable.getIntrinsicHeight();
				if (bgBitmap.getHeight() != bgHeight) {
					Bitmap retBitmap = Bitmap.createScaledBitmap(bgBitmap, bgBitmap.getWidth(), bgHeight, true);
					bgView.setImageBitmap(retBitmap);
					
					// 计算缩放图标
					float scale = (float) bgHeight / bgBitmap.getHeight();
					float iconScaledH = iconHeight * scale;
					float iconScaledW = iconWidth * scale;
					// The scaled height is kept so the min and max below reflect what is
					// displayed.
					iconHeight = (int)iconScaledH;
					Bitmap iconRetBitmap = Bitmap.createScaledBitmap(iconBitmap, (int)iconScaledW, iconHeight, true);
					iconView.setImageBitmap(iconRetBitmap);
					
				} else {
					bgView.setImageBitmap(bgBitmap);
					bgHeight = bgBitmap.getHeight();
				}

			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(
						context.getResources(), bgResId);
				bgView.setImageBitmap(bitmap);
				bgHeight = bitmap.getHeight();
			}

			
		} else {
			// 2.设置本地图片
			Bitmap bitmap = BitmapFactory.decodeResource(
					App.appContext.getResources(), bgResId);
			bgView.setImageBitmap(bitmap);
			bgHeight = bitmap.getHeight();
					// Local fallback: min is the unselected and max the selected background
					// height, and the method returns before the icon-based rule below.
					maxHeight = BitmapFactory.decodeResource(
					App.appContext.getResources(), selectedBgResId).getHeight();
			
			minHeight = bgHeight;
			
			iconView.setImageResource(iconResId);
			bgView.setBackgroundResource(bgResId);
			
			setSelected(false);
			return;
		}

		// e.g. icon 40 and background 60 give max 60 and min 40.
		maxHeight = iconHeight > bgHeight ? iconHeight : bgHeight;
		minHeight = iconHeight <= bgHeight ? iconHeight : bgHeight;
	}
	
	/**
	 * 获取tab图片的最大高度
	 */
	public int getTabImgMaxHightFromLocal() {
		return maxHeight;
	}
	
	public int getTabImgMinHightFromLocal() {
		return minHeight;
	}
	
	/**
	 * 设置数量的显示
	 * @param count
	 */
	public void setCount(int count) {
		if (countView == null) {
			return;
		}
		// The text is always set; at zero or below the badge is only hidden.
		countView.setText(String.valueOf(count));
		if (count > 0) {
			countView.setVisibility(View.VISIBLE);
		} else {
			countView.setVisibility(View.GONE);
		}
	}
}
