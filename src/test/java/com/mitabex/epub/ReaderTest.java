/*
 * Drives the reader end to end over the test book from ReaderTestBase: paging, restoring a saved
 * position, two-page spreads, taps and flings, search, and text selection with drawn annotations.
 * Each test runs a manager call through step and waits for the listener line it must bring, then
 * checks manager state, the ReaderActivity fields, and the arguments the reader sent to page
 * scripts as read back through PageScript. Page numbers start at 1 and run across the whole spine;
 * this book totals 8 pages, 4 of them in its first item, and the second item starts on page 5.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.SearchResult;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ReaderTest extends ReaderTestBase {
    @Test
    public void opensABookCountsItsPagesAndPagesThrough() throws Exception {
        openAtFirstPage();
        // Only the URL prefix up to nel_cw is checked, so the first load must be the first chapter
        // with these leading query values whatever the width.
        assertTrue(PageScript.log.get(0).contains("/OEBPS/text/c1.xhtml?nel_ii=0&nel_tp=false&nel_cg=0&nel_cw="));
        assertTrue(app.has("calculationStart"));
        // The page count ran over five spine items, and 5/5 marks the last.
        assertTrue(app.has("calculationProgress 5/5"));
        int sum = 0;
        // The per-item counts must sum to the manager's total, 8.
        for (PackageDocument.Spine.Itemref i : manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs()) sum += i.getPageCount();
        assertEquals(4, manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs().get(0).getPageCount());
        assertEquals(8, sum);
        assertEquals(sum, manager.getTotalPage());
        assertTrue(manager.isFirstPage());

        // Each awaited line ends in a space after the page, so "pageChanged 2 " cannot be
        // satisfied by a page 20 or above.
        step(() -> manager.changeToNextPage(), "pageChanged 2 ");
        step(() -> manager.changePage(4), "pageChanged 4 ");
        // Page 5 crosses into the second spine item, so the index, counted from 0, becomes 1.
        step(() -> manager.changeToNextPage(), "pageChanged 5 ");
        assertEquals(1, manager.getItemrefIndex());
        step(() -> manager.changeToPrevPage(), "pageChanged 4 ");
        // Here right turns forward and left turns back, as the awaited pages 5 and 4 show.
        step(() -> manager.changeToRightPage(), "pageChanged 5 ");
        step(() -> manager.changeToLeftPage(), "pageChanged 4 ");
        step(() -> manager.changePage(7), "pageChanged 7 ");
        assertEquals(3, manager.getItemrefIndex());

        // The second TOC entry points at a fragment; the reader asks the page script where it
        // falls, the second calculateFragmentPages call carries the id p20, and the entry lands on
        // page 3.
        String partTwo = manager.getEpub().getFirstPackageDocument().getNavigationDocument().getToc().getItems().get(1).getAbsoluteUrl();
        step(() -> manager.changePage(partTwo), "pageChanged 3 ");
        assertEquals("[\"p20\"]", PageScript.calls("calculateFragmentPages").get(1).getJSONObject("fragments").getJSONArray("nav_search").toString());
        // A CFI target is resolved through calculateCfiPages, which gets the path that follows the
        // item step, /4/62/1:0.
        step(() -> manager.changePage("epubcfi(/6/2!/4/62/1:0)", false), "pageChanged 4 ");
        assertEquals("/4/62/1:0", PageScript.calls("calculateCfiPages").get(0).getJSONArray("cfis").getJSONObject(0).getString("start"));

        // Indexed by page, so slot 0 is unused; page 1 has no title yet, and each later title
        // holds over several pages until the next entry.
        String[] titles = { null, "Chapter One", "Chapter One", "Part Two", "Part Two", "Chapter Two", "Plate", "Plate", "Plate" };
        for (int page = 1; page <= 8; page++) assertEquals("page " + page, titles[page], manager.getTocTitleInPage(page));

        step(() -> manager.changePage(1), "pageChanged 1 ");
        // Going back from page 1, or on from page 8, turns nothing and posts FIRST_PAGE or
        // LAST_PAGE through onMessage instead.
        step(() -> manager.changeToPrevPage(), "message " + EpubMessage.FIRST_PAGE);
        step(() -> manager.changePage(8), "pageChanged 8 ");
        assertTrue(manager.isLastPage());
        step(() -> manager.changeToNextPage(), "message " + EpubMessage.LAST_PAGE);
    }

    @Test
    public void reopeningTheBookRestoresItsPosition() throws Exception {
        openAtFirstPage();
        step(() -> manager.changePage(3), "pageChanged 3 ");
        manager.destroy();
        // Cleared so lines from the first session cannot satisfy the waits below.
        app.events.clear();
        open(new EpubSettings());
        // changePage with no argument returns to the page reached before destroy, page 3.
        step(() -> manager.changePage(), "pageChanged 3 ");
        // On this reopen the count reports total 8 with canceled true, and getPage still gives 3.
        assertTrue(app.has("calculationEnd 8 true"));
        assertEquals(3, manager.getPage());
    }

    @Test
    @Config(qualifiers = "land")
    public void aSyntheticSpreadShowsTwoPages() throws Exception {
        openAtFirstPage();
        // Landscape turns on two-page mode: the line carries left and right pages 1 and 2, and
        // next moves by a whole spread to 3 and 4.
        assertTrue(manager.isTwoPageMode());
        ReaderActivity.waitFor(() -> app.has("pageChanged 1 1 2"), "the spread after " + app.events);
        step(() -> manager.changeToNextPage(), "pageChanged 3 3 4");
    }

    @Test
    public void tapsLinksNotesAndFlings() throws Exception {
        openAtFirstPage();
        // hitTest answer for plain text with no link or clickable, so the tap falls to a screen
        // area: x 300 is RIGHT and turns forward, 20 is LEFT and turns back, 160 is CENTER.
        String text = "{nodeName:'p', attributes:{}, hasLink:false, hasClickable:false}";
        step(() -> tap(300, 200, text), "pageChanged 2 ");
        assertTrue(app.has("click RIGHT"));
        step(() -> tap(20, 200, text), "pageChanged 1 ");
        assertTrue(app.has("click LEFT"));
        step(() -> tap(160, 200, text), "click CENTER");

        // A relative href resolves against the shown chapter and goes to c2.xhtml's first page, 5.
        step(() -> tap(160, 200, "{nodeName:'a', attributes:{href:'c2.xhtml'}, hasLink:true, hasClickable:true}"), "pageChanged 5 ");
        // An absolute http href is reported to onLinkClick with external true.
        step(() -> tap(160, 200, "{nodeName:'a', attributes:{href:'https://example.org/x'}, hasLink:true, hasClickable:true}"),
                "link https://example.org/x true");
        // A noteref tap hands the listener the note's text and the href made absolute within the
        // book.
        step(() -> tap(160, 200, "{nodeName:'namo_noteref', attributes:{href:'c2.xhtml#note1'}, rect:{left:0.4,top:0.4,right:0.5,bottom:0.45},"
                + " hasLink:true, hasClickable:true}"), "noteref ");
        assertTrue(app.noteref, app.noteref.contains("The note text."));
        assertTrue(app.last("noteref").endsWith("/OEBPS/text/c2.xhtml#note1"));

        // A mostly vertical drag only has to reach onFling; the leftward one from x 280 to 40
        // turns forward to page 6.
        step(() -> fling(160, 100, 170, 350), "fling");
        step(() -> fling(280, 200, 40, 200), "pageChanged 6 ");
    }

    @Test
    public void searchesTheBookAndGoesToAResult() throws Exception {
        EpubSettings settings = new EpubSettings();
        open(settings);
        step(() -> manager.changePage(), "calculationEnd");
        // The keyword reaches the page script URL-encoded, with spaces as %20.
        step(() -> manager.startSearch("Paragraph 3 of"), "searchEnd");
        assertTrue(app.has("searchStart"));
        assertEquals("Paragraph%203%20of", PageScript.calls("search").get(0).getString("keyword"));
        // One hit in each of the first two items, /6/2 and /6/4; each range runs from offset 0 to
        // 14, the length of "Paragraph 3 of", and the pages are the items' first, 1 and 5.
        assertEquals(2, app.searchResults.size());
        SearchResult first = app.searchResults.get(0), second = app.searchResults.get(1);
        assertEquals("epubcfi(/6/2!,/4/8/1:0,/4/8/1:14)", first.getCfi().toString());
        assertEquals("Paragraph 3 of", first.getKeyword());
        assertEquals(" the chapt", first.getNextText());
        assertEquals(1, first.getPage());
        assertEquals("epubcfi(/6/4!,/4/8/1:0,/4/8/1:14)", second.getCfi().toString());
        assertEquals(5, second.getPage());

        // Going to a result with true is followed by a calculateAnnotations call whose first
        // annotation has type 2 and starts at the hit.
        step(() -> manager.changePage(second.getCfi(), true), "pageChanged 5 ");
        ReaderActivity.waitFor(() -> PageScript.log.toString().contains("call calculateAnnotations"), "the marker");
        org.json.JSONObject marker = PageScript.calls("calculateAnnotations").get(0).getJSONArray("annotations").getJSONObject(0);
        assertEquals(2, marker.getInt("type"));
        assertEquals("/4/8/1:0", marker.getString("startCfi"));

        app.searchResults.clear();
        // The manager reads this same settings object, so a limit of 1 stops the search at the
        // first hit, reported by onSearchStopped and not onSearchEnd.
        settings.searchResultLimitCount = 1;
        step(() -> manager.startSearch("Paragraph 3 of"), "searchStopped");
        assertEquals(1, app.searchResults.size());
        assertFalse(app.has("searchEnd"));

        app.events.clear();
        PageScript.log.clear();
        // Stopped right after starting: a page with nel_referer=research still loads, but after 2
        // more seconds of looper time no progress or end line has come.
        manager.startSearch("lazy dog");
        manager.stopSearch();
        ReaderActivity.waitFor(() -> PageScript.log.toString().contains("nel_referer=research"), "a research page");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(app.has("searchStart"));
        assertFalse(app.has("searchProgress") || app.has("searchEnd"));
    }

    /**
     * Builds a page-script answer for onSelectionChanged with one rect from x 0.2 to right and y
     * 0.2 to 0.25, as fractions of the page; with endCfi null only the rect is sent, as for a
     * bounds change.
     */
    static org.json.JSONObject selection(double right, String endCfi, String text) throws Exception {
        org.json.JSONObject o = new org.json.JSONObject().put("callbackName", "onSelectionChanged")
                .put("rects", new org.json.JSONArray().put(new org.json.JSONObject().put("left", 0.2).put("top", 0.2).put("right", right).put("bottom", 0.25)));
        return endCfi == null ? o : o.put("startCfi", "/4/4/1:0").put("endCfi", endCfi).put("selectedText", text);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void selectsTextAndDrawsAnnotations() throws Exception {
        EpubSettings settings = new EpubSettings();
        // HandleTheme gives 20 px handles and a note icon that the taps and pixel probes below
        // rely on.
        settings.initialTheme = new HandleTheme();
        settings.annotationStrikeThickness = 4;
        open(settings);
        step(() -> manager.changePage(), "calculationEnd");
        EpubWebView w = shownWebView();

        // a long press selects a word
        PageScript.answers.put("startSelection", selection(0.5, "/4/4/1:9", "Paragraph"));
        long t = android.os.SystemClock.uptimeMillis();
        // 30% across and 22% down, inside the rect the queued answer reports.
        float x = w.getLeft() + 0.3f * w.getWidth(), y = w.getTop() + 0.22f * w.getHeight();
        step(() -> {
            touch(android.view.MotionEvent.ACTION_DOWN, t, t, x, y);
            // Holding for 700 ms of looper time makes the touch a long press.
            idle(700);
        }, "annotationSelected");
        touch(android.view.MotionEvent.ACTION_UP, t, android.os.SystemClock.uptimeMillis(), x, y);
        // The reader sends the touch as a fraction of the page width, 0.3.
        assertEquals(0.3, PageScript.calls("startSelection").get(0).getDouble("percentageX"), 0.01);
        // The range combines the answer's start /4/4/1:0 and end /4/4/1:9 under the first item,
        // /6/2.
        assertEquals("epubcfi(/6/2!,/4/4/1:0,/4/4/1:9)", app.annotation.getCfi().toString());
        assertEquals("Paragraph", app.annotation.getSelectedText());
        manager.previewAnnotationColor(0xFFFF0000);
        // The preview colour fills the selection rect, probed at 0.35, 0.225, inside x 0.2 to 0.5
        // and y 0.2 to 0.25.
        assertEquals(0xFFFF0000, pixel(0.35, 0.225));
        manager.changePreviewAnnotationColor(0xFF00FF00);
        assertEquals(0xFF00FF00, pixel(0.35, 0.225));

        // dragging the end handle moves the end of the selection
        PageScript.answers.put("changeSelectionBounds", selection(0.7, null, null));
        PageScript.answers.put("confirmSelection", selection(0.7, "/4/4/1:20", "Paragraph 2 of the"));
        // Touches 10 px below the rect's bottom-right corner at 0.5, 0.25, where the 20 px end
        // handle hangs.
        float hx = w.getLeft() + 0.5f * w.getWidth(), hy = w.getTop() + 0.25f * w.getHeight() + 10;
        long t2 = android.os.SystemClock.uptimeMillis();
        step(() -> {
            touch(android.view.MotionEvent.ACTION_DOWN, t2, t2, hx, hy);
            // Three moves of 20 px drag the handle right; at least one changeSelectionBounds call
            // results, and the release confirms an end of /4/4/1:20.
            for (int i = 1; i <= 3; i++) touch(android.view.MotionEvent.ACTION_MOVE, t2, t2 + 20 * i, hx + 20 * i, hy);
            touch(android.view.MotionEvent.ACTION_UP, t2, t2 + 80, hx + 60, hy);
        }, "annotationSelected");
        assertTrue(PageScript.calls("changeSelectionBounds").size() > 0);
        assertEquals("epubcfi(/6/2!,/4/4/1:0,/4/4/1:20)", app.annotation.getCfi().toString());
        step(() -> manager.clearSelection(), "selectionCleared");

        // stored annotations of the shown item are drawn in their colours
        java.util.List<com.mitabex.epub.model.EpubAnnotation> list = new java.util.ArrayList<>();
        // Three annotations sit in the shown item /6/2 and one, a4, in /6/4.
        list.add(new com.mitabex.epub.model.EpubAnnotation("a1", "epubcfi(/6/2!,/4/4/1:0,/4/4/1:9)", "Paragraph", "highlight", null, 0xFFFF0000));
        list.add(new com.mitabex.epub.model.EpubAnnotation("a2", "epubcfi(/6/2!,/4/6/1:0,/4/6/1:9)", "Paragraph", "underline", null, 0xFF00FF00));
        list.add(new com.mitabex.epub.model.EpubAnnotation("a3", "epubcfi(/6/2!,/4/8/1:0,/4/8/1:9)", "Paragraph", "strike", "My note", 0xFF0000FF));
        list.add(new com.mitabex.epub.model.EpubAnnotation("a4", "epubcfi(/6/4!,/4/4/1:0,/4/4/1:9)", "Paragraph", "highlight", null, 0xFFFF0000));
        // one stored with a malformed CFI keeps the rest of what was stored and is drawn nowhere
        com.mitabex.epub.model.EpubAnnotation malformed = new com.mitabex.epub.model.EpubAnnotation("a5", "epubcfi(/6/x!)", "Paragraph", "underline", "kept", 0xFF00FF00);
        assertEquals("kept", malformed.getNote());
        assertEquals(0xFF00FF00, malformed.getColor());
        list.add(malformed);
        manager.setAnnotationList(list);
        ReaderActivity.waitFor(() -> PageScript.log.toString().contains("call calculateAnnotations"), "annotations sent");
        idle(100);
        org.json.JSONArray sent = PageScript.calls("calculateAnnotations").get(0).getJSONArray("annotations");
        // Only the three of the shown item are sent, in list order, so a3 is third; a4 and the
        // malformed a5 are left out.
        assertEquals(3, sent.length());
        assertEquals("a3", sent.getJSONObject(2).getString("key"));
        assertEquals("/4/8/1:0", sent.getJSONObject(2).getString("startCfi"));
        // The three-argument probe moves dy pixels, here 1 up from the 0.25 line.
        assertEquals(0xFFFF0000, pixel(0.5, 0.125));
        assertEquals(0xFF00FF00, pixel(0.5, 0.25, -1));
        assertTrue(pixel(0.5, 0.225) != 0xFF00FF00);
        assertEquals(0xFF0000FF, pixel(0.5, 0.325));
        assertTrue(pixel(0.5, 0.305) != 0xFF0000FF);
        assertEquals("the note icon", 0xFF00FFFF, pixel(0.1, 0.3));
        // Filtering by the item step /6/2! returns the same three.
        assertEquals(3, manager.getAnnotationList("/6/2!").size());

        // tapping a drawn annotation selects it
        app.annotation = null;
        // Nothing is clickable in the hit answer, so a tap on a1's highlight at 0.5, 0.125 selects
        // a1.
        step(() -> tap(w.getLeft() + 0.5f * w.getWidth(), w.getTop() + 0.125f * w.getHeight(), "{hasClickable:false}"), "annotationSelected");
        assertEquals("a1", app.annotation.getKey());

        // a tap clears that selection, and a tap on the note icon selects its annotation
        step(() -> tap(w.getLeft() + 0.8f * w.getWidth(), w.getTop() + 0.9f * w.getHeight(), "{hasClickable:false}"), "selectionCleared");
        step(() -> tap(w.getLeft() + 0.1f * w.getWidth(), w.getTop() + 0.3f * w.getHeight(), "{hasClickable:false}"), "annotationSelected");
        assertEquals("a3", app.annotation.getKey());
        assertEquals("the note icon's rect", 20, app.annotationRect.width());
    }
}
