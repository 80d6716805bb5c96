/*
 * An abstract base fragment that paints an image, fetched by URL, behind its host activity's whole
 * window. The intent, the window and the UI-thread posting all go through the host activity, so
 * each of these steps does nothing while the fragment is detached. init runs from onAttach,
 * onCreateView and onResume, but only its first successful call fetches the image fetcher and
 * reads the tab, section and item ids. loadBackground picks the URL from the cached field, then
 * the intent extra, then the settings, and fetches only a URL that differs from the last one
 * requested. Each new URL resets the loaded flag and repaints the settings colour before the fetch
 * starts. The fetch callback lays the bitmap over that colour on the UI thread.
 */
package com.prisalor.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prisalor.api.interfaces.BackgroundInterface;
import com.prisalor.app.AppCore;
import com.prisalor.constants.AppConstants;
import com.prisalor.images.google.caching.DefaultImageLoadCallback;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.images.google.caching.ImageLoadParams;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

public abstract class CommonBackgroundFragment extends Fragment implements BackgroundInterface, AppConstants {

    protected String TAG = getClass().getSimpleName();

    /**
     * URL currently wanted; set by setBackgroundURL even when no intent is reachable.
     */
    private String mBGUrl;
    /**
     * URL of the last fetch started; an identical URL is not fetched again.
     */
    private String mLastBGUrl;

    protected String mTabId;
    protected String mSectionId;
    protected String mItemId;
    protected UiSettings mUISettings;
    protected ImageFetcher mImageFetcher;

    /**
     * False from the start of each new fetch until a result is applied; it also decides whether
     * clear requests reach the view.
     */
    protected boolean mIsBackgroundLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        init();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads the ids here because getActivity, and so the intent, is first available once
        // attached.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing once the fetcher is set; retries if an earlier call found no fetcher.
        init();
        loadBackground();
    }

    protected void init() {
        // The fetcher field doubles as the "initialised" flag; if the accessor returned null, the
        // whole setup would run again on every call.
        if (mImageFetcher == null) {
            mImageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();
            initSettingsData();
        }
    }

    protected void initSettingsData() {
        // Before attach there is no intent, so the ids and settings stay null.
        if (getIntent() != null) {
            mTabId = getIntent().getStringExtra("TAB_ID");
            mSectionId = getIntent().getStringExtra("SECTION_ID");
            mItemId = getIntent().getStringExtra("ITEM_ID");
            mUISettings = AppCore.getInstance().getUiSettings(mTabId);
        }
    }

    public Intent getIntent() {
        return getActivity() == null ? null : getActivity().getIntent();
    }

    public View getDecorView() {
        // isAdded is tested first, so getActivity is not dereferenced while the fragment is
        // detached.
        return isAdded() && getActivity().getWindow() != null ? getActivity().getWindow().getDecorView() : null;
    }

    @Override
    public View getBackgroundView() {
        return getDecorView();
    }

    @Override
    public String getBackgroundURL() {
        if (StringUtils.isEmpty(mBGUrl) && getIntent() != null) {
            mBGUrl = getIntent().getStringExtra("BG_URL_EXTRA");
        }
        if (StringUtils.isEmpty(mBGUrl) && mUISettings != null) {
            mBGUrl = mUISettings.getBgUrl();
        }
        return mBGUrl;
    }

    @Override
    public void setBackgroundURL(final String url) {
        // The field is updated even when no intent is reachable, so the URL still holds for this
        // fragment instance.
        if (StringUtils.isNotEmpty(url)) {
            if (getIntent() != null) {
                getIntent().putExtra("BG_URL_EXTRA", url);
            }
            mBGUrl = url;
        }
    }

    @Override
    public void loadBackground() {
        if (getBackgroundView() != null) {
            loadBackground(getBackgroundURL());
        }
    }

    protected void loadBackground(final String url) {
        setBackgroundURL(url);
        if (getBackgroundView() != null) {
            if (StringUtils.isNotEmpty(url)) {
                if (!url.equals(mLastBGUrl)) {
                    // Resetting the flag lets the callback's first test pass for this new URL and
                    // makes clear requests reach the view until it arrives.
                    mIsBackgroundLoaded = false;
                    ViewUtils.setRootBgColor(getBackgroundView(), mUISettings);

                    final ImageLoadParams params = new ImageLoadParams();
                    params.setView(getBackgroundView());
                    // The callback is bound to the activity hosting the fragment when the request
                    // is made.
                    params.setLoadCallback(new DefaultImageLoadCallback(getActivity()) {

                        @Override
                        public void onImageLoaded(String imageUrl, Bitmap bitmap, View view) {
                            onBackgroundLoaded(bitmap);
                        }

                        @Override
                        public void onClearImage(String imageUrl, View view) {
                            if (!mIsBackgroundLoaded) {
                                super.onClearImage(imageUrl, view);
                            }
                        }
                    });
                    params.setTint(null);
                    params.setUrl(url);
                    params.setSettings(mUISettings);

                    // The window's root view gets the device size and type 0; a subclass returning
                    // another view gets type 6.
                    if (getBackgroundView() == getDecorView()) {
                        params.setWidth(AppCore.getInstance().getDeviceWidth());
                        params.setHeight(AppCore.getInstance().getDeviceHeight());
                        params.setImageType(0);
                    } else {
                        params.setImageType(6);
                    }

                    // Recorded before the fetch starts, so a second call with the same URL in the
                    // meantime is skipped.
                    mLastBGUrl = url;
                    mImageFetcher.loadImage(params);
                }
            } else {
                // With no URL, only the colour is painted and the view counts as loaded.
                ViewUtils.setRootBgColor(getBackgroundView(), mUISettings);
                mIsBackgroundLoaded = true;
            }
        }
    }

    @Override
    public void onBackgroundLoaded(final Bitmap bitmap) {
        // A callback that arrives after the fragment is detached has no window to paint.
        if (getActivity() != null && (!mIsBackgroundLoaded || !TextUtils.equals(mBGUrl, mLastBGUrl))) {
            // After loadBackground("b"), both URL fields hold "b" and the flag is false, so the
            // result passes. A second callback after painting finds the flag true and the URLs
            // equal, so it is dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bgBitmap = bitmap;
                        if (bgBitmap != null) {
                            if (mUISettings != null && mUISettings.getBgColor() != null) {
                                // Same size and config as the image, filled with the colour, and
                                // the image drawn at 0,0, so transparent areas show the colour.
                                final Bitmap imageWithBG = Bitmap.createBitmap(bgBitmap.getWidth(),
                                        bgBitmap.getHeight(), bgBitmap.getConfig());
                                imageWithBG.eraseColor(mUISettings.getBgColor());
                                final Canvas canvas = new Canvas(imageWithBG);
                                canvas.drawBitmap(bgBitmap, 0, 0, null);
                                bgBitmap = imageWithBG;
                            }
                            final View backgroundView = getBackgroundView();
                            if (backgroundView != null) {
                                backgroundView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
                            }
                        }
                        // Also set for a null bitmap, so the load counts as finished and later
                        // clear requests are ignored.
                        mIsBackgroundLoaded = true;
                    } catch (final Exception e) {
                        // An exception before the flag is set leaves it false, so a later callback
                        // is still applied.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
