/*
 * Maps a rendition layout string to REFLOWABLE or PRE_PAGINATED.
 */
package com.mitabex.epub.model.attr;

public enum RenditionLayout {
    REFLOWABLE("reflowable"),
    PRE_PAGINATED("pre-paginated");

    private String value;
    RenditionLayout(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The match ignores case. Anything other than the two known values, including null, is treated
     * as REFLOWABLE.
     */
    public static RenditionLayout getEnum(String value) {
        if (REFLOWABLE.getValue().equalsIgnoreCase(value)) return REFLOWABLE;
        if (PRE_PAGINATED.getValue().equalsIgnoreCase(value)) return PRE_PAGINATED;
        return getDefault();
    }

    public static RenditionLayout getDefault() {
        return REFLOWABLE;
    }
}
