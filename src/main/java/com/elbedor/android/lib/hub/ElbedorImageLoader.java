/*
 * Provides a lazily created singleton around Volley's ImageLoader with its own request queue and a
 * small in-memory bitmap cache. Cover images for points of interest are fetched from URLs built
 * from an id, an optional size and a crop flag; the get methods pass any other URL straight
 * through with the same listener and sizing options.
 */
package com.elbedor.android.lib.hub;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.helpers.ServerHelper;

public class ElbedorImageLoader {

    /**
     * Each size's resolution string becomes a path segment of the bitmap URL.
     */
    public enum Size {
        LARGE("640x480"),
        SMALL("320x240"),
        THUMB("160x120");

        private String res;

        Size(String res) {
            this.res = res;
        }

        private String getRes() {
            return res;
        }
    }

    /**
     * Created on the first getInstance call; the queue and cache live as long as the process.
     */
    private static ElbedorImageLoader instance;

    public static ElbedorImageLoader getInstance() {
        if (instance == null) {
            instance = new ElbedorImageLoader();
        }
        return instance;
    }

    private ImageLoader imageLoader;

    /**
     * Uses a queue of its own, separate from the hub's queues, so image loading is not queued
     * behind hub requests.
     */
    private ElbedorImageLoader() {
        RequestQueue queue = Volley.newRequestQueue(CityMaps2GoApplication.get());
        queue.start();

        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            // LruCache counts entries here because sizeOf is not overridden, so at most 30 bitmaps
            // are held regardless of their pixel size.
            private final LruCache<String, Bitmap>
                    mCache = new LruCache<String, Bitmap>(30);

            @Override
            public void putBitmap(String key, Bitmap bitmap) {
                mCache.put(key, bitmap);
            }

            @Override
            public Bitmap getBitmap(String key) {
                return mCache.get(key);
            }
        });
    }

    @NonNull
    private String buildBitmapUrl(long uniqueid, Size size, boolean returnCrop) {
        Uri.Builder builder = Uri.parse(ServerHelper.url("http://bitmap.maps.example/")).buildUpon().appendPath("poi").appendPath(String.valueOf(uniqueid));
        if (size != null) {
            builder.appendPath(size.getRes());
        }
        builder.appendQueryParameter("returnCrop", (returnCrop ? "yes" : "no"));
        return builder.build().toString();
    }


    /**
     * All three variants build the same URL and differ only in the sizing options passed to
     * Volley.
     */
    public ImageLoader.ImageContainer getCoverImage(long poiId, Size size, boolean returnCrop,
                                                    ImageLoader.ImageListener listener) {
        return imageLoader.get(buildBitmapUrl(poiId, size, returnCrop), listener);
    }

    public ImageLoader.ImageContainer getCoverImage(long poiId, Size size, boolean returnCrop,
                                                    ImageLoader.ImageListener listener, int maxWidth, int maxHeight) {
        return imageLoader.get(buildBitmapUrl(poiId, size, returnCrop), listener, maxWidth, maxHeight);
    }

    public ImageLoader.ImageContainer getCoverImage(long poiId, Size size, boolean returnCrop,
                                                    ImageLoader.ImageListener listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        return imageLoader.get(buildBitmapUrl(poiId, size, returnCrop), listener, maxWidth, maxHeight, scaleType);
    }

    public ImageLoader.ImageContainer get(String requestUrl,
                                                    ImageLoader.ImageListener listener) {
        return imageLoader.get(requestUrl, listener);
    }

    public ImageLoader.ImageContainer get(String requestUrl,
                                                    ImageLoader.ImageListener listener, int maxWidth, int maxHeight) {
        return imageLoader.get(requestUrl, listener, maxWidth, maxHeight);
    }

    public ImageLoader.ImageContainer get(String requestUrl,
                                                    ImageLoader.ImageListener listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        return imageLoader.get(requestUrl, listener, maxWidth, maxHeight, scaleType);
    }
}
