package com.mitabex.epub;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mitabex.epub.model.EpubAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * {@link EpubContentView}에서 여러 변수와 메소드들을 모아놓은 클래스.
 * 
 * @see EpubContentView
 */
class EpubContentViewHelper extends FrameLayout {
	/**
	 * Lower bound for zoom; a scale below 1.0 would let the page shrink smaller than the view.
	 */
	protected static final float MIN_SCALE = 1.0f;
	protected static final int BLANK_PAGE_SIZE = 200;
	protected static final int CFI_POINT_ARROW_SIZE = 10;
	protected static final int CFI_POINT_ARROW_STROKE_WIDTH = 3;
	protected static final int KEYBOARD_MARGIN = 15;
	/**
	 * Pixel sizes below are derived once from dp constants; for example at density 2.0 the arrow
	 * size of 10 becomes 20 px and the keyboard margin of 15 becomes 30 px.
	 */
	protected final float density = getResources().getDisplayMetrics().density;
	protected final int cfiPointArrowSize = Math.round(CFI_POINT_ARROW_SIZE * density);
	protected final int cfiPointStrokeWidth = Math.round(CFI_POINT_ARROW_STROKE_WIDTH * density);
	protected final int keyboardMargin = Math.round(KEYBOARD_MARGIN * density);

	EpubContentViewHelper(Context context) {
		super(context);
	}

	/**
	 * {@link EpubManagerImpl.Params} 와 {@link EpubContentView.Content} 객체를 임시로 보관하는 클래스
	 */
	protected static class TempLoadArguments {
		EpubManagerImpl.Params params;
		EpubContentView.Content content;
		boolean loadImmediately;
	}

	/**
	 * {@link EpubContentView} 의 상태, 크기값을 가지는 변수들을 모아놓은 클래스
	 */
	protected static class Variables {
		int page;
		EpubSettings.ViewDirection viewDirection;
		boolean finished;
		List<Rect> videoRects;
		Map<String, JSONObject> mediaOverlayMap;
		float initialScale;
		Rect rect;

		/**
		 * initialScale of 0 means no scale has been captured yet.
		 */
		Variables() {
			videoRects = new ArrayList<Rect>();
			initialScale = 0;
			rect = new Rect();
		}

		/**
		 * {@link EpubContentView} 초기화 메소드
		 */
		void initialize() {
			page = 0;
			viewDirection = EpubSettings.ViewDirection.LTR;
			finished = false;
			synchronized (videoRects) {
				videoRects.clear();
			}
		}
	}

	/**
	 * WebView 터치 핸들링 결과를 저장하는 클래스
	 */
	protected static class HitTestResult {
		Map<String, String> attributes;
		boolean hasClickable;
		boolean hasLink;
		boolean hasScroll;
		boolean windowHasClickable;
		boolean windowHasScroll;
		boolean isTextInput;
		/**
		 * The _D suffix marks a rectangle in D coordinates, the same convention as the conversion
		 * routines.
		 */
		Rect rect_D;
		String mediaOverlay;
		String nodeName;
		EpubWebView child;

		HitTestResult() {
			attributes = new HashMap<String, String>();
			rect_D = new Rect();
		}
	}

	/**
	 * {@link EpubAnnotation} 의 각 영역들을 표현하는 클래스
	 */
	protected static class EpubAnnotationArea {
		public static final int TYPE_ANNOTATION = 0;
		public static final int TYPE_TEXT_SELECTION = 1;
		public static final int TYPE_CFI = 2;
		int type;
		EpubAnnotation annotation;
		List<Rect> rects = new ArrayList<Rect>();
		Rect noteRect;
		Path path = new Path();
		Point point;
		EpubSettings.ViewDirection viewDirection;
		boolean visible;
		float lineWidth;

		/**
		 * Keeps the raw rectangle for hit testing and adds only the drawn shape to path: a thin
		 * line for strike and underline, the full rectangle otherwise, including when annotation
		 * is null.
		 */
		public void addRect(Rect rect) {
			rects.add(rect);
			if (annotation != null && annotation.getType() == EpubAnnotation.Type.STRIKE) {
				if (viewDirection == EpubSettings.ViewDirection.VERTICAL) {
					path.addRect(rectToVerticalStrike(rect), Path.Direction.CW);
				}
				else {
					path.addRect(rectToStrike(rect), Path.Direction.CW);
				}

			}
			else if (annotation != null && annotation.getType() == EpubAnnotation.Type.UNDERLINE) {
				if (viewDirection == EpubSettings.ViewDirection.VERTICAL) {
					path.addRect(rectToVerticalLine(rect), Path.Direction.CW);
				}
				else {
					path.addRect(rectToBottomLine(rect), Path.Direction.CW);
				}
			}
			else {
				path.addRect(new RectF(rect), Path.Direction.CW);
			}
		}

		/**
		 * Keeps the bottom lineWidth of the rectangle; with bottom 40 and lineWidth 2 the line
		 * spans 38 to 40.
		 */
		private RectF rectToBottomLine(Rect rect) {
			RectF lineRect = new RectF(rect);
			lineRect.top = lineRect.bottom - lineWidth;
			return lineRect;
		}

		private RectF rectToVerticalLine(Rect rect) {
			RectF lineRect = new RectF(rect);
			lineRect.right = lineRect.left + lineWidth;
			return lineRect;
		}

		/**
		 * Centers a band of lineWidth on the rectangle's middle; with top 10, bottom 30 and
		 * lineWidth 2 the band spans 19 to 21.
		 */
		private RectF rectToStrike(Rect rect) {
			RectF lineRect = new RectF(rect);
			lineRect.top = Math.round((lineRect.top + lineRect.bottom) / 2) - lineWidth / 2;
			lineRect.bottom = lineRect.top + lineWidth;
			return lineRect;
		}

		private RectF rectToVerticalStrike(Rect rect) {
			RectF lineRect = new RectF(rect);
			lineRect.left = Math.round((lineRect.left + lineRect.right) / 2) - lineWidth / 2;
			lineRect.right = lineRect.left + lineWidth;
			return lineRect;
		}
	}

	/* Coordinate conversion routines */

	/**
	 * D 좌표계에서 S 좌표계 값으로 변환
	 */
	protected int getX_DtoS(int x_D) {
		return Math.round(x_D * getScaleX());
	}

	/**
	 * D 좌표계에서 S 좌표계 값으로 변환
	 */
	protected int getY_DtoS(int y_D) {
		return Math.round(y_D * getScaleY());
	}

	/**
	 * S 좌표계에서 D 좌표계 값으로 변환
	 */
	protected int getX_StoD(int x_S) {
		return Math.round(x_S / getScaleX());
	}

	/**
	 * S 좌표계에서 D 좌표계 값으로 변환
	 */
	protected int getY_StoD(int y_S) {
		return Math.round(y_S / getScaleY());
	}

	/**
	 * D 좌표계에서 I 좌표계 값으로 변환
	 */
	protected int getX_DtoI(View view, int x_D) {
		return x_D - view.getLeft();
	}

	/**
	 * D 좌표계에서 I 좌표계 값으로 변환
	 */
	protected int getY_DtoI(View view, int y_D) {
		return y_D - view.getTop();
	}

	/**
	 * S 좌표계에서 C 좌표계 값으로 변환
	 */
	protected int getX_StoC(int x_S) {
		return x_S + Math.round(getTranslationX());
	}

	/**
	 * S 좌표계에서 C 좌표계 값으로 변환
	 */
	protected int getY_StoC(int y_S) {
		return y_S + Math.round(getTranslationY());
	}

	/**
	 * C 좌표계에서 S 좌표계 값으로 변환
	 */
	protected int getX_CtoS(int x_C) {
		return x_C - Math.round(getTranslationX());
	}

	/**
	 * C 좌표계에서 S 좌표계 값으로 변환
	 */
	protected int getY_CtoS(int y_C) {
		return y_C - Math.round(getTranslationY());
	}

	/**
	 * P 좌표계에서 I 좌표계 값으로 변환
	 */
	protected int getX_PtoI(View view, float x_P) {
		return Math.round(x_P * view.getWidth());
	}

	/**
	 * P 좌표계에서 I 좌표계 값으로 변환
	 */
	protected int getY_PtoI(View view, float y_P) {
		return Math.round(y_P * view.getHeight());
	}

	/**
	 * P 좌표계에서 D 좌표계 값으로 변환
	 */
	protected int getX_PtoD(EpubWebView webView, float x_P) {
		return getX_ItoD(webView, getX_PtoI(webView, x_P));
	}

	/**
	 * P 좌표계에서 D 좌표계 값으로 변환
	 */
	protected int getY_PtoD(EpubWebView webView, float y_P) {
		return getY_ItoD(webView, getY_PtoI(webView, y_P));
	}

	/**
	 * I 좌표계에서 D 좌표계 값으로 변환
	 */
	protected int getX_ItoD(View view, int x_I) {
		return x_I + view.getLeft();
	}

	/**
	 * I 좌표계에서 D 좌표계 값으로 변환
	 */
	protected int getY_ItoD(View view, int y_I) {
		return y_I + view.getTop();
	}

	/**
	 * D 좌표계에서 C 좌표계 값으로 변환
	 */
	protected int getX_DtoC(int x_D) {
		return getX_StoC(getX_DtoS(x_D));
	}

	/**
	 * D 좌표계에서 C 좌표계 값으로 변환
	 */
	protected int getY_DtoC(int y_D) {
		return getY_StoC(getY_DtoS(y_D));
	}

	/**
	 * C 좌표계에서 D 좌표계 값으로 변환
	 */
	protected int getX_CtoD(int x_C) {
		return getX_StoD(getX_CtoS(x_C));
	}

	/**
	 * C 좌표계에서 D 좌표계 값으로 변환
	 */
	protected int getY_CtoD(int y_C) {
		return getY_StoD(getY_CtoS(y_C));
	}

	/**
	 * I 좌표계에서 P 좌표계 값으로 변환
	 */
	protected float getX_ItoP(View view, int x_I) {
		return ((float) x_I) / view.getWidth();
	}

	/**
	 * I 좌표계에서 P 좌표계 값으로 변환
	 */
	protected float getY_ItoP(View view, int y_I) {
		return ((float) y_I) / view.getHeight();
	}

	/**
	 * D 좌표계에서 P 좌표계 값으로 변환
	 */
	protected float getX_DtoP(View view, int x_D) {
		return getX_ItoP(view, getX_DtoI(view, x_D));
	}

	/**
	 * D 좌표계에서 P 좌표계 값으로 변환
	 */
	protected float getY_DtoP(View view, int y_D) {
		return getY_ItoP(view, getY_DtoI(view, y_D));
	}

	/**
	 * P 좌표계에서 D 좌표계 값으로 변환
	 */
	protected Rect getRect_PtoD(EpubWebView webView, JSONObject rect_P) {
		if (rect_P == null) {
			return null;
		}

		try {
			return new Rect(getX_PtoD(webView, (float) rect_P.getDouble("left")),
					getY_PtoD(webView, (float) rect_P.getDouble("top")),
					getX_PtoD(webView, (float) rect_P.getDouble("right")),
					getY_PtoD(webView, (float) rect_P.getDouble("bottom")));
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * D 좌표계에서 P 좌표계 값으로 변환
	 */
	protected PointF getPoint_DtoP(View view, MotionEvent e) {
		return new PointF(getX_DtoP(view, Math.round(e.getX())), getY_DtoP(view, Math.round(e.getY())));
	}

	/**
	 * S 좌표계에서 C 좌표계 값으로 변환
	 */
	protected Rect getRect_StoC(Rect rect_S) {
		Rect rect_C = new Rect();
		rect_C.left = getX_StoC(rect_S.left);
		rect_C.top = getY_StoC(rect_S.top);
		rect_C.right = getX_StoC(rect_S.right);
		rect_C.bottom = getY_StoC(rect_S.bottom);
		return rect_C;
	}

	/**
	 * D 좌표계에서 S 좌표계 값으로 변환
	 */
	protected Rect getRect_DtoS(Rect rect_D) {
		Rect rect_S = new Rect();
		rect_S.left = getX_DtoS(rect_D.left);
		rect_S.top = getY_DtoS(rect_D.top);
		rect_S.right = getX_DtoS(rect_D.right);
		rect_S.bottom = getY_DtoS(rect_D.bottom);
		return rect_S;
	}

	/**
	 * 영역의 모든 D 좌표계 사각형을 합친 뒤 C 좌표계 값으로 변환
	 */
	protected Rect getRect_C(EpubAnnotationArea area) {
		Rect rect_D = new Rect();
		Rect rect_C = null;
		for (Rect rect : area.rects) {
			rect_D.union(rect);
		}
		rect_C = getRect_DtoC(rect_D);
		return rect_C;
	}

	/**
	 * D 좌표계에서 C 좌표계 값으로 변환
	 */
	protected Rect getRect_DtoC(Rect rect_D) {
		Rect rect_C = new Rect();
		rect_C.left = getX_DtoC(rect_D.left);
		rect_C.top = getY_DtoC(rect_D.top);
		rect_C.right = getX_DtoC(rect_D.right);
		rect_C.bottom = getY_DtoC(rect_D.bottom);
		return rect_C;
	}

	/**
	 * D 좌표계 위의 {@link Rect} 범위를 {@link MotionEvent} 값이 포함하는지 확인한다.
	 */
	protected boolean contains_D(Rect rect_D, MotionEvent e) {
		if (e == null) {
			return false;
		}
		return rect_D.contains(Math.round(e.getX()), Math.round(e.getY()));
	}
}
