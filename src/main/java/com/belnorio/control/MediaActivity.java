/*
 * Opens one of three capture or pick flows chosen by the MediaType extra (camera photo, video
 * recording through QupaiManager, or AlbumActivity), uploads the files that come back, and reports
 * the uploaded location as a JSON object to a Cordova CallbackContext before closing. The result
 * of each launched screen arrives in onActivityResult, which sends it to a per-type handler; each
 * handler uploads behind a progress dialog and finishes the activity when the upload answers. The
 * callback is a static field, so setCallbackContext must be called before this activity starts if
 * a result is to be delivered, and onDestroy clears it. The photo file created in startCamera is
 * shared by the result handlers, the media scan and onDestroy.
 */
package com.belnorio.control;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.duanqu.qupai.sdk.android.QupaiManager;
import com.belnorio.R;
import com.belnorio.album.AlbumActivity;
import com.belnorio.common.AppConstants;
import com.belnorio.common.BaseActivity;
import com.belnorio.dialog.DialogFactory;
import com.belnorio.util.AppInitializer;
import com.belnorio.util.AppUtils;
import com.belnorio.util.Callbacks;
import com.belnorio.util.ExpiringCache;
import com.belnorio.util.FileUtil;
import com.belnorio.util.Logger;
import com.belnorio.video.AppConfig;
import com.belnorio.video.EditResult;
import com.belnorio.video.VideoConfigTools;
import com.belnorio.video.VideoUploader;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * route each result to its handler.
     */
    public static final int REQUEST_CODE_ALBUM = 10001;
    public static final int REQUEST_CODE_RECORD = 10002;
    public static final int REQUEST_CODE_CAMERA = 10003;

    /**
     * Intent extra keys read in onCreate; EXTRA_MEDIA_TYPE must hold a MediaType passed as a
     * Serializable.
     */
    public static final String EXTRA_MEDIA_TYPE = "media_type";
    public static final String EXTRA_PICTURE_SELECT_COUNT = "picture_select_count";

    public enum MediaType {
        CAMERA_TYPE, // 拍照
        RECORD_VIDEO_TYPE, // 录制视频
        SELECT_PIC_TYPE // 选择图片
    }

    private MediaType mediaType;
    /**
     * Target file handed to the camera; it exists from startCamera onward and is checked by length
     * to tell a taken photo from an empty one.
     */
    private File takePictureFile;
    private int maxPhotoCount;

    /**
     * Static so the caller can hand it over before the activity exists; every instance reads and
     * clears the same field.
     */
    private static CallbackContext pendingCallback;

    public static void setCallbackContext(CallbackContext callbackContext) {
        MediaActivity.pendingCallback = callbackContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        // The media type decides which external screen opens at once; this activity shows only the
        // dialogs of its uploads.
        mediaType = (MediaType) getIntent().getSerializableExtra(EXTRA_MEDIA_TYPE);
        switch (mediaType) {
            case CAMERA_TYPE:
                startCamera();
                break;
            case RECORD_VIDEO_TYPE:
                // 鉴权失败，重新鉴权
                if (TextUtils.isEmpty(AppConfig.authToken)) {
                    // Runs only when no auth token is held, re-initialising the video
                    // configuration before the recorder is opened.
                    VideoConfigTools configTools = new VideoConfigTools(this);
                    configTools.init();
                    Logger.info("lln", "鉴权失败，重新鉴权！");
                }
                startRecord();
                break;
            case SELECT_PIC_TYPE:
                // Falls back to 5 when the caller gave no count; the value reaches AlbumActivity
                // as the "photoRemain" extra.
                maxPhotoCount = getIntent().getIntExtra(EXTRA_PICTURE_SELECT_COUNT, 5);
                startAlbum();
                break;
            default:
                break;
        }
    }

    private void startRecord() {
        QupaiManager.getQupaiService(this).showRecordPage(this, REQUEST_CODE_RECORD, false);
    }

    private void startAlbum() {
        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putExtra("photoRemain", maxPhotoCount);
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    private void startCamera() {
        try {
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The photo goes to the public DCIM directory, which is created first if absent.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The file is named after the current time in milliseconds, for example
            // 1500000000000.jpg, so consecutive shots get distinct names.
            takePictureFile = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpg");
            Uri output = Uri.fromFile(takePictureFile);
            Logger.info("lln", "output path: " + takePictureFile.getAbsolutePath());
            // With EXTRA_OUTPUT set, the camera writes the photo to this file; most cameras return
            // no data intent, so the camera result is handled with or without one.
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            startActivityForResult(imageCaptureIntent, REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            // Any failure while preparing or launching the camera closes the screen without
            // sending a result.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the handler, not this method, finishes the activity once its upload reports
        // back; only a success with no data for a non-camera request closes here.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                switch (requestCode) {
                    case REQUEST_CODE_ALBUM:
                        handleAlbumResult(data);
                        break;
                    case REQUEST_CODE_RECORD:
                        handleVideoResult(data);
                        break;
                    case REQUEST_CODE_CAMERA:
                        handleCameraResult();
                        break;
                    default:
                        break;
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) { //拍照返回时，传过来的data为null
                handleCameraResult();
            } else {
                finish();
            }
        } else {
            // On cancel or failure the camera may have left the target file in place, so it is
            // removed before closing.
            if (requestCode == REQUEST_CODE_CAMERA) {
                if (takePictureFile != null && takePictureFile.exists()) {
                    Logger.info("lln", "takePictureFile.delete()");
                    takePictureFile.delete();
                }
            }
            finish();
        }
        Logger.info("lln","data: "+data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleCameraResult() {
        // A non-empty file is the only proof that the camera wrote the photo, since the camera
        // result carries no path.
        if (takePictureFile != null && takePictureFile.length() > 0) {
            String camera_output_path = takePictureFile.getAbsolutePath();
            Logger.info("lln", "camera_output_path:" + camera_output_path);
            if (!TextUtils.isEmpty(camera_output_path)) {
                uploadPhotos(new String[]{camera_output_path});
                scanMediaFile(); //刷新系统相册
            }
        } else {
            Logger.info("lln", "handleCameraPic  fail");
            AppUtils.showToast("拍照失败，请重试！");
            finish();
        }
    }

    private void handleAlbumResult(Intent data) {
        // The extra holds a key into ExpiringCache, not the paths; an expired or missing entry
        // yields null, nothing is uploaded and the screen closes.
        String push_path_name = data.getStringExtra("albumphotos");
        // The cast assumes the cached value is a list of file path strings.
        List<String> push_path = (List<String>) ExpiringCache.get(push_path_name);
        if (push_path != null && push_path.size() > 0) {
            Logger.info("lln", "pic path :" + push_path);
            uploadPhotos(push_path.toArray(new String[push_path.size()]));
        } else {
            finish();
        }
    }

    private void handleVideoResult(Intent data) {
        // The non-cancelable dialog stays up until onResult dismisses it and finishes the
        // activity.
        final Dialog dialog = createDialog("正在上传视频，请稍后···");
        dialog.show();

        EditResult result = new EditResult(data);
        final String videoPath = result.getPath();
        // Only the first thumbnail is used as the cover sent with the video.
        String thumb = result.getThumbnails()[0];
        VideoUploader uploader = new VideoUploader(videoPath, thumb, this);
        uploader.setListener(new VideoUploader.UploadListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onResult(String url) {
                // A non-empty URL counts as success: it is sent as {"url": url} and the recording
                // directory is then removed; either way the screen closes.
                if (!TextUtils.isEmpty(url)) {
                    sendCallbackResult("url", url);
                    deleteVideoFile(videoPath);
                } else {
                    AppUtils.showToast("视频上传失败，请重试！");
                }

                dialog.dismiss();
                finish();
            }
        });
        uploader.upload();
    }

    /**
     * Builds a non-cancelable progress dialog with the given message, used while an upload runs.
     */
    private Dialog createDialog(String content) {
        return new DialogFactory.DialogBuilder(this)
                .setTitle("提示")
                .setCancelable(false)
                .setMessage(content)
                .setType(DialogFactory.TYPE_PROGRESS)
                .show();
    }

    /**
     * 上传照片
     *
     * @param pushPathArr
     */
    private void uploadPhotos(String[] pushPathArr) {
        // The uploader returns paths through the callback; each path becomes a URL and the whole
        // set is sent as {"localIds": [...]}.
        final Dialog dialog = createDialog("正在上传图片，请稍后···");
        dialog.show();

        AppInitializer.uploadImages(pushPathArr, new Callbacks.ArrayCallback() {
            @Override
            public void onStringArrayReceived(String[] arrStr) {
                Logger.info("lln", "empress path :" + Arrays.toString(arrStr));
                if (arrStr != null && arrStr.length > 0) {
                    int length = arrStr.length;
                    JSONArray localIdsArr = new JSONArray();
                    for (int i = 0; i < length; i++) {
                        String url = arrStr[i];
                        String host = AppConstants.PathConstants.BASE_DIR.replace("https:", "http:");
                        url = host + "wddlocalresource:/" + url;
                        localIdsArr.put(url);
                    }
                    sendCallbackResult("localIds", localIdsArr);
                } else {
                    AppUtils.showToast("图片上传失败，请重试！");
                }

                dialog.dismiss();
                finish();
            }
        });
    }

    private void sendCallbackResult(String type, Object value) {
        // Without a stored callback the result is dropped silently; a JSON error is shown as a
        // toast instead of a result.
        if (pendingCallback != null) {
            try {
                JSONObject json = new JSONObject();
                json.put(type, value);
                pendingCallback.success(json);
                Logger.info("lln", "callbackContext.success ");
            } catch (JSONException e) {
                AppUtils.showToast("上传失败，请重试！");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared so the static field does not keep this screen's callback after it closes.
        pendingCallback = null;
        // Only a zero-length file is deleted here, so a photo the camera did write is kept.
        if (takePictureFile != null && takePictureFile.exists() && takePictureFile.length() <= 0) {
            Logger.info("lln", " onDestroy takePictureFile.delete()");
            takePictureFile.delete();
        }
        Logger.info("lln", "MediaActivity onDestroy");
        super.onDestroy();
    }

    private void scanMediaFile() {
        // Broadcasts the photo's file URI to the media scanner so the new picture shows up in the
        // system gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(takePictureFile);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private void deleteVideoFile(String videoPath) {
        // The path is cut at the first "mounted" and that directory is deleted, for example
        // /a/b/mounted/v.mp4 removes /a/b/mounted; a path without "mounted" deletes nothing.
        int index = videoPath.indexOf("mounted");
        if (index != -1) {
            final String dir = videoPath.substring(0, index);
            Logger.info("lln", "deleteVideo  dir " + dir);
            // Recursive deletion runs on its own thread so the UI thread is not blocked by file
            // I/O.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtil.deleteRecursively(new File(dir + "mounted"));
                }
            }).start();
        }
    }
}
