package com.prisalor.app;

import android.content.res.Resources;

import com.prisalor.images.google.caching.ImageFetcherAccessor;
import com.prisalor.model.UiSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The app-wide singleton: each tab's UI settings by tab id, the device size and the shared image
 * fetcher.
 */
public final class AppCore {

    /**
     * Built when the class loads, so getInstance needs no locking, and every caller, tests
     * included, shares one state.
     */
    private static final AppCore INSTANCE = new AppCore();

    private final Map<String, UiSettings> mUiSettings = new HashMap<>();
    private final ImageFetcherAccessor mImageFetcherAccessor = new ImageFetcherAccessor();

    private AppCore() {
    }

    public static AppCore getInstance() {
        return INSTANCE;
    }

    /** Registers the look of a tab; this is how an app hands its settings in. */
    public void setUiSettings(String tabId, UiSettings settings) {
        mUiSettings.put(tabId, settings);
    }

    public UiSettings getUiSettings(String tabId) {
        // Null for a tab that was never registered.
        return mUiSettings.get(tabId);
    }

    public int getDeviceWidth() {
        // Read again on each call, in pixels.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int getDeviceHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public ImageFetcherAccessor getImageFetcherAccessor() {
        // One fetcher, with its cache and threads, for the life of the process.
        return mImageFetcherAccessor;
    }
}
