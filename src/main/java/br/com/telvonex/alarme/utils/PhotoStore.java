package br.com.telvonex.alarme.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photos go to the public Pictures directory under "alarm". The directory is created when the
 * single instance is first built.
 */
public class PhotoStore {

	private static PhotoStore INSTANCE = null;
	private static final String parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
	public static final String photoDir = "alarm";
	public static final String EXTENSION = ".jpg";

	private PhotoStore() {
		File fullphotoDir = new File(parent, photoDir);
		if (!fullphotoDir.exists()) {
			createphotoDir();
		}
	}

	private void createphotoDir() {
		File fullphotoDir = new File(parent, photoDir);
		fullphotoDir.mkdirs();
	}

	private static synchronized void createInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PhotoStore();
		}
	}

	public static PhotoStore getInstance() {
		if (INSTANCE == null) {
			createInstance();
		}
		return INSTANCE;
	}
	
	/**
	 * Must match the directory savePhotoFile writes to, because queued unsent paths are built from
	 * it plus the file name.
	 */
	public static String getPhotoPath(){
		return new StringBuilder(parent).append(File.separatorChar).append(photoDir).toString();
	}

	/**
	 * Writes title + ".jpg" and replaces any existing file with that name. An IOException is only
	 * printed.
	 */
	public void savePhotoFile(final Context ctx, String title, Bitmap bmp) {
		File fullphotoDir = new File(parent, photoDir);
		String fileLocalName = title + EXTENSION;
		File fileUri = new File(fullphotoDir.toString(), fileLocalName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileUri);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();

			Uri uri = Uri.parse("file://"+ fileUri);
			Log.d("TAG", "file:"+ fileUri);

			// Older releases take the scan broadcast; from Jelly Bean on, MediaScannerConnection
			// is used. Either way the photo shows up in the gallery.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				ctx.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			} else {
				MediaScannerConnection.scanFile(ctx, 
						new String[] { fileUri.getPath() }, 
						null,
						new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (out != null) out.close();
			} catch (IOException e2) {}
		}
	}

}
