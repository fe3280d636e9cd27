/*
 * Names and shrinks photos before upload, writing compressed copies into the app cache directory.
 */
package com.example.oa.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {

	/**
	 * @return 以当前时间戳命名的照片文件名，如"1400000000000.jpg"
	 */
	public static String createImageFileNameByTimeStamp() {
		return System.currentTimeMillis() + ".jpg";
	}

	/**
	 * 压缩照片：长边、短边分别不超过maxWidth、maxHeight中的较大者、较小者，JPEG大小尽量不超过maxSize
	 * @return 压缩后的文件(在缓存目录中，名为targetName)；无需压缩或无法解码时返回原文件
	 */
	public static File compressPhoto(File srcFile, String srcPath, String targetName,
			long maxSize, int maxWidth, int maxHeight) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		if (width <= 0 || height <= 0) {
			return srcFile;
		}
		// The long side is bounded by the larger limit and the short side by the smaller, and the
		// photo is never enlarged. A 4000x3000 photo with limits 1280 and 720 gets min(0.32, 0.24)
		// = 0.24.
		float scale = Math.min(1f, Math.min(
				(float) Math.max(maxWidth, maxHeight) / Math.max(width, height),
				(float) Math.min(maxWidth, maxHeight) / Math.min(width, height)));
		if (scale == 1f && srcFile.length() <= maxSize) {
			return srcFile;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Picks the largest power-of-two subsample that still leaves enough pixels. For scale 0.24
		// it stops at 4, decoding 1000x750 before the exact resize to 960x720.
		while (opts.inSampleSize * 2 * scale <= 1) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
		if (bitmap == null) {
			return srcFile;
		}
		bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality drops by 10 down to a floor of 10, so the result can still exceed maxSize.
		while (out.size() > maxSize && quality > 10) {
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		// A file with the same targetName in the cache is overwritten.
		File targetFile = new File(MyApp.instance.getCacheDir(), targetName);
		FileOutputStream fos = new FileOutputStream(targetFile);
		try {
			out.writeTo(fos);
		} finally {
			fos.close();
		}
		return targetFile;
	}
}
