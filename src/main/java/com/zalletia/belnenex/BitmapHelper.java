/*
 * Decodes image files at a reduced sample size and writes downscaled copies into a hidden cache
 * folder under the external storage root. Each decode first reads only the bounds, then picks the
 * sample size from the larger of the height and width ratios. The three cache methods derive one
 * flat file name from the source path and skip the work when that file already exists. Otherwise
 * they compress the decoded bitmap at quality 85 and recycle it. The shared instance is created on
 * the first getInstance call.
 */
package com.zalletia.belnenex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zalletia.escreen.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class BitmapHelper {

	//标准分辨率
	public Bitmap decodeSampled(String imagePath) {
		// Fits the image into 480 wide by 320 high. Like decodeSampledWithSize, it returns null
		// for files of 640 KB or less.
		return decodeSampledWithSize(imagePath, 480, 320);
	}
	
	private static BitmapHelper instance = null;
	/**
	 * Read once when the class loads. Every cache path is built from it, and it is also the prefix
	 * stripped from source paths.
	 */
	private static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	private BitmapHelper() {}
	public static BitmapHelper getInstance() {
		if (instance == null) {
			instance = new BitmapHelper();
		}
		return instance;
	}
	
	// 仅解码大于640K的文件, 否则只读取尺寸并返回null
	public Bitmap decodeSampledWithSize(String imagePath, int width, int height) {
		Bitmap bm = null;
		
		int scaleH, scaleW;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		opt.inSampleSize = 1;
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns
		// null. So bm stays null unless the full decode below runs.
		bm = BitmapFactory.decodeFile(imagePath, opt);
		
		// Each ratio rounds up, and the larger one wins so both sides fit the box. Example: a
		// 4000x3000 image against 480x320 gives scaleW ceil(8.33)=9 and scaleH ceil(9.375)=10, so
		// inSampleSize is 10.
		scaleH = (int) Math.ceil(opt.outHeight / (float) height);
		scaleW = (int) Math.ceil(opt.outWidth / (float) width);
		if (scaleH > 1 || scaleW > 1) {
			opt.inSampleSize =  (scaleH > scaleW ? scaleH : scaleW);
		} else {
			opt.inSampleSize = 1;
		}
		
		File f = new File(imagePath);
		// 640 * 1024 = 655360 bytes. At or below that size, the null from the bounds pass is
		// returned.
		if (f.length() > 640 * 1024) {
			opt.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(imagePath, opt);
		}
		
		return bm;
	}

	public void cacheThumbnail(File file) {
		File folder = new File(storageRoot + "/.esharecache/");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Flattens the path into one name so files in different folders do not collide. With root
		// /sdcard, /sdcard/DCIM/a.jpg becomes $DCIM$a.jpg.
		File cacheFile = new File(storageRoot + "/.esharecache/" + file.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
		if (cacheFile.exists()) {
			return;
		}
		// Null for files of 640 KB or less, in which case nothing is written.
		Bitmap bitmap = decodeSampled(file.getAbsolutePath());
		final String filename = file.getName().toLowerCase();
		try {
			Bitmap.CompressFormat format = null;
			// The extension is matched on the lowercased name. Any other extension leaves format
			// null and no file is written, though the bitmap is still recycled.
			if (filename.endsWith("jpg") || filename.endsWith("jpeg")) {
				format = Bitmap.CompressFormat.JPEG;
			} else if (filename.endsWith("png")) {
				format = Bitmap.CompressFormat.PNG;
			}
			if (bitmap != null && format != null) {
				FileOutputStream fos = new FileOutputStream(cacheFile);
				bitmap.compress(format, 85, fos);
				fos.flush();
				fos.close();
			}
			// Frees the pixel memory now, since the bitmap is only needed for this one compress.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same 480x320 sampling as decodeSampled, but always runs the full decode whatever
	 * the file size, and returns whatever that second decodeFile yields.
	 */
	public Bitmap decodeThumbnail(String path) {
		Bitmap bm = null;
		
		int scaleH, scaleW;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		opt.inSampleSize = 1;
		bm = BitmapFactory.decodeFile(path, opt);
		
		scaleH = (int) Math.ceil(opt.outHeight / 320f);
		scaleW = (int) Math.ceil(opt.outWidth / 480f);
		if (scaleH > 1 || scaleW > 1) {
			opt.inSampleSize =  scaleH > scaleW ? scaleH : scaleW;
		} else
			opt.inSampleSize = 1;
		opt.inJustDecodeBounds = false;
		bm = BitmapFactory.decodeFile(path, opt);
		return bm;
	}

	public void cacheScaled720p(File file) {
		File folder = new File(storageRoot + "/.esharecache/720p/");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File cacheFile = new File(storageRoot + "/.esharecache/720p/" + file.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
		if (cacheFile.exists()) {

			return;
		}
		// Targets 1280x720. This cache stores JPEG for every input, including PNG or any other
		// extension.
		Bitmap bitmap = decodeSampledWithSize(file.getAbsolutePath(), 1280, 720);
		final String filename = file.getName().toLowerCase(Locale.ENGLISH);
		try {
			Bitmap.CompressFormat format = null;
			format = Bitmap.CompressFormat.JPEG;
			if (bitmap != null && format != null) {
				FileOutputStream fos = new FileOutputStream(cacheFile);
				bitmap.compress(format, 85, fos);
				fos.flush();
				fos.close();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			// Logged even when no bitmap was decoded and nothing was written.
			DebugLog.logDebugText("compress finish--------");
		} catch (Exception e) {

			e.printStackTrace();
		}


	}

	public void cacheScaled1080p(File file) {
		File folder = new File(storageRoot + "/.esharecache/1080p/");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File cacheFile = new File(storageRoot + "/.esharecache/1080p/" + file.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
		if (cacheFile.exists()) {
			return;
		}
		// Sampled to fit 1920x1080. jpg, jpeg and png sources are all re-encoded as JPEG, and
		// other extensions are skipped.
		Bitmap bitmap = decodeSampledWithSize(file.getAbsolutePath(), 1920, 1080);
		final String filename = file.getName().toLowerCase();
		try {
			Bitmap.CompressFormat format = null;
			if (filename.endsWith("jpg") || filename.endsWith("jpeg") || filename.endsWith("png")) {
				format = Bitmap.CompressFormat.JPEG;
			} 
			if (bitmap != null && format != null) {
				FileOutputStream fos = new FileOutputStream(cacheFile);
				bitmap.compress(format, 85, fos);
				fos.flush();
				fos.close();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
