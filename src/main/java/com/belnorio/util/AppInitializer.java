/*
 * Stream helpers and image compression. uploadImages compresses each path on a new thread through
 * compressImage. compressImage decodes with ImageUtil at no more than 1280 pixels a side and
 * writes a JPEG at quality 80 to a temp file from FileUtil.createTempFile; the paths are then
 * returned on the main thread. reset later deletes those temp JPEGs. readToString and copy never
 * close the streams they are given; close is the helper that does.
 */
package com.belnorio.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 流工具方法及图片压缩（图片压缩结果为缓存目录下的临时jpg文件）
 */
public class AppInitializer {

    /** 压缩图片的最大宽高（像素） */
    private static final int MAX_IMAGE_SIZE = 1280;
    /** 压缩图片的jpeg质量 */
    private static final int JPEG_QUALITY = 80;

    private AppInitializer() {
    }

    /**
     * 本次会话结束：删除压缩图片时产生的临时jpg文件
     */
    public static void reset() {
        // Deletes every .jpg in the shared tmp cache directory, so paths that uploadImages
        // returned earlier no longer exist after this call.
        FileUtil.clearTempJpgs();
    }

    /**
     * 在工作线程中压缩图片，并在主线程回调压缩后文件的绝对路径；没有压缩成功的图片时结果为空数组
     * @param paths 原图片路径
     * @param callback 结果回调
     */
    public static void uploadImages(final String[] paths, final Callbacks.ArrayCallback callback) {
        // Each call starts its own thread; calls are not queued, so several calls compress in
        // parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> result = new ArrayList<String>();
                // A null array gives an empty result, which is still delivered on the main thread.
                if (paths != null) {
                    for (String path : paths) {
                        String compressed = compressImage(path);
                        // Images that fail are dropped silently, so the result can be shorter than
                        // paths and its positions need not match.
                        if (compressed != null) {
                            result.add(compressed);
                        }
                    }
                }
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStringArrayReceived(result.toArray(new String[result.size()]));
                    }
                });
            }
        }, "upload-images").start();
    }

    /**
     * 按最大宽高解码（含Exif旋转）并另存为临时jpg文件
     * @return 临时文件的绝对路径，失败时返回null
     */
    private static String compressImage(String path) {
        Bitmap bitmap = ImageUtil.decodeSampledBitmap(path, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
        if (bitmap == null) {
            return null;
        }
        File file = FileUtil.createTempFile(".jpg");
        if (file == null) {
            bitmap.recycle();
            return null;
        }
        ImageUtil.saveBitmapAsJpeg(bitmap, file.getAbsolutePath(), JPEG_QUALITY);
        // saveBitmapAsJpeg reports no error; an empty file means nothing was written.
        if (file.length() == 0) {
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * 读取流的全部内容（UTF-8），不关闭流
     */
    public static String readToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The body is decoded as UTF-8 only after it is fully read, so a multi-byte character
        // split across reads stays intact.
        return out.toString("UTF-8");
    }

    /**
     * 复制流的全部内容，结束时flush输出流，两个流都不关闭
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        // read returns -1 only at end of stream; a zero-length read just goes round the loop
        // again.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Callers may wrap the target in a BufferedOutputStream and close only the inner stream.
        out.flush();
    }

    /**
     * 关闭流，可传入null
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // A close failure is logged and swallowed, so a call inside a finally block cannot
                // replace the exception already being thrown.
                Logger.exception("common", e);
            }
        }
    }
}
