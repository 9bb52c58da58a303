/*
 * Holds the intent keys, request codes and action strings that the album screens share, plus the
 * image-loading options they all use. The check-mark helpers keep a view's checked state as the
 * string "true" or "false" in its tag, so that isChecked can read back what setCheckState wrote.
 */
package com.belnorio.album;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.belnorio.R;
import com.belnorio.common.App;

public class AlbumHelper {
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_UPDATE = "update";
	public static final String EMPTY = "";
	public static final String EXTRA_FUNC = "func";
	public static final String EXTRA_DIR_PATH = "dirPath";
	public static final String EXTRA_IS_PREVIEW = "isPreview";
	public static final String EXTRA_SEND_TEXT = "sendText";
	public static final String EXTRA_FROM_ID = "from_id";
	public static final int FROM_ID_ADD_CURRENT = 2001;
	public static final int REQUEST_CODE_PREVIEW = 1001;
	public static final int REQUEST_CODE_ALBUM = 1000;
	/**selected image data key*/
	public static final String EXTRA_SELECTED_IMG_DATA = "selected_img_data";
	/**image position key*/
	public static final String EXTRA_IMG_POSITION = "img_position";
	
	/**
	 * Any state other than "true", including null, shows the unchecked drawable and stores that
	 * value as the tag.
	 */
	public static void setCheckState(ImageView v, String state){
		v.setTag(state);
		if("true".equals(state)){
			v.setImageDrawable(App.appContext.getResources().getDrawable(R.drawable.album_checked));
		}else{
			v.setImageDrawable(App.appContext.getResources().getDrawable(R.drawable.album_normal));
		}
	}
	
	/**
	 * A missing tag throws inside the try and lands here as false, as does any tag whose string is
	 * not "true".
	 */
	public static boolean isChecked(View v){
		try{
			if("true".equals(v.getTag().toString())){
				return true;
			}
		}catch(Exception e){
		}
		return false;
	}
	
	/**
	 * Honours EXIF orientation, scales exactly to the target view, decodes as RGB_565 to use two
	 * bytes per pixel, and caches in memory; a new options object is built on every call.
	 */
	public static DisplayImageOptions createDisplayOptions(){
		return new DisplayImageOptions.Builder().considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.build();
	}
}
