/*
 * Plays an app using the library, with Robolectric as the host. It builds tab settings from system
 * properties, registers them under "home", and starts an activity and a fragment with the same
 * intent. report idles the main looper until each screen's background has settled, then prints the
 * screen's ids, its URL and what it painted.
 */
package com.prisalor.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.prisalor.api.interfaces.BackgroundInterface;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.common.fragments.CommonBackgroundFragment;
import com.prisalor.model.UiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Plays the app that uses the library, with Robolectric as its Android host: registers a tab from
 * the system properties bg.url, bg.color and bg.extra, starts a screen of each kind and prints
 * what each painted. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundExample {

    public static class ExampleActivity extends CommonBackgroundFragmentActivity {
    }

    /**
     * ids reads the id fields the fragment base class filled in from the host's intent.
     */
    public static class ExampleFragment extends CommonBackgroundFragment {
        String ids() {
            return "tab=" + mTabId + " section=" + mSectionId + " item=" + mItemId;
        }
    }

    @Test
    public void run() throws InterruptedException {
        final UiSettings settings = new UiSettings();
        settings.setBgUrl(System.getProperty("bg.url"));
        final String colour = System.getProperty("bg.color");
        // Without bg.color the tab has no colour; Color.parseColor throws IllegalArgumentException
        // for a string it cannot parse.
        settings.setBgColor(colour == null ? null : Color.parseColor(colour));
        AppCore.getInstance().setUiSettings("home", settings);

        final Intent intent = new Intent();
        intent.putExtra("TAB_ID", "home");
        intent.putExtra("SECTION_ID", "news");
        intent.putExtra("ITEM_ID", "42");
        // Set only when bg.extra is given, so that without it the screens fall back to the tab's
        // bg.url.
        if (System.getProperty("bg.extra") != null) {
            intent.putExtra("BG_URL_EXTRA", System.getProperty("bg.extra"));
        }

        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        report("activity", "tab=" + activity.getTabId() + " section=" + activity.getCatId()
                + " item=" + activity.getItemId(), activity);

        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        final ExampleFragment fragment = new ExampleFragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "background").commit();
        // Runs the commit at once, so the fragment is attached and its load started before report
        // polls it.
        host.getSupportFragmentManager().executePendingTransactions();
        report("fragment", fragment.ids(), fragment);
    }

    /** Waits, ten seconds at the most, until an image is shown, cleared or not asked for. */
    private static void report(String name, String ids, BackgroundInterface screen) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        Drawable background;
        // A do-while idles at least once, so a result that is already posted is delivered before
        // the first check.
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            background = screen.getBackgroundView().getBackground();
        } while (screen.getBackgroundURL() != null && background != null
                && !(background instanceof BitmapDrawable) && System.currentTimeMillis() < end);

        // Stays "none" when the background was cleared or never set.
        String painted = "none";
        if (background instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
            // %08x prints the ARGB int in hex even when it is negative, so opaque blue,
            // 0xff0000ff, prints as ff0000ff.
            painted = String.format("image %d x %d, top-left #%08x", bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getPixel(0, 0));
        } else if (background instanceof ColorDrawable) {
            painted = String.format("colour #%08x", ((ColorDrawable) background).getColor());
        } else if (background != null) {
            // Any other drawable is reported by its class name only.
            painted = background.getClass().getSimpleName();
        }
        System.out.println(name + ": " + ids + " url=" + screen.getBackgroundURL() + " background=" + painted);
    }
}
