/*
 * Turns single taps on an ImageView into tap reports in the photo's own coordinates. The
 * constructor registers this object as the view's touch listener and feeds every event to a
 * GestureDetector. On a single tap, onTap maps the point into the rectangle where the drawable is
 * drawn and, when the point falls inside, reports it as fractions of that rectangle's size.
 * Setting another touch listener on the view later replaces this one.
 */
package com.belnorio.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Watches the touches of an {@link ImageView} and tells its listener when the displayed photo is
 * tapped. Drags are left to the parent (the pager).
 */
public class PhotoViewAttacher implements View.OnTouchListener {

    public interface OnPhotoTapListener {
        /**
         * @param x where the tap fell, as a fraction of the displayed photo's width (0 to 1)
         * @param y the same for the height
         */
        void onPhotoTap(View view, float x, float y);
    }

    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        gestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Claims the gesture, so the release reaches onSingleTapUp.
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return onTap(e.getX(), e.getY());
                    }
                });
        imageView.setOnTouchListener(this);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is returned, which tells the view whether this listener consumed
        // the event.
        return gestureDetector.onTouchEvent(event);
    }

    /** Reports a tap that falls on the displayed photo; a tap beside it or with no photo is not. */
    private boolean onTap(float x, float y) {
        RectF rect = getDisplayRect();
        // A tap on padding or on empty space around a scaled photo returns false and is not
        // reported.
        if (photoTapListener == null || rect == null || !rect.contains(x, y)) {
            return false;
        }
        // Example: a photo drawn at left 0 and top 100, 1080 by 720 pixels in size; a tap at (540,
        // 460) gives x = 540 / 1080 = 0.5 and y = 360 / 720 = 0.5.
        photoTapListener.onPhotoTap(imageView, (x - rect.left) / rect.width(),
                (y - rect.top) / rect.height());
        return true;
    }

    /** Where the photo is drawn, in the view's coordinates; null when there is none. */
    private RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The image matrix holds the scale and translation the ImageView applies for its scale
        // type, so mapping the intrinsic bounds gives the drawn size and position inside the
        // content area.
        imageView.getImageMatrix().mapRect(rect);
        // The matrix places the image inside the padding, so adding the padding moves the
        // rectangle into view coordinates, matching the touch event's x and y.
        rect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        return rect;
    }
}
