/*
 * Shows full-screen photos from a list of PhotoItem, one per page, starting at a given index. An
 * inner PagerAdapter builds each page as an ImageView that loads the item's local file path
 * through the shared image loader. Tapping any image closes the dialog.
 */
package br.com.telvonex.alarme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.adapter.PhotoItem;
import br.com.telvonex.alarme.utils.ImageLoaderUtil;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZoomImageDialog extends Dialog {
	
	List<PhotoItem> list;
	int position;
	
	/**
	 * position should be a valid index into list; it is used only to choose the first page shown.
	 */
	public ZoomImageDialog(Context context, List<PhotoItem> list, int position) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		this.setCancelable(true);
		this.setContentView(R.layout.zoom_image);
		this.getWindow().setWindowAnimations(R.style.CustomDialog);
		
		this.list = list;
		this.position = position;
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.zoomImage);
		viewPager.setAdapter(new ImagePagerAdapter());
		// This is called after setAdapter so that the pager opens on the chosen photo and not on
		// page 0.
		viewPager.setCurrentItem(position);
	}
	
	class ImagePagerAdapter extends PagerAdapter {

		 /**
		  * Views are kept by page position while the pager holds the page, and dropped from the map
		  * in destroyItem.
		  */
		 Map<Integer, ImageView> viewMap = new HashMap<Integer, ImageView>();
		 
		
         public int getCount() {
             return list.size();
         }

         
         
         /**
          * instantiateItem returns the ImageView itself as the page key, so comparing by identity
          * is enough.
          */
         public boolean isViewFromObject(View view, Object object) {
             return view == object;
         }

         
         
         public void destroyItem(ViewGroup container, int position, Object object) {
        	 	// Detaches the view from the pager and drops it from viewMap.
        	 	ImageView imageView = viewMap.remove(position);
        	 	container.removeView(imageView);
         }

         public Object instantiateItem(ViewGroup container, int position) {
        	 	ImageView imageView = viewMap.get(position);
        	 	
        	 	if (imageView == null){
        	 		imageView = new ImageView(getContext());
        	 		ImageLoaderUtil.getImageLoader(getContext()).displayImage("file://" + list.get(position).getImagePath(), imageView, (ImageLoadingListener) null);
        	 		// cached so destroyItem can remove this page's view later
        	 		viewMap.put(position, imageView);
        	 	}
        	 	
                ViewGroup.LayoutParams layoutParams = 
                    new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                container.addView(imageView, layoutParams);
                
                // Every page gets this listener, so tapping the image on any page dismisses the
                // whole dialog.
                imageView.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						dismiss();
					}
				});
                
                return imageView;
         }

         
     }
	
	
}
