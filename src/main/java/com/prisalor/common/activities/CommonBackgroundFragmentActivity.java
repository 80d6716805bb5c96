/*
 * An abstract base activity that paints an image, fetched by URL, behind its whole window. On
 * creation it takes the shared image fetcher, reads tab, section and item ids from the launching
 * intent, and looks up the UI settings for that tab. Each resume calls loadBackground, which finds
 * the URL in this order: the cached field, the intent extra, then the settings. It starts a fetch
 * only when that URL differs from the last one requested. The fetch callback lays the bitmap over
 * the settings' background colour on the UI thread and sets it as the background of the window's
 * root view.
 */
package com.prisalor.common.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.prisalor.api.interfaces.BackgroundInterface;
import com.prisalor.app.AppCore;
import com.prisalor.constants.AppConstants;
import com.prisalor.images.google.caching.DefaultImageLoadCallback;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.images.google.caching.ImageLoadParams;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

public abstract class CommonBackgroundFragmentActivity extends FragmentActivity implements BackgroundInterface, AppConstants {

	/**
	 * Uses the runtime subclass's simple name, so each subclass tags under its own name.
	 */
	protected String TAG = getClass().getSimpleName();
	
	/**
	 * URL currently wanted for the background; filled lazily by getBackgroundURL and replaced by
	 * setBackgroundURL.
	 */
	private String mBGUrl;
	/**
	 * URL of the most recent fetch started; a new request for the same URL is skipped, so repeated
	 * resumes do not refetch.
	 */
	private String mLastBGUrl;
	
	protected String mTabId;
	protected String mCatId;
	protected String mItemId;
    protected UiSettings mUISettings;
    protected ImageFetcher mImageFetcher;
	
	/**
	 * Becomes true once an image was applied or the plain colour was used; while false, the
	 * settings colour is painted first and cleared images are passed through.
	 */
	protected boolean mIsBackgroundLoaded = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so getIntent returns the launching intent when the ids are
		// read.
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadBackground();
	}
	
	private void init() {
	    mImageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();
	    initSettingsData();
	}
	
	/**
	 * Leaves mUISettings null when there is no intent; the later code checks for that.
	 */
	protected void initSettingsData() {
	    if (getIntent() != null) {
	        mTabId = getIntent().getStringExtra("TAB_ID");
	        mCatId = getIntent().getStringExtra("SECTION_ID");
	        mItemId = getIntent().getStringExtra("ITEM_ID");
	        mUISettings = AppCore.getInstance().getUiSettings(mTabId);
	    }
    }
	
	public String getTabId() {
		return mTabId;
	}
	
	public String getCatId() {
        return mCatId;
    }
	
	public String getItemId() {
        return mItemId;
    }
	
	public UiSettings getUiSettings() {
    	return mUISettings;
    }
	
	public View getDecorView() {
		return getWindow() != null ? getWindow().getDecorView() : null;
	}
	
	@Override
	public View getBackgroundView() {
		return getDecorView();
	}

	@Override
	public String getBackgroundURL() {
		// The first non-empty source wins and is cached in the field, so a settings URL read once
		// is kept even if the settings change later.
		if (StringUtils.isEmpty(mBGUrl) && getIntent() != null) {
			mBGUrl = getIntent().getStringExtra("BG_URL_EXTRA");
		}
		if (StringUtils.isEmpty(mBGUrl) && mUISettings != null) {
        	mBGUrl = mUISettings.getBgUrl();
        }
		return mBGUrl;
	}
	
	@Override
	public void setBackgroundURL(String url) {
	    // A null or empty url is ignored and the current URL stays; with no intent the field is
	    // not updated either.
	    if (StringUtils.isNotEmpty(url) && getIntent() != null) {
	        getIntent().putExtra("BG_URL_EXTRA", url);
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
                // Example: two resumes with URL "a" — the second finds mLastBGUrl equal to "a" and
                // returns without fetching.
                if (!url.equals(mLastBGUrl)) {
                    if (!mIsBackgroundLoaded) {
                        // Painted only before the first load, so an image already shown is not
                        // covered by flat colour while the next one loads.
                        ViewUtils.setRootBgColor(getBackgroundView(), mUISettings);
                    }
                    
                    ImageLoadParams params = new ImageLoadParams();
                    params.setView(getBackgroundView());
                    params.setLoadCallback(new DefaultImageLoadCallback(CommonBackgroundFragmentActivity.this) {

                        @Override
                        public void onImageLoaded(String imageUrl, Bitmap bitmap, View view) {
                            onBackgroundLoaded(bitmap);
                        }
                        
                        @Override
                        public void onClearImage(String imageUrl, View view) {
                            // Once a background is shown, clear requests are dropped, so the old
                            // image stays until the new one arrives.
                            if (!mIsBackgroundLoaded) {
                                super.onClearImage(imageUrl, view);
                            }
                        }
                    });
                    params.setTint(null);
                    params.setUrl(url);
                    params.setSettings(mUISettings);
                    
                    // The window's root view gets the full device size and type 0; a subclass
                    // returning another view gets type 6 and no explicit size.
                    if (getBackgroundView() == getDecorView()) {
                        params.setWidth(AppCore.getInstance().getDeviceWidth());
                        params.setHeight(AppCore.getInstance().getDeviceHeight());
                        params.setImageType(0);
                    } else {
                        params.setImageType(6);
                    }
                    
                    // Recorded before the fetch starts, so a call with the same URL made before
                    // the callback arrives starts no second fetch.
                    mLastBGUrl = url;
                    mImageFetcher.loadImage(params);
                }
            } else {
                // With no URL, only the colour is painted; mLastBGUrl keeps its old value.
                ViewUtils.setRootBgColor(getBackgroundView(), mUISettings);
                mIsBackgroundLoaded = true;
            }
        }
	}
	
	@Override
	public void onBackgroundLoaded(final Bitmap bitmap) {
	    // Applies when nothing is shown yet or when the requested URL is the last one started.
	    if (!mIsBackgroundLoaded || TextUtils.equals(mBGUrl, mLastBGUrl)) {
	        // The view is changed only through runOnUiThread, whichever thread the fetcher calls
	        // back on.
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    Bitmap bgBitmap = bitmap;
	                    if (bgBitmap != null) {
	                        if (mUISettings != null && mUISettings.getBgColor() != null) {
	                            // Makes a bitmap of the same size and config, fills it with the
	                            // colour, and draws the image at 0,0, so transparent pixels show
	                            // the colour.
	                            Bitmap imageWithBG = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
	                            imageWithBG.eraseColor(mUISettings.getBgColor());
	                            Canvas canvas = new Canvas(imageWithBG);
	                            canvas.drawBitmap(bgBitmap, 0, 0, null);
	                            bgBitmap = imageWithBG;
	                        }
	                        View backgroundView = getBackgroundView();
	                        if (backgroundView != null) {
	                            backgroundView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
	                        }
	                    }
	                    // Set even for a null bitmap, so later loads skip the colour repaint.
	                    mIsBackgroundLoaded = true;
	                } catch (Exception e) {
	                    // An exception before the flag is set leaves it unchanged, so the next
	                    // load still paints the colour first.
	                    e.printStackTrace();
	                }
	            }
	        });
	    }
	}
}
