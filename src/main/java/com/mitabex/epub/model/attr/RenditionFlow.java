/*
 * Maps a rendition flow string to one of four modes, with AUTO as the fallback.
 */
package com.mitabex.epub.model.attr;

public enum RenditionFlow {
    PAGINATED("paginated"),
    SCROLLED_CONTINUOUS("scrolled-continuous"),
    SCROLLED_DOC("scrolled-doc"),
    AUTO("auto");

    private String value;
    RenditionFlow(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The match ignores case. For example, "Scrolled-Doc" gives SCROLLED_DOC, while null or an
     * unrecognized string gives AUTO.
     */
    public static RenditionFlow getEnum(String value) {
        if (RenditionFlow.PAGINATED.getValue().equalsIgnoreCase(value)) return PAGINATED;
        if (RenditionFlow.SCROLLED_CONTINUOUS.getValue().equalsIgnoreCase(value)) return SCROLLED_CONTINUOUS;
        if (RenditionFlow.SCROLLED_DOC.getValue().equalsIgnoreCase(value)) return SCROLLED_DOC;
        if (RenditionFlow.AUTO.getValue().equalsIgnoreCase(value)) return AUTO;
        return getDefault();
    }

    public static RenditionFlow getDefault() {
        return AUTO;
    }
}
