/*
 * Maps a text direction string to LTR or RTL.
 */
package com.mitabex.epub.model.attr;

public enum Dir {
    LTR("ltr"),
    RTL("rtl");

    private String value;

    Dir(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The match ignores case. Null or any other value falls back to LTR.
     */
    public static Dir getEnum(String value) {
        if (LTR.getValue().equalsIgnoreCase(value)) return LTR;
        if (RTL.getValue().equalsIgnoreCase(value)) return RTL;
        return getDefault();
    }

    public static Dir getDefault() { return LTR; }
}
