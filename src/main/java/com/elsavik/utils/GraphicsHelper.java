/*
 * Static bitmap helpers: one picks a power-of-two decode sample size, the other writes a Bitmap to
 * a path and creates its parent directories first.
 */
package com.elsavik.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具：缩放采样率与保存
 */
public class GraphicsHelper {

	/**
	 * 计算采样率（2的幂），使解码后的宽高不小于要求的宽高
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// For a 4000x3000 image and a 1000x700 request, 2 gives 2000x1500 and 4 gives 1000x750. 8
		// would give a width of 500, below 1000, so 4 is returned.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * 保存图片，.png 保存为 PNG，其它保存为 JPEG
	 */
	public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = new FileOutputStream(file);
		try {
			// Quality 90 affects JPEG only, because PNG is lossless and ignores it.
			if (!bitmap.compress(format, 90, out)) {
				throw new IOException("Can not save the image: " + path);
			}
		} finally {
			out.close();
		}
	}
}
