package com.mitabex.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitabex.epub.model.PackageDocument;
import com.namoletter.drm.EpubDRM;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSizedWebView.class)
public class ReaderTest {
    ReaderActivity app;
    EpubProvider provider;
    EpubManager manager;
    File file;

    @Before
    public void setUp() throws Exception {
        PageScript.reset();
        app = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        file = TestBook.epub3().write(app.getCacheDir(), "book.epub");
        provider = EpubFactory.createProvider(app, new EpubDRM(file.getPath()), new EpubSettings());
        provider.run();
    }

    @After
    public void tearDown() {
        if (manager != null) manager.destroy();
        provider.destroy();
        EpubFactory.destroyDBInstance();
    }

    void open(EpubSettings settings) throws Exception {
        manager = EpubFactory.createManager(app, "book", file.getPath(), provider, settings);
        ReaderActivity.waitFor(() -> app.has("parseCompleted"), "parse");
        assertTrue(manager.open(app.content, app.overlay));
        ReaderActivity.waitFor(() -> app.has("opened"), "open");
    }

    /** Runs a reader action and waits for the event that it must bring. */
    interface Action {
        void run() throws Exception;
    }

    void step(Action action, String event) throws Exception {
        app.events.clear();
        action.run();
        ReaderActivity.waitFor(() -> app.has(event), event + " after " + app.events);
    }

    void openAtFirstPage() throws Exception {
        open(new EpubSettings());
        step(() -> manager.changePage(), "calculationEnd");
        ReaderActivity.waitFor(() -> app.has("pageChanged 1 "), "page 1 after " + app.events);
    }

    @Test
    public void opensABookCountsItsPagesAndPagesThrough() throws Exception {
        openAtFirstPage();
        assertTrue(PageScript.log.get(0).contains("/OEBPS/text/c1.xhtml?nel_ii=0&nel_tp=false&nel_cg=0&nel_cw="));
        assertTrue(app.has("calculationStart"));
        assertTrue(app.has("calculationProgress 5/5"));
        int sum = 0;
        for (PackageDocument.Spine.Itemref i : manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs()) sum += i.getPageCount();
        assertEquals(4, manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs().get(0).getPageCount());
        assertEquals(8, sum);
        assertEquals(sum, manager.getTotalPage());
        assertTrue(manager.isFirstPage());

        step(() -> manager.changeToNextPage(), "pageChanged 2 ");
        step(() -> manager.changePage(4), "pageChanged 4 ");
        step(() -> manager.changeToNextPage(), "pageChanged 5 ");
        assertEquals(1, manager.getItemrefIndex());
        step(() -> manager.changeToPrevPage(), "pageChanged 4 ");
        step(() -> manager.changeToRightPage(), "pageChanged 5 ");
        step(() -> manager.changeToLeftPage(), "pageChanged 4 ");
        step(() -> manager.changePage(7), "pageChanged 7 ");
        assertEquals(3, manager.getItemrefIndex());

        String partTwo = manager.getEpub().getFirstPackageDocument().getNavigationDocument().getToc().getItems().get(1).getAbsoluteUrl();
        step(() -> manager.changePage(partTwo), "pageChanged 3 ");
        assertEquals("[\"p20\"]", PageScript.calls("calculateFragmentPages").get(1).getJSONObject("fragments").getJSONArray("nav_search").toString());
        step(() -> manager.changePage("epubcfi(/6/2!/4/62/1:0)", false), "pageChanged 4 ");
        assertEquals("/4/62/1:0", PageScript.calls("calculateCfiPages").get(0).getJSONArray("cfis").getJSONObject(0).getString("start"));

        String[] titles = { null, "Chapter One", "Chapter One", "Part Two", "Part Two", "Chapter Two", "Plate", "Plate", "Plate" };
        for (int page = 1; page <= 8; page++) assertEquals("page " + page, titles[page], manager.getTocTitleInPage(page));

        step(() -> manager.changePage(1), "pageChanged 1 ");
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
        app.events.clear();
        open(new EpubSettings());
        step(() -> manager.changePage(), "pageChanged 3 ");
        assertTrue(app.has("calculationEnd 8 true"));
        assertEquals(3, manager.getPage());
    }

    @Test
    @Config(qualifiers = "land")
    public void aSyntheticSpreadShowsTwoPages() throws Exception {
        openAtFirstPage();
        assertEquals(1, manager.getLeftPage());
        assertEquals(2, manager.getRightPage());
        step(() -> manager.changeToNextPage(), "pageChanged 3 3 4");
    }

    void touch(int action, long downTime, long time, float x, float y) {
        android.view.MotionEvent e = android.view.MotionEvent.obtain(downTime, time, action, x, y, 0);
        app.content.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(float x, float y, String hit) throws Exception {
        PageScript.hit = new org.json.JSONObject(hit);
        long t = android.os.SystemClock.uptimeMillis();
        touch(android.view.MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(android.view.MotionEvent.ACTION_UP, t, t + 50, x, y);
    }

    void fling(float x1, float y1, float x2, float y2) {
        long t = android.os.SystemClock.uptimeMillis();
        touch(android.view.MotionEvent.ACTION_DOWN, t, t, x1, y1);
        for (int i = 1; i <= 4; i++) touch(android.view.MotionEvent.ACTION_MOVE, t, t + 10 * i, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        touch(android.view.MotionEvent.ACTION_UP, t, t + 50, x2, y2);
    }

    @Test
    public void tapsLinksNotesAndFlings() throws Exception {
        openAtFirstPage();
        String text = "{nodeName:'p', attributes:{}, hasLink:false, hasClickable:false}";
        step(() -> tap(300, 200, text), "pageChanged 2 ");
        assertTrue(app.has("click RIGHT"));
        step(() -> tap(20, 200, text), "pageChanged 1 ");
        assertTrue(app.has("click LEFT"));
        step(() -> tap(160, 200, text), "click CENTER");

        step(() -> tap(160, 200, "{nodeName:'a', attributes:{href:'c2.xhtml'}, hasLink:true, hasClickable:true}"), "pageChanged 5 ");
        step(() -> tap(160, 200, "{nodeName:'a', attributes:{href:'https://example.org/x'}, hasLink:true, hasClickable:true}"),
                "link https://example.org/x true");
        step(() -> tap(160, 200, "{nodeName:'namo_noteref', attributes:{href:'c2.xhtml#note1'}, rect:{left:0.4,top:0.4,right:0.5,bottom:0.45},"
                + " hasLink:true, hasClickable:true}"), "noteref ");
        assertTrue(app.noteref, app.noteref.contains("The note text."));
        assertTrue(app.last("noteref").endsWith("/OEBPS/text/c2.xhtml#note1"));

        step(() -> fling(160, 100, 170, 350), "fling");
        step(() -> fling(280, 200, 40, 200), "pageChanged 6 ");
    }
}
