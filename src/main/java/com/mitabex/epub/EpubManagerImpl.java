/*
 * Drives an EPUB reader on Android. It loads a cached or freshly parsed book, groups the linear
 * spine items into screens of one or two pages, and shows them through two stacked EpubContentView
 * instances, so the next screen loads out of sight while the current one stays visible. Navigation
 * requests save the reading State to the DB and let the listener veto. They then load into the
 * hidden view, or reload the visible one for a turn inside a reflowable item; onFinished swaps the
 * views, restarts page counting and reports page numbers. Most public calls are refused until
 * opened is set by open or, for older stored data, by DBUpgradeTask. Media overlay playback keeps
 * SMIL par elements, a MediaPlayer and a checksum in the shared MediaOverlay object, and bumps the
 * checksum whenever delayed clip-end messages must be ignored.
 */
package com.mitabex.epub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mitabex.epub.EpubContentView.Content;
import com.mitabex.epub.EpubSettings.AreaType;
import com.mitabex.epub.EpubSettings.DefaultPadding;
import com.mitabex.epub.EpubSettings.DefaultTheme;
import com.mitabex.epub.EpubSettings.LoadingMode;
import com.mitabex.epub.EpubSettings.Style;
import com.mitabex.epub.EpubSettings.Theme;
import com.mitabex.epub.EpubSettings.ThumbnailMode;
import com.mitabex.epub.EpubSettings.ViewDirection;
import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubAnnotation;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.EpubCFI.EpubCFIException;
import com.mitabex.epub.model.EpubCFI.Step;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.NavigationDocument.Nav;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.SearchResult;
import com.mitabex.epub.model.State;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.PageSpread;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionSpread;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;
import com.mitabex.util.PermissionUtil;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the public manager interface plus the callback interfaces of the content view,
 * parser, page loader, searcher and thumbnail loader, so each helper created here reports back to
 * this object, which forwards to the context's listeners.
 */
class EpubManagerImpl implements EpubManager, EpubContentView.Listener, EpubParser.Listener, PageLoader.Listener,
        Searcher.Listener, ThumbnailLoader.Listener {

    /**
     * True from API level 17 upward. It gates the timed-text listener and the delayed clip-end
     * checks, both of which advance media overlay playback when the current clip ends.
     */
    private static final boolean MO_USE_SUBTITLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Horizontal fling speed threshold for page turns. onFling compares velocityX against plus and
     * minus this value, so a speed of 1500 or less in either direction is passed to the listener
     * instead of turning a page.
     */
    private static final int MIN_FLING_VELOCITY = 1500;

    private Context context;
    private Epub epub;
    private PackageDocument packageDocument;
    /**
     * Manifest items keyed by the package document's map keys. setEpub gives each one an absolute
     * content URL, and setupMediaOverlay looks up SMIL items here using an item's media-overlay
     * value as the key.
     */
    private Map<String, PackageDocument.Manifest.Item> manifestItems;
    /**
     * Spine itemrefs in reading order, non-linear ones included. Positions in this list serve as
     * itemref indexes in getClosestLinearItemref, the thumbnail calls and the media overlay spine
     * walks.
     */
    private List<PackageDocument.Spine.Itemref> itemrefs;
    /**
     * Screens built by setContents from the linear itemrefs. Each holds a left and/or right
     * itemref, and its index equals its position in this list; prev/next navigation steps through
     * it by index.
     */
    private List<EpubContentView.Content> contents;
    private EpubSettings settings;
    private EpubProviderImpl provider;
    private EpubDBImpl db;

    private PageLoader pageLoader;
    private Searcher searcher;
    private ThumbnailLoader thumbnailLoader;

    private EpubManager.Listener listener;
    private ThumbnailListener thumbnailListener;
    private MediaOverlayListener mediaOverlayListener;
    private TTSListener ttsListener;
    private DBUpdateListener dbUpdateListener;

    private FullScreenChangeListener fullScreenChangeListener;

    private FrameLayout epubView;
    private FrameLayout videoFrame;

    /**
     * View currently on screen. When a load into loadingView finishes, onFinished swaps these two
     * references, so each field names a role, not a fixed view object.
     */
    private EpubContentView showingView;
    private EpubContentView loadingView;
    /**
     * Non-interactive view used by startPreview to draw another style or theme without moving the
     * reader. prevPreviewView holds a replaced preview that was still loading until the newer one
     * finishes.
     */
    private EpubContentView previewView;
    private EpubContentView prevPreviewView;

    /**
     * Exists only on KitKat and later, from open until the first onFinished, which removes it from
     * the layout and destroys it.
     */
    private WebView preventDeadlockWebView;

    /**
     * Media overlay playback state shared by the play, pause, setup and offset methods: current
     * and target par, left/right SMIL items, clip bounds, the player, and a checksum that is
     * bumped whenever pending clip-end messages must be invalidated.
     */
    private MediaOverlay mo;
    private MediaOverlayHandler moHandler;

    // status
    private Params params = new Params();
    /**
     * Reading position saved through db.insertOrUpdateState after each navigation request, after
     * each view swap and on media overlay play or pause. setEpub seeds it from the DB for this
     * package document.
     */
    private State state = new State();
    /**
     * Global page numbers set by calculateCurrentPage, but only once page calculation has
     * finished. leftPage and rightPage keep the view's own value when that value is not positive.
     */
    private int page, leftPage, rightPage;
    /**
     * Content most recently requested by navigation, which may differ from what is drawn.
     * Prev/next steps start from its index while a thumbnail is showing, and isTwoPageMode and the
     * page-calculation callbacks read its itemref.
     */
    private Content targetContent;

    private boolean isThumbnailShowing;
    private boolean destroyed;
    /**
     * Set by open, or by DBUpgradeTask.onPostExecute when an upgrade is needed, and cleared by
     * destroy. assertOpen and the view callbacks test it before doing anything.
     */
    private boolean opened;
    /**
     * Makes automatic thumbnail generation start only on the first view swap after open.
     */
    private boolean isGeneratingThumbnailStarted;
    /**
     * Set when page calculation starts on a two-page reflowable target, so onPageCalculationEnd
     * rebuilds contents a second time even if the total page count did not change.
     */
    private boolean isNeedSetContent = false;

    /**
     * Book-wide layout taken from the rendition:layout metadata. getRenditionLayout falls back to
     * it while the manager is closed or nothing is showing.
     */
    private RenditionLayout renditionLayout = RenditionLayout.getDefault();

    /**
     * Annotations for every item of the book. setAnnotationList replaces the list by reference,
     * and getAnnotationList filters it by CFI path.
     */
    List<EpubAnnotation> annotationList = new ArrayList<EpubAnnotation>();

    /**
     * Takes the listeners from whichever interfaces the context implements and accepts only an
     * EpubProviderImpl. It then either starts a parse, when the DB has no Epub for this key, or
     * reuses the stored Epub.
     */
    public EpubManagerImpl(Context context, String key, String url, EpubProvider provider, EpubSettings settings)
            throws EpubException {

        // open() should be called after Listener.onParseCompleted()

        // check permission
        if (!PermissionUtil.hasPermission(context)) {
            onMessage(EpubMessage.PERMISSION_ERROR);
        }

        // Any other provider type reports PROVIDER_ERROR and aborts construction with
        // EpubProviderException; the field is typed to EpubProviderImpl for the calls made on it
        // later.
        if (provider instanceof EpubProviderImpl) {
            this.provider = (EpubProviderImpl) provider;
        } else {
            onMessage(EpubMessage.PROVIDER_ERROR);
            throw new EpubException.EpubProviderException("invalid provider instance.");
        }

        this.context = context;

        // Each listener is optional. A context implementing none of these interfaces gets no
        // callbacks, because the dispatch sites below check for null.
        if (context instanceof EpubManager.Listener) {
            listener = (EpubManager.Listener) context;
        }

        if (context instanceof ThumbnailListener) {
            thumbnailListener = (ThumbnailListener) context;
        }

        if (context instanceof MediaOverlayListener) {
            mediaOverlayListener = (MediaOverlayListener) context;
        }

        if (context instanceof TTSListener) {
            ttsListener = (TTSListener) context;
        }

        if (context instanceof DBUpdateListener) {
            dbUpdateListener = (DBUpdateListener) context;
        }

        if (context instanceof EpubManager.FullScreenChangeListener) {
            fullScreenChangeListener = (EpubManager.FullScreenChangeListener) context;
        }

        // A null settings object is replaced with defaults. checkEpubSettings later fills
        // individual null fields and clamps out-of-range values.
        if (settings == null) {
            settings = new EpubSettings();
        }

        this.settings = settings;

        // A stored Epub for this key means the book was parsed before; null sends it through the
        // parser instead.
        db = (EpubDBImpl) provider.getDB();
        epub = db.getEpub(key);

        // first execute?
        if (epub == null) {
            try {
                EpubParser parser = EpubFactory.createParser(context, key, url, provider, EpubParser.ParseMode.NORMAL);
                parser.parse(this);
            } catch (Exception e) {
                LogUtil.d(" :: EpubManager :: create :: Exception e : " + e.toString());
                onMessage(EpubMessage.PARSE_ERROR);
            }
        } else {
            setEpub();

            // In the cached path onParseCompleted is posted rather than called, so it runs on a
            // later turn of the current thread's message loop, after the constructor has returned.
            // The handler field is already set here because field initializers run before the
            // constructor body, even though it is declared at the end of the class.
            Message m = new Message();
            m.what = ParseCompletedHandler.MSG_PARSE_COMPLETED;
            parseCompletedHandler.sendMessage(m);
        }
    }

    /**
     * Stores a freshly parsed Epub and then runs the shared setup.
     */
    private void setEpub(Epub epub) {
        this.epub = epub;
        setEpub();
    }

    /**
     * Derives the per-book state from epub: package document, manifest and spine, layout, page
     * progression direction, media overlay registry, restored State and initial style and theme.
     * It must run before open, because open's setContents reads itemrefs and the
     * params.orientation set here.
     */
    private void setEpub() {
        LogUtil.d(" :: EpubManager :: setEpub() ::  ");

        packageDocument = epub.getFirstPackageDocument();
        manifestItems = packageDocument.getManifest().getItems();
        itemrefs = packageDocument.getSpine().getItemrefs();


        // Only the first rendition:layout meta value is used. Without one, the default from the
        // field initializer stays.
        if (packageDocument.getMetadata().getMetas().get("rendition:layout").size() > 0) {
            renditionLayout = RenditionLayout.getEnum(packageDocument.getMetadata().getMetas()
                    .get("rendition:layout").get(0).getValue());
        }

        // A spine whose direction is DEFAULT takes settings.defaultPageProgressionDirection.
        // checkEpubSettings, called right after, reports PROVIDER_ERROR when that setting is
        // DEFAULT as well.
        params.pageProgressionDirection = packageDocument.getSpine().getPageProgressionDirection() ==
                PageProgressionDirection.DEFAULT ?
                settings.defaultPageProgressionDirection : packageDocument.getSpine().getPageProgressionDirection();

        provider.setEpub(epub);

        // validation checking
        try {
            // A settings error only reports PROVIDER_ERROR, and setup goes on. Because the first
            // failing check throws, the default values after it in checkEpubSettings are not
            // filled in.
            checkEpubSettings(settings);
        } catch (EpubException.EpubSettingException e) {
            onMessage(EpubMessage.PROVIDER_ERROR);
        }

        mo = new MediaOverlay(provider, this);
        // Read from the DB so that a value stored by setMediaOverlaySkippability is in effect
        // again when the book is reopened.
        mo.skippability = db.getMediaOverlaySkippability();

        // Restores the last saved reading position for this package document.
        state.set(db.getState(packageDocument.getDbId()));

        params.orientation = context.getResources().getConfiguration().orientation;
        // Cloned so that later changes to params.style cannot alter settings.initialStyle.
        params.style = (Style) settings.initialStyle.clone();
        params.theme = settings.initialTheme;

        // With authored styles enabled, the book's media:active-class and
        // media:playback-active-class metadata override the configured class names. The resulting
        // names are handed to the provider just below.
        if (settings.useMediaOverlayAuthoredStyle &&
                packageDocument.getMetadata().getMetas().get("media:active-class").size() > 0) {
            settings.customMediaOverlayActiveClass = packageDocument.getMetadata().getMetas()
                    .get("media:active-class").get(0).getValue();
        }
        if (settings.useMediaOverlayAuthoredStyle &&
                packageDocument.getMetadata().getMetas().get("media:playback-active-class").size() > 0) {
            settings.customMediaOverlayPlaybackActiveClass = packageDocument.getMetadata().getMetas()
                    .get("media:playback-active-class").get(0).getValue();
        }
        provider.mediaOverlayActiveClass = settings.customMediaOverlayActiveClass;
        provider.mediaOverlayPlaybackActiveClass = settings.customMediaOverlayPlaybackActiveClass;

        // ContentUrl 설정
        Set<String> manifestItemsKeySet = manifestItems.keySet();
        // Each manifest item gets an absolute content URL built from its encoded href. Items with
        // a media-overlay attribute are also indexed by their plain href in mo.moItemHrefMap.
        for (String key : manifestItemsKeySet) {
            PackageDocument.Manifest.Item item = manifestItems.get(key);
            item.setAbsoluteUrl(provider.toContentUrl(item.getEncodedHref()));
            if (!NamoUtil.isEmpty(item.getMediaOverlay())) {
                mo.moItemHrefMap.put(item.getHref(), item);
            }
        }

        // 목차 계산
        NavigationDocument navigationDocument = packageDocument.getNavigationDocument();
        // TOC entries that have an href get absolute content URLs the same way, in the form that
        // changePage(String) recognizes through provider.isContentUrl.
        if (navigationDocument != null) {
            Set<String> navMapKeySet = navigationDocument.getNavMap().keySet();
            for (String key : navMapKeySet) {
                NavigationDocument.Nav nav = navigationDocument.getNavMap().get(key);
                List<Nav.Item> items = nav.getItems();
                for (Nav.Item item : items) {
                    if (!NamoUtil.isEmpty(item.getHref()))
                        item.setAbsoluteUrl(provider.toContentUrl(item.getEncodedHref()));
                }
            }
        }

        // Media overlays turn on only when the setting allows it and at least one manifest item
        // has an overlay. moHandler exists only in that case, and the play paths return early
        // while turnedOn is false.
        if (settings.useMediaOverlay && mo.moItemHrefMap.size() > 0) {
            mo.turnedOn = true;
            moHandler = new MediaOverlayHandler(this);
        }
    }

    @Override
    public void onParseStart(EpubParser parser) {

    }

    @Override
    public void onParseCompleteInBackground(EpubParser parser, Epub epub) {
    }

    /**
     * Parser success path for a first open: it finishes setup with the parsed Epub and then
     * notifies the listener.
     */
    @Override
    public void onParseComplete(EpubParser parser, Epub epub) {

        LogUtil.d(" :: EpubManager :: onParseComplete() :: ");

        setEpub(epub);
        if (listener != null) {
            listener.onParseCompleted();
        }
    }

    @Override
    public void onParseError(EpubParser parser, EpubException e) {

        LogUtil.d(" :: EpubManager :: onParseError() :: e : " + e.toString());
        onMessage(EpubMessage.PARSE_ERROR);
    }

    /**
     * Releases helpers and content views first, then the media overlay, web view work queued under
     * this manager's hashCode, the host views and finally the parsed model. Afterwards opened is
     * false, so public calls guarded by assertOpen return early instead of reaching the nulled
     * fields.
     */
    @Override
    public void destroy() {
        destroyed = true;

        context = null;

        if (pageLoader != null) {
            pageLoader.destroy();
            pageLoader = null;
        }
        if (searcher != null) {
            searcher.destroy();
            searcher = null;
        }
        if (thumbnailLoader != null) {
            thumbnailLoader.destroy();
            thumbnailLoader = null;
        }
        if (showingView != null) {
            showingView.destroy();
            showingView = null;
        }
        if (loadingView != null) {
            loadingView.destroy();
            loadingView = null;
        }
        if (previewView != null) {
            previewView.destroy();
            previewView = null;
        }

        if (prevPreviewView != null) {
            prevPreviewView.destroy();
            prevPreviewView = null;
        }
        if (mo != null) {
            mo.destroy();
            mo = null;
        }

        EpubWebView.clearQueue(hashCode());

        videoFrame = null;
        settings = null;
        listener = null;
        opened = false;
        isGeneratingThumbnailStarted = false;

        db = null;

        if (epubView != null) {
            epubView.removeAllViews();
            epubView = null;
        }

        if (preventDeadlockWebView != null) {
            preventDeadlockWebView.destroy();
            preventDeadlockWebView = null;
        }

        epub = null;
        packageDocument = null;
        manifestItems = null;
        itemrefs = null;
        contents = null;

        System.gc();
    }

    @Override
    public Epub getEpub() {
        return epub;
    }

    /**
     * Installs the views and helpers into the host layout and marks the manager open. Returns
     * false only when epubView is null. The listener's onOpened comes right away, or after
     * DBUpgradeTask when the stored DB version is below 6.
     */
    @Override
    public boolean open(FrameLayout epubView, FrameLayout videoFrame) {

        LogUtil.d(" :: EpubManager :: open() ::  ");

        // check
        if (epubView == null) {
            onException(new EpubException("epubView is null"));
            return false;
        }

        LogUtil.d(" :: EpubManager :: open() :: View setting ");

        // showingView setting
        this.epubView = epubView;
        this.videoFrame = videoFrame;
        if (videoFrame != null) {
            // Hidden until a full-screen video needs it.
            videoFrame.setVisibility(View.INVISIBLE);
        }

        showingView = new EpubContentView(this);
        epubView.addView(showingView);

        loadingView = new EpubContentView(this);
        epubView.addView(loadingView);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // 1x1 WebView kept in the layout until the first content has finished loading
            preventDeadlockWebView = new WebView(context);
            preventDeadlockWebView.loadUrl("about:blank");
            LogUtil.d("LAYTER_TYPE_CHANGED", "PreventDeadlock : LAYER_TYPE_HARDWARE");

            epubView.addView(preventDeadlockWebView, new FrameLayout.LayoutParams(1, 1));
        }


        LogUtil.d(" :: EpubManager :: open() :: pageLoader setting");
        pageLoader = new PageLoader(this);
        // The first viewport size comes from settings. onFinished replaces it with the measured
        // size of the view that finished loading.
        params.width = settings.viewerWidth;
        params.height = settings.viewerHeight;
        // Builds the screen list now, because navigation and page counting need contents before
        // the first load.
        setContents();

        LogUtil.d(" :: EpubManager :: open() :: Searcher setting ");
        searcher = new Searcher(this);
        thumbnailLoader = new ThumbnailLoader(this);

        // Books stored with a DB version below 6 run the upgrade task first. opened is then set
        // only in its onPostExecute, so calls made in between fail assertOpen.
        if (epub.getDbVersion() < 6) {
            new DBUpgradeTask(this).run(false);
        } else {
            opened = true;
            if (listener != null) {
                listener.onOpened(this);
            }
        }

        return true;
    }

    /**
     * Reloads the position held in state, using the nearest linear itemref at or before the stored
     * index. The page-calculation callbacks call it after rebuilding contents so the reader lands
     * on the same spot.
     */
    @Override
    public boolean changePage() {
        LogUtil.d(" :: EpubManager :: changePage() :: ");
        if (assertOpen()) {
            return false;
        }

        // previewing?
        if (previewView != null) {
            // A preview on screen blocks navigation until endPreview removes it; the other
            // changePage overloads apply the same rule.
            return false;
        }

        Itemref itemref = getClosestLinearItemref(state.itemrefIndex);

        if (itemref == null) {
            onMessage(EpubMessage.CHANGE_TO_INVALID_PAGE);
            return false;
        }

        // Each request works on a copy, so the location written into it never reaches the shared
        // params.
        Params p = new Params(params);
        p.setLocation(state);

        return changePage(itemref, p);
    }

    @Override
    public boolean changePage(int page) {

        LogUtil.d(" :: EpubManager :: changePage(int page) :: page : " + page);
        if (assertOpen()) {
            return false;
        }

        // previewing?
        if (previewView != null) {
            return false;
        }

        // pageLoader maps the global page to an itemref index. If that itemref is not linear, the
        // nearest linear one is used.
        Itemref itemref = getClosestLinearItemref(pageLoader.getItemrefAtPage(page));

        if (itemref == null) {
            onMessage(EpubMessage.CHANGE_TO_INVALID_PAGE);
            return false;
        }

        Params p = new Params(params);
        // Fraction of the way through the itemref. Example: with getPageCountSum 10 and
        // getPageCount 5, page 12 gives (12 - 10) / 5 = 0.4.
        p.percentage = (float) (page - itemref.getPageCountSum()) / itemref.getPageCount();

        return changePage(itemref, p);
    }

    /**
     * Jumps to a fraction within an itemref. The percentage is passed on unchecked; only the index
     * is clamped and moved to a linear itemref.
     */
    @Override
    public boolean changePage(int itemrefIndex, float percentage) {

        if (assertOpen()) {
            return false;
        }

        // previewing?
        if (previewView != null) {
            return false;
        }

        Itemref itemref = getClosestLinearItemref(itemrefIndex);

        if (itemref == null) {
            onMessage(EpubMessage.CHANGE_TO_INVALID_PAGE);
            return false;
        }

        Params p = new Params(params);
        p.percentage = percentage;

        return changePage(itemref, p);
    }

    /**
     * Turns a link or path into a spine position. Content URLs are stripped and URL-decoded. Any
     * other non-fragment path is reported through onLinkClick as a link outside the book. The
     * result is tried first as an EPUB CFI, then matched against spine hrefs. Non-linear targets
     * and unmatched paths also go to onLinkClick, and every path that is not navigated returns
     * false.
     */
    @Override
    public boolean changePage(String path) {

        if (assertOpen()) {
            return false;
        }

        if (previewView != null || NamoUtil.isEmpty(path)) {
            return false;
        }

        String decodedPath = null;
        // A bare '#epubcfi(...)' is taken relative to the package document. Any other '#fragment'
        // is relative to the item on screen, and stays null, ending the call, when nothing is
        // showing.
        if (path.startsWith("#")) {
            if (path.startsWith("#epubcfi(")) {
                decodedPath = packageDocument.getFullPath() + path;
            } else if (showingView.getContent() != null) {
                decodedPath = showingView.getContent().getItemref().getItem().getHref() + path;
            }
        } else {
            if (provider.isContentUrl(path)) {
                decodedPath = provider.removeContentUrl(path);
                try {
                    // If decoding fails, decodedPath keeps the value the provider returned.
                    decodedPath = URLDecoder.decode(decodedPath, "UTF-8");
                } catch (Exception e) {
                    // keep the undecoded path
                }
            } else {
                if (listener != null) {
                    listener.onLinkClick(this, path, true);
                }
                return false;
            }
        }

        if (NamoUtil.isEmpty(decodedPath)) {
            return false;
        }

        EpubCFI pathCfi = null;

        // A path naming the package document is only usable with a CFI. Without '#epubcfi(' the
        // call returns false; a CFI that fails to parse falls through to the href matching below.
        if (decodedPath.contains(packageDocument.getFullPath())) {
            int cfiIndex = decodedPath.lastIndexOf("#epubcfi(");

            if (cfiIndex < 0) {
                return false;
            }

            try {
                // The substring starts after the '#', so the parser receives 'epubcfi(...)'.
                pathCfi = new EpubCFI(decodedPath.substring(cfiIndex + 1));
            } catch (EpubCFIException e) {
                // not a valid cfi
            }
        }

        if (pathCfi != null) {
            Itemref itemref = getClosestLinearItemref(getItemref(pathCfi));

            if (itemref == null) {
                return false;
            }

            Params p = new Params(params);
            p.cfi = pathCfi;
            // A location reached through a path CFI is always highlighted.
            p.highlightCfi = true;

            return changePage(itemref, p);
        }

        // Matching uses substring containment, so the first spine item whose href occurs anywhere
        // in the path wins. List order decides between hrefs that contain one another.
        for (Itemref itemref : itemrefs) {

            if (decodedPath.contains(itemref.getItem().getHref())) {

                if (!itemref.isLinear()) {
                    if (listener != null) {
                        listener.onLinkClick(this, path, false);
                    }

                    return false;
                } else {
                    Params p = new Params(params);
                    int fragmentIndex = decodedPath.lastIndexOf("#");
                    // A fragment is taken only when a '#' appears after the first character; the
                    // text after the last '#' is used.
                    p.fragment = fragmentIndex > 0 ? decodedPath.substring(fragmentIndex + 1) : null;

                    return changePage(itemref, p);
                }
            }
        }

        if (listener != null) {
            listener.onLinkClick(this, path, provider.isContentUrl(path));
        }

        return false;
    }

    /**
     * Parses the string first; an invalid CFI reports CHANGE_TO_INVALID_PAGE and returns false.
     */
    @Override
    public boolean changePage(String cfiString, boolean highlight) {
        try {
            return changePage(new EpubCFI(cfiString), highlight);
        } catch (EpubCFIException e) {
            onMessage(EpubMessage.CHANGE_TO_INVALID_PAGE);
            return false;
        }
    }

    /**
     * Finds the spine item that the CFI's indirection step points at and moves to the nearest
     * linear one. Highlighting is requested only when highlight is true.
     */
    @Override
    public boolean changePage(EpubCFI epubCFI, boolean highlight) {

        if (assertOpen()) {
            return false;
        }

        if (previewView != null || epubCFI == null) {
            return false;
        }

        Itemref itemref = getClosestLinearItemref(getItemref(epubCFI));

        if (itemref == null) {
            onMessage(EpubMessage.CHANGE_TO_INVALID_PAGE);
            return false;
        }

        Params p = new Params(params);
        p.cfi = epubCFI;
        if (highlight) {
            p.highlightCfi = p.cfi != null;
        }

        return changePage(itemref, p);
    }

    /**
     * Common end point of the positional changePage overloads. The target location is written to
     * state and the DB before the listener is asked, so a veto from onPageChangeRequested still
     * leaves the request saved; a veto returns false. The screen is found through the content
     * index that addContent stored on the itemref.
     */
    private boolean changePage(Itemref itemref, Params p) {
        LogUtil.d(" :: EpubManager :: changePage(Itemref itemref, Params p) :: ");
        if (itemref == null) {
            onMessage(EpubMessage.CHANGE_TO_INVALID_PAGE);
            return false;
        }

        p.itemrefIndex = itemref.getIndex();

        state.setLocation(p);
        db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);

        if (listener != null && listener.onPageChangeRequested(this, itemref, p)) {
            return false;
        }

        if (contents != null && contents.size() > 0) {

            Content content = contents.get(itemref.getContentIndex());
            Itemref showingItemref = null;

            // showingItemref stays null while the visible view is still loading, which forces the
            // load through loadingView below.
            if (showingView.isFinished()) {
                showingItemref = showingView.getContent().getItemref();
            }

            // The target is recorded here, so prev/next navigation during a thumbnail step starts
            // from where the user is going rather than from what is drawn.
            targetContent = content;

            // a reflowable item that is already showing is reloaded in place
            if (itemref.isReflowableLayout() && showingItemref != null && itemref.getIndex() == showingItemref.getIndex())
                load(showingView, content, p, true);
            else
                load(loadingView, content, p, true);

            return true;
        }

        return false;
    }

    /**
     * True from a prev/next step that leaves a reflowable item until calculateCurrentPage
     * completes with page counting finished.
     */
    boolean isSpineLoading = false;

    public boolean isSpineLoading() {
        return isSpineLoading;
    }

    /**
     * Steps one screen back. Inside a reflowable item with earlier pages it stays on the same
     * content and moves the percentage back by the number of pages shown. Otherwise it loads the
     * previous screen at percentage 1, its end. Requests are dropped while a preview is shown or
     * the visible view is still loading.
     */
    @Override
    public boolean changeToPrevPage() {
        if (assertOpen()) {
            return false;
        }

        // drawing? then ignored
        if (previewView != null || !showingView.isFinished()) {
            return false;
        }
        Content current = showingView.getContent();

        // while the thumbnail is showing, the target content is the current position
        Content prev = getPrevContent(isThumbnailShowing ? targetContent.index : current.index);

        LogUtil.d("THUMBNAIL_DISPLAY", "MANAGER_TO_PREV : isThumbnailShowing : " + isThumbnailShowing);
        Params p = new Params(params);

        // REFLOWABLE Only
        if (current.isReflowableLayout()) {
            // same Itemref
            p.percentage = showingView.getParams().percentage;

            LogUtil.d(":: EpubManager :: changeToPrevPage() :: isContentViewHasPrevPage : " + isContentViewHasPrevPage(showingView));
            LogUtil.d(":: EpubManager :: changeToPrevPage() :: showingView.getPageCount() : " + showingView.getPageCount());
            LogUtil.d(":: EpubManager :: changeToPrevPage() :: showingView.getPageCountShowing() : " + showingView.getPageCountShowing());

            // check previous Page
            if (isContentViewHasPrevPage(showingView)) {
                prev = current;
                // The offset is minus the number of pages on screen, so a two-page view moves back
                // two pages within the item.
                p.percentage = PageLoader.getOffsetPercentage(p.percentage, showingView.getPageCount(), -1 * showingView.getPageCountShowing());
            } else {
                // Leaving the item: the previous screen opens at its end.
                p.percentage = 1;
            }
        }

        if (prev == null) {
            onMessage(EpubMessage.FIRST_PAGE);
            return false;
        }

        // start to load
        p.itemrefIndex = prev.getItemref().getIndex();

        targetContent = prev;
        LogUtil.d("THUMBNAIL_DISPLAY", ":: EpubManager :: changeToPrevPage() :: target : " + prev.index);

        // The position is saved before the listener's veto check, as in changePage.
        state.setLocation(p);
        db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);

        if (listener != null && listener.onPageChangeRequested(this, prev.getItemref(), p)) {
            return false;
        }

        // current RenditionLayout
        if (current.getRenditionLayout() == RenditionLayout.REFLOWABLE && prev == current) {
            // A turn within the same reflowable item reloads the visible view in place. Any other
            // move loads into loadingView and swaps in onFinished.
            load(showingView, prev, p, false);
        } else {
            // Leaving a reflowable item marks a spine change in progress until
            // calculateCurrentPage clears it.
            if (current.getRenditionLayout() == RenditionLayout.REFLOWABLE)
                isSpineLoading = true;
            load(loadingView, prev, p, false);
        }

        return true;
    }

    /**
     * Mirror of changeToPrevPage. Within a reflowable item that has later pages, the percentage
     * moves forward by the pages shown. Otherwise the next screen opens at percentage 0, and
     * LAST_PAGE is reported when there is none.
     */
    @Override
    public boolean changeToNextPage() {
        if (assertOpen()) {
            return false;
        }

        // drawing? then ignored
        if (previewView != null || !showingView.isFinished()) {
            return false;
        }

        Content current = showingView.getContent();
        // while the thumbnail is showing, the target content is the current position
        Content next = getNextContent(isThumbnailShowing ? targetContent.index : current.index);


        LogUtil.d("THUMBNAIL_DISPLAY", ":: EpubManager :: changeToNextPage() : isThumbnailShowing : " + isThumbnailShowing);
        Params p = new Params(params);

        if (current.isReflowableLayout()) {
            p.percentage = showingView.getParams().percentage;

            LogUtil.d(":: EpubManager :: changeToNextPage() :: isContentViewHasNextPage : " + isContentViewHasNextPage(showingView));
            LogUtil.d(":: EpubManager :: changeToNextPage() :: showingView.getPageCount() : " + showingView.getPageCount());
            LogUtil.d(":: EpubManager :: changeToNextPage() :: showingView.getPageCountShowing() : " + showingView.getPageCountShowing());

            // check next page
            if (isContentViewHasNextPage(showingView)) {
                // same Itemref
                next = current;
                p.percentage = PageLoader.getOffsetPercentage(p.percentage, showingView.getPageCount(), showingView.getPageCountShowing());
            } else {
                // different Itemref
                p.percentage = 0;
            }
        }

        if (next == null) {
            onMessage(EpubMessage.LAST_PAGE);
            return false;
        }

        p.itemrefIndex = next.getItemref().getIndex();

        targetContent = next;

        LogUtil.d("THUMBNAIL_DISPLAY", "target : " + next.index);

        // start to load
        state.setLocation(p);
        db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);

        if (listener != null && listener.onPageChangeRequested(this, next.getItemref(), p)) {
            return false;
        }

        // current RenditionLayout
        if (current.getRenditionLayout() == RenditionLayout.REFLOWABLE && next == current) {
            load(showingView, next, p, false);
        } else {
            if (current.getRenditionLayout() == RenditionLayout.REFLOWABLE)
                isSpineLoading = true;
            load(loadingView, next, p, false);
        }

        return true;
    }

    /**
     * Left means backward in LTR books and forward in RTL books, so tap zones and flings follow
     * the reading direction; changeToRightPage is the mirror.
     */
    @Override
    public boolean changeToLeftPage() {
        if (assertOpen()) {
            return false;
        }

        switch (params.pageProgressionDirection) {
            case RTL:
                return changeToNextPage();
            default:
                return changeToPrevPage();
        }
    }

    @Override
    public boolean changeToRightPage() {
        if (assertOpen()) {
            return false;
        }

        switch (params.pageProgressionDirection) {
            case RTL:
                return changeToPrevPage();
            default:
                return changeToNextPage();
        }
    }

    /**
     * Answers for the content last requested, which may not yet be the one drawn.
     */
    @Override
    public boolean isTwoPageMode() {
        return targetContent.getItemref().isTwoPageMode(params.pageProgressionDirection);
    }

    /**
     * True only on the first screen with no earlier page inside it; false while nothing is
     * showing.
     */
    @Override
    public boolean isFirstPage() {
        if (assertOpen() || showingView.getContent() == null) {
            return false;
        }

        return showingView.getContent().index == 0 && !isContentViewHasPrevPage(showingView);
    }

    /**
     * True only on the last screen with no later page inside it; false while nothing is showing.
     */
    @Override
    public boolean isLastPage() {
        if (assertOpen() || showingView.getContent() == null) {
            return false;
        }

        return showingView.getContent().index == contents.size() - 1 && !isContentViewHasNextPage(showingView);
    }

    @Override
    public int getTotalPage() {
        if (assertOpen()) {
            return 0;
        }

        return pageLoader.getTotalPage();
    }

    /**
     * Returns the value stored by the last calculateCurrentPage; nothing is recomputed here.
     */
    @Override
    public int getPage() {
        if (assertOpen()) {
            return 0;
        }

        return page;
    }

    @Override
    public int getLeftPage() {
        if (assertOpen()) {
            return 0;
        }

        return leftPage;
    }

    @Override
    public int getRightPage() {
        if (assertOpen()) {
            return 0;
        }

        return rightPage;
    }

    @Override
    public int getPage(int itemrefIndex, float percentage) {
        if (assertOpen()) {
            return 0;
        }

        return pageLoader.getPage(itemrefIndex, percentage);
    }

    /**
     * For a two-sided screen, RTL books report the right itemref and other books the left one,
     * falling back to the other side when that side is empty.
     */
    @Override
    public int getItemrefIndex() {
        if (assertOpen()) {
            return 0;
        }

        Content content = showingView.getContent();
        if (content == null) {
            return 0;
        }

        Itemref itemref = null;

        if (params.pageProgressionDirection == PageProgressionDirection.RTL) {
            itemref = content.right == null ? content.left : content.right;
        } else {
            itemref = content.left == null ? content.right : content.left;
        }

        return itemref.getIndex();
    }

    @Override
    public int getLeftItemrefIndex() {
        if (assertOpen()) {
            return -1;
        }

        Content content = showingView.getContent();
        if (content == null) {
            return -1;
        }

        return content.left != null ? content.left.getIndex() : -1;
    }

    @Override
    public int getRightItemrefIndex() {
        if (assertOpen()) {
            return -1;
        }

        Content content = showingView.getContent();
        if (content == null) {
            return -1;
        }

        return content.right != null ? content.right.getIndex() : -1;
    }

    /**
     * Counts the linear itemrefs that come before the one with the given index. Example: with
     * itemrefs 0 (linear), 1 (non-linear) and 2 (linear), index 2 gives 1. Returns -1 when no
     * itemref has that index.
     */
    @Override
    public int getLinearIndex(int itemrefIndex) {
        if (itemrefIndex > itemrefs.size()) {
            return -1;
        }

        int index = 0;
        for (Itemref itemref : itemrefs) {
            if (itemref.getIndex() == itemrefIndex) {
                return index;
            }
            if (itemref.isLinear()) {
                index++;
            }
        }

        return -1;
    }

    /**
     * Reflowable content reports the visible view's own percentage. The result is 0 while closed
     * or while nothing is showing.
     */
    @Override
    public float getPercentage() {
        if (assertOpen()) {
            return 0;
        }

        Content content = showingView.getContent();
        if (content == null) {
            return 0;
        }

        // if PrePaginatedLayout, percentage is always 1
        if (content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
            return 1;
        }

        return showingView.getParams().percentage;
    }

    /**
     * Returns the live State field, not a copy.
     */
    @Override
    public State getState() {

        return state;
    }

    /**
     * Layout of what is on screen, or the book-wide layout while closed or before any content is
     * showing.
     */
    @Override
    public RenditionLayout getRenditionLayout() {

        if (assertOpen()) {
            return renditionLayout;
        }

        Content content = showingView.getContent();
        if (content == null) {
            return renditionLayout;
        }


        return content.getRenditionLayout();
    }

    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        return params.pageProgressionDirection;
    }

    @Override
    public Nav.Item getTocItemInPage(int page) {
        if (assertOpen()) {
            return null;
        }

        return pageLoader.getTocItemInPage(page);
    }

    @Override
    public String getTocTitleInPage(int page) {
        if (assertOpen()) {
            return null;
        }

        // Looks up the TOC item for the page twice; null when the page has no TOC item.
        return pageLoader.getTocItemInPage(page) != null ? pageLoader.getTocItemInPage(page).getValue() : null;
    }

    /**
     * Applies CSS only to a preview in progress; without one nothing happens.
     */
    @Override
    public void insertPreviewStyle(String inlineCssStyle) {
        if (assertOpen() || inlineCssStyle == null) {
            return;
        }

        if (previewView != null) {
            previewView.insertStyle(inlineCssStyle);
        }
    }

    /**
     * The CSS goes into both content views, so the hidden one already has it when the next load
     * swaps it in.
     */
    @Override
    public void insertStyle(String inlineCssStyle) {
        if (assertOpen() || inlineCssStyle == null) {
            return;
        }

        if (showingView != null) {
            showingView.insertStyle(inlineCssStyle);
        }

        if (loadingView != null) {
            loadingView.insertStyle(inlineCssStyle);
        }
    }

    @Override
    public boolean changeStyle(final Style style) {
        return changeStyleAndTheme(style, null);
    }

    @Override
    public boolean changeTheme(Theme theme) {
        return changeStyleAndTheme(null, theme);
    }

    /**
     * Changes params directly without reloading, so the theme applies from the next load onward.
     */
    @Override
    public void setInitialTheme(Theme theme) {
        params.theme = theme;
    }

    /**
     * Applies a new style and/or theme to the reading view at its current location. A style change
     * reloads through loadingView and returns true. A theme-only change reloads showingView in
     * place and returns false. A null or equal argument counts as unchanged, and nothing happens
     * while the visible view is still loading.
     */
    @Override
    public boolean changeStyleAndTheme(final Style style, final Theme theme) {
        if (assertOpen()) {
            return false;
        }

        // drawing? then ignored
        if (!showingView.isFinished()) {
            return false;
        }

        boolean styleChanged = style != null && !style.equals(params.style);
        // Themes are compared by id only, so two theme objects with the same id count as equal.
        boolean themeChanged = theme != null && theme.getId() != params.theme.getId();

        if (!styleChanged && !themeChanged) {
            return false;
        }

        if (styleChanged) {
            params.style = (Style) style.clone();
        }

        if (themeChanged) {
            params.theme = theme;
        }

        Params p = new Params(params);
        // Copies the visible view's location so the reload keeps the reader at the same spot.
        p.setLocation(showingView.getParams());

        // style is changed?
        load(styleChanged ? loadingView : showingView, showingView.getContent(), p, true);

        return styleChanged;
    }

    @Override
    public float getScale() {
        if (assertOpen() || !showingView.isFinished()) {
            return 0;
        }

        return showingView.getScale();
    }

    @Override
    public float getFitScale() {
        if (assertOpen() || !showingView.isFinished()) {
            return 0;
        }

        return showingView.getFitScale();
    }

    @Override
    public void changeScale(float scale, float pivotX, float pivotY) {
        if (assertOpen() || !showingView.isFinished()) {
            return;
        }

        showingView.changeScale(scale, pivotX, pivotY, true);
    }

    @Override
    public void changeScaleToFit(float pivotX, float pivotY) {
        if (assertOpen() || !showingView.isFinished()) {
            return;
        }

        showingView.changeScaleToFit(pivotX, pivotY, true);
    }

    /**
     * Draws the current content with another style and theme in a non-interactive view; onFinished
     * brings that view forward once it is drawn. A finished preview is reused unless it already
     * shows the same options, in which case false is returned. A preview still loading is parked
     * in prevPreviewView, and an older parked one is destroyed, so at most two previews exist at
     * once.
     */
    @Override
    public boolean startPreview(Style style, Theme theme) {
        if (assertOpen()) {
            return false;
        }

        // drawing? then ignored
        if (style == null || theme == null || !showingView.isFinished()) {
            return false;
        }

        // check preview with same option
        if (previewView != null && previewView.isFinished()) {
            // Equal style and equal theme id mean the finished preview already shows these
            // options, so nothing reloads.
            if (style.equals(previewView.getParams().style) && theme.getId() == previewView.getParams().theme.getId()) {
                return false;
            }
        } else {

            if (previewView != null) {
                // an older preview still loading gives way to the one it is replaced by
                if (prevPreviewView != null) {
                    epubView.removeView(prevPreviewView);
                    prevPreviewView.destroy();
                }
                prevPreviewView = previewView;
            }
            previewView = new EpubContentView(this);
            previewView.setInteractable(false);
            // Index 0 places the preview beneath the reading views until onFinished brings it
            // forward.
            epubView.addView(previewView, 0);
        }

        Params p = new Params(params);
        p.style = (Style) style.clone();
        p.theme = theme;
        p.setLocation(showingView.getParams());

        previewView.load(showingView.getContent(), p, true, true);

        return true;
    }

    /**
     * Drops any parked preview first. The current preview is removed unless applyTo is true and
     * changeStyleAndTheme reports a style change. In that case the preview stays until loadingView
     * finishes, when onFinished removes it.
     */
    @Override
    public void endPreview(boolean applyTo) {
        if (assertOpen()) {
            return;
        }

        if (prevPreviewView != null) {
            epubView.removeView(prevPreviewView);
            prevPreviewView.destroy();
            prevPreviewView = null;
        }

        if (previewView != null && (!applyTo || !changeStyleAndTheme(previewView.getParams().style, previewView.getParams().theme))) {

            epubView.removeView(previewView);
            previewView.destroy();
            previewView = null;
        }
    }

    @Override
    public boolean isVideoFullScreen() {
        if (assertOpen()) {
            return false;
        }

        return showingView != null && showingView.isVideoFullScreen();
    }

    @Override
    public void hideFullScreenVideo() {
        if (assertOpen()) {
            return;
        }
        if (showingView != null)
            showingView.hideFullScreenVideo();
    }

    /**
     * The search runs on a copy of params, so the keyword never lands in the shared params.
     */
    @Override
    public void startSearch(String keyword) {
        if (assertOpen()) {
            return;
        }

        Params p = new Params(params);
        p.keyword = keyword;

        searcher.search(p);
    }

    @Override
    public void stopSearch() {
        if (assertOpen()) {
            return;
        }

        searcher.stop();
    }

    @Override
    public void clearSelection() {
        if (assertOpen()) {
            return;
        }

        showingView.clearSelection();
    }

    /**
     * Replaces the list by reference and redraws annotations on the visible view.
     */
    @Override
    public void setAnnotationList(List<EpubAnnotation> annotationList) {
        this.annotationList = annotationList;
        refreshAnnotations();
    }

    /**
     * Compares each annotation's CFI path string with itemrefPath, ignoring case. Annotations
     * without a CFI are skipped.
     */
    @Override
    public List<EpubAnnotation> getAnnotationList(String itemrefPath) {
        List<EpubAnnotation> list = new ArrayList<EpubAnnotation>();
        for (EpubAnnotation annotation : this.annotationList) {
            if (annotation.getCfi() != null && annotation.getCfi().getPath().toString().equalsIgnoreCase(itemrefPath)) {
                list.add(annotation);
            }
        }
        return list;
    }

    @Override
    public void refreshAnnotations() {
        LogUtil.d(":: EpubManager :: refreshAnnotations() :: ");
        if (assertOpen()) {
            return;
        }

        // Redrawing waits for the visible view to finish loading; a view still loading is not
        // touched here.
        if (opened && showingView.isFinished()) {
            showingView.refreshAnnotations();
        }
    }

    @Override
    public String getThumbnailPath(int itemrefIndex) {
        if (assertOpen()) {
            return null;
        }

        // A thumbnail path is returned only when the flag is THUMBNAIL_GENERATED and the file exists on disk.
        if (itemrefs.get(itemrefIndex).getThumbnailFlag() == ThumbnailLoader.THUMBNAIL_GENERATED) {
            File file = new File(thumbnailLoader.generateThumbnailPath(itemrefIndex));
            return file.exists() ? thumbnailLoader.generateThumbnailPath(itemrefIndex) : null;
        }

        return null;
    }

    /**
     * Works only in ON_DEMAND mode. In mode ON, generation starts on its own at the first view
     * swap in onFinished.
     */
    @Override
    public void generateThumbnail() {
        if (assertOpen())
            return;

        if (settings.thumbnailMode != ThumbnailMode.ON_DEMAND) {
            return;
        }

        if (thumbnailLoader != null) {
            thumbnailLoader.generatePrePaginatedThumbnails(params);
        }
    }

    @Override
    public void stopGeneratingThumbnail() {
        if (thumbnailLoader != null) {
            thumbnailLoader.stopGeneratingthumbnail();
        }
    }

    @Override
    public boolean isMediaOverlayPlaying() {
        if (assertOpen()) {
            return false;
        }

        return mo.isPlaying;
    }

    /**
     * Does nothing when overlay support is off or the book has no media overlays.
     */
    @Override
    public void playPauseMediaOverlay() {
        if (assertOpen() || !mo.turnedOn) {
            return;
        }

        if (mo.isPlaying) {
            pauseMediaOverlay();
        } else {
            playMediaOverlay();
        }
    }

    /**
     * Steps to the previous par only while playback is running; moveToNextMediaOverlay is the
     * forward counterpart.
     */
    @Override
    public void moveToPreviousMediaOverlay() {
        if (assertOpen() || !mo.turnedOn || !mo.isPlaying) {
            return;
        }

        updateMediaOverlayCurrentOffset(false, false);
    }

    @Override
    public void moveToNextMediaOverlay() {
        if (assertOpen() || !mo.turnedOn || !mo.isPlaying) {
            return;
        }

        updateMediaOverlayCurrentOffset(true, false);
    }

    /**
     * Moves forward like moveToNextMediaOverlay but passes escape as true to findParToPlay.
     */
    @Override
    public void escapeMediaOverlay() {
        if (assertOpen() || !mo.turnedOn || !mo.isPlaying) {
            return;
        }

        updateMediaOverlayCurrentOffset(true, true);
    }

    @Override
    public float getMediaOverlayVolume() {
        if (assertOpen()) {
            return 0;
        }

        return db.getMediaOverlayVolume();
    }

    /**
     * The volume is stored in the DB and, when a player exists, applied to both channels at once.
     */
    @Override
    public void setMediaOverlayVolume(float volume) {
        if (assertOpen()) {
            return;
        }

        db.setMediaOverlayVolume(volume);
        if (mo.mediaPlayer != null) {
            mo.mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public boolean getMediaOverlayTouchToPlay() {
        if (assertOpen()) {
            return false;
        }

        return db.getMediaOverlayTouchToPlay();
    }

    @Override
    public void setMediaOverlayTouchToPlay(boolean touchToPlay) {
        if (assertOpen()) {
            return;
        }

        db.setMediaOverlayTouchToPlay(touchToPlay);
    }

    @Override
    public String[] getMediaOverlaySkippability() {
        if (assertOpen()) {
            return null;
        }

        return db.getMediaOverlaySkippability();
    }

    /**
     * Kept on the MediaOverlay object for current playback and in the DB so it applies on the next
     * open.
     */
    @Override
    public void setMediaOverlaySkippability(String[] skippability) {
        if (assertOpen()) {
            return;
        }

        mo.skippability = skippability;
        db.setMediaOverlaySkippability(skippability);
    }

    /**
     * Set from elsewhere in the package; while it is true, prev/next steps count from
     * targetContent.
     */
    void setThumbnailShowing(boolean isThumbnailShowing) {
        this.isThumbnailShowing = isThumbnailShowing;
    }

    boolean isThumbnailShowing() {
        return isThumbnailShowing;
    }

    ///////////////////////////////////////////////////////////
    // callback
    ///////////////////////////////////////////////////////////

    @Override
    public void onFinished(EpubContentView target) {
        // Runs when a content view finishes loading. A finished preview is moved to the front. A
        // finished loadingView becomes the visible one: its measured size goes into params, any
        // preview is dropped, the views swap roles, page counting restarts, thumbnails start once
        // and the location is saved. For the visible view, the one just swapped in included, media
        // overlays are set up again and page numbers recomputed.
        LogUtil.d(" :: EpubManager :: `onFinished`() :: ");
        if (!opened) {
            return;
        }

        // The first finished load removes the placeholder WebView added in open.
        if (preventDeadlockWebView != null) {
            epubView.removeView(preventDeadlockWebView);
            preventDeadlockWebView.destroy();
            preventDeadlockWebView = null;
        }

        if (target == previewView) {

            if (prevPreviewView != null) {
                epubView.removeView(prevPreviewView);
                prevPreviewView.destroy();
                prevPreviewView = null;
            }

            previewView.bringToFront(true);
            epubView.postInvalidate();
        } else if (target == loadingView) {
            // Later loads and page counting use the size the view actually measured.
            params.width = loadingView.getWidth();
            params.height = loadingView.getHeight();

            if (previewView != null) {
                epubView.removeView(previewView);
                previewView.destroy();
                previewView = null;
            }

            // Pre-paginated layout Content?
            if (target.getContent().getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
                // for clearing rest of images and video clips
                showingView.loadBlank();
            }

            loadingView.bringToFront(false);
            epubView.postInvalidate();

            // After the swap the just-finished view is showingView and the old visible view is
            // reused for the next load, which is why the check below also matches showingView.
            EpubContentView temp = showingView;
            showingView = loadingView;
            loadingView = temp;

            // Page counting restarts with the current params after each swap.
            pageLoader.load(params);

            if (!isGeneratingThumbnailStarted) {
                isGeneratingThumbnailStarted = true;
                if (settings.thumbnailMode == ThumbnailMode.ON)
                    thumbnailLoader.generatePrePaginatedThumbnails(params);
            }

            state.setLocation(showingView.getParams());

            db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);
        }

        // After a swap target equals showingView; it also does when a load went into showingView
        // in place.
        if (target == loadingView || target == showingView) {
            setupMediaOverlay();
            calculateCurrentPage();
        }
    }

    /**
     * Turns pages on horizontal flings and consumes every gesture while not opened. Travel under
     * 50 dp, or a speed within plus or minus MIN_FLING_VELOCITY, goes to the listener instead.
     * Positive velocityX shows the left page. Example: at density 2, dp50 is 100, so a 200 px
     * travel with velocityX -2000 calls changeToRightPage.
     */
    @Override
    public boolean onFling(EpubContentView target, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!opened) {
            return true;
        }


        int dp50 = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50f, context.getResources().getDisplayMetrics()));

        float x1 = e1.getX();
        float x2 = e2.getX();
        float y1 = e1.getY();
        float y2 = e2.getY();

        if (Math.abs(x1 - x2) < dp50) {
            return listener != null && listener.onFling(this, e1, e2, velocityX, velocityY);
        }

        if (velocityX > MIN_FLING_VELOCITY) {
            changeToLeftPage();
            return true;
        } else if (velocityX < -MIN_FLING_VELOCITY) {
            changeToRightPage();
            return true;
        }

        return listener != null && listener.onFling(this, e1, e2, velocityX, velocityY);
    }

    /**
     * Handles a tap on the view's thread. Link attributes are routed first: ordinary links
     * navigate, noterefs with an href are fetched and reduced to the target element for
     * onNoterefClick, and other elements with an href navigate. A tap that was not routed as a
     * link and has a position is put into a left, right or center zone. The listener may consume
     * it; otherwise the left and right zones turn the page.
     */
    @Override
    public void onClick(EpubContentView target, final Rect selectionRect, final int x, final int y,
                        final Itemref itemref, final String nodeName, final Map<String, String> attributes) {
        if (!opened) {
            return;
        }

        target.post(new Runnable() {
            @Override
            public void run() {

                if (attributes != null) {
                    if ("namo_bindings".equals(nodeName)) {
                        return;
                    }

                    String href = attributes.get("href");

                    boolean hasScheme = true;
                    try {
                        // A parse failure leaves hasScheme true, so such an href is used as given.
                        hasScheme = new URI(href).getScheme() != null;
                    } catch (Exception e) {
                        // treated as having a scheme
                    }

                    // relative links are resolved against the item and normalized to file:///
                    if (!NamoUtil.isEmpty(href) && !hasScheme) {
                        href = NamoUtil.resolve(itemref.getItem().getAbsoluteUrl(), NamoUtil.encode(href));
                        if (href.startsWith("file:") && !href.startsWith("file:///")) {
                            if (!href.startsWith("file://")) {
                                if (!href.startsWith("file:/"))
                                    href = href.replace("file:", "file:///");
                                else
                                    href = href.replace("file:/", "file:///");
                            } else {
                                href = href.replace("file://", "file:///");
                            }
                        }
                    }

                    if ("namo_href".equals(nodeName)) {
                        // A namo_href element that also has a noteref attribute goes to the
                        // listener as an in-book link instead of being navigated.
                        if (attributes.get("noteref") != null && listener != null) {
                            listener.onLinkClick(EpubManagerImpl.this, href, true);
                        } else {
                            changePage(href);
                        }
                        return;
                    } else if ("namo_noteref".equals(nodeName)) {
                        // A non-empty noteref attribute ends handling here; the fetch below runs
                        // only when it is empty.
                        String noteref = attributes.get("noteref");
                        if (!NamoUtil.isEmpty(noteref)) {
                            return;
                        }

                        if (!NamoUtil.isEmpty(href)) {
                            final String absUrl = href;

                            // Loads the target document off the UI thread, finds the element whose
                            // id equals the URL fragment and serializes it as indented UTF-8 XML.
                            // onPostExecute passes that markup to onNoterefClick. Any failure, a
                            // URL without '#' or an unknown id yields null, and then no callback
                            // is made.
                            new EpubTask<Void, Void, String>() {

                                @Override
                                protected String doInBackground(Void... params) {

                                    InputStream is = null;
                                    try {
                                        URL url = new URL(absUrl);
                                        is = url.openStream();
                                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                        try {
                                            // External general and parameter entities are switched
                                            // off on parsers that support these features; other
                                            // parsers keep their defaults.
                                            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                        } catch (ParserConfigurationException ignored) {
                                            // feature not supported by this parser
                                        }
                                        DocumentBuilder builder = dbf.newDocumentBuilder();
                                        Document doc = builder.parse(is);
                                        is.close();

                                        // lastIndexOf returns -1 when there is no '#', so index
                                        // becomes 0 and the extraction is skipped.
                                        int index = absUrl.lastIndexOf("#") + 1;
                                        if (index > 0) {
                                            String fragment = absUrl.substring(absUrl.lastIndexOf("#") + 1);
                                            Element e = doc.getElementById(fragment);
                                            if (e != null) {
                                                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                                                transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
                                                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                                                StreamResult result = new StreamResult(new StringWriter());
                                                DOMSource source = new DOMSource(e);
                                                transformer.transform(source, result);
                                                return result.getWriter().toString();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // ignored
                                    } finally {
                                        try {
                                            is.close();
                                        } catch (Exception e) {
                                            // ignored
                                        }
                                    }


                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    if (EpubManagerImpl.this.listener != null && !NamoUtil.isEmpty(result)) {
                                        EpubManagerImpl.this.listener.onNoterefClick(EpubManagerImpl.this, result, absUrl, selectionRect);
                                    }
                                }
                            }.run(false);

                            return;
                        }
                    }

                    if (!NamoUtil.isEmpty(href)) {
                        changePage(href);
                        return;
                    }

                }

                // Negative coordinates mark a tap without a position, which skips zone handling.
                if (x >= 0 && y >= 0) {
                    int width = showingView.getWidth();
                    int height = showingView.getHeight();
                    AreaType areaType = AreaType.NONE;

                    // Zones are a percentage of the width measured from each edge, valid from 0 to
                    // 50. Outside that range the area stays NONE and no page turns. Example: width
                    // 1000 with touchMoveAreaPer 20 gives LEFT below x 200, RIGHT above 800 and
                    // CENTER in between.
                    if (settings.touchMoveAreaPer < 0 || settings.touchMoveAreaPer > 50) {
                        // invalid touchMoveAreaPer
                    } else {
                        if (x < width * 0.01 * settings.touchMoveAreaPer) {
                            areaType = AreaType.LEFT;
                        } else if (x > width - width * 0.01 * settings.touchMoveAreaPer) {
                            areaType = AreaType.RIGHT;
                        } else {
                            areaType = AreaType.CENTER;
                        }
                    }

                    // A listener returning true consumes the tap, and no page turns.
                    if (listener != null && listener.onClick(EpubManagerImpl.this, x, y, width, height, areaType)) {
                        return;
                    }

                    switch (areaType) {
                        case LEFT:
                            changeToLeftPage();
                            break;
                        case RIGHT:
                            changeToRightPage();
                            break;
                        default:
                            break;
                    }

                    return;
                }

            }
        });
    }

    /**
     * Returns false for every double tap.
     */
    @Override
    public boolean onDblClick(EpubContentView target, int x, final int y, final Itemref itemref, final String nodeName, final Map<String, String> attributes) {
        if (!opened) {
            return false;
        }

        if (listener != null && "img".equalsIgnoreCase(nodeName)) {
            String src = attributes.get("src");
            if (!NamoUtil.isEmpty(src) && !src.contains("://")) {
                src = provider.toContentUrl(NamoUtil.encode(NamoUtil.resolve(itemref.getItem().getHref(), src)));
            }
        }

        return false;
    }

    /**
     * Forwarded to the listener on the view's thread and dropped while not opened;
     * onSelectionCleared works the same way.
     */
    @Override
    public void onAnnotationSelected(EpubContentView target, final EpubAnnotation annotation,
                                     final Rect startRect, final Rect rect, final ViewDirection direction) {
        LogUtil.d(":: EpubManager :: onAnnotationSelected() :: annotation.getKey() : " + annotation.getKey());
        if (!opened) {
            return;
        }

        target.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAnnotationSelected(EpubManagerImpl.this, annotation, startRect, rect, direction);
                }
            }
        });
    }

    @Override
    public void onSelectionCleared(EpubContentView target) {
        LogUtil.d(":: EpubManager :: onSelectionCleared() :: ");
        if (!opened) {
            return;
        }

        target.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSelectionCleared(EpubManagerImpl.this);
                }
            }
        });
    }

    /**
     * Touch-to-play. When enabled in the DB, it picks the side by comparing the itemref with the
     * visible left one, jumps to the tapped fragment, and starts playback if it was stopped.
     * Returns false when the setting is off or the manager is not opened.
     */
    @Override
    public boolean onMediaOverlayClick(EpubContentView target, Itemref itemref, String fragment) {
        if (!opened || !db.getMediaOverlayTouchToPlay()) {
            return false;
        }

        if (showingView.getContent().left == itemref) {
            mo.isOnLeft = true;
        } else {
            mo.isOnLeft = false;
        }

        updateMediaOverlayCurrentOffset(itemref, fragment);

        if (!mo.isPlaying) {
            playMediaOverlay();
            if (mediaOverlayListener != null) {
                mediaOverlayListener.onMediaOverlayStart(this);
            }
        }

        return true;
    }

    /**
     * The view reports 'play', 'pause' or 'ended'. Pause stops the player; 'ended' advances to the
     * next par and plays again.
     */
    @Override
    public void onMediaOverlayStateChanged(EpubContentView target, Itemref itemref, JSONObject result) {


        if (!opened) {
            return;
        }

        if ("play".equals(result.optString("state"))) {
            // nothing to do while playing
        } else if ("pause".equals(result.optString("state"))) {

            pauseMediaOverlay();

        } else if ("ended".equals(result.optString("state"))) {

            updateMediaOverlayCurrentOffset(true, false);
            playMediaOverlay();
        }

    }

    /**
     * Lets content script request navigation by name. 'changePage' reads the page field, which
     * optInt turns into 0 when it is absent; unknown names are ignored.
     */
    @Override
    public void onApiCalled(EpubContentView target, Itemref itemref, JSONObject result) {
        if (opened && !result.isNull("functionName")) {
            String functionName = result.optString("functionName", "");
            if ("changePage".equals(functionName)) {
                changePage(result.optInt("page"));
            } else if ("changeToPrevPage".equals(functionName)) {
                changeToPrevPage();
            } else if ("changeToNextPage".equals(functionName)) {
                changeToNextPage();
            }
        }
    }

    /**
     * Only scale changes of the visible view reach the listener.
     */
    @Override
    public void onScaleChanged(EpubContentView target, float newScale, float oldScale) {
        if (opened && target == showingView) {
            if (listener != null) {
                listener.onScaleChanged(this, newScale, oldScale);
            }
        }
    }

    @Override
    public void onSearchStart() {
        if (!opened) {
            return;
        }

        if (listener != null) {
            listener.onSearchStart(this);
        }
    }

    @Override
    public void onSearchProgress(int progress, int total, List<SearchResult> results) {
        if (!opened) {
            return;
        }

        if (listener != null) {
            listener.onSearchProgress(this, progress, total, results);
        }
    }

    @Override
    public void onSearchStopped(int progress, int total, List<SearchResult> results) {
        if (!opened) {
            return;
        }

        if (listener != null) {
            listener.onSearchStopped(this, progress, total, results);
        }
    }

    @Override
    public void onSearchEnd() {
        if (!opened) {
            return;
        }

        if (listener != null) {
            listener.onSearchEnd(this);
        }
    }

    /**
     * For a two-page reflowable target, contents are rebuilt and the stored position reloaded as
     * soon as counting starts. isNeedSetContent makes onPageCalculationEnd repeat this once
     * counting ends.
     */
    @Override
    public void onPageCalculationStart() {
        LogUtil.d(" :: EpubManager :: onPageCalculationStart() :: ");
        if (!opened) {
            return;
        }

        if (targetContent != null && targetContent.isReflowableLayout()
                && targetContent.getItemref().isTwoPageMode(params.pageProgressionDirection)) {
            isNeedSetContent = true;
            setContents();
            changePage();
        }

        if (listener != null) {
            listener.onPageCalculationStart(this);
        }
    }

    @Override
    public void onPageCalculationProgress(int progress, int total) {
        if (!opened) {
            return;
        }

        if (listener != null) {
            listener.onPageCalculationProgress(this, progress, total);
        }
    }

    @Override
    public void onPageCalculationEnd(boolean isSavedData, boolean isChangedTotalPage) {
        LogUtil.d(" :: EpubManager :: onPageCalculationEnd() :: isChangedTotalPage : " + isChangedTotalPage);
        if (!opened) {
            return;
        }

        // Rebuilt again when the total page count changed or the start callback asked for it. The
        // flag is cleared so the next counting cycle starts fresh.
        if ((isChangedTotalPage || isNeedSetContent) && targetContent != null && targetContent.isReflowableLayout()
                && targetContent.getItemref().isTwoPageMode(params.pageProgressionDirection)) {
            isNeedSetContent = false;
            setContents();
            changePage();
        }

        // Page numbers can be reported now that counting has finished.
        calculateCurrentPage();

        if (listener != null) {
            listener.onPageCalculationEnd(this, getTotalPage(), isSavedData);
        }
    }

    @Override
    public void onGeneratingThumbnailStart(int[] thumbnailFlags, int completeIndex) {
        if (!opened) {
            return;
        }

        if (thumbnailListener != null) {
            thumbnailListener.onGeneratingThumbnailStart(this, completeIndex);
        }
    }

    @Override
    public void onGeneratingThumbnailProgress(int[] thumbnailFlags, int generatedItemref) {
        if (!opened) {
            return;
        }

        // Copies the new flag onto the itemref so getThumbnailPath can report the generated file.
        itemrefs.get(generatedItemref).setThumbnailFlag(thumbnailFlags[generatedItemref]);

        if (thumbnailListener != null) {
            thumbnailListener.onGeneratingThumbnailProgress(this, generatedItemref);
        }
    }

    @Override
    public void onGeneratingThumbnailEnd(int[] thumbnailFlags, int completeIndex) {
        if (!opened) {
            return;
        }

        if (thumbnailListener != null) {
            thumbnailListener.onGeneratingThumbnailEnd(this, completeIndex);
        }
    }

    @Override
    public void pauseMedia() {
        if (assertOpen()) {
            return;
        }

        if (loadingView != null) {
            loadingView.pauseMedia(false);
        }
        if (showingView != null) {
            showingView.pauseMedia(false);
        }
    }

    @Override
    public void pauseVideoMedia() {
        if (assertOpen()) {
            return;
        }

        if (showingView != null) {
            showingView.pauseMedia(true);
        }
        if (loadingView != null) {
            loadingView.pauseMedia(true);
        }
    }

    @Override
    public void pauseWebView() {
        if (showingView != null)
            showingView.pauseWebView();
        if (loadingView != null)
            loadingView.pauseWebView();
    }

    ///////////////////////////////////////////////////////////
    // package
    ///////////////////////////////////////////////////////////

    Context getContext() {
        return context;
    }

    EpubSettings getSettings() {
        return settings;
    }

    EpubDBImpl getDB() {
        return db;
    }

    PackageDocument getPackageDocument() {
        return packageDocument;
    }

    EpubContentView getShowingView() {
        return showingView;
    }

    FrameLayout getEpubView() {
        return epubView;
    }

    FrameLayout getVideoFrame() {
        return videoFrame;
    }

    Params getParams() {
        return params;
    }

    ////////////////////////////////////////////////////////////
    // private
    ////////////////////////////////////////////////////////////

    private void onException(EpubException e) {
        if (listener != null) {
            listener.onException(this, e);
        }
    }

    private void onMessage(int msg) {
        if (listener != null) {
            listener.onMessage(this, msg);
        }
    }

    /**
     * Returns true when the manager is not open, reporting an exception to the listener, so
     * callers write 'if (assertOpen()) return'.
     */
    private boolean assertOpen() {
        if (!opened) {
            onException(new EpubException("epub is not opened."));
        }

        return !opened;
    }

    /**
     * Rejects settings that leave a direction or spread undecided, then fills missing objects and
     * clamps limits. Search context lengths become at least 1, thumbnail sizes are clamped to
     * 0..2048 wide and 0..1536 high, underline thickness is capped at 10 and maxScale raised to at
     * least 1. The first failing check throws, so the filling after it does not run.
     */
    private void checkEpubSettings(EpubSettings settings) throws EpubException.EpubSettingException {
        // wrong EpubSettings
        if (settings.defaultPageProgressionDirection == PageProgressionDirection.DEFAULT) {
            throw new EpubException.EpubSettingException("PageProgressionDirection.DEFAULT is not allowed");
        }
        if (settings.defaultReflowableRenditionSpread == RenditionSpread.AUTO) {
            throw new EpubException.EpubSettingException("RenditionSpread.AUTO is not allowed");
        }
        if (settings.defaultPrePaginatedRenditionSpread == RenditionSpread.AUTO) {
            throw new EpubException.EpubSettingException("RenditionSpread.AUTO is not allowed");
        }

        // set defaults
        if (settings.padding == null) {
            settings.padding = new DefaultPadding();
        }
        if (settings.initialStyle == null) {
            settings.initialStyle = new Style();
        }
        if (settings.initialTheme == null) {
            settings.initialTheme = new DefaultTheme();
        }
        if (settings.searchResultPrevTextLength <= 0) {
            settings.searchResultPrevTextLength = 1;
        }
        if (settings.searchResultNextTextLength <= 0) {
            settings.searchResultNextTextLength = 1;
        }
        if (settings.thumbnailMaxWidth <= 0) {
            settings.thumbnailMaxWidth = 0;
        }
        if (settings.thumbnailMaxHeight <= 0) {
            settings.thumbnailMaxHeight = 0;
        }

        if (settings.thumbnailMaxWidth > 2048) {
            settings.thumbnailMaxWidth = 2048;
        }
        if (settings.thumbnailMaxHeight > 1536) {
            settings.thumbnailMaxHeight = 1536;
        }
        if (settings.annotationUnderlineThickness > 10) {
            settings.annotationUnderlineThickness = 10;
        }
        if (settings.maxScale < 1) {
            settings.maxScale = 1;
        }
    }

    /**
     * Builds contents, the list of screens, from the spine. A reflowable item, or one not shown as
     * a spread, fills a screen alone, while pre-paginated items in spread mode are paired side by
     * side. Non-linear itemrefs get their spread flags but are not placed. Each placed itemref
     * learns its screen index through addContent.
     */
    private void setContents() {
        LogUtil.d("SET-CONTENTS", ":: EpubManager :: setContents() :: ");

        Content content = null;
        contents = new ArrayList<Content>();

        // for coverPage: the first linear pre-paginated item without page-spread is placed alone
        for (int i = 0, total = itemrefs.size(); i < total; i++) {
            Itemref itemref = itemrefs.get(i);
            if (!itemref.isLinear()) {
                continue;
            }

            // Only the first linear itemref is examined; the loop breaks after it. Giving it the
            // trailing slot, RIGHT in LTR and LEFT otherwise, leaves the other slot of the first
            // screen empty, so later pages fall into pairs.
            if (itemref.isPrePaginatedLayout() && itemref.getPageSpread() == PageSpread.AUTO && !settings.isIgnoreCoverPage) {
                itemref.setPageSpread(params.isLtoR() ? PageSpread.RIGHT : PageSpread.LEFT);
            }
            break;
        }

        for (int i = 0, total = itemrefs.size(); i < total; i++) {
            Itemref itemref = itemrefs.get(i);
            itemref.getItem();

            // Spread mode depends on the device orientation and the default spread for the item's
            // layout. ONCE and TWICE then override it for pre-paginated items.
            itemref.setSyntheticSpreaded(params.orientation, itemref.isPrePaginatedLayout() ?
                    settings.defaultPrePaginatedRenditionSpread : settings.defaultReflowableRenditionSpread);
            if (itemref.isPrePaginatedLayout() && !itemref.isSyntheticSpreaded()) {
                itemref.setNotSpreaded(true);
            }

            if (itemref.isPrePaginatedLayout()) {
                if (settings.viewOption == EpubSettings.ViewOption.ONCE) {
                    itemref.setSyntheticSpreaded(false);
                    itemref.setNotSpreaded(true);
                } else if (settings.viewOption == EpubSettings.ViewOption.TWICE) {
                    itemref.setSyntheticSpreaded(true);
                    itemref.setNotSpreaded(false);
                }
            }


            // Non-linear items stop here, after their spread flags were set.
            if (!itemref.isLinear()) {
                continue;
            }

            // A screen under construction carries over between iterations until it is added; its
            // index is the position it will take.
            if (content == null) {
                content = new Content();
                content.index = contents.size();
            }

            boolean addContent = false;
            boolean addPrevContent = false;
            boolean addLeft = false;
            boolean addRight = false;

            if (!itemref.isSyntheticSpreaded()) {
                // spread itemref without synthetic way
                addContent = true;
                addPrevContent = true;
                // && binds tighter than ||, so the item goes left when its spread is LEFT, or when
                // it is not RIGHT and the book is RTL; otherwise it goes right. Such an item
                // closes the open screen before it and gets a screen of its own.
                addLeft = itemref.getPageSpread() == PageSpread.LEFT || itemref.getPageSpread() != PageSpread.RIGHT && params.isRtoL();
                addRight = !addLeft;
            }

            // A spread reflowable item also fills a whole screen. In two-page LTR mode only its
            // right slot is set; otherwise both slots hold the same itemref.
            if (!addContent && itemref.isReflowableLayout()) {
                //  reflowable
                addContent = true;
                addPrevContent = true;
                addLeft = true;
                addRight = true;

                if (itemref.isTwoPageMode(params.pageProgressionDirection)) {
                    if (params.isRtoL()) {
                        addRight = true;
                        addLeft = true;
                    } else {
                        addLeft = false;
                        addRight = true;
                    }
                } else {
                    addLeft = true;
                    addRight = true;
                }
            }


            // Pre-paginated spread items: an explicit LEFT or RIGHT spread picks the slot, and
            // AUTO takes the first empty slot in reading order. TWICE ignores the spread and
            // always fills the next empty slot.
            if (!addContent && itemref.isPrePaginatedLayout()) {
                // pre-paginated
                PageSpread pageSpread = itemref.getPageSpread();
                switch (pageSpread) {
                    case LEFT:
                        addLeft = true;
                        break;
                    case RIGHT:
                        addRight = true;
                        break;
                    default:
                        if (!params.isRtoL()) {
                            addLeft = content.left == null;
                            addRight = !addLeft;
                        } else {
                            addRight = content.right == null;
                            addLeft = !addRight;
                        }
                }

                if (settings.viewOption == EpubSettings.ViewOption.TWICE) {
                    if (!params.isRtoL()) {
                        addLeft = content.left == null;
                        addRight = !addLeft;
                    } else {
                        addRight = content.right == null;
                        addLeft = !addRight;
                    }
                }

                // when left or right page has already been added
                if (addLeft && content.left != null || addRight && content.right != null) {
                    // The wanted slot is already taken, so the open screen is closed first.
                    addPrevContent = true;
                }

                // Otherwise a new screen starts when the item would sit before the one already
                // placed: a left page after a right one in LTR, or a right page after a left one
                // in RTL. Example, LTR spread mode, three AUTO pages with the cover rule: page 0
                // becomes RIGHT and fills the right slot. Page 1 wants the left slot beside it,
                // which closes [empty, 0]. Page 1 then goes left and page 2 right, giving [1, 2].
                if (!addPrevContent) {
                    // when there is already item
                    Itemref linkedItemref = addLeft ? content.right : content.left;
                    if (linkedItemref == null) {
                        addPrevContent = false;
                    } else {
                        if (params.isLtoR()) {
                            // keep continuity.
                            addPrevContent = addLeft;
                        } else {
                            addPrevContent = addRight;
                        }
                    }
                }
            }

            // add to contents
            if (addPrevContent && !content.isEmpty()) {
                // Only a non-empty open screen is closed; an empty one is kept for this item.
                addContent(content);
                content = new Content();
                content.index = contents.size();
            }

            // Slots are filled only when empty, so an occupied slot is never overwritten.
            if (content.left == null) {
                content.left = addLeft ? itemref : null;
            }

            if (content.right == null) {
                content.right = addRight ? itemref : null;
            }

            // A stand-alone item or a full pair closes the screen. A half-filled spread stays open
            // for the next item and is flushed after the loop.
            if (addContent || content.left != null && content.right != null) {
                addContent(content);
                content = null;
            }
        }

        if (content != null) {
            addContent(content);
        }
    }

    /**
     * Records the screen index on each itemref in the screen; changePage uses it to find an
     * itemref's screen.
     */
    private void addContent(Content content) {
        if (content.left != null) {
            content.left.setContentIndex(content.index);
        }

        if (content.right != null) {
            content.right.setContentIndex(content.index);
        }

        contents.add(content);
    }

    /**
     * Neighbouring screens by index, or null at either end, which the callers report as FIRST_PAGE
     * or LAST_PAGE.
     */
    private Content getPrevContent(int index) {
        if (index < 1)
            return null;
        else {
            return contents.get(index - 1);
        }
    }

    private Content getNextContent(int index) {
        if (index >= contents.size() - 1)
            return null;
        else {
            return contents.get(index + 1);
        }
    }

    /**
     * A null itemref maps to index 0.
     */
    private Itemref getClosestLinearItemref(Itemref itemref) {
        return getClosestLinearItemref(itemref == null ? 0 : itemref.getIndex());
    }

    /**
     * Clamps the index into the spine, searches backwards for a linear itemref, then forwards.
     * Example: itemrefs [linear, non-linear, non-linear] with index 5 clamp to 2 and resolve to
     * itemref 0. Returns null only when the spine is empty or has no linear itemref.
     */
    private Itemref getClosestLinearItemref(int itemrefIndex) {

        if (itemrefs.size() == 0) {
            return null;
        }

        if (itemrefIndex < 0) {
            itemrefIndex = 0;
        } else if (itemrefIndex >= itemrefs.size()) {
            itemrefIndex = itemrefs.size() - 1;
        }

        for (int i = itemrefIndex; i >= 0; i--) {
            Itemref itemref = itemrefs.get(i);
            if (itemref.isLinear()) {
                return itemref;
            }
        }

        for (int i = itemrefIndex + 1; i < itemrefs.size(); i++) {
            Itemref itemref = itemrefs.get(i);
            if (itemref.isLinear()) {
                return itemref;
            }
        }

        return null;
    }

    /**
     * Finds the first itemref whose CFI shares the indirection with cfi. If the first indirection
     * step carries an id assertion naming a different itemref, the itemref with that id is used
     * instead; an assertion that matches none keeps the first match. Returns null when no itemref
     * matches.
     */
    private Itemref getItemref(EpubCFI cfi) {
        if (cfi == null) {
            return null;
        }

        for (Itemref itemref : itemrefs) {
            if (cfi.isSameIndirection(itemref.getCfi())) {
                List<Step> stepList = cfi.getPath().getStepList();
                for (Step step : stepList) {
                    if (!step.isIndirection()) {
                        continue;
                    }

                    if (step.getAssertion() != null && !step.getAssertion().equals(itemref.getId())) {
                        for (Itemref assertedItemref : itemrefs) {
                            if (step.getAssertion().equals(assertedItemref.getId())) {
                                itemref = assertedItemref;
                                break;
                            }
                        }
                    }

                    break;
                }

                return itemref;
            }
        }

        return null;
    }

    /**
     * Applies to reflowable content only; a view still loading or pre-paginated content has no
     * inner pages. With two pages shown after counting finished, page must exceed 1. Example: if
     * multiplyPercentage yields 2 with two pages shown, page is 1 and the answer is false; with
     * one page shown it would be true.
     */
    private boolean isContentViewHasPrevPage(EpubContentView view) {

        if (!view.isFinished() || view.getContent().getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
            return false;
        }
        if (pageLoader.isCalculationFinished()) {
            LogUtil.d(":: EpubManager :: isContentViewHasPrevPage() :: view.getPageCount() : " + view.getPageCount());
            LogUtil.d(":: EpubManager :: isContentViewHasPrevPage() :: view.getPageCountShowing() : " + view.getPageCountShowing());

            int page = PageLoader.multiplyPercentage(view.getParams().percentage, view.getPageCount()) - 1;
            LogUtil.d(":: EpubManager :: isContentViewHasPrevPage() :: page : " + page);

            if (view.getPageCountShowing() > 1) {
                return page > 1;
            } else {
                return page >= 1;
            }

        } else {

            int page = PageLoader.multiplyPercentage(view.getParams().percentage, view.getPageCount()) - 1;
            return page >= 1;
        }
    }

    /**
     * A next page exists when the value multiplyPercentage gives plus the number of pages shown
     * stays within the page count. Example: 3 plus 2 shown is 5, which fits in 10 pages, so true;
     * 9 plus 2 is 11, so false.
     */
    private boolean isContentViewHasNextPage(EpubContentView view) {

        if (!view.isFinished() || view.getContent().getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
            return false;
        }

        int page = PageLoader.multiplyPercentage(view.getParams().percentage, view.getPageCount()) + view.getPageCountShowing();

        return page <= view.getPageCount();
    }

    /**
     * With thumbnails enabled and a loading mode other than SHOW_CURRENT, a pre-paginated load
     * into the hidden view brings that view to the front at once instead of waiting for
     * onFinished.
     */
    private void load(EpubContentView view, Content content, Params p, boolean loadImmediately) {
        LogUtil.d(" :: EpubManager :: load() :: ");
        if (settings.loadingMode != LoadingMode.SHOW_CURRENT
                && settings.thumbnailMode != ThumbnailMode.OFF
                && view == loadingView
                && content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
            loadingView.bringToFront(true);
            epubView.postInvalidate();
        }

        view.load(content, p, loadImmediately);
    }

    /**
     * Turns the visible position into global page numbers and reports them through onPageChanged.
     * Until counting finishes it reports -1 for all three numbers. Pre-paginated content uses
     * percentage 1. The view's left and right page values are turned into global numbers only when
     * positive.
     */
    private void calculateCurrentPage() {

        LogUtil.d(" :: EpubManager :: calculateCurrentPage() :: ");
        Content content = showingView.getContent();
        if (content == null) {
            return;
        }

        if (!pageLoader.isCalculationFinished()) {
            if (listener != null) {
                listener.onPageChanged(this, -1, -1, -1, content.getRenditionLayout());
            }
            return;
        }

        page = pageLoader.getPage(content.getItemref().getIndex(), content.isPrePageinatedLayout() ? 1 : showingView.getParams().percentage);

        // 좌우 페이지가 함께 보여줄수 있는 지문의 좌우 페이지 번호 업데이트

        leftPage = showingView.getLeftPage();
        if (leftPage > 0) {
            leftPage = pageLoader.getPage(showingView.getLeftItemref().getIndex(), leftPage);
        }

        rightPage = showingView.getRightPage();
        if (rightPage > 0) {
            rightPage = pageLoader.getPage(showingView.getRightItemref().getIndex(), rightPage);
        }
        LogUtil.d(" :: EpubManager :: calculateCurrentPage() :: page : " + page + ", leftPage : " + leftPage + ", rightPage : " + rightPage);

        if (listener != null) {
            listener.onPageChanged(this, page, leftPage, rightPage, content.getRenditionLayout());
        }

        // The spine change begun by a prev/next step ends with the first complete report.
        isSpineLoading = false;
    }

    /**
     * Marks playback as running, bumps the checksum so older clip-end messages are ignored, and
     * saves that state. Without a current fragment, it looks for the next spine item after the
     * visible one that has an overlay and navigates there, pausing if none remains. Otherwise it
     * starts the player on an audio par, schedules the clip-end check and highlights the fragment
     * on the active side.
     */
    private void playMediaOverlay() {
        if (!opened || !mo.turnedOn)
            return;
        mo.isPlaying = true;
        mo.playerChecksum++;
        state.mediaOverlayPlaying = true;

        db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);

        if (mo.currentFragment == null) {
            // move to the next itemref that has a media overlay
            int index = showingView.getContent().getItemref().getIndex();
            Itemref targetItemref = null;

            while (true) {
                if (!(index + 1 < itemrefs.size())) {
                    pauseMediaOverlay();
                    return;
                }
                targetItemref = itemrefs.get(index + 1);
                if (targetItemref == null) {
                    return;
                }

                if (targetItemref.getItem().getMediaOverlay() == null) {
                    index += 1;
                    continue;
                } else {
                    break;
                }
            }

            changePage(targetItemref.getItem().getAbsoluteUrl());
        } else {

            if (mo.currentPar != null && mo.currentPar.getElementsByTagName("audio").getLength() > 0) {

                mo.mediaPlayer.start();
                if (MO_USE_SUBTITLE) {
                    Message msg = new Message();
                    msg.what = MediaOverlayHandler.START_DELAY;
                    msg.obj = mo.playerChecksum;

                    // Clip times are treated as player milliseconds. The first check fires after
                    // the clip length, then MediaOverlayHandler polls every 10 ms until the
                    // position reaches clipEnd. Example: clipBegin 2000 and clipEnd 5000 give a
                    // first check after 3000 ms.
                    moHandler.sendMessageDelayed(msg, mo.clipEnd - mo.clipBegin);
                }
            }
            showingView.playMediaOverlay(mo.isOnLeft ? mo.leftItemref : mo.rightItemref, mo.currentFragment);
            setMediaOverlayState();

            if (mediaOverlayListener != null) {
                mediaOverlayListener.onMediaOverlayStart(this);
            }
        }
    }

    /**
     * Stops playback and bumps the checksum so pending clip-end messages are ignored. It then
     * saves the stopped state and tells the view and the listener.
     */
    private void pauseMediaOverlay() {

        if (!opened || !mo.turnedOn)
            return;

        mo.isPlaying = false;
        mo.playerChecksum++;
        state.mediaOverlayPlaying = false;

        db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);

        if (mo.currentPar != null && mo.mediaPlayer.isPlaying()) {
            mo.mediaPlayer.pause();
        }
        showingView.pauseMediaOverlay();
        if (mediaOverlayListener != null) {
            mediaOverlayListener.onMediaOverlayStop(this);
        }
    }

    /**
     * Reloads media overlays for the screen now visible. Playback pauses and the checksum is
     * bumped. The left and right SMIL items are found through each side's media-overlay key in
     * manifestItems. Without overlays playback stops; otherwise the SMIL files load in the
     * background and the offset is computed when that finishes.
     */
    private void setupMediaOverlay() {

        LogUtil.d("mediaOverlay", "setupMediaOverlay");

        if (!opened || !mo.turnedOn)
            return;

        // mediaPlayer가 null일 경우가 있음.
        if (mo.mediaPlayer != null && mo.mediaPlayer.isPlaying()) {
            mo.mediaPlayer.pause();
        }
        mo.playerChecksum++;
        // targetPar is set when an offset step navigated to another item, so playback resumes at
        // that par after the swap.
        mo.currentPar = mo.targetPar;

        showingView.pauseMediaOverlay();
        mo.cleanUp();

        if (showingView.getContent().left != null && !NamoUtil.isEmpty(showingView.getContent().left.getItem().getMediaOverlay())) {
            mo.leftViewHasMO = true;
            mo.leftItemref = showingView.getContent().left;
            mo.leftSmilItem = manifestItems.get(mo.leftItemref.getItem().getMediaOverlay());
        }

        if (showingView.getContent().right != null && !NamoUtil.isEmpty(showingView.getContent().right.getItem().getMediaOverlay())) {
            mo.rightViewHasMO = true;
            mo.rightItemref = showingView.getContent().right;
            mo.rightSmilItem = manifestItems.get(mo.rightItemref.getItem().getMediaOverlay());
        }

        if (!mo.leftViewHasMO && !mo.rightViewHasMO) {
            mo.currentFragment = null;
            pauseMediaOverlay();
            mo.cleanUp();
        } else {

            if (mediaOverlayListener != null) {
                mediaOverlayListener.onMediaOverlayLoadingStart(this);
            }

            final String leftAbsUrl = mo.leftSmilItem == null ? null : mo.leftSmilItem.getAbsoluteUrl();
            final String rightAbsUrl = mo.rightSmilItem == null ? null : mo.rightSmilItem.getAbsoluteUrl();

            new EpubTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // SMIL loading errors are swallowed. setupMediaOverlayCurrentOffset still runs
                    // and returns early when no par can be found.
                    try {
                        if (leftAbsUrl != null)
                            mo.setupSmil(leftAbsUrl, true);
                        if (rightAbsUrl != null)
                            mo.setupSmil(rightAbsUrl, false);
                    } catch (Exception e) {
                        // ignored
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    setupMediaOverlayCurrentOffset();
                }
            }.run(false);
        }
    }

    /**
     * Picks the par to play and reads its audio clip. Without a current par, findParToPlay chooses
     * one using the last navigation direction. needReload is set when the audio URL differs from
     * the loaded one, and needSrtReload when the audio reloads or the subtitle SMIL changes. A
     * missing clipBegin (-1) means 0.
     */
    private void setupMediaOverlayCurrentOffset() {

        LogUtil.d("mediaOverlay", "setupMediaOverlayCurrentOffset");

        if (!opened || !mo.turnedOn)
            return;

        mo.playerChecksum++;

        if (mo.currentPar == null) {

            mo.currentPar = mo.findParToPlay(null, mo.toNextPage, false, true);
        }

        if (mo.currentPar == null)
            return;

        NodeList audioList = mo.currentPar.getElementsByTagName("audio");
        if (audioList.getLength() > 0) {
            Element audio = (Element) audioList.item(0);
            // The audio src is resolved against the active side's SMIL href and turned into a
            // content URL.
            String audioAbsUrl = provider.toContentUrl(NamoUtil.encode(NamoUtil.resolve(mo.isOnLeft ? mo.leftSmilItem.getHref() : mo.rightSmilItem.getHref(), NamoUtil.trim(audio, "src"))));
            if (!audioAbsUrl.equals(mo.currentAudioSrc) || mo.currentAudioSrc == null) {
                mo.currentAudioSrc = audioAbsUrl;
                mo.needReload = true;
            } else {
                mo.needReload = false;
            }
            if (mo.needReload || mo.srtSmilItem != (mo.isOnLeft ? mo.leftSmilItem : mo.rightSmilItem)) {
                mo.needSrtReload = true;
            } else {
                mo.needSrtReload = false;
            }

            mo.clipBegin = NamoUtil.parseClockValue(NamoUtil.trim(audio, "clipBegin"));
            if (mo.clipBegin == -1)
                mo.clipBegin = 0;
            mo.clipEnd = NamoUtil.parseClockValue(NamoUtil.trim(audio, "clipEnd"));
        }

        setupMediaPlayer();
    }

    /**
     * Reuses the player when neither audio nor subtitles must reload, seeking back to clipBegin.
     * Otherwise it builds a new MediaPlayer for currentAudioSrc and prepares it asynchronously;
     * the prepared, seek-complete and timed-text callbacks continue from there. A data source that
     * cannot be set leaves the new player unprepared, and playback does not start.
     */
    @SuppressLint("NewApi")
    private void setupMediaPlayer() {
        LogUtil.d("mediaOverlay", "setupMediaPlayer");
        if (!opened || !mo.turnedOn)
            return;

        if (!mo.needReload && !mo.needSrtReload && mo.mediaPlayer != null) {

            if (mo.mediaPlayer.isPlaying()) {
                mo.mediaPlayer.pause();
            }
            if (MO_USE_SUBTITLE && mo.needSrtReload) {
                mo.prepareSrt();
            }
            mo.seekToClipBegin();

            if (mediaOverlayListener != null) {
                mediaOverlayListener.onMediaOverlayReady(this);
            }

        } else {
            mo.cleanUpMediaPlayer();

            mo.mediaPlayer = new MediaPlayer();

            mo.mediaPlayer.reset();
            mo.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                mo.mediaPlayer.setDataSource(context, Uri.parse(mo.currentAudioSrc));
            } catch (Exception e) {
                // an audio file that cannot be read leaves the player unprepared
                LogUtil.e(e);
                return;
            }

            mo.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (MO_USE_SUBTITLE) {
                        mo.prepareSrt();
                    }

                    mo.seekToClipBegin();

                    if (mediaOverlayListener != null) {
                        mediaOverlayListener.onMediaOverlayReady(EpubManagerImpl.this);
                    }
                }
            });
            // Playback resumes after each seek when it was running or the saved state says it was.
            mo.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mo.isSeeking = false;
                    if (mo.isPlaying || state.mediaOverlayPlaying) {
                        playMediaOverlay();
                    }
                }
            });
            mo.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                }
            });
            if (MO_USE_SUBTITLE) {
                mo.mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {

                    // the subtitle text carries the clip end time of the current fragment
                    public void onTimedText(MediaPlayer mp, TimedText text) {
                        if (!mo.isSeeking) {
                            if (text != null && !TextUtils.isEmpty(text.getText())) {
                                // Whitespace is stripped before parsing. Only an exact match with
                                // clipEnd advances, and timed text that arrives during a seek is
                                // ignored.
                                int srcClipEnd = Integer.parseInt(text.getText().replaceAll("\\s", ""));
                                if (mo.clipEnd == srcClipEnd){
                                    updateMediaOverlayCurrentOffset(true, false);
                                }


                            }
                        }
                    }
                });
            }

            // Without an audio URL the player is never prepared.
            if (mo.currentAudioSrc != null) {
                mo.mediaPlayer.prepareAsync();
            }
        }
    }

    /**
     * Moves playback one par forward or back. When the SMIL has no further par, it walks the spine
     * in that direction to the next item with an overlay: at the end it reports onMediaOverlayEnd
     * and pauses, and going back from the start it stops. A target already visible in a
     * pre-paginated spread switches sides; otherwise the manager navigates there. A found par in
     * another item also triggers navigation.
     */
    private void updateMediaOverlayCurrentOffset(boolean toNext, boolean escape) {
        LogUtil.d("mediaOverlay", "updateMediaOverlayCurrentOffset");
        if (!opened || !mo.turnedOn)
            return;

        Node n = mo.currentPar;
        if (n == null) {
            pauseMediaOverlay();
            return;
        }

        mo.mediaPlayer.pause();
        showingView.pauseMediaOverlay();

        n = mo.findParToPlay(mo.currentPar, toNext, escape, false);
        // Remembered so that a par picked after the next page load follows the same direction.
        mo.toNextPage = toNext;

        if (n == null) {

            int index = mo.isOnLeft ? mo.leftItemref.getIndex() : mo.rightItemref.getIndex();
            Itemref targetItemref = null;

            while (true) {
                if (!toNext && index == 0) {
                    return;
                }
                if (toNext && !(index + 1 < itemrefs.size())) {
                    if (mediaOverlayListener != null) {
                        mediaOverlayListener.onMediaOverlayEnd(this);
                    }
                    pauseMediaOverlay();
                    return;
                }

                targetItemref = itemrefs.get(index + (toNext ? 1 : -1));

                if (targetItemref.getItem().getMediaOverlay() == null) {
                    if (toNext) {
                        index += 1;
                    } else {
                        index -= 1;
                    }
                    continue;
                } else {
                    break;
                }
            }

            if (targetItemref == null) {
                return;
            }

            // the target itemref may already be visible in the current pre-paginated spread
            if (getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
                boolean isNextFragmentInCurrentView = false;
                if (mo.leftItemref == targetItemref) {
                    mo.isOnLeft = true;
                    isNextFragmentInCurrentView = true;
                } else if (mo.rightItemref == targetItemref) {
                    mo.isOnLeft = false;
                    isNextFragmentInCurrentView = true;
                }

                if (isNextFragmentInCurrentView) {
                    mo.currentFragment = null;
                    mo.currentPar = mo.findParToPlay(null, toNext, false, false);
                    if (mo.mediaPlayer.isPlaying()) {
                        mo.mediaPlayer.pause();
                    }
                    setupMediaOverlayCurrentOffset();
                    return;
                }
            }

            String href = targetItemref.getItem().getHref();
            if (!toNext) {
                // Going back starts at the item's last overlay fragment.
                int moFragmentsLength = targetItemref.getItem().getMediaOverlayFragments().length;
                href += "#" + targetItemref.getItem().getMediaOverlayFragments()[moFragmentsLength - 1];
            }

            mo.playerChecksum++;
            changePage(provider.toContentUrl(NamoUtil.encode(href)));

        } else {

            mo.targetPar = (Element) n;
            mo.currentPar = (Element) n;
            mo.currentFragment = ((Element) n).getAttribute("namo_mo_fragment");

            if (((Element) n).getAttribute("namo_mo_item").equals(mo.isOnLeft ? (mo.leftItemref.getItem().getId()) : (mo.rightItemref.getItem().getId()))) {
                Map<String, JSONObject> moMap = mo.mediaOverlayMap;
                if (getRenditionLayout() == RenditionLayout.REFLOWABLE) {
                    for (String key : moMap.keySet()) {
                        if (key.equals(mo.currentFragment)) {
                            mo.playerChecksum++;

                            // the fragment lies outside the visible pages
                            if (toNext && (moMap.get(key).optInt("page") >= showingView.getParams().percentage * showingView.getPageCount() + showingView.getPageCountShowing())) {
                                // The visible pages run from percentage times pageCount up to that
                                // value plus the pages shown. Example: percentage 0.4, 10 pages, 2
                                // shown: going forward navigates for a page of 6 or more, going
                                // back for a page of 3 or less.
                                String absUrl = provider.toContentUrl(NamoUtil.encode(((Element) n).getAttribute("namo_mo_href") + "#" + mo.currentFragment));
                                changePage(absUrl);
                                return;
                            } else if (!toNext && (moMap.get(key).optInt("page") <= showingView.getParams().percentage * showingView.getPageCount()-1)) {
                                String absUrl = provider.toContentUrl(NamoUtil.encode(((Element) n).getAttribute("namo_mo_href") + "#" + mo.currentFragment));
                                changePage(absUrl);
                                return;
                            }
                        }
                    }
                }

                mo.playerChecksum++;
                if (mo.mediaPlayer.isPlaying()) {
                    mo.mediaPlayer.pause();
                }

                if (mo.mediaOverlayMap == null || mo.currentPar == null) {
                    return;
                }
                // Cleared so the next setupMediaOverlay does not reuse it.
                mo.targetPar = null;
                setupMediaOverlayCurrentOffset();
            } else {
                mo.targetPar = null;
                mo.playerChecksum++;

                String href = ((Element) n).getAttribute("namo_mo_href") + "#" + ((Element) n).getAttribute("namo_mo_fragment");

                changePage(provider.toContentUrl(NamoUtil.encode(href)));
            }
        }
    }

    private void updateMediaOverlayCurrentOffset(Itemref itemref, String fragment) {

        if (!opened || !mo.turnedOn || NamoUtil.isEmpty(fragment)) {
            return;
        }

        updateMediaOverlayCurrentOffset(itemref.getItem().getId(), fragment);
    }

    /**
     * Searches the active side's SMIL for the par with this item id and fragment. When none
     * matches, currentPar and currentFragment keep their values, and the offset is set up again
     * either way.
     */
    private void updateMediaOverlayCurrentOffset(String itemId, String fragment) {
        if (!opened || !mo.turnedOn) {
            return;
        }

        NodeList parList = mo.isOnLeft ? mo.leftSmil.getElementsByTagName("par") : mo.rightSmil.getElementsByTagName("par");

        for (int i = 0, len = parList.getLength(); i < len; i++) {
            Element par = (Element) parList.item(i);

            if (itemId.equals(par.getAttribute("namo_mo_item"))
                    && fragment.equals(par.getAttribute("namo_mo_fragment"))) {

                mo.currentFragment = fragment;
                mo.currentPar = par;
                break;
            }
        }

        mo.playerChecksum++;
        if (mo.mediaPlayer.isPlaying()) {
            mo.mediaPlayer.pause();
        }
        setupMediaOverlayCurrentOffset();
    }

    /**
     * The saved location becomes the itemref and fragment being played, replacing the location
     * held before.
     */
    private void setMediaOverlayState() {
        state.clearLocation();

        state.fragment = mo.currentFragment;
        state.itemrefIndex = mo.isOnLeft ? mo.leftItemref.getIndex() : mo.rightItemref.getIndex();
        db.insertOrUpdateState(epub.getDbId(), packageDocument.getDbId(), state);
    }

    /**
     * Navigation parameters: the location fields inherited from State plus display settings. The
     * copy constructor copies field values, so style and theme objects are shared; the manager
     * clones a Style before storing a changed one.
     */
    static class Params extends State {

        Style style;
        Theme theme;
        PageProgressionDirection pageProgressionDirection;
        int orientation;

        int width;
        int height;

        public Params() {
        }

        public Params(Params p) {
            set(p);
        }

        public void set(Params p) {
            super.set(p);
            this.style = p.style;
            this.theme = p.theme;
            this.pageProgressionDirection = p.pageProgressionDirection;
            this.orientation = p.orientation;
            this.width = p.width;
            this.height = p.height;
        }

        public boolean isLtoR() {
            return pageProgressionDirection == PageProgressionDirection.LTR;
        }

        public boolean isRtoL() {
            return pageProgressionDirection == PageProgressionDirection.RTL;
        }
    }

    /**
     * Upgrades stored book data before opening. For versions below 5 it re-reads viewports for
     * each package document's spine, stores them and writes version 5. onPostExecute marks the
     * manager opened and calls onOpened unless destroy ran in the meantime.
     */
    private static class DBUpgradeTask extends EpubTask<Void, Void, Void> {

        EpubManagerImpl manager;

        DBUpgradeTask(EpubManagerImpl manager) {
            this.manager = manager;
        }

        @Override
        protected void onPreExecute() {

            if (manager.destroyed) {
                return;
            }

            if (manager.dbUpdateListener != null) {
                manager.dbUpdateListener.onDBUpdateStart(manager);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // package destroyed?
            if (manager.destroyed) {
                return null;
            }


            if (manager.epub.getDbVersion() < 5) {
                for (PackageDocument pd : manager.epub.getPackageDocuments()) {
                    List<Itemref> itemrefs = pd.getSpine().getItemrefs();
                    ViewportParser parser = new ViewportParser(manager.provider, itemrefs);
                    parser.parse();
                    parser.destroy();

                    for (Itemref itemref : itemrefs) {
                        manager.db.updateItemrefViewport(itemref);
                    }
                }

                manager.epub.setDbVersion(5);
                manager.db.updateEpubDBVersion(manager.epub);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // package destroyed?
            if (manager.destroyed) {
                return;
            }

            if (manager.dbUpdateListener != null) {
                manager.dbUpdateListener.onDBUpdateEnd(manager);
            }

            manager.opened = true;
            if (manager.listener != null) {
                manager.listener.onOpened(manager);
            }
        }
    }

    /**
     * Delivers clip-end checks. It holds the manager weakly, and each message carries the checksum
     * current when it was sent; a message whose checksum no longer matches belongs to an earlier
     * clip and is dropped.
     */
    private static class MediaOverlayHandler extends Handler {

        static final int START_DELAY = 2;

        private WeakReference<EpubManagerImpl> ref;

        MediaOverlayHandler(EpubManagerImpl w) {
            ref = new WeakReference<EpubManagerImpl>(w);
        }

        public void handleMessage(Message msg) {

            EpubManagerImpl manager = ref.get();
            if (manager == null || !manager.opened)
                return;

            if (msg.what == START_DELAY) {

                if (manager.mo.playerChecksum != (Integer) msg.obj) {
                    return;
                } else if (manager.mo.mediaPlayer.getCurrentPosition() >= manager.mo.clipEnd ) {
                    manager.updateMediaOverlayCurrentOffset(true, false);
                } else {
                    // poll again until the clip end is reached
                    Message newMsg = new Message();
                    newMsg.what = START_DELAY;
                    newMsg.obj = manager.mo.playerChecksum;
                    sendMessageDelayed(newMsg, 10);
                }
            }
        }
    }

    /**
     * Delivers onParseCompleted for a cached book on a later message-loop turn. Through the weak
     * reference, a manager that is no longer referenced can be collected while the message waits.
     */
    private static class ParseCompletedHandler extends Handler {

        private static final int MSG_PARSE_COMPLETED = 1;

        private WeakReference<EpubManagerImpl> ref;

        ParseCompletedHandler(EpubManagerImpl w) {
            ref = new WeakReference<EpubManagerImpl>(w);
        }

        public void handleMessage(Message msg) {
            if (ref == null || ref.get() == null) {
                return;
            }

            switch (msg.what) {
                case MSG_PARSE_COMPLETED:
                    if (ref.get().listener != null) {
                        ref.get().listener.onParseCompleted();
                    }
                    break;
            }
        }

    }

    /**
     * Initialized with the other field initializers, before any statement of the constructor body
     * runs, so the constructor can post to it.
     */
    private ParseCompletedHandler parseCompletedHandler = new ParseCompletedHandler(this);


    @Override
    public boolean hasScrollItem() {
        return showingView.hasScrollItem();

    }

    /**
     * Has the same effect as previewAnnotationColor: both forward the color to the visible view
     * when one exists.
     */
    @Override
    public void changePreviewAnnotationColor(int color) {
        LogUtil.d(":: EpubManager :: changePreviewAnnotationColor() :: color : " + color);
        if (showingView == null)
            return;

        showingView.previewAnnotationColor(color);
    }

    @Override
    public boolean isCalculationFinished() {
        if (pageLoader == null)
            return false;

        return pageLoader.isCalculationFinished();
    }

    @Override
    public void previewAnnotationColor(int color) {
        LogUtil.d(":: EpubManager :: previewAnnotationColor() :: color : " + color);
        if (showingView == null)
            return;

        showingView.previewAnnotationColor(color);
    }

    /**
     * TTS calls go straight to the visible view without the opened check; only a null view is
     * skipped.
     */
    @Override
    public void startTTS(String startPage) {
        if (showingView == null)
            return;

        showingView.startTTS(startPage);
    }

    @Override
    public void nextTTS() {
        if (showingView == null)
            return;

        showingView.nextTTS();
    }

    @Override
    public void stopTTS() {
        if (showingView == null)
            return;

        showingView.stopTTS();
    }

    @Override
    public void pauseTTS() {
        if (showingView == null)
            return;

        showingView.pauseTTS();
    }

    /**
     * Only TTS updates from the visible view are forwarded, with their selectedText, which
     * optString returns as empty when absent.
     */
    @Override
    public void onTTSChanged(EpubContentView target, Itemref itemref, JSONObject result) {
        if (!opened || target != showingView) {
            return;
        }

        String selectedText = result.optString("selectedText");

        if (ttsListener != null) {
            ttsListener.onTTSChanged(this, selectedText);
        }
    }

    /**
     * Full-screen changes are forwarded without the opened check.
     */
    @Override
    public void onFullScreenShow(EpubContentView epubContentView, View customView) {
        if (fullScreenChangeListener != null)
            fullScreenChangeListener.onFullScreenShow(this);
    }

    @Override
    public void onFullScreenHide(EpubContentView epubContentView) {
        if (fullScreenChangeListener != null)
            fullScreenChangeListener.onFullScreenHide(this);
    }

    @Override
    public void setTTSData(String[] ttsData) {
        if (showingView == null)
            return;

        showingView.setTTSData(ttsData);
    }
}
