/*
 * Shows a full-screen, five-page intro in a ViewPager whose background colour blends between pages
 * while swiping, and plays entry animations on each page as it is selected. Selecting a page
 * rebuilds the shared slide, rotate and fade animations for the swipe direction, then shows only
 * that page and starts its animations. On the last page a Timer posts to a Handler that shakes a
 * hint image every five seconds. Tapping that page slides one image up, and the end of that slide
 * starts two flip animations and a fade; the end of the flip that leaves the screen turns off full
 * screen and closes the activity. One listener receives the end of every animation and tells them
 * apart by identity.
 */
package com.belnorio.control;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.belnorio.R;
import com.belnorio.common.BaseActivity;
import com.belnorio.util.AppUtils;
import com.belnorio.views.PointControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewFeatureIntroduceActivity extends BaseActivity {

    /**
     * Broadcast action sent as the closing flip begins on the last page.
     */
    public static final String SCALE_ANIMATION_ACTION = "new_feature_scale_animation_broadcast";

    public static final int ANIMATION_DURATION = 500;

    private ViewPager viewPager;

    private View page5Image1;
    private View page5Image2;
    private ImageView page5Image7;
    private View page5Image4And5Bg;
    private ImageView page5Image3;
    private ImageView page5Image4;
    private ImageView page1Image1;
    private ImageView page1Image2;
    private ImageView page1Image3;
    private ImageView page2Image1;
    private ImageView page2Image2;
    private ImageView page2Image3;
    private ImageView page3Image1;
    private ImageView page3Image2;
    private ImageView page3Image3;
    private ImageView page4Image1;
    private ImageView page4Image2;
    private ImageView page4Image3;

    LayoutInflater inflater;
    /**
     * Six colours for five pages, so onPageScrolled can read index page + 1 even while on the last
     * page; the last entry 0 is fully transparent in ARGB.
     */
    int[] pageBackgroundColors = {0xff00cb95, 0xffec4d5a, 0xff00b4dc, 0xfffceb35, 0xff00b4dc, 0};

    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private List<View> pages = new ArrayList<View>();

    /**
     * Defaults replaced in onCreate by the real screen size before any animation is built.
     */
    private int screenWidth = 720;
    private int screenHeight = 1280;
    /**
     * Placeholder replaced by the measured height of the last page's sliding image in
     * inflatePages, which runs before initAnimations reads it.
     */
    private int slideDistance = 574;
    private int currentPage = 0;

    private PointControl pointControl;

    private Animation slideInAnimation;
    private Animation slideInDelayedAnimation;
    private Animation rotateAnimation;
    private Animation fadeInAnimation;
    private AnimationSet rotateFadeSet;
    private Animation blinkAnimation; //闪烁
    private Animation bounceDownAnimation; //下弹
    private Animation shakeAnimation; //抖动
    private Animation fadeOutAnimation; //消除
    private Animation slideOutAnimation; //最后一屏滑走
    private FlipAnimation flipOutAnimation;
    private FlipAnimation flipInAnimation;

    private Timer autoPlayTimer;
    private TimerTask autoPlayTask;

    /**
     * Created on the UI thread, it moves the Timer's tick back onto that thread, since views may
     * only be touched there; each message reveals the hint image and starts one shake.
     */
    @SuppressLint("HandlerLeak")
    private Handler shakeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            page5Image7.setVisibility(View.VISIBLE);
            page5Image7.startAnimation(shakeAnimation);
        }
    };

    /**
     * Shared listener: each branch matches one animation by reference, so only animations
     * registered with it here, and reused by identity, trigger these steps.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // 抖动结束，隐藏图片
            if (animation == shakeAnimation) {
                page5Image7.setVisibility(View.GONE);
            } else if (animation == flipOutAnimation) {
                // Full screen is turned off before finishing so the screen shown next does not
                // keep the full-screen window flags.
                setFullScreen(false);
                finish();
            } else if (animation == fadeOutAnimation) {
                page5Image4And5Bg.clearAnimation();
                page5Image4.clearAnimation();
                page5Image4And5Bg.setVisibility(View.GONE);
            } else if (animation == slideOutAnimation) { //开始新页面翻转

                // The slide-up of the last page's image has ended: the shake timer stops, the
                // coloured background is removed so the flip can reveal what lies behind, the page
                // dots hide and the fade begins.
                stopAutoPlay();
                sendBroadcast(new Intent(SCALE_ANIMATION_ACTION));
                viewPager.setBackgroundColor(Color.TRANSPARENT);
                page5Image1.startAnimation(flipInAnimation);
                page5Image2.startAnimation(flipOutAnimation);
                pointControl.setVisibility(View.GONE);

                page5Image4And5Bg.startAnimation(fadeOutAnimation);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
        setContentView(R.layout.new_feature_introduce);

        // Screen size must be known before initAnimations, because the slide-in start and the flip
        // pivot are derived from it.
        screenWidth = AppUtils.getScreenWidth(this);
        screenHeight = AppUtils.getScreenHeight(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Pages must be inflated first: inflatePages sets slideDistance, which the bounce and
        // slide-out animations take as their travel distance.
        inflatePages();
        initViewPager();
        initAnimations();
    }

    private void initAnimations() {
        // Builds the page-entry animations for a forward swipe before any page has been selected.
        initPageAnimations(screenWidth, 360, 0);

        // 闪烁效果
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Alpha pulses from 0 to 1 over 500 ms and back again, after a 500 ms delay, until
        // cleared.
        blinkAnimation.setDuration(ANIMATION_DURATION);
        blinkAnimation.setStartOffset(ANIMATION_DURATION);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        // 下弹 -----page 5
        bounceDownAnimation = new TranslateAnimation(0, 0, -(slideDistance), 0);
        // Falls from slideDistance above its place, which is the height of the image it moves, so
        // it drops in from just out of view.
        bounceDownAnimation.setDuration(ANIMATION_DURATION);
        bounceDownAnimation.setInterpolator(new BounceInterpolator());
        bounceDownAnimation.setStartOffset(ANIMATION_DURATION - 100);
        // The second duration replaces the first, so the drop lasts 750 ms after a 400 ms start
        // offset, and fill-after keeps the image at its final position.
        bounceDownAnimation.setDuration(ANIMATION_DURATION + 250);
        bounceDownAnimation.setFillAfter(true);

        // 移走
        slideOutAnimation = new TranslateAnimation(0, 0, 0, -(slideDistance));
        // Moves the image up by its own height in 500 ms; its end starts the closing sequence in
        // the listener.
        slideOutAnimation.setDuration(ANIMATION_DURATION);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setAnimationListener(animationListener);

        // 抖动
        shakeAnimation = new TranslateAnimation(-10, 0, 0, 0);
        // Each run slides 10 px from the left in 100 ms; four repeats give five runs, about 500
        // ms, before the listener hides the image.
        shakeAnimation.setDuration(100);
        shakeAnimation.setRepeatCount(4);
        //循环4次后停止
        shakeAnimation.setAnimationListener(animationListener);

        // 渐渐消失
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        // Fades over 700 ms; fill-after keeps it invisible until the listener clears the animation
        // and removes the view.
        fadeOutAnimation.setDuration(ANIMATION_DURATION + 200);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(animationListener);

        // 翻转图片效果
        flipInAnimation = new FlipAnimation(90, 0);
        // Turns its view about the left edge from 0 to 90 degrees over one second and stays there.
        flipInAnimation.setDuration(1000);
        flipInAnimation.setFillAfter(true);

        // Turns its view about the screen's horizontal centre from 0 to -90 degrees; its end
        // closes the activity.
        flipOutAnimation = new FlipAnimation(-90, screenWidth / 2);
        flipOutAnimation.setDuration(1000);
        flipOutAnimation.setFillAfter(true);
        flipOutAnimation.setAnimationListener(animationListener);
    }

    /**
     * Rebuilds the shared page-entry animations for one direction; showPage uses whichever set was
     * built most recently.
     */
    private void initPageAnimations(int startX, int startAngle, int endAngle) {

        // Slide image in horizontally from startX
        slideInAnimation = new TranslateAnimation(startX, 0, 0, 0);
        slideInAnimation.setDuration(ANIMATION_DURATION);

        // Spin animation
        rotateAnimation = new RotateAnimation(startAngle, endAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // Fade image in
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

        // Rotation and fade share the set's 500 ms duration and interpolator and start 650 ms
        // after the call, after the first slide has finished.
        rotateFadeSet = new AnimationSet(true);
        rotateFadeSet.setDuration(ANIMATION_DURATION);
        rotateFadeSet.setStartOffset(ANIMATION_DURATION + 150);
        rotateFadeSet.addAnimation(rotateAnimation);
        rotateFadeSet.addAnimation(fadeInAnimation);

        // Same horizontal slide as slideInAnimation but 150 ms later, so the third image trails
        // the first.
        slideInDelayedAnimation = new TranslateAnimation(startX, 0, 0, 0);
        slideInDelayedAnimation.setStartOffset(150);
        slideInDelayedAnimation.setDuration(ANIMATION_DURATION);
    }

    private void inflatePages() {
        View page1 = inflater.inflate(R.layout.new_feature_page_one, null);
        page1Image1 = (ImageView) page1.findViewById(R.id.new_feature_p1_image1);
        page1Image2 = (ImageView) page1.findViewById(R.id.new_feature_p1_image2);
        page1Image3 = (ImageView) page1.findViewById(R.id.new_feature_p1_image3);
        pages.add(page1);

        View page2 = inflater.inflate(R.layout.new_feature_page_two, null);
        page2.setVisibility(View.GONE);
        page2Image1 = (ImageView) page2.findViewById(R.id.new_feature_p2_image1);
        page2Image2 = (ImageView) page2.findViewById(R.id.new_feature_p2_image2);
        page2Image3 = (ImageView) page2.findViewById(R.id.new_feature_p2_image3);
        pages.add(page2);

        View page3 = inflater.inflate(R.layout.new_feature_page_three, null);
        page3.setVisibility(View.GONE);
        page3Image1 = (ImageView) page3.findViewById(R.id.new_feature_p3_image1);
        page3Image2 = (ImageView) page3.findViewById(R.id.new_feature_p3_image2);
        page3Image3 = (ImageView) page3.findViewById(R.id.new_feature_p3_image3);
        pages.add(page3);

        View page4 = inflater.inflate(R.layout.new_feature_page_four, null);
        page4.setVisibility(View.GONE);
        page4Image1 = (ImageView) page4.findViewById(R.id.new_feature_p4_image1);
        page4Image2 = (ImageView) page4.findViewById(R.id.new_feature_p4_image2);
        page4Image3 = (ImageView) page4.findViewById(R.id.new_feature_p4_image3);
        pages.add(page4);

        View page5 = inflater.inflate(R.layout.new_feature_page_five, null);
        page5.setVisibility(View.GONE);
        page5Image1 = page5.findViewById(R.id.new_feature_p5_image1);
        page5Image2 = page5.findViewById(R.id.new_feature_p5_image2);
        page5Image3 = (ImageView) page5.findViewById(R.id.new_feature_p5_image3);
        page5Image4 = (ImageView) page5.findViewById(R.id.new_feature_p5_image4);
        page5Image7 = (ImageView) page5.findViewById(R.id.new_feature_p5_image7);
        page5Image4And5Bg = page5.findViewById(R.id.new_feature_p5_image4And5Bg);
        //点击后滑走图片，随后开始翻转
        page5Image4And5Bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page5Image3.startAnimation(slideOutAnimation);
            }
        });
        pages.add(page5);

        // 测量图片高度，作为滑动距离
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        page5Image3.measure(w, h);
        slideDistance = page5Image3.getMeasuredHeight();
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        IntroPagerAdapter adapter = new IntroPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(adapter);
        // Starts on the first page's colour; onPageScrolled takes over once the user swipes.
        viewPager.setBackgroundColor(pageBackgroundColors[0]);

        pointControl = (PointControl) findViewById(R.id.point_control);
        // One dot per page, five in all.
        pointControl.setCount(pages.size());
        pointControl.setCurrentPage(0);
    }

    private void playPageTransition(int position) {
        // Moving forward slides images in from the right and spins 360 to 0 degrees; moving back
        // slides from the left and spins 0 to 360.
        if (position > currentPage) {
            initPageAnimations(screenWidth, 360, 0);
        } else {
            initPageAnimations(-screenWidth, 0, 360);
        }
        currentPage = position;
    }

    private class IntroPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The page view itself is returned as the key, which is why isViewFromObject(View, Object)
         * compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same View object is reused each time a page is instantiated, since all pages are
            // held in the list.
            View view = pages.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the held view by position rather than the key; it stays in the list for
            // reuse.
            container.removeView(pages.get(position));
        }

        @Override
        public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
            // Blends the colours of the two neighbouring pages by the swipe fraction; at an offset
            // of 0.5 between pages 0 and 1 the background is halfway between their colours.
            viewPager.setBackgroundColor((Integer) colorEvaluator.evaluate(positionOffset, pageBackgroundColors[page], pageBackgroundColors[page + 1]));
        }

        @Override
        public void onPageSelected(int page) {
            pointControl.setCurrentPage(page);
            // Animations are rebuilt for the swipe direction before showPage starts them, and
            // currentPage is updated there.
            playPageTransition(page);
            showPage(page);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, which finishes the activity; a result set after finishing
        // would not reach the caller.
        setResult(MainActivity.NEW_FEATURE_REQUEST_CODE);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        stopAutoPlay();
        super.onDestroy();
    }

    private void showPage(int page) {
        // Stops any last-page shaking so leaving that page halts the timer; only the last-page
        // case restarts it.
        stopAutoPlay();
        setPageVisibility(page);

        switch (page) {
            case 0:
                page1Image1.startAnimation(slideInAnimation);
                page1Image2.startAnimation(rotateFadeSet);
                page1Image3.startAnimation(slideInDelayedAnimation);
                break;
            case 1:
                page2Image1.startAnimation(slideInAnimation);
                page2Image2.startAnimation(rotateFadeSet);
                page2Image3.startAnimation(slideInDelayedAnimation);
                break;
            case 2:
                page3Image1.startAnimation(slideInAnimation);
                page3Image2.startAnimation(rotateFadeSet);
                page3Image3.startAnimation(slideInDelayedAnimation);
                break;
            case 3:
                page4Image1.startAnimation(slideInAnimation);
                page4Image2.startAnimation(rotateFadeSet);
                page4Image3.startAnimation(slideInDelayedAnimation);
                break;
            case 4:
                //闪烁效果
                page5Image4.startAnimation(blinkAnimation);
                //下弹动画
                page5Image3.startAnimation(bounceDownAnimation);
                // The timer is set up only after stopAutoPlay has discarded the previous timer and
                // task, so a fresh pair is always scheduled.
                startAutoPlay();
                break;
            default:
                break;
        }

    }

    @SuppressLint("RtlHardcoded")
    class FlipAnimation extends Animation {

        /**
         * Final Y-axis angle in degrees, and the x coordinate of the vertical line the view turns
         * about.
         */
        private final int degrees;
        private final int pivotX;

        public FlipAnimation(int degrees, int pivotX) {
            this.degrees = degrees;
            this.pivotX = pivotX;
        }

        @SuppressLint("RtlHardcoded")
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Each frame rotates about the Y axis by degrees scaled by progress, so at 0.5 a
            // 90-degree flip stands at 45 degrees.
            final Matrix matrix = t.getMatrix();
            // The Camera builds a 3D rotation, giving the turn a perspective instead of a flat
            // scale.
            Camera camera = new Camera();
            camera.save();
            camera.rotateY(degrees * interpolatedTime);
            camera.getMatrix(matrix);
            camera.restore();
            // Moves the pivot point (pivotX, half the screen height) to the origin before rotating
            // and back afterwards, so the turn happens about that line rather than the view's
            // top-left corner.
            matrix.preTranslate(-pivotX, -(screenHeight / 2));
            matrix.postTranslate(pivotX, screenHeight / 2);
        }
    }

    private void setPageVisibility(int page) {
        // Only the selected page is visible; all other pages are set to GONE.
        for (int i = 0; i < pages.size(); i++) {
            if (i != page) {
                pages.get(i).setVisibility(View.GONE);
            } else {
                pages.get(i).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 最后一页自动开始抖动
     */
    private void startAutoPlay() {
        // Fields are reused when present and rebuilt when stopAutoPlay has nulled them, because a
        // cancelled Timer or TimerTask cannot be scheduled again.
        if (autoPlayTimer == null) {
            autoPlayTimer = new Timer();
        }
        if (autoPlayTask == null) {
            autoPlayTask = new TimerTask() {
                @Override
                public void run() {
                    shakeHandler.sendEmptyMessage(0);
                }
            };
        }

        if (autoPlayTimer != null && autoPlayTask != null) {
            // First shake after 5 s, then one every 5 s, run on the Timer's own thread and
            // forwarded to shakeHandler.
            autoPlayTimer.schedule(autoPlayTask, 5000, 5000);
        }
    }

    /**
     * 停止自动抖动
     */
    private void stopAutoPlay() {
        // Clears any shake still running and hides the hint image, so it does not stay visible on
        // the page.
        page5Image7.clearAnimation();
        page5Image7.setVisibility(View.GONE);

        shakeHandler.removeMessages(0);//取消待处理的消息
        if (autoPlayTimer != null) {
            // The cancelled Timer and task are dropped so startAutoPlay builds new ones; without
            // this the timer thread would keep posting shakes after the page or activity is gone.
            autoPlayTimer.cancel();
            autoPlayTimer.purge();
            //从计时器的任务队列中删除所有已取消的任务。
            autoPlayTimer = null;
        }

        if (autoPlayTask != null) {
            autoPlayTask.cancel();
            autoPlayTask = null;
        }
    }

    /**
     * 设置全屏
     */
    @SuppressLint("InlinedApi")
    public void setFullScreen(boolean flag) {
        // Toggles FLAG_FULLSCREEN through the window attributes and FLAG_LAYOUT_NO_LIMITS through
        // the window flags, together in both directions.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (flag) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
