/*
 * Checks how the reader restyles, rethemes, previews, zooms and handles media, on the same book
 * and setup as ReaderTest. Style and theme changes are checked through the page URLs and calls
 * logged by PageScript, the recounted page totals, and pixels drawn from the content frame, and
 * previews through how many EpubContentView children that frame holds. waitForLog looks only at
 * lines after a mark taken before the action, so loads from earlier steps cannot satisfy it.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public class StyleZoomMediaTest extends ReaderTestBase {

    /**
     * A nonzero id and distinct colours, so a switch shows in the theme call's text colour and in
     * the drawn background.
     */
    static class NightTheme extends EpubSettings.DefaultTheme {
        public int getId() { return 1; }
        public String getTextColorString() { return "#DDDDDD"; }
        public int getBackgroundInsideFrameColor() { return 0xFF202020; }
        public int getBackgroundOutsideFrameColor() { return 0xFF000080; }
    }

    static EpubSettings.Style style(float fontSize) {
        EpubSettings.Style style = new EpubSettings.Style();
        style.fontSize = fontSize;
        return style;
    }

    /** Waits until the log has a line after the first {@code from} ones. */
    static void waitForLog(int from, String text) {
        // Scans from index from while holding the log's lock, and returns on the first line that
        // contains the text.
        ReaderActivity.waitFor(() -> {
            synchronized (PageScript.log) {
                for (int i = from; i < PageScript.log.size(); i++) if (PageScript.log.get(i).contains(text)) return true;
            }
            return false;
        }, text);
    }

    /**
     * Outside a preview the content frame holds 2 such views, and a running preview adds a third.
     */
    int contentViews() {
        int n = 0;
        for (int i = 0; i < app.content.getChildCount(); i++) if (app.content.getChildAt(i) instanceof EpubContentView) n++;
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void restylesRethemesAndPreviews() throws Exception {
        openAtFirstPage();
        int from = PageScript.log.size();
        // Doubling the font size recounts: the first item goes from 4 to 8 pages and the book from
        // 8 to 13, so the other items gain 1 page between them.
        step(() -> assertTrue(manager.changeStyle(style(2f))), "calculationEnd");
        assertNoPageBeforeTheCount();
        waitForLog(from, "c1.xhtml?nel_ii=0&nel_tp=false&nel_cg=0&nel_cw=300&nel_ch=374&nel_fs=2.0&nel_ff=none&nel_lh=1.0");
        assertEquals(8, manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs().get(0).getPageCount());
        assertEquals(13, manager.getTotalPage());
        // the same share of the chapter read, at the new size
        ReaderActivity.waitFor(() -> app.has("pageChanged 2 "), "page 2 at the new size");

        // A theme change alone keeps page 2 and paints the inside-frame colour 0xFF202020 at the
        // page centre.
        step(() -> manager.changeTheme(new NightTheme()), "pageChanged 2 ");
        assertEquals("#DDDDDD", PageScript.calls("changeTheme").get(0).getString("textColor"));
        assertEquals(0xFF202020, pixel(0.5, 0.5));

        // Changing both recounts back to 8, and the shown page's URL ends with the default theme's
        // text colour, URL-encoded.
        step(() -> manager.changeStyleAndTheme(style(1f), new EpubSettings.DefaultTheme()), "calculationEnd");
        assertTrue(PageScript.pages.get(shownWebView()).url.endsWith("&nel_fs=1.0&nel_ff=none&nel_lh=1.0&nel_tc=%233E3E3E"));
        assertEquals(8, manager.getTotalPage());

        manager.insertStyle("p { text-indent: 1em }");
        // The CSS reaches the page script unchanged.
        assertEquals("p { text-indent: 1em }", PageScript.calls("insertStyle").get(0).getString("inlineCssStyle"));

        // a preview shows the page in another style, then goes
        from = PageScript.log.size();
        // The preview loads in its own style and adds a third content view until endPreview(false)
        // removes it, leaving the total at 8.
        assertTrue(manager.startPreview(style(1.5f), new NightTheme()));
        waitForLog(from, "&nel_fs=1.5&nel_ff=none&nel_lh=1.0&nel_tc=%23DDDDDD");
        waitForLog(from, "call changePage");
        assertEquals(3, contentViews());
        int inserted = PageScript.calls("insertStyle").size();
        manager.insertPreviewStyle("h1 { color: red }");
        // Preview CSS goes through the same insertStyle call, exactly one more than before.
        assertEquals(inserted + 1, PageScript.calls("insertStyle").size());
        assertEquals("h1 { color: red }", PageScript.calls("insertStyle").get(inserted).getString("inlineCssStyle"));
        manager.endPreview(false);
        assertEquals(2, contentViews());
        assertEquals(8, manager.getTotalPage());

        // previews asked for in a row, while they load, leave none behind
        for (float size : new float[] { 1.2f, 1.3f, 1.4f }) assertTrue(manager.startPreview(style(size), new NightTheme()));
        manager.endPreview(false);
        assertEquals(2, contentViews());

        // kept, it becomes the reader's style
        from = PageScript.log.size();
        assertTrue(manager.startPreview(style(1.5f), new NightTheme()));
        waitForLog(from, "call changePage");
        // endPreview(true) keeps the preview's style and recounts to 10 pages at size 1.5.
        step(() -> manager.endPreview(true), "calculationEnd");
        assertEquals(2, contentViews());
        assertEquals(6 + 1 + 3, manager.getTotalPage());
    }

    @Test
    public void anInitialThemeColoursTheFirstPage() throws Exception {
        open(new EpubSettings());
        // Set after open but before the first changePage, so the first loaded page's URL carries
        // this theme's text colour.
        manager.setInitialTheme(new NightTheme());
        step(() -> manager.changePage(), "pageChanged");
        assertTrue(PageScript.log.get(0).endsWith("&nel_tc=%23DDDDDD"));
    }

    @Test
    public void zoomsWithinTheSettingsBounds() throws Exception {
        EpubSettings settings = new EpubSettings();
        open(settings);
        step(() -> manager.changePage(), "calculationEnd");
        step(() -> manager.changeScale(2f, 100, 100), "scaleChanged 2.0");
        assertEquals(2f, manager.getScale(), 0f);
        // Asking for 10 is capped at 3.0 under the default settings.
        step(() -> manager.changeScale(10f, 100, 100), "scaleChanged 3.0");
        step(() -> manager.changeScaleToFit(100, 100), "scaleChanged");
        // Fitting sets the scale to exactly getFitScale().
        assertEquals(manager.getFitScale(), manager.getScale(), 0f);

        // With scaleMode OFF the scale stays 1 after a page change, and changeScale neither alters
        // nor reports it.
        settings.scaleMode = EpubSettings.ScaleMode.OFF;
        step(() -> manager.changePage(5), "pageChanged 5 ");
        manager.changeScale(2f, 100, 100);
        assertEquals(1f, manager.getScale(), 0f);
        assertFalse(app.has("scaleChanged"));
    }

    @Test
    public void pausesMediaAndShowsFullScreenVideo() throws Exception {
        openAtFirstPage();
        manager.pauseMedia();
        // pauseMedia and pauseVideoMedia both call the page's pauseMedia, told apart by
        // onlyPauseVideo.
        assertFalse(PageScript.calls("pauseMedia").get(0).getBoolean("onlyPauseVideo"));
        manager.pauseVideoMedia();
        assertTrue(PageScript.calls("pauseMedia").get(PageScript.calls("pauseMedia").size() - 1).getBoolean("onlyPauseVideo"));
        manager.pauseWebView();
        ShadowWebView web = Shadow.extract(shownWebView());
        assertTrue(web.wasOnPauseCalled());

        // the page's video goes full screen, as a WebView hands it over
        WebChromeClient chrome = web.getWebChromeClient();
        // a page that asks where the reader is gets no answer
        boolean[] allowed = { true };
        // The flag starts true, so the assertion holds only if the callback was called with allow
        // false.
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        View video = new View(app);
        // The custom view becomes the overlay's first child and the overlay turns visible;
        // hideFullScreenVideo removes it again.
        step(() -> chrome.onShowCustomView(video, chrome::onHideCustomView), "fullScreenShow");
        assertTrue(manager.isVideoFullScreen());
        assertSame(video, app.overlay.getChildAt(0));
        assertEquals(View.VISIBLE, app.overlay.getVisibility());
        step(() -> manager.hideFullScreenVideo(), "fullScreenHide");
        assertFalse(manager.isVideoFullScreen());
        assertEquals(0, app.overlay.getChildCount());
    }
}
