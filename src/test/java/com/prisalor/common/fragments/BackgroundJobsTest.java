/*
 * Robolectric tests that start empty subclasses of the two background base classes. Each screen
 * gets an intent carrying tab, section and item ids and an optional BG_URL_EXTRA, and tab settings
 * are registered in the AppCore singleton under "tab". The tests then check what each screen
 * paints. Images are PNG files written to a temporary folder and reached by file URLs, so
 * ImageFetcher reads them on its own threads. waitFor then idles the main looper until the posted
 * callbacks have painted.
 */
package com.prisalor.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.prisalor.api.interfaces.BackgroundInterface;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.model.UiSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * What an app's screens get from the two base classes, run through screens that extend them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Empty, so the base class behaviour is tested exactly as an app screen inherits it.
     */
    public static class TestActivity extends CommonBackgroundFragmentActivity {
    }

    public static class TestFragment extends CommonBackgroundFragment {
    }

    /**
     * Blue differs from the red and green used in the images, so a pixel check can tell the tab
     * colour from image content.
     */
    private static final int TAB_COLOUR = Color.BLUE;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void idsAndTabSettingsComeFromTheIntentAndAppCore() {
        // With no tab URL and no extra, no image load is involved, and only the ids and the
        // settings lookup are checked.
        final UiSettings settings = registerTab(null);
        final TestActivity activity = startActivity(intent(null));
        assertEquals("tab", activity.getTabId());
        assertEquals("section", activity.getCatId());
        assertEquals("item", activity.getItemId());
        // The settings object is expected back by identity, so the screen must look it up in
        // AppCore by the intent's tab id and not copy it.
        assertSame(settings, activity.getUiSettings());

        final TestFragment fragment = startFragment(intent(null));
        assertEquals("tab", fragment.mTabId);
        assertEquals("section", fragment.mSectionId);
        assertEquals("item", fragment.mItemId);
        assertSame(settings, fragment.mUISettings);
    }

    @Test
    public void activityPaintsTheExtraImageOverTheTabColourAtDeviceSize() throws Exception {
        // The tab URL points at a file that does not exist, so a painted image can only come from
        // the intent's BG_URL_EXTRA.
        registerTab(missingUrl());
        final TestActivity activity = startActivity(intent(png(800, Color.RED)));
        assertImageOverTabColour(activity.getBackgroundView(), Color.RED);
    }

    @Test
    public void fragmentPaintsTheTabImageOverTheTabColour() throws Exception {
        // Here there is no extra, so the fragment must take its image from the tab's URL.
        registerTab(png(800, Color.RED));
        final TestFragment fragment = startFragment(intent(null));
        assertImageOverTabColour(fragment.getBackgroundView(), Color.RED);

        // The image, now in memory, arrives after a second fragment has been removed.
        final FragmentManager manager = fragment.getActivity().getSupportFragmentManager();
        final TestFragment removed = new TestFragment();
        manager.beginTransaction().add(removed, "removed").commit();
        manager.executePendingTransactions();
        manager.beginTransaction().remove(removed).commit();
        manager.executePendingTransactions();
        // The second fragment's load finds the image in the cache, but its delivery is only
        // posted, so idling runs it after the removal; the removed fragment is expected to ignore
        // it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(removed.mIsBackgroundLoaded);
    }

    @Test
    public void withoutUrlTheTabColourAloneIsPaintedAndCountsAsLoaded() {
        registerTab(null);
        final TestActivity activity = startActivity(intent(null));
        // With no image anywhere, the screen is expected to show the tab colour as a plain
        // ColorDrawable.
        assertEquals(TAB_COLOUR, ((ColorDrawable) activity.getBackgroundView().getBackground()).getColor());

        final TestFragment fragment = startFragment(intent(null));
        assertEquals(TAB_COLOUR, ((ColorDrawable) fragment.getBackgroundView().getBackground()).getColor());
        // The fragment is expected to count the colour alone as a finished background, without
        // waiting for any fetch.
        assertTrue(fragment.mIsBackgroundLoaded);
    }

    @Test
    public void aNewUrlReplacesTheImageIsKeptInTheIntentAndIsReadOnce() throws Exception {
        registerTab(null);
        final TestActivity activity = startActivity(intent(null));
        replaceImages(activity, activity.getIntent());
        final TestFragment fragment = startFragment(intent(null));
        replaceImages(fragment, fragment.getIntent());
    }

    @Test
    public void anUnreadableUrlShowsNoImageAndKeepsAShownOne() throws Exception {
        registerTab(missingUrl());
        final TestFragment fragment = startFragment(intent(null));
        assertTrue(waitFor(() -> fragment.getBackgroundView().getBackground() == null));

        // An 8-pixel image loads fast, so the activity first reaches a shown bitmap before the
        // failing URL is tried.
        final TestActivity activity = startActivity(intent(png(8, Color.RED)));
        assertTrue(waitFor(() -> activity.getBackgroundView().getBackground() instanceof BitmapDrawable));
        final Drawable shown = activity.getBackgroundView().getBackground();
        activity.setBackgroundURL(missingUrl());
        activity.loadBackground();
        // waitFor runs the full three seconds here and must still return false, so the failed load
        // is expected to leave the activity's shown image in place.
        assertFalse(waitFor(() -> activity.getBackgroundView().getBackground() != shown));
    }

    private void replaceImages(BackgroundInterface screen, Intent intent) throws Exception {
        final String firstUrl = png(8, Color.RED);
        screen.setBackgroundURL(firstUrl);
        screen.loadBackground();
        assertTrue(waitFor(() -> rightColour(screen.getBackgroundView()) == Color.RED));

        final String secondUrl = png(8, Color.GREEN);
        screen.setBackgroundURL(secondUrl);
        // setBackgroundURL is expected to write the URL into the screen's intent under
        // BG_URL_EXTRA.
        assertEquals(secondUrl, intent.getStringExtra("BG_URL_EXTRA"));
        screen.loadBackground();
        assertTrue(waitFor(() -> rightColour(screen.getBackgroundView()) == Color.GREEN));

        // Once the file is deleted, red can only return from ImageFetcher's memory cache, which
        // shows that the first URL was read once.
        assertTrue(new File(java.net.URI.create(firstUrl)).delete());
        screen.setBackgroundURL(firstUrl);
        screen.loadBackground();
        assertTrue(waitFor(() -> rightColour(screen.getBackgroundView()) == Color.RED));
    }

    private void assertImageOverTabColour(View view, int imageColour) {
        assertTrue(waitFor(() -> view.getBackground() instanceof BitmapDrawable));
        final Bitmap bitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
        // A width below 800 shows that the 800-pixel image was decoded scaled down to the device
        // size.
        assertTrue(bitmap.getWidth() < 800);
        assertTrue(bitmap.getWidth() <= AppCore.getInstance().getDeviceWidth());
        assertTrue(bitmap.getHeight() <= AppCore.getInstance().getDeviceHeight());
        // The image's top-left pixel is transparent, so reading the tab colour there means the
        // bitmap itself holds the image drawn over the tab colour.
        assertEquals(TAB_COLOUR, bitmap.getPixel(0, 0));
        assertEquals(imageColour, rightColour(view));
    }

    private static int rightColour(View view) {
        final Drawable background = view.getBackground();
        if (!(background instanceof BitmapDrawable)) {
            return 0;
        }
        final Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
        // The top-right pixel lies in the coloured half that png fills; the 0 returned for a
        // missing bitmap matches none of the colours the tests expect.
        return bitmap.getPixel(bitmap.getWidth() - 1, 0);
    }

    private static UiSettings registerTab(String url) {
        final UiSettings settings = new UiSettings();
        // A null URL registers a tab that has only a colour and no image.
        settings.setBgUrl(url);
        settings.setBgColor(TAB_COLOUR);
        AppCore.getInstance().setUiSettings("tab", settings);
        return settings;
    }

    private static Intent intent(String bgUrl) {
        final Intent intent = new Intent();
        intent.putExtra("TAB_ID", "tab");
        intent.putExtra("SECTION_ID", "section");
        intent.putExtra("ITEM_ID", "item");
        // The extra is left out rather than set to null, so the screen falls back to the tab's
        // URL.
        if (bgUrl != null) {
            intent.putExtra("BG_URL_EXTRA", bgUrl);
        }
        return intent;
    }

    private static TestActivity startActivity(Intent intent) {
        // setup drives the activity through creation to resume, which is where the tests expect
        // the background load to start.
        return Robolectric.buildActivity(TestActivity.class, intent).setup().get();
    }

    private static TestFragment startFragment(Intent intent) {
        // The fragment reads its ids from its host, so the host is built with the test's intent.
        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        final TestFragment fragment = new TestFragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "background").commit();
        // Idling runs the committed transaction and any deliveries already posted, so the fragment
        // is attached when it is returned.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** A square PNG whose left half is transparent and whose right half has the given colour. */
    private String png(int size, int colour) throws Exception {
        // A new ARGB_8888 bitmap starts fully transparent, and the loop colours columns size / 2
        // to size - 1, which is columns 4 to 7 for size 8.
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int x = size / 2; x < size; x++) {
            for (int y = 0; y < size; y++) {
                bitmap.setPixel(x, y, colour);
            }
        }
        // Each call gets a new file, so its URL is unknown to ImageFetcher's cache and has to be
        // read.
        final File file = mFolder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file: URI, which ImageFetcher opens through URL.openStream.
        return file.toURI().toString();
    }

    private String missingUrl() {
        // The time in the name keeps the file from existing, so reading it throws and the load
        // delivers no bitmap.
        return new File(mFolder.getRoot(), "missing" + System.nanoTime() + ".png").toURI().toString();
    }

    /** Runs the main looper until the condition holds, for three seconds at the most. */
    private static boolean waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 3000;
        // Sleeping between idles lets the fetcher threads finish, and the deadline is 3000 ms
        // after the start.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
        // The condition is checked once more, so false means it still did not hold at the
        // deadline.
        return condition.getAsBoolean();
    }
}
