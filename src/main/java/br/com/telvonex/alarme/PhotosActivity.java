/*
 * Shows the files in PhotoStore's folder as a grid, newest first, and lets the user select photos
 * to delete or share. A long-press puts PhotosAdapter into checkbox mode. After that a tap changes
 * an item's selection; before it, a tap opens a zoom dialog. The bottom action bar follows the
 * adapter's isPhotoSelected after every selection change and after deletion. Sharing to a given
 * app package sends only the first selected photo, while the generic share sends every selected
 * one. Countly tracks the session from onStart/onStop and records share events; its failures are
 * only logged.
 */
package br.com.telvonex.alarme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.telvonex.alarme.adapter.PhotoItem;
import br.com.telvonex.alarme.adapter.PhotosAdapter;
import br.com.telvonex.alarme.dialog.DownloadWarningDialog;
import br.com.telvonex.alarme.dialog.ZoomImageDialog;
import br.com.telvonex.alarme.utils.ImageLoaderUtil;
import br.com.telvonex.alarme.utils.PhotoStore;
import br.com.telvonex.alarme.utils.Util;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ly.count.android.api.Countly;

public class PhotosActivity extends Activity implements View.OnClickListener {

	private GridView gridView;
	private PhotosAdapter photosAdapter;

	// TOP BAR ACTION
	private ImageView btnClose;
	private ImageButton btnDelete;

	// BOTTOM ACTION
	private LinearLayout actionLayout;
	private LinearLayout shareLayout;
	private ImageView facebook;
	private ImageView twitter;
	private ImageView instagram;
	private ImageView share;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_layout);

		actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
		shareLayout = (LinearLayout) findViewById(R.id.shareLayout);

		btnClose = (ImageView) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
		btnDelete = (ImageButton) findViewById(R.id.delete);
		btnDelete.setOnClickListener(this);

		facebook = (ImageView) findViewById(R.id.facebook);
		facebook.setOnClickListener(this);
		twitter = (ImageView) findViewById(R.id.twitter);
		twitter.setOnClickListener(this);
		instagram = (ImageView) findViewById(R.id.instagram);
		instagram.setOnClickListener(this);
		share = (ImageView) findViewById(R.id.share);
		share.setOnClickListener(this);

		gridView = (GridView) findViewById(R.id.gridGallery);
		gridView.setFastScrollEnabled(true);

		// Kept final because the click listener hands this same list to ZoomImageDialog.
		final List<PhotoItem> photoList = getGalleryPhotos();
		photosAdapter = new PhotosAdapter(this, photoList);
		// The two true flags make the image loader pause while the grid scrolls and while it
		// flings, which keeps scrolling smooth.
		PauseOnScrollListener listener = new PauseOnScrollListener(
				ImageLoaderUtil.getImageLoader(PhotosActivity.this), true, true);
		gridView.setOnScrollListener(listener);
		gridView.setAdapter(photosAdapter);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Checkbox mode is switched on before the selection changes, so the first
				// long-press both reveals the checkboxes and acts on the pressed photo.
				photosAdapter.setShowCheckBox(true);
				photosAdapter.changeSelection(view, position);
				if (photosAdapter.isPhotoSelected()) {
					showActionLayout();
				} else {
					hideActionLayout();
				}
				return true;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Once checkbox mode is on, a plain tap edits the selection instead of opening the
				// zoom view.
				if (photosAdapter.isShowCheckBox()) {
					photosAdapter.changeSelection(view, position);
					if (photosAdapter.isPhotoSelected()) {
						showActionLayout();
					} else {
						hideActionLayout();
					}
				} else {
					// The dialog gets the full list plus the tapped position rather than a single
					// photo.
					ZoomImageDialog dialog = new ZoomImageDialog(
							PhotosActivity.this, photoList, position);
					dialog.show();
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics errors of any kind, Errors included, are logged and swallowed so they never
		// break the activity lifecycle.
		try {
			Countly.sharedInstance().onStart();
		} catch (Throwable e) {
			Log.e("PhotosActivity", e.toString());
		}
	}

	@Override
	protected void onStop() {
		// Countly is stopped before super.onStop, mirroring onStart, which starts it after
		// super.onStart.
		try {
			Countly.sharedInstance().onStop();
		} catch (Throwable e) {
			Log.e("PhotosActivity", e.toString());
		}
		super.onStop();
	}

	/**
	 * Never returns null. A missing folder, an unreadable one (listFiles gives null) or an empty
	 * one all yield an empty list. Nothing is filtered by type, so every entry in the folder
	 * becomes an item.
	 */
	private ArrayList<PhotoItem> getGalleryPhotos() {
		ArrayList<PhotoItem> galleryList = new ArrayList<PhotoItem>();
		File folder =  new File(PhotoStore.getPhotoPath());
		if(folder.exists()){
			final File[] files = folder.listFiles();
			if(files!=null && files.length!=0){ 
				List<File> fileList = new ArrayList<File>();
				// Copies the array into a List so Collections.sort can order it.
				for (File file : files) {
					fileList.add(file);
				}
				// newest first
				Collections.sort(fileList, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						long left = lhs.lastModified();
						long right = rhs.lastModified();
						// Sorts in descending order of modification time. For files stamped 100
						// and 200, compare(file100, file200) returns 1, so file200 comes first.
						// Plain comparisons are used rather than subtracting the two longs.
						return left < right ? 1 : (left == right ? 0 : -1);
					}
				});
				
				for (File file : fileList) {
					PhotoItem item = new PhotoItem();
					item.setSDCardPath(file.getPath());
					galleryList.add(item);
				}
				return galleryList;
			}
			return galleryList;
		}
		return galleryList;
	}
	

	/**
	 * The visibility check keeps repeated selections from replaying the slide-in animation.
	 */
	private void showActionLayout() {
		if (actionLayout.getVisibility() != View.VISIBLE) {
			actionLayout.setVisibility(View.VISIBLE);
			Animation inAnimation = AnimationUtils.loadAnimation(PhotosActivity.this, R.anim.in_bottom2top);
			actionLayout.setAnimation(inAnimation);
		}
	}

	/**
	 * The slide-out animation is attached before the bar is set to GONE, and the guard skips it
	 * when the bar is already hidden.
	 */
	private void hideActionLayout() {
		if (actionLayout.getVisibility() != View.GONE) {
			Animation outAnimation = AnimationUtils.loadAnimation(PhotosActivity.this, R.anim.out_top2bottom);
			actionLayout.setAnimation(outAnimation);
			actionLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by reference identity against the views stored in onCreate.
		if (v == btnClose) {
			finish();
		} else if (v == btnDelete) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.delete_photos_warning)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// This runs only after the user confirms. The adapter removes
									// the selected photos, then the grid is notified and re-bound
									// so it redraws the reduced set, and the action bar is hidden.
									photosAdapter.deletePhotos();
									photosAdapter.notifyDataSetChanged();					
									gridView.setAdapter(photosAdapter);
									hideActionLayout();
								}
							}).setNegativeButton(R.string.cancelar, null)
					.show();
		} else if(v==facebook){
			sharePhotos("com.facebook.katana","Facebook");
		} else if(v==twitter){
			sharePhotos("com.twitter.android", "Twitter");
		} else if(v==instagram){
			sharePhotos("com.instagram.android", "Instagram");
		} else if(v==share){
			sharePhotos();
		}
	}

	/**
	 * Shares to the app identified by packageName. The name argument is used for the download
	 * prompt and the analytics event name.
	 */
	private void sharePhotos(final String packageName, final String name){
		final ArrayList<Uri> uriList = photosAdapter.getSelectedFile();	
		// With nothing selected, the user sees a help warning instead.
		if(uriList.size()==0){
			Util.onHelpClick(PhotosActivity.this,
					getString(R.string.share_warning));
		} else {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			boolean installed = false;
			// Queries every activity that accepts an image ACTION_SEND and flags the target as
			// installed if any of them belongs to packageName.
			List<ResolveInfo> resInfo = getPackageManager()
					.queryIntentActivities(shareIntent, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					if (info.activityInfo.packageName
							.equals(packageName)) {
						installed = true;
					}
				}
			}
			
			if (installed) {
				// With more than one photo selected, the user is told only one can be shared. The
				// share then runs when that dialog is dismissed, using the first selected URI.
				if(uriList.size()>1){
					Util.onHelpClick(PhotosActivity.this, getString(R.string.share_only_one_photo),
							new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									shareIntent.setPackage(packageName);
									shareIntent.putExtra(Intent.EXTRA_STREAM,uriList.get(0));
									// The intent is restricted to the package, so the chooser
									// lists only that app's matching activities.
									startActivity(Intent.createChooser( shareIntent,getString(R.string.share_it)));
									try {
										// The event name is "ShareTo" followed by the display name
										// passed in.
										Countly.sharedInstance().recordEvent("ShareTo" + name,1);							
									} catch (Throwable e) {
										Log.e("PhotosActivity", e.toString());
									}
								}
							});
				}else{
					shareIntent.setPackage(packageName);
					shareIntent.putExtra(Intent.EXTRA_STREAM,uriList.get(0));
					startActivity(Intent.createChooser(shareIntent,getString(R.string.share_it)));

					try {
						Countly.sharedInstance().recordEvent("ShareTo" + name, 1);							
					} catch (Throwable e) {
						Log.e("PhotosActivity", e.toString());
					}
				}
			} else {
				// If the target app is missing, a dialog is shown with its package and name
				// instead of sharing.
				DownloadWarningDialog dialog = new DownloadWarningDialog(PhotosActivity.this,packageName,name);
				dialog.show();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the adapter's data and tears down the image loader obtained from
		// ImageLoaderUtil in onCreate.
		super.onDestroy();
		photosAdapter.clear();
		ImageLoaderUtil.destroyImageLoader();
	}
	/**
	 * The generic share: all selected URIs go out in one ACTION_SEND_MULTIPLE chooser, with no
	 * package restriction. The event is recorded before the chooser opens.
	 */
	private void sharePhotos() {
		ArrayList<Uri> uriList = photosAdapter.getSelectedFile();	
		if(uriList.size()==0){
			Util.onHelpClick(PhotosActivity.this,
					getString(R.string.share_warning));
		} else {
			try {
				Countly.sharedInstance().recordEvent("SharePhotos", 1);
			} catch (Throwable e) {
				Log.e("PhotosActivity", e.toString());
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("image/*");
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uriList);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_it)));
		}	
	}
}
