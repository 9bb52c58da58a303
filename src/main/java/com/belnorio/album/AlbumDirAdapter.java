/*
 * Shows a list of album folders, one row per folder with its cover image, its name and its image
 * count in parentheses. Rows are inflated once and then reused through a holder stored as the
 * view's tag, so each later getView call only rebinds the three child views.
 */
package com.belnorio.album;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnorio.R;

import java.util.List;

public class AlbumDirAdapter extends BaseAdapter {
	private Context context;
	private List<AlbumManager.AlbumDir> dirs;

	public AlbumDirAdapter(Context context, List<AlbumManager.AlbumDir> dirs) {
		this.context = context;
		this.dirs = dirs;
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list.
		return this.dirs == null ? 0 : this.dirs.size();
	}

	@Override
	public Object getItem(int position) {
		return getDir(position);
	}

	public AlbumManager.AlbumDir getDir(int position) {
		return this.dirs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_album_dir, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.cover = ((ImageView) convertView.findViewById(R.id.dirIcon));
			holder.name = ((TextView) convertView.findViewById(R.id.dirName));
			holder.count = ((TextView) convertView.findViewById(R.id.count));
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		String dataPath = this.dirs.get(position).coverPath;
		// The cover is loaded as a file URI through the shared image loader; an empty path skips
		// loading entirely.
		if(TextUtils.isEmpty(dataPath) == false){
            ImageLoader.getInstance().displayImage(
            		"file://" + dataPath, 
            		holder.cover, 
            		AlbumHelper.createDisplayOptions());
		}
		// For a folder holding 12 image paths the count reads "(12)".
		holder.count.setText("(" + this.dirs.get(position).imagePaths.size() + ")");
		String name = this.dirs.get(position).name;
		// An empty name is written out explicitly so a recycled row does not keep the previous
		// folder's name.
		if(TextUtils.isEmpty(name)){
			holder.name.setText("");
		}else{
			holder.name.setText(name);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView cover;
		TextView name;
		TextView count;
	}
}
