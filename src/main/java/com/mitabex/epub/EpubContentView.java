/*
 * Shows one spine item or a two-item spread in two child EpubWebViews, one for each side, inside a
 * themed frame. It draws thumbnails or placeholders, annotations, the text selection and a
 * location marker on top of them, and handles zoom, pan, tap, selection and fling gestures. load()
 * stores the Content and Params, computes each side's rect and then loads, restyles, rethemes or
 * normalizes each web view. Each web view answers through its own Bridge, which updates that
 * side's Variables and ends in onFinished; the manager is told only once both sides have finished.
 * A checksum that initializeVariables increments lets delayed tasks drop themselves after the
 * content has changed.
 */
package com.mitabex.epub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.mitabex.epub.EpubManagerImpl.Params;
import com.mitabex.epub.EpubSettings.FrameType;
import com.mitabex.epub.EpubSettings.LoadingMode;
import com.mitabex.epub.EpubSettings.ScaleMode;
import com.mitabex.epub.EpubSettings.ThumbnailMode;
import com.mitabex.epub.EpubSettings.ViewDirection;
import com.mitabex.epub.model.EpubAnnotation;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link EpubManager} 내부에서 사용되며 페이지 내용을 표현하는 뷰이다. 좌우 두 개의 {@link EpubWebView}를 가지고 있으며
 * 스프레드에 따라 한쪽 또는 양쪽 페이지의 컨텐츠를 표현한다.<br>
 * <br>
 * 표현할 페이지에 대한 컨텐츠 정보는 {@link Content}에 저장된다.
 */
 @SuppressLint("ViewConstructor")
 class EpubContentView extends EpubContentViewHelper {
	 /**
	  * Key under which normalize sends the single fragment to calculateFragmentPages;
	  * onFragmentPagesCalculated reads the page list back under the same key, so both must stay in
	  * step.
	  */
	 public static final String FRAGMENT_SEARCH_IDENTIFIER = "nav_search";
	 public static final String FRAGMENT_MEDIA_OVERLAYS = "media_overlays";

	 private static final String TAG = EpubContentView.class.getSimpleName();

	 /**
	  * Outward events of a content view. Each method receives the view itself, so one
	  * implementation can serve several content views.
	  */
	 interface Listener {


		/**
		 * 컨텐츠 내에서 Item이 클릭되면 호출된다.
		 *
		 * @param v
		 *        뷰
		 * @param rect
		 *        클릭된 Item의 영역({@link Rect})
		 * @param x
		 *        클릭된 x좌표
		 * @param y
		 *        클릭된 y좌표
		 * @param itemref
		 *        Itemref
		 * @param nodeName
		 *        클릭된 Item의 노드 이름(img, a, namo_bindings, namo_noteref, 등)
		 * @param attr
		 *        이벤트를 발생시킨 Element의 속성들
		 * @see #onDblClick
		 */
		void onClick(EpubContentView v, Rect rect, int x, int y, Itemref itemref, String nodeName, Map<String, String> attr);

		/**
		 * 컨텐츠 내에서 Item이 더블클릭되면 호출된다.
		 *
		 * @param v
		 *        뷰
		 * @param x
		 *        더블클릭된 x좌표
		 * @param y
		 *        더블클릭된 y좌표
		 * @param itemref
		 *        더블클릭된 Itemref
		 * @param nodeName
		 *        더블클릭된 Item의 노드 이름(img, a, namo_bindings, namo_noteref, 등)
		 * @param attr
		 *        이벤트를 발생시킨 Element의 속성들
		 * @see #onClick
		 */
		boolean onDblClick(EpubContentView v, int x, int y, Itemref itemref, String nodeName, Map<String, String> attr);

		/**
		 * 텍스트 선택이 완료되었을 때 호출된다.
		 *
		 * @param v
		 *        뷰
		 * @param annotation
		 *        선택된 영역 하이라이트 정보
		 * @param startRect
		 *        선택된 영역의 시작 지점을 나타내기 위한 자료
		 * @param endRect
		 *        선택된 영역 전체를 나타내기 위한 자료
		 */
		void onAnnotationSelected(EpubContentView v, EpubAnnotation annotation, Rect startRect, Rect endRect, ViewDirection vDir);

		/**
		 * 텍스트 선택이 해제되었을 때 호출된다.
		 *
		 * @param v
		 *        뷰
		 */
		void onSelectionCleared(EpubContentView v);

		/**
		 * MediaOverlay 영역이 클릭되었을 때 호출된다.
		 *
		 * @param v
		 *        뷰
		 * @param wvItemref
		 *        웹뷰의 아이템
		 * @param result
		 *        클릭된 MediaOverlay 정보
		 * @return 처리여부 결과
		 */
		boolean onMediaOverlayClick(EpubContentView v, Itemref wvItemref, String result);

		/**
		 * MediaOverlay 재생 이벤트가 발생했을 때 호출된다.
		 *
		 * @param v
		 *        뷰
		 * @param wvItemref
		 *        웹뷰의 아이템
		 * @param result
		 *        JSON 객체
		 */
		void onMediaOverlayStateChanged(EpubContentView v, Itemref wvItemref, JSONObject result);


		/**
		 * Receives the committed scale and the one before it; the code in this view passes a
		 * change only when the two values differ.
		 */
		void onScaleChanged(EpubContentView epubContentView, float newScale, float oldScale);

		/**
		 * Fling 이벤트가 발생했을 때 호출된다.
		 *
		 * @param v
		 *        뷰
		 * @param e1
		 * @param e2
		 * @param velocityX
		 * @param velocityY
		 */
		boolean onFling(EpubContentView v, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

		/**
		 * 로딩이 완료되었을 때 호출된다.
		 *
		 * @param v
		 *        뷰
		 */
		void onFinished(EpubContentView v);

		/**
		 * 웹뷰에 API로 Listener에서 처리할 경우 호출된다.
		 *
		 * @param v
		 *        뷰
		 * @param wvItemref
		 *        웹뷰의 아이템
		 * @param result
		 *        웹뷰에서 호출한 API에 따른 JSONObject
		 */
		void onApiCalled(EpubContentView v, Itemref wvItemref, JSONObject result);

		/**
		 * TTS 이벤트가 발생했을 때 호출된다.
		 *
		 * @param v
		 *        뷰
		 * @param wvItemref
		 *        웹뷰의 아이템
		 * @param result
		 *        result JSONObject
		 */
		void onTTSChanged(EpubContentView v, Itemref wvItemref, JSONObject result);

		/**
		 * Custom View를 크게 보여지는 화면에 표시할 경우 호출된다.
		 *
		 * @param v
		 *        뷰
		 * @param view
		 *        생성된 {@link View}
		 */
		void onFullScreenShow(EpubContentView v, View view);

		/**
		 * Custom View를 다시 작게 보여지는 화면에 표시할 경우 호출된다.
		 *
		 * @param v
		 *        뷰
		 */
		void onFullScreenHide(EpubContentView v);
	}

	 /**
	  * Holds the items shown on one screen. Either side may be null, and both null counts as
	  * empty.
	  */
	 static class Content {

		Itemref left;
		Itemref right;

		int index;

		public boolean isEmpty() {
			return left == null && right == null;
		}

		public boolean isFullItemrefs() {
			return left != null && right != null;
		}

		/**
		 * Returns the side that exists. When both exist it returns the one with the lower spine
		 * index, and left on a tie. The result is null only for empty content, so the layout
		 * helpers below must not be called on empty content.
		 */
		public Itemref getItemref() {
			if (left == null) {
				return right;
			} else if (right == null) {
				return left;
			} else {
				if (left.getIndex() <= right.getIndex()) {
					return left;
				} else {
					return right;
				}
			}
		}

		/**
		 * Defined only for a full spread; otherwise returns null. Picks the item with the higher
		 * spine index, and left when the indexes are equal.
		 */
		public Itemref getAfterItemref(){
			 if(left == null || right == null){
				 return null;
			} else{
				 return (left.getIndex() >= right.getIndex())? left : right;
			 }
		}

		/**
		 * Counterpart of getAfterItemref: for a full spread it returns the lower-indexed item
		 * (left on a tie), otherwise null.
		 */
		public Itemref getBeforeItemref() {
			if (left == null || right == null) {
				return null;
			} else {
				return (left.getIndex() <= right.getIndex())? left : right;
			}
		}

		/**
		 * These layout queries all go through getItemref, so a spread is judged by its earlier
		 * item only.
		 */
		public boolean isReflowableLayout() {
			return getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE;
		}

		public boolean isPrePageinatedLayout() {
			return getItemref().getRenditionLayout() == RenditionLayout.PRE_PAGINATED;
		}

		public RenditionLayout getRenditionLayout() {
			return getItemref().getRenditionLayout();
		}

		public boolean isSyntheticSpread() {
			return getItemref().isSyntheticSpreaded();
		}

		public boolean isNotSpreaded() {
			return getItemref().isNotSpreaded();
		}
	}

	private EpubManagerImpl manager;
	private EpubSettings settings;
	/**
	 * Working copy of the load parameters. load() copies incoming values into it with set(), so a
	 * caller changing its own Params object later does not affect this view.
	 */
	private Params params = new Params();
	/**
	 * Load request kept while this view has no size. The layout listener replays it once width and
	 * height are positive. While one is pending, later requests are dropped, not queued.
	 */
	private TempLoadArguments tempArguments;

	private EpubWebView leftWebView;
	private EpubWebView rightWebView;
	/**
	 * Side that owns the current text selection or soft-keyboard input. It is cleared by
	 * clearSelection and initializeVariables.
	 */
	private EpubWebView focusedWebView;
	private Content content;

	/**
	 * Decides which edge the pages hug. load() sets it from the content, and calculateWebViewRect
	 * overwrites it for each side of a reflowable full spread.
	 */
	private FrameType frameType = FrameType.FULL;

	/**
	 * Created empty in onDown before the hit-test request is sent, then filled by
	 * Bridge.onHitTested; the tap, scroll and fling handlers read whatever it holds by then.
	 */
	private HitTestResult hitTestResult;
	/**
	 * textSelection is the selection being made and drawn while selecting; currentSelection is an
	 * existing annotation the user tapped; cfiArea is the type-2 location marker that is
	 * highlighted until the next touch ends.
	 */
	private EpubAnnotationArea textSelection;
	private EpubAnnotationArea currentSelection;
	private EpubAnnotationArea cfiArea;
	/**
	 * Annotation areas keyed by annotation key, kept in insertion order so they draw in request
	 * order. Every access locks the map itself, because drawing, touch handling and bridge
	 * callbacks all use it.
	 */
	private Map<String, EpubAnnotationArea> annotationAreaMap = new LinkedHashMap<String, EpubAnnotationArea>();

	/**
	 * Per-side state: rect, page, finished flag, view direction, initial scale, media overlay map
	 * and video rects. leftVars always belongs to leftWebView and rightVars to rightWebView.
	 */
	private Variables leftVars = new Variables();
	private Variables rightVars = new Variables();

	private Bitmap leftThumbnail;
	private Bitmap rightThumbnail;

	private Drawable frameDrawable;
	private Drawable dividerDrawable;
	private Drawable startHandleDrawable;
	private Drawable endHandleDrawable;
	private Drawable noteDrawable;

	/**
	 * initialGlobalRect is the visible display frame from the first global layout and stands for
	 * the no-keyboard state. currentGlobalRect is the last frame seen. The keyboard counts as
	 * showing whenever the two differ.
	 */
	private Rect initialGlobalRect = new Rect();
	private Rect currentGlobalRect = new Rect();

	/**
	 * frameRect is the union of the page rects plus frame padding, in this view's untransformed
	 * coordinates. frameRect_S is refreshed through getRect_DtoS after every scale change and is
	 * what pan clamping reads.
	 */
	private Rect frameRect = new Rect();
	private Rect frameRect_S = new Rect();
	private Rect dividerRect = new Rect();
	private Rect framePadding = new Rect();
	/**
	 * Rect of the last tapped text input; the global layout listener uses its bottom to lift the
	 * view above the keyboard.
	 */
	private Rect inputRect_C = new Rect();
	private Rect startHandleRect = new Rect();
	private Rect endHandleRect = new Rect();
	/**
	 * Handle rect and touch point captured at touch down. A drag offsets from this snapshot, so
	 * movement does not accumulate from one scroll event to the next.
	 */
	private Rect startHandleDownRect;
	private Rect endHandleDownRect;
	private Rect leftThumbnailRect = new Rect();
	private Rect rightThumbnailRect = new Rect();

	private Point startHandleDownPoint;
	private Point endHandleDownPoint;
	/**
	 * Position of this view's top-left corner after its scale and translation, as recomputed by
	 * updateOrigin; gesture math adds it to event coordinates.
	 */
	private Point origin = new Point();

	private Paint backgroundInsideFramePaint = new Paint();
	/**
	 * Placeholder paint drawn over a side that is still loading: the same colour as the
	 * inside-frame paint with alpha capped at 254.
	 */
	private Paint backgroundInsideFrameAlphaPaint = new Paint();
	private Paint selectionPaint = new Paint();
	private Paint cfiPaint = new Paint();
	private Paint cfiPointPaint = new Paint();
	private Paint thumbnailPaint = new Paint();

	private GestureDetector gestureDetector;
	private GestureListener gestureListener;
	private ScaleGestureDetector scaleGestureDetector;
	private ScaleListener scaleListener;

	private WebChromeClient.CustomViewCallback videoCallback;

	private View videoView;

	private boolean destroyed;
	private boolean valid;
	/**
	 * Passed through unchanged to EpubWebView.load for each side.
	 */
	private boolean loadImmediately;

	/**
	 * True until both sides first finish. It makes placeholders draw even in SHOW_CURRENT mode,
	 * and it makes the first annotation request use the delayed variant.
	 */
	private boolean firstLoad = true;
	private boolean interactable = true;
	/**
	 * Set when a touch down was used up by clearing a selection or selecting an annotation. It
	 * stops the rest of that gesture from reaching the children and from acting as a tap, scroll,
	 * fling or long press.
	 */
	private boolean touchCanceled;
	private boolean useScale;
	/**
	 * Set when a second finger goes down, even when zoom is off, so a pinch is never treated as a
	 * long press.
	 */
	private boolean scaleBegined;
	private boolean scaling;
	/**
	 * True between onScaleEnd and the ACTION_UP that calls endScale; scale changes are refused in
	 * that window.
	 */
	private boolean onWaitScaleEnd;
	private boolean scrolling;
	private boolean selecting;
	/**
	 * Set by a selection-handle drag so the fling that ends the drag is not forwarded as a page
	 * turn; reset when a new scroll starts.
	 */
	private boolean skipFling;

	/**
	 * Computed at touch down: whether the zoomed frame's left or right edge lies within one pixel
	 * of the view's inside. A fling is then passed on while zoomed, letting the page turn from an
	 * edge.
	 */
	private boolean leftFit;
	private boolean rightFit;

	private int initialWidth;
	private int initialHeight;
	private int backgroundOutsideFrameColor = Color.BLACK;
	/**
	 * Sum of vertical translation applied to keep the input above the keyboard. It is undone in
	 * one step when the frame returns to its initial size.
	 */
	private int keyboardDy;
	/**
	 * Page count of the reflowable item, reported by the web views and shared by both sides.
	 * pageCountShowing is the number of pages visible, as the last page change reported it.
	 */
	private int pageCount = 0;
	private int pageCountShowing = 0;

	/**
	 * Incremented by every initializeVariables. A ChecksumRunnable that captured an older value
	 * skips its work, because the content has changed since it was posted.
	 */
	private long checksum = 0;

	/**
	 * Current committed zoom, where 1 means unzoomed. fitScale is the zoom that fits the frame to
	 * the view, computed in calculateFrameRect.
	 */
	private float scale = 1f;
	private float fitScale = 1f;

	private ThumbnailHandler thumbnailHandler = new ThumbnailHandler(this);

	EpubContentView(EpubManagerImpl manager) {
		super(manager.getContext());

		this.manager = manager;
		this.settings = manager.getSettings();

		// Runs before the children exist, so frame, variables and transform start reset; scale is
		// still 1, so no scale change is reported here.
		initializeVariables();

		// create left webview
		Bridge leftBridge = new Bridge();
		// Each web view gets its own Bridge, and the target is set right after construction so
		// every callback knows which side it came from.
		leftWebView = new EpubWebView(manager, true, leftBridge);
		leftBridge.setTarget(leftWebView);

		// Placeholder size only; onMeasure and onLayout size the children from the Variables rects
		// once those are calculated.
		addView(leftWebView, new FrameLayout.LayoutParams(200, 200));

		// create right webview
		Bridge rightBridge = new Bridge();
		rightWebView = new EpubWebView(manager, true, rightBridge);
		rightBridge.setTarget(rightWebView);

		addView(rightWebView, new FrameLayout.LayoutParams(200, 200));

		// create gesture detector
		gestureListener = new GestureListener();
		gestureDetector = new GestureDetector(manager.getContext(), gestureListener);

		// create scale gesture detector
		scaleListener = new ScaleListener();
		scaleGestureDetector = new ScaleGestureDetector(manager.getContext(), scaleListener);

		// create cfi point paint
		cfiPointPaint.setColor(Color.RED);
		cfiPointPaint.setStrokeWidth(cfiPointStrokeWidth);

		// add layout change listener
		addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(
							View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
							int oldBottom) {
						// Records the size on every layout. The first time it is positive, any
						// deferred load is replayed, and the pending request is then dropped so it
						// runs only once.
						initialWidth = right - left;
						initialHeight = bottom - top;
						if (initialWidth > 0 && initialHeight > 0) {
							if (tempArguments != null) load(tempArguments.content, tempArguments.params, tempArguments.loadImmediately);
							tempArguments = null;
						}
					}
				});

		//add soft keyboard visible listener
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Compares the visible display frame with its earlier values to detect the
						// soft keyboard and shift the view so the focused input stays above it.
						Rect r = new Rect();

						getWindowVisibleDisplayFrame(r);

						// The first callback seeds both rects, so that first frame is taken as the
						// no-keyboard state.
						if (initialGlobalRect.isEmpty()) {
							initialGlobalRect.set(r);
							currentGlobalRect.set(r);
						}

						if (NamoUtil.equals(currentGlobalRect, r)) return;

						// Back to the initial frame: the keyboard is gone, so the whole
						// accumulated lift is reversed and origin recalculated.
						if (NamoUtil.equals(initialGlobalRect, r)) {
							if (keyboardDy != 0) {
								setTranslationY(getTranslationY() - keyboardDy);
								updateOrigin();
								keyboardDy = 0;
							}
						} else {
							// Input bottom in window coordinates. Example: input bottom 1200,
							// window top 0, scroll 0, margin 20 and keyboard top 1100 give diff =
							// 1100 − 1200 − 20 − 0 = −120. The view moves up 120, keyboardDy
							// becomes −120, and a later restore adds the 120 back.
							int inputBottom = inputRect_C.bottom + initialGlobalRect.top - getScrollY();
							int keyboardTop = r.bottom;
							if (inputBottom + keyboardMargin > keyboardTop) {
								int diff = keyboardTop - inputBottom - keyboardMargin - keyboardDy;
								setTranslationY(getTranslationY() + diff);
								updateOrigin();
								keyboardDy = keyboardDy + diff;
							}
						}
						currentGlobalRect.set(r);
					}
				});
	}

	/**
	 * Tears down the children and bitmaps. hideFullScreenVideo runs before manager is cleared
	 * because it reads the video frame from the manager. After destroyed is set, most methods
	 * return at once.
	 */
	void destroy() {
		removeAllViews();

		if (leftWebView != null) {
			leftWebView.destroy();
			leftWebView = null;
		}
		if (rightWebView != null) {
			rightWebView.destroy();
			rightWebView = null;
		}
		if (leftThumbnail != null) {
			leftThumbnail.recycle();
			leftThumbnail = null;
		}
		if (rightThumbnail != null) {
			rightThumbnail.recycle();
			rightThumbnail = null;
		}
		if (hitTestResult != null) {
			hitTestResult = null;
		}

		hideFullScreenVideo();

		manager = null;

		destroyed = true;
	}

	@Override
	public boolean post(Runnable action) {
		if (destroyed) return false;
		return super.post(action);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if ((destroyed || isFinished() == false || isVideoFullScreen()) && (manager == null || manager.isThumbnailShowing() == false)) {
			return true;
		}
		int action = e.getAction() & MotionEvent.ACTION_MASK;

		gestureDetector.onTouchEvent(e);
		if (touchCanceled == false) super.dispatchTouchEvent(e);

		if (e.getPointerCount() == 2) {
			if (useScale) {
				scaleGestureDetector.onTouchEvent(e);
			} else {
				if (action == MotionEvent.ACTION_POINTER_DOWN) {
					scaleBegined = true;
				}
			}
		}

		// The detectors have no end-of-scroll callback, so scale and scroll are finished here on
		// finger up. The location marker is also dropped at this point, so it shows only until the
		// first touch ends.
		if (action == MotionEvent.ACTION_UP) {
			if (scaling) scaleListener.endScale();
			if (scrolling) gestureListener.endScroll(e);
			cfiArea = null;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures this view at the given size and each child exactly at its side's rect. An empty
		// rect falls back to 200×200, so a web view never gets a zero measure.
		if (destroyed) return;

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

		if (leftVars.rect.isEmpty()) {
			leftWebView.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		} else {
			leftWebView.measure(
					MeasureSpec.makeMeasureSpec(leftVars.rect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(leftVars.rect.height(), MeasureSpec.EXACTLY));
		}

		if (rightVars.rect.isEmpty()) {
			rightWebView.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		} else {
			rightWebView.measure(
					MeasureSpec.makeMeasureSpec(rightVars.rect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rightVars.rect.height(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Places each child at its rect. A side with an empty rect is collapsed to zero size at
		// the origin.
		if (destroyed) return;

		if (leftVars.rect.isEmpty()) {
			leftWebView.layout(0, 0, 0, 0);
		} else {
			leftWebView.layout(leftVars.rect.left, leftVars.rect.top, leftVars.rect.right, leftVars.rect.bottom);
		}

		if (rightVars.rect.isEmpty()) {
			rightWebView.layout(0, 0, 0, 0);
		} else {
			rightWebView.layout(rightVars.rect.left, rightVars.rect.top, rightVars.rect.right, rightVars.rect.bottom);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Draw order, bottom to top: outside colour (SRC replaces anything underneath),
		// inside-frame fill, frame drawable, children, loading placeholders, divider, annotations,
		// live selection with handles, location marker.
		if (destroyed) return;

		canvas.drawColor(backgroundOutsideFrameColor, PorterDuff.Mode.SRC);
		canvas.drawRect(frameRect, backgroundInsideFramePaint);

		if (frameDrawable != null) {
			frameDrawable.setBounds(frameRect);
			frameDrawable.draw(canvas);
		}

		super.dispatchDraw(canvas);

		// draw background thumbnail
		if (content != null && isFinished() == false) {
			if (content.left != null) {
				if (settings.loadingMode == LoadingMode.SHOW_THUMBNAIL && leftThumbnail != null && leftThumbnail.isRecycled() == false) {
					canvas.drawBitmap(leftThumbnail, leftThumbnailRect, leftVars.rect, thumbnailPaint);
				} else if (settings.loadingMode != LoadingMode.SHOW_CURRENT || firstLoad) {
					canvas.drawRect(leftVars.rect, backgroundInsideFrameAlphaPaint);
				}
			}
			if (content.right != null) {
				if (settings.loadingMode == LoadingMode.SHOW_THUMBNAIL && rightThumbnail != null && rightThumbnail.isRecycled() == false) {
					canvas.drawBitmap(rightThumbnail, rightThumbnailRect, rightVars.rect, thumbnailPaint);
				} else if (settings.loadingMode != LoadingMode.SHOW_CURRENT || firstLoad) {
					canvas.drawRect(rightVars.rect, backgroundInsideFrameAlphaPaint);
				}
			}
		}

		// draw page divider
		if (dividerDrawable != null) {
			dividerDrawable.setBounds(dividerRect);
			dividerDrawable.draw(canvas);
		}

		// draw all annotation area
		synchronized (annotationAreaMap) {
			// Each area's path is filled in its annotation colour; the note icon, if the area has
			// one, is drawn at its noteRect.
			Paint p = new Paint();
			for (String key : annotationAreaMap.keySet()) {
				EpubAnnotationArea area = annotationAreaMap.get(key);

				p.setColor(area.annotation.getColor());
				canvas.drawPath(area.path, p);

				if (noteDrawable != null && area.noteRect != null) {
					noteDrawable.setBounds(area.noteRect);
					noteDrawable.draw(canvas);
				}
			}
		}

		// draw recent selecting area
		EpubAnnotationArea ts = textSelection;
		if (selecting && ts != null) {
			canvas.drawPath(ts.path, selectionPaint);

			if (startHandleDrawable != null) {
				startHandleDrawable.setBounds(startHandleRect);
				startHandleDrawable.draw(canvas);
			}
			if (endHandleDrawable != null) {
				endHandleDrawable.setBounds(endHandleRect);
				endHandleDrawable.draw(canvas);
			}
		}

		// draw cfi area
		EpubAnnotationArea ca = cfiArea;
		if(ca != null){
			// A marker with a point (the cfi resolved to no rect or to one empty rect) is drawn as
			// three short lines forming an arrow at that point; otherwise its path is filled.
			if(ca.point != null) {
				float offset = cfiPointStrokeWidth/2;
				canvas.drawLine(ca.point.x+offset, ca.point.y, ca.point.x+offset, ca.point.y-cfiPointArrowSize, cfiPointPaint);
				canvas.drawLine(ca.point.x, ca.point.y-offset, ca.point.x+cfiPointArrowSize, ca.point.y-offset, cfiPointPaint);
				canvas.drawLine(ca.point.x+offset, ca.point.y-offset, ca.point.x + (cfiPointArrowSize*1.2f) + offset, ca.point.y - (cfiPointArrowSize*1.2f) - offset, cfiPointPaint);
			}else {
				canvas.drawPath(ca.path, cfiPaint);
			}
		}
	}

	Params getParams() {
		return params;
	}

	Content getContent() {
		return content;
	}

	int getPageCount() {
		return pageCount;
	}

	int getPageCountShowing() {
		return pageCountShowing;
	}

	int getLeftPage() {
		return leftVars.page;
	}

	int getRightPage() {
		return rightVars.page;
	}

	Map<String, JSONObject> getLeftMediaOverlayMap() {
		return leftVars.mediaOverlayMap;
	}

	Map<String, JSONObject> getRightMediaOverlayMap() {
		return rightVars.mediaOverlayMap;
	}

	/**
	 * In two-page mode both sides report the same earlier item; otherwise each side reports its
	 * own item, which may be null.
	 */
	Itemref getLeftItemref() {
		if (content == null) return null;
		if (isTwoPageMode()) {
			return content.getItemref();
		} else {
			return content.left;
		}
	}

	Itemref getRightItemref() {
		if (content == null) return null;
		if (isTwoPageMode()) {
			return content.getItemref();
		} else {
			return content.right;
		}
	}

	@SuppressLint("NewApi")
	void setInteractable(boolean interactable) {
		this.interactable = interactable;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
		    leftWebView.getSettings().setMediaPlaybackRequiresUserGesture(true);
		    rightWebView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        }
	}

	boolean isFinished() {
		// Non-short-circuit AND of the two flags: true only when both sides have finished the
		// current load.
		return leftVars.finished & rightVars.finished;
	}

	void load(Content content, Params params, boolean loadImmediately) {
		load(content, params, loadImmediately, false);
	}

	/**
	 * Main entry for showing content. With no size yet the request is deferred. Otherwise it works
	 * out which of content, style and theme changed, copies params, marks both sides unfinished
	 * and clears annotations. It then re-lays out for new content and runs exactly one of restyle,
	 * retheme or normalize, each of which falls back to a full load for a side whose web view is
	 * not valid.
	 */
	void load(Content content, Params params, boolean loadImmediately, boolean isPreview) {
		LogUtil.d(" :: EpubContentView :: load() :: loadImmediately : "+loadImmediately+", isPreview : "+isPreview);

		if (initialWidth == 0 || initialHeight == 0) {
			if (getWidth() > 0 && getHeight() > 0) {
				initialWidth = getWidth();
				initialHeight = getHeight();
			} else {
				if (tempArguments == null) {
					tempArguments = new TempLoadArguments();

					tempArguments.content = content;
					tempArguments.params = params;
					tempArguments.loadImmediately = loadImmediately;
				}
				return;
			}
		}

		// Pre-paginated content always counts as changed, so it is re-laid out on each load.
		// Reflowable content counts as changed only when a different Content object is passed; the
		// check is by identity, not by contents.
		boolean contentChanged = content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED || this.content != content;
		boolean styleChanged = (params.style.equals(this.params.style) == false);
		// Theme is compared by id and is never considered changed on the first load, when no theme
		// has been stored yet.
		boolean themeChanged = this.params.theme != null && this.params.theme.getId() != params.theme.getId();

		LogUtil.d(" :: EpubContentView :: load() :: contentChanged : "+contentChanged+", styleChanged : "+styleChanged+", themeChanged : "+themeChanged);

		// set arguments
		this.params.set(params);
		this.loadImmediately = loadImmediately;

		// Clearing both flags makes isFinished false, so touches are swallowed and placeholders
		// drawn until both sides call back.
		leftVars.finished = rightVars.finished = false;

		initializeAnnotationData();

		manager.getEpubView().setLayerType(View.LAYER_TYPE_NONE, null); LogUtil.d("LAYER_TYPE_CHANGED", "load. LAYER_TYPE_NONE");

		if (contentChanged) {
			this.content = content;
			// Resets rects, pages, transform and scale, and increments the checksum, so delayed
			// tasks from the previous content drop out.
			initializeVariables();
			// check frame type
			if (content.isSyntheticSpread() || content.isNotSpreaded()) {
				frameType = FrameType.FULL;
			} else if (content.right == null) {
				frameType = FrameType.LEFT;
			} else {
				frameType = FrameType.RIGHT;
			}

			// load bitmaps
			if (content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
				// Without thumbnails, pre-paginated pages get an opaque white background. With
				// them, each present side decodes its thumbnail. An OutOfMemoryError is swallowed,
				// leaving the bitmap null so the placeholder fill is used instead.
				if (settings.thumbnailMode == ThumbnailMode.OFF || settings.loadingMode != LoadingMode.SHOW_THUMBNAIL) {
					leftWebView.setBackgroundColor(Color.WHITE);
					rightWebView.setBackgroundColor(Color.WHITE);
				} else {
					try {
						if (content.left != null) {
							String path = manager.getThumbnailPath(content.left.getIndex());
							leftThumbnail = getBitmap(path);
					        if (leftThumbnail != null) leftThumbnailRect.set(0, 0, leftThumbnail.getWidth(), leftThumbnail.getHeight());
						}
						if (content.right != null) {
							String path = manager.getThumbnailPath(content.right.getIndex());
							rightThumbnail = getBitmap(path);
					        if (rightThumbnail != null) rightThumbnailRect.set(0, 0, rightThumbnail.getWidth(), rightThumbnail.getHeight());
						}
					} catch (OutOfMemoryError e) {
					}
				}
			} else {
				// Reflowable web views stay transparent, so the theme's inside-frame fill shows
				// through behind the text.
				leftWebView.setBackgroundColor(Color.TRANSPARENT);
				rightWebView.setBackgroundColor(Color.TRANSPARENT);
			}

			// set use scale
			if (settings.scaleMode == ScaleMode.ALL) {
				useScale = true;
			} else if (settings.scaleMode == ScaleMode.ONLY_PRE_PAGINATED) {
				useScale = content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED;
			} else if (settings.scaleMode == ScaleMode.ONLY_REFLOWABLE) {
				useScale = content.getRenditionLayout() == RenditionLayout.REFLOWABLE;
			} else {
				useScale = false;
			}

			LogUtil.d(" :: EpubContentView :: load() :: useScale : "+useScale);

			// change theme
			changeTheme();
			// calculate rect
			calculateRect();

			// With thumbnails on pre-paginated content, the manager is flagged as showing a
			// thumbnail and normalizing is left to ThumbnailHandler after loadingDelay; for that
			// reason the immediate normalize further down is skipped.
			if (settings.thumbnailMode != ThumbnailMode.OFF &&
					settings.loadingMode == LoadingMode.SHOW_THUMBNAIL &&
					content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
				requestLayout();

				//set thumbnail flag
				manager.setThumbnailShowing(true);
				LogUtil.d("THUMBNAIL_DISPLAY", "isThumbnailShowing : true");

				Message m = new Message();
				m.what = ThumbnailHandler.MSG_DISPLAY_THUMBNAIL_REQUESTED;

				thumbnailHandler.sendMessage(m);
			}

			// reserve request layout
			post(new Runnable() {

			@Override
			public void run() {
				requestLayout();
				}
			});
		}

		// Creates the location marker as a type-2 area holding only the cfi. Its rects arrive
		// later through onAnnotationCalculated.
		if (params.highlightCfi) {
			cfiArea = new EpubAnnotationArea();
			// cfi area type
			cfiArea.type = 2;
			EpubAnnotation annotation = new EpubAnnotation();
			annotation.setCfi(params.cfi);
			cfiArea.annotation = annotation;
		}
		if (styleChanged) {
			changeStyle(params);
		} else if (themeChanged) {
			changeTheme(params);
		} else {
			// normalize unless the thumbnail is showing
			if (manager.isThumbnailShowing() == false) {
				normalize();
			}
		}
	}

	/**
	 * Blanks both web views and clears keyboard, marker, selection and layout state. Content
	 * becomes null, so methods that check content do nothing until the next load.
	 */
	void loadBlank() {
		if (destroyed) return;

		leftWebView.loadUrl("about:blank");
		rightWebView.loadUrl("about:blank");

		hideKeyboard();

		cfiArea = null;

		clearSelection();
		initializeVariables();

		content = null;
	}

	/**
	 * Posted so it runs after pending layout. It always raises this view. Unless only the
	 * superclass method is wanted, it also resumes media on present sides, and from KitKat up it
	 * simulates a tap at the centre of each side's first known video rect to start that video.
	 */
	void bringToFront(boolean onlyCallSuperMethod) {
		if (destroyed) return;

		post(() -> {
            bringToFront();

            if (onlyCallSuperMethod == false) {
            	// play background audio, video
            	if (content.left != null && leftWebView != null) leftWebView.playMedia();
            	if (content.right != null && rightWebView != null) rightWebView.playMedia();

            	// play foreground video
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            		if (leftWebView != null) {
            			// videoRects is locked because onPageChanged appends to it from bridge
            			// callbacks.
            			synchronized (leftVars.videoRects) {
	                		if (leftVars.videoRects.isEmpty() == false) {
		            			Rect r = leftVars.videoRects.get(0);
		            			MotionEvent e = MotionEvent.obtain(
		            					SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0);
		            			dispatchClickEventToChild(leftWebView, e);
		            			e.recycle();
	                		}
	                	}
                	}
	                if (rightWebView != null) {
	                	synchronized (rightVars.videoRects) {
	                		if (rightVars.videoRects.isEmpty() == false) {
		                		Rect r = rightVars.videoRects.get(0);
		            			MotionEvent e = MotionEvent.obtain(
		            					SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0);
		            			dispatchClickEventToChild(rightWebView, e);
		            			e.recycle();
	                		}
	                	}
                	}
            	}
            }
        });
	}	

	float getScale() {
		return scale;
	}

	float getFitScale() {
		return fitScale;
	}

	/**
	 * Zooms to an absolute scale around a pivot given in this view's own coordinates. It is
	 * ignored when zoom is off, a pinch is in progress or the keyboard shows. The pivot is mapped
	 * to screen space as pivot × current scale + origin, and getScaleMatrixValue then shifts the
	 * result so the frame stays aligned or edge-clamped.
	 */
	void changeScale(float scale, float pivotX, float pivotY, boolean pauseMedia) {
		if (destroyed || useScale == false || scaling || onWaitScaleEnd || isKeyboardShowing()) return;

		LogUtil.d("doubleTap", "pX: " + pivotX + ", pY" + pivotY);

		// pivot 값이 범위를 벗어나면 중앙을 기준으로 스케일링한다.
		if(pivotX < 0.0f || pivotX > this.initialWidth) pivotX = this.initialWidth / 2;
		if(pivotY < 0.0f || pivotY > this.initialHeight) pivotY = this.initialHeight / 2;

		if (pauseMedia) pauseMedia(true);

		// The requested scale is clamped to MIN_SCALE..maxScale before the factor is taken.
		// Example: current 1, request 2 gives factor 2.
		scale = Math.min(Math.max(scale, MIN_SCALE), settings.maxScale);

		float scaleFactor = scale / this.scale;

		// Starts from the view's current scale and translation, so the new factor composes with
		// the existing transform instead of replacing it.
		Matrix m = new Matrix();

		m.postScale(getScaleX(), getScaleY());
		m.postTranslate(getTranslationX(), getTranslationY());

		m.postScale(scaleFactor, scaleFactor, pivotX * getScaleX() + origin.x, pivotY * getScaleY() + origin.y);

		RectF r = new RectF(frameRect);
		m.mapRect(r);
		float[] v = getScaleMatrixValue(m, r);

		// Pivot 0 makes the view properties behave exactly like the matrix values read back, and
		// makes updateOrigin equal to the translation.
		setPivotX(0);
		setPivotY(0);
		setScaleX(v[Matrix.MSCALE_X]);
		setScaleY(v[Matrix.MSCALE_Y]);
		setTranslationX(v[Matrix.MTRANS_X]);
		setTranslationY(v[Matrix.MTRANS_Y]);

		updateOrigin();

		// −1 marks "no change", so the manager hears nothing when the scale is unchanged.
		float oldScale = this.scale != scale ? this.scale : -1f;
		this.scale = scale;
		this.frameRect_S.set(getRect_DtoS(frameRect));

		if (oldScale > 0f) manager.onScaleChanged(this, this.scale, oldScale);
	}

	/**
	 * Zooms to fitScale anchored at the left or right edge, whichever half the tap fell in, and at
	 * the vertical centre. Example: width 1080 and a tap converting to x 700 pick pivotX 1080. The
	 * matrix starts from identity, so fitScale is applied as an absolute scale.
	 */
	void changeScaleToFit(float pivotX, float pivotY, boolean pauseMedia) {
		if (destroyed || useScale == false || scaling || onWaitScaleEnd || isKeyboardShowing()) return;

		if (pauseMedia) pauseMedia(true);

		int pX = getX_CtoD((int) pivotX);

		if (pX <= initialWidth / 2) {
			pivotX = 0;
		} else {
			pivotX = initialWidth;
		}
		pivotY = initialHeight / 2;

		// A software layer is used while the fitted scale differs from 1; at exactly 1 the layer
		// is removed.
		manager.getEpubView().setLayerType(fitScale == 1 ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
		LogUtil.d("LAYER_TYPE_CHANGED", fitScale == 1 ? "changeScaleToFit. LAYER_TYPE_NONE" : "changeScaleToFit. LAYER_TYPE_SOFTWARE");

		Matrix m = new Matrix();

		m.postScale(fitScale, fitScale, pivotX, pivotY);

		RectF r = new RectF(frameRect);
		m.mapRect(r);
		float[] v = getScaleMatrixValue(m, r);

		setPivotX(0);
		setPivotY(0);
		setScaleX(v[Matrix.MSCALE_X]);
		setScaleY(v[Matrix.MSCALE_Y]);
		setTranslationX(v[Matrix.MTRANS_X]);
		setTranslationY(v[Matrix.MTRANS_Y]);

		updateOrigin();

		float oldScale = scale != fitScale ? scale : -1f;
		scale = fitScale;
		frameRect_S.set(getRect_DtoS(frameRect));

		if (oldScale > 0f) manager.onScaleChanged(this, scale, oldScale);
	}

	boolean isVideoFullScreen() {
		return videoView != null;
	}

	/**
	 * Puts the web view's fullscreen view into the manager's video frame. A request while another
	 * view is already shown is refused by reporting it hidden at once to the new callback.
	 */
	void showFullScreenVideo(View view, WebChromeClient.CustomViewCallback callback) {
		if (destroyed || manager.getVideoFrame() == null) return;

		if (videoView != null) {
			callback.onCustomViewHidden();
			return;
		}

		manager.getVideoFrame().setVisibility(View.VISIBLE);
		manager.getVideoFrame().addView(view);

		videoView = view;
		videoCallback = callback;
	}

	void hideFullScreenVideo() {
		if (destroyed || manager.getVideoFrame() == null) return;
		if (videoView != null) {
			// The fullscreen view is removed after a 100 ms delay, from the frame taken now, so that
			// a destroy in the meantime, which clears manager, still removes it and tells the callback.
			final FrameLayout videoFrame = manager.getVideoFrame();
			postDelayed(new Runnable() {

						@Override
						public void run() {
							// A hide posted twice runs its body only once, because the first run
							// clears the callback.
							if (videoCallback == null) {
								return;
							}
							videoFrame.removeView(videoView);
							videoFrame.setVisibility(View.INVISIBLE);

							videoCallback.onCustomViewHidden();
							videoView = null;
							videoCallback = null;
						}
					}, 100);
		}
	}

	/**
	 * Ends any selection and restores the theme selection colour, which undoes
	 * previewAnnotationColor. The manager is notified on every call, even when nothing was
	 * selected.
	 */
	void clearSelection() {
		if (destroyed) return;

		if (selectionPaint != null && params.theme != null) {
			selectionPaint.setColor(params.theme.getSelectionColor());
		}

		selecting = false;

		textSelection = null;
		currentSelection = null;
		startHandleDownPoint = null;
		endHandleDownPoint = null;
		startHandleDownRect = null;
		endHandleDownRect = null;
		focusedWebView = null;

		manager.onSelectionCleared(this);

		postInvalidate();
	}

	/**
	 * With both sides present and direction "right", only the right web view starts, with "right".
	 * Otherwise every present side starts with "left".
	 */
	void startTTS(String direction) {
		if (destroyed || content == null) return;

		if (content.isFullItemrefs() && direction.equals("right")) {
            rightWebView.startTTS("right");
        } else {
            if (content.left != null) leftWebView.startTTS("left");
            if (content.right != null) rightWebView.startTTS("left");
        }
    }

	/**
	 * Only one side advances: left when present, right otherwise.
	 */
	void nextTTS() {

		if (destroyed || content == null) return;
        if (content.left != null) leftWebView.nextTTS();
        else rightWebView.nextTTS();
    }

	void stopTTS() {

	    if (destroyed || content == null) return;

	    if (content.left != null) leftWebView.stopTTS();
        if (content.right != null) rightWebView.stopTTS();

    }

	void pauseTTS() {
         if (destroyed || content == null) return;

         if (content.left != null) leftWebView.pauseTTS();
        if (content.right != null) rightWebView.pauseTTS();
    }


	/**
	 * Data goes to one side only, the left when present.
	 */
	void setTTSData(String ttsData[]) {

	    if (destroyed || content == null) return;

	    if (content.left != null) leftWebView.setTTSData(ttsData);
        else rightWebView.setTTSData(ttsData);
		
    }


	/**
	 * Drops all areas and the selection, then requests new rects for both sides only when both
	 * have finished; otherwise onFinished requests them as each side completes.
	 */
	void refreshAnnotations() {
		LogUtil.d(":: EpubContentView :: refreshAnnotations() :: ");


		if (destroyed) return;

		initializeAnnotationData();
		clearSelection();

		if (isFinished()) {
			refreshAnnotations(true);
			refreshAnnotations(false);
		}
	}

	void insertStyle(String inlineCssStyle) {
		if (destroyed || content == null) return;

		if (content.left != null) leftWebView.insertStyle(inlineCssStyle);
		if (content.right != null) rightWebView.insertStyle(inlineCssStyle);
	}

	void playMediaOverlay(Itemref itemref, String fragment) {
		if (destroyed || content == null) return;

		// Matched by identity against each side, so only the web view showing that exact Itemref
		// plays.
		if (content.left == itemref) leftWebView.playMediaOverlay(fragment);
		if (content.right == itemref) rightWebView.playMediaOverlay(fragment);
	}

	void pauseMediaOverlay() {
		if (destroyed || content == null) return;

		if (content.left != null) leftWebView.pauseMediaOverlay();
		if (content.right != null) rightWebView.pauseMediaOverlay();
	}

	void pauseMedia(boolean onlyPauseVideo) {
		if (destroyed) return;

		if (leftWebView != null) leftWebView.pauseMedia(onlyPauseVideo);
		if (rightWebView != null) rightWebView.pauseMedia(onlyPauseVideo);
	}

	void pauseWebView() {
		if (destroyed) return;

		if (leftWebView != null) leftWebView.onPause();
		if (rightWebView != null) rightWebView.onPause();
	}

	/**
	 * Resets layout and gesture state and the per-side variables, increments the checksum and
	 * returns the transform to identity. If the scale was not 1 and a manager exists, the manager
	 * is told about the change back to 1.
	 */
	private void initializeVariables() {
		frameRect.setEmpty();
		frameRect_S.setEmpty();
		dividerRect.setEmpty();
		leftVars.initialize();
		rightVars.initialize();
		focusedWebView = null;

		valid = false;
		scaling = false;
		scrolling = false;
		onWaitScaleEnd = false;

		checksum++;

		pageCountShowing = pageCount = 0;
		inputRect_C.setEmpty();
		keyboardDy = 0;

		origin.set(0, 0);
		origin.set(0, 0);

		float oldScale = scale;
		scale = 1f;
		if (oldScale != 1f && manager != null) manager.onScaleChanged(this, scale, oldScale);
		setScaleX(1f);
		setScaleY(1f);
		setTranslationX(0);
		setTranslationY(0);
	}

	/**
	 * Marks one side finished and asks it for annotation rects, using the delayed variant on the
	 * first load. When both sides are done the content becomes valid, and after a delay a
	 * checksum-guarded task releases the thumbnails, reports to the manager and clears its
	 * thumbnail flag.
	 */
	private void onFinished(EpubWebView webView) {
		LogUtil.d(" :: EpubContentView :: onFinished() :: ");
		if (destroyed || leftVars == null || rightVars == null) return;

		boolean left = (webView == leftWebView);
		Variables v = left ? leftVars : rightVars;

		v.finished = true;

		LogUtil.d(" :: EpubContentView :: onFinished() :: left : "+left);

		if (firstLoad) {
			refreshAnnotations(left, true);
		} else {
			refreshAnnotations(left);
		}

		LogUtil.d(" :: EpubContentView :: onFinished() :: leftVars.finished : "+leftVars.finished);
		LogUtil.d(" :: EpubContentView :: onFinished() :: rightVars.finished : "+rightVars.finished);



		// notify only after both sides have finished
		if (leftVars.finished && rightVars.finished) {
			valid = true;
			if (firstLoad) firstLoad = false;

			long delayTime = 0;

			// The delay follows the layout of the side that finished last: pageLoadingDelay for
			// reflowable content, loadingDelay otherwise.
			if (webView.getItemref() != null && webView.getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE) {
				delayTime = settings.pageLoadingDelay;
			} else {
				delayTime += settings.loadingDelay;
			}

			LogUtil.d(" :: EpubContentView :: onFinished() :: delayTime : "+delayTime);

			postDelayed(new EpubTask.ChecksumRunnable(checksum) {

				@Override
				public void run() {

					// The redraw happens even for an outdated checksum, so placeholders are
					// cleared either way; only the release and the manager report are skipped.
					postInvalidate();

					if (checksum != EpubContentView.this.checksum) {
						return;
					}
					if (leftThumbnail != null) {
						leftThumbnail.recycle();
						leftThumbnail = null;
					}
					if (rightThumbnail != null) {
						rightThumbnail.recycle();
						rightThumbnail = null;
					}
					if (manager != null) {
						manager.onFinished(EpubContentView.this);
						manager.setThumbnailShowing(false);
					}
				}
			}, delayTime);
		}
	}

	/**
	 * Identifies this view by the identity hashes of its two web views.
	 */
	String hash() {
		return leftWebView.hashCode() + "|" + rightWebView.hashCode();
	}

	boolean hasScrollItem() {
		if (content == null) return false;
		return hitTestResult != null && hitTestResult.hasScroll;
	}

	/**
	 * Recolours only the live selection; the next clearSelection restores the theme colour.
	 */
	void previewAnnotationColor(int color) {
		LogUtil.d(" :: EpubContentView :: previewAnnotationColor() :: ");


		if (selectionPaint != null && textSelection != null) {
			selectionPaint.setColor(color);
			postInvalidate();
		}
	}

	/**
	 * Loads one side's item into its web view, encoding layout parameters in the URL query.
	 * Example: "ch1.xhtml" at index 3 becomes "ch1.xhtml?nel_ii=3"; a URL that already has "?"
	 * gets "&" instead. An empty side still posts onFinished, so the two-side completion check can
	 * finish.
	 */
	private void load(boolean left) {
		LogUtil.d(" :: EpubContentView :: load() :: left : "+left);

		Variables v = left ? leftVars : rightVars;
		EpubWebView webView = left ? leftWebView : rightWebView;

		if (destroyed || content == null || initialWidth == 0) return;

		Itemref itemref = left ? content.left : content.right;

		if (itemref == null) {
			post(new Runnable() {

						@Override
						public void run() {
							if (destroyed) return;

							onFinished(webView);
						}
					});
			return;
		}

		String url = itemref.getItem().getAbsoluteUrl();

		// append url
		StringBuilder sb = new StringBuilder();
		sb.append(url).append(url.contains("?") ? "&" : "?");
		// append item index
		sb.append("nel_ii=" + itemref.getIndex());
		// append left syn spread
		if (content.isSyntheticSpread()) {
			sb.append("&nel_ls=" + left);
		}
		// append layout property
		if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			// Column size for reflowable content. Example: width 1080, no frame padding, synthetic
			// spread, outer 40 and inner 20 give 540 − 60 = 480 per column, and in two-page mode a
			// column gap of 40.
			int availableWidth = initialWidth - framePadding.left - framePadding.right;
			int availableHeight = initialHeight - framePadding.top - framePadding.bottom;

			int columnWidth = content.isSyntheticSpread() ? availableWidth / 2 : availableWidth;
			columnWidth -= settings.padding.getOuter() + settings.padding.getInner();
			int columnHeight = availableHeight - settings.padding.getTop() - settings.padding.getBottom();
			int columnGap = isTwoPageMode() ? settings.padding.getInner() * 2 : 0;

			sb.append("&nel_tp=" + isTwoPageMode());
			sb.append("&nel_cg=" + columnGap);
			sb.append("&nel_cw=" + columnWidth);
			sb.append("&nel_ch=" + columnHeight);
			sb.append("&nel_fs=" + params.style.fontSize);

			try {
				// Encoding failures fall back to the literal "none" instead of aborting the load.
				sb.append("&nel_ff=" + NamoUtil.encode(params.style.fontFamily));
			} catch (Exception e) {
				sb.append("&nel_ff=none");
			}

			sb.append("&nel_lh=" + params.style.lineHeight);

			try {
				sb.append("&nel_tc=" + URLEncoder.encode(params.theme.getTextColorString(), "utf-8"));
			} catch (Exception e) {
				sb.append("&nel_tc=none");
			}


		} else {
			// Pre-paginated items get only the initial scale that calculateWebViewRect derived
			// from the viewport.
			sb.append("&nel_is=" + v.initialScale);
		}

		// load contents
		webView.load(itemref, sb.toString(), v.rect, loadImmediately);
		return;
	}

	private void changeStyle(Params params) {
		if (destroyed) return;

		changeStyle(true);
		changeStyle(false);
	}

	/**
	 * Restyles one side when its web view already shows that item. Empty or pre-paginated sides
	 * are unaffected by style: their page is set to 0 or 1 and finish is posted. Reflowable sides
	 * restyle in place and answer through onStyleChanged. A side whose web view is not valid is
	 * fully reloaded.
	 */
	private void changeStyle(boolean left) {
		Itemref itemref = left ? content.left : content.right;
		EpubWebView webView = left ? leftWebView : rightWebView;
		Variables v = left ? leftVars : rightVars;

		if (valid && isWebViewValid(webView)) {
			if (itemref == null || itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
				v.page = itemref == null ? 0 : 1;
				post(new Runnable() {

							@Override
							public void run() {
								if (destroyed) return;

								onFinished(webView);
							}
						});
			} else {
				webView.changeStyle(params.style);
			}
		} else {
			load(left);
		}
	}

	private void changeTheme(Params params) {
		if (destroyed) return;
		changeTheme();
		changeTheme(true);
		changeTheme(false);
	}

	/**
	 * Applies theme colours and drawables to this view only: outside and inside fills, selection
	 * and marker paints, frame and divider drawables (and with them framePadding), selection
	 * handles if selecting, and the note icon.
	 */
	private void changeTheme() {
		backgroundOutsideFrameColor = params.theme.getBackgroundOutsideFrameColor();

		int backgroundInsideFrameColor = content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED
				? params.theme.getPrePaginatedBackgroundInsideFrameColor()
				: params.theme.getBackgroundInsideFrameColor();

		backgroundInsideFramePaint.setColor(backgroundInsideFrameColor);

		int backgroundInsideFrameColorAlpha = Color.alpha(backgroundInsideFrameColor);

		// The placeholder copy keeps the fill colour but caps alpha at 254, so it is never fully
		// opaque.
		backgroundInsideFrameAlphaPaint.setColor(
				Color.argb(
						backgroundInsideFrameColorAlpha == 255 ? 254 : backgroundInsideFrameColorAlpha,
						Color.red(backgroundInsideFrameColor), Color.green(backgroundInsideFrameColor), Color.blue(backgroundInsideFrameColor)));
		selectionPaint.setColor(params.theme.getSelectionColor());
		cfiPaint.setColor(params.theme.getCfiColor());

		frameDrawable = params.theme.getFrameDrawable(frameType);
		dividerDrawable = params.theme.getDividerDrawable(frameType);

		if (frameDrawable != null) {
			frameDrawable.getPadding(framePadding);
		} else {
			framePadding.setEmpty();
		}

		if (selecting && focusedWebView != null) {
			Variables v = focusedWebView == leftWebView ? leftVars : rightVars;

			startHandleDrawable = params.theme.getStartHandleDrawable(v.viewDirection);
			endHandleDrawable = params.theme.getEndHandleDrawable(v.viewDirection);
		}

		// get theme drawable
		noteDrawable = params.theme.getNoteDrawable();

		postInvalidate();
	}

	/**
	 * Like changeStyle for one side, except that a reflowable web view answers through
	 * onThemeChanged, which goes straight to onFinished.
	 */
	private void changeTheme(boolean left) {
		Itemref itemref = left ? content.left : content.right;
		EpubWebView webView = left ? leftWebView : rightWebView;

		if (valid && isWebViewValid(webView)) {
			if (itemref == null || itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
				post(new Runnable() {

							@Override
							public void run() {
								if (destroyed) return;

								onFinished(webView);
							}
						});
			} else {
				webView.changeTheme(params.theme);
			}
		} else {
			load(left);
		}
	}

	/**
	 * Resets the visible page count, then moves each side to its target page; for sides that are
	 * not valid, this falls back to load.
	 */
	private void normalize() {
		if (destroyed) return;

		pageCountShowing = 0;

		normalize(true);
		normalize(false);
	}

	private void normalize(boolean left) {
		LogUtil.d(" :: EpubContentView :: normalize() :: left : "+left);

		if (content == null) return;

		Itemref itemref = left ? content.left : content.right;
		EpubWebView webView = left ? leftWebView : rightWebView;
		Variables v = left ? leftVars : rightVars;

		if (valid && isWebViewValid(webView)) {
			if (itemref == null) {
				v.page = 0;
				post(new Runnable() {

							@Override
							public void run() {
								if (destroyed) return;

								onFinished(webView);
							}
						});
			} else {
				normalize(webView);
			}
		} else {
			load(left);
		}
	}

	/**
	 * Asks a loaded web view for its target page. The order of preference is: cfi
	 * (calculateCfiPages), fragment (calculateFragmentPages), page 1 for pre-paginated, otherwise
	 * a page derived from params.percentage. The first two answer asynchronously through the
	 * Bridge page-calculation callbacks.
	 */
	private void normalize(EpubWebView webView) {
		LogUtil.d(" :: EpubContentView :: normalize() :: ");

		if (this.params.cfi != null) {
			JSONArray array = new JSONArray();

			try {
				JSONObject cfi = new JSONObject();

				cfi.put("start", params.cfi.getStartString());
				cfi.put("end", params.cfi.getEndString());

				array.put(cfi);
			} catch (Exception e) {}

			webView.calculateCfiPages(array);
		} else if (this.params.fragment != null) {
			JSONObject fragments = new JSONObject();
			JSONArray fragmentArray = new JSONArray();
			fragmentArray.put(params.fragment);
			try {
				fragments.put(FRAGMENT_SEARCH_IDENTIFIER, fragmentArray);
			} catch (JSONException e) {
			}

			webView.calculateFragmentPages(fragments);
		} else if (content.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
			webView.changePage(1);
		} else {
			int page = PageLoader.getPrecedingPage(PageLoader.multiplyPercentage(params.percentage, pageCount), content.isSyntheticSpread());

			LogUtil.d(" :: EpubContentView :: normalize() :: page : "+page+" : pageCount : "+pageCount+" : params.percentage : "+params.percentage);

			// In a full spread the two web views show consecutive pages: with LTR the left gets
			// the page and the right gets page + 1, and RTL swaps them.
			if (content.isFullItemrefs()) {
				switch (params.pageProgressionDirection) {
					case LTR:
						page = webView == leftWebView ? page : page + 1;
						break;
					case RTL:
						page = webView == rightWebView ? page : page + 1;
						break;
					default:
						break;
				}
			}
			// The stored percentage is snapped to the chosen page. Example: page 4 of 10 stores
			// 0.4.
			params.percentage = (float) page / pageCount;

			LogUtil.d(":: EpubContentView :: normalize() :: webView changePage page : "+page+" : pageCount : "+pageCount+" : params.percentage : "+params.percentage);
			webView.changePage(page);
		}
	}

	/**
	 * Drops the marker, the live selection and all annotation areas. Rects are re-requested after
	 * each side finishes.
	 */
	private void initializeAnnotationData() {
		LogUtil.d(":: EpubContentView :: initializeAnnotationData() :: ");


		if (destroyed) return;

		cfiArea = null;
		textSelection = null;

		synchronized (annotationAreaMap) {
			annotationAreaMap.clear();
		}
	}

	private void refreshAnnotations(boolean left) {
		refreshAnnotations(left, false);
	}

	/**
	 * Sends a finished side the list of annotations for its item: new areas are created and keyed
	 * on first sight, with strike or underline thickness by type. The location marker is added
	 * when its cfi shares this item's indirection. Nothing is sent for an empty list. The
	 * initialize flag selects the calculateAnnotations overload that also passes 600. Any
	 * exception ends the request without notice.
	 */
	private void refreshAnnotations(boolean left, boolean initialize) {
		LogUtil.d(":: EpubContentView :: refreshAnnotations() :: left : "+left);

		if (destroyed) return;

		Itemref itemref = left ? content.left : content.right;
		EpubWebView webView = left ? leftWebView : rightWebView;
		Variables v = left ? leftVars : rightVars;

		if (v.finished == false || itemref == null) return;

		try {
			JSONArray array = new JSONArray();
			List<EpubAnnotation> list = manager.getAnnotationList(itemref.getCfi().getPath().toString());
			synchronized (annotationAreaMap) {
				for (EpubAnnotation annotation : list) {
					EpubAnnotationArea area = annotationAreaMap.get(annotation.getKey());
					if (area == null) {
						area = new EpubAnnotationArea();
						// normal annotation area type
						area.type = 0;
						area.annotation = annotation;
						area.lineWidth = (EpubAnnotation.Type.STRIKE == annotation.getType())?settings.annotationStrikeThickness:settings.annotationUnderlineThickness;
						annotationAreaMap.put(annotation.getKey(), area);
					}
					JSONObject o = new JSONObject();
					o.put("type", area.type);
					o.put("key", annotation.getKey());
					if(annotation.getCfi() != null) {
						o.put("startCfi", annotation.getCfi().getStartString());
						o.put("endCfi", annotation.getCfi().getEndString());
					}
					array.put(o);
				}
			}

			if(cfiArea != null && itemref.getCfi() != null && cfiArea.annotation.getCfi() != null && itemref.getCfi().isSameIndirection(cfiArea.annotation.getCfi())) {
				JSONObject o = new JSONObject();
				o.put("type", cfiArea.type);
				if(cfiArea.annotation.getCfi() != null) {
					o.put("startCfi", cfiArea.annotation.getCfi().getStartString());
					o.put("endCfi", cfiArea.annotation.getCfi().getEndString());
				}
				array.put(o);
			}
			if (array.length() > 0){

				if(initialize){
					webView.calculateAnnotations(array, 600);
				}else{
					webView.calculateAnnotations(array);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * True only when the side has an item, its web view reports loaded, and the web view's current
	 * item is that same object, so callbacks from a web view still on an earlier item are ignored.
	 */
	private boolean isWebViewValid(EpubWebView webView) {
		if (content != null) {
			Itemref itemref = webView == leftWebView ? content.left : content.right;
			return itemref != null && webView.isLoaded() && webView.getItemref() == itemref;
		}
		return false;
	}

	/**
	 * Needs non-null content, since it asks the earlier item of the pair.
	 */
	public boolean isTwoPageMode(){
		return content.getItemref().isTwoPageMode(params.pageProgressionDirection);
	}

	// layout calculator
	/*
	 * Pre Paginated 컨텐츠의 뷰 비율과 컨테이너의 비율을 비교하여 작은 쪽에 맞게 컨테이너에 배치되도록 한다.
	 */
	private void calculateRect() {
		calculateWebViewRect(true);
		calculateWebViewRect(false);

		calculateFrameRect();
	}

	/**
	 * Sets one side's rect in this view's coordinates. Pre-paginated example: available 1000×800
	 * and viewport 600×900 give ratio 0.667 ≤ 1.25, so width = 533, initialScale = 0.888 and
	 * height = 799. A 1600×900 viewport keeps width 1000, with scale 0.625 and height 562. The
	 * rect is then centred vertically, e.g. top = (800 − 562) / 2 = 119 with no padding.
	 */
	private void calculateWebViewRect(boolean left) {
		if (destroyed) return;

		Itemref itemref = left ? content.left : content.right;
		Variables v = left ? leftVars : rightVars;

		if (itemref == null) {
			v.rect.setEmpty();
			return;
		}

		boolean isReflowable = itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE;

		int availableWidth = initialWidth - framePadding.left - framePadding.right;
		int availableHeight = initialHeight - framePadding.top - framePadding.bottom;

		// A synthetic spread splits the available width between two pages.
		if (itemref.isSyntheticSpreaded()) availableWidth /= 2;

		int width, height;

		if (isReflowable) {
			// calculate content size(remove left and right padding size)
			int columnWidth = availableWidth - settings.padding.getOuter() - settings.padding.getInner();

			width = itemref.isSyntheticSpreaded() ? (columnWidth + settings.padding.getInner()) * 2 : columnWidth;
			height = availableHeight - settings.padding.getTop() - settings.padding.getBottom();

			if (content.isFullItemrefs()) {
				width = columnWidth;
				frameType = left ? FrameType.LEFT : FrameType.RIGHT;
			}
		} else {
			width = availableWidth;
			height = availableHeight;

			int viewportWidth = itemref.getRenditionViewportWidth();
			int viewportHeight = itemref.getRenditionViewportHeight();

			if (viewportWidth > 0 && viewportHeight > 0) {
				float ratio = ((float) viewportWidth / (float) viewportHeight);
				float frameRatio = ((float) availableWidth / (float) availableHeight);

				if (ratio <= frameRatio) {
					width = (int) (ratio * availableHeight);
				}

				float initialScale = (float) width / (float) viewportWidth;

				height = (int) (initialScale * viewportHeight);

				v.initialScale = initialScale;
			}
		}

		LogUtil.d("SET-CONTENTS", " :: EpubContentView :: calculateWebViewRect() :: left : "+left);
		LogUtil.d("SET-CONTENTS", " :: EpubContentView :: calculateWebViewRect() :: frameType : "+frameType);
		LogUtil.d("SET-CONTENTS", " :: EpubContentView :: calculateWebViewRect() :: isTwoPageMode() : "+this.isTwoPageMode());
		LogUtil.d("SET-CONTENTS", " :: EpubContentView :: calculateWebViewRect() :: content isFullItemrefs() : "+content.isFullItemrefs());
		LogUtil.d("SET-CONTENTS", " :: EpubContentView :: calculateWebViewRect() :: itemref isNotSpreaded() : "+itemref.isNotSpreaded());
		LogUtil.d("SET-CONTENTS", " :: EpubContentView :: calculateWebViewRect() :: itemref isSyntheticSpreaded : "+itemref.isSyntheticSpreaded());

		// LEFT normally hugs the right edge (the gutter) and RIGHT the left edge; two-page
		// reflowable content instead starts from the outer padding. FULL two-page content starts
		// at the left padding. Other content is centred, either as one page or as a pair split at
		// the middle with the inner padding on each side.
		if (frameType == FrameType.LEFT) {
			if (isTwoPageMode() && isReflowable) {
				v.rect.left = settings.padding.getOuter();
				v.rect.right = v.rect.left + width;
			} else {
				v.rect.right = initialWidth - framePadding.right - (isReflowable ? settings.padding.getInner() : 0);
				v.rect.left = v.rect.right - width;
			}
		} else if (frameType == FrameType.RIGHT) {
			if (isTwoPageMode() && isReflowable ) {
				v.rect.right = initialWidth - settings.padding.getOuter();
				v.rect.left = v.rect.right - width;
			} else {
				v.rect.left = framePadding.left + (isReflowable ? settings.padding.getInner() : 0);
				v.rect.right = v.rect.left + width;
			}
		} else if (frameType == FrameType.FULL &&  isTwoPageMode() ) {
			v.rect.left = framePadding.left + (isReflowable ? settings.padding.getOuter() : 0);
			v.rect.right = v.rect.left + width;
		} else {
			int offsetX = framePadding.left - framePadding.right;
			offsetX = offsetX /2;

			if (itemref.isNotSpreaded()) {
				if (isReflowable) offsetX += (settings.padding.getOuter() - settings.padding.getInner()) / 2;
				v.rect.left = (initialWidth - width) / 2 + offsetX;
				v.rect.right = v.rect.left + width;
			} else {
				if (left) {
					v.rect.right = initialWidth / 2 + (isReflowable ? -settings.padding.getInner() : 0) + offsetX;
					v.rect.left = v.rect.right - width;
				} else {
					v.rect.left = initialWidth / 2 + (isReflowable ? settings.padding.getInner() : 0) + offsetX;
					v.rect.right = v.rect.left + width;
				}
			}
		}

		// Vertical centring, shifted by half the difference between top and bottom paddings so
		// unequal paddings keep the content between them.
		int offsetY = framePadding.top - framePadding.bottom;
		if (isReflowable) offsetY += settings.padding.getTop() - settings.padding.getBottom();
		offsetY = offsetY / 2;
		v.rect.top = (initialHeight - height) / 2 + offsetY;
		v.rect.bottom = v.rect.top + height;
	}

	/**
	 * Builds the frame from the page rects. A lone side of a synthetic spread is doubled towards
	 * the empty side, and two sides get equal widths around the gutter. Frame padding is added,
	 * and for reflowable content the reading padding as well. The fit scale is then clamped to
	 * MIN_SCALE..maxScale and snapped to exactly 1 when within 0.01. Last, the divider is placed.
	 */
	private void calculateFrameRect() {
		Rect rect = new Rect();

		if (leftVars.rect.isEmpty()) {
			if (content.isSyntheticSpread() && !isTwoPageMode()) {
				rect.set(rightVars.rect.right - rightVars.rect.width() * 2, rightVars.rect.top, rightVars.rect.right, rightVars.rect.bottom);
			} else {
				rect.set(rightVars.rect);
			}
		} else {
			if (rightVars.rect.isEmpty() && !isTwoPageMode()) {
				if (content.isSyntheticSpread()) {
					rect.set(leftVars.rect.left, leftVars.rect.top, leftVars.rect.left + leftVars.rect.width() * 2, leftVars.rect.bottom);
				} else {
					rect.set(leftVars.rect);
				}
			} else {
				int width = Math.max(leftVars.rect.width(), rightVars.rect.width());

				// Both sides use the wider width measured from the gutter, so two pages of
				// different widths still get a symmetric frame.
				rect.left = leftVars.rect.right - width;
				rect.top = Math.min(leftVars.rect.top, rightVars.rect.top);
				rect.right = rightVars.rect.left + width;
				rect.bottom = Math.max(leftVars.rect.bottom, rightVars.rect.bottom);
			}
		}

		frameRect.set(
				rect.left - framePadding.left,
				rect.top - framePadding.top,
				rect.right + framePadding.right,
				rect.bottom + framePadding.bottom);

		if (content.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			int offsetLeft;
			int offsetRight;

			switch (frameType) {
			case LEFT:
				offsetLeft = -settings.padding.getOuter();
				offsetRight = settings.padding.getInner();
				break;
			case RIGHT:
				offsetLeft = -settings.padding.getInner();
				offsetRight = settings.padding.getOuter();
				break;
			default:
				offsetLeft = -settings.padding.getOuter();
				offsetRight = content.isSyntheticSpread() ? settings.padding.getOuter() : settings.padding.getInner();
				break;
			}

			frameRect.left += offsetLeft;
			frameRect.top -= settings.padding.getTop();
			frameRect.right += offsetRight;
			frameRect.bottom += settings.padding.getBottom();
		}

		float wScale = initialWidth / ((float) frameRect.width() ) *2;
		float hScale = initialHeight / ((float) frameRect.height());

		fitScale = Math.min(wScale, hScale);
		fitScale = Math.min(fitScale, settings.maxScale);
		fitScale = Math.max(fitScale, MIN_SCALE);

		if (Math.abs(fitScale - 1f) < 0.01) fitScale = 1f;

		frameRect_S.set(frameRect);

		// The divider is placed only when the drawable has a width and the content spreads: at the
		// frame's right edge for LEFT, its left edge for RIGHT, centred for FULL, and spanning the
		// frame minus its top and bottom padding.
		if (dividerDrawable != null && content.isNotSpreaded() == false && dividerDrawable.getIntrinsicWidth() > 0) {
			switch (frameType) {
			case LEFT:
				dividerRect.right = frameRect_S.right;
				dividerRect.left = dividerRect.right - dividerDrawable.getIntrinsicWidth();
				break;
			case RIGHT:
				dividerRect.left = frameRect_S.left;
				dividerRect.right = frameRect_S.left + dividerDrawable.getIntrinsicWidth();
				break;
			default:
				dividerRect.left = frameRect_S.centerX() - dividerDrawable.getIntrinsicWidth() / 2;
				dividerRect.right = dividerRect.left + dividerDrawable.getIntrinsicWidth();
				break;
			}

			dividerRect.top = frameRect_S.top + framePadding.top;
			dividerRect.bottom = frameRect_S.bottom - framePadding.bottom;
		}
	}

	private boolean isKeyboardShowing() {
		// Any difference from the initial display frame counts as the keyboard showing, so this
		// also holds for other frame changes.
		return NamoUtil.equals(initialGlobalRect, currentGlobalRect) ? false : true;
	}

	private void hideKeyboard() {
        if (focusedWebView != null) {
            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(focusedWebView.getWindowToken(), 0);
        }
    }

	/**
	 * The left rect is checked first, so a point inside both goes to the left web view.
	 */
	private EpubWebView findChildFromPoint(MotionEvent e) {
		if (contains_D(leftVars.rect, e)) {
			return leftWebView;
		} else if (contains_D(rightVars.rect, e)) {
			return rightWebView;
		}
		return null;
	}

	/**
	 * Rewrites the event's location in place into the child's coordinates, so callers pass copies
	 * they own.
	 */
	private boolean dispatchTouchEventToChild(View child, MotionEvent e) {
		e.setLocation(getX_DtoI(child, Math.round(e.getX())), getY_DtoI(child, Math.round(e.getY())));
		return child.dispatchTouchEvent(e);
	}

	/**
	 * Sends a synthetic tap as a DOWN then UP copy of the event and recycles both copies.
	 */
	private void dispatchClickEventToChild(View child, MotionEvent e) {
		MotionEvent downEvent = MotionEvent.obtain(e);
		downEvent.setAction(MotionEvent.ACTION_DOWN);

		MotionEvent upEvent = MotionEvent.obtain(e);
		upEvent.setAction(MotionEvent.ACTION_UP);

		dispatchTouchEventToChild(child, downEvent);
		dispatchTouchEventToChild(child, upEvent);

		downEvent.recycle();
		upEvent.recycle();
	}

	/**
	 * Maps (0,0) through the current scale, pivot and translation. The scale methods set the pivot
	 * to 0, and then origin equals the translation.
	 */
	private void updateOrigin() {
		Matrix m = new Matrix();

		m.postScale(getScaleX(), getScaleY(), getPivotX(), getPivotY());
		m.postTranslate(getTranslationX(), getTranslationY());

		float[] f = new float[2];

		f[0] = 0;
		f[1] = 0;

		m.mapPoints(f);

		origin.x = (int) f[0];
		origin.y = (int) f[1];
	}

	/**
	 * Returns null for a null path or any read or decode failure. In encrypted mode it reads path
	 * + ".enc" and XORs each byte before DECRYPT_FILE_HEADER_SIZE with the SHA-1 digest of the
	 * key, cycling through the digest by byte position. The remaining bytes are copied unchanged
	 * before decoding, and the streams are closed in finally.
	 */
	private Bitmap getBitmap(String path) {
		if (path == null) return null;

		Bitmap bitmap = null;
		if (settings.useEncryptedThumbnail) {
			path += ".enc";
			FileInputStream fis = null;
			ByteArrayOutputStream baos = null;
			byte[] uniqueId = null;
			final int DECRYPT_FILE_HEADER_SIZE = 1040;

			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");

				uniqueId = md.digest(EpubResearchView.THUMBNAIL_KEY.getBytes());
			} catch (NoSuchAlgorithmException e) {
				return null;
			}

			try {
				fis = new FileInputStream(new File(path));
				baos = new ByteArrayOutputStream();

				byte[] singleBuffer = new byte[1];
				byte[] readBuffer = new byte[4096];
				int i = 0, readSize = 0;

				// only the file header is xor-encrypted
				while (i < DECRYPT_FILE_HEADER_SIZE && fis.read(singleBuffer, 0, singleBuffer.length) != -1) {

					baos.write(singleBuffer[0] ^ uniqueId[(i++) % uniqueId.length]);
				}

				while ((readSize = fis.read(readBuffer, 0, readBuffer.length)) != -1) {
					baos.write(readBuffer, 0, readSize);
				}

				fis.close();

				bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());

				baos.close();

				return bitmap;
			} catch (Exception e) {
			} finally {
				try {
					if (fis != null) {
						fis.close();
						fis = null;
					}
				} catch (Exception e) {
				}

				try {
					if (baos != null) {
						baos.close();
						baos = null;
					}
				} catch (Exception e) {
				}
			}
			return null;
		} else {
			return BitmapFactory.decodeFile(path);
		}
	}

	/**
	 * Adds the translation that keeps the mapped frame in view, and returns the full matrix
	 * values. Example with width 1080: a frame from −300 to 1860 spans the view, so tx = 0. A
	 * frame from 200 to 2360 gives tx = −200, pinning its left edge. A frame narrower than the
	 * view hugs the right edge for LEFT, the left edge for RIGHT, and is centred otherwise.
	 * Vertically, a frame that fits is always centred.
	 */
	private float[] getScaleMatrixValue(Matrix m, RectF r) {
		float tx, ty;

		if (r.width() <= initialWidth) {
			if (frameType == FrameType.LEFT) {
				tx = initialWidth - r.right;
			} else if (frameType == FrameType.RIGHT) {
				tx = -r.left;
			} else {
				tx = initialWidth / 2 - r.centerX();
			}
		} else if (r.left <= 0f && r.right >= initialWidth) {
			tx = 0f;
		} else if (r.left < 0f) {
			tx = initialWidth - r.right;
		} else {
			tx = -r.left;
		}

		if (r.height() <= initialHeight) {
			ty = initialHeight / 2 - r.centerY();
		} else if (r.top <= 0f && r.bottom >= initialHeight) {
			ty = 0f;
		} else if (r.top < 0f) {
			ty = initialHeight - r.bottom;
		} else {
			ty = -r.top;
		}

		m.postTranslate(tx, ty);

		float[] values = new float[9];

		m.getValues(values);

		return values;
	}

	/**
	 * Receives one web view's callbacks. Most post to the UI thread and then check destroyed and
	 * isWebViewValid. onHitTested, onLinkClick, onSelectionChanged, onSelectionCleared and
	 * onAnnotationCalculated act in the caller's context, and so do the custom-view and media
	 * overlay callbacks.
	 */
	private class Bridge implements EpubWebView.Listener {
		EpubWebView target;

		public void setTarget(EpubWebView target) {
			this.target = target;
		}

		@Override
		public void onLoaded(final JSONObject result) {
			LogUtil.d(" :: EpubContentView :: Bridge :: onLoaded() :: result : "+result);

			post(new Runnable() {

						@Override
						public void run() {
							if (destroyed) return;

							int viewDirection = result.optInt("viewDirection");
							int pageCount = result.optInt("pageCount");

							if (content == null || isWebViewValid(target) == false) {
								return;
							} else {
								Variables v = target == leftWebView ? leftVars : rightVars;

								switch (viewDirection) {
									case 1:
										v.viewDirection = ViewDirection.RTL;
										break;
									case 2:
										v.viewDirection = ViewDirection.VERTICAL;
										break;
									default:
										v.viewDirection = ViewDirection.LTR;
										break;
								}

								if (target.getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE) {
									EpubContentView.this.pageCount = pageCount;
								}

								// get media overlay maps
								JSONArray mediaOverlayResultArray = result.optJSONArray("mediaOverlay");
								if (mediaOverlayResultArray != null) {
									v.mediaOverlayMap = new LinkedHashMap<String, JSONObject>();
									for (int i = 0; i < mediaOverlayResultArray.length(); i++) {
										JSONObject fragmentObject = mediaOverlayResultArray.optJSONObject(i);
										if (fragmentObject != null) {
											v.mediaOverlayMap.put(fragmentObject.isNull("fragment") ? null : fragmentObject.optString("fragment"), fragmentObject);
										}
									}
								}

								normalize(target);
							}
						}
					});
		}

		@Override
		public void onStyleChanged(final JSONObject result) {
			post(new Runnable() {

						@Override
						public void run() {
							if (destroyed || isWebViewValid(target) == false) return;

							int pageCount = result.optInt("pageCount");
							EpubContentView.this.pageCount = pageCount;
							normalize(target);
						}
					});
		}


		@Override
		public void onThemeChanged(final JSONObject result) {
			post(new Runnable() {

						@Override
						public void run() {
							if (destroyed || isWebViewValid(target) == false) return;

							onFinished(target);
						}
					});
		}

		@Override
		public void onPageChanged(final JSONObject result) {
			post(new Runnable() {

						@Override
						@SuppressLint("NewApi")
						public void run() {
							if (destroyed || isWebViewValid(target) == false) return;

							int page = result.optInt("page");
							int pageCountShowing = result.optInt("pageCountShowing");
							result.optInt("columnDirection");

							Variables v = target == leftWebView ? leftVars : rightVars;

							LogUtil.d(":: EpubContentView :: Bridge :: onPageChanged() :: getRenditionLayout : "+target.getItemref().getRenditionLayout());
							LogUtil.d(":: EpubContentView :: Bridge :: onPageChanged() :: isTwoPageMode : "+isTwoPageMode());
							LogUtil.d(":: EpubContentView :: Bridge :: onPageChanged() :: pageCountShowing : "+pageCountShowing);

							if (target.getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE) {
								if (isTwoPageMode()) {
									if (pageCountShowing == 2) {
										leftVars.page = (params.pageProgressionDirection == PageProgressionDirection.LTR) ? page : page + 1;
										rightVars.page = (params.pageProgressionDirection == PageProgressionDirection.LTR) ? page + 1 : page;
									} else {
										leftVars.page = (params.pageProgressionDirection == PageProgressionDirection.LTR) ? page : 0;
										rightVars.page = (params.pageProgressionDirection == PageProgressionDirection.LTR) ? 0 : page;
									}
								} else {
									v.page = pageCountShowing == 1 ? page : 0;
								}
							} else {
								v.page = 1;
							}

							// check videos
							JSONArray rects = result.optJSONArray("videoRects");
							if (rects != null) {
								for (int i = 0; i < rects.length(); i++) {
									Rect r_D = getRect_PtoD(target, rects.optJSONObject(i));
									if (r_D != null) {
										synchronized (v.videoRects) {
											v.videoRects.add(r_D);
										}
									}
								}
							}

							EpubContentView.this.pageCountShowing = pageCountShowing;

							LogUtil.d(":: EpubContentView :: Bridge :: onPageChanged() :: EpubContentView pageCountShowing : "+EpubContentView.this.pageCountShowing);

							onFinished(target);
						}
					});
		}

		@Override
		public void onCfiPagesCalculated(final JSONObject result) {
			post(new Runnable() {

						@Override
						public void run() {
							if (destroyed || isWebViewValid(target) == false) return;

							JSONArray pages = result.optJSONArray("pages");
							if (target.getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE) {
								int page = pages.length() == 0 ? 1 : PageLoader.getPrecedingPage(pages.optInt(0), content.isSyntheticSpread());

								params.percentage = (float) page / (float) pageCount;

								if (content.left != null && content.right != null) {
									switch (params.pageProgressionDirection) {
										case LTR:
											target.changePage(target == leftWebView ? page : page + 1);
											break;
										case RTL:
											target.changePage(target == rightWebView ? page : page + 1);
											break;
										default:
											break;
									}
								} else {
									target.changePage(page);
								}
							} else {
								target.changePage(1);
							}
						}
					});
		}

		@Override
		public void onFragmentPagesCalculated(final JSONObject result) {
			post(new Runnable() {

				@Override
				public void run() {
					if (destroyed || isWebViewValid(target) == false) return;
					JSONArray pages = result.optJSONObject("pages").optJSONArray(FRAGMENT_SEARCH_IDENTIFIER);
					if(pages != null) {
						if (target.getItemref().getRenditionLayout() == RenditionLayout.REFLOWABLE) {
							if (pages != null) {
								int page = pages.length() == 0 ? 1 : PageLoader.getPrecedingPage(pages.optInt(0), content.isSyntheticSpread());

								params.percentage = (float) page / (float) pageCount;
								if (content.left != null && content.right != null) {
									switch (params.pageProgressionDirection) {
										case LTR:
											target.changePage(target == leftWebView ? page : page + 1);
											break;
										case RTL:
											target.changePage(target == rightWebView ? page : page + 1);
											break;
										default:
											break;
									}
								} else {
									target.changePage(page);
								}
							}
						} else {
							target.changePage(1);
						}
					}
				}
			});
		}

		@Override
		public void onHitTested(final JSONObject result) {
			if (destroyed || isWebViewValid(target) == false || hitTestResult == null) return;
			synchronized (EpubContentView.this) {
				// a new touch may reset the field meanwhile: the result of this hit test is filled
				HitTestResult hitTestResult = EpubContentView.this.hitTestResult;
				if (hitTestResult == null) return;
				hitTestResult.nodeName = result.isNull("nodeName") ? null : result.optString("nodeName");
				hitTestResult.hasClickable = result.optBoolean("hasClickable");
				hitTestResult.windowHasClickable = result.optBoolean("windowHasClickable");
				hitTestResult.hasLink = result.optBoolean("hasLink");
				hitTestResult.hasScroll = result.optBoolean("hasScroll");
				hitTestResult.windowHasScroll = result.optBoolean("windowHasScroll");
				hitTestResult.isTextInput = result.optBoolean("isTextInput");
				hitTestResult.mediaOverlay = result.isNull("mediaOverlay") ? null : result.optString("mediaOverlay");

				// update attributes
				JSONObject attributes = result.optJSONObject("attributes");
				if (attributes != null) {
					for (@SuppressWarnings("unchecked")
							Iterator<String> it = attributes.keys(); it.hasNext();) {
						String key = it.next();

						hitTestResult.attributes.put(key, attributes.isNull(key) ? null : attributes.optString(key));
					}
				}

				// update rect
				Rect r_D = getRect_PtoD(target, result.optJSONObject("rect"));
				if (r_D != null) hitTestResult.rect_D.set(r_D);

				if (hitTestResult != null && hitTestResult.isTextInput) {
					inputRect_C.set(getRect_StoC(getRect_DtoS(hitTestResult.rect_D)));
				}
			}
		}

		@Override
		public void onLinkClick(String href) {
			if (destroyed || isWebViewValid(target) == false) return;

			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("href", href);
			manager.onClick(EpubContentView.this, null, 0, 0, target.getItemref(), "a", attributes);
		}

		@Override
		public void onSearched(final JSONObject result) {}

		@Override
		public void onSelectionChanged(final JSONObject result) {
			LogUtil.d(" :: EpubContentView :: Bridge :: onSelectionChanged() :: result : "+result.toString());

			if (destroyed || isWebViewValid(target) == false) return;
			Variables v = target == leftWebView ? leftVars : rightVars;
			boolean confirm = result.has("startCfi");
			JSONArray rects = result.optJSONArray("rects");
			EpubAnnotationArea area = new EpubAnnotationArea();

			area.viewDirection = v.viewDirection;
			startHandleDrawable = params.theme.getStartHandleDrawable(area.viewDirection);
			endHandleDrawable = params.theme.getEndHandleDrawable(area.viewDirection);

			Rect r_S = new Rect();

			if (rects != null) {
				for (int i = 0; i < rects.length(); i++) {
					Rect r_D = getRect_PtoD(target, rects.optJSONObject(i));

					// r_S is built from the first rect only; the manager receives it as the
					// selection's start.
					if (i == 0) r_S.union(getRect_DtoC(r_D));
					if (r_D != null) area.addRect(r_D);
				}
			}
			if (confirm) {
				Rect r_C = getRect_C(area);
				if (area.rects.size() > 0) {
					if (startHandleDrawable != null) {
						startHandleRect.set(0, 0, startHandleDrawable.getIntrinsicWidth(), startHandleDrawable.getIntrinsicHeight());

						Rect r_D = area.rects.get(0);
						int x = 0, y = 0;

						switch (area.viewDirection) {
						case VERTICAL:
							x = r_D.right;
							y = r_D.top - startHandleRect.height() / 2;
							break;
						case RTL:
							x = r_D.right - startHandleRect.width() / 2;
							y = r_D.top - startHandleRect.height();
							break;
						default:
							// Default (LTR) start handle: centred on the first rect's left edge
							// and sitting above it. Example: rect left 100, top 200 and a 40×60
							// handle give (80, 140).
							x = r_D.left - startHandleRect.width() / 2;
							y = r_D.top - startHandleRect.height();
							break;
						}
						startHandleRect.offsetTo(x, y);
						r_C.union(getRect_DtoC(startHandleRect));
					}
					if (endHandleDrawable != null) {
						endHandleRect.set(0, 0, endHandleDrawable.getIntrinsicWidth(), endHandleDrawable.getIntrinsicHeight());

						Rect r_D = area.rects.get(area.rects.size() - 1);
						int x = 0, y = 0;

						switch (area.viewDirection) {
						case VERTICAL:
							x = r_D.left - endHandleRect.width();
							y = r_D.bottom - endHandleRect.height() / 2;
							break;
						case RTL:
							x = r_D.left - endHandleRect.width() / 2;
							y = r_D.bottom;
							break;
						default:
							// Default end handle: centred on the last rect's right edge and
							// hanging below it. Example: right 300, bottom 240 and a 40-wide
							// handle give (280, 240).
							x = r_D.right - endHandleRect.width() / 2;
							y = r_D.bottom;
							break;
						}
						endHandleRect.offsetTo(x, y);
						r_C.union(getRect_DtoC(endHandleRect));
					}
				}
				EpubAnnotation annotation = new EpubAnnotation();
				Itemref itemref = target.getItemref();
				annotation.setCfi("epubcfi(" + itemref.getCfi().getPath().toString() + "," + result.optString("startCfi") + "," + result.optString("endCfi") + ")");
				annotation.setSelectedText(result.isNull("selectedText") ? null : result.optString("selectedText"));
				area.annotation = annotation;
				// selection area type
				area.type = 1;
				textSelection = area;
				manager.onAnnotationSelected(EpubContentView.this, area.annotation, r_S, r_C, v.viewDirection);
			} else {
				textSelection = area;
			}
			postInvalidate();
		}

		@Override
		public void onSelectionCleared(final JSONObject result) {
			LogUtil.d(" :: EpubContentView :: Bridge :: onSelectionCleared() :: result : "+result.toString());

			if (destroyed || isWebViewValid(target) == false) return;
			clearSelection();
		}

		@Override
		public void onAnnotationCalculated(final JSONObject result) {
			LogUtil.d(" :: EpubContentView :: Bridge :: onAnnotationCalculated() :: result : "+result.toString());

			if (destroyed || isWebViewValid(target) == false) return;

			Variables v = target == leftWebView ? leftVars : rightVars;
			JSONArray annotations = result.optJSONArray("annotations");
			if (annotations != null) {
				synchronized (annotationAreaMap) {
					for (int i = 0; i < annotations.length(); i++) {
						JSONObject annotation = annotations.optJSONObject(i);
						int type = annotation.optInt("type");
						EpubAnnotationArea area = null;
						// 2: cfi area, 0: normal annotation area
						if (type == 2) {
							area = cfiArea;
						} else if (type == 0) {
							String key = annotation.isNull("key") ? null : annotation.optString("key");
							if (key != null) area = annotationAreaMap.get(key);
						}
						if (area != null) {
							area.viewDirection = v.viewDirection;
							area.visible = annotation.optBoolean("visible");
							JSONArray rects = annotation.optJSONArray("rects");
							if (rects != null) {
								for (int j = 0; j < rects.length(); j++) {
									Rect r_D = getRect_PtoD(target, rects.optJSONObject(j));
									if (r_D != null) area.addRect(r_D);
								}

								if (type == 2
										&& (area.rects.size() == 0 || (area.rects.size() == 1 && area.rects.get(0).isEmpty()))){
									area.point = new Point();
									if(area.rects.size() == 1){
										Rect r = area.rects.remove(0);
										area.path.reset();
										area.point.set(r.left, r.top);
									}
								}

								if (area.rects.size() > 0 && area.type == EpubAnnotationArea.TYPE_ANNOTATION && NamoUtil.isEmpty(area.annotation.getNote()) == false && noteDrawable != null) {
									area.noteRect = new Rect(0, 0, noteDrawable.getIntrinsicWidth(), noteDrawable.getIntrinsicHeight());

									Rect start = area.rects.get(0);
									switch (area.viewDirection) {
									case VERTICAL:
									case RTL:
										area.noteRect.offsetTo(start.right - area.noteRect.width() / 2, start.top - area.noteRect.height() / 2);
										break;
									default:
										area.noteRect.offsetTo(start.left - area.noteRect.width() / 2, start.top - area.noteRect.height() / 2);
										break;
									}
								}
							}
						}
					}
				}
			}

			postInvalidate();
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			showFullScreenVideo(view, callback);
			manager.onFullScreenShow(EpubContentView.this, view);
		}

		@Override
		public void onHideCustomView() {
			hideFullScreenVideo();
			manager.onFullScreenHide(EpubContentView.this);
		}

		@Override
		public void onScaleChanged(float oldScale, final float newScale) {
			
		}

		@Override
		public void onLayoutChange(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {}

		@Override
		public void onMediaOverlayStateChanged(final JSONObject result) {
			if (manager != null) manager.onMediaOverlayStateChanged(EpubContentView.this, target.getItemref(), result);

		}

		@Override
		public void onVideoStateChanged(final JSONObject result) {
			post(new Runnable() {

						@Override
						public void run() {
							if (destroyed) return;

							String state = result.optString("state");
							if ("play".equals(state)) {
								if (useScale) {
									changeScale(1.0f, 0, 0, false);
								} else {
									manager.getEpubView().setLayerType(View.LAYER_TYPE_NONE, null);
									LogUtil.d("LAYER_TYPE_CHANGED", "onVideoStateChanged. LAYER_TYPE_NONE");
								}
							}
						}
					});
		}

		@Override
		public void onApiCalled(final JSONObject result) {
			post(new Runnable() {

						@Override
						public void run() {
							if (destroyed || isWebViewValid(target) == false) return;
							manager.onApiCalled(EpubContentView.this, target.getItemref(), result);
						}
					});
		}

		@Override
		public void onTTSChanged(final JSONObject result) {
			post(new Runnable() {

                @Override
                public void run() {
                    if (destroyed || isWebViewValid(target) == false) return;
                    manager.onTTSChanged(EpubContentView.this, target.getItemref(), result);
                }
            });
		}

	}


	/**
	 * Pinch zoom. While pinching, the factor is applied live to a matrix seeded from the transform
	 * at the start. onScaleEnd commits it to scale, and endScale, run on finger up, reports it to
	 * the manager.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private Matrix m = new Matrix();

		private float scaleFactor = 1f;
		private float oldScale;

		/**
		 * Returns true even when ignoring the pinch. scaleBegined is set before the checks, so a
		 * refused pinch still blocks long press.
		 */
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (interactable == false) return true;

			scaleBegined = true;

			if (scaling || onWaitScaleEnd || isKeyboardShowing()) return true;

			scaling = true;
			oldScale = -1f;

			scaleFactor = 1f;

			m.reset();
			m.postScale(getScaleX(), getScaleY());
			m.postTranslate(getTranslationX(), getTranslationY());

			if (scaling) pauseMedia(true);

			return true;
		}

		/**
		 * The wanted scale is the committed scale × the factor already applied × the detector's
		 * factor, clamped; only the ratio to the factor already applied is posted to the matrix.
		 * Example: scale 1, applied 1.2, detector 1.1 give 1.32, and the matrix is scaled by 1.1.
		 */
		public boolean onScale(ScaleGestureDetector detector) {
			if (interactable == false || scaling == false || onWaitScaleEnd || isKeyboardShowing()) return false;

			float newScale = scale * scaleFactor * detector.getScaleFactor();

			newScale = Math.min(Math.max(newScale, MIN_SCALE), settings.maxScale);

			float newScaleFactor = newScale / scale;
			float scaleFactorDiff = newScaleFactor / scaleFactor;

			m.postScale(scaleFactorDiff, scaleFactorDiff, detector.getFocusX() * getScaleX() + origin.x, detector.getFocusY() * getScaleY() + origin.y);

			RectF r = new RectF(frameRect);
			m.mapRect(r);
			float[] v = getScaleMatrixValue(m, r);

			setPivotX(0);
			setPivotY(0);
			setScaleX(v[Matrix.MSCALE_X]);
			setScaleY(v[Matrix.MSCALE_Y]);
			setTranslationX(v[Matrix.MTRANS_X]);
			setTranslationY(v[Matrix.MTRANS_Y]);

			updateOrigin();

			scaleFactor = newScaleFactor;

			return false;
		}

		/**
		 * Commits the pinch. oldScale is kept only if the factor moved, so endScale reports only
		 * real changes; onWaitScaleEnd blocks further scaling until finger up.
		 */
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (interactable == false || scaling == false || onWaitScaleEnd || isKeyboardShowing()) return;

			onWaitScaleEnd = true;

			if (scaleFactor != 1f) {
				oldScale = scale;
			}

			scale = scale * scaleFactor;
			frameRect_S.set(getRect_DtoS(frameRect));
		}

		/**
		 * Called from dispatchTouchEvent on ACTION_UP; clears both scaling flags and notifies the
		 * manager.
		 */
		public void endScale() {
			if (interactable == false || scaling == false || isKeyboardShowing()) return;

			scaling = false;
			onWaitScaleEnd = false;

			if (oldScale > 0f) manager.onScaleChanged(EpubContentView.this, scale, oldScale);
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private PointF prevPoint = new PointF();

		/**
		 * Prepares a gesture: it clears the last hit result, records the edge fit, and handles
		 * selection handles or clears the selection. A tap on an annotation or note icon notifies
		 * the manager and cancels the gesture. Any other touch on a child starts an asynchronous
		 * hit test. It returns false while the spine or a thumbnail is loading.
		 */
		@SuppressLint("NewApi")
		public boolean onDown(MotionEvent e) {
			if (manager.isSpineLoading())
				return false;

			if (destroyed || e == null || manager.isThumbnailShowing() == true) return false;

			EpubWebView child = findChildFromPoint(e);
			EpubContentView.this.hitTestResult = null;

			if (child != null) {
				child.requestFocus();
			}

			scaleBegined = false;
			touchCanceled = false;

			Matrix m = new Matrix();
			m.postScale(getScaleX(), getScaleY());
			m.postTranslate(getTranslationX(), getTranslationY());
			RectF r = new RectF(frameRect);
			m.mapRect(r);

			leftFit = rightFit = false;

			// One-pixel slack. Example: a frame mapped to left −0.5 still counts as fitting on the
			// left.
			if (r.left + 1f >= 0f) leftFit = true;
			if (r.right - 1f <= initialWidth) rightFit = true;

			if (selecting) {
				if (contains_D(startHandleRect, e)) {
					startHandleDownPoint = new Point(Math.round(e.getX()),Math.round(e.getY()));
					startHandleDownRect = new Rect(startHandleRect);

				} else if (contains_D(endHandleRect, e)) {
					endHandleDownPoint = new Point(Math.round(e.getX()),Math.round(e.getY()));
					endHandleDownRect = new Rect(endHandleRect);
				} else {
					// clear selection
					clearSelection();
					touchCanceled = true;
					return true;
				}
			} else {
				if (currentSelection != null) {
					// clear selection
					clearSelection();
					touchCanceled = true;
					return true;
				} else if (child != null) {
					// check annotation Area
					Variables v = child == leftWebView ? leftVars : rightVars;

					synchronized (annotationAreaMap) {
						for (String key : annotationAreaMap.keySet()) {
							EpubAnnotationArea area = annotationAreaMap.get(key);

							// Tapping a note icon notifies the manager with the icon's rect.
							// Tapping a highlighted rect notifies it with the first rect as the
							// start.
							if (area.noteRect != null && contains_D(area.noteRect, e)) {
								currentSelection = area;
								touchCanceled = true;
								manager.onAnnotationSelected(EpubContentView.this, area.annotation, area.noteRect, getRect_C(area), v.viewDirection);
								return true;
							}
							boolean found = false;

							int i = 0;
							Rect r_S = new Rect();

							for (Rect _r : area.rects) {
								if (i == 0) r_S = _r;

								i++;

								if (contains_D(_r, e)) {
									currentSelection = area;
									touchCanceled = true;
									found = true;
									break;
								}
							}
							if (found) {
								manager.onAnnotationSelected(EpubContentView.this, area.annotation, r_S, getRect_C(area), v.viewDirection);
								return true;
							}
						}
					}

					// Created before the request, so onHitTested has an object to fill when the
					// answer arrives.
					hitTestResult = new HitTestResult();
					hitTestResult.child = child;

					child.hitTest(getPoint_DtoP(child, e));
				}
			}
			return false;
		}

		/**
		 * Taps go, in order: to a text input (show keyboard), binding or note-reference elements,
		 * links, a media overlay the manager accepts, or non-clickable content, each reported as a
		 * click. Touches with no hit result are reported as plain clicks. When the element itself
		 * is clickable, the tap is left to the web view.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (destroyed || e == null || scaling || touchCanceled || manager.isThumbnailShowing() == true) return false;

			int x = getX_DtoC(Math.round(e.getX()));
			int y = getY_DtoC(Math.round(e.getY()));

			if (interactable == false) {
				manager.onClick(EpubContentView.this, null, x, y, null, null, null);
				return true;
			}

			if (hitTestResult != null && hitTestResult.isTextInput) {
				focusedWebView = hitTestResult.child;

				InputMethodManager inputMethodManager = (InputMethodManager) focusedWebView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				focusedWebView.requestFocus();
				inputMethodManager.showSoftInput(focusedWebView, 0);
                return true;
                
			}
			
			if (hitTestResult != null) {
				if ("namo_bindings".equals(hitTestResult.nodeName)) {
					manager.onClick(EpubContentView.this, null, x, y, hitTestResult.child.getItemref(), hitTestResult.nodeName, hitTestResult.attributes);
					return true;
				} else if ("namo_noteref".equals(hitTestResult.nodeName)){
					manager.onClick(EpubContentView.this, getRect_DtoC(hitTestResult.rect_D), x, y, hitTestResult.child.getItemref(), hitTestResult.nodeName, hitTestResult.attributes);
					return true;
                }else if (hitTestResult.hasLink) {
					manager.onClick(EpubContentView.this, null, x, y, hitTestResult.child.getItemref(), hitTestResult.nodeName, hitTestResult.attributes);
					return true;
				} else if(NamoUtil.isEmpty(hitTestResult.mediaOverlay) == false
						&& manager.onMediaOverlayClick(EpubContentView.this, hitTestResult.child.getItemref(), hitTestResult.mediaOverlay)){
					return true;
				} else if (hitTestResult.hasClickable == false) {
					manager.onClick(EpubContentView.this, null, x, y, hitTestResult.child.getItemref(), hitTestResult.nodeName, hitTestResult.attributes);
					return true;
				}
			} else {
				manager.onClick(EpubContentView.this, null, x, y, null, null, null);
				return true;
			}

			return true;
		}

		/**
		 * With a selection handle held, moves the handle and sends its tip to the web view as the
		 * new selection bound. Otherwise it pans the zoomed view, clamped so the frame never
		 * leaves a gap at the view's edges.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (destroyed || e1 == null || e2 == null || interactable == false || scaling || e2.getPointerCount() != 1 || touchCanceled || manager.isThumbnailShowing() == true) return false;

			if (selecting && (startHandleDownPoint != null || endHandleDownPoint != null) && textSelection != null) {
				if (scrolling == false) skipFling = false;
				scrolling = true;

				ViewDirection viewDirection = focusedWebView == leftWebView ? leftVars.viewDirection : rightVars.viewDirection;

				int pivotX, pivotY;

				if (startHandleDownPoint != null) {
					startHandleRect.set(startHandleDownRect);
					startHandleRect.offset(Math.round(e2.getX()) - startHandleDownPoint.x, Math.round(e2.getY()) - startHandleDownPoint.y);

					// The tip is the handle edge that touches the text: for LTR and RTL the bottom
					// centre of the start handle and the top centre of the end handle; for
					// vertical text their left and right edges.
					switch (viewDirection) {
					case VERTICAL:
						pivotX = startHandleRect.left;
						pivotY = startHandleRect.centerY();
						break;
					case RTL:
						pivotX = startHandleRect.centerX();
						pivotY = startHandleRect.bottom;
						break;
					default:
						pivotX = startHandleRect.centerX();
						pivotY = startHandleRect.bottom;
						break;
					}

					if (focusedWebView != null) focusedWebView.changeSelectionBounds(true, new PointF(getX_DtoP(focusedWebView, pivotX), getY_DtoP(focusedWebView, pivotY)));
				} else if (endHandleDownPoint != null) {
					endHandleRect.set(endHandleDownRect);
					endHandleRect.offset(Math.round(e2.getX()) - endHandleDownPoint.x, Math.round(e2.getY()) - endHandleDownPoint.y);

					switch (viewDirection) {
					case VERTICAL:
						pivotX = endHandleRect.right;
						pivotY = endHandleRect.centerY();
						break;
					case RTL:
						pivotX = endHandleRect.centerX();
						pivotY = endHandleRect.top;
						break;
					default:
						pivotX = endHandleRect.centerX();
						pivotY = endHandleRect.top;
						break;
					}

					if (focusedWebView != null) focusedWebView.changeSelectionBounds(false, new PointF(getX_DtoP(focusedWebView, pivotX), getY_DtoP(focusedWebView, pivotY)));
				}
				skipFling = true;
				return false;
			} else {
				if (scrolling == false) {
					skipFling = false;
					scrolling = true;
					// Pan distances are recomputed in screen space from prevPoint plus origin,
					// because translating the view moves the event coordinates with it.
					prevPoint.set(e1.getX() + origin.x, e1.getY() + origin.y);
				}
				if (scale == 1f || isKeyboardShowing() || (hitTestResult != null && hitTestResult.hasScroll)) {
					return false;
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && manager.getEpubView().getLayerType() != View.LAYER_TYPE_NONE) {
						manager.getEpubView().setLayerType(View.LAYER_TYPE_NONE, null);
						LogUtil.d("LAYER_TYPE_CHANGED", "onScroll. LAYER_TYPE_NONE");
					}
					distanceX = prevPoint.x - (e2.getX() + origin.x);
					distanceY = prevPoint.y - (e2.getY() + origin.y);

					prevPoint.set(e2.getX() + origin.x, e2.getY() + origin.y);

					// Example: view width 1080, frame 0..2160 and origin.x −500. A drag of 600 to
					// the right would leave the left edge at 100, so distanceX becomes −500 and
					// the translation stops with the edge at 0.
					if (frameRect_S.width() <= getWidth()) {
						distanceX = 0;
					} else if (frameRect_S.left + origin.x - distanceX <= 0 && frameRect_S.right + origin.x - distanceX >= getWidth()) {
						distanceX = distanceX + 0;
					} else if (frameRect_S.left + origin.x - distanceX > 0) {
						distanceX = frameRect_S.left + origin.x;
					} else {
						distanceX = frameRect_S.right - getWidth() + origin.x;
					}

					if (frameRect_S.height() <= getHeight()) {
						distanceY = 0;
					} else if (frameRect_S.top + origin.y - distanceY <= 0 && frameRect_S.bottom + origin.y - distanceY >= getHeight()) {
						distanceY = distanceY + 0;
					} else if (frameRect_S.top + origin.y - distanceY > 0) {
						distanceY = frameRect_S.top + origin.y;
					} else {
						distanceY = frameRect_S.bottom - getHeight() + origin.y;
					}

					setTranslationX(getTranslationX() - distanceX);
					setTranslationY(getTranslationY() - distanceY);

					updateOrigin();
				}
			}

			return false;
		}

		/**
		 * Finishes a scroll on finger up: a handle drag confirms the new selection bounds;
		 * otherwise hasScroll is cleared so the next fling is not blocked by an inner scroller.
		 */
		public void endScroll(MotionEvent upEvent) {
			if (destroyed || interactable == false || scaling || touchCanceled || manager.isThumbnailShowing() == true) return;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				LogUtil.d("LAYER_TYPE_CHANGED", scale == 1f ? "endScroll. LAYER_TYPE_NONE" : "endScroll. LAYER_TYPE_SOFTWARE");
			}

			if (selecting) {
				startHandleDownPoint = null;
				endHandleDownPoint = null;
				startHandleDownRect = null;
				endHandleDownRect = null;

				if (focusedWebView != null) {
					focusedWebView.confirmSelection();
				}
			} else if (hitTestResult != null) {
				hitTestResult.hasScroll = false;
			}

			scrolling = false;
		}

		/**
		 * Passes a fling on when interaction is off, a thumbnail is showing, or it ends a plain
		 * scroll with no handle drag and no inner scroller, at scale 1 or at a fitted edge. It is
		 * posted with copies of both events, and a null event drops it.
		 */
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			if (manager.isSpineLoading())
				return false;

			if (destroyed || scaling || touchCanceled) return false;
			synchronized (EpubContentView.this) {
				if (interactable == false
						|| manager.isThumbnailShowing() == true
						|| (scaling == false && scrolling && skipFling == false
								&& (hitTestResult == null || hitTestResult.hasScroll == false)
								&& (scale == 1f || leftFit || rightFit))) {
					// Forwarding is posted rather than called directly, so the manager handles the
					// fling after the current touch dispatch has returned, with copies of the events
					// that the framework recycles by then.
					final MotionEvent c1 = e1 == null ? null : MotionEvent.obtain(e1), c2 = e2 == null ? null : MotionEvent.obtain(e2);
					postDelayed(new Runnable() {

								@Override
								public void run() {
									if (destroyed || c1 == null || c2 == null) return;

									manager.onFling(EpubContentView.this, c1, c2, velocityX, velocityY);
								}
							}, 0);
				}
			}
			return false;
		}

		/**
		 * A reflowable image is first offered to the manager. Otherwise the zoom toggles: at 1 it
		 * goes to doubleTapScale; zoomed, it goes to maxScale when that setting is on and max is
		 * not reached, and back to 1 otherwise.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			if (destroyed || useScale == false || e == null || scaling || touchCanceled || manager.isThumbnailShowing() == true) return false;

			int x = getX_DtoC(Math.round(e.getX()));
			int y = getY_DtoC(Math.round(e.getY()));

			if (interactable == false) {
				manager.onDblClick(EpubContentView.this, x, y, null, null, null);
				return true;
			}

			if (isKeyboardShowing()) return true;


			if (hitTestResult != null
					&& content.getRenditionLayout() == RenditionLayout.REFLOWABLE
					&& "img".equalsIgnoreCase(hitTestResult.nodeName)
					&& manager.onDblClick(EpubContentView.this, x, y, hitTestResult.child.getItemref(), hitTestResult.nodeName, hitTestResult.attributes)) {
				return true;
			}

			if (useScale) {
				if (scale == 1f) {
					changeScale(settings.doubleTapScale, x, y, true);
				} else {
					if(settings.isDoubleTapScaleToMax && scale < settings.maxScale){
						changeScale(settings.maxScale, x, y, true);
					}else {
						changeScale(1f, x, y, true);
					}
				}
			}
			return true;
		}

		/**
		 * Starts text selection on a reflowable child only. It is blocked by a second finger, a
		 * held handle or a cancelled touch.
		 */
		public void onLongPress(MotionEvent e) {
			if (destroyed || e == null || interactable == false || scaleBegined || startHandleDownPoint != null || endHandleDownPoint != null || touchCanceled || manager.isThumbnailShowing() == true) {
				return;
			}

			EpubWebView child = findChildFromPoint(e);

			if (child != null && child.getItemref().isReflowableLayout()) {
				selecting = true;
				focusedWebView = child;

				// start selection
				child.startSelection(getPoint_DtoP(child, e));
			}
		}
	}

    /**
     * Holds the view weakly, so queued messages do not keep a destroyed view alive. Each request
     * increments checksum and schedules a delayed message carrying that value; only the latest one
     * normalizes. Example: two quick requests make checksum 2, and the delayed message carrying 1
     * is ignored.
     */
    private static class ThumbnailHandler extends Handler {
		private static final int MSG_DISPLAY_THUMBNAIL_REQUESTED = 1;
		private static final int MSG_INTERNAL_DELAY = 2;

		private WeakReference<EpubContentView> ref;

		private int checksum = 0;

		ThumbnailHandler(EpubContentView w) {
			ref = new WeakReference<EpubContentView>(w);
		}

		@Override
		public void handleMessage(Message msg) {
            if (ref == null || ref.get() == null) return;

            switch (msg.what) {
                case MSG_DISPLAY_THUMBNAIL_REQUESTED:
                    ++checksum;
                    LogUtil.d("THUMBNAIL_DISPLAY", "MSG_REQUESTED, checksum : " + checksum);

                    Message m = new Message();
                    m.what = MSG_INTERNAL_DELAY;
                    m.arg1 = checksum;

                    sendMessageDelayed(m, ref.get().settings.loadingDelay);
                    break;

                case MSG_INTERNAL_DELAY:
                    if (checksum == msg.arg1) {
                        ref.get().normalize();
                        LogUtil.d("THUMBNAIL_DISPLAY", "MSG_INTERNAL_DELAY, checksum checked, " + checksum);
                    }
                    break;

                default:
                    break;
            }
        }
	}
}
