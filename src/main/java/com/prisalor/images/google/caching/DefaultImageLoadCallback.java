package com.prisalor.images.google.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Told on the main thread how a load ended: by default the image becomes the view's background,
 * and a load that fails removes it.
 */
public class DefaultImageLoadCallback {

    private final Context mContext;

    public DefaultImageLoadCallback(Context context) {
        mContext = context;
    }

    public void onImageLoaded(String imageUrl, Bitmap bitmap, View view) {
        // The context's resources let the drawable scale the bitmap for the screen density.
        view.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
    }

    public void onClearImage(String imageUrl, View view) {
        // Removes whatever was there before, colour included.
        view.setBackground(null);
    }
}
