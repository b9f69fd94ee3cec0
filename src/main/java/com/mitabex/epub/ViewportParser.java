/*
 * Reads the page size of each fixed-layout spine item and stores it on its itemref. parse visits
 * the itemrefs in order, skips reflowable ones, and picks a reader by lower-cased media type.
 * Image types are measured by decoding only their bounds, SVG takes its size from the root svg
 * element, and anything else is scanned as XHTML for a viewport meta tag. Each reader opens the
 * item through the provider's content URL, closes the stream itself, and leaves the itemref
 * unchanged when it finds no positive width and height. The SAX readers stop early by throwing
 * SAXException, which their catch blocks do not log.
 */
package com.mitabex.epub;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionViewport;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ViewportParser {
    private EpubProvider provider;
    private List<PackageDocument.Spine.Itemref> itemrefs;

    public ViewportParser(EpubProvider provider, List<PackageDocument.Spine.Itemref> itemrefs) {
        this.provider = provider;
        this.itemrefs = itemrefs;
    }

    /**
     * parse uses both references, so it cannot run after this.
     */
    public void destroy() {
        provider = null;
        itemrefs = null;
    }

    public void parse() {
        for (PackageDocument.Spine.Itemref itemref: itemrefs) {
            if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
                continue;
            }

            // Locale.ENGLISH keeps lower-casing independent of the device locale, so a type
            // written as IMAGE/SVG+XML still matches.
            String mediaType = itemref.getItem().getMediaType().toLowerCase(Locale.ENGLISH);
            // The image check comes first, and any type it rejects other than SVG is read as
            // XHTML.
            if (NamoUtil.isImageType(mediaType)) {
                new ImageParser().parse(itemref);
            } else if ("image/svg+xml".equals(mediaType)) {
                new SVGParser().parse(itemref);
            } else {
                new XHTMLParser().parse(itemref);
            }
        }
    }

    // Turns off external entity loading where the reader supports it.
    private static void disableExternalEntities(XMLReader reader) {
        // Each feature is set in its own try, so a reader that rejects one still has the other
        // turned off.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignored) {
        }
        try {
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
    }

    private class XHTMLParser {
        void parse(final PackageDocument.Spine.Itemref itemref) {
            InputStream is = null;
            try {
                is = new URL(provider.toContentUrl(itemref.getItem().getEncodedHref())).openStream();
                SAXParserFactory factory  = SAXParserFactory.newInstance();
                // With namespace awareness, localName is the bare element name, so a prefixed tag
                // such as xhtml:meta still matches.
                factory.setNamespaceAware(true);
                SAXParser 		 parser   = factory.newSAXParser();
                XMLReader 		 reader   = parser.getXMLReader();
                disableExternalEntities(reader);
                reader.setContentHandler(new DefaultHandler() {
                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        super.startElement(uri, localName, qName, attributes);

                        // Element names are compared lower-cased, but the name attribute must be
                        // exactly viewport.
                        if (!"meta".equals(localName.toLowerCase(Locale.ENGLISH))) {
                            return;
                        }

                        if (!"viewport".equals(attributes.getValue("name"))) {
                            return;
                        }

                        String content = attributes.getValue("content");
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }

                        RenditionViewport rv = NamoUtil.parseRenditionViewport(content);
                        // A tag with a non-positive width or height is skipped, and scanning goes
                        // on to later elements.
                        if (rv.width <= 0) {
                            return;
                        }

                        if (rv.height <= 0) {
                            return;
                        }

                        itemref.setRenditionViewport(rv);

                        // stops parsing once the viewport is found
                        throw new SAXException();
                    }
                });

                org.xml.sax.InputSource inputSource = new org.xml.sax.InputSource(is);
                reader.parse(inputSource);
            } catch (Exception exception) {
                // Every SAXException is left unlogged, both the early stop and one raised by the
                // parser itself; other failures, such as opening the URL, are logged.
                if (!(exception instanceof SAXException)) {
                    LogUtil.e(exception);
                }
            } finally {
                // Closed here because the parser may stop partway through the stream.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private class SVGParser extends DefaultHandler {
        void parse(final PackageDocument.Spine.Itemref itemref) {
            InputStream is = null;
            try {
                is = new URL(provider.toContentUrl(itemref.getItem().getEncodedHref())).openStream();
                SAXParserFactory factory  = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser 		 parser   = factory.newSAXParser();
                XMLReader 		 reader   = parser.getXMLReader();
                disableExternalEntities(reader);
                reader.setContentHandler(new DefaultHandler() {
                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        super.startElement(uri, localName, qName, attributes);

                        // Elements other than svg are passed over; the first svg element decides
                        // the result, since the handler always throws below.
                        if (!"svg".equals(localName.toLowerCase(Locale.ENGLISH))) {
                            return;
                        }

                        // viewBox takes priority over the width and height attributes.
                        String viewport = attributes.getValue("viewBox");
                        if (!TextUtils.isEmpty(viewport)) {
                            // Only four whole non-negative numbers are matched, so decimal or
                            // negative viewBox values are not read the way they are written. The
                            // third and fourth values are the width and height, for example
                            // "10 20 600 800" gives 600 by 800.
                            Pattern         p = Pattern.compile("(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)");
                            Matcher         m = p.matcher(viewport);
                            if (m.find()) {
                                int width = parseInt(m.group(3));
                                int height = parseInt(m.group(4));

                                if (width > 0 && height > 0) {
                                    itemref.setRenditionViewport(width, height);
                                    throw new SAXException();
                                }
                            }
                        }

                        // Falls back to width and height; values with units, such as 600px or
                        // 100%, fail parseInt and give 0, so they are skipped.
                        String width = attributes.getValue("width");
                        String height = attributes.getValue("height");
                        if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                            int w = parseInt(width);
                            int h = parseInt(height);

                            if (w > 0 && h > 0) {
                                itemref.setRenditionViewport(w, h);
                                throw new SAXException();
                            }
                        }

                        // only the root svg element is inspected
                        throw new SAXException();
                    }

                    // Returns 0 for any value Integer.parseInt rejects, so the size checks treat
                    // it as missing.
                    private int parseInt(String value) {
                        try {
                            return Integer.parseInt(value);
                        } catch (Exception ignored) {
                        }

                        return 0;
                    }
                });

                org.xml.sax.InputSource inputSource = new org.xml.sax.InputSource(is);
                reader.parse(inputSource);
            } catch (Exception exception) {
                if (!(exception instanceof SAXException)) {
                    LogUtil.e(exception);
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private class ImageParser {
        void parse(PackageDocument.Spine.Itemref itemref) {
            InputStream is = null;
            try {
                is = new URL(provider.toContentUrl(itemref.getItem().getEncodedHref())).openStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds fills only outWidth and outHeight and allocates no pixels, so
                // large images are measured cheaply.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);

                int width = options.outWidth;
                int height = options.outHeight;
                // Sizes of zero or below, such as those from a stream that cannot be decoded,
                // leave the itemref unchanged.
                if (width > 0 && height > 0) {
                    itemref.setRenditionViewport(width, height);
                }
            } catch (IOException exception) {
                LogUtil.e(exception);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {}
            }
        }
    }
}
