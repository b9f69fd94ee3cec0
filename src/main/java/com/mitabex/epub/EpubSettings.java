/*
 * Holds the reader's configuration as one mutable object whose public fields start at fixed
 * defaults, plus the enums and interfaces those fields use. Callers change behaviour by assigning
 * fields directly or by plugging in their own Padding and Theme implementations. DefaultPadding
 * and DefaultTheme supply constant values until such an implementation is assigned. Style is the
 * value type for text appearance: clone copies its three fields into a new instance, and equals
 * compares them. Nothing in this class checks ranges, so any value a caller assigns is kept as
 * given.
 */
package com.mitabex.epub;

import android.graphics.drawable.Drawable;

import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.RenditionSpread;
import com.mitabex.util.NamoUtil;

/**
 * Every field is public and non-final, so any code holding the instance can change a setting at
 * any time.
 */
public class EpubSettings {

	public enum BuildProductType{
		BLUENTREE, CITYBOOKS, CICSOFT, DEFAULT 
	}
	
	public enum DrmType{
		NAMO_DRM, DEFAULT
	}

	public enum AreaType{
		NONE,LEFT,RIGHT,CENTER
	}

	public enum ViewOption {
		AUTO, ONCE, TWICE;
	}

	public enum ViewDirection{
		LTR, RTL, VERTICAL
	}

	public enum FrameType{
		FULL, LEFT, RIGHT	
	}

	public enum ScaleMode {
		OFF, ONLY_REFLOWABLE, ONLY_PRE_PAGINATED, ALL
	}

	public enum LoadingMode {
		SHOW_CURRENT, SHOW_THUMBNAIL, BLANK
	}

	public enum ThumbnailMode {
		ON, ON_DEMAND, OFF 
	}

	public static interface Padding {
		public int getTop();
		public int getOuter();
		public int getInner();
		public int getBottom();
	}

	public static interface Theme {
		public int getId();
		public int getBackgroundInsideFrameColor();
		public String getTextColorString();
		public int getBackgroundOutsideFrameColor();
		public int getPrePaginatedBackgroundInsideFrameColor();
		public Drawable getFrameDrawable( FrameType frameType );
		public Drawable getDividerDrawable( FrameType frameType );
		public Drawable getStartHandleDrawable( ViewDirection viewDirection );
		public Drawable getEndHandleDrawable( ViewDirection viewDirection );	
		public Drawable getNoteDrawable();
		public int getSelectionColor();
		public int getCfiColor();
	}

	/**
	 * Two Styles are equal when family, size and line height all match. The floats are compared
	 * with ==, so a size that differs only by rounding counts as a different style.
	 */
	public static final class Style implements Cloneable{
		//values
		public static final float DEFAULT_FONT_SIZE = 1.0f;
		public static final String DEFAULT_FONT_FAMILY = "none";
		public static final float DEFAULT_LINE_HEIGHT = 1.0f;

		//properties
		public String fontFamily = DEFAULT_FONT_FAMILY;
		public float fontSize = DEFAULT_FONT_SIZE;
		public float lineHeight = DEFAULT_LINE_HEIGHT;

		@Override
		public Object clone(){
			// Builds a new Style instead of calling super.clone. Sharing the fontFamily reference
			// is enough because Java strings are immutable.
			Style clone = new Style();
			clone.fontFamily = this.fontFamily;
			clone.fontSize = this.fontSize;
			clone.lineHeight = this.lineHeight;
			return clone;
		}

		@Override
		public boolean equals(Object o){
			// Any object that is not a Style, null included, gives false.
			if  ( o == null || !(o instanceof Style) ) return false;
			Style other = (Style) o;
			return NamoUtil.equals( this.fontFamily, other.fontFamily ) && this.fontSize==other.fontSize && this.lineHeight==other.lineHeight;
		}
	}

	//default values properties
	public BuildProductType productType = BuildProductType.DEFAULT;
	public DrmType drmType = DrmType.DEFAULT;
	public String customCssPath = null;
	public String customInlineCss = null;
	public PageProgressionDirection defaultPageProgressionDirection = PageProgressionDirection.LTR;
	public RenditionSpread defaultReflowableRenditionSpread = RenditionSpread.LANDSCAPE;
	public RenditionSpread defaultPrePaginatedRenditionSpread = RenditionSpread.LANDSCAPE;
	public boolean isIgnoreCoverPage = false;

	/**
	 * Each EpubSettings gets its own Padding, Style and Theme instances, so replacing or editing
	 * one of them affects only this settings object.
	 */
	public Padding padding = new DefaultPadding();
	public Style initialStyle = new Style();
	public Theme initialTheme = new DefaultTheme();

	public int searchResultLimitCount = 1000;
	public int searchResultPrevTextLength = 10;
	public int searchResultNextTextLength = 10;
	public LoadingMode loadingMode = LoadingMode.SHOW_CURRENT;
	public ThumbnailMode thumbnailMode = ThumbnailMode.OFF;
	public int thumbnailMaxWidth = 0;
	public int thumbnailMaxHeight = 0;

	public boolean useEncryptedThumbnail = false;
	public int encryptedThumbnailMaxWidth = 0;
	public int encryptedThumbnailMaxHeight = 0;

	public int annotationUnderlineThickness = 2;
	public int annotationStrikeThickness = 1;

	public boolean useMediaOverlay = false;

	public boolean useMediaOverlayAuthoredStyle = true;
	public String customMediaOverlayActiveClass = "namoepublibrary_active_class";
	public String customMediaOverlayPlaybackActiveClass = null;

	public boolean useCache = true;

	public ScaleMode scaleMode = ScaleMode.ALL;
	public ViewOption viewOption = ViewOption.AUTO;

	public float doubleTapScale = 2f;
	public boolean isDoubleTapScaleToMax = false;
	public float maxScale = 3f;

	public boolean useVideoAutoplay = true;
	public boolean useAudioAutoplay = true;	
	public boolean mediaPlaybackRequiresUserGesture = false;

	public int loadingDelay = 50; // show loading
	public int thumbnailLoadingDelay = 100; // show thumbnail

	public int pageLoadingDelay = 50;

	public boolean synchronizeProvider = false;	
	public boolean getHtmlContentTypeByFileExtension = false;	

	public boolean isConnectionChart = false; 
	public String sbUserInfo = null;
	public String sbCompanyInfo = null;
	public String sbRegionInfo = null;

	public int viewerWidth = 0;
	public int viewerHeight = 0;

	public float deviceMetricDensity = 1.0f;

	public int touchMoveAreaPer = 30; // percent, default 30

	// Default Padding
	public static class DefaultPadding implements Padding {

		/**
		 * The vertical sides get twice the space of the horizontal ones: top and bottom return 20,
		 * while outer and inner return 10.
		 */
		@Override
		public int getTop() {
			return 20;
		}

		@Override
		public int getOuter() {
			return 10;
		}

		@Override
		public int getInner() {
			return 10;
		}

		@Override
		public int getBottom() {
			return 20;
		}
	}

	// Default Theme
	public static class DefaultTheme implements Theme {

		/**
		 * Only constants are returned here. Each of the five Drawable getters returns null, so
		 * code using a DefaultTheme must cope with a missing frame, divider, selection handle or
		 * note drawable.
		 */
		@Override
		public int getId() {
			return 0;
		}

		@Override
		public String getTextColorString() {
			return "#3E3E3E";
		}

		@Override
		public int getBackgroundInsideFrameColor() {
			return -1;
		}

		@Override
		public int getBackgroundOutsideFrameColor() {
			return -16777216;
		}

		@Override
		public int getPrePaginatedBackgroundInsideFrameColor() {
			return -1;
		}

		@Override
		public Drawable getFrameDrawable(FrameType frameType) {
			return null; // do nothing
		}

		@Override
		public Drawable getDividerDrawable(FrameType frameType) {
			return null; // do nothing
		}

		@Override
		public Drawable getStartHandleDrawable(ViewDirection viewDirection) {
			return null; // do nothing
		}

		@Override
		public Drawable getEndHandleDrawable(ViewDirection viewDirection) {
			return null; // do nothing
		}

		/**
		 * The selection colour and the CFI colour return the same value.
		 */
		@Override
		public int getSelectionColor() {
			return 0x66666666;
		}

		@Override
		public int getCfiColor() {
			return 0x66666666;
		}

		@Override
		public Drawable getNoteDrawable() {
			return null; // do nothing
		}
	}
}
