/*
 * Declares the bridge between the reader's WebView script and Java. It holds string constants that
 * name script functions and callbacks, and two methods the page can call into. The interface has
 * no access modifier, so its implicitly public members are reachable only from this package. On
 * Android, script can call only the methods marked with JavascriptInterface.
 */
package com.mitabex.epub;

import android.webkit.JavascriptInterface;

/**
 * EPUB 뷰어의 WebView와 Java 코드 사이의 Javascript 인터페이스를 구성한다.
 * 
 * JS 함수는 {@link EpubBridge#FUNC_EXECUTE_FUNCTION}을 통해 실행한다.
 * 
 * @see EpubManagerImpl
 * @see EpubWebView
 */
interface EpubBridge {
	/* JS Function Names */
	public static final String FUNC_EXECUTE_FUNCTION = "namo.executeFunction";

	// JS Function Parameters
	static final String FUNC_CALCULATE_ANNOTATIONS = "calculateAnnotations";
	/**
	 * Each value is plain text that must match a name on the script side exactly. The compiler
	 * cannot check it, so a mismatch shows up only at run time.
	 */
	static final String FUNC_CALCULATE_CFI_PAGES = "calculateCfiPages";
	static final String FUNC_CALCULATE_FRAGMENT_PAGES = "calculateFragmentPages";
	static final String FUNC_CHANGE_PAGE = "changePage";
	static final String FUNC_INSERT_STYLE = "insertStyle";
	static final String FUNC_CHANGE_STYLE = "changeStyle";
	static final String FUNC_CHANGE_THEME = "changeTheme";
	static final String FUNC_FINISH_LOAD = "finishLoad";
	static final String FUNC_HIT_TEST = "hitTest";
	static final String FUNC_PLAY_MEDIA = "playMedia";
	static final String FUNC_PAUSE_MEDIA = "pauseMedia";
	static final String FUNC_PLAY_MEDIA_OVERLAY = "playMediaOverlay";
	static final String FUNC_PAUSE_MEDIA_OVERLAY = "pauseMediaOverlay";
	static final String FUNC_SET_INPUT_TEXT = "setInputText";
	static final String FUNC_SEARCH = "search";
	static final String FUNC_START_SELECTION = "startSelection";
	static final String FUNC_CHANGE_SELECTION_BOUNDS = "changeSelectionBounds";
	static final String FUNC_CONFIRM_SELECTION = "confirmSelection";
	static final String FUNC_START_TTS = "startTTS";
	static final String FUNC_NEXT_TTS = "nextTTS";
	static final String FUNC_STOP_TTS = "stopTTS";
	static final String FUNC_PAUSE_TTS = "pauseTTS";
	static final String FUNC_SET_TTS_DATA = "setTTSData";

	// JS Callback Names
	static final String CB_ON_LOADED = "onLoaded";
	static final String CB_ON_STYLE_CHANGED = "onStyleChanged";
	static final String CB_ON_THEME_CHANGED = "onThemeChanged";
	static final String CB_ON_PAGE_CHANGED = "onPageChanged";
	static final String CB_ON_ANNOTATION_CALCUALTED = "onAnnotationCalculated";
	static final String CB_ON_CFI_PAGES_CALCULATED = "onCfiPagesCalculated";
	static final String CB_ON_FRAGMENT_PAGES_CALCULATED = "onFragmentPagesCalculated";
	static final String CB_ON_HIT_TESTED = "onHitTested";
	static final String CB_ON_SEARCHED = "onSearched";
	static final String CB_ON_SELECTION_CHANGED = "onSelectionChanged";
	static final String CB_ON_SELECTION_CLEARED = "onSelectionCleared";
	static final String CB_ON_MEDIA_OVERLAY_STATE_CHANGED = "onMediaOverlayStateChanged";
	static final String CB_ON_VIDEO_STATE_CHANGED = "onVideoStateChanged";
	static final String CB_ON_API_CALLED = "onApiCalled";
	static final String CB_ON_TEXT_CHANGED = "onTextChanged";
	static final String CB_ON_TTS_CHANGED = "onTTSChanged";

	/**
	 * A single String is the whole payload. The bridge carries only primitives and strings, so any
	 * structured result must arrive encoded in this text. WebView calls bridge methods on its own
	 * background thread, not on the UI thread, so UI work must be posted back.
	 */
	@JavascriptInterface
	public void onCallback(String callback);
	/**
	 * Takes a success flag and a long time value straight from script. Script numbers are
	 * converted to the Java parameter types on the way in.
	 */
	@JavascriptInterface
	public void onCheckScript(boolean success, long time);
}
