/*
 * Maps a spine page-spread property string to LEFT, RIGHT, CENTER or AUTO.
 */
package com.mitabex.epub.model.attr;

public enum PageSpread {
    LEFT("page-spread-left"),
    RIGHT("page-spread-right"),
    CENTER("rendition:page-spread-center"),
    AUTO("auto");

    private String value;
    PageSpread(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The full property text must match, ignoring case. For example, "page-spread-left" gives
     * LEFT, while a bare "left" falls back to AUTO, as does null.
     */
    public static PageSpread getEnum(String value) {
        if (PageSpread.LEFT.getValue().equalsIgnoreCase(value)) return LEFT;
        if (PageSpread.CENTER.getValue().equalsIgnoreCase(value)) return CENTER;
        if (PageSpread.RIGHT.getValue().equalsIgnoreCase(value)) return RIGHT;
        if (PageSpread.AUTO.getValue().equalsIgnoreCase(value)) return AUTO;
        return getDefault();
    }

    public static PageSpread getDefault() {
        return AUTO;
    }
}
