/*
 * Read-only view over the Intent returned by the Qupai RecordActivity; each getter reads its extra
 * afresh and gives null when the intent lacks it.
 */
package com.belnorio.video;

import android.content.Intent;

import com.duanqu.qupai.sdk.android.RecordActivity;

/**
 * The result intent of the Qupai record page: the recorded clip and its thumbnails.
 */
public class EditResult {

    private final Intent intent;

    public EditResult(Intent intent) {
        this.intent = intent;
    }

    /** Absolute path of the recorded clip. */
    public String getPath() {
        return intent.getStringExtra(RecordActivity.RESULT_PATH);
    }

    /** Absolute paths of the clip's thumbnails. */
    public String[] getThumbnails() {
        return intent.getStringArrayExtra(RecordActivity.RESULT_THUMBNAILS);
    }
}
