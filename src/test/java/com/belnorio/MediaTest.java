/*
 * Tests the page's AppClient media actions (taking a photo, recording a video, previewing images)
 * from the JavaScript call, through the screens they start, to the answer the page receives.
 * MediaPage calls an action on the local index page and captures the Intent it starts; the test
 * builds that screen, feeds it camera or recorder results, and reads the answer. MediaProvider is
 * registered under MediaStore's authority before each test, so the photo files the app saves or
 * scans resolve to readable content URIs. Helpers write JPEGs and send taps.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorio.album.AlbumManager;
import com.belnorio.album.CommentPhotoPreviewActivity;
import com.belnorio.control.CreateWebViewActivity;
import com.belnorio.control.MediaActivity;
import com.belnorio.photoview.PhotoView;
import com.belnorio.util.ExpiringCache;
import com.belnorio.video.AppConfig;
import com.duanqu.qupai.sdk.android.RecordActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    /** The app's local index page: calls AppClient's media actions and waits for their answers. */
    static class MediaPage {
        /**
         * Visible to tests so they can use it as the context of their own Intents.
         */
        final CreateWebViewActivity activity;
        private final Page page;
        /**
         * Call id of the last action; answer and answered read only this one, so each call
         * replaces the one before.
         */
        private String id;

        private MediaPage(CreateWebViewActivity activity) {
            this.activity = activity;
            page = new Page(activity.findViewById(100), "file:///android_asset/www/index.html");
        }

        static MediaPage open() {
            return new MediaPage(Robolectric.buildActivity(CreateWebViewActivity.class, new Intent()
                    .putExtra(CreateWebViewActivity.EXTRA_URL, "file:///android_asset/www/index.html"))
                    .setup().get());
        }

        /** Runs the action and returns the screen it starts. */
        Intent call(String action, String arg) throws Exception {
            // The argument goes as a one-element JSON array holding the action's JSON text as a
            // string.
            id = page.exec("AppClient", action, new JSONArray().put(arg).toString());
            // Only the next Intent the page activity started, or null when the action started
            // none.
            return shadowOf(activity).getNextStartedActivity();
        }

        /** Waits for the answer of the last action. */
        JSONObject answer() throws Exception {
            // Strips the leading "OK " and parses the rest; an ERROR answer leaves text that is
            // not JSON, so this throws JSONException.
            return new JSONObject(page.awaitResult(id).substring("OK ".length()));
        }

        boolean answered() throws Exception {
            // Non-null means some answer, OK or ERROR, has arrived for the last call.
            return page.result(id) != null;
        }
    }

    /**
     * MediaStore's images as the device keeps them: files by id, listed newest first; a file is
     * added by insert or by a scan (which the framework asks for a camera's file:// output under
     * the app's target SDK), and opened by its content URI.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Saved paths in insertion order; a file's id is its index plus one, so the first file has
         * id 1.
         */
        private final List<String> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row holds one value, the DATA path, so the caller's projection must be one
            // column; selection, args and order are ignored, and the loop lists the newest file
            // first.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = files.size() - 1; i >= 0; i--) {
                cursor.addRow(new Object[] {files.get(i)});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            files.add(values.getAsString(MediaStore.Images.Media.DATA));
            // The id is the new list size, so the third insert returns id 3, which openFile turns
            // back into index 2.
            return ContentUris.withAppendedId(uri, files.size());
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // An id that was never inserted throws IndexOutOfBoundsException here, not
            // FileNotFoundException.
            File file = new File(files.get((int) ContentUris.parseId(uri) - 1));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Every entry is reported as a JPEG.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // A fresh provider before each test starts with an empty file list, and AlbumManager.init
        // then runs against it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        AlbumManager.init();
    }

    /** Writes a JPEG of the given size. */
    static void writeJpeg(OutputStream out, int width, int height) throws IOException {
        // Closes the given stream after compressing, so callers pass a fresh stream and must not
        // reuse it.
        try (OutputStream stream = out) {
            // A blank bitmap at quality 90; the tests check only its size and type.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    /** A photo on disk, width x 40, added to MediaStore as the newest. */
    static void photo(File dir, String name, int width) throws IOException {
        File file = new File(dir, name);
        // Creates missing parent directories, so name may contain a sub-path.
        file.getParentFile().mkdirs();
        writeJpeg(new FileOutputStream(file), width, 40);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // Goes through the content resolver so MediaProvider records the file; as the last insert
        // it is listed first.
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null until a toast has been shown; otherwise the text of the app's custom toast layout.
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.toast_textview)).getText().toString();
    }

    /** The size of the compressed photo a local id of the answer names. */
    static BitmapFactory.Options compressed(String localId) {
        // Answered local ids are this prefix followed by the absolute path of the compressed file.
        String prefix = "http://app.shop.example/wddlocalresource:/";
        assertTrue(localId, localId.startsWith(prefix));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the header, so width, height and MIME type come back without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localId.substring(prefix.length()), size);
        assertEquals("image/jpeg", size.outMimeType);
        return size;
    }

    @Test
    public void takePhotoAnswersTheCompressedPhotoAndTellsTheScanner() throws Exception {
        MediaPage page = MediaPage.open();
        // TakePhoto starts MediaActivity, which asks the camera for a result and names the output
        // URI in EXTRA_OUTPUT.
        Intent started = page.call("TakePhoto", "{}");
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, started).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = File.createTempFile("taken", ".jpg");
        // A 4000x2000 photo tagged as rotated 90 degrees: the answer must be 1000 wide and 2000
        // tall, so it is turned upright to 2000x4000 and then halved.
        writeJpeg(new FileOutputStream(taken), 4000, 2000);
        ExifInterface exif = new ExifInterface(taken.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // Writes the photo through the output URI as a camera app would, then returns RESULT_OK
        // with an empty data Intent.
        try (OutputStream out = media.getContentResolver().openOutputStream(output)) {
            Files.copy(taken.toPath(), out);
        }
        shadowOf(media).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        JSONArray localIds = page.answer().getJSONArray("localIds");
        assertEquals(1, localIds.length());
        BitmapFactory.Options size = compressed(localIds.getString(0));
        assertEquals(1000, size.outWidth);
        assertEquals(2000, size.outHeight);
        assertTrue(media.isFinishing());
        // The first broadcast asks the media scanner to scan a non-empty copy saved directly in
        // the public DCIM folder.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File shot = new File(scan.getData().getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), shot.getParentFile());
        assertTrue(shot.length() > 0);
    }

    @Test
    public void cameraCancelOrAnEmptyOrBadPhotoAnswersNothing() throws Exception {
        MediaPage page = MediaPage.open();
        // The cancel and empty-result cases must both leave DCIM empty.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, page.call("TakePhoto", "{}")).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(media).getNextStartedActivityForResult();
        shadowOf(media).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(media.isFinishing());
        assertEquals(0, dcim.list().length);

        // RESULT_OK with no photo written shows a retry toast, and the test then destroys the
        // activity.
        ActivityController<MediaActivity> empty = Robolectric.buildActivity(MediaActivity.class, page.call("TakePhoto", "{}")).setup();
        camera = shadowOf(empty.get()).getNextStartedActivityForResult();
        shadowOf(empty.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("拍照失败，请重试！", toast());
        empty.destroy();
        assertEquals(0, dcim.list().length);

        media = Robolectric.buildActivity(MediaActivity.class, page.call("TakePhoto", "{}")).setup().get();
        camera = shadowOf(media).getNextStartedActivityForResult();
        // A file that is not an image: the failure toast appears asynchronously, the activity
        // finishes, and the page gets no answer.
        try (OutputStream out = media.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("not a photo".getBytes());
        }
        shadowOf(media).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Host.idleUntil(() -> "图片上传失败，请重试！".equals(toast()));
        assertTrue(media.isFinishing());
        assertFalse(page.answered());

        // With Robolectric's activity checking on, starting a camera Intent that nothing resolves
        // fails, and MediaActivity must finish instead of waiting.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(Robolectric.buildActivity(MediaActivity.class, page.call("TakePhoto", "{}")).setup().get().isFinishing());
    }

    @Test
    public void recordVideoAuthenticatesAndAnswersTheUploadedClip() throws Exception {
        // With no auth token set, recording must authenticate before the clip is uploaded and its
        // URL answered.
        AppConfig.authToken = null;
        MediaPage page = MediaPage.open();
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, page.call("RecordVideo", "{}")).setup().get();
        record(media);
        // The answered url is a file URI for a non-empty clip; the app dialog must be closed and
        // MediaActivity finishing.
        File clip = new File(Uri.parse(page.answer().getString("url")).getPath());
        assertTrue(clip.getPath(), clip.length() > 0);
        assertFalse(Host.appDialog().isShowing());
        assertTrue(media.isFinishing());
    }

    @Test
    public void aFailedVideoUploadShowsTheToast() throws Exception {
        // A revoked token makes the upload fail: a toast, no dialog left open, and no answer to
        // the page.
        AppConfig.authToken = "revoked";
        MediaPage page = MediaPage.open();
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, page.call("RecordVideo", "{}")).setup().get();
        record(media);
        Host.idleUntil(media::isFinishing);
        assertEquals("视频上传失败，请重试！", toast());
        assertFalse(Host.appDialog().isShowing());
        assertFalse(page.answered());
    }

    /** The record page the Qupai stand-in opens answers MediaActivity. */
    private static void record(MediaActivity media) {
        // Builds the recorder from the Intent MediaActivity asked a result for, and hands its
        // result code and Intent back unchanged.
        ShadowActivity.IntentForResult record = shadowOf(media).getNextStartedActivityForResult();
        RecordActivity recorder = Robolectric.buildActivity(RecordActivity.class, record.intent).setup().get();
        shadowOf(media).receiveResult(record.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
    }

    @Test
    public void previewImagesShowsTheCurrentPhotoAndATapOnItCloses() throws Exception {
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "review" + i + ".jpg");
            writeJpeg(new FileOutputStream(file), 60, 40);
            urls[i] = Uri.fromFile(file).toString();
        }
        MediaPage page = MediaPage.open();
        String json = new JSONObject().put("current", urls[1]).put("urls", new JSONArray(urls))
                .put("desc", "Soft and warm").put("title", "Reviews").toString();
        CommentPhotoPreviewActivity preview = Robolectric.buildActivity(CommentPhotoPreviewActivity.class,
                page.call("PreviewImages", json)).setup().get();
        ViewPager pager = preview.findViewById(R.id.view_pager);
        // The pager opens on the current URL's index 1, and the counter shows that position
        // one-based over the total, 2/3.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", ((TextView) preview.findViewById(R.id.tv_count)).getText().toString());
        assertEquals("Soft and warm", ((TextView) preview.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("Reviews", ((TextView) preview.findViewById(R.id.name)).getText().toString());

        PhotoView shown = null;
        // The pager also lays out neighbouring pages, so the page on screen is the child whose
        // left edge matches the scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                shown = (PhotoView) pager.getChildAt(i);
            }
        }
        PhotoView photo = shown;
        // The photo loads asynchronously; a tap at its centre must close the preview.
        Host.idleUntil(() -> photo.getDrawable() != null);
        tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void previewClosesOnBackOrContainerAndAtOnceWithoutItsData() throws Exception {
        MediaPage page = MediaPage.open();
        // One missing file is enough for the close tests: both the back button and a click on the
        // container finish the screen.
        String json = "{\"urls\":[\"file:///none.jpg\"]}";
        CommentPhotoPreviewActivity preview = Robolectric.buildActivity(CommentPhotoPreviewActivity.class,
                page.call("PreviewImages", json)).setup().get();
        preview.findViewById(R.id.backBtn).performClick();
        assertTrue(preview.isFinishing());
        preview = Robolectric.buildActivity(CommentPhotoPreviewActivity.class, page.call("PreviewImages", json)).setup().get();
        preview.findViewById(R.id.container).performClick();
        assertTrue(preview.isFinishing());

        // The preview reads its data from ExpiringCache under the key in EXTRA_DATA_KEY; with that
        // entry removed, with an empty url list, or with no key at all it finishes at once.
        Intent expired = page.call("PreviewImages", json);
        ExpiringCache.remove(expired.getStringExtra(CommentPhotoPreviewActivity.EXTRA_DATA_KEY));
        assertTrue(Robolectric.buildActivity(CommentPhotoPreviewActivity.class, expired).setup().get().isFinishing());
        Intent empty = page.call("PreviewImages", "{\"urls\":[]}");
        assertTrue(Robolectric.buildActivity(CommentPhotoPreviewActivity.class, empty).setup().get().isFinishing());
        Intent noKey = new Intent(page.activity, CommentPhotoPreviewActivity.class);
        assertTrue(Robolectric.buildActivity(CommentPhotoPreviewActivity.class, noKey).setup().get().isFinishing());
    }

    @Test
    public void photoViewReportsWhereOnThePhotoATapFalls() {
        PhotoView view = new PhotoView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 200, 200); // the photo is drawn at (0, 50) - (200, 150)
        List<Float> taps = new ArrayList<>();
        view.setOnPhotoTapListener((v, x, y) -> {
            taps.add(x);
            taps.add(y);
        });
        // (50, 75) lies 50 of 200 across and 25 of 100 down the drawn photo, giving (0.25, 0.25);
        // (50, 10) falls above the photo, so the listener gets only one tap.
        tap(view, 50, 75);
        tap(view, 50, 10);
        assertEquals(Arrays.asList(0.25f, 0.25f), taps);
    }

    static void tap(View view, float x, float y) {
        // A down and an up at one point 10 ms apart make a single tap; no move event is sent.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
