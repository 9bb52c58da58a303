// Stand-in for the Qupai SDK: the record service, which opens the record page (RecordActivity)
// and lets it answer the caller's onActivityResult.
package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class QupaiService {

    private final Context context;

    QupaiService(Context context) {
        this.context = context;
    }

    /**
     * Opens the record page for a result under requestCode: RESULT_OK with
     * RecordActivity.RESULT_PATH and RecordActivity.RESULT_THUMBNAILS.
     *
     * @param showGuide the stand-in page has no guide to show, so it records the same way for
     *                  either value
     */
    public void showRecordPage(Activity activity, int requestCode, boolean showGuide) {
        activity.startActivityForResult(new Intent(context, RecordActivity.class), requestCode);
    }
}
