package com.evvovia.coolme.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

public class FileUtil {
	/**
	 * 创建文件及其父目录（如不存在）
	 * 
	 * @param filePath
	 * @return the file, or null if it could not be created
	 */
	public static File createFileIfNeed(String filePath) {
		File file = null;
		try {
			file = new File(filePath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			file = null;
		}
		return file;
	}

	/**
	 * 加载有最大边高度值的bitmap文件，对其进行压缩并按比例进行裁减
	 * 
	 * @param pathName
	 * @param targetWidth
	 * @param targetHeight
	 * @param scale
	 * @return
	 */
	public static Bitmap decodeThumbBitmapForFile(String pathName, int targetWidth, int targetHeight, float scale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (width > targetWidth || height > targetHeight) {
			// Example: 4000x3000 into 400x400 gives ratios 10 and 8, and the smaller one, 8, is
			// used. The decoder may round it down to a power of two.
			int widthRatio = Math.round((float) width / targetWidth);
			int heightRatio = Math.round((float) height / targetHeight);
			options.inSampleSize = Math.min(widthRatio, heightRatio);
		}
		options.inJustDecodeBounds = false;

		Bitmap tempBitmap = BitmapFactory.decodeFile(pathName, options);

		// A scale of -1 skips cropping and returns the sampled bitmap as decoded. A file that
		// cannot be decoded gives null.
		if (scale != -1 && tempBitmap != null) {
			tempBitmap = cutRectBitmap(tempBitmap, scale);
		}

		return tempBitmap;
	}

	/**
	 * Crops the centred square, then for scale > 1 trims its height to side / scale, for scale < 1
	 * its width to side * scale. Example: side 300, scale 1.5 gives height 200 starting at y = 50.
	 */
	private static Bitmap cutRectBitmap(final Bitmap srcBitmap, float scale) {

		int srcWidth = srcBitmap.getWidth();
		int srcHeight = srcBitmap.getHeight();
		int x = 0;
		int y = 0;
		if (srcWidth >= srcHeight) {
			x = (srcWidth - srcHeight) / 2;
		} else {
			y = (srcHeight - srcWidth) / 2;
		}

		int tempSide = srcWidth >= srcHeight ? srcHeight : srcWidth;
		Bitmap tempBitmap = Bitmap.createBitmap(srcBitmap, x, y, tempSide, tempSide);

		if (scale != 1) {
			if (scale > 1) {
				y = (int) ((tempSide - (tempSide / scale)) / 2);
				tempBitmap = Bitmap.createBitmap(tempBitmap, 0, y, tempSide, (int) (tempSide / scale));
			} else {
				x = (int) ((tempSide - (tempSide * scale)) / 2);
				tempBitmap = Bitmap.createBitmap(tempBitmap, x, 0, (int) (tempSide * scale), tempSide);
			}
		}

		return tempBitmap;
	}
}
