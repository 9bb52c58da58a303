/*
 * Lists the phone's album folders, scanned by AlbumManager on a background task, and returns the
 * user's choice to the caller. A tap on a folder with a non-empty path answers RESULT_OK with func
 * "update" and its dirPath. The cancel button and the back key both answer RESULT_OK with func
 * "cancel", so the caller tells the two apart by func, not by result code.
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
import android.widget.ListView;
import android.widget.TextView;

import com.belnorio.R;
import com.belnorio.album.AlbumManager.AlbumDir;
import com.belnorio.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone album dirs activity.
 */
public class ImgDirsActivity extends BaseActivity {

    private TextView titleView, cancelButton;
    private ListView dirListView;

    private AlbumDirAdapter dirAdapter;
    /**
     * Shared with the adapter, so it is cleared and refilled in place before notifyDataSetChanged.
     */
    private List<AlbumDir> dirs = new ArrayList<AlbumDir>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album_dir);
        initViews();
        setupViews();

        loadDirs();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.center_text);
        cancelButton = (TextView) findViewById(R.id.right_text_btn);
        dirListView = (ListView) findViewById(R.id.album_dirs_lv);
    }

    private void setupViews() {
        // title
        titleView.setText("本地相册");
        cancelButton.setText("取消");
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCancel();
            }
        });

        dirAdapter = new AlbumDirAdapter(this, dirs);
        dirListView.setAdapter(dirAdapter);

        dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                AlbumDir dir = dirs.get(position);

                // A folder with no path is ignored and the screen stays open.
                if(TextUtils.isEmpty(dir.path)) return;

                // return result
                Intent intent = new Intent();
                // AlbumActivity reads "update" with dirPath under REQUEST_CODE_ALBUM and reloads
                // that folder.
                intent.putExtra("func", "update");
                intent.putExtra("dirPath", dir.path);
                setResult(Activity.RESULT_OK, intent);

                ImgDirsActivity.this.finish();
                // The slide transition is set right after finish so that it applies to this
                // screen's exit.
                ImgDirsActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

            }

        });
    }

    private void loadDirs() {
        new AsyncTask<String, Integer, List<AlbumDir>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<AlbumDir> doInBackground(String... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(List<AlbumDir> result) {
                showDirs(result);
            }

            protected List<AlbumDir> loadInBackground(String... params) {
                // The scan may return null; showDirs treats that as an empty list.
                return AlbumManager.getInstance(ImgDirsActivity.this).scanAlbums();
            }

            protected void showDirs(List<AlbumDir> photoDirs) {
                // Results that arrive after the screen began finishing are dropped.
                if (!isFinishing()) {
                    dirs.clear();
                    if(null != photoDirs) {
                        dirs.addAll(photoDirs);
                    }
                    dirAdapter.notifyDataSetChanged();
                }
            }

        }.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it sends the same cancel answer as the button, instead of the
        // default RESULT_CANCELED with no data.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithCancel();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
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

    /**
     * Sends the cancel answer with RESULT_OK so that the caller's result handler sees it.
     */
    private void finishWithCancel() {
        // return result
        Intent intent = new Intent();
        intent.putExtra("func", "cancel");
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

}
