/*
 * Checks that the CACHE_480X320 intent resolves to ThumbnailCacheService. Handling that intent
 * must write a thumbnail of a large image into the .esharecache folder under storage, within
 * 480x320. ImageAdater must then tag its ImageView with that cached file. The shadow storage root
 * is first set to BitmapHelper's remembered root, because the cache path is derived from it.
 */
package com.zalletia.belnenex.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnenex.cvte.client.R;
import com.zalletia.belnenex.BitmapHelper;
import com.zalletia.belnenex.ImageAdater;
import com.zalletia.belnenex.ThumbnailCacheService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

/** M11: MainActivity's CACHE_480X320 intent for a folder writes its 480x320 thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailCacheServiceTest {

	/**
	 * Seeded random pixels barely compress, so the PNG stays large, and seed 1 gives the same
	 * bytes on every run.
	 */
	private static void image(File f, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, r.nextInt());
			}
		}
		ImageIO.write(img, "png", f);
	}

	@Test
	public void cachesThumbnailsOfTheFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// BitmapHelper keeps the storage root it saw first, and Robolectric gives each test its own
		Field root = BitmapHelper.class.getDeclaredField("storageRoot");
		root.setAccessible(true);
		// get(null) works because storageRoot is static. Pointing the shadow environment at it
		// makes the test and BitmapHelper build paths from the same root.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get((String) root.get(null)));
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		File dir = new File(storage, "DCIM/Camera");
		dir.mkdirs();
		File big = new File(dir, "big.png"); // over 640 KB: BitmapHelper caches only these
		// 1000x700 is 700,000 pixels of near-incompressible RGB, roughly 2 MB. That is well over
		// the 655,360 bytes (640 * 1024) checked next.
		image(big, 1000, 700);
		assertTrue(big.length() > 640 * 1024);

		Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
		intent.setPackage(app.getPackageName());
		intent.putExtra("dir", dir.getAbsolutePath());
		// Resolving through the package manager checks that the manifest maps the action to this
		// service, not only that the class works.
		ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
		assertEquals(ThumbnailCacheService.class.getName(), service.serviceInfo.name);
		// handleIntent runs the work on the test thread, so the cache exists once it returns.
		Robolectric.buildIntentService(ThumbnailCacheService.class, intent).handleIntent();

		// The cache name is the image path relative to storage with each '/' turned into '$':
		// DCIM/Camera/big.png becomes "$DCIM$Camera$big.png".
		File cache = new File(storage + "/.esharecache/" + big.getAbsolutePath().replace(storage, "").replace("/", "$"));
		// On failure, the message lists what the cache folder does hold.
		assertTrue(Arrays.toString(new File(storage, ".esharecache").list()), cache.length() > 0);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Only the bounds are decoded, enough to check the size without loading pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(cache.getPath(), opt);
		assertTrue(opt.outWidth + "x" + opt.outHeight, opt.outWidth <= 480 && opt.outHeight <= 320);

		ImageAdater adapter = new ImageAdater(app);
		adapter.setList(Arrays.asList(big));
		FrameLayout parent = new FrameLayout(app);
		ImageView shown = (ImageView) adapter.getView(0, null, parent).findViewById(R.id.image);
		// The tag is the cache file's Uri, so the adapter shows the thumbnail rather than the
		// original image.
		assertEquals(Uri.parse(cache.getAbsolutePath()), shown.getTag());
	}
}
