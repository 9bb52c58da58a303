// Stand-in for the Qupai SDK: the record page. With no camera behind it, it records one blank
// frame as a motion-JPEG clip, keeps that frame as the thumbnail, and answers at once.
package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordActivity extends Activity {

    /** Result extra: absolute path of the recorded clip (String). */
    public static final String RESULT_PATH = "qupai.result.path";
    /** Result extra: absolute paths of the clip's thumbnails (String[]). */
    public static final String RESULT_THUMBNAILS = "qupai.result.thumbnails";

    /** Width and height of a recorded frame, in pixels. */
    private static final int FRAME_SIZE = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each recording gets its own folder in the app's cache, named by the time it was made.
        File dir = new File(getCacheDir(), "qupai/" + System.currentTimeMillis());
        dir.mkdirs();
        File clip = new File(dir, "video.mjpeg");
        File thumbnail = new File(dir, "thumbnail.jpg");
        try {
            byte[] frame = recordFrame();
            write(clip, frame);
            write(thumbnail, frame);
            Intent data = new Intent();
            data.putExtra(RESULT_PATH, clip.getAbsolutePath());
            data.putExtra(RESULT_THUMBNAILS, new String[]{thumbnail.getAbsolutePath()});
            setResult(RESULT_OK, data);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The frame a camera without a picture gives: black, JPEG encoded. */
    private byte[] recordFrame() {
        Bitmap bitmap = Bitmap.createBitmap(FRAME_SIZE, FRAME_SIZE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
