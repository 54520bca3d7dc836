package com.brisavio.alarm.lib;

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

import java.util.ArrayList;
import java.util.List;

import br.com.telvonex.alarme.R;
import unnamed.DownloadAppDialog;
import br.com.telvonex.alarme.utils.ImageLoaderUtil;
import unnamed.AlarmFileStore;
import unnamed.CommonUtils;
import br.com.telvonex.alarme.adapter.PhotosAdapter;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import ly.count.android.api.Countly;
import unnamed.ZoomImageDialog;

/**
 * Grid of stored alarm photos. A long press enters selection mode. While any photo is selected the
 * action bar is shown, and its buttons delete or share the selection.
 */
public class PhotosActivity extends Activity implements View.OnClickListener {

    private ImageView closeButton;
    private PhotosAdapter photoAdapter;
    private GridView gridGallery;
    private LinearLayout actionLayout;
    private LinearLayout shareLayout;
    private ImageButton deleteButton;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView instagramButton;
    private ImageView shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_layout);

        actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
        shareLayout = (LinearLayout) findViewById(R.id.shareLayout);

        closeButton = (ImageView) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);

        deleteButton = (ImageButton) findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);

        facebookButton = (ImageView) findViewById(R.id.facebook);
        facebookButton.setOnClickListener(this);

        twitterButton = (ImageView) findViewById(R.id.twitter);
        twitterButton.setOnClickListener(this);

        instagramButton = (ImageView) findViewById(R.id.instagram);
        instagramButton.setOnClickListener(this);

        shareButton = (ImageView) findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        gridGallery = (GridView) findViewById(R.id.gridGallery);
        gridGallery.setFastScrollEnabled(true);

        // The same list backs the adapter and the zoom dialog, so a grid position is also the
        // dialog's start index.
        final List list = AlarmFileStore.loadAlarmItems(this);

        photoAdapter = new PhotosAdapter(this, list);

        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoaderUtil.getImageLoader(this), true, true);
        gridGallery.setOnScrollListener(listener);
        gridGallery.setAdapter(photoAdapter);

        gridGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection mode is switched on first, so the first long press already selects the
                // pressed item. Returning true consumes the press, so onItemClick does not toggle
                // it again.
                photoAdapter.setShowCheckBox(true);
                photoAdapter.changeSelection(view, position);
                if (photoAdapter.isPhotoSelected()) {
                    showActionLayout();
                } else {
                    hideActionLayout();
                }

                return true;
            }
        });

        gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (photoAdapter.isShowCheckBox()) {
                    photoAdapter.changeSelection(view, position);
                    if (photoAdapter.isPhotoSelected()) {
                        showActionLayout();
                    } else {
                        hideActionLayout();
                    }
                } else {
                    // Outside selection mode, a tap opens the zoomed view at the tapped photo.
                    ZoomImageDialog dialog = new ZoomImageDialog(PhotosActivity.this, list, position);
                    dialog.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoAdapter.clear();
        ImageLoaderUtil.destroyImageLoader();
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            finish();
        } else if (v == deleteButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.delete_photos_warning)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            photoAdapter.deletePhotos();
                            photoAdapter.notifyDataSetChanged();
                            // Setting the adapter again makes the grid rebuild every item view and
                            // scroll back to the top.
                            gridGallery.setAdapter(photoAdapter);
                            hideActionLayout();
                        }
                    })
                    .setNegativeButton(R.string.cancelar, null)
                    .show();
        } else if (v == shareButton) {
            sharePhotos();
        } else if (v == facebookButton) {
            sharePhotosTo("com.facebook.katana", "Facebook");
        } else if (v == twitterButton) {
            sharePhotosTo("com.twitter.android", "Twitter");
        } else if (v == instagramButton) {
            sharePhotosTo("com.instagram.android", "Instagram");
        }
    }

    /**
     * Sends the selection to one app. Here "installed" means the package has an activity that
     * accepts an image ACTION_SEND; otherwise the user is offered a download of the app. Only one
     * photo is sent: with several selected, the first one goes after the warning dialog closes.
     */
    private void sharePhotosTo(String packageName, String screenName) {
        final ArrayList<Uri> uris = photoAdapter.getSelectedFile();
        // An empty selection only shows a hint.
        if (uris.size() == 0) {
            CommonUtils.showHelp(this, getString(R.string.share_warning));
        } else {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            // This query runs before setPackage, so the list holds every image share target on the
            // device.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

            final String pkgName = packageName;
            boolean installed = false;
            if (!list.isEmpty()) {
                for (ResolveInfo resInfo : list) {
                    if (resInfo.activityInfo.packageName.equals(pkgName)) {
                        installed = true;
                    }
                }
            }

            if (installed) {
                if (uris.size() > 1) {
                    String msg = getString(R.string.share_only_one_photo);
                    // Sharing runs from the dismiss listener, so it happens however the warning is
                    // closed.
                    CommonUtils.showHelpDialog(this, msg, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            intent.setPackage(pkgName);
                            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            // With the package set, the chooser offers only that app's activities.
                            startActivity(Intent.createChooser(intent, getString(R.string.share_it)));
                            try {
                                // Tracking errors are caught so analytics cannot crash the share
                                // flow.
                                Countly.sharedInstance().recordEvent("ShareTo" + screenName, 1);
                            } catch (Throwable e) {
                                Log.e("PhotosActivity", e.toString());
                            }
                        }
                    });
                } else {
                    intent.setPackage(pkgName);
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    startActivity(Intent.createChooser(intent, getString(R.string.share_it)));
                    try {
                        Countly.sharedInstance().recordEvent("ShareTo" + screenName, 1);
                    } catch (Throwable e) {
                        Log.e("PhotosActivity", e.toString());
                    }
                }
            } else {
                new DownloadAppDialog(this, packageName, screenName).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Analytics failures are only logged, so they cannot break the lifecycle callbacks.
            Countly.sharedInstance().onStart();
        } catch (Throwable e) {
            Log.e("PhotosActivity", e.toString());
        }
    }

    @Override
    protected void onStop() {
        // Stop is reported before super.onStop, mirroring onStart, which reports after
        // super.onStart.
        try {
            Countly.sharedInstance().onStop();
        } catch (Throwable e) {
            Log.e("PhotosActivity", e.toString());
        }
        super.onStop();
    }

    /**
     * The visibility check makes repeated calls no-ops, so the slide-in does not restart on every
     * toggle.
     */
    private void showActionLayout() {
        if (actionLayout.getVisibility() != View.VISIBLE) {
            actionLayout.setVisibility(View.VISIBLE);
            Animation inBottom2Top = AnimationUtils.loadAnimation(this, R.anim.in_bottom2top);
            actionLayout.setAnimation(inBottom2Top);
        }
    }

    /**
     * Likewise a no-op when the bar is already hidden.
     */
    private void hideActionLayout() {
        if (actionLayout.getVisibility() != View.GONE) {
            Animation outTop2Bottom = AnimationUtils.loadAnimation(this, R.anim.out_top2bottom);
            actionLayout.setAnimation(outTop2Bottom);
            actionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends every selected photo in one ACTION_SEND_MULTIPLE intent, unlike sharePhotosTo, which
     * sends only the first. The event is tracked before the chooser opens.
     */
    private void sharePhotos() {
        ArrayList<Uri> uris = photoAdapter.getSelectedFile();
        if (uris.size() == 0) {
            CommonUtils.showHelp(this, getString(R.string.share_warning));
        } else {
            try {
                Countly.sharedInstance().recordEvent("SharePhotos", 1);
            } catch (Throwable e) {
                Log.e("PhotosActivity", e.toString());
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("image/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_it)));
        }
    }
}
