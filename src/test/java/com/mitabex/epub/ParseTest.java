/*
 * Checks that books written by TestBook parse through the library's parser into its database. It
 * covers an EPUB 3 package with a nav document and an EPUB 2 package with an NCX, and checks that
 * bad input and unlisted callers are refused. parse starts one provider per test and reuses it for
 * later parses; tearDown destroys it along with the database instance, so no test sees another's
 * books. The parser reports through a listener, so the result slot is polled until the listener
 * fills it.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.PackageDocument;
import com.namoletter.drm.EpubDRM;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseTest {
    /**
     * Built and set up per test instance, so each test gets its own activity and cache directory.
     */
    ReaderActivity app = Robolectric.buildActivity(ReaderActivity.class).setup().get();
    EpubProvider provider;
    /**
     * One-slot holder the anonymous listener can write to. It ends up holding either the Epub or
     * the EpubException.
     */
    Object[] result = new Object[1];

    @After
    public void tearDown() {
        if (provider != null) provider.destroy();
        EpubFactory.destroyDBInstance();
    }

    /**
     * Writes the book as key.epub, parses it under key and returns what the listener reported. The
     * provider is made from the first book written and is run before any parse.
     */
    private Object parse(TestBook book, String key) throws Exception {
        File file = book.write(app.getCacheDir(), key + ".epub");
        if (provider == null) {
            provider = EpubFactory.createProvider(app, new EpubDRM(file.getPath()), new EpubSettings());
            provider.run();
        }
        // Cleared before each parse; otherwise a second parse would return the first result at
        // once.
        result[0] = null;
        EpubFactory.createParser(app, key, file.getPath(), provider, EpubParser.ParseMode.NORMAL).parse(new EpubParser.Listener() {
            public void onParseStart(EpubParser parser) {}
            public void onParseCompleteInBackground(EpubParser parser, Epub epub) {}
            public void onParseComplete(EpubParser parser, Epub epub) { result[0] = epub; }
            public void onParseError(EpubParser parser, EpubException e) { result[0] = e; }
        });
        ReaderActivity.waitFor(() -> result[0] != null, "parse");
        return result[0];
    }

    /**
     * Flattens the items to "level title=href;" so a whole table of contents can be compared in
     * one assertion, e.g. "1 Part Two=OEBPS/text/c1.xhtml#p20;".
     */
    private static String hrefs(List<NavigationDocument.Nav.Item> items) {
        StringBuilder sb = new StringBuilder();
        for (NavigationDocument.Nav.Item item : items) sb.append(item.getLevel()).append(' ').append(item.getValue()).append('=').append(item.getHref()).append(';');
        return sb.toString();
    }

    @Test
    public void parsesAnEpub3BookIntoTheDB() throws Exception {
        assertTrue(parse(TestBook.epub3(), "book3") instanceof Epub);
        EpubDB db = EpubFactory.getDBInstance(app, null);
        assertTrue(db.hasEpubKey("book3"));
        Epub epub = db.getEpub("book3");
        assertEquals("The Test Book", epub.getTitle());
        assertEquals("Ann Author", epub.getCreator());
        assertEquals("en", epub.getLangauge());
        assertEquals(TestBook.UID, epub.getIdentifier());
        assertEquals("OEBPS/images/cover.png", epub.getCoverHref());
        PackageDocument pd = epub.getFirstPackageDocument();
        List<PackageDocument.Spine.Itemref> spine = pd.getSpine().getItemrefs();
        assertEquals(5, spine.size());
        assertEquals("OEBPS/text/c1.xhtml", spine.get(0).getItem().getHref());
        assertEquals("OEBPS/text/c2.xhtml", spine.get(1).getItem().getHref());
        // /6 is the package's third child, the spine, and its third itemref is step 6, with that
        // itemref's id in brackets.
        assertEquals("epubcfi(/6/6[fixed]!)", spine.get(2).getCfi().toString());
        assertTrue(spine.get(2).isPrePaginatedLayout());
        assertEquals(600, spine.get(2).getRenditionViewportWidth());
        assertEquals(800, spine.get(2).getRenditionViewportHeight());
        assertEquals("0 Chapter One=OEBPS/text/c1.xhtml;1 Part Two=OEBPS/text/c1.xhtml#p20;0 Chapter Two=OEBPS/text/c2.xhtml;0 Plate=OEBPS/text/fixed.xhtml;",
                hrefs(pd.getNavigationDocument().getToc().getItems()));
        assertEquals("p20", pd.getNavigationDocument().getToc().getItems().get(1).getFragment());
        // The nested entry points into c1, which is spine index 0.
        assertEquals(0, pd.getNavigationDocument().getToc().getItems().get(1).getItemrefIndex());
        assertEquals("OEBPS/fonts/f.ttf", epub.getOcfAbstractContainer().getEncryption().getFontObfuscations().get(0).getCipherReference());
        String[] fragments = pd.getManifest().getItems().get("c1").getMediaOverlayFragments();
        // The media-overlay fragments attached to c1, p1 through p4 as listed.
        assertEquals("p1,p2,p3,p4", String.join(",", fragments));
    }

    @Test
    public void parsesAnEpub2BookWithAnNcx() throws Exception {
        assertTrue(parse(TestBook.epub2(), "book2") instanceof Epub);
        Epub epub = EpubFactory.getDBInstance(app, null).getEpub("book2");
        PackageDocument pd = epub.getFirstPackageDocument();
        assertEquals(NavigationDocument.FileType.NCX, pd.getNavigationDocument().getFileType());
        assertEquals("0 First=OEBPS/a.xhtml;1 First, later=OEBPS/a.xhtml#s2;0 Second=OEBPS/b.xhtml;",
                hrefs(pd.getNavigationDocument().getToc().getItems()));
        assertEquals(1, pd.getNavigationDocument().getToc().getItems().get(2).getItemrefIndex());
        assertEquals("OEBPS/cover.png", epub.getCoverHref());
    }

    @Test
    public void aWrongMimetypeIsAParseError() throws Exception {
        // Only the mimetype is wrong here; the package file itself is empty.
        Object r = parse(new TestBook("application/zip").put("OEBPS/content.opf", ""), "bad");
        assertTrue(r instanceof EpubException.EpubParseException);
        assertTrue(((Exception) r).getMessage().contains("mimetype"));
        // A failed parse leaves no record under its key.
        assertFalse(EpubFactory.getDBInstance(app, null).hasEpubKey("bad"));
    }

    @Test
    public void theSameKeyParsedTwiceIsAlreadyParsed() throws Exception {
        assertTrue(parse(TestBook.epub2(), "twice") instanceof Epub);
        // Reuses the provider of the first parse. The database still holds the key, so the parser
        // reports it as already parsed.
        Object r = parse(TestBook.epub2(), "twice");
        assertTrue(r instanceof EpubException);
        assertTrue(((Exception) r).getMessage().startsWith("Already parsed"));
    }

    @Test
    public void aManagerNeedsTheLibrarysProvider() throws Exception {
        // A proxy that implements the interface but returns null from every method, so it is not a
        // provider the factory created.
        EpubProvider other = (EpubProvider) java.lang.reflect.Proxy.newProxyInstance(EpubProvider.class.getClassLoader(),
                new Class<?>[] { EpubProvider.class }, (p, m, a) -> null);
        try {
            EpubFactory.createManager(app, "x", "x.epub", other, new EpubSettings());
            fail("manager made with another provider");
        } catch (EpubException.EpubProviderException expected) {
        }
    }

    @Test
    public void anUnlistedPackageIsRefused() throws Exception {
        File file = TestBook.epub2().write(app.getCacheDir(), "x.epub");
        provider = EpubFactory.createProvider(app, new EpubDRM(file.getPath()), new EpubSettings());
        // Makes the calling app look like another package. The finally puts back the value the
        // rest of the suite runs under.
        ReaderActivity.packageName = "com.example.other";
        try {
            EpubFactory.createProvider(app, new EpubDRM(file.getPath()), new EpubSettings());
            fail("provider made for an unlisted app");
        } catch (EpubException.EpubNoPermissionException expected) {
        }
        try {
            // A provider made before the switch still cannot be used to parse once the caller is
            // unlisted.
            EpubFactory.createParser(app, "x", file.getPath(), provider, EpubParser.ParseMode.NORMAL);
            fail("parser made for an unlisted app");
        } catch (EpubException.EpubNoPermissionException expected) {
        } finally {
            ReaderActivity.packageName = "com.mitabex.pubtree.reader.viewer";
        }
    }
}
