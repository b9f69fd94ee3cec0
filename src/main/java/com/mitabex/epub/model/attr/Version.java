/*
 * Maps a package version string to V_2_0 or V_3_0.
 */
package com.mitabex.epub.model.attr;

public enum Version {
    V_2_0("2.0"),
    V_3_0("3.0");

    private String value;
    Version(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares the exact text "2.0" or "3.0", ignoring case. Other values, such as "3.1" or null,
     * fall back to V_2_0.
     */
    public static Version getEnum(String value) {
        if (V_2_0.getValue().equalsIgnoreCase(value)) return V_2_0;
        if (V_3_0.getValue().equalsIgnoreCase(value)) return V_3_0;
        return getDefault();
    }

    public static Version getDefault() { return V_2_0; }
}
