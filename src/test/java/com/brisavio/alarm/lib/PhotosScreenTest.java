/*
 * Robolectric tests for PhotosActivity showing photos from two folders, the PhotoStore path and
 * the AlarmFileStore directory. Before each test both folders are emptied and three 8×8 JPEGs are
 * written with fixed modification times. After each test, any open activity is torn down and the
 * folders are emptied again. The helpers tap or long-press grid children or buttons and then idle
 * the main looper, so posted UI work finishes before the assertions; dialogs are read back through
 * ShadowDialog.getLatestDialog.
 */
package com.brisavio.alarm.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import br.com.telvonex.alarme.Host;
import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.adapter.PhotosAdapter;
import br.com.telvonex.alarme.utils.PhotoStore;
import unnamed.AlarmFileStore;
import unnamed.DownloadAppDialog;
import unnamed.ZoomImageDialog;

/** The lib photo screen over both alarm folders: grid, zoom, select, delete, share, close. */
@RunWith(RobolectricTestRunner.class)
public class PhotosScreenTest {
	/**
	 * All three files are rewritten before every test, and their modification times rank them as
	 * oldest, middle and newest.
	 */
	private File oldest, middle, newest;
	/**
	 * While this is non-null, close() drives pause, stop and destroy. A test that tears the
	 * activity down itself must set it back to null, so the teardown is not repeated.
	 */
	private ActivityController<PhotosActivity> controller;
	private PhotosActivity screen;
	private GridView grid;

	/** Writes a small JPEG modified at the given time. */
	public static File photo(File dir, String name, long time) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		// ImageIO.write returns false when no writer exists for "jpg", and the assertion turns
		// that into a test failure instead of leaving an empty file.
		assertTrue(javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file));
		// The modification time is what the grid is expected to sort by.
		file.setLastModified(time);
		return file;
	}

	/** Empties both alarm folders, which other tests in this JVM may have written to. */
	public static void emptyFolders() {
		// listFiles returns null for a missing directory, which the loop guard allows for. Only
		// direct children are deleted.
		for (File dir : new File[] { new File(PhotoStore.getPhotoPath()), AlarmFileStore.getAlarmDir(Host.app()) }) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	@Before
	public void photos() throws Exception {
		Host.grantPermissions();
		emptyFolders();
		File legacy = new File(PhotoStore.getPhotoPath()), current = AlarmFileStore.getAlarmDir(Host.app());
		// The times are 1.0e12, 1.3e12 and 1.2e12 ms, and the files are written in a different
		// order from their times. The expected grid order of b, c, a therefore has to come from
		// the times, not from write order or folder.
		oldest = photo(legacy, "a.jpg", 1_000_000_000_000L);
		newest = photo(current, "b.jpg", 1_300_000_000_000L);
		middle = photo(legacy, "c.jpg", 1_200_000_000_000L);
	}

	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		emptyFolders();
	}

	private void open() {
		controller = Robolectric.buildActivity(PhotosActivity.class).setup();
		screen = controller.get();
		// Idles after setup so that loading posted to the main looper has filled the grid before
		// it is read.
		idle();
		grid = screen.findViewById(R.id.gridGallery);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PhotosAdapter adapter() {
		return (PhotosAdapter) grid.getAdapter();
	}

	private void tap(int position) {
		// Passes the position as both the position and the item id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	private void longPress(int position) {
		// performLongClick returns true only when a listener consumed the press, so this asserts
		// the grid handles long presses.
		assertTrue(grid.getChildAt(position).performLongClick());
		idle();
	}

	private View bar() {
		return screen.findViewById(R.id.actionLayout);
	}

	private boolean checked(int position) {
		View check = grid.getChildAt(position).findViewById(R.id.imgQueueMultiSelected);
		// An item counts as checked only when its marker is both visible and selected.
		return check.getVisibility() == View.VISIBLE && check.isSelected();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private static String helpText() {
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		return ((TextView) help.findViewById(R.id.help)).getText().toString();
	}

	private static void tapHelp() {
		ShadowDialog.getLatestDialog().findViewById(R.id.frameHelp).performClick();
		idle();
	}

	private static Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// started activity, or null when none is left.
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	@Test
	public void gridShowsBothFoldersNewestFirst() {
		open();
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < adapter().getCount(); i++) {
			paths.add(adapter().getItem(i).getImagePath());
		}
		assertEquals(Arrays.asList(newest.getPath(), middle.getPath(), oldest.getPath()), paths);
		assertEquals(3, grid.getChildCount());
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imgQueueMultiSelected).getVisibility());
		assertTrue(ImageLoader.getInstance().isInited());
		assertEquals(View.GONE, bar().getVisibility());
	}

	@Test
	public void tapZoomsOnThatPhotoAndImageTapCloses() {
		open();
		tap(1);
		ZoomImageDialog zoom = (ZoomImageDialog) ShadowDialog.getLatestDialog();
		assertTrue(zoom.isShowing());
		ViewPager pager = zoom.findViewById(R.id.zoomImage);
		// The pager holds all three photos and opens at the tapped index 1.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.getChildAt(0).performClick();
		idle();
		assertFalse(zoom.isShowing());
	}

	@Test
	public void zoomLetsGoOfThePagesItLeaves() {
		open();
		tap(0);
		ViewPager pager = ShadowDialog.getLatestDialog().findViewById(R.id.zoomImage);
		View first = pager.getChildAt(0);
		// Jumping to page 2 and back to page 0 leaves two children, and the original first view is
		// not among them. This shows that pages are dropped when left rather than kept.
		pager.setCurrentItem(2, false);
		pager.setCurrentItem(0, false);
		assertEquals(2, pager.getChildCount());
		assertEquals(-1, pager.indexOfChild(first));
	}

	@Test
	public void longPressSelectsTapsToggleAndLastDeselectLeavesSelection() {
		open();
		longPress(0);
		assertTrue(adapter().isShowCheckBox());
		assertTrue(checked(0));
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.imgQueueMultiSelected).getVisibility());
		tap(2);
		assertTrue(checked(2));
		tap(0);
		assertFalse(checked(0));
		assertEquals(View.VISIBLE, bar().getVisibility());
		tap(2);
		assertFalse(adapter().isPhotoSelected());
		assertFalse(adapter().isShowCheckBox());
		assertEquals(View.GONE, bar().getVisibility());
		assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.imgQueueMultiSelected).getVisibility());
		tap(2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ZoomImageDialog);
	}

	@Test
	public void deleteAsksThenCancelKeepsAndOkDeletesSelected() {
		open();
		longPress(0);
		tap(2);
		// Photos 0 and 2 (newest and oldest) are selected. Cancelling must keep both files and
		// leave all three items in the grid.
		click(R.id.delete);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.delete_photos_warning), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(newest.exists() && oldest.exists());
		assertEquals(3, adapter().getCount());
		click(R.id.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// OK deletes only the selected newest and oldest files, leaving middle as the single grid
		// item and hiding the bar.
		assertFalse(newest.exists() || oldest.exists());
		assertTrue(middle.exists());
		assertEquals(1, adapter().getCount());
		assertEquals(middle.getPath(), adapter().getItem(0).getImagePath());
		assertEquals(1, grid.getChildCount());
		assertEquals(View.GONE, bar().getVisibility());
	}

	private static void install(String pkg) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
		ComponentName share = new ComponentName(pkg, pkg + ".Share");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(share);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/*");
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(share, filter);
	}

	private static Intent chosen(String pkg) {
		// Checks that a chooser was started whose wrapped target is limited to pkg, and returns
		// that target.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(pkg, target.getPackage());
		return target;
	}

	@Test
	public void shareWithNoneOneAndSeveralSelected() throws Exception {
		install("com.twitter.android");
		install("com.instagram.android");
		open();
		String warning = screen.getString(R.string.share_warning);
		// With nothing selected, both share and facebook show share_warning, and nothing has been
		// started once the help is dismissed.
		click(R.id.share);
		assertEquals(warning, helpText());
		tapHelp();
		click(R.id.facebook);
		assertEquals(warning, helpText());
		tapHelp();
		assertNull(nextStarted());

		// Only middle is selected. Facebook is not installed, so DownloadAppDialog appears, and
		// its button opens the market page for that package.
		longPress(1);
		click(R.id.facebook);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadAppDialog);
		Dialog download = ShadowDialog.getLatestDialog();
		download.findViewById(R.id.btnDownload).performClick();
		assertFalse(download.isShowing());
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.facebook.katana"), store.getData());
		click(R.id.twitter);
		assertEquals(Uri.fromFile(middle), chosen("com.twitter.android").getParcelableExtra(Intent.EXTRA_STREAM));

		// Tapping 0 adds newest, making two selections. Instagram first shows the one-photo
		// warning and starts the chooser only after the help is tapped, sending one of the two
		// photos.
		tap(0);
		click(R.id.instagram);
		assertEquals(screen.getString(R.string.share_only_one_photo), helpText());
		assertNull(nextStarted());
		tapHelp();
		Uri sent = chosen("com.instagram.android").getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(sent.equals(Uri.fromFile(newest)) || sent.equals(Uri.fromFile(middle)));

		// The generic share with two selections sends ACTION_SEND_MULTIPLE carrying both URIs,
		// compared as a set because order is not fixed.
		click(R.id.share);
		Intent all = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, all.getAction());
		assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(newest), Uri.fromFile(middle))),
				new HashSet<>(all.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void downloadWithNoStoreInstalledClosesTheWarning() {
		// With checkActivities(true), startActivity throws when nothing resolves the intent, as
		// for the market link here. The test still expects the dialog to close without an error
		// escaping.
		shadowOf(Host.app()).checkActivities(true);
		open();
		longPress(1);
		click(R.id.facebook);
		Dialog download = ShadowDialog.getLatestDialog();
		download.findViewById(R.id.btnDownload).performClick();
		assertFalse(download.isShowing());
	}

	@Test
	public void closeFinishesAndReleasesImageLoader() {
		open();
		assertTrue(ImageLoader.getInstance().isInited());
		click(R.id.btnClose);
		assertTrue(screen.isFinishing());
		// The activity is torn down here and controller is cleared so close() does not do it
		// again. ImageLoader must be uninitialised after destroy.
		controller.pause().stop().destroy();
		controller = null;
		assertFalse(ImageLoader.getInstance().isInited());
	}
}
