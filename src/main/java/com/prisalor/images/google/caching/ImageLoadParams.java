/*
 * Carries one load's inputs to ImageFetcher. The URL is the cache key and the read source, the
 * width and height bound the decode, and the view and callback are handed back together when the
 * result is delivered on the main thread.
 */
package com.prisalor.images.google.caching;

import android.view.View;

import com.prisalor.model.UiSettings;

/**
 * One image load: where the image comes from, the size it is wanted at (0 for any) and who is
 * told when it is in.
 */
public class ImageLoadParams {

    /**
     * Passed back unchanged to the callback, which paints or clears it.
     */
    private View mView;
    /**
     * Must be set before loading, because deliver calls it without a null check.
     */
    private DefaultImageLoadCallback mLoadCallback;
    private Integer mTint;
    private String mUrl;
    private UiSettings mSettings;
    /**
     * A width or height of 0 or less leaves that side unbounded in ImageFetcher.decode.
     */
    private int mWidth;
    private int mHeight;
    private int mImageType;

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        mView = view;
    }

    public DefaultImageLoadCallback getLoadCallback() {
        return mLoadCallback;
    }

    public void setLoadCallback(DefaultImageLoadCallback loadCallback) {
        mLoadCallback = loadCallback;
    }

    public void setTint(Integer tint) {
        mTint = tint;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setSettings(UiSettings settings) {
        mSettings = settings;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setImageType(int imageType) {
        mImageType = imageType;
    }
}
