/*
 * A mutable viewport width and height pair.
 */
package com.mitabex.epub.model.attr;

public class RenditionViewport {
    public int width;
    public int height;

    /**
     * Copies both dimensions from a non-null source.
     */
    public void set(RenditionViewport viewPort) {
        width = viewPort.width;
        height = viewPort.height;
    }
}
