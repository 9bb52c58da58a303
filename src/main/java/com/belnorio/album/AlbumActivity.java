/*
 * Shows a grid of photos from one album folder and lets the user pick up to maxPhotos minus
 * existingCount of them. Photos load on a background AsyncTask through AlbumManager, and an empty
 * dirPath means scan all albums and take the default folder. Tapping a check icon toggles a path
 * in selectedPaths, which is shared with SelectImageAdapter. Tapping a cell opens
 * PhotoBrowseActivity, and the left title button opens ImgDirsActivity; both answer through
 * onActivityResult. The chosen list is put in ExpiringCache under a new sequence key, and only
 * that key goes back to the caller as "albumphotos".
 */
package com.belnorio.album;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorio.R;
import com.belnorio.album.AlbumManager.AlbumDir;
import com.belnorio.common.App;
import com.belnorio.common.BaseActivity;
import com.belnorio.util.AppUtils;
import com.belnorio.util.ExpiringCache;
import com.belnorio.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Show phone album photos and let user to choose some of them.
 */
public class AlbumActivity extends BaseActivity {

    /**
     * Extra read into maxPhotos, the overall photo cap; when it is absent the cap is 5.
     */
    public static final String EXTRA_PHOTO_REMAIN = "photoRemain";
    /**
     * Extra read into existingCount; free slots are maxPhotos minus this, so a cap of 5 with 2
     * existing leaves 3.
     */
    public static final String EXTRA_PHOTO_COUNT = "photoCount";
    /**
     * Extra holding a String.format template whose %1$s receives the free-slot count; a built-in
     * message is used when it is absent.
     */
    public static final String EXTRA_TOAST = "toast";

    /**
     * Paths in the current folder. The adapter holds this same list object, so it is cleared and
     * refilled in place, never replaced.
     */
    private ArrayList<String> photoPaths = new ArrayList<String>();
    /**
     * Chosen paths in the order they were picked, also held by the adapter to draw check marks;
     * isSelected keeps out duplicates.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    private SelectImageAdapter adapter;
    private TextView centerText, rightTextButton, leftTextButton;
    private Button okButton;
    /**
     * A null or empty dirPath makes loadPhotos scan and use the default folder; after a load it
     * holds that folder's real path.
     */
    private String dirPath = null, dirName = null,sendButtonName;
    private GridView gridView;
    private int maxPhotos = 0,existingCount=0;
    private String toastTemplate;
    /**
     * Only passed through to PhotoBrowseActivity.
     */
    private int fromId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_choose);
        dirPath = getIntent().getStringExtra("dirPath");


        maxPhotos =  getIntent().getIntExtra(EXTRA_PHOTO_REMAIN, 5);
        existingCount = getIntent().getIntExtra(EXTRA_PHOTO_COUNT, 0);
        sendButtonName=getIntent().getStringExtra("RequestSetSendBtnName");
        toastTemplate = getIntent().getStringExtra(EXTRA_TOAST);
        if(toastTemplate==null){
            toastTemplate="最多只能上传%1$s张图片";
        }
        fromId = getIntent().getIntExtra("from_id", 0);
        // initViews must run first, because initListeners dereferences the views it looks up.
        initViews();
        initListeners();

        // Runs last: it calls updateOkButton and, once loading ends, notifies the adapter that
        // initListeners created.
        refreshAlbum();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other result codes are ignored here but are still passed to super below.
        if (resultCode == Activity.RESULT_OK) {
            // REQUEST_CODE_ALBUM is the picker request from openDirPicker. Its back key also
            // answers "cancel", which closes this screen too.
            if(requestCode == AlbumHelper.REQUEST_CODE_ALBUM) { // album dir change
                if (data != null) {
                    if ("cancel".equals(data.getStringExtra("func"))) {
                        // finish this activity
                        this.finish();
                    } else if ("update".equals(data.getStringExtra("func"))) {
                        dirPath = data.getStringExtra("dirPath");
                        refreshAlbum();
                    }
                }
            } else if(requestCode == AlbumHelper.REQUEST_CODE_PREVIEW) { // photo browse
                if (data != null) {
                    // The browser sends back an ExpiringCache key, not the list itself; the lookup
                    // can yield null.
                    String key = data.getStringExtra("selected_img_data");
                    List<String> result = (List<String>) ExpiringCache.get(key, true);
                    // The selection is cleared before either branch, so an "update" answer with a
                    // null list leaves nothing selected.
                    selectedPaths.clear();

                    // The browser's ok button answers with AlbumHelper.EMPTY as its func.
                    if (AlbumHelper.EMPTY.equals(data.getStringExtra("func"))) {
                        finishWithPhotos(result);
                    } else if ("update".equals(data.getStringExtra("func"))) {
                        if (null != result) {
                            selectedPaths.addAll(result);
                        }
                        adapter.notifyDataSetChanged();
                        // -1 means no position was sent; any failure while scrolling is swallowed
                        // so that the count below still updates.
                        int position = data.getIntExtra("img_position", -1);
                        if (position != -1) {
                            try {
                                gridView.smoothScrollToPosition(position);
                            } catch (Exception ex) {

                            }
                        }
                        updateOkButton(selectedPaths.size());
                    }
                }

            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    private void initViews() {
        centerText = (TextView) findViewById(R.id.center_text);
        rightTextButton = (TextView) findViewById(R.id.right_text_btn);
        leftTextButton = (TextView) findViewById(R.id.left_text_btn);
        gridView = (GridView) findViewById(R.id.myGrid);
        okButton = (Button) findViewById(R.id.ok_button);
        if(okButton!=null)
        {
            if(!TextUtils.isEmpty(sendButtonName))
            {
                okButton.setText(sendButtonName);
            }

        }


    }

    private void refreshAlbum() {
        // dirName is the text after the last slash: "/sdcard/DCIM/Camera" gives "Camera", and a
        // path with no slash gives the whole string, since -1 + 1 is 0.
        if (!TextUtils.isEmpty(dirPath)) {
            try {
                dirName = dirPath.substring(dirPath.lastIndexOf("/") + 1, dirPath.length());
            } catch (Exception e) {
                Logger.debug("wm", e.getMessage());
            }
        }
        // Both lists and the count are reset at once, so picks from the old folder never carry
        // into the new one; loadPhotos refills photoPaths later.
        photoPaths.clear();
        selectedPaths.clear();
        updateOkButton(0);
        loadPhotos(dirPath);
    }

    private void initListeners() {

        // title
        centerText.setText("");
        rightTextButton.setText("取消");
        rightTextButton.setVisibility(View.VISIBLE);
        leftTextButton.setText("选择相册");
        leftTextButton.setVisibility(View.VISIBLE);

        leftTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDirPicker();
            }
        });
        rightTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        // The adapter receives the two lists by reference, so later changes to them appear after
        // notifyDataSetChanged.
        adapter = new SelectImageAdapter(this, photoPaths, selectedPaths);
        gridView.setAdapter(adapter);
        adapter.setOnItemCheckListener(new SelectImageAdapter.OnItemCheckListener() {
            @Override
            public void onItemCheck(ImageView iconCheckImg, int position, final String path) {
                // The icon's own check state decides the direction of the toggle; it is unchecked
                // only when deselect actually removed the path.
                if (AlbumHelper.isChecked(iconCheckImg)) {
                    if (deselect(path)) {
                        AlbumHelper.setCheckState(iconCheckImg, "false");
                    }
                } else {
                    // With maxPhotos 5 and existingCount 2, a fourth pick is refused and the toast
                    // shows 3. If existingCount reaches maxPhotos, every new pick is refused.
                    if (selectedPaths.size() >= maxPhotos - existingCount) {

                        AppUtils.showToast(String.format(toastTemplate,"" + (maxPhotos - existingCount)));
                    } else {
                        // Guards against adding a path twice when the icon state and the list
                        // disagree.
                        if (!isSelected(path)) {
                            selectedPaths.add(path);
                            updateOkButton(selectedPaths.size());
                            AlbumHelper.setCheckState(iconCheckImg, "true");
                        }
                    }
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Passes the same limits and current selection so the browser enforces the same
                // cap. Its answer comes back under REQUEST_CODE_PREVIEW.
                PhotoBrowseActivity.startPhotoBrowse(AlbumActivity.this, AlbumHelper.REQUEST_CODE_PREVIEW, false,
                        selectedPaths, dirPath, position, maxPhotos, existingCount,sendButtonName, fromId);
            }

        });
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty selection shows a toast instead of returning an empty result.
                if (selectedPaths.size() > 0) {
                    finishWithPhotos(selectedPaths);
                } else {
                    AppUtils.showToast("请先选择图片！");
                }
            }
        });
    }

    /**
     * Returns true only when a non-empty path was present and removed, and refreshes the count in
     * that case.
     */
    private boolean deselect(String path) {
        boolean removed = false;
        if (!TextUtils.isEmpty(path)) {
            if (selectedPaths.contains(path)) {
                removeItem(selectedPaths, path);
                removed = true;
                updateOkButton(selectedPaths.size());
            }
        }
        return removed;
    }

    /**
     * The label shows the selected count against maxPhotos, not against the free slots, so with 2
     * existing and 1 chosen it reads 1/5.
     */
    private void updateOkButton(int count) {
        okButton.setText("确认(" + count + "/"+ maxPhotos +")");
    }

    /**
     * Linear scan with equals; returns false for a null path because String.equals(null) is false.
     */
    private boolean isSelected(String path) {
        boolean isSelected = false;
        for(int i=0; i<selectedPaths.size(); i++) {
            if (selectedPaths.get(i).equals(path)) {
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }

    /**
     * Removes only the first matching entry and does nothing when no entry matches.
     */
    private void removeItem(ArrayList<String> arrays, String removePath){
        int index = -1;
        for(int i=0; i<arrays.size(); i++) {
            if (arrays.get(i).equals(removePath)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            arrays.remove(index);
        }
    }

    private void loadPhotos(final String dir) {
        new AsyncTask<String, Integer, AlbumDir>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected AlbumDir doInBackground(String... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(AlbumDir result) {
                showResult(result);
            }

            protected AlbumDir loadInBackground(String... params) {
                AlbumDir photos = null;
                // AlbumManager.init runs on the background thread before each lookup.
                AlbumManager.init();
                // params[0] is the dir passed to execute: empty or null scans every album and
                // takes the default folder, otherwise only that folder is fetched.
                if (TextUtils.isEmpty(params[0])) {
                    AlbumManager.getInstance(App.appContext).scanAlbums();
                    photos = AlbumManager.getInstance(App.appContext).getDefaultDir();
                } else {
                    photos = AlbumManager.getInstance(App.appContext).getDir(params[0]);
                }
                return photos;
            }

            protected void showResult(AlbumDir photos) {
                // A result that arrives after the screen began finishing is dropped, so views of a
                // closing activity are not touched.
                if (!isFinishing()) {
                    if (photos != null) {
                        photoPaths.clear();
                        photoPaths.addAll(photos.imagePaths);
                        // The folder's own name and path replace the current ones, so after a
                        // default load dirPath holds the real folder that the browser later
                        // receives.
                        dirName = photos.name;
                        dirPath = photos.path;
                    } else {
                        // No folder found: the grid empties and dirPath resets, so the next
                        // refresh scans again.
                        photoPaths.clear();
                        dirPath = null;
                        dirName = null;
                        AppUtils.showToast("您的相机里似乎没有可以上传的照片哦！");
                    }
                    updateTitle();
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute(dir);
    }

    private void updateTitle() {
        // A null dirName shows a fixed default title.
        centerText.setText(dirName==null?"默认相册":dirName);
    }

    private void openDirPicker() {
        Intent intent = new Intent(this, ImgDirsActivity.class);
        // The picker answers under REQUEST_CODE_ALBUM with func "update" or "cancel".
        startActivityForResult(intent, AlbumHelper.REQUEST_CODE_ALBUM);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void finishWithPhotos(List<String> result) {
        // return result
        Intent intent = new Intent();
        // The list is stored in ExpiringCache and only the key travels in the Intent, so the
        // caller must read the list from the cache using that key.
        String key = "" + AppUtils.nextSequence();
        ExpiringCache.put(key, result);
        intent.putExtra("albumphotos", key);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }
}
