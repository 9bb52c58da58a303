/*
 * Bitmap helpers for loading, shrinking, rotating, rounding and saving images. decodeSampledBitmap
 * reads the size first, picks a sample step with calculateInSampleSize, decodes, then turns the
 * image upright with readExifRotation and rotateBitmap; compressImageFile builds on it to write a
 * JPEG. captureView and scaleBitmap share computeScaledSize to fit a bitmap inside a box without
 * changing its shape. Several methods recycle the bitmap passed in, so callers must not use it
 * afterwards.
 */
package com.belnorio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.View;

import com.belnorio.common.App;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
		
	/**
	 * Encodes the bitmap as PNG in memory; the quality of 100 has no effect on lossless PNG. With
	 * recycleBitmap true the bitmap is freed once compressed, so the caller must drop its
	 * reference.
	 */
	public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean recycleBitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if(recycleBitmap)
			bitmap.recycle();
		byte[] result = out.toByteArray();
		try {
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * Decodes the file downscaled and upright, then writes it as JPEG at quality 100 to one fixed
     * file in the app cache folder, so each call replaces the previous output. Returns null when
     * decoding or writing fails or memory runs out.
     */
    public static File compressImageFile(String filePath, int maxWidth, int maxHeight) {
        FileOutputStream output = null;
        try {
            Bitmap bitmap = decodeSampledBitmap(filePath, maxWidth, maxHeight);
            File file = new File(App.appContext.getCacheDir(), "compressed.jpg");
            if(file.exists())
                file.delete();
            output = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.close();
            return file;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        } catch(OutOfMemoryError e) {
        	System.gc();
        	return null;
        } finally {
        	AppInitializer.close(output);
        }
    }	
	
	/**
	 * Two-pass decode: the first pass with inJustDecodeBounds only fills outWidth and outHeight,
	 * and the second decodes pixels at the chosen sample step. Any exception or OutOfMemoryError
	 * yields null, and the stream is closed in every case.
	 */
	public static Bitmap decodeSampledBitmap(String filePath, int maxWidth, int maxHeight) {
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(filePath);			
			int rotation = readExifRotation(filePath);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;			
			BitmapFactory.decodeStream(stream, null, options);
	       
	        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);	
	       
	        options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[32 * 1024];
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			// The bounds pass has already read from the stream, so the file is opened again before
			// the real decode.
			AppInitializer.close(stream);
			stream = new FileInputStream(filePath);			
			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(stream.getFD(), null, options);
			// The rotation comes from the EXIF orientation; only 90, 180 or 270 reach
			// rotateBitmap, and 0 keeps the decoded bitmap.
			if ( rotation != 0 ) {
				bitmap = rotateBitmap(bitmap, rotation);
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			System.gc();
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			AppInitializer.close(stream);		
		}
    }
	
    /**
     * Takes the sample step from the shorter side. For a 4000x3000 image and a 1000x1000 limit,
     * width exceeds height, so the step is round(3000 / 1000) = 3. An image already inside both
     * limits keeps step 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight)
	{
	    // Raw height and width of image
		final int height = options.outHeight;
		final int width  = options.outWidth;
		int inSampleSize = 1;

		if (height > maxHeight || width  > maxWidth) {
			if ( width > height ) { //以高为基准
				inSampleSize = Math.round((float)height / maxHeight);
			} else { //以宽为基准
				inSampleSize = Math.round((float)width / maxWidth);
			}
		}
		return inSampleSize;
	}

    /**
     * 获取指定视图的图片
     * @param sourceView 源视图
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @return Bitmap 如果发生异常，返回null
     */
    public static Bitmap captureView(View sourceView, int maxWidth, int maxHeight) {
        Bitmap dstBitmap = null;
        if ( sourceView == null ) {
            return dstBitmap;
        }
        
        try {
            // The drawing cache is copied with createBitmap so the copy stays usable after the
            // cache is switched off.
            sourceView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(sourceView.getDrawingCache());
            sourceView.setDrawingCacheEnabled(false);
            
            // Scaling keeps the aspect ratio; failures are logged under "common" and end in null.
            int[] scaledSize = computeScaledSize(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
            dstBitmap = Bitmap.createScaledBitmap(bitmap, scaledSize[0], scaledSize[1], true);
            return dstBitmap;
        } catch (Exception e) {
            Logger.exception("common", e);
        } finally {
            AppInitializer.close(null);
        }
        return null;
    }
    
    /**
     * 缩放图片
     * @param sourceBmp 原图
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @return Bitmap 缩放后结果
     */
    public static Bitmap scaleBitmap(Bitmap sourceBmp, int maxWidth, int maxHeight) {
        int[] scaledSize = computeScaledSize(sourceBmp.getWidth(), sourceBmp.getHeight(), maxWidth, maxHeight);
        return Bitmap.createScaledBitmap(sourceBmp, scaledSize[0], scaledSize[1], true);        
    }
    
    /**
     * Fits the source inside the box while keeping its shape, and returns sizes already inside
     * unchanged. A 4000x2000 source in a 1000x1000 box has widthRatio 2.0 against maxRatio 1.0, so
     * width becomes 1000 and height 500; a 1000x2000 source in 800x800 has ratio 0.5, below 1.0,
     * so height becomes 800 and width 400.
     */
    private static int[] computeScaledSize(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
    	int dstWidth = sourceWidth;
        int dstHeight = sourceHeight;
        if ( sourceWidth > maxWidth || sourceHeight > maxHeight ) {
            float widthRatio = (float)sourceWidth / sourceHeight;
            float maxRatio = (float)maxWidth / maxHeight;
            if(maxRatio > widthRatio) {
                dstHeight = maxHeight;
                dstWidth = (int)((float)dstHeight * widthRatio);
            } else {
                dstWidth = maxWidth;
                dstHeight = (int)((float)dstWidth / widthRatio);
            }
        }
        
        return new int[]{dstWidth, dstHeight};
    }
    
    /**
     * 根据图片的Exif信息读取相片的角度
     * @param filePathString Jpeg文件名
     * @return int 范围[90, 180, 270]，不需要旋转的，返回0
     */
    private static int readExifRotation(String filePathString) {
        // Any orientation other than the three rotations, and a file whose EXIF cannot be read,
        // give 0.
        int rotation = 0;
        
        try {
            ExifInterface exif = new ExifInterface(filePathString);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }
    
    /**
     * 旋转图片
     * @param bitmap
     * @param degrees
     * @return Bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {       
        // On OutOfMemoryError the original is returned unchanged. Otherwise the source is recycled
        // only when a distinct bitmap came back, so the returned object is never freed.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);            
        } catch (OutOfMemoryError e) {
            //empty
        }
        if ( result == null ) result = bitmap;
        if ( bitmap != result ) {
            bitmap.recycle();
        }
        return result;
    }
    
    /**
     * 将图片四角变成圆角
     * @param srcBmp 源图片（内部会recycle）
     * @param radius 圆角半径
     * @return Bitmap 
     */
    public static Bitmap toRoundedCorners(Bitmap srcBmp, int radius) {
		if ( srcBmp == null ) {
			return null;
		}
		// Paints a white rounded rectangle as a mask, then draws the source with SRC_IN so only
		// the pixels under the mask survive; the corners stay transparent.
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
	        final Rect rect = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
	        final RectF rectF = new RectF(rect);
	        final float roundPx = radius;

	        paint.setAntiAlias(true);
	        canvas.drawARGB(0, 0, 0, 0); //设置背景透明
	        paint.setColor(Color.WHITE);
	        
	        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);           
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(srcBmp, rect, rect, paint);
	        // The source is freed only after a successful draw; if the first allocation fails, the
	        // result is null and the source stays with the caller.
	        srcBmp.recycle();
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
        return result;
   }
    
    /**
     * 将bitmap转换成指定质量的jpeg，并保存到指定文件
     * @param srcBmp 源图片（内部会recycle）
     * @param distFileName 压缩后的文件的文件名
     * @param quality 压缩质量，取整数值1-100。值越小，失真越明显，文件越小
     */
    public static void saveBitmapAsJpeg(Bitmap srcBmp, String distFileName, final int quality) {
        // The source is recycled in the finally block whether or not writing succeeded, so the
        // caller loses it in every case; I/O errors are only printed.
        File photoFile = new File(distFileName);
        BufferedOutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(photoFile));
            srcBmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();            
        } finally {
            if ( srcBmp != null && !srcBmp.isRecycled() )
                srcBmp.recycle();
            AppInitializer.close(stream);
        }
    }

}
