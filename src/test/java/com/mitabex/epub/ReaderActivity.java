/*
 * Serves as both the activity a reader app would host the library in and every listener the
 * library reports to. Each callback appends a short text line to a shared event list, and a few
 * also keep the last annotation, its rect, the note text or search results in fields. Tests build
 * it through Robolectric, then poll the list with has, count and last while waitFor turns the main
 * looper, so that work posted there gets to run. onCreate stacks an overlay frame over a content
 * frame in one root, and the tests hand those two frames to the manager to open the book.
 */
package com.mitabex.epub;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mitabex.epub.model.EpubAnnotation;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.SearchResult;
import com.mitabex.epub.model.State;
import com.mitabex.epub.model.attr.RenditionLayout;

import java.util.ArrayList;
import java.util.List;

/** A reader app as the library sees it: a listed package, a content frame and an overlay frame. */
public class ReaderActivity extends Activity implements EpubManager.Listener, EpubManager.ThumbnailListener,
        EpubManager.MediaOverlayListener, EpubManager.FullScreenChangeListener, EpubManager.TTSListener {
    /**
     * Returned by getPackageName in place of the test package's own name; being static, one value
     * serves every instance and can be set before the activity is built.
     */
    static String packageName = "com.mitabex.pubtree.reader.viewer";

    /**
     * Every callback's line in arrival order; the helpers in this class read and write it only
     * while holding the list's own lock.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Holds the results handed to onSearchProgress and onSearchStopped in order, filled without a
     * lock and cleared only by the tests.
     */
    final List<SearchResult> searchResults = new ArrayList<>();
    /**
     * Both frames are passed to the manager's open; tests draw content into bitmaps and look in
     * overlay for full-screen video.
     */
    FrameLayout content, overlay;
    /**
     * Last values from onAnnotationSelected and onNoterefClick; each new callback overwrites them
     * and nothing here resets them.
     */
    EpubAnnotation annotation;
    Rect annotationRect;
    String noteref;

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        content = new FrameLayout(this);
        overlay = new FrameLayout(this);
        // Overlay is added second, so it lies above content in the root's drawing order.
        root.addView(content);
        root.addView(overlay);
        setContentView(root);
    }

    /** Runs the main looper, as the app's would run, until the condition holds. */
    static void waitFor(java.util.function.BooleanSupplier condition, String what) {
        // The deadline is 20 seconds of wall time, not looper time, and is checked only after a
        // false condition, so a condition that already holds returns at once.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            // Advances the main looper's clock by 10 ms and runs whatever falls due; without it,
            // work posted to the main looper would not run while this loop spins.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                // The short real sleep lets work on other threads progress between checks.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    boolean has(String prefix) {
        return count(prefix) > 0;
    }

    /**
     * Matches by prefix, so a trailing space matters: "pageChanged 2 " matches "pageChanged 2 1 1"
     * but not "pageChanged 21 21 21".
     */
    int count(String prefix) {
        int n = 0;
        synchronized (events) {
            for (String e : events) if (e.startsWith(prefix)) n++;
        }
        return n;
    }

    /**
     * Scans the whole list and keeps the latest hit, giving null when no line matches.
     */
    String last(String prefix) {
        String last = null;
        synchronized (events) {
            for (String e : events) if (e.startsWith(prefix)) last = e;
        }
        return last;
    }

    void event(String e) {
        synchronized (events) {
            events.add(e);
        }
    }

    /**
     * Each callback below records one line whose first word is what tests match on.
     */
    public void onParseCompleted() { event("parseCompleted"); }
    public void onMessage(EpubManager m, int message) { event("message " + message); }
    public void onException(EpubManager m, EpubException e) { event("exception " + e); }
    public void onOpened(EpubManager m) { event("opened"); }
    /**
     * Records no event and answers false to every request.
     */
    public boolean onPageChangeRequested(EpubManager m, PackageDocument.Spine.Itemref itemref, State state) { return false; }
    public void onPageChanged(EpubManager m, int page, int left, int right, RenditionLayout layout) { event("pageChanged " + page + " " + left + " " + right); }
    public void onScaleChanged(EpubManager m, float scale, float minimumScale) { event("scaleChanged " + scale); }
    public void onPageCalculationStart(EpubManager m) { event("calculationStart"); }
    public void onPageCalculationProgress(EpubManager m, int current, int total) { event("calculationProgress " + current + "/" + total); }
    public void onPageCalculationEnd(EpubManager m, int total, boolean canceled) { event("calculationEnd " + total + " " + canceled); }
    public void onSearchStart(EpubManager m) { event("searchStart"); }
    /**
     * Results are added before the line is recorded, so a test that sees searchProgress already
     * finds them in the list.
     */
    public void onSearchProgress(EpubManager m, int page, int count, List<SearchResult> results) { searchResults.addAll(results); event("searchProgress " + count); }
    public void onSearchStopped(EpubManager m, int page, int count, List<SearchResult> results) { searchResults.addAll(results); event("searchStopped " + count); }
    public void onSearchEnd(EpubManager m) { event("searchEnd"); }
    /**
     * onFling answers true and onClick false; with these answers ReaderTest still expects taps and
     * sideways flings to turn pages.
     */
    public boolean onFling(EpubManager m, MotionEvent e1, MotionEvent e2, float vx, float vy) { event("fling"); return true; }
    public boolean onClick(EpubManager m, int x, int y, int cx, int cy, EpubSettings.AreaType area) { event("click " + area); return false; }
    public void onLinkClick(EpubManager m, String href, boolean external) { event("link " + href + " " + external); }
    /**
     * Keeps the note's text for assertions; only the href goes into the event line.
     */
    public void onNoterefClick(EpubManager m, String text, String href, Rect rect) { noteref = text; event("noteref " + href); }
    /**
     * Keeps the annotation and its rect; noteRect and the direction are dropped.
     */
    public void onAnnotationSelected(EpubManager m, EpubAnnotation a, Rect rect, Rect noteRect, EpubSettings.ViewDirection d) { annotation = a; annotationRect = rect; event("annotationSelected"); }
    public void onSelectionCleared(EpubManager m) { event("selectionCleared"); }
    public void onGeneratingThumbnailStart(EpubManager m, int total) { event("thumbnailStart " + total); }
    public void onGeneratingThumbnailProgress(EpubManager m, int count) { event("thumbnailProgress " + count); }
    public void onGeneratingThumbnailEnd(EpubManager m, int count) { event("thumbnailEnd " + count); }
    public void onMediaOverlayLoadingStart(EpubManager m) { event("moLoading"); }
    public void onMediaOverlayReady(EpubManager m) { event("moReady"); }
    public void onMediaOverlayStart(EpubManager m) { event("moStart"); }
    public void onMediaOverlayStop(EpubManager m) { event("moStop"); }
    public void onMediaOverlayEnd(EpubManager m) { event("moEnd"); }
    public void onFullScreenShow(EpubManager m) { event("fullScreenShow"); }
    public void onFullScreenHide(EpubManager m) { event("fullScreenHide"); }
    public void onTTSChanged(EpubManager m, String text) { event("tts " + text); }
}
