/*
 * Adapter for a selectable photo gallery that builds one ViewHolder per PhotoItem and loads each
 * image asynchronously from its file path. Selection mode (showCheckbox) controls the checkmarks.
 * changeSelection toggles items only in that mode and leaves the mode once nothing is selected.
 * deletePhotos removes the selected items and their files, then asks the media scanner to refresh.
 * The adapter never calls notifyDataSetChanged itself, so callers must do so after deletePhotos or
 * clear.
 */
package br.com.telvonex.alarme.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.utils.ImageLoaderUtil;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhotosAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater infalter;
	/**
	 * A copy of the caller's list, so later changes to that list are not seen here.
	 */
	private ArrayList<PhotoItem> data = new ArrayList<PhotoItem>();

	/**
	 * PhotoItem keeps Object's equals and hashCode, so holders are looked up by item instance and
	 * not by position.
	 */
	private Map<PhotoItem, ViewHolder> viewList = new HashMap<PhotoItem, ViewHolder>();

	float displayWidth;
	float displayHeight;

	public PhotosAdapter(Context context, List<PhotoItem> data) {
		super();
		this.context = context;
		this.infalter = LayoutInflater.from(context);
		this.data.addAll(data);
		// getDimension returns pixel values for the current display.
		displayWidth = context.getResources().getDimension(
				R.dimen.photo_width);
		displayHeight = context.getResources().getDimension(
				R.dimen.photo_height);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PhotoItem getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// Ids equal positions, so they shift after deletePhotos removes items.
		return position;
	}

	public void changeSelection(View v, int position) {
		// Taps outside selection mode do nothing here. The holder lookup relies on getView having
		// already built one for this item.
		if (showCheckbox) {
			PhotoItem group = data.get(position);
			group.isSeleted = !group.isSeleted;
			ViewHolder holder = viewList.get(group);
			holder.imgQueueMultiSelected.setSelected(group.isSeleted);
			// Deselecting the last selected item leaves selection mode and hides every checkmark.
			if (!isPhotoSelected()) {
				setShowCheckBox(false);
			}
		}
	}
	
	public boolean isPhotoSelected() {
		boolean select = false;
		for (PhotoItem group : data) {
			if (group.isSeleted) {
				select = true;
				break;
			}
		}
		return select;
	}

	/**
	 * convertView is ignored: each item keeps its own inflated view in its holder.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PhotoItem item = data.get(position);
		ViewHolder holder = viewList.get(item);

		// Create Holder
		if (holder == null) {
			holder = new ViewHolder();
			viewList.put(item, holder);
		}

		if (holder.convertView == null) {
			holder.convertView = infalter.inflate(R.layout.gallery_item, null);
			holder.imgQueue = (ImageView) holder.convertView
					.findViewById(R.id.imgQueue);
			holder.progressBar = (ProgressBar) holder.convertView
					.findViewById(R.id.progressBar1);
			holder.imgQueueMultiSelected = (ImageView) holder.convertView
					.findViewById(R.id.imgQueueMultiSelected);
		}

		holder.imgQueue.setTag(position);
		
    	// A loaded image is not reloaded. Its checkmark is updated directly by changeSelection and
    	// showCheckbox() instead of here.
    	if (!holder.imageLoaded) {
        	try {
        		final ViewHolder currentHolder = holder; 
    			ImageLoaderUtil.getImageLoader(context).displayImage("file://"+item.sdcardPath, holder.imgQueue, new SimpleImageLoadingListener() {
    				@Override
    				public void onLoadingStarted(String imageUri, View view) {
    					currentHolder.imgQueue.setImageBitmap(null);
    					currentHolder.progressBar.setVisibility(View.VISIBLE);
    					super.onLoadingStarted(imageUri, view);
    				}
    				
    	    		@Override
    	    		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    	    			super.onLoadingComplete(imageUri, view, loadedImage);
    	    			currentHolder.progressBar.setVisibility(View.GONE);
    	    			currentHolder.imageLoaded = true;
    	    		}
    	    	});
    	
				holder.imgQueueMultiSelected.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
				holder.imgQueueMultiSelected.setSelected(item.isSeleted);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}

		return holder.convertView;
	}

	  /**
	   * Applies the current mode to every holder created so far, including off-screen ones.
	   */
	  private void showCheckbox() {
			Set<Map.Entry<PhotoItem, ViewHolder>> set = viewList.entrySet();
			for (Map.Entry<PhotoItem, ViewHolder> groupViewHolder : set) {
				groupViewHolder.getValue().imgQueueMultiSelected.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
			}
	  }

	  boolean showCheckbox;
	  public boolean isShowCheckBox() {
		  return showCheckbox;
	  }
	  
	  public void setShowCheckBox(boolean showCheckbox) {
		  // Acts only on an actual change, so repeated calls skip walking all holders.
		  if (showCheckbox != this.showCheckbox) {
			  this.showCheckbox = showCheckbox;
			  showCheckbox();
		  }
	  }

	public class ViewHolder {
		View convertView;
		ImageView imgQueueMultiSelected;
		ImageView imgQueue;
		ProgressBar progressBar;
		/**
		 * Set only by a completed load, so a failed load leaves it false and the next getView
		 * tries again.
		 */
		boolean imageLoaded;
	}

  public void deletePhotos() {
    int size = data.size();
    List<String> deletedPath = new ArrayList<String>();
    // Iterating backward keeps unvisited indices valid after remove(i). With size 3 and items 0
    // and 2 selected, index 2 goes first and index 0 is unchanged.
    for(int i = size-1; i >= 0; i--) {
      PhotoItem group = data.get(i);
      if (group.isSeleted) {
        data.remove(i);
        viewList.remove(group);
        File file = new File(group.sdcardPath);
        // The delete result is ignored, and the path is still passed to the scanner.
        file.delete();
        deletedPath.add(group.sdcardPath);
      }
    }
    // No selected items remain, so selection mode ends.
    setShowCheckBox(false);
	  // Below Jelly Bean, a media-mounted broadcast rescans all external storage. From Jelly Bean
	  // on, only the deleted paths are scanned, and the callback just logs.
	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		  context.sendBroadcast(new Intent(
			        Intent.ACTION_MEDIA_MOUNTED,
			        Uri.parse("file://" + 
			                Environment.getExternalStorageDirectory())));
	  } else {
		  	MediaScannerConnection.scanFile(context,
		  	    deletedPath.toArray(new String[] {}), null,
		  	    new MediaScannerConnection.OnScanCompletedListener() {
		  	        public void onScanCompleted(String path, Uri uri) {
		  	         Log.i("ExternalStorage", "Scanned " + path + ":");
		  	            Log.i("ExternalStorage", "-> uri=" + uri);
		  	        }
		  	});

	  
	  }
  }

	public ArrayList<Uri> getSelectedFile() {
	    int size = data.size();
	    ArrayList<Uri> files = new ArrayList<Uri>();
	    // Backward iteration returns URIs in reverse list order.
	    for(int i = size-1; i >= 0; i--) {
	      PhotoItem group = data.get(i);
	      if (group.isSeleted) {
	    	files.add(Uri.fromFile(new File(group.sdcardPath)));
	      }
	    }
	    return files;
	}
	  
	public int getSelectedCount() {
    int size = data.size();
    int count = 0;
    for(int i = size-1; i >= 0; i--) {
      PhotoItem group = data.get(i);
      if (group.isSeleted) {
        count++;
      }
    }

	  return count;
	}

  public void clear() {
    // The holders are dropped too, so views are rebuilt and images reloaded for any new data.
    data.clear();
    viewList.clear();;
  }

}
