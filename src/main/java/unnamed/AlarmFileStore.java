/*
 * loadAlarmItems reads the folder getAlarmPath names and the one getAlarmDir returns, merges their
 * entries, sorts them by modification time and wraps each path in a PhotoItem. An empty or missing
 * folder contributes nothing.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import br.com.telvonex.alarme.adapter.PhotoItem;
import br.com.telvonex.alarme.utils.PhotoStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The two alarm photo folders: the old one, PhotoStore's public Pictures/alarm, and the current
 * one, the app's own Pictures/alarm.
 */
public class AlarmFileStore {

	public static String getAlarmPath() {
		return PhotoStore.getPhotoPath();
	}

	public static File getAlarmDir(Context context) {
		// getExternalFilesDir can return null when storage is unavailable, and the File
		// constructor then yields the relative path "alarm".
		return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "alarm");
	}

	/**
	 * Every file of both folders, newest first.
	 */
	public static List<PhotoItem> loadAlarmItems(Context context) {
		List<File> files = new ArrayList<File>();
		for (File dir : new File[] { new File(getAlarmPath()), getAlarmDir(context) }) {
			// A missing folder, or a path that is not a directory, gives null here and is skipped.
			File[] dirFiles = dir.listFiles();
			if (dirFiles != null) {
				// Every entry is taken, including subfolders and non-image files.
				files.addAll(Arrays.asList(dirFiles));
			}
		}
		Collections.sort(files, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				// Comparing rhs to lhs gives descending order, newest first; Long.compare avoids
				// overflow from subtraction, and because the sort is stable, equal times keep
				// their listing order.
				return Long.compare(rhs.lastModified(), lhs.lastModified());
			}
		});

		List<PhotoItem> items = new ArrayList<PhotoItem>();
		for (File file : files) {
			PhotoItem item = new PhotoItem();
			// Only the path is filled in on each item.
			item.setSDCardPath(file.getPath());
			items.add(item);
		}
		return items;
	}
}
