package com.belnorio.album;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone album: the images of the MediaStore grouped by folder, newest first. Reads run on a
 * worker thread; a folder read before can be looked up again on the UI thread.
 */
public class AlbumManager {

    /**
     * One folder of images.
     */
    public static class AlbumDir {
        /** Folder path, e.g. "/sdcard/DCIM/Camera". */
        public String path;
        /** Folder name, e.g. "Camera". */
        public String name;
        /** The folder's newest image. */
        public String coverPath;
        /** Absolute paths of the folder's images, newest first. */
        public List<String> imagePaths = new ArrayList<String>();
    }

    private static AlbumManager instance;

    private final Context context;
    /** Folders by path, in the order of their newest image. */
    private final Map<String, AlbumDir> dirs = new LinkedHashMap<String, AlbumDir>();

    private AlbumManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Drops what was read before, so the next read sees the album as it is now.
     */
    public static synchronized void init() {
        instance = null;
    }

    public static synchronized AlbumManager getInstance(Context context) {
        if (instance == null) {
            instance = new AlbumManager(context);
        }
        return instance;
    }

    /**
     * Reads all images and groups them by folder; the folder of the newest image comes first.
     */
    public synchronized List<AlbumDir> scanAlbums() {
        dirs.clear();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // The resolver answers null when there is no media provider.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String imagePath = cursor.getString(0);
                    File folder = new File(imagePath).getParentFile();
                    AlbumDir dir = dirs.get(folder.getPath());
                    if (dir == null) {
                        dir = new AlbumDir();
                        dir.path = folder.getPath();
                        dir.name = folder.getName();
                        dir.coverPath = imagePath;
                        dirs.put(dir.path, dir);
                    }
                    dir.imagePaths.add(imagePath);
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<AlbumDir>(dirs.values());
    }

    /**
     * The folder holding the newest image, from the last scan; null when there is no image.
     */
    public synchronized AlbumDir getDefaultDir() {
        Iterator<AlbumDir> it = dirs.values().iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * The folder at path, from what was read before; a folder not read yet makes it scan the
     * album. Null when the folder holds no image.
     */
    public synchronized AlbumDir getDir(String path) {
        if (!dirs.containsKey(path)) {
            scanAlbums();
        }
        return dirs.get(path);
    }
}
