package com.prisalor.model;

/**
 * A tab's look: its background image URL and its background colour (ARGB, null for none).
 */
public class UiSettings {

    private String mBgUrl;
    /**
     * Integer, so a tab can have no colour; ViewUtils then leaves the view alone.
     */
    private Integer mBgColor;

    public String getBgUrl() {
        return mBgUrl;
    }

    public void setBgUrl(String bgUrl) {
        mBgUrl = bgUrl;
    }

    public Integer getBgColor() {
        return mBgColor;
    }

    public void setBgColor(Integer bgColor) {
        mBgColor = bgColor;
    }
}
