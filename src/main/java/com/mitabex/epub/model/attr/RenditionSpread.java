/*
 * Maps a rendition spread string to a constant, and decides from the current Android screen
 * orientation whether two pages should be shown side by side.
 */
package com.mitabex.epub.model.attr;

import android.content.res.Configuration;

public enum RenditionSpread {
    NONE("none"),
    LANDSCAPE("landscape"),
    PORTRAIT("portrait"),
    BOTH("both"),
    AUTO("auto");

    private String value;
    RenditionSpread(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unlike the other attribute parsers, this comparison is case-sensitive: "Both" falls back to
     * AUTO, while only "both" gives BOTH.
     */
    public static RenditionSpread getEnum(String value) {
        if (NONE.getValue().equals(value)) return NONE;
        if (LANDSCAPE.getValue().equals(value)) return LANDSCAPE;
        if (PORTRAIT.getValue().equals(value)) return PORTRAIT;
        if (BOTH.getValue().equals(value)) return BOTH;
        if (AUTO.getValue().equals(value)) return AUTO;
        return getDefault();
    }

    public static RenditionSpread getDefault() {
        return AUTO;
    }

    /**
     * Takes an orientation from android.content.res.Configuration. NONE and AUTO always return
     * false and BOTH always returns true. LANDSCAPE and PORTRAIT return true only when the
     * orientation matches, so LANDSCAPE with ORIENTATION_PORTRAIT gives false.
     */
    public boolean needSpread(int orientation) {
        switch (this) {
            case NONE:
                return false;
            case LANDSCAPE:
                return orientation == Configuration.ORIENTATION_LANDSCAPE;
            case PORTRAIT:
                return orientation == Configuration.ORIENTATION_PORTRAIT;
            case BOTH:
                return true;
            case AUTO:
            default:
                return false;
        }
    }
}
