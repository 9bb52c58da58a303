/*
 * Robolectric tests of the photo-choosing flow. A page calls ChooseImage, MediaActivity starts
 * AlbumActivity for a result, and the test checks grid cells. The album's result then goes back to
 * MediaActivity, which answers the page with localIds of compressed copies. Each step builds the
 * next activity from the intent the previous one started, and feeds the finished activity's result
 * code and intent back by hand. The number passed to MediaTest.photo reappears as the compressed
 * image's outWidth, which is how answers are told apart.
 */
package com.belnorio;

import static com.belnorio.MediaTest.compressed;
import static com.belnorio.MediaTest.photo;
import static com.belnorio.MediaTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnorio.album.AlbumActivity;
import com.belnorio.album.AlbumManager;
import com.belnorio.album.ImgDirsActivity;
import com.belnorio.album.PhotoBrowseActivity;
import com.belnorio.control.MediaActivity;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    /**
     * The folder names Camera and Shop are the titles the album shows for these directories.
     */
    private final File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");
    private final File shop = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Shop");
    private MediaTest.MediaPage page;
    private MediaActivity media;
    private ShadowActivity.IntentForResult albumRequest;
    private AlbumActivity album;

    @Before
    public void setUp() {
        // MediaStore queries made by the app resolve to MediaTest.MediaProvider, so the album
        // reads the photos the test creates.
        Robolectric.setupContentProvider(MediaTest.MediaProvider.class, MediaStore.AUTHORITY);
        // AlbumManager.init runs before every test, so each test starts from a freshly initialised
        // AlbumManager.
        AlbumManager.init();
        page = MediaTest.MediaPage.open();
    }

    /** Runs ChooseImage with the page's count and opens the album MediaActivity asks for. */
    private void choose(int count) throws Exception {
        // The count goes into the action's JSON argument: choose(2) sends {"count":2}, which
        // becomes the limit shown as 确认(n/2).
        media = Robolectric.buildActivity(MediaActivity.class,
                page.call("ChooseImage", "{\"count\":" + count + "}")).setup().get();
        // This consumes the request, so albumDone later answers exactly this one.
        albumRequest = shadowOf(media).getNextStartedActivityForResult();
        album = Robolectric.buildActivity(AlbumActivity.class, albumRequest.intent).setup().get();
        // The album fills its title after setup returns, so the test waits for a non-empty title
        // before touching the grid.
        Host.idleUntil(() -> text(album, R.id.center_text).length() > 0);
    }

    /** MediaActivity gets the album's result. */
    private void albumDone() {
        shadowOf(media).receiveResult(albumRequest.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
    }

    /** Starts the screen the activity asked for and hands its result back when it finishes. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // peek leaves the request queued, so answer can consume the same request after the opened
        // screen finishes; open must therefore run before answer.
        return Robolectric.buildActivity(cls, shadowOf(from).peekNextStartedActivityForResult().intent).setup().get();
    }

    private static void answer(Activity from, Activity opened) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(request.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The grid's item at position, laid out. */
    private View cell(int position) {
        AbsListView grid = album.findViewById(R.id.myGrid);
        // Grid children exist only after layout, so this waits until the position is covered; for
        // example, cell(1) needs two children.
        Host.idleUntil(() -> grid.getChildCount() > position);
        return grid.getChildAt(position);
    }

    @Test
    public void chooseImageAnswersTheCheckedPhotosOfTheNewestFolder() throws Exception {
        photo(shop, "old.jpg", 30);
        photo(camera, "a.jpg", 50);
        photo(camera, "b.jpg", 60);
        // Camera's photos were created last, so its folder is the one the album opens with.
        choose(2);
        assertEquals("Camera", text(album, R.id.center_text));
        // Cells run newest first: cell 0 is b.jpg (width 60) and cell 1 is a.jpg (width 50).
        cell(0).findViewById(R.id.checkbox).performClick();
        cell(1).findViewById(R.id.checkbox).performClick();
        assertEquals("确认(2/2)", text(album, R.id.ok_button));
        album.findViewById(R.id.ok_button).performClick();
        albumDone();

        JSONArray localIds = page.answer().getJSONArray("localIds");
        assertEquals(2, localIds.length());
        // The answer lists b.jpg (60) first and a.jpg (50) second, matching the cells checked.
        assertEquals(60, compressed(localIds.getString(0)).outWidth);
        assertEquals(50, compressed(localIds.getString(1)).outWidth);
        assertTrue(media.isFinishing());
    }

    @Test
    public void theAlbumSaysWhenItHasNoPhotosNothingIsCheckedOrTheLimitIsReached() throws Exception {
        choose(1);
        // With no photos, the album warns by toast and falls back to the title 默认相册.
        assertEquals("您的相机里似乎没有可以上传的照片哦！", toast());
        assertEquals("默认相册", text(album, R.id.center_text));

        photo(camera, "a.jpg", 50);
        photo(camera, "b.jpg", 60);
        choose(1);
        album.findViewById(R.id.ok_button).performClick();
        assertEquals("请先选择图片！", toast());
        cell(0).findViewById(R.id.checkbox).performClick();
        // With a limit of 1, the second check is refused with a toast, and the button still reads
        // 确认(1/1).
        cell(1).findViewById(R.id.checkbox).performClick();
        assertEquals("最多只能上传1张图片", toast());
        assertEquals("确认(1/1)", text(album, R.id.ok_button));

        // A RESULT_OK whose albumphotos extra is not a selection the album produced still makes
        // MediaActivity finish.
        shadowOf(media).receiveResult(albumRequest.intent, Activity.RESULT_OK, new Intent().putExtra("albumphotos", "expired"));
        assertTrue(media.isFinishing());
    }

    @Test
    public void theFolderListSwitchesTheAlbumAndItsBackOrCancelClosesBoth() throws Exception {
        photo(shop, "old.jpg", 30);
        photo(camera, "a.jpg", 50);
        choose(2);
        album.findViewById(R.id.left_text_btn).performClick();
        ImgDirsActivity dirs = open(album, ImgDirsActivity.class);
        ListView list = dirs.findViewById(R.id.album_dirs_lv);
        // Waits for both folder rows and for row 1's cover icon, which loads after the list is
        // shown.
        Host.idleUntil(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(1).findViewById(R.id.dirIcon)).getDrawable() != null);
        View row = list.getChildAt(1);
        assertEquals("Shop", ((TextView) row.findViewById(R.id.dirName)).getText().toString());
        assertEquals("(1)", ((TextView) row.findViewById(R.id.count)).getText().toString());
        // Picking Shop and handing the folder list's result back switches the album to Shop's
        // single photo.
        list.performItemClick(row, 1, 0);
        answer(album, dirs);
        Host.idleUntil(() -> "Shop".equals(text(album, R.id.center_text)));
        assertEquals(1, ((AbsListView) album.findViewById(R.id.myGrid)).getAdapter().getCount());

        album.findViewById(R.id.left_text_btn).performClick();
        dirs = open(album, ImgDirsActivity.class);
        // Back in the folder list closes the album too, and MediaActivity then finishes without
        // answering the page.
        dirs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(album, dirs);
        assertTrue(album.isFinishing());
        albumDone();
        assertTrue(media.isFinishing());
        assertFalse(page.answered());

        choose(2);
        album.findViewById(R.id.left_text_btn).performClick();
        dirs = open(album, ImgDirsActivity.class);
        // The folder list's cancel button closes the album the same way.
        dirs.findViewById(R.id.right_text_btn).performClick();
        answer(album, dirs);
        assertTrue(album.isFinishing());
    }

    @Test
    public void aTappedPhotoOpensInTheBrowserWhoseBackAndOkReturnTheSelection() throws Exception {
        photo(camera, "a.jpg", 50);
        photo(camera, "b.jpg", 60);
        choose(1);
        AbsListView grid = album.findViewById(R.id.myGrid);
        // Tapping a cell opens PhotoBrowseActivity on that cell's page, here page 1 (a.jpg).
        grid.performItemClick(cell(1), 1, 0);
        PhotoBrowseActivity browse = open(album, PhotoBrowseActivity.class);
        ViewPager pager = browse.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        browse.findViewById(R.id.checkbox).performClick();
        pager.setCurrentItem(0);
        browse.findViewById(R.id.checkbox).performClick();
        // Checking page 0 while page 1 is checked exceeds the limit of 1, and the browser shows
        // its own toast text.
        assertEquals("最多只能上传1", toast());
        browse.findViewById(R.id.backBtn).performClick();
        answer(album, browse);
        // The browser's back hands its selection to the album, whose button then counts the one
        // checked photo.
        assertEquals("确认(1/1)", text(album, R.id.ok_button));

        grid.performItemClick(cell(0), 0, 0);
        browse = open(album, PhotoBrowseActivity.class);
        // The browser's ok returns the same selection; after albumDone, the page gets a.jpg alone,
        // with width 50.
        browse.findViewById(R.id.ok_button).performClick();
        answer(album, browse);
        albumDone();
        JSONArray localIds = page.answer().getJSONArray("localIds");
        assertEquals(1, localIds.length());
        assertEquals(50, compressed(localIds.getString(0)).outWidth);

        grid.performItemClick(cell(0), 0, 0);
        // recreate rebuilds the browser as on a configuration change; it must still page through
        // both photos.
        ActivityController<PhotoBrowseActivity> turned = Robolectric.buildActivity(PhotoBrowseActivity.class,
                shadowOf(album).getNextStartedActivityForResult().intent).setup().recreate();
        assertEquals(2, ((ViewPager) turned.get().findViewById(R.id.view_pager)).getAdapter().getCount());
    }
}
