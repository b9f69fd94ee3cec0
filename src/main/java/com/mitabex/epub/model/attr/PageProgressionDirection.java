/*
 * Maps a page progression direction string to LTR, RTL or DEFAULT.
 */
package com.mitabex.epub.model.attr;

public enum PageProgressionDirection {
    LTR("ltr"),
    RTL("rtl"),
    DEFAULT("default");

    private String value;
    PageProgressionDirection(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The match ignores case, so "RTL" gives RTL. Null or an unknown value gives DEFAULT.
     */
    public static PageProgressionDirection getEnum(String value) {
        if (LTR.getValue().equalsIgnoreCase(value)) return LTR;
        if (RTL.getValue().equalsIgnoreCase(value)) return RTL;
        if (DEFAULT.getValue().equalsIgnoreCase(value)) return DEFAULT;
        return getDefault();
    }

    public static PageProgressionDirection getDefault() {
        return DEFAULT;
    }
}
