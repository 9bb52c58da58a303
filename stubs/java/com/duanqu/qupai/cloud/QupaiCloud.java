// Stand-in for the Qupai SDK: the cloud. It issues auth tokens and stores uploaded clips in a
// folder of the app standing for the cloud, answering the stored clip's address.
package com.duanqu.qupai.cloud;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class QupaiCloud {

    public interface ProgressListener {
        /** Share of the upload sent so far, 0 to 100. */
        void onProgress(int percent);
    }

    /** Issued tokens, each with the package of the app it was issued to. */
    private static final Map<String, String> tokens =
            Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Authenticates the calling app and issues it a new token.
     */
    public static String authorize(Context context) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, context.getPackageName());
        return token;
    }

    /**
     * Stores a clip with its thumbnail; blocks until done, so call it off the main thread.
     *
     * @return the stored clip's address, or null when the token was not issued to this app or
     * a file can't be read
     */
    public static String upload(Context context, String token, File video, File thumbnail,
                                ProgressListener listener) {
        if (!context.getPackageName().equals(tokens.get(token))) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "qupai_cloud/" + UUID.randomUUID());
        dir.mkdirs();
        File storedVideo = new File(dir, video.getName());
        long total = video.length() + thumbnail.length();
        try {
            long sent = copy(thumbnail, new File(dir, thumbnail.getName()), 0, total, listener);
            copy(video, storedVideo, sent, total, listener);
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(storedVideo).toString();
    }

    /** Copies src to dst, reporting progress against total; returns sent plus the bytes copied. */
    private static long copy(File src, File dst, long sent, long total, ProgressListener listener)
            throws IOException {
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    sent += n;
                    listener.onProgress((int) (sent * 100 / total));
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return sent;
    }
}
