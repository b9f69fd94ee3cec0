/*
 * Loads one spine item into a hidden web view so that its pages can be counted, searched and
 * captured as a thumbnail without being shown. A caller asks for a load with load(itemref,
 * params), but the work starts only once this view has a non-zero size, which arrives through the
 * layout-change listener or onMeasure. The private load() works out the web view's rectangle and
 * scale from the frame padding and the rendition layout, then builds a query-string URL for the
 * web view. Results come back through the inner Bridge, which posts to the UI thread and passes
 * them to the four listener interfaces. generateThumbnail draws the web view into the bitmap sized
 * during load and writes PNG files on a background task, and destroy() ends every flow through the
 * destroyed flag that each entry point checks.
 */
package com.mitabex.epub;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is only built in code with a manager and a listener, so it has no XML-style
 * constructor.
 */
@SuppressLint("ViewConstructor")
class EpubResearchView extends FrameLayout {
    /**
     * Sentinel that the background thumbnail task returns when the capture looked blank;
     * onPostExecute compares it with equals and schedules one more attempt.
     */
    private static final String RESULT_RETRY = "result_retry";
    /** The header of an encrypted thumbnail is XOR-ed with the SHA-1 of this string. */
    static final String THUMBNAIL_KEY = "NamoEpubLibrary";

    /**
     * Supplies the context, settings and padding; destroy() sets it to null, so code that runs
     * after destroy must check destroyed before reading it.
     */
    private EpubManagerImpl manager;
    private Listener listener;
    private PageCalculationListener pageCalculationListener;
    private SearchListener searchListener;
    private ThumbnailListener thumbnailListener;
    /**
     * Created in load() only for pre-paginated items that declare a viewport, so for other items
     * thumbnailBitmap stays null and the thumbnail task returns null.
     */
    private Canvas thumbnailCanvas;
    private Bitmap thumbnailBitmap;
    private EpubWebView webView;
    /**
     * Size of the web view inside this frame, always anchored at the origin; set by load() and
     * read by onMeasure, onLayout and the URL parameters.
     */
    private Rect rect = new Rect();
    private boolean destroyed;
    /**
     * Starts as true, so isLoaded() reports true before any load; load() sets it to false and
     * Bridge.onLoaded sets it back, dropping load events while it is true.
     */
    private boolean loaded = true;
    /**
     * Stops the same item from loading twice when both the layout listener and onMeasure report a
     * size; only the package-level load() clears it.
     */
    private boolean loadStarted;
    /**
     * Last known size of this view, 0 until the first layout; load() will not start while either
     * value is 0.
     */
    private int initialWidth;
    private int initialHeight;
    /**
     * A null item makes the view invalid, and the private load() then does nothing.
     */
    private PackageDocument.Spine.Itemref itemref;
    /**
     * Own instance, filled through set() on each package-level load and read for the theme and
     * style while building the URL.
     */
    private EpubManagerImpl.Params params = new EpubManagerImpl.Params();

    /**
     * The API-level warning covers setMediaPlaybackRequiresUserGesture, which only runs behind the
     * SDK check below.
     */
    @SuppressLint("NewApi")
    EpubResearchView(EpubManagerImpl manager, Listener listener) {
        super(manager.getContext());

        this.manager = manager;
        this.listener = listener;

        // The Bridge is the web view's listener, so every page result reaches this view through
        // it.
        webView = new EpubWebView(manager, false, new Bridge());
        webView.setVisibility(View.INVISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        }

        webView.setBackgroundColor(Color.WHITE);
        // Added with zero-size layout params; the real size is applied from rect in onMeasure and
        // onLayout.
        addView(webView, new FrameLayout.LayoutParams(0, 0));

        // Records the first real size while either initial dimension is still 0, and starts a
        // pending load as soon as both are positive, for the case where load() was called before
        // layout.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (initialWidth == 0 || initialHeight == 0) {
                    initialWidth = right - left;
                    initialHeight = bottom - top;

                    if (initialWidth > 0 && initialHeight > 0) {
                        load();
                    }
                }
            }
        });

        setVisibility(View.INVISIBLE);
    }

    /**
     * Takes the web view out of EpubWebView's queue before destroying it. After this, every
     * package-level method and every posted runnable returns early on the destroyed flag, and
     * cleared listeners are no longer called.
     */
    void destroy() {
        removeAllViews();

        if (webView != null) {
            EpubWebView.removeFromQueue(webView);
            webView.destroy();
            webView = null;
        }

        listener = null;
        pageCalculationListener = null;
        searchListener = null;
        manager = null;

        destroyed = true;
    }

    /**
     * When either spec size is 0 it falls back to default measuring and leaves the web view alone.
     * A changed size is stored and load() is tried, but that returns early while loadStarted is
     * true, so the new size only takes effect on the next package-level load.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mw = MeasureSpec.getSize(widthMeasureSpec);
        int mh = MeasureSpec.getSize(heightMeasureSpec);

        if ((mw == 0) | (mh == 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            return;
        }

        if ((initialWidth != mw) || (initialHeight != mh)) {
            initialWidth = mw;
            initialHeight = mh;

            load();
        }

        setMeasuredDimension(mw, mh);

        // The web view is measured exactly to rect; before the first load rect is empty, so it
        // measures 0 by 0.
        webView.measure(
                MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY)
        );
    }

    /**
     * Places the web view at rect, which always starts at (0, 0), so it sits in the top-left
     * corner whatever size this frame has.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        webView.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    PackageDocument.Spine.Itemref getItemref() {
        return itemref;
    }

    boolean isLoaded() {
        return loaded;
    }

    boolean isValid() {
        return (itemref != null);
    }

    /**
     * With the item cleared, later private loads do nothing until load(itemref, params) supplies a
     * new one.
     */
    void invalid() {
        itemref = null;
    }

    public EpubWebView getWebView() {
        return webView;
    }

    void setPageCalculationListener(PageCalculationListener pageCalculationListener) {
        this.pageCalculationListener = pageCalculationListener;
    }

    void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    void setThumbnailListener(ThumbnailListener thumbnailListener) {
        this.thumbnailListener = thumbnailListener;
    }

    /**
     * Clears loadStarted so a new item or new params always reloads, even if an earlier load had
     * begun; if the size is still unknown, the start waits for the layout listener or onMeasure.
     */
    void load(PackageDocument.Spine.Itemref itemref, EpubManagerImpl.Params params) {
        if (destroyed) {
            return;
        }

        this.itemref = itemref;
        this.params.set(params);

        loadStarted = false;

        load();
    }

    /**
     * Results arrive later on the UI thread through Bridge.onSearched and then the SearchListener;
     * the context lengths are passed through unchanged.
     */
    void search(String keyword, int prevTextLength, int nextTextLength) {
        if (destroyed) {
            return;
        }

        webView.search(keyword, prevTextLength, nextTextLength);
    }

    /**
     * A pre-paginated item is answered at once without the web view: each key maps to an array of
     * 1s as long as its input array, e.g. {"a":["x","y"]} gives {"a":[1,1]}. Other items are
     * measured by the web view, and the answer comes back through
     * Bridge.onFragmentPagesCalculated.
     */
    void calculateFragmentPages(JSONObject fragments) {
        if (destroyed) {
            return;
        }

        if (itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
            Iterator<String> keys = fragments.keys();
            JSONObject pages = new JSONObject();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray array = fragments.optJSONArray(key);
                JSONArray fragmentPages = new JSONArray();

                // every fragment of a pre-paginated item lies on its single page
                for (int i = 0; i < array.length(); i++) {
                    fragmentPages.put(1);
                }

                try {
                    pages.put(key, fragmentPages);
                } catch (JSONException e) {
                }
            }

            if (pageCalculationListener != null) {
                pageCalculationListener.onFragmentPageCalculated(this, pages);
            }
        } else {
            webView.calculateFragmentPages(fragments);
        }
    }

    /**
     * Guards run in order: destroyed, no item, already started, size unknown; only when all pass
     * is the web view loaded.
     */
    private void load() {
        if (destroyed) {
            return;
        }

        if (!isValid()) {
            return;
        }

        if (loadStarted) {
            return;
        }

        if ((initialWidth == 0) || (initialHeight == 0)) {
            return;
        }

        String url;
        EpubSettings.FrameType frameType;

        // Set before requestLayout below, because that can lead to onMeasure calling load() again,
        // which must return early.
        loadStarted = true;
        loaded = false;

        // Spread and unspread items use the FULL frame, others the LEFT frame; the frame
        // drawable's padding is then taken off the view size.
        if (itemref.isSyntheticSpreaded() || itemref.isNotSpreaded()) {
            frameType = EpubSettings.FrameType.FULL;
        } else {
            frameType = EpubSettings.FrameType.LEFT;
        }

        float initialScale = 1.0f;
        Rect framePadding = new Rect();
        Drawable frameDrawable = params.theme.getFrameDrawable(frameType);

        if (frameDrawable != null) {
            frameDrawable.getPadding(framePadding);
        }

        // A synthetic spread shows two pages in the frame, so each page gets half: 1200 wide with
        // 20 padding on each side gives 1160, then 580.
        int availableWidth = initialWidth - framePadding.left - framePadding.right;

        if (itemref.isSyntheticSpreaded()) {
            availableWidth /= 2;
        }

        int width = availableWidth;
        int availableHeight = initialHeight - framePadding.top - framePadding.bottom;
        int height = availableHeight;

        // A reflowable page fills the space left after the inner, outer, top and bottom padding
        // from the settings, at scale 1.
        if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
            EpubSettings.Padding p = manager.getSettings().padding;

            rect.set(0, 0, availableWidth - p.getOuter() - p.getInner(), height - p.getTop() - p.getBottom());
        } else {
            int viewportWidth = itemref.getRenditionViewportWidth();
            int viewportHeight = itemref.getRenditionViewportHeight();

            // Fits the declared viewport into the frame, keeping its aspect ratio.
            if ((itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) && (viewportWidth > 0) && (viewportHeight > 0)) {
                float ratio = viewportWidth / (float) viewportHeight;
                float frameRatio = width / (float) height;

                // When the viewport and the frame differ in orientation, width and height are
                // swapped first; frameRatio keeps the value from before the swap.
                if ((ratio > 1.0f) != (frameRatio > 1.0f)) {
                    int tempWidth = width;
                    width = height;
                    height = tempWidth;
                }

                // Example without a swap: frame 580x1000 (0.58), viewport 600x800 (0.75); since
                // 0.75 > 0.58, height becomes round(580 / 0.75) = 773 and width stays 580.
                if (ratio <= frameRatio) {
                    width = Math.round(height * ratio);
                } else {
                    height = Math.round(width / ratio);
                }

                initialScale = (float) width / (float) viewportWidth;
                // Rounds the scale to a multiple of density / 100. With density 2, 580 / 600 =
                // 0.9667 becomes round(48.33) = 48, so the scale is 0.96 and the page is 576x768.
                initialScale = Math.round(initialScale * 100f / getResources().getDisplayMetrics().density) * getResources().getDisplayMetrics().density / 100f;
                width = (int) (initialScale * viewportWidth);
                height = (int) (initialScale * viewportHeight);

                // Each pre-paginated load reallocates the capture bitmap at the final page size,
                // recycling the previous one.
                if (thumbnailBitmap != null) {
                    thumbnailBitmap.recycle();
                }
                thumbnailBitmap = null;
                thumbnailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                thumbnailCanvas = new Canvas(thumbnailBitmap);
            }

            // Layouts with no usable viewport keep the frame size at scale 1.
            rect.set(0, 0, width, height);
        }

        url = itemref.getItem().getAbsoluteUrl();
        // The item index goes after "?" or "&" depending on whether the URL already has a query.
        url += (url.contains("?") ? "&" : "?") + "nel_ii=" + itemref.getIndex();

        // Reflowable pages get the content size, font size, font family, line height and text
        // colour; other layouts only get the scale; an encoding failure sends "none".
        if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
            url += "&nel_cw=" + rect.width();
            url += "&nel_ch=" + rect.height();
            url += "&nel_fs=" + params.style.fontSize;

            try {
                url += "&nel_ff=" + NamoUtil.encode(params.style.fontFamily);
            } catch (Exception e) {
                url += "&nel_ff=none";
            }

            url += "&nel_lh=" + params.style.lineHeight;

            try {
                url += "&nel_tc=" + URLEncoder.encode(params.theme.getTextColorString(), "utf-8");
            } catch (Exception e) {
                url += "&nel_tc=none";
            }
        } else {
            url += "&nel_is=" + initialScale;
        }

        url += "&nel_referer=research";

        // Makes onMeasure and onLayout apply the new rect to the web view before the page loads.
        requestLayout();

        webView.load(itemref, url, rect, false);
    }

    /**
     * Waits thumbnailLoadingDelay ms (1000 on a retry) on the web view's queue, draws the web view
     * into the capture canvas on the UI thread, and hands the rest to a background task. Only the
     * first attempt checks for a blank capture, so at most one retry happens.
     */
    void generateThumbnail(final String filePath, final boolean isRetrial) {
        if (destroyed) {
            return;
        }

        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (thumbnailCanvas != null) {
                    webView.draw(thumbnailCanvas);
                }

                new EpubTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        // No bitmap means a non-pre-paginated item or a thumbnail already written
                        // for this load; null then makes onPostExecute do nothing.
                        if (destroyed || thumbnailBitmap == null || params.length == 0) {
                            return null;
                        } else if (!isRetrial) {
                            // a page that has not been rendered yet is all white or transparent
                            boolean isBitmapEmpty = true;
                            int loopCount = 0;
                            int w = thumbnailBitmap.getWidth();
                            int h = thumbnailBitmap.getHeight();

                            // Scans column by column and stops at the first pixel that is neither
                            // opaque white (-1) nor fully transparent (0); loopCount is the number
                            // of pixels checked.
                            for (int i = 0; i < w; i++) {
                                if (!isBitmapEmpty) {
                                    break;
                                }
                                for (int j = 0; j < h; j++) {
                                    loopCount++;
                                    int pixel = thumbnailBitmap.getPixel(i, j);
                                    if (pixel != -1 && pixel != 0) {
                                        isBitmapEmpty = false;
                                        break;
                                    }
                                }
                            }
                            LogUtil.d("THUMBNAIL_LOADER", "loopCount : " + loopCount + " isBitmapEmpty : " + isBitmapEmpty);

                            if (isBitmapEmpty) {
                                return RESULT_RETRY;
                            }
                        }

                        String filePath;
                        File file;
                        File encryptedFile;
                        Bitmap resizedBitmap;
                        Bitmap resizedEncryptedBitmap;

                        filePath = params[0];
                        file = new File(filePath);
                        encryptedFile = new File(filePath + ".enc");
                        ByteArrayOutputStream baos = null;

                        // Missing parent folders are created so the file can be written.
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }

                        FileOutputStream fos = null;
                        FileOutputStream efos = null;
                        ByteArrayInputStream bais = null;
                        boolean needScaling;
                        float bitmapRatio;
                        float thumbnailRatio;
                        float ratio;

                        try {
                            // Files are written only in SHOW_THUMBNAIL mode; in other modes
                            // filePath is returned without writing, the bitmap is kept, and the
                            // listener is still told.
                            if (manager.getSettings().loadingMode == EpubSettings.LoadingMode.SHOW_THUMBNAIL) {
                                // A limit of 0 or less means the bitmap's own size on that side.
                                // Example: bitmap 576x768 (ratio 1.33) into 200x200 (1.0): height
                                // 768 > 200, ratio 3.84, width (int)(576 / 3.84) = 150, giving
                                // 150x200.
                                int width = manager.getSettings().thumbnailMaxWidth;
                                int height = manager.getSettings().thumbnailMaxHeight;

                                if (width <= 0) {
                                    width = thumbnailBitmap.getWidth();
                                }

                                if (height <= 0) {
                                    height = thumbnailBitmap.getHeight();
                                }

                                bitmapRatio = ((float) thumbnailBitmap.getHeight() / (float) thumbnailBitmap.getWidth());
                                thumbnailRatio = ((float) height / (float) width);

                                if (bitmapRatio > thumbnailRatio) {
                                    if (thumbnailBitmap.getHeight() > height) {
                                        ratio = (float) thumbnailBitmap.getHeight() / (float) height;
                                        width = (int) (thumbnailBitmap.getWidth() / ratio);
                                        needScaling = true;
                                    } else {
                                        needScaling = false;
                                    }
                                } else {
                                    if (thumbnailBitmap.getWidth() > width) {
                                        ratio = (float) thumbnailBitmap.getWidth() / (float) width;
                                        height = (int) (thumbnailBitmap.getHeight() / ratio);
                                        needScaling = true;
                                    } else {
                                        needScaling = false;
                                    }
                                }

                                // Never scales up: a bitmap already within the limits is copied at
                                // its own size.
                                if (needScaling) {
                                    resizedBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, width, height, true);
                                } else {
                                    resizedBitmap = Bitmap.createBitmap(thumbnailBitmap);
                                }

                                file.createNewFile();

                                fos = new FileOutputStream(file);
                                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                resizedBitmap.recycle();
                                resizedBitmap = null;
                                fos.close();

                                // The optional second copy has its own limits; bitmapRatio is
                                // reused because the source bitmap is the same.
                                if (manager.getSettings().useEncryptedThumbnail) {
                                    width = manager.getSettings().encryptedThumbnailMaxWidth;
                                    height = manager.getSettings().encryptedThumbnailMaxHeight;

                                    if (width <= 0) {
                                        width = thumbnailBitmap.getWidth();
                                    }

                                    if (height <= 0) {
                                        height = thumbnailBitmap.getHeight();
                                    }

                                    thumbnailRatio = ((float) height / (float) width);

                                    if (bitmapRatio > thumbnailRatio) {
                                        if (thumbnailBitmap.getHeight() > height) {
                                            ratio = (float) thumbnailBitmap.getHeight() / (float) height;
                                            width = (int) (thumbnailBitmap.getWidth() / ratio);
                                            needScaling = true;
                                        } else {
                                            needScaling = false;
                                        }
                                    } else {
                                        if (thumbnailBitmap.getWidth() > width) {
                                            ratio = (float) thumbnailBitmap.getWidth() / (float) width;
                                            height = (int) (thumbnailBitmap.getHeight() / ratio);
                                            needScaling = true;
                                        } else {
                                            needScaling = false;
                                        }
                                    }

                                    if (needScaling) {
                                        resizedEncryptedBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, width, height, true);
                                    } else {
                                        resizedEncryptedBitmap = Bitmap.createBitmap(thumbnailBitmap);
                                    }

                                    encryptedFile.createNewFile();

                                    efos = new FileOutputStream(encryptedFile);
                                    baos = new ByteArrayOutputStream();
                                    resizedEncryptedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    resizedEncryptedBitmap.recycle();
                                    resizedEncryptedBitmap = null;

                                    // The PNG bytes are kept in memory so that the header can be
                                    // changed byte by byte before writing.
                                    bais = new ByteArrayInputStream(baos.toByteArray());

                                    baos.close();

                                    byte[] uniqueId = null;

                                    try {
                                        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                                        uniqueId = messageDigest.digest(THUMBNAIL_KEY.getBytes());
                                    } catch (NoSuchAlgorithmException e) {
                                    }

                                    // The digest is reused in a cycle by i modulo its length (20
                                    // bytes for SHA-1), so byte 20 is XOR-ed with digest byte 0
                                    // again.
                                    byte[] buffer = new byte[1];
                                    int len;
                                    int i = 0;

                                    // the leading bytes are XOR-ed with the digest, the rest is copied as is
                                    while (i < 1040 && bais.read(buffer, 0, buffer.length) != -1) {
                                        efos.write(buffer[0] ^ uniqueId[i++ % uniqueId.length]);
                                    }

                                    // The rest of the PNG is copied in chunks of 4096 bytes.
                                    buffer = new byte[4096];

                                    while ((len = bais.read(buffer, 0, buffer.length)) != -1) {
                                        efos.write(buffer, 0, len);
                                    }

                                    bais.close();
                                    efos.close();
                                }

                                // Once both files are written the bitmap is freed, so a second
                                // call for the same load returns null from the background task.
                                thumbnailBitmap.recycle();
                                thumbnailBitmap = null;
                            }
                        } catch (Exception e) {
                            if (file.exists()) {
                                file.delete();
                            }

                            if (encryptedFile != null && encryptedFile.exists()) {
                                encryptedFile.delete();
                            }

                            try {
                                if (bais != null) {
                                    bais.close();
                                    bais = null;
                                }

                                if (baos != null) {
                                    baos.close();
                                    baos = null;
                                }

                                if (fos != null) {
                                    fos.close();
                                }

                                if (efos != null) {
                                    efos.close();
                                    efos = null;
                                }
                            } catch (IOException e1) {
                            }
                        }

                        return filePath;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if (destroyed || result == null) return;
                        if (thumbnailListener != null) {
                            if (RESULT_RETRY.equals(result)) {
                                generateThumbnail(filePath, true);
                            } else {
                                thumbnailListener.onThumbnailGenerated(EpubResearchView.this);
                            }
                        }
                    }
                }.run(true, filePath);
            }
        }, isRetrial ? 1000 : (long) manager.getSettings().thumbnailLoadingDelay);
    }

    /**
     * Each callback that research uses reposts to this view's UI thread and checks destroyed
     * first; the others are left empty.
     */
    private class Bridge implements EpubWebView.Listener {
        @Override
        public void onLoaded(final JSONObject result) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed || loaded) {
                        return;
                    }

                    int pageCount = result.optInt("pageCount");

                    if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
                        if (pageCount == 0) {
                            webView.reload();
                        } else {
                            loaded = true;

                            if (pageCalculationListener != null) {
                                pageCalculationListener.onPageCalculated(EpubResearchView.this, pageCount);
                            }

                            if (listener != null) {
                                listener.onLoaded(EpubResearchView.this);
                            }
                        }
                    } else {
                        loaded = true;

                        if (pageCalculationListener != null) {
                            pageCalculationListener.onPageCalculated(EpubResearchView.this, 1);
                        }

                        if (listener != null) {
                            listener.onLoaded(EpubResearchView.this);
                        }
                    }
                }
            });
        }

        @Override
        public void onPageChanged(JSONObject result) {
        }

        /**
         * Only reflowable results are passed on; pre-paginated items are answered directly in
         * calculateFragmentPages.
         */
        @Override
        public void onFragmentPagesCalculated(final JSONObject result) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
                        if (pageCalculationListener != null) {
                            pageCalculationListener.onFragmentPageCalculated(EpubResearchView.this, result);
                        }
                    }
                }
            });
        }

        @Override
        public void onCfiPagesCalculated(JSONObject result) {
        }

        @Override
        public void onAnnotationCalculated(JSONObject result) {
        }

        /**
         * Passes the current item along with the "results" array, which optJSONArray gives as null
         * when it is missing.
         */
        @Override
        public void onSearched(final JSONObject result) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    if (searchListener != null) {
                        searchListener.onSearched(EpubResearchView.this, itemref, result.optJSONArray("results"));
                    }
                }
            });
        }

        @Override
        public void onHitTested(JSONObject result) {
        }

        @Override
        public void onSelectionChanged(JSONObject result) {
        }

        @Override
        public void onSelectionCleared(JSONObject result) {
        }

        @Override
        public void onMediaOverlayStateChanged(JSONObject result) {
        }

        @Override
        public void onVideoStateChanged(JSONObject result) {
        }

        @Override
        public void onApiCalled(JSONObject result) {
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        }

        @Override
        public void onHideCustomView() {
        }

        @Override
        public void onTTSChanged(JSONObject result) {
        }

        @Override
        public void onStyleChanged(JSONObject result) {
        }

        @Override
        public void onThemeChanged(JSONObject result) {
        }

        @Override
        public void onLinkClick(String href) {
        }

        @Override
        public void onScaleChanged(float oldScale, float newScale) {
        }

        @Override
        public void onLayoutChange(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        }
    }

    /**
     * Called when an item finishes loading with a page count accepted by Bridge.onLoaded.
     */
    interface Listener {
        void onLoaded(EpubResearchView v);
    }

    /**
     * onPageCalculated gets the page count for each completed load; onFragmentPageCalculated gets
     * per-fragment page arrays keyed like the request.
     */
    interface PageCalculationListener {
        void onPageCalculated(EpubResearchView v, int pageCount);

        void onFragmentPageCalculated(EpubResearchView v, JSONObject fragments);
    }

    /**
     * Gets the item that was searched together with the raw results array from the web view.
     */
    interface SearchListener {
        void onSearched(EpubResearchView v, PackageDocument.Spine.Itemref itemref, JSONArray results);
    }

    /**
     * Called after generateThumbnail finishes, even when writing failed or the loading mode
     * skipped writing.
     */
    interface ThumbnailListener {
        void onThumbnailGenerated(EpubResearchView v);
    }
}
