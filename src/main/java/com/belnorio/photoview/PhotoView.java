/*
 * An ImageView that builds a PhotoViewAttacher when it is constructed; the attacher installs
 * itself as the view's touch listener, and setOnPhotoTapListener only passes the listener on to
 * it.
 */
package com.belnorio.photoview;

import android.content.Context;
import android.widget.ImageView;

/**
 * An {@link ImageView} for the photo pagers that reports taps on its photo.
 */
public class PhotoView extends ImageView {

    private final PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        super(context);
        attacher = new PhotoViewAttacher(this);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }
}
