/*
 * Fills a grid with an album's images, one cell per path, each cell as tall as a quarter of the
 * screen width after 28dp of margins. A cell's check mark is rebuilt on every bind from whether
 * its path is in the selected list, which the adapter reads but never changes. Check-box taps are
 * passed to the listener with the box view, the position and the path, and the listener decides
 * what selection changes to make.
 */
package com.belnorio.album;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnorio.R;
import com.belnorio.util.AppUtils;

import java.util.ArrayList;

public class SelectImageAdapter extends BaseAdapter {
	private ArrayList<String> images;
	private ArrayList<String> selected;
	private Context context;
	private final int itemSize;
	private OnItemCheckListener listener;
	
	public SelectImageAdapter(Context context, ArrayList<String> images, ArrayList<String> selected) {
		this.context = context;
		this.images = images;
		this.selected = selected;
		// Example: if the width is 1080 and dpToPx(28) gives 84, each cell is (1080 - 84) / 4 =
		// 249 pixels tall.
		this.itemSize = (AppUtils.getScreenWidth(context) - AppUtils.dpToPx(28.0F)) / 4;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return this.images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private class ViewHolder{
		public ImageView imageView;
		public ImageView checkBox;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A negative position, or one greater than the list size, yields no view.
		if (position > this.images.size() || position < 0) {
			return null;
		}
		if (convertView == null) {
			final ViewHolder holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_album_select_img, parent, false);
			// Only the height is set here; the cell's width comes from the grid.
			convertView.findViewById(R.id.image_layout).getLayoutParams().height = this.itemSize;
			holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
			holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		}
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		// The click listener is reattached on every bind so that it captures this position, since
		// recycled cells move between positions.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, taps are ignored.
				if (images != null && listener != null && position < images.size()) {
					listener.onItemCheck(holder.checkBox, position, images.get(position));
				}
			}
		});
		String data = images.get(position);
		if(TextUtils.isEmpty(data) == false){
            ImageLoader.getInstance().displayImage(
            		"file://" + data, 
            		holder.imageView, 
            		AlbumHelper.createDisplayOptions());
		}
		// Setting the state on every bind keeps a recycled cell from showing another image's check
		// mark.
		if (isSelected(data)) {
			AlbumHelper.setCheckState(holder.checkBox, "true");
		} else {
			AlbumHelper.setCheckState(holder.checkBox, "false");
		}
		return convertView;
	}

	private boolean isSelected(String data) {
		for (int i = 0; i < this.selected.size(); i++) {
			if (this.selected.get(i).equals(data)) {
				return true;
			}
		}
		return false;
	}
	
	public void setOnItemCheckListener(OnItemCheckListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The checked box view is passed so that the listener can update its state with setCheckState
	 * after changing the selection.
	 */
	public interface OnItemCheckListener {
		public void onItemCheck(ImageView view, int position, String path);
	}
}
