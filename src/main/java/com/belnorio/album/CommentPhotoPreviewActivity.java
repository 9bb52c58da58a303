/*
 * Full-screen pager of photos described by a string stored in ExpiringCache under the key in the
 * data_key extra. ImageUrlList parses that string into URLs, a start index, a title and a
 * description. The activity finishes at once if the key, the cached value or the URL list is
 * missing or empty. Each page is a PhotoView filled by Universal Image Loader, and tapping a
 * photo, the container or the back button closes the screen.
 */
package com.belnorio.album;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnorio.R;
import com.belnorio.common.BaseActivity;
import com.belnorio.photoview.PhotoView;
import com.belnorio.photoview.PhotoViewAttacher;
import com.belnorio.util.ExpiringCache;

/**
 * Comment photo browse activity.
 */
public class CommentPhotoPreviewActivity extends BaseActivity{

    /**
     * Names the ExpiringCache key; the cached value must be a String, or the cast in onCreate
     * throws ClassCastException.
     */
    public static final String EXTRA_DATA_KEY = "data_key";
    public static final String EXTRA_DATA_VALUE = "data_value";

    private ViewPager viewPager;
    private String[] photoUrls;
    private TextView countView, nameView, contentView;
    private ImageUrlList commentData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_photo_browse);


        String key = getIntent().getStringExtra(EXTRA_DATA_KEY);
        if (key == null) {
            finish();
            return;
        }

        String dataValue = (String) ExpiringCache.get(key, true);
        if (dataValue == null) {
            finish();
            return;
        }

        commentData = new ImageUrlList(dataValue);
        photoUrls = commentData.getUrls();

        // Stops before initViews, so every later step can assume at least one URL.
        if (null == photoUrls || photoUrls.length <= 0) {
            finish();
            return;
        }

        initViews();
    }



    protected void initViews() {
        // The layout's view_pager must be an AlbumViewPager, otherwise this cast throws.
        viewPager = (AlbumViewPager) findViewById(R.id.view_pager);
        contentView = (TextView) findViewById(R.id.tv_content);
        // Lets a long description scroll inside its TextView.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        countView = (TextView) findViewById(R.id.tv_count);
        nameView = (TextView) findViewById(R.id.name);

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        viewPager.setAdapter(new PhotoPagerAdapter(photoUrls));

        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // page selected
            @Override
            public void onPageSelected(int position) {
                // The counter is one-based, so position 0 of 3 photos shows "1/3"; the description
                // is the same for every page.
                countView.setText((position + 1) + "/" + photoUrls.length);
                contentView.setText(commentData.getDesc());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        bindData();

    }

    private void bindData() {
        // Opens at the parsed start index and shows it in the counter, so index 2 of 4 shows
        // "3/4".
        viewPager.setCurrentItem(commentData.getCurrentIndex());
        countView.setText((commentData.getCurrentIndex() + 1) + "/" + photoUrls.length);
        contentView.setText(commentData.getDesc());
        nameView.setText(commentData.getTitle());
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
     * Builds one PhotoView per page on demand and removes it in destroyItem, so only the pages the
     * pager keeps are held in memory.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        private String[] urls;

        // instantiate item
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPhotoView(container, position);
        }

        public PhotoPagerAdapter(String[] urls) {
            this.urls = urls;
        }

        // item count
        @Override
        public int getCount() {
            return urls.length;
        }

        public View createPhotoView(ViewGroup container, int position) {

            PhotoView photoView = new PhotoView(container.getContext());
            // A 2-pixel left and right padding keeps a small gap between neighboring photos.
            photoView.setPadding(2, 0, 2, 0);

            ImageLoader.getInstance().displayImage(urls[position], photoView,
                    AlbumHelper.createDisplayOptions());

            // The view is added to the container before it is returned; isViewFromObject depends
            // on the page object being this same view.
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View view, float x, float y) {
                    finish();
                }
            });

            return photoView;

        }

        // destroy item
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        // is view from object
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check, because the page object is the view itself.
            return view == object;
        }


    }

}
