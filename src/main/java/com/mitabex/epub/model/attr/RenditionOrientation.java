/*
 * Maps a rendition orientation string to LANDSCAPE, PORTRAIT or AUTO.
 */
package com.mitabex.epub.model.attr;

public enum RenditionOrientation {
    LANDSCAPE("landscape"),
    PORTRAIT("portrait"),
    AUTO("auto");

    private String value;
    RenditionOrientation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The match ignores case. For example, "Portrait" gives PORTRAIT, while null or any unknown
     * text gives AUTO.
     */
    public static RenditionOrientation getEnum(String value) {
        if (RenditionOrientation.LANDSCAPE.getValue().equalsIgnoreCase(value)) return LANDSCAPE;
        if (RenditionOrientation.PORTRAIT.getValue().equalsIgnoreCase(value)) return PORTRAIT;
        if (RenditionOrientation.AUTO.getValue().equalsIgnoreCase(value)) return AUTO;
        return getDefault();
    }

    public static RenditionOrientation getDefault() {
        return AUTO;
    }
}
