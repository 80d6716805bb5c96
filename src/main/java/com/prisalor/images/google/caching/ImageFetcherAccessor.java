package com.prisalor.images.google.caching;

/**
 * Holds the one image fetcher that the app's screens share.
 */
public class ImageFetcherAccessor {

    /**
     * AppCore creates a single accessor, so every screen uses this fetcher and its cache.
     */
    private final ImageFetcher mImageFetcher = new ImageFetcher();

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }
}
