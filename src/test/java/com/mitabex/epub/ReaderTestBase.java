/*
 * Sets up each test's reader. setUp resets PageScript, builds ReaderActivity, writes the test book
 * into the cache dir and runs a provider over it; tearDown destroys the manager, the provider and
 * the factory's DB instance in that order. Tests call open, which parses and opens the book into
 * the activity's frames, and drive it with step, which clears the event list, runs one action and
 * waits for an expected line. The touch helpers dispatch MotionEvents into the content frame, tap
 * queues a hit-test answer first, and pixel draws the frame to a bitmap to read a colour at a
 * fraction of the shown page.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertTrue;

import com.namoletter.drm.EpubDRM;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A reader app with the test book, served and opened through EpubFactory, and the steps that drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSizedWebView.class)
public abstract class ReaderTestBase {
    ReaderActivity app;
    EpubProvider provider;
    EpubManager manager;
    File file;

    @Before
    public void setUp() throws Exception {
        // Reset first, because PageScript's log and queued answers are static and would otherwise
        // carry over from the previous test.
        PageScript.reset();
        // setup() runs create, start and resume, so onCreate has built the frames before any book
        // is opened.
        app = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        file = book().write(app.getCacheDir(), "book.epub");
        provider = EpubFactory.createProvider(app, new EpubDRM(file.getPath()), new EpubSettings());
        provider.run();
    }

    /**
     * Subclasses may override this to use another book.
     */
    TestBook book() throws Exception {
        return TestBook.epub3();
    }

    @After
    public void tearDown() {
        // manager stays null in a test that never parsed.
        if (manager != null) manager.destroy();
        provider.destroy();
        EpubFactory.destroyDBInstance();
    }

    /** Makes the reader's manager, which parses the book or takes it from the DB. */
    void parse(EpubSettings settings) throws EpubException {
        manager = EpubFactory.createManager(app, "book", file.getPath(), provider, settings);
        ReaderActivity.waitFor(() -> app.has("parseCompleted"), "parse");
    }

    void open(EpubSettings settings) throws Exception {
        parse(settings);
        // open must return true before the opened callback is awaited; tests still call changePage
        // before a page is counted and shown.
        assertTrue(manager.open(app.content, app.overlay));
        ReaderActivity.waitFor(() -> app.has("opened"), "open");
    }

    /** Runs a reader action and waits for the event that it must bring. */
    interface Action {
        void run() throws Exception;
    }

    void step(Action action, String event) throws Exception {
        // Clearing before the action means only lines the action brings can satisfy the wait; a
        // line fired during run itself is still seen.
        app.events.clear();
        action.run();
        ReaderActivity.waitFor(() -> app.has(event), event + " after " + app.events);
    }

    void openAtFirstPage() throws Exception {
        open(new EpubSettings());
        step(() -> manager.changePage(), "calculationEnd");
        // Page 1 may be reported after calculationEnd, so it is awaited on its own.
        ReaderActivity.waitFor(() -> app.has("pageChanged 1 "), "page 1 after " + app.events);
        assertNoPageBeforeTheCount();
    }

    /** Until the pages are counted, the reader is told -1 for every page. */
    void assertNoPageBeforeTheCount() {
        // Expects calculationStart in the list; every line before it may report a page only as -1
        // -1 -1.
        for (String e : app.events.subList(0, app.events.indexOf("calculationStart")))
            assertTrue(e, !e.startsWith("pageChanged") || e.equals("pageChanged -1 -1 -1"));
    }

    void touch(int action, long downTime, long time, float x, float y) {
        // Meta state 0; the event is recycled after dispatch, so nothing may keep it.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(downTime, time, action, x, y, 0);
        app.content.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(float x, float y, String hit) throws Exception {
        // The answer is queued before touching so that the hit test the tap triggers finds it; the
        // tap lasts 50 ms.
        PageScript.answers.put("hitTest", new org.json.JSONObject(hit).put("callbackName", "onHitTested"));
        long t = android.os.SystemClock.uptimeMillis();
        touch(android.view.MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(android.view.MotionEvent.ACTION_UP, t, t + 50, x, y);
    }

    void fling(float x1, float y1, float x2, float y2) {
        long t = android.os.SystemClock.uptimeMillis();
        touch(android.view.MotionEvent.ACTION_DOWN, t, t, x1, y1);
        // Four moves 10 ms apart, evenly spaced, then release at the end point at 50 ms; from x
        // 280 to 40 the moves land at 220, 160, 100 and 40.
        for (int i = 1; i <= 4; i++) touch(android.view.MotionEvent.ACTION_MOVE, t, t + 10 * i, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        touch(android.view.MotionEvent.ACTION_UP, t, t + 50, x2, y2);
    }

    /** A reader's theme with handles and a note icon. */
    static class HandleTheme extends EpubSettings.DefaultTheme {
        /**
         * Solid 20 by 20 squares; tests read the note icon's colour and its 20 px rect width.
         */
        static android.graphics.drawable.Drawable shape(int color) {
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setColor(color);
            d.setSize(20, 20);
            return d;
        }

        public android.graphics.drawable.Drawable getStartHandleDrawable(EpubSettings.ViewDirection d) { return shape(0xFF000080); }
        public android.graphics.drawable.Drawable getEndHandleDrawable(EpubSettings.ViewDirection d) { return shape(0xFF000080); }
        public android.graphics.drawable.Drawable getNoteDrawable() { return shape(0xFF00FFFF); }
    }

    EpubWebView shownWebView() {
        EpubContentView view = ((EpubManagerImpl) manager).getShowingView();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Returns the first child EpubWebView with an item assigned, skipping any without one.
            if (view.getChildAt(i) instanceof EpubWebView && ((EpubWebView) view.getChildAt(i)).getItemref() != null) return (EpubWebView) view.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    /** The colour on screen where a fraction of the shown page lies. */
    int pixel(double fx, double fy) {
        return pixel(fx, fy, 0);
    }

    int pixel(double fx, double fy, int dy) {
        EpubWebView w = shownWebView();
        // Draws the whole content frame, then turns the fractions into pixels by the shown view's
        // size and offset; fx 0.5 on a 300 px wide view at left 0 reads x 150.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(app.content.getWidth(), app.content.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        app.content.draw(new android.graphics.Canvas(b));
        return b.getPixel((int) Math.round(fx * w.getWidth()) + w.getLeft(), (int) Math.round(fy * w.getHeight()) + w.getTop() + dy);
    }

    void idle(int ms) {
        // Advances the main looper's clock by ms and runs what falls due.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

}
