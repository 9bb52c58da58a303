/*
 * Browses images full screen in a pager, either in preview mode, where the pages are exactly the
 * passed-in selection, or in folder mode, where the pages are every image of one album folder. The
 * selection comes in and goes back out through ExpiringCache, with only the cache key travelling
 * in the intent. A check box adds or removes the current page's image from the selection, capped
 * at photoRemain minus photoCount. The back key, the back button and the OK button all end in
 * finishWithResult, which caches the selection and returns its key with the current position.
 */
package com.belnorio.album;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnorio.R;
import com.belnorio.common.BaseActivity;
import com.belnorio.photoview.PhotoView;
import com.belnorio.photoview.PhotoViewAttacher;
import com.belnorio.util.AppUtils;
import com.belnorio.util.ExpiringCache;

import java.util.ArrayList;
import java.util.List;

public class PhotoBrowseActivity extends BaseActivity {
	private View titleBar;
	private View bottomLayout;
	private ViewPager viewPager;
	private Button okButton;
	private ImageView backButton;
	private ImageView checkBox;
	/**
	 * The working selection; it is a copy of the cached list, and this list object is what
	 * finishWithResult hands back.
	 */
	private List<String> selectedImages = new ArrayList<String>();
	/**
	 * The paths shown as pages; the pager adapter holds this same list.
	 */
	private List<String> images = new ArrayList<String>();
	/**
	 * Kept in step with the pager by onPageSelected and read by the check box, the OK button and
	 * the result.
	 */
	private int currentPosition = 0;
	private boolean isPreview = false;
	private String dirPath;
	private int photoRemain = 0;
	private int photoCount = 0;
	private String sendText;
	private int fromId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_browse);
		// Total photo limit, 5 when the caller gives none; photoCount is how many are already
		// used.
		photoRemain = getIntent().getIntExtra("photoRemain", 5);
		photoCount = getIntent().getIntExtra("photoCount", 0);
		sendText = getIntent().getStringExtra(AlbumHelper.EXTRA_SEND_TEXT);
		isPreview = getIntent().getBooleanExtra(AlbumHelper.EXTRA_IS_PREVIEW, false);
		fromId = getIntent().getIntExtra(AlbumHelper.EXTRA_FROM_ID, 0);
		// Preview mode closes at once when the key is missing or the cached list is empty, since
		// there would be no pages.
		if(isPreview){
			String selectImgKey = getIntent().getStringExtra(AlbumHelper.EXTRA_SELECTED_IMG_DATA);
			if (selectImgKey == null) {
				finish();
				return;
			}
			// The cache may return null for an unknown or expired key, which is handled just
			// below.
			List<String> imgDatas = (List<String>) ExpiringCache.get(selectImgKey, true); 
			selectedImages.clear();
			if (imgDatas != null) {
				selectedImages.addAll(imgDatas);
			}
			images.clear();
			images.addAll(selectedImages);
			// In preview mode the start position is not read from the intent, so browsing always
			// opens on the first selected image.
			if(images.size() == 0){
				finish();
				return;
			}
		}else {
			// In folder mode a missing key just means nothing is selected yet.
			String selectImgKey = getIntent().getStringExtra(AlbumHelper.EXTRA_SELECTED_IMG_DATA);
			selectedImages.clear();
			if (selectImgKey != null) {
				List<String> imgDatas = (List<String>) ExpiringCache.get(selectImgKey, true);
				if (imgDatas != null) {
					selectedImages.addAll(imgDatas);
				}
			}
			dirPath = getIntent().getStringExtra(AlbumHelper.EXTRA_DIR_PATH);
			if (TextUtils.isEmpty(dirPath)) {
				finish();
				return;
			}
			// The folder is looked up by path, and the activity closes when it is unknown.
			AlbumManager.AlbumDir dir = AlbumManager.getInstance(this).getDir(dirPath);
			if (dir == null) {
				finish();
				return;
			}
			images.clear();
			images.addAll(dir.imagePaths);
			currentPosition = getIntent().getIntExtra(AlbumHelper.EXTRA_IMG_POSITION, 0);
			
		}
		// Views are set up only after images is filled, because the pager adapter and the initial
		// check state both read it.
		initViews();
	}
	
	protected void initViews() {
		this.titleBar = findViewById(R.id.titlebar);
		this.bottomLayout = findViewById(R.id.bottom_layout);
		this.backButton = (ImageView) findViewById(R.id.backBtn);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithResult(AlbumHelper.ACTION_UPDATE);
			}
		});
		this.viewPager = (AlbumViewPager) findViewById(R.id.view_pager);
		this.viewPager.setAdapter(new PhotoPagerAdapter(this.images));
		// Each newly shown page resyncs the check box with whether its path is in the selection.
		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (selectedImages.contains(images.get(position))) {
					AlbumHelper.setCheckState(PhotoBrowseActivity.this.checkBox, "true");
				} else {
					AlbumHelper.setCheckState(PhotoBrowseActivity.this.checkBox, "false");
				}
				updateOkButtonText(selectedImages.size());
				currentPosition = position;
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		this.checkBox = (ImageView) findViewById(R.id.checkbox);
		this.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside the valid range the box is forced back to unchecked.
				if(currentPosition >= 0 && currentPosition < images.size()){
					String data = images.get(currentPosition);
					if (AlbumHelper.isChecked(PhotoBrowseActivity.this.checkBox)) {
						if (deselectImage(data)) {
							AlbumHelper.setCheckState(PhotoBrowseActivity.this.checkBox, "false");
							updateOkButtonText(selectedImages.size());
						}
					} else {
						// Example: with photoRemain 5 and photoCount 2 at most 3 images can be
						// chosen, so a fourth tap only shows a toast with the number 3.
						if(selectedImages.size() >= (photoRemain - photoCount)){
							AppUtils.showToast("最多只能上传" + (photoRemain - photoCount) + "");
						}else if(!selectedImages.contains(data)){
							selectedImages.add(data);
							updateOkButtonText(selectedImages.size());
							AlbumHelper.setCheckState(PhotoBrowseActivity.this.checkBox, "true");
						}
					}
				}else{
					AlbumHelper.setCheckState(PhotoBrowseActivity.this.checkBox, "false");
				}
			}
		});
		this.okButton = (Button) findViewById(R.id.ok_button);
		if((TextUtils.isEmpty(sendText)) == false){
			this.okButton.setText(sendText);
		}
		this.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty selection is returned as is; when opened with FROM_ID_ADD_CURRENT
				// and nothing selected, the current image is selected and returned; otherwise only
				// a toast is shown and the activity stays open.
				if(selectedImages.size() > 0){
					finishWithResult(AlbumHelper.EMPTY);
				}else if(fromId == AlbumHelper.FROM_ID_ADD_CURRENT){
					String data = images.get(currentPosition);
					selectedImages.add(data);
					updateOkButtonText(selectedImages.size());
					AlbumHelper.setCheckState(PhotoBrowseActivity.this.checkBox, "true");
					finishWithResult(AlbumHelper.EMPTY);
				}else{
					AppUtils.showToast("");
				}
			}
		});
		// Moving the pager to a position other than 0 fires onPageSelected, which sets the box and
		// button, but staying on page 0 does not, so that case is set by hand.
		if(currentPosition == 0){
			if (selectedImages.contains(images.get(currentPosition))) {
				AlbumHelper.setCheckState(this.checkBox, "true");
			} else {
				AlbumHelper.setCheckState(this.checkBox, "false");
			}
			updateOkButtonText(selectedImages.size());
		}else{
			this.viewPager.setCurrentItem(currentPosition);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	/**
	 * Same as the full overload with fromId 0.
	 */
	public static void startPhotoBrowse(BaseActivity context, int requestCode,
			boolean isPreview, List<String> images, String dirPath, int currentPosition, 
			int photoRemain, int photoCount, String sendText
			){
		startPhotoBrowse(context, requestCode, isPreview, images, dirPath, currentPosition, 
				photoRemain, photoCount, sendText, 0);
	}
	
	/**
	 * In folder mode images is the current selection and dirPath picks the pages; in preview mode
	 * images are the pages themselves. The result comes back to the caller's onActivityResult
	 * under requestCode.
	 */
	public static void startPhotoBrowse(BaseActivity context, int requestCode,
			boolean isPreview, List<String> images, String dirPath, int currentPosition, 
			int photoRemain, int photoCount, String sendText, int fromId
			){
		Intent i = new Intent(context, com.belnorio.album.PhotoBrowseActivity.class);
		// the image list is handed over through the cache, keyed by a fresh sequence number
		String cacheKey = "" + AppUtils.nextSequence();
		ExpiringCache.put(cacheKey, images);
		i.putExtra(AlbumHelper.EXTRA_SELECTED_IMG_DATA, cacheKey);
		i.putExtra(AlbumHelper.EXTRA_IS_PREVIEW, isPreview);
		i.putExtra(AlbumHelper.EXTRA_IMG_POSITION, currentPosition);
		i.putExtra(AlbumHelper.EXTRA_DIR_PATH, dirPath);
		i.putExtra("photoRemain", photoRemain);
		i.putExtra("photoCount", photoCount);
		i.putExtra(AlbumHelper.EXTRA_SEND_TEXT, sendText);
		i.putExtra(AlbumHelper.EXTRA_FROM_ID, fromId);
		context.startActivityForResult(i, requestCode);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the selection with ACTION_UPDATE rather than cancelling; other keys return
		// false and are not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult(AlbumHelper.ACTION_UPDATE);
			return true;
		}
		return false;
	}
	
	/**
	 * Builds one zoomable PhotoView per page on demand and removes it when the pager drops it; the
	 * view itself is the page key, so isViewFromObject is an identity check.
	 */
	class PhotoPagerAdapter extends PagerAdapter {
		private List<String> images = new ArrayList<String>();
		
		public PhotoPagerAdapter(List<String> images) {
			this.images = images;
		}

		@Override
		public int getCount() {
			return this.images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPhotoView(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public View createPhotoView(ViewGroup container, int position){
			PhotoView photoView = new PhotoView(container.getContext());
			// Two pixels of side padding leave a small gap between neighbouring pages.
			photoView.setPadding(2, 0, 2, 0);
            ImageLoader.getInstance().displayImage(
            		"file://" + this.images.get(position), 
            		photoView, 
            		AlbumHelper.createDisplayOptions());
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Tapping a photo shows or hides both bars.
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View view, float x, float y) {
                	toggleBars();
                }
            });
			return photoView;
		}
	}
	
	private void updateOkButtonText(int count){
		// With 2 selected and photoRemain 5 the button reads "2/5)".
		this.okButton.setText("" + count + "/" + this.photoRemain + ")");
	}
	
	/**
	 * func tells the caller how the screen was left: ACTION_UPDATE from the back key or back
	 * button, EMPTY from the OK button. The selection list is cached under a fresh key, which the
	 * caller reads from the result intent.
	 */
	public void finishWithResult(String func){
		Intent i = new Intent();
		i.putExtra(AlbumHelper.EXTRA_IMG_POSITION, currentPosition);
		i.putExtra(AlbumHelper.EXTRA_FUNC, func);
		String cacheKey = "" + AppUtils.nextSequence();
		ExpiringCache.put(cacheKey, selectedImages);
		i.putExtra(AlbumHelper.EXTRA_SELECTED_IMG_DATA, cacheKey);
		setResult(RESULT_OK, i);
		finish();
	}
	
	private boolean deselectImage(String data) {
		// Returns false, leaving the box as it is, for an empty path or a path that is not
		// selected.
		if (TextUtils.isEmpty(data) || selectedImages.contains(data) == false) {
			return false;
		}
		removeFromList(selectedImages, data);
		updateOkButtonText(selectedImages.size());
		return true;
	}
	
	/**
	 * Removes only the first equal entry.
	 */
	private void removeFromList(List<String> all, String data) {
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).equals(data)) {
				all.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Both bars follow the title bar's visibility, so they are always hidden or shown together.
	 */
	private void toggleBars(){
		if(this.titleBar.getVisibility() == View.VISIBLE){
			this.titleBar.setVisibility(View.GONE);
			this.bottomLayout.setVisibility(View.GONE);
		}else{
			this.titleBar.setVisibility(View.VISIBLE);
			this.bottomLayout.setVisibility(View.VISIBLE);
		}
	}
}
