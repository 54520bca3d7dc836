/*
 * Opens a full-screen, translucent pager of photos that starts on the page at startIndex. Each
 * page is an ImageView filled asynchronously by the shared image loader from the item's local file
 * path, and tapping any image dismisses the whole dialog. The adapter reads the list given to the
 * constructor directly, so the list's current size is the page count.
 */
package unnamed;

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

    List<PhotoItem> images;

    int startIndex;

    public ZoomImageDialog(final Context context, List<PhotoItem> images, final int startIndex) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setCancelable(true);
        setContentView(R.layout.zoom_image);

        getWindow().setWindowAnimations(R.style.CustomDialog);

        this.images = images;
        this.startIndex = startIndex;

        ViewPager viewPager = (ViewPager) findViewById(R.id.zoomImage);
        viewPager.setAdapter(new ImagePagerAdapter());
        // ViewPager clamps the index to the adapter's range, so an index past the end opens the
        // last photo.
        viewPager.setCurrentItem(startIndex);
    }

    class ImagePagerAdapter extends PagerAdapter {

        /**
         * Views are cached per position while their page is held, and dropped in destroyItem.
         */
        Map<Integer, ImageView> imageViews = new HashMap<>();

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {

            // Dropping the cached view here means a page that comes back into range gets a fresh
            // ImageView and a new load.
            ImageView imageView = imageViews.remove(position);
            container.removeView(imageView);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity check
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            // A cached view is reused only while its position is instantiated and not yet
            // destroyed; otherwise a new view is created and its load started.
            ImageView imageView = imageViews.get(position);

            if (imageView == null){
                imageView = new ImageView(getContext());

                ImageLoaderUtil.getImageLoader(getContext()).displayImage("file://" + images.get(position).getImagePath(), imageView, (ImageLoadingListener) null);
                imageViews.put(position, imageView);
            }

            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dismiss();
                }
            });

            return imageView;
        }
    }
}
