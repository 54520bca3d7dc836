/*
 * Tests PhotosActivity's grid, which lists only PhotoStore's folder, shows the newest photo first,
 * and supports selecting and deleting. It also tests the zoom pager opened from the grid. Each
 * test empties the photo folders, creates files with the photo() helper, builds the activity and
 * idles the main looper so its loading finishes. The @After method closes the activity and empties
 * the folders again.
 */
package br.com.telvonex.alarme;

import static com.brisavio.alarm.lib.PhotosScreenTest.emptyFolders;
import static com.brisavio.alarm.lib.PhotosScreenTest.photo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import br.com.telvonex.alarme.adapter.PhotosAdapter;
import br.com.telvonex.alarme.utils.PhotoStore;
import unnamed.AlarmFileStore;

/** The first version's photo screen: PhotoStore's folder only, newest first, and delete. */
@RunWith(RobolectricTestRunner.class)
public class PhotosGridTest {
	/**
	 * Set by each test and closed by close(), which runs after every test.
	 */
	private ActivityController<PhotosActivity> controller;

	/**
	 * Destroys the activity before emptying the folders, so the next test starts with an empty
	 * photo folder.
	 */
	@After
	public void close() {
		controller.pause().stop().destroy();
		emptyFolders();
	}

	@Test
	public void gridOfPhotoStoreNewestFirstAndDeleteSelected() throws Exception {
		emptyFolders();
		File dir = new File(PhotoStore.getPhotoPath());
		// The larger third argument sorts first, so p2 (1_400_000_000_000) comes before p1
		// (1_100_000_000_000).
		File older = photo(dir, "p1.jpg", 1_100_000_000_000L);
		File newer = photo(dir, "p2.jpg", 1_400_000_000_000L);
		// p3 sits in AlarmFileStore's directory, which this screen does not list, so the count
		// below is 2, not 3.
		photo(AlarmFileStore.getAlarmDir(Host.app()), "p3.jpg", 1_500_000_000_000L);
		controller = Robolectric.buildActivity(PhotosActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = controller.get().findViewById(R.id.gridGallery);
		PhotosAdapter adapter = (PhotosAdapter) grid.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals(newer.getPath(), adapter.getItem(0).getImagePath());
		assertEquals(older.getPath(), adapter.getItem(1).getImagePath());
		// Each of the two items has a laid-out child view.
		assertEquals(2, grid.getChildCount());

		// A long click selects item 0 (the newer photo) and shows the action bar with Delete.
		assertTrue(grid.getChildAt(0).performLongClick());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.actionLayout).getVisibility());
		controller.get().findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the deletion and the adapter refresh run on the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(newer.exists());
		assertTrue(older.exists());
		assertEquals(1, adapter.getCount());
		assertEquals(1, grid.getChildCount());
		// With the selection gone after the delete, the action bar is hidden again.
		assertEquals(View.GONE, controller.get().findViewById(R.id.actionLayout).getVisibility());
	}

	@Test
	public void zoomLetsGoOfThePagesItLeaves() throws Exception {
		emptyFolders();
		// Three photos, so there is a page two steps away from the first.
		for (int i = 1; i <= 3; i++) {
			photo(new File(PhotoStore.getPhotoPath()), "z" + i + ".jpg", 1_100_000_000_000L + i);
		}
		controller = Robolectric.buildActivity(PhotosActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = controller.get().findViewById(R.id.gridGallery);
		// Clicking item 0 opens the zoom dialog on the first page.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = ShadowDialog.getLatestDialog().findViewById(R.id.zoomImage);
		// Keeps the view of page 0 so it can be checked after the pager moves away and back.
		View first = pager.getChildAt(0);
		// At page 2, page 0 lies outside ViewPager's default one-page offscreen limit, so its view
		// is removed. Coming back builds a new view, and the kept one is no longer a child.
		pager.setCurrentItem(2, false);
		pager.setCurrentItem(0, false);
		assertEquals(-1, pager.indexOfChild(first));
	}
}
