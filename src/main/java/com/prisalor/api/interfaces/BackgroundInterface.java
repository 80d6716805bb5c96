package com.prisalor.api.interfaces;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A screen whose background is painted from an image URL or its tab's colour.
 */
public interface BackgroundInterface {

    /**
     * The view that gets painted; the tests read the outcome from its background.
     */
    View getBackgroundView();

    String getBackgroundURL();

    void setBackgroundURL(String url);

    void loadBackground();

    void onBackgroundLoaded(Bitmap bitmap);
}
