/*
 * Exercises the provider's local HTTP server against a parsed TestBook. Spine pages come back
 * rewritten with the reader's layout, styles and script, and image and SVG items come back wrapped
 * in parseable pages. Assets and content files are served with byte ranges and 404s, fonts arrive
 * byte for byte as TestBook wrote them, and sdcard paths reach a listener. get is the only client:
 * it records the status and Content-Range of its last request in fields that each test checks
 * right after calling it.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProviderTest extends ReaderTestBase {
    /**
     * Status and Content-Range of the latest get. contentRange is null when the response has no
     * such header.
     */
    int code;
    String contentRange;

    /**
     * Saved at construction so restoreTypes can put the map back. setFileNameMap is process-wide
     * and affects every later connection.
     */
    java.net.FileNameMap jdkTypes = java.net.URLConnection.getFileNameMap();

    @Before
    public void openBook() throws Exception {
        // a device's URLConnection takes its content types from Android's MIME map
        java.net.URLConnection.setFileNameMap(name -> android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        parse(new EpubSettings());
    }

    @After
    public void restoreTypes() {
        java.net.URLConnection.setFileNameMap(jdkTypes);
    }

    /**
     * Sends an optional Range header and returns the body. Responses of 400 and above are read
     * from the error stream; when that is null, the result is an empty array.
     */
    byte[] get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        code = c.getResponseCode();
        contentRange = c.getHeaderField("Content-Range");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) in.transferTo(out);
        }
        return out.toByteArray();
    }

    String page(String path) throws Exception {
        return new String(get(provider.toContentUrl(path), null), StandardCharsets.UTF_8);
    }

    String spinePage(int index, String query) throws Exception {
        // nel_ii carries the spine index, and query adds the other reader parameters, so it must
        // start with &.
        String url = manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs().get(index).getItem().getAbsoluteUrl();
        return new String(get(url + "?nel_ii=" + index + query, null), StandardCharsets.UTF_8);
    }

    /**
     * Throws if the text is not well-formed, namespace-aware XML, which is all these assertions
     * need.
     */
    static void assertWellFormed(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aSpinePageComesWithTheReadersLayoutAndScript() throws Exception {
        // Asks for a reflowable chapter with a 600 by 800 column at font size 1.5. The font family
        // is passed through NamoUtil.encode and the text colour is URL-encoded, and both must come
        // back decoded in the page's script.
        String html = spinePage(0, "&nel_tp=false&nel_cg=0&nel_cw=600&nel_ch=800&nel_fs=1.5&nel_ff="
                + com.mitabex.util.NamoUtil.encode("Noto Serif") + "&nel_lh=1.2&nel_tc=" + java.net.URLEncoder.encode("#3E3E3E", "utf-8"));
        assertEquals(200, code);
        assertTrue(html, html.contains("xml:lang=\"en\""));
        assertTrue(html.contains("-webkit-column-width: 600px !important;"));
        assertTrue(html.contains("height: 800px !important;"));
        assertTrue(html.contains("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>"));
        assertTrue(html.contains("<script type=\"text/javascript\" src=\"" + provider.toAssetUrl("/namoepubviewer/javascript/default.js") + "\"></script>"));
        assertTrue(html.contains("namo.isReflowable = true;"));
        assertTrue(html.contains("namo.columnWidth = Math.ceil(600 / window.devicePixelRatio);"));
        assertTrue(html.contains("fontSize : \"1.5\", fontFamily : \"Noto Serif\", lineHeight : \"1.2\""));
        assertTrue(html.contains("namo.initialTheme = {textColor : \"#3E3E3E\"};"));
        assertTrue(html.contains("namo.mediaOverlay = [{\"fragment\":\"p1\"},{\"fragment\":\"p2\"},{\"fragment\":\"p3\"},{\"fragment\":\"p4\"}];"));
        assertTrue(html.contains("<p id=\"p30\">"));
        // the body follows a long head whole
        assertTrue(html.contains(TestBook.paragraphs("p", 30).substring(TestBook.paragraphs("p", 2).length())));
        assertWellFormed(html);

        // Spine item 2 is the pre-paginated page whose viewport the parser read as 600 by 800.
        String fixed = spinePage(2, "&nel_is=2.0");
        assertTrue(fixed.contains("<meta name=\"viewport\" content=\"width=600, height=800, initial-scale="));
        assertTrue(fixed.contains("namo.viewport.width = 600;\nnamo.viewport.height = 800;"));
        assertTrue(fixed.contains("namo.isReflowable = false;"));
    }

    @Test
    public void imageAndSvgSpineItemsAreWrappedInPagesThatParse() throws Exception {
        // Items 3 and 4 are an image and an SVG. The wrapper takes its viewport width from the
        // image's own width, 4, and from the SVG's viewBox, 300.
        String image = spinePage(3, "&nel_is=1.0");
        assertTrue(image.contains("<img id=\"image\" src=\"" + provider.toContentUrl("OEBPS/images/plate.png") + "\" />"));
        assertTrue(image.contains("namo.viewport.width = 4;"));
        assertWellFormed(image);
        String svg = spinePage(4, "&nel_is=1.0");
        assertTrue(svg.contains("viewBox=\"10 20 300 200\"><script type=\"application/ecmascript\" xlink:href=\""));
        assertTrue(svg.contains("namo.viewport.width = 300;"));
        assertWellFormed(svg);
    }

    @Test
    public void assetsRangesFallbacksAndMissingFiles() throws Exception {
        String js = new String(get(provider.toAssetUrl("/namoepubviewer/javascript/default.js"), null), StandardCharsets.UTF_8);
        assertEquals(200, code);
        assertTrue(js.contains("namo.executeFunction"));
        get(provider.toAssetUrl("namoepubviewer/javascript/none.js"), null);
        assertEquals(404, code);

        // Range ends are inclusive: bytes 8-23 are 16 bytes, the slice from 8 to 24 exclusive,
        // answered with 206.
        byte[] part = get(provider.toContentUrl("OEBPS/images/cover.png"), "bytes=8-23");
        assertEquals(206, code);
        assertEquals("bytes 8-23/" + TestBook.png().length, contentRange);
        assertArrayEquals(Arrays.copyOfRange(TestBook.png(), 8, 24), part);
        int length = TestBook.png().length;
        // A suffix range asks for the last 16 bytes; for a file of length L the header reads L-16
        // to L-1 of L.
        assertArrayEquals(Arrays.copyOfRange(TestBook.png(), length - 16, length), get(provider.toContentUrl("OEBPS/images/cover.png"), "bytes=-16"));
        assertEquals("bytes " + (length - 16) + "-" + (length - 1) + "/" + length, contentRange);

        // A request for c2.foo is answered with chapter two's content and 200, not 404.
        assertTrue(page("OEBPS/text/c2.foo").contains("<h1>Chapter Two</h1>"));
        assertEquals(200, code);
        page("OEBPS/text/missing.xhtml");
        assertEquals(404, code);

        String url = provider.toContentUrl("OEBPS/text/c1.xhtml");
        assertTrue(provider.isContentUrl(url));
        assertFalse(provider.isAssetUrl(url));
        // Removing the base keeps the leading slash, and toContentUrl does not double a slash that
        // is already there.
        assertEquals("/OEBPS/text/c1.xhtml", provider.removeContentUrl(url));
        assertEquals(provider.getContentBaseUrl() + "/x", provider.toContentUrl("/x"));
        String asset = provider.toAssetUrl("a/b.css");
        assertTrue(provider.isAssetUrl(asset));
        assertEquals("/a/b.css", provider.removeAssetUrl(asset));
    }

    @Test
    public void otherMachinesCannotReachTheServer() throws Exception {
        // Tries every address other than loopback and link-local on the server's port, with a 2
        // second timeout. Only a refused connection passes; a timeout propagates and fails the
        // test.
        int port = new URL(provider.getContentBaseUrl()).getPort();
        for (java.net.NetworkInterface i : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
            for (java.net.InetAddress address : java.util.Collections.list(i.getInetAddresses())) {
                if (address.isLoopbackAddress() || address.isLinkLocalAddress()) continue;
                try (java.net.Socket s = new java.net.Socket()) {
                    s.connect(new java.net.InetSocketAddress(address, port), 2000);
                    throw new AssertionError("the server answers on " + address);
                } catch (java.net.ConnectException expected) {
                }
            }
        }
    }

    @Test
    public void anObfuscatedFontComesBackPlain() throws Exception {
        assertArrayEquals(TestBook.fontBytes(), get(provider.toContentUrl("OEBPS/fonts/f.ttf"), null));
    }

    @Test
    public void sdcardRequestsReachTheListener() throws Exception {
        String[] seen = new String[1];
        // The listener gets the decoded path after the sdcard prefix and its first segment, and
        // writes the response body itself.
        provider.setSDCardReferenceListener((request, response, body, path) -> {
            seen[0] = path;
            body.write(("card:" + path).getBytes(StandardCharsets.UTF_8));
        });
        String base = provider.getContentBaseUrl();
        String root = base.substring(0, base.indexOf('/', "http://".length()));
        byte[] body = get(root + EpubProvider.URI_PREFIX_SDCARD + "/0/Books/a%20b.png", null);
        assertEquals("Books/a b.png", seen[0]);
        assertEquals("card:Books/a b.png", new String(body, StandardCharsets.UTF_8));
    }
}
