/*
 * Returns the process-wide Universal Image Loader singleton, initialising it with the library's
 * default configuration the first time it is used; destroyImageLoader tears it down.
 */
package br.com.telvonex.alarme.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The shared Universal Image Loader, set up on first use.
 */
public class ImageLoaderUtil {

	public static ImageLoader getImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			// The application context is used so the configuration never holds an Activity.
			imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return imageLoader;
	}

	/**
	 * After destroy, the next getImageLoader call finds the loader uninitialised and sets it up
	 * again.
	 */
	public static void destroyImageLoader() {
		ImageLoader.getInstance().destroy();
	}
}
