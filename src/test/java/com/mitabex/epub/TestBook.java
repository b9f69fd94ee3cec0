package com.mitabex.epub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds .epub files for the tests, in code. */
class TestBook {
    /**
     * Written as the dc:identifier that unique-identifier points to and also hashed by font, so a
     * reader that derives the key from the package's identifier gets the same key.
     */
    static final String UID = "urn:uuid:0d7c6f52-test-book";

    /**
     * Insertion order is kept, so write emits entries in the order they were first put; putting a
     * path again replaces its bytes without moving the entry.
     */
    final Map<String, byte[]> files = new LinkedHashMap<>();

    /**
     * Seeds mimetype first so it becomes the first zip entry; the container points every book at
     * OEBPS/content.opf, which each factory must then supply.
     */
    TestBook(String mimetype) {
        put("mimetype", mimetype);
        put("META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
    }

    TestBook put(String path, String text) {
        return put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    TestBook put(String path, byte[] data) {
        files.put(path, data);
        return this;
    }

    /**
     * Creates or overwrites dir/name; try-with-resources finishes and closes the archive even when
     * a write fails, and the IOException propagates to the caller.
     */
    File write(File dir, String name) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return file;
    }

    /**
     * spine is pasted straight after "<spine", so the caller supplies any attributes and the
     * closing bracket: " toc=\"ncx\"><itemref .../>" yields <spine toc="ncx">. metadata follows
     * the fixed identifier, title, creator, language and modified entries.
     */
    static String opf(String version, String metadata, String manifest, String spine) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version
                + "\" unique-identifier=\"uid\" prefix=\"rendition: http://www.idpf.org/vocab/rendition/#\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">" + UID + "</dc:identifier>"
                + "<dc:title>The Test Book</dc:title><dc:creator>Ann Author</dc:creator><dc:language>en</dc:language>"
                + "<meta property=\"dcterms:modified\">2026-01-01T00:00:00Z</meta>" + metadata + "</metadata>"
                + "<manifest>" + manifest + "</manifest><spine" + spine + "</spine></package>";
    }

    static String xhtml(String head, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                + "<head><title>t</title>" + head + "</head><body>" + body + "</body></html>";
    }

    /**
     * Ids run from prefix1 to prefixcount, so paragraphs("p", 2) gives ids p1 and p2; a count
     * below 1 gives an empty string.
     */
    static String paragraphs(String prefix, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            sb.append("<p id=\"").append(prefix).append(i).append("\">Paragraph ").append(i)
                    .append(" of the chapter. The quick brown fox jumps over the lazy dog. Sentence two is here.</p>");
        }
        return sb.toString();
    }

    /** A font file, obfuscated as the IDPF algorithm does with the book's unique identifier. */
    static byte[] font(byte[] plain) throws Exception {
        // SHA-1 always yields 20 bytes, so byte i uses key[i % 20]; byte 45, for instance, is
        // XORed with key[5].
        byte[] key = java.security.MessageDigest.getInstance("SHA-1").digest(UID.getBytes(StandardCharsets.UTF_8));
        byte[] data = plain.clone();
        // Only the first 1040 bytes, or all of them if fewer, change; XOR undoes itself, so font
        // applied to its own output returns the plain bytes.
        for (int i = 0; i < 1040 && i < data.length; i++) data[i] ^= key[i % key.length];
        return data;
    }

    /**
     * 3000 bytes leaves plain bytes past the first 1040; each is i*7 cut to a byte, so i = 40
     * gives 280, stored as 24.
     */
    static byte[] fontBytes() {
        byte[] b = new byte[3000];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 7);
        return b;
    }

    /** An EPUB 3 book: nav document, a media overlay, an obfuscated font, a pre-paginated item. */
    static TestBook epub3() throws Exception {
        TestBook b = new TestBook("application/epub+zip");
        b.put("META-INF/encryption.xml", "<?xml version=\"1.0\"?><encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\"><EncryptionMethod Algorithm=\"http://www.idpf.org/2008/embedding\"/>"
                + "<CipherData><CipherReference URI=\"OEBPS/fonts/f.ttf\"/></CipherData></EncryptedData></encryption>");
        // The viewport meta refines #fixed, the id of the third spine itemref, and c1 links its
        // overlay through media-overlay. nav and the alt item, with its fallback to c2, are
        // manifest-only; the last three spine items, an XHTML page, a PNG and an SVG, are
        // pre-paginated.
        b.put("OEBPS/content.opf", opf("3.0",
                "<meta property=\"media:duration\">0:00:06</meta><meta property=\"media:active-class\">-epub-media-overlay-active</meta>"
                        + "<meta property=\"media:playback-active-class\">reading</meta><meta property=\"rendition:viewport\" refines=\"#fixed\">width=600, height=800</meta>",
                "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"mo1\"/>"
                        + "<item id=\"c2\" href=\"text/c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"p1\" href=\"text/fixed.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"img\" href=\"images/cover.png\" media-type=\"image/png\" properties=\"cover-image\"/>"
                        + "<item id=\"font\" href=\"fonts/f.ttf\" media-type=\"application/vnd.ms-opentype\"/>"
                        + "<item id=\"mo1\" href=\"mo/c1.smil\" media-type=\"application/smil+xml\"/>"
                        + "<item id=\"audio\" href=\"audio/c1.mp3\" media-type=\"audio/mpeg\"/>"
                        + "<item id=\"plate\" href=\"images/plate.png\" media-type=\"image/png\"/>"
                        + "<item id=\"drawing\" href=\"images/drawing.svg\" media-type=\"image/svg+xml\"/>"
                        + "<item id=\"alt\" href=\"text/c2.foo\" media-type=\"application/x-foo\" fallback=\"c2\"/>",
                "><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref id=\"fixed\" idref=\"p1\" properties=\"rendition:layout-pre-paginated\"/>"
                        + "<itemref idref=\"plate\" properties=\"rendition:layout-pre-paginated\"/><itemref idref=\"drawing\" properties=\"rendition:layout-pre-paginated\"/>"));
        // The nested Part Two entry targets fragment p20 inside chapter one, not a whole file.
        b.put("OEBPS/nav.xhtml", xhtml("", "<nav epub:type=\"toc\"><h1>Contents</h1><ol>"
                + "<li><a href=\"text/c1.xhtml\">Chapter One</a><ol><li><a href=\"text/c1.xhtml#p20\">Part Two</a></li></ol></li>"
                + "<li><a href=\"text/c2.xhtml\">Chapter Two</a></li><li><a href=\"text/fixed.xhtml\">Plate</a></li></ol></nav>"));
        // Each euro sign takes three UTF-8 bytes, so the style alone is about 24000 bytes, far
        // above its character count. The replace hits only p2, not p20 to p29, because the closing
        // quote follows the digit.
        b.put("OEBPS/text/c1.xhtml", xhtml("<style>/* " + "\u20ac".repeat(8000) + " */</style>", "<h1 id=\"top\">Chapter One</h1>" + paragraphs("p", 30).replace("<p id=\"p2\">", "<p id=\"p2\" epub:type=\"pagebreak\">")));
        // The replace relies on the "?><html" seam that xhtml produces to insert an internal DTD
        // subset declaring aside's id as an ID-type attribute; the body links across files to
        // c1.xhtml#p20 and within itself to #note1.
        b.put("OEBPS/text/c2.xhtml", xhtml("", "<h1>Chapter Two</h1>" + paragraphs("q", 5) + "<p id=\"links\"><a href=\"c1.xhtml#p20\">Back to part two</a> and a note<a epub:type=\"noteref\" href=\"#note1\">1</a></p><p><input type=\"text\" id=\"answer\"/><button id=\"next\" onclick=\"namo.changeToNextPage()\">Next</button></p>"
                + "<video id=\"clip\" width=\"100\" height=\"50\"></video><aside id=\"note1\" class=\"note\"><p>The note text.</p></aside>")
                .replace("?><html", "?><!DOCTYPE html [<!ATTLIST aside id ID #IMPLIED>]><html"));
        b.put("OEBPS/text/fixed.xhtml", xhtml("", "<div>Fixed page</div>"));
        b.put("OEBPS/images/cover.png", png());
        b.put("OEBPS/images/plate.png", png());
        // The viewBox starts at 10 20 rather than the origin, while its size matches width and
        // height.
        b.put("OEBPS/images/drawing.svg", "<?xml version=\"1.0\"?><svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
                + " width=\"300\" height=\"200\" viewBox=\"10 20 300 200\"><rect id=\"r\" width=\"300\" height=\"200\" fill=\"#336\"/><text x=\"20\" y=\"100\">Drawing</text></svg>");
        b.put("OEBPS/fonts/f.ttf", font(fontBytes()));
        // Paths are relative to the mo folder, so ../text/c1.xhtml#p1 is OEBPS/text/c1.xhtml. Clip
        // times mix full clock values, seconds, and milliseconds where 5000ms equals 5s; par2 and
        // par3 sit in a seq, and par4 has no clipEnd.
        b.put("OEBPS/mo/c1.smil", "<?xml version=\"1.0\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\"><body>"
                + "<par id=\"par1\"><text src=\"../text/c1.xhtml#p1\"/><audio src=\"../audio/c1.mp3\" clipBegin=\"0:00:00.000\" clipEnd=\"0:00:02.000\"/></par>"
                + "<seq id=\"s1\"><par id=\"par2\"><text src=\"../text/c1.xhtml#p2\"/><audio src=\"../audio/c1.mp3\" clipBegin=\"2s\" clipEnd=\"4s\"/></par>"
                + "<par id=\"par3\"><text src=\"../text/c1.xhtml#p3\"/><audio src=\"../audio/c1.mp3\" clipBegin=\"4s\" clipEnd=\"5000ms\"/></par></seq>"
                + "<par id=\"par4\"><text src=\"../text/c1.xhtml#p4\"/><audio src=\"../audio/c1.mp3\" clipBegin=\"5s\"/></par></body></smil>");
        b.put("OEBPS/audio/c1.mp3", new byte[64]);
        return b;
    }

    /** An EPUB 2 book with an NCX table of contents. */
    static TestBook epub2() {
        TestBook b = new TestBook("application/epub+zip");
        // The cover meta names manifest id cov, a second meta has no name, and the spine's toc
        // attribute points at the NCX item.
        b.put("OEBPS/content.opf", opf("2.0", "<meta name=\"cover\" content=\"cov\"/><meta content=\"unnamed\"/>",
                "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"b\" href=\"b.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"cov\" href=\"cover.png\" media-type=\"image/png\"/>",
                " toc=\"ncx\"><itemref idref=\"a\"/><itemref idref=\"b\"/>"));
        // n2 nests inside n1 and targets a.xhtml#s2, an id that a.xhtml defines below.
        b.put("OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>First</text></navLabel><content src=\"a.xhtml\"/>"
                + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>First, later</text></navLabel><content src=\"a.xhtml#s2\"/></navPoint></navPoint>"
                + "<navPoint id=\"n3\" playOrder=\"3\"><navLabel><text>Second</text></navLabel><content src=\"b.xhtml\"/></navPoint></navMap></ncx>");
        b.put("OEBPS/a.xhtml", xhtml("", "<p>A</p><p id=\"s2\">A2</p>"));
        b.put("OEBPS/b.xhtml", xhtml("", "<p>B</p>"));
        b.put("OEBPS/cover.png", png());
        return b;
    }

    /** A fixed-layout book: three pre-paginated pages of a 600 x 800 viewport. */
    static TestBook fixedLayout() {
        TestBook b = new TestBook("application/epub+zip");
        // Layout and viewport are set book-wide rather than per itemref, giving three
        // pre-paginated pages of 600 by 800.
        b.put("OEBPS/content.opf", opf("3.0", "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:viewport\">width=600, height=800</meta>",
                "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"f1\" href=\"f1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"f2\" href=\"f2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"f3\" href=\"f3.xhtml\" media-type=\"application/xhtml+xml\"/>",
                "><itemref idref=\"f1\"/><itemref idref=\"f2\"/><itemref idref=\"f3\"/>"));
        b.put("OEBPS/nav.xhtml", xhtml("", "<nav epub:type=\"toc\"><ol><li><a href=\"f1.xhtml\">One</a></li></ol></nav>"));
        for (int i = 1; i <= 3; i++) b.put("OEBPS/f" + i + ".xhtml", xhtml("", "<div>Plate " + i + "</div>"));
        return b;
    }

    /** A 4 x 3 red PNG. */
    static byte[] png() {
        return java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4nGP4z8AARww4OQD1MQv1NXv7ggAAAABJRU5ErkJggg==");
    }
}
