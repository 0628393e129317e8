/*
 * Supplies the pages of a photo pager. Each page is a new TouchImageView that fills the container
 * and loads the photo's large image through the shared image loader. destroyItem removes that same
 * view again. The page view also serves as its own key object, which is what isViewFromObject
 * compares.
 */
package com.elbedor.android.lib.ui.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.ui.views.TouchImageView;

import java.util.List;

/**
 * One zoomable page per photo, each loading the photo's large image.
 */
public class PoiImagePagerAdapter extends PagerAdapter {

    private final Activity mActivity;
    private final List<ImageObject> mImages;

    public PoiImagePagerAdapter(Activity activity, List<ImageObject> images) {
        this.mActivity = activity;
        this.mImages = images;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of an exception.
        return mImages == null ? 0 : mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final TouchImageView imageView = new TouchImageView(mActivity);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        String url = mImages.get(position).getLargeImage();
        // Without a URL, no request is made and the page stays blank.
        if (StringHelper.isNotEmpty(url)) {
            ImageLoader.ImageContainer imageContainer = ElbedorImageLoader.getInstance().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // The listener may be called first with no bitmap, before the load finishes;
                    // such a call is ignored, and the later call with the image fills the page.
                    if (response.getBitmap() != null) {
                        imageView.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e("PoiImagePagerAdapter.instantiateItem", error);
                }
            });
            // Shows a bitmap the returned container already holds, without waiting for the
            // listener.
            if (imageContainer.getBitmap() != null) {
                imageView.setImageBitmap(imageContainer.getBitmap());
            }
        }
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes instantiateItem by removing the view that was returned as the page's key.
        container.removeView((View) object);
    }
}
