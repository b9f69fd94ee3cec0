/*
 * Shows one EPUB spine item in a WebView and drives the page's reader script through JSON
 * commands. All instances share two static queues, content before research, so views take turns
 * loading: load() enqueues, loadNext() picks the next live view, and _load() calls loadUrl once
 * the view has reached its target size. After onPageFinished, the page reports through the bridge
 * whether the reader script is present; onCheckScript then sends finishLoad, and an onLoaded reply
 * marks the view loaded and lets the next queued view start. Commands go out through
 * execJavascript, most are dropped until the view is loaded, and checked ones carry a rising
 * checksum so that replies to older calls are ignored. onCallback routes replies by callbackName
 * to the Listener and stores form text in the database.
 */
package com.mitabex.epub;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.TextInput;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class EpubWebView extends WebView implements EpubBridge {

    /**
     * Receives this view's events: the JSONObject methods and onTTSChanged come from onCallback by
     * callbackName; custom-view, scale and link events come from the chrome and web clients;
     * onLayoutChange comes from the layout listener set up in the constructor.
     */
    public interface Listener {
        public void onLoaded(JSONObject result);

        public void onStyleChanged(JSONObject result);

        public void onThemeChanged(JSONObject result);

        public void onPageChanged(JSONObject result);

        public void onCfiPagesCalculated(JSONObject result);

        public void onFragmentPagesCalculated(JSONObject result);

        public void onHitTested(JSONObject result);

        public void onSearched(JSONObject result);

        public void onSelectionChanged(JSONObject result);

        public void onSelectionCleared(JSONObject result);

        public void onAnnotationCalculated(JSONObject result);

        public void onMediaOverlayStateChanged(JSONObject result);

        public void onVideoStateChanged(JSONObject result);

        public void onApiCalled(JSONObject result);

        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        public void onHideCustomView();

        public void onScaleChanged(float oldScale, float newScale);

        public void onLayoutChange(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);

        public void onLinkClick(String link);

        public void onTTSChanged(JSONObject result);
    }

    private static final String TAG = EpubWebView.class.getSimpleName();
    private static final String TAG_JAVASCRIPT = "javascript";
    /**
     * Name under which this object is exposed to page script; onPageFinished also uses it to build
     * the script that calls back into onCheckScript.
     */
    private static final String BRIDGE = "namo_bridge";

    /**
     * Drops every queued or loading view that belongs to the given manager, from both queues.
     */
    static synchronized void clearQueue(int managerHashcode) {
        clearContentQueue(managerHashcode);
        clearResearchQueue(managerHashcode);
    }

    static synchronized void clearContentQueue(int managerHashcode) {
        // Iterates over a copy, because removeFromQueue removes from contentQueue while the loop
        // runs.
        for (EpubWebView o : new LinkedList<EpubWebView>(contentQueue)) {
            if (o.managerHashcode == managerHashcode) {
                removeFromQueue(o);
            }
        }
        // The loading view sits in neither queue, so it is checked separately, and only if it
        // belongs to the content side.
        if (current != null && current.addToContent && current.managerHashcode == managerHashcode) {
            removeFromQueue(current);
        }
    }

    static synchronized void clearResearchQueue(int managerHashcode) {
        for (EpubWebView o : new LinkedList<EpubWebView>(researchQueue)) {
            if (o.managerHashcode == managerHashcode) {
                removeFromQueue(o);
            }
        }
        if (current != null && !current.addToContent && current.managerHashcode == managerHashcode) {
            removeFromQueue(current);
        }
    }

    /**
     * Stops a queued or loading view, which bumps its checksum and clears its itemref, then
     * removes it from its own queue. If it was the loading view, the slot becomes free, but
     * loadNext is not called here.
     */
    static synchronized void removeFromQueue(EpubWebView o) {
        // Views that are not queued and not current are left alone, so a loaded page is not
        // stopped.
        if (isInQueue(o)) {
            o.stopLoading();
        }
        if (o.addToContent) {
            contentQueue.remove(o);
        } else {
            researchQueue.remove(o);
        }
        if (current == o) {
            current = null;
        }
    }

    /**
     * Counts the view that is loading now as queued, as well as views waiting in either list.
     */
    static synchronized boolean isInQueue(EpubWebView o) {
        return (current == o || contentQueue.contains(o) || researchQueue.contains(o));
    }

    /**
     * Starts the next load, but only when the slot is free or the current view has finished
     * loading. Otherwise it does nothing; onCallback calls it again once onLoaded arrives.
     */
    static synchronized void loadNext() {
        if (current == null || current.loaded) {
            current = null;
            EpubWebView o = null;
            // Destroyed views are polled out and dropped for good. For example, with content
            // [A(destroyed), B] and research [C], A is discarded and B loads, while C keeps
            // waiting.
            while (contentQueue.size() > 0) {
                o = contentQueue.pollFirst();
                if (!o.destroyed) {
                    current = o;
                    break;
                }
            }
            // The research queue is served only when no live content view is waiting.
            if (current == null) {
                while (researchQueue.size() > 0) {
                    o = researchQueue.pollFirst();
                    if (!o.destroyed) {
                        current = o;
                        break;
                    }
                }
            }
            // If both queues are empty, current stays null until the next load().
            if (current != null) {
                current._load();
            }
        }
    }

    /**
     * Static and shared by every instance, so loading order holds across all managers; access goes
     * through synchronized static methods or a lock on EpubWebView.class.
     */
    private static LinkedList<EpubWebView> contentQueue = new LinkedList<EpubWebView>();
    private static LinkedList<EpubWebView> researchQueue = new LinkedList<EpubWebView>();
    /**
     * The view whose page is loading or was the last to load; null when the slot is free.
     */
    private static EpubWebView current;

    /**
     * Target size for the page; _load only fires when the view's width and height equal it.
     */
    private Rect r = new Rect();
    private EpubSettings settings;
    private EpubDBImpl db;
    private Epub epub;
    /**
     * addToContent picks the queue; loadRequested stops a second loadUrl for the same load; loaded
     * is set only by an onLoaded callback; destroyed makes almost every entry point return early.
     */
    private boolean addToContent, destroyed, loadRequested, loaded;
    private long loadingTime = 0;
    /**
     * Used only to find this view's queue entries when its manager clears them.
     */
    private final int managerHashcode;
    private String url;
    private PackageDocument.Spine.Itemref itemref;
    private EpubWebView.Listener listener;
    // bumped on each load/stop and checked call so stale script callbacks are ignored
    private long checksum = 0;

    /**
     * Exposes this object to page script under BRIDGE, turns off scrollbars and zoom controls, and
     * fixes the WebSettings that do not depend on the item. Item-dependent viewport settings are
     * made in load().
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled", "ClickableViewAccessibility"})
    EpubWebView(final EpubManagerImpl manager, boolean addToContent, EpubWebView.Listener listener) {
        super(manager.getContext());
        this.settings = manager.getSettings();
        this.db = manager.getDB();
        this.epub = manager.getEpub();
        this.managerHashcode = manager.hashCode();
        this.addToContent = addToContent;
        this.listener = listener;

        addJavascriptInterface(this, BRIDGE);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollbarOverlay(false);
        setHorizontalFadingEdgeEnabled(false);

        // Hardware layers are used from KitKat on; older versions draw in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // When the manager has no scroll item, move events are consumed so the page cannot be
        // dragged; taps and other actions still reach the WebView.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!manager.hasScrollItem()) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
                return false;
            }
        });
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWebViewClient(new Client());
        setWebChromeClient(new ChromeClient());

        // Remote debugging of page script is turned on only in debug builds and on KitKat or
        // later.
        if (LogUtil.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWebContentsDebuggingEnabled(true);
        }

        WebSettings s = getSettings();
        s.setPluginState(WebSettings.PluginState.ON);
        // With useCache off, nothing is cached, and load() and destroy() also clear the cache.
        s.setCacheMode(settings.useCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        s.setJavaScriptEnabled(true);
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        s.setBuiltInZoomControls(false);        //** 확대/축소 버튼 없애기..
        s.setSupportZoom(false);                //** 화면에 손가락 두개 닿을때 크롬의 확대 축소 기능 없애기
        s.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            s.setMediaPlaybackRequiresUserGesture(false);
        }
        s.setNeedInitialFocus(false);
        s.setGeolocationEnabled(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Pins text zoom at 100%, so text size changes only through what the page script is
            // told.
            s.setTextZoom(100);
        }

        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                EpubWebView.this.listener.onLayoutChange(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                // A load that was put off because the view was the wrong size is retried here once
                // layout reaches the size recorded in r; _load's own guards stop a second loadUrl.
                if (EpubWebView.this == current && right - left == r.width() && bottom - top == r.height()) {
                    _load();
                }
            }
        });
    }

    /**
     * Removes the view from the queues first, so no later loadNext picks it, and detaches clients
     * and the bridge before the WebView is torn down. The fields are nulled last, and destroyed
     * makes any late callback return early.
     */
    @Override
    public void destroy() {
        removeFromQueue(this);
        setWebChromeClient(null);
        setWebViewClient(null);
        getSettings().setJavaScriptEnabled(false);
        removeJavascriptInterface(BRIDGE);
        try {
            // A null settings field is treated the same as useCache off.
            if (settings == null || !settings.useCache) {
                clearCache(true);
            }
            freeMemory();

        } catch (Exception e) {
        }
        super.destroy();
        settings = null;
        db = null;
        epub = null;
        listener = null;
        itemref = null;
        destroyed = true;
    }

    /**
     * Reflowable items skip the WebView's scroll computation entirely; other layouts, or no item
     * at all, keep the default.
     */
    @Override
    public void computeScroll() {
        if (itemref == null || itemref.getRenditionLayout() != RenditionLayout.REFLOWABLE) {
            super.computeScroll();
        }
    }

    /**
     * Reports the long click as handled without calling super, so the View's own long-press
     * handling never runs.
     */
    @Override
    public boolean performLongClick() {
        return true;
    }

    /**
     * Drag-driven over-scroll is reported as handled and never applied. Non-touch scrolling passes
     * through, except on pre-paginated items, where its deltas are zeroed so the page stays put.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (isTouchEvent) {
            return true;
        }
        if (itemref == null || itemref.getRenditionLayout() != RenditionLayout.PRE_PAGINATED) {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        } else {
            return super.overScrollBy(0, 0, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

    PackageDocument.Spine.Itemref getItemref() {
        return itemref;
    }

    boolean isLoaded() {
        return loaded;
    }

    /**
     * Sets up a new item and joins the queue; the page is actually requested later, by _load, when
     * this view's turn comes and its size matches r. addFirst puts it ahead of the views already
     * waiting in the same queue.
     */
    synchronized void load(PackageDocument.Spine.Itemref itemref, String url, Rect r, boolean addFirst) {
        if (destroyed) {
            return;
        }
        // Called on a reused view, this clears the previous item's cached resources when caching
        // is off.
        if (settings == null || !settings.useCache) {
            clearCache(true);
        }
        // Taking the view out first keeps it from being queued twice, and stops any earlier load
        // still in progress.
        removeFromQueue(this);
        this.itemref = itemref;
        this.url = url;
        this.r.set(r);
        loaded = false;
        loadRequested = false;
        // Invalidates pending replies and onCheckScript calls from the previous item.
        checksum++;
        boolean isPrePaginated = itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED;
        WebSettings s = getSettings();
        // SVG items always use a wide viewport; other items do so only when pre-paginated and on
        // KitKat or later.
        if ("image/svg+xml".equals(itemref.getItem().getMediaType().toLowerCase(Locale.ENGLISH))) {
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
        } else {
            s.setUseWideViewPort(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isPrePaginated);
            s.setLoadWithOverviewMode(true);
        }
        LinkedList<EpubWebView> queue = addToContent ? contentQueue : researchQueue;
        synchronized (EpubWebView.class) {
            if (addFirst) {
                queue.addFirst(this);
            } else {
                queue.addLast(this);
            }
        }
        // Starts this view at once only if no other view is loading.
        loadNext();
    }

    /**
     * Besides stopping the WebView, resets the load state and bumps checksum, so a late
     * onCheckScript or checked reply for the stopped page is ignored.
     */
    @Override
    public void stopLoading() {
        checksum++;
        itemref = null;
        loaded = false;
        loadRequested = false;
        super.stopLoading();
    }

    /**
     * Posts a checked changePage command: at once for reflowable items, after 50 ms for other
     * layouts. Like every checked call, it is dropped if the view is not loaded when the runnable
     * runs.
     */
    void changePage(final int page) {
        if (destroyed) return;

        int delay = 0;
        if (!itemref.isReflowableLayout()) {
            delay = 50;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("functionName", "changePage");
                    params.put("page", page);
                    execJavascript(params, true);
                } catch (Exception e) {
                }
            }
        }, delay);
    }

    /**
     * Checked call, so sending it discards any pending reply to an earlier checked call.
     */
    void insertStyle(String inlineCssStyle) {
        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "insertStyle");
            params.put("inlineCssStyle", inlineCssStyle);
            execJavascript(params, true);
        } catch (Exception e) {
        }
    }

    /**
     * Sends font size, family and line height with initialize false; the reply comes back as
     * onStyleChanged.
     */
    void changeStyle(EpubSettings.Style style) {

        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "changeStyle");
            params.put("fontSize", style.fontSize);
            params.put("fontFamily", style.fontFamily);
            params.put("lineHeight", style.lineHeight);
            params.put("initialize", false);
            execJavascript(params, true);

        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: changeStyle() :: Exception e : " + e.toString());
        }
    }

    void changeTheme(EpubSettings.Theme theme) {

        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "changeTheme");
            params.put("textColor", theme.getTextColorString());
            params.put("initialize", false);
            execJavascript(params, true);

        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: changeTheme() :: Exception e : " + e.toString());
        }
    }

    /**
     * Checked call; only its own reply is accepted, unless another checked call is sent before
     * that reply arrives.
     */
    void calculateCfiPages(JSONArray cfis) {

        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "calculateCfiPages");
            params.put("cfis", cfis);
            execJavascript(params, true);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: calculateCfiPages() :: Exception e : " + e.toString());
        }
    }

    void calculateFragmentPages(JSONObject fragments) {
        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "calculateFragmentPages");
            params.put("fragments", fragments);
            execJavascript(params, true);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: calculateFragmentPages() :: Exception e : " + e.toString());
        }
    }

    /**
     * Unchecked calls like this one leave checksum alone, so they don't void pending replies to
     * checked calls.
     */
    void playMediaOverlay(String fragment) {

        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "playMediaOverlay");
            params.put("fragment", fragment);
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: playMediaOverlay() :: Exception e : " + e.toString());
        }
    }

    void pauseMediaOverlay() {

        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "pauseMediaOverlay");
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: pauseMediaOverlay() :: Exception e : " + e.toString());
        }
    }

    /**
     * Sends the point's x and y under percentage keys as given; nothing is scaled here.
     */
    void hitTest(PointF p) {

        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "hitTest");
            params.put("percentageX", p.x);
            params.put("percentageY", p.y);
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: hitTest() :: Exception e : " + e.toString());
        }
    }

    /**
     * Unchecked; the text is escaped with NamoUtil.escape before it is put in the JSON.
     */
    void setInputText(String text) {

        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "setInputText");
            params.put("text", NamoUtil.escape(text));
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: setInputText() :: Exception e : " + e.toString());
        }
    }

    /**
     * Checked, so if a second search starts before the first one answers, only the second search's
     * result reaches onSearched.
     */
    void search(String keyword, int prevTextLength, int nextTextLength) {

        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "search");
            params.put("keyword", NamoUtil.escape(keyword));
            params.put("prevTextLength", prevTextLength);
            params.put("nextTextLength", nextTextLength);
            execJavascript(params, true);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: search() :: Exception e : " + e.toString());
        }
    }

    /**
     * Unchecked, like pauseMedia below; both are dropped until the view is loaded.
     */
    void playMedia() {

        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "playMedia");
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: playMedia() :: Exception e : " + e.toString());
        }
    }

    void pauseMedia(boolean onlyPauseVideo) {

        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "pauseMedia");
            params.put("onlyPauseVideo", onlyPauseVideo);
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: pauseMedia() :: Exception e : " + e.toString());
        }
    }

    /**
     * The TTS commands below are unchecked and carry only a function name, plus startPage here.
     */
    void startTTS(String startPage) {
        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "startTTS");
            params.put("startPage", startPage);
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: startTTS() :: Exception e : " + e.toString());
        }
    }

    void nextTTS() {
        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "nextTTS");
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: nextTTS() :: Exception e : " + e.toString());
        }
    }

    void pauseTTS() {
        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "pauseTTS");
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: pauseTTS() :: Exception e : " + e.toString());

        }
    }

    void stopTTS() {
        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "stopTTS");
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: pauseMedia() :: Exception e : " + e.toString());
        }
    }


    /**
     * Reads elements 1 to 11 of ttsData; element 0 is not read. A non-numeric entry or an array
     * shorter than 12 throws inside the try, so the error is logged and nothing is sent.
     */
    void setTTSData(String[] ttsData) {


        try {
            JSONObject params = new JSONObject();

            params.put("sentence", Integer.valueOf(ttsData[1]));
            params.put("sentenceMode", ttsData[2]);
            params.put("tt_xx", Integer.valueOf(ttsData[3]));
            // Boolean.valueOf yields true only for "true" in any case; any other string, including
            // null, gives false.
            params.put("tt_use", Boolean.valueOf(ttsData[4]));
            params.put("tt_now", Integer.valueOf(ttsData[5]));
            params.put("tt_total", Integer.valueOf(ttsData[6]));
            params.put("tt_break_sentence", Integer.valueOf(ttsData[7]));
            params.put("tt_break_now", Integer.valueOf(ttsData[8]));
            params.put("tt_break_total", Integer.valueOf(ttsData[9]));
            params.put("tt_break_xx", Integer.valueOf(ttsData[10]));
            params.put("tt_break_xx_end", Integer.valueOf(ttsData[11]));
            params.put("functionName", "setTTSData");

            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: setTTSData() :: Exception e : " + e.toString());
        }
    }

    /**
     * Unchecked, like the selection calls below, so the selection callbacks are never filtered by
     * checksum.
     */
    void startSelection(PointF p) {
        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "startSelection");
            params.put("percentageX", p.x);
            params.put("percentageY", p.y);
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: startSelection() :: Exception e : " + e.toString());
        }
    }

    /**
     * start picks which end of the selection moves to the given point.
     */
    void changeSelectionBounds(boolean start, PointF p) {
        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "changeSelectionBounds");
            params.put("start", start);
            params.put("percentageX", p.x);
            params.put("percentageY", p.y);
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: changeSelectionBounds() :: Exception e : " + e.toString());
        }
    }

    void confirmSelection() {
        try {
            JSONObject params = new JSONObject();
            params.put("functionName", "confirmSelection");
            execJavascript(params, false);
        } catch (Exception e) {
            LogUtil.d(" :: EpubWebView :: confirmSelection() :: Exception e : " + e.toString());
        }
    }

    /**
     * Sends the annotations at once, with no extra delay.
     */
    void calculateAnnotations(JSONArray annotations) {
        calculateAnnotations(annotations, 0);
    }

    /**
     * Posts a checked calculateAnnotations after delayTime ms. A zero delay is never extended; a
     * positive delay on a loaded view grows by the measured load duration.
     */
    void calculateAnnotations(final JSONArray annotations, long delayTime) {

        // while a page loads, loadingTime holds the time the load began, not a duration
        if (delayTime > 0 && loaded) {
            // For example, a delay of 200 ms after a load that took 850 ms posts the call at 1050
            // ms. When the view is not loaded, the delay stays as given, and the call is dropped
            // if the view is still not loaded when it runs.
            delayTime += loadingTime;
        }

        LogUtil.d(":: EpubWebView :: calculateAnnotations() :: delayTime : " + delayTime);

        // The checksum is taken when the runnable runs, not when it is posted, so any checked call
        // sent in the meantime makes this reply the one accepted.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("functionName", "calculateAnnotations");
                    params.put("annotations", annotations);
                    execJavascript(params, true);
                } catch (Exception e) {
                    LogUtil.d(":: EpubWebView :: calculateAnnotations() :: Exception e : " + e.toString());
                }


            }
        }, delayTime);
    }

    /**
     * Commands sent this way are dropped while the page is not loaded.
     */
    private void execJavascript(JSONObject params, boolean check) {
        execJavascript(params, check, true);
    }

    /**
     * Wraps params in a namo.executeFunction call. For example,
     * {"functionName":"changePage","page":3} with check set becomes
     * namo.executeFunction({"functionName":"changePage","page":3,"checksum":8}); when checksum was
     * 7.
     */
    @SuppressLint("NewApi")
    private void execJavascript(JSONObject params, boolean check, boolean shouldCallAfterLoaded) {
        // shouldCallAfterLoaded is false only for finishLoad, which has to run before loaded can
        // become true.
        if (destroyed || (shouldCallAfterLoaded && !loaded)) {
            return;
        }
        // Raising checksum before sending means any reply still pending for an earlier checked
        // call no longer matches, and onCallback drops it.
        if (check) {
            checksum++;
            try {
                params.put("checksum", checksum);
            } catch (Exception e) {
            }
        }
        String script = new StringBuffer().append("namo.executeFunction").append("(").append(params.toString()).append(");").toString();
        LogUtil.d(TAG_JAVASCRIPT, script);
        // On KitKat and later, the script's non-empty return value goes straight to onCallback. On
        // older versions, results arrive only if the page calls the bridge itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (!TextUtils.isEmpty(value)) {
                                onCallback(value);
                            }
                        }
                    }
            );
        } else {
            loadUrl("javascript:" + script);
        }
    }

    /**
     * Posted so it runs on the UI thread after pending layout. loadRequested makes this a one-shot
     * per load(), and the size check defers the request until the view measures exactly r; the
     * layout listener calls back in when it does.
     */
    private void _load() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && url != null && !loadRequested && getWidth() == r.width() && getHeight() == r.height()) {
                    loadRequested = true;
                    // Holds the start time until onCheckScript replaces it with the elapsed
                    // duration.
                    loadingTime = System.currentTimeMillis();
                    loadUrl(url);
                }
            }
        });
    }

    /**
     * Builds "name[index] " for log lines, using -1 when no item is set; for example, item 4 with
     * an empty name gives "[4] ".
     */
    private StringBuilder logPrefix(String functionName) {
        return new StringBuilder().append(functionName).append("[").append(itemref == null ? -1 : itemref.getIndex()).append("] ");
    }

    private class Client extends WebViewClient {
        /**
         * Posted to the UI thread. It acts only if the finished URL is this view's current url and
         * the view is not loaded yet, so finish events for an earlier URL are ignored.
         */
        @Override
        public void onPageFinished(WebView view, final String url) {
            LogUtil.d(":: EpubWebView :: onPageFinished() :: ");
            // ask the page, through the bridge, whether the reader script is present
            post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // The checksum is written into the script now, so onCheckScript can tell
                    // whether a load() or stopLoading happened before the page answered.
                    if (!destroyed && !loaded && url != null && url.equals(EpubWebView.this.url)) {
                        String script = new StringBuilder()
                                .append("window[\"")
                                .append(BRIDGE)
                                .append("\"].onCheckScript(!!window.namo,")
                                .append(checksum)
                                .append(")")
                                .toString();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            evaluateJavascript(script, null);
                        } else {
                            EpubWebView.this.loadUrl("javascript:" + script);
                        }
                        return;
                    }
                }
            });
        }

        /**
         * Only about:blank loads inside the view; every other navigation is handed to the listener
         * and blocked here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ("about:blank".equals(url))
            {
                return false;
            }
            listener.onLinkClick(url);
            return true;
        }

        /**
         * Reports WebView scale changes to the listener unchanged.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            listener.onScaleChanged(oldScale, newScale);
        }
    }

    /**
     * Passes full-screen custom views to the listener, sends page console output to the log, and
     * answers location requests.
     */
    private class ChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            listener.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            listener.onHideCustomView();
        }

        //** Console Message 오류 처리..
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Once destroyed, messages are swallowed without logging.
            if (destroyed) {
                return true;
            }
            // Errors are logged with this view's hash and the script line; other levels are logged
            // with the message only.
            switch (consoleMessage.messageLevel()) {
                case ERROR: {
                    LogUtil.d(TAG_JAVASCRIPT, EpubWebView.this.hashCode() + " : " + logPrefix("").append("line ").append(consoleMessage.lineNumber()).append(" : ").append(consoleMessage.message()).toString());
                    break;
                }
                default: {
                    LogUtil.d(TAG_JAVASCRIPT, logPrefix("").append(consoleMessage.message()).toString());
                    break;
                }
            }
            // Returning true marks the message as handled, so the WebView does not log it again.
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // a book's page gets no location
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Receives replies both from page script through the bridge and from evaluateJavascript
     * results. A reply with a checksum is dropped unless that checksum matches the current one; a
     * reply without one always passes. Unknown callback names are ignored, and parse errors are
     * logged.
     */
    @Override
    @JavascriptInterface
    public void onCallback(String resultJSON) {
        if (destroyed || listener == null) {
            return;
        }
        try {
            JSONObject result = new JSONObject(resultJSON);
            if (result.has("checksum") && result.optLong("checksum") != checksum) {
                return;
            }
            String cbName = result.optString("callbackName");
            // loaded is set before loadNext, because loadNext only moves on once the current view
            // is loaded; this is how the next queued view starts.
            if ("onLoaded".equals(cbName)) {
                loaded = true;
                loadNext();
                listener.onLoaded(result);
            } else if ("onStyleChanged".equals(cbName)) {
                listener.onStyleChanged(result);
            } else if ("onThemeChanged".equals(cbName)) {
                listener.onThemeChanged(result);
            } else if ("onPageChanged".equals(cbName)) {
                listener.onPageChanged(result);
            } else if ("onCfiPagesCalculated".equals(cbName)) {
                listener.onCfiPagesCalculated(result);
            } else if ("onFragmentPagesCalculated".equals(cbName)) {
                listener.onFragmentPagesCalculated(result);
            } else if ("onHitTested".equals(cbName)) {
                listener.onHitTested(result);
            } else if ("onSearched".equals(cbName)) {
                listener.onSearched(result);
            } else if ("onSelectionChanged".equals(cbName)) {
                listener.onSelectionChanged(result);
            } else if ("onSelectionCleared".equals(cbName)) {
                listener.onSelectionCleared(result);
            } else if ("onAnnotationCalculated".equals(cbName)) {
                listener.onAnnotationCalculated(result);
            } else if ("onMediaOverlayStateChanged".equals(cbName)) {
                listener.onMediaOverlayStateChanged(result);
            } else if ("onVideoStateChanged".equals(cbName)) {
                listener.onVideoStateChanged(result);
            } else if ("onApiCalled".equals(cbName)) {
                listener.onApiCalled(result);
            } else if ("onTextChanged".equals(cbName))
            {
                // Form text is stored only while an item is set and the reply names an input id.
                if (destroyed || itemref == null || result.isNull("id")) {
                    return;
                }
                TextInput ti = new TextInput();
                ti.setEpubDbId(epub.getDbId());
                ti.setItemrefDbId(itemref.getDbId());
                ti.setId(result.optString("id"));
                // A missing or null text is saved as an empty string, which clears the stored
                // value rather than skipping it.
                ti.setValue(result.isNull("text") ? "" : result.optString("text"));
                db.insertOrUpdateInputText(ti);
            } else if ("onTTSChanged".equals(cbName))
            {

                listener.onTTSChanged(result);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Called by the script that onPageFinished injects. The work is posted to the UI thread and
     * runs only if the reader script is present and the checksum still matches. If the script is
     * absent, the view stays current and not loaded, so the queue does not advance.
     */
    @Override
    @JavascriptInterface
    public void onCheckScript(final boolean scriptLoaded, final long checksum) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && !loaded && scriptLoaded && checksum == EpubWebView.this.checksum) {
                    // Turns the start time saved in _load into elapsed milliseconds;
                    // calculateAnnotations later adds this to positive delays.
                    loadingTime = System.currentTimeMillis() - loadingTime;
                    LogUtil.d(TAG, logPrefix("").append("loadingTime = ").append(loadingTime).append("ms").toString());

                    try {
                        JSONObject params = new JSONObject();
                        params.put("functionName", "finishLoad");
                        // Sent as a checked call even though loaded is still false, so the
                        // checksum rises again and only replies to finishLoad or later calls are
                        // accepted.
                        execJavascript(params, true, false);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }
}
