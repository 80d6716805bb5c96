package com.prisalor.utils;

import android.view.View;

import com.prisalor.model.UiSettings;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Paints the view's background in the settings' colour; without settings or colour the view
     * stays as it is.
     */
    public static void setRootBgColor(View view, UiSettings settings) {
        if (view != null && settings != null && settings.getBgColor() != null) {
            // Replaces an image background with a plain colour.
            view.setBackgroundColor(settings.getBgColor());
        }
    }
}
