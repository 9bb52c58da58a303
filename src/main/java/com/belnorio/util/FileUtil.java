/*
 * File and directory helpers over the app's cache, its internal files directory and external
 * storage. Cache paths come from getCacheDir and getCacheFile, which prefer the external cache
 * while storage is mounted, so the same name can point to two places over time. createTempFile
 * creates files in the tmp cache directory that clearTempJpgs sweeps and saveAndUnzip also uses.
 * Copy, append and unzip report failure as false rather than throwing. Stream copying and closing
 * go through AppInitializer.copy and close.
 */
package com.belnorio.util;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.belnorio.common.App;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件工具类
 */
public final class FileUtil {       	
	
	/** 缓存目录 */
    public static File getCacheDir(String dir) {
    	// The external cache is used only when the card is mounted and the context returns a
    	// directory for it. Otherwise the internal cache is used, so this never returns null.
    	File cacheDir;
        if (isExternalStorageMounted() && App.appContext.getExternalCacheDir() != null) {
            cacheDir = new File(App.appContext.getExternalCacheDir(), dir);
        } else {
            cacheDir = new File(App.appContext.getCacheDir(), dir);
        }
        // The result of mkdirs is ignored; it is false when the directory already exists as well
        // as when creation fails.
        cacheDir.mkdirs();
        return cacheDir;
    }
    
    /** 缓存目录文件（该文件不存在时，自动创建目录，但不创建该文件） */
    public static File getCacheFile(String dir, String fileName) {
    	// Unlike getCacheDir, the path is built in one step from dir and fileName, so fileName may
    	// itself contain subdirectories.
    	File cacheFile;
        if (isExternalStorageMounted() && App.appContext.getExternalCacheDir() != null) {
        	// With an empty dir the child is "/" + fileName, which still resolves directly under
        	// the cache root.
        	cacheFile = new File(App.appContext.getExternalCacheDir(), dir + "/" + fileName);
        } else {
            cacheFile = new File(App.appContext.getCacheDir(), dir + "/" + fileName);
        }
        // Only the parent directories are created, never the file itself.
        cacheFile.getParentFile().mkdirs();
        return cacheFile;
    }
    
    /** 如果存在外部存储空间，采用外部存储目录，否则采用缓存目录。返回的目录必存在 */
    public static File getExternalOrCacheDir(String dir) {
        File result = null;
        // The same mounted check as the cache helpers, so the directory moves between external
        // storage and the cache as the storage state changes.
        if (FileUtil.isExternalStorageMounted()) {
            // This is the root of external storage, not the app's external cache, so files here
            // are outside the app's cache directory.
            result = new File(Environment.getExternalStorageDirectory(), dir);
            result.mkdirs();
        } else {
        	result = FileUtil.getCacheDir(dir);
        }
        return result;
    }
    
    /** 返回一个文件，如果存在外部存储空间，采用外部存储目录，否则采用缓存目录 */
    public static File getExternalOrCacheFile(String fileName) {
    	File result = null;
        if (FileUtil.isExternalStorageMounted()) {
            // fileName may include subdirectories relative to the storage root; only those parents
            // are created.
            result = new File(Environment.getExternalStorageDirectory(), fileName);
            result.getParentFile().mkdirs();
        } else {
        	// An empty dir puts the file straight under the cache root; "a/b.jpg" becomes
        	// cache/a/b.jpg.
        	result = FileUtil.getCacheFile("", fileName);
        }
        return result;
    }

    
    /**
     * 返回临时文件（会在缓存目录下建立名为"tmp"的目录，表示临时文件都存在该目录下，切勿将此特定命名的目录做其它用途）
     * @param extension 文件的后缀名。可为null
     */
    public static File createTempFile(String extension) {
    	File result = null;
        try {
            // A null suffix would make File.createTempFile use ".tmp", so "" is passed to get no
            // extension. The prefix "tmp" meets its three-character minimum. Returns null on
            // IOException.
            result = File.createTempFile("tmp", extension == null ? "" : extension, getCacheDir("tmp"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /** 外存储卡是否有效 */
    public static boolean isExternalStorageMounted() {
        // Only the fully mounted read-write state counts; read-only media is treated as absent.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
	/** 复制文件 */
    public static boolean copyFile(File src, File dst) {
        // Stays true unless an exception is thrown during open or copy.
        boolean result = true;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            // createNewFile throws when the parent directory of dst is missing, which makes the
            // result false.
            if (!dst.exists()) {
				dst.createNewFile();
			}
            // Opening the stream truncates an existing dst, so it ends up holding exactly the
            // bytes of src.
            out = new FileOutputStream(dst);
            // copy flushes but closes neither stream; both are closed in finally.
            AppInitializer.copy(in, out);
        } catch (Exception e) {
        	// Any failure, including a missing src, gives false; dst may then be empty or partly
        	// written.
        	Logger.exception("FileUtil", e);
            result = false;
        } finally {
        	AppInitializer.close(in);
        	AppInitializer.close(out);
        }
        
        return result;
    }
    
    /** 递归删除文件或目录 
     * @param fileOrDirectory 要删除的文件夹或文件
     * @return 是否删除成功（当一部分删除失败时，仍会删除其他文件）
     * */
    public static final boolean deleteRecursively(File fileOrDirectory) {
    	 boolean result = true;
         // isDirectory is false for a missing path, so a missing file goes straight to delete()
         // and the result is false.
         if (fileOrDirectory.isDirectory()) {
            // listFiles returns null on an I/O error; the children are then skipped, and the
            // directory's own delete decides the result.
            File[] files = fileOrDirectory.listFiles();            
            if (files != null) {
                for (File child : files) {
                	// The recursive call comes first so it still runs after an earlier failure;
                	// with result first, && would skip it.
                	result = deleteRecursively(child) && result;
                }   
            }         
         }
         
         // delete() comes first for the same reason. A non-empty directory fails here if any child
         // could not be removed.
         return fileOrDirectory.delete() && result;
    }
    
    /**
     * 递归删除目录下修改时间距今超过指定时长的文件，目录变空时一并删除
     * @param dir 删除目录
     * @param timeInMillis 毫秒
     */
    public static void deleteFilesOlderThan(File dir, long timeInMillis) {    	
    	try
    	{
        	// Taken once, so every file is compared against the same instant.
        	long now = System.currentTimeMillis();
        	// A null listing (not a directory or unreadable) throws here and is swallowed below,
        	// so the call does nothing.
        	for(File file : dir.listFiles())
        	{
        		// Directories are never judged by age themselves; a subdirectory goes only when
        		// the recursive pass leaves it empty.
        		if(file.isDirectory())
        		{
        			deleteFilesOlderThan(file, timeInMillis);
        		}
        		else if (now- file.lastModified() > timeInMillis) 
        		{
        			// Example: with timeInMillis = 86400000, a file last modified 25 hours ago is
        			// deleted and one modified 23 hours ago stays. A failed delete is ignored.
        			file.delete();
        		}
        	}
        	// Listed again after the deletions, so a directory emptied by this pass, including dir
        	// itself, is removed.
        	File[] del = dir.listFiles();
        	if (del!= null && del.length== 0) 
        	{
        		dir.delete();
    	    }
    	}catch(Throwable e){}
    }
    
    /**
     * 手动清除图片缓存目录
     */
    public static void clearTempJpgs() {
        // This is the same "tmp" directory that createTempFile uses. Only names ending in
        // lowercase ".jpg" are removed, so ".zip" or ".JPG" temp files stay.
        File jpgDir = new File(getCacheDir("tmp").getAbsolutePath());
        if(jpgDir.exists()){
            File[] listFiles = jpgDir.listFiles();
            for (File file : listFiles) {
                // Every name is logged, including the files that are kept.
                Logger.info("info","文件名是：" + file.getName());
                
                // 定义临时的jpg文件
                if(file.exists() && file.getName().endsWith(".jpg")){
                    file.delete();
                }
            }
        }
    }
    
    /**
     * 手动清除下载照片后，产生的不需要的文件夹
     * @param fileName 文件，文件夹名字
     */
    public static void deleteFileInFilesDir(String fileName,String destFileDirName){
        // This looks under internal files storage, not the cache.
        File destDir = new File(App.appContext.getFilesDir().getAbsolutePath()+"/"+destFileDirName+"/");
        // destFileDirName is a path relative to the internal files directory; only its direct
        // children whose names equal fileName are removed.
        if(destDir.exists()){
            File[] listFiles = destDir.listFiles();
            for (File file : listFiles) {
                Logger.info("info","文件名是：" + file.getName());
                
                // 定义临时的jpg文件
                if(file.exists() && file.getName().equals(fileName)){
                    Logger.info("info","具体删除的文件名是：" + file.getName());
                    // A matching directory is removed with everything inside it, not only a single
                    // file.
                    deleteRecursively(file);
                }
            }
        }        
    }
    
    /**
     * 将源文件内容附加到目标文件的尾部，目标文件不存在时自动创建。
     * @param source 源文件
     * @param destination 目标文件
     * @return 是否成功
     */
    public static boolean appendFile(File source, File destination) {
        boolean result = true;
        FileInputStream in = null;
        RandomAccessFile out = null;
        try {
        	in = new FileInputStream(source);
        	// "rw" creates destination when it is missing.
        	out = new RandomAccessFile(destination, "rw");
        	// Positioning at the current length makes every write an append.
        	out.seek(out.length());
            int len = 0;
            byte[] buffer = new byte[512];
            // The > -1 test is the usual end-of-stream check; a zero-length read appends nothing.
            while ((len = in.read(buffer)) > -1) {
            	out.write(buffer, 0, len);
            }
        } catch ( IOException e ) {
            // On failure, bytes already appended stay in destination.
            result = false;
        } finally {
        	// RandomAccessFile is Closeable, so the same null-tolerant close handles both streams.
        	AppInitializer.close(in);
        	AppInitializer.close(out);
        }
        
        return result;
    }
    
    /** 从URI中获取文件大小 */
    public static long getFileSize(Uri uri, int uriType) {
    	long size = 0;
    	String filePath = null;
    	// Any uriType other than TYPE_CONTENT or TYPE_FILE leaves the path null, and the result is
    	// 0.
    	switch(uriType) {
    	case TYPE_CONTENT:
    		// For content URIs the path comes from the media store lookup, or from the URI's own
    		// path when that lookup fails.
    		filePath = getFilePathFromUri(uri);
    		break;
    	case TYPE_FILE:
    		filePath = uri.getEncodedPath();
    		break;
    	}
    	
    	if ( filePath != null ) {
    		try {
    			// length() is also 0 for a missing file, so 0 does not tell "empty" from "not
    			// found".
    			size = new File(filePath).length();
    		} catch ( Exception e ) {
    		// empty
    		}
    	}
    	return size;
    }
    
    /**
     * Accepted values for the uriType of getFileSize; any other value gives a size of 0.
     */
    public static final int TYPE_CONTENT = 1;
    public static final int TYPE_FILE = 2;
    
    /** 从URI中获取文件路径 */
    public static String getFilePathFromUri(Uri uri) {
    	String filePath;
    	try {
    		String[] filePathColumn = {MediaStore.Images.Media.DATA};
    		// Only the DATA column is requested, which holds the file path of a media store entry.
    		Cursor cursor = App.appContext.getContentResolver().query(uri, filePathColumn, null, null, null);
    		int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
    		cursor.moveToFirst();
    		filePath = cursor.getString(columnIndex);
    		cursor.close();
    	} catch(Exception e) {
    		// Any failure, such as a null cursor, no rows, or a missing column, falls back to the
    		// URI's own path.
    		filePath = uri.getPath();
    	}
    	return filePath;
    }
    
    /**
     * 解压缩zip文件
     * @param zipFileName 原zip文件
     * @param outPutFileName 解压缩后的文件夹
     */
    @SuppressWarnings("rawtypes")
    public static boolean unzipFile(String zipFileName, String outPutFileName) {
        
        boolean result = true;
        File root = null;
        try {
            // root keeps the output directory for the containment checks and the final cleanup,
            // while file is reused for each directory entry.
            File file = root = new File(outPutFileName);
            
            if (!file.exists()) {
                file.mkdirs();
            }

            // A missing or invalid archive throws here, goes to the outer catch, and leads to the
            // output directory being deleted.
            ZipFile zipFile = new ZipFile(zipFileName);

            Enumeration e = zipFile.entries();

            boolean zipRes = true;
            outer:
            while (e.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) e
                        .nextElement();

                if (zipEntry.isDirectory()) {
                    String name = zipEntry.getName();
                    // Directory entries end in "/"; this strips it, so "a/b/" becomes "a/b".
                    name = name.substring(0, name.length() - 1);
                    file = new File(outPutFileName + File.separator + name);
                    // An entry that resolves outside the target marks the whole unzip as failed,
                    // but the remaining entries are still processed.
                    if (!isInsideDir(root, file)) {
                        zipRes = false;
                        continue outer;
                    }
                    file.mkdirs();
                    continue outer;
                }

                FileOutputStream out = null;
                InputStream in = null;
                try {
                    in = zipFile.getInputStream(zipEntry);
                    // Example: with output "/data/out", entry "img/a.png" becomes
                    // /data/out/img/a.png, while "../a.png" resolves to /data/a.png and is
                    // refused.
                    File destFile = new File(outPutFileName + File.separator + zipEntry.getName());
                    // The same containment check applies to file entries; the exception is caught
                    // below and only fails this entry.
                    if (!isInsideDir(root, destFile)) {
                        throw new IOException("Entry outside target directory: " + zipEntry.getName());
                    }

                    // Parents are made here because a file entry can come before, or without, a
                    // directory entry for its folder.
                    if (!destFile.exists()) {
                        destFile.getParentFile().mkdirs();
                    }
                    out = new FileOutputStream(destFile.getAbsolutePath());
                    // copy flushes the buffered wrapper at the end, which pushes its bytes into
                    // out before finally closes out.
                    AppInitializer.copy(in, new BufferedOutputStream(out));
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // A failed entry does not stop the loop; the remaining entries are still
                    // written, and the whole output is deleted afterwards.
                    zipRes = false;
                } finally {
                    AppInitializer.close(in);
                    AppInitializer.close(out);
                }
            }

            zipFile.close();
            // False when any entry failed or lay outside the target directory.
            result = zipRes;
        } catch (IOException e1) {
            e1.printStackTrace();
            result = false;
        }
        
        // On any failure the whole output directory is deleted, including anything that was in it
        // before the call.
        if ( !result && root != null && root.exists() ) {
            deleteRecursively(root);
        }
        
        return result;
    }
    
    private static boolean isInsideDir(File dir, File target) throws IOException {
        // Canonical paths resolve ".." and symlinks, so "../x" cannot escape by text alone.
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // The trailing separator keeps base "/data/out" from accepting "/data/outside/f".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The equals test accepts the target directory itself, such as an entry that resolves to
        // the output root.
        return path.equals(base) || path.startsWith(prefix);
    }
    
    /**
     * 读取zip流文件，并解压文件
     * @param inputStream zip文件流
     * @param outPutFileName 解压后的文件目录
     */
    public static boolean saveAndUnzip(InputStream inputStream, String outPutFileName) {
        boolean result = false;
        FileOutputStream outputStream = null;
        // ZipFile needs a file name, so the stream is first written to a temp ".zip" in the "tmp"
        // cache directory.
        File tempFile = createTempFile(".zip");
        try {
            File file = new File(outPutFileName);

            if (!file.exists()) {
                file.mkdirs();
            }

            outputStream = new FileOutputStream(tempFile);
            
            // The whole stream is written to disk before unzipping starts, since ZipFile reads the
            // archive from a file.
            AppInitializer.copy(inputStream, outputStream);
            
            // unzipFile deletes the output directory when it fails, so a false result leaves no
            // partial output behind.
            result = unzipFile(tempFile.getAbsolutePath() , outPutFileName);
            
            tempFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The caller's inputStream is closed here, so it must not be reused after this call.
            AppInitializer.close(inputStream);
            AppInitializer.close(outputStream);
        }
        
        return result;
    }
    
    /**
     * 带有进度提示的流拷贝
     * @param inputStream 输入流
     * @param fileOutputStream 输出流
     */
    public static boolean copyStreamWithProgress(InputStream inputStream,FileOutputStream fileOutputStream){
        boolean success = false;
        
        try {
            // available() is only the count readable without blocking, not the total length, so
            // the logged percentage is relative to that count.
            long totalSize = inputStream.available();
            
            byte[] buffer=new byte[2048];
            int bytesRead = 0;
            float currentSize = 0;
            
            // The loop ends only at end of stream, and each chunk's progress is logged before the
            // chunk is written.
            while((bytesRead=inputStream.read(buffer))>-1){
                currentSize = currentSize + bytesRead;
                // Example: with available() returning 1000 and 250 bytes read, the log shows 25.
                // If the stream delivers more than available() reported, the logged value goes
                // past 100.
                Logger.info("info", "下载的当前进度："+(int)(currentSize/(float)totalSize*100));
                fileOutputStream.write(buffer, 0,bytesRead);
            }
            // Flushed once after the loop; on IOException the result is false and whatever was
            // already written stays in the output.
            fileOutputStream.flush();
            // Neither stream is closed here; the caller owns both.
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } 
        
        return success;
    }
}
