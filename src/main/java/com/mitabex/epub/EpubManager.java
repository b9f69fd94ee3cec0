package com.mitabex.epub;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubAnnotation;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.SearchResult;
import com.mitabex.epub.model.State;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.RenditionLayout;

import java.util.List;

/**
 * {@link EpubParser} 로 분석된 EPUB 파일에 대한 정보를 유지하고, 화면을 구성하고 텍스트, 미디어 등을 제어한다.
 *
 * <p>
 * {@link EpubFactory}에서 인스턴스 생성한다.
 * </p>
 * <p>
 * 사용자 스타일({@link EpubSettings.Style})과 테마({@link EpubSettings.Theme}) 설정, WebView 컨트롤 등을 할 수 있다.
 * </p>
 *
 * @see Listener
 */
public interface EpubManager {
	/**
	 * Library version string reported to callers.
	 */
	public static final String version = "2.4.4";

	/* Listeners */

	/**
	 * EPUB 문서 상태 이벤트 리스너
	 *
	 * @see EpubManager
	 */
	public static interface Listener {
		/**
		 * EPUB 문서 분석이 완료되었을 시 호출.
		 */
		void onParseCompleted();

		/**
		 * EPUB 문서의 상태 또는 WebView의 상태를 알리는 메시지가 전송될 시 호출.
		 *
		 * @see EpubMessage
		 */
		void onMessage(EpubManager epubManager, int message);

		/**
		 * EPUB 문서 분석 실패 및 이용 중 오류가 발생할 시 호출
		 */
		void onException(EpubManager epubManager, EpubException e);

		/**
		 * EPUB 문서가 열렸을 때 호출
		 */
		void onOpened(EpubManager epubManager);
		/**
		 * EPUB 문서 위치 변경이 요청될 때 호출
		 * @param epubManager EPUB 문서 위치 변경이 요청된 {@link EpubManager}
		 * @param itemref 페이지 {@link PackageDocument.Spine.Itemref}
		 * @param state 현재 페이지의 {@link State}
		 * @return 이동 가능 여부
		 */
		boolean onPageChangeRequested(EpubManager epubManager, PackageDocument.Spine.Itemref itemref, State state);

		/* EPUB Method Events */

		/**
		 * 화면 표시 페이지가 변경될 시 호출
		 *
		 * @param epubManager 화면 표시 페이지가 변경된 {@link EpubManager}
		 * @param page        화면에 표시되는 페이지 번호.
		 * @param leftPage    화면에 표시되는 왼쪽 페이지에 대한 페이지 번호.
		 * @param rightPage   화면에 표시되는 오른쪽 페이지에 대한 페이지 번호.
		 * @param renditionLayout 문서의 {@link RenditionLayout}
		 */
		void onPageChanged(EpubManager epubManager, int page, int leftPage, int rightPage, RenditionLayout renditionLayout);

		/**
		 * EPUB 문서의 확대/축소 배율 값 변경 시 호출
		 *
		 * @param epubManager 확대/축소 배율 값이 변경된 {@link EpubManager}
		 * @param scale        변경된 확대/축소 배율 값
		 * @param minimumScale 최소 확대/축소 배율 값
		 */
		void onScaleChanged(EpubManager epubManager, float scale, float minimumScale);

		/**
		 * EPUB 문서의 전체 페이지 계산이 시작될 시 호출
		 */
		void onPageCalculationStart(EpubManager epubManager);

		/**
		 * EPUB 문서의 전체 페이지 계산이 진행될 시 호출
		 *
		 * @param epubManager 페이지 전체 계산이 진행된 {@link EpubManager}
		 * @param current  현재 진행값
		 * @param total    전체 값
		 */
		void onPageCalculationProgress(EpubManager epubManager, int current, int total);

		/**
		 * EPUB 문서의 전체 페이지 계산이 완료될 시 호출
		 *
		 * @param epubManager 페이지 계산이 완료된 {@link EpubManager}
		 * @param total    계산된 총 페이지
		 * @param canceled 페이지 계산 중 취소된 상태이면 true, 아니면 false
		 */
		void onPageCalculationEnd(EpubManager epubManager, int total, boolean canceled);

		/* Search Events */
		/**
		 * EPUB 문서에 검색 시작될 시 호출
		 */
		void onSearchStart(EpubManager epubManager);

		/**
		 * EPUB 문서에 검색이 진행될 시 호출
		 *
		 * @param epubManager EPUB 문서에 대해 검색이 진행된 {@link EpubManager}
		 * @param page        검색 진행값
		 * @param count       검색 전체 값
		 * @param searchResults 검색 결과 목록
		 */
		void onSearchProgress(EpubManager epubManager, int page, int count, List<SearchResult> searchResults);

		/**
		 * EPUB 문서에 검색이 중단될 시 호출
		 *
		 * @param epubManager EPUB 문서에 검색 중단된 {@link EpubManager}
		 * @param page        검색 진행값
		 * @param count       검색 전체 값
		 * @param searchResults 검색 결과 목록
		 */
		void onSearchStopped(EpubManager epubManager, int page, int count, List<SearchResult> searchResults);

		/**
		 * EPUB 문서에 검색 완료될 시 호출
		 */
		void onSearchEnd(EpubManager epubManager);

		/* Gesture Events */

		/**
		 * Fling 제스처가 일어날 시 호출.
		 *
		 * @param epubManager 리스너 이벤트 핸들링 추가된  {@link EpubManager}
		 * @param e1 제스처의 시작점 위치
		 * @param e2 제스처의 끝점 위치
		 * @param velocityX X축 속도
		 * @param velocityY Y축 속도
		 * @return 이벤트 소비 시 true, 아니면 false
		 */
		boolean onFling(EpubManager epubManager, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

		/**
		 * EPUB 문서가 클릭될 시 호출.
		 *
		 * @param epubManager EPUB 문서에 클릭 반응된 {@link EpubManager}
		 * @param x 터치 이벤트 x축 좌표
		 * @param y 터치 이벤트 y축 좌표
		 * @param clientX WebView 의 페이지 좌표계에서의 x값
		 * @param clientY WebView 의 페이지 좌표계에서의 y값
		 * @param areaType 클릭된 영역
		 * @return 이벤트 소비 시 true, 아니면 false
		 */
		boolean onClick(EpubManager epubManager, int x, int y, int clientX, int clientY, EpubSettings.AreaType areaType);

		/**
		 * EPUB 문서에 하이퍼링크 클릭될 시 호출.
		 *
		 * @param epubManager EPUB 문서에 하이퍼링크 클릭 반응된 {@link EpubManager}
		 * @param href        EPUB 문서의 하이퍼링크 {@code href}값
		 * @param external    {@code href}가 외부 링크일 경우 {@code true}, 아니면 {@code false}
		 */
		void onLinkClick(EpubManager epubManager, String href, boolean external);

		/**
		 * EPUB 문서의 노트참조 엘리먼트가 클릭될 시 호출.
		 *
		 * @param epubManager EPUB 문서의 노트 참조에 반응된 {@link EpubManager}
		 * @param noterefText 노트참조를 통한 텍스트 데이터
		 * @param href        {@code noterefText}의 {@code href}
		 * @param rect        {@code noterefText}의 영역 좌표
		 */
		void onNoterefClick(EpubManager epubManager, String noterefText, String href, Rect rect);

		/* Annotation/Search Events */

		/**
		 * 주석 선택 시 호출
		 *
		 * @param epubManager 주석 선택된 {@link EpubManager}
		 * @param annotation  선택된 주석을 저장하고 있는 {@link EpubAnnotation}
		 * @param rect        선택된 주석이 화면에 표시되는 사각형 영역
		 * @param noteRect    선택된 주석의 노트 사각형 영역 좌표
		 * @param viewDirection 뷰 방향성
		 */
		void onAnnotationSelected(EpubManager epubManager, EpubAnnotation annotation, Rect rect, Rect noteRect, EpubSettings.ViewDirection viewDirection);

		/**
		 * EPUB 주석 또는 선택된 텍스트에 대한 선택이 해제될 시 호출
		 */
		void onSelectionCleared(EpubManager epubManager);
	}

	/**
	 * EPUB 문서에 대한 썸네일 이미지 생성 이벤트 리스너
	 *
	 * @see EpubManager#generateThumbnail()
	 */
	public static interface ThumbnailListener {
		/**
		 * EPUB 문서에 대한 썸네일 이미지 생성 시작될 시 호출
		 *
		 * @param epubManager 썸네일 생성 중인 {@link EpubManager}
		 * @param totalCount 총 썸네일 개수
		 */
		void onGeneratingThumbnailStart(EpubManager epubManager, int totalCount);

		/**
		 * EPUB 문서의 썸네일 이미지 생성 진행 시 호출
		 *
		 * @param epubManager 썸네일 생성 중인 {@link EpubManager}
		 * @param count 생성 완료된 썸네일 개수
		 */
		void onGeneratingThumbnailProgress(EpubManager epubManager, int count);

		/**
		 * EPUB 문서에 대한 썸네일 이미지 생성 완료될 시 호출
		 *
		 * @param epubManager 썸네일 생성 완료된 {@link EpubManager}
		 * @param count 생성 완료된 썸네일 개수
		 */
		void onGeneratingThumbnailEnd(EpubManager epubManager, int count);
	}

	/**
	 * EPUB 문서에 대한 미디어 오버레이 재생 이벤트 리스너
	 *
	 * @see EpubManager#playPauseMediaOverlay()
	 */
	public static interface MediaOverlayListener {
		/**
		 * 미디어 오버레이 로딩이 시작될 때 호출
		 */
		void onMediaOverlayLoadingStart(EpubManager epubManager);

		/**
		 * 미디어 오버레이를 재생할 준비가 되었을 때 호출
		 */
		void onMediaOverlayReady(EpubManager epubManager);

		/**
		 * 미디어 오버레이 재생이 시작될 때 호출
		 */
		void onMediaOverlayStart(EpubManager epubManager);

		/**
		 * 미디어 오버레이 재생이 중지될 때 호출
		 */
		void onMediaOverlayStop(EpubManager epubManager);

		/**
		 * 미디어 오버레이 재생이 종료될 때 호출
		 */
		void onMediaOverlayEnd(EpubManager epubManager);
	}

	/**
	 * EPUB 문서의 비디오 전체화면 전환 이벤트 리스너
	 */
	public static interface FullScreenChangeListener {
		/**
		 * EPUB 문서의 비디오 전체화면 시작될 시 호출
		 *
		 * @param epubManager 비디오의 전체 화면으로 실행된 {@link EpubManager}
		 */
		public void onFullScreenShow(EpubManager epubManager);

		/**
		 * EPUB 문서의 비디오 전체화면이 종료될 시 호출
		 *
		 * @param epubManager 비디오의 전체 화면 종료된 {@link EpubManager}
		 */
		public void onFullScreenHide(EpubManager epubManager);
	}

	/**
	 * TTS 이벤트 리스너
	 *
	 * @see EpubManager#startTTS(String)
	 */
	public static interface TTSListener {
		public void onTTSChanged(EpubManager epubManager, String text);
	}

	/**
	 * Brackets a DB update started by the manager; start always precedes end.
	 */
	public static interface DBUpdateListener {
		public void onDBUpdateStart(EpubManager epubManager);
		public void onDBUpdateEnd(EpubManager epubManager);
	}

	/* Methods */

	/**
	 * EPUB 컨텐츠 로드를 시작한다.
	 *
	 * <p>
	 * EPUB 문서 로드에 대한 결과는 {@link Listener#onParseCompleted()}
	 * , {@link Listener#onException(EpubManager, EpubException)} 중 하나로 전달된다.
	 * </p>
	 *
	 * @param contentView EPUB 문서 뷰를 추가하는 컨테이너
	 * @param overlayView EPUB 문서 뷰 오버레이 컨테이너
	 * @return 호출 가능 시 {@code true}, 아니면 {@code false}
	 * @throws EpubException EPUB 로드 호출 가능하지 않을 경우에 예외처리
	 */
	public boolean open(FrameLayout contentView, FrameLayout overlayView) throws EpubException;

	/**
	 * EPUB 화면을 파괴하고, 리소스를 해제한다.
	 */
	public void destroy();

	/**
	 * EPUB 문서 정보를 반환
	 *
	 * @return {@link Epub}
	 */
	public Epub getEpub();

	/**
	 * 페이지 이동
	 *
	 * @return 페이지 이동 가능 시 {@code true}, 아니면 {@code false}.
	 */
	public boolean changePage();

	/**
	 * EPUB 문서를 주어진 페이지 번호로 이동
	 *
	 * @see EpubManager#changePage(int, float)
	 */
	public boolean changePage(int page);

	/**
	 * EPUB 문서를 주어진 페이지 번호와 비율 위치로 이동
	 *
	 * @param page   이동할 페이지 번호.
	 * @param ratio  페이지 비율.
	 * @return 페이지 이동 가능 시 {@code true}, 아니면 {@code false}.
	 * @see #changeToRightPage()
	 * @see #changeToLeftPage()
	 * @see #changeToNextPage()
	 * @see #changeToPrevPage()
	 */
	public boolean changePage(int page, float ratio);

	/**
	 * EPUB 문서를 주어진 위치로 이동
	 *
	 * @param location 이동할 위치
	 * @return 페이지 이동 가능 시 {@code true}, 아니면 {@code false}.
	 * @see #changePage(int)
	 * @see #changePage(int, float)
	 * @see #changePage(String, boolean)
	 */
	public boolean changePage(String location);

	/**
	 * @return 페이지 이동 가능 시 {@code true}, 아니면 {@code false}.
	 */
	public boolean changePage(String location, boolean pageRelative);

	/**
	 * @return 페이지 이동 가능 시 {@code true}, 아니면 {@code false}.
	 */
	public boolean changePage(final EpubCFI cfi, boolean pageRelative);

	/**
	 * 이전 페이지로 이동한다.
	 *
	 * @return 페이지 이동 가능 시 {@code true}, 아니면 {@code false}.
	 */
	public boolean changeToPrevPage();

	/**
	 * 다음 페이지로 이동한다.
	 *
	 * @return 페이지 이동 가능 시 {@code true}, 아니면 {@code false}.
	 */
	public boolean changeToNextPage();

	/**
	 * 화면 왼쪽에 있는 페이지로 변경할 때 사용된다.
	 *
	 * @return 페이지 이동 가능 시 {@code true}, 아니면 {@code false}.
	 */
	public boolean changeToLeftPage();

	/**
	 * 화면 오른쪽에 있는 페이지로 변경할 때 사용된다.
	 *
	 * @return 페이지 이동 가능 시 {@code true}, 아니면 {@code false}.
	 */
	public boolean changeToRightPage();

	/**
	 * 두 페이지 보기인지 확인
	 *
	 * @return 두 페이지 보기인 경우 {@code true}, 아니면 {@code false}
	 */
	public boolean isTwoPageMode();

	/**
	 * 첫번째 페이지 여부 확인
	 *
	 * @return 첫번째 페이지인 경우 {@code true}, 아니면 {@code false}
	 */
	public boolean isFirstPage();

	/**
	 * 마지막 페이지 여부 확인
	 *
	 * @return 마지막 페이지인 경우 {@code true}, 아니면 {@code false}
	 */
	public boolean isLastPage();

	/**
	 * 총 페이지수 반환
	 *
	 * @return 전체 페이지수.
	 */
	public int getTotalPage();

	/**
	 * 현재 페이지 번호 반환.
	 *
	 * @return 현재 페이지 번호
	 */
	public int getPage();

	/**
	 * 왼쪽 페이지 번호 반환.
	 *
	 * @return 왼쪽 페이지 번호.
	 */
	public int getLeftPage();

	/**
	 * 오른쪽 페이지 번호 반환.
	 *
	 * @return 오른쪽 페이지 번호.
	 */
	public int getRightPage();

	/**
	 * 주어진 값에 해당하는 페이지 번호를 반환한다.
	 *
	 * @return 페이지 번호.
	 */
	public int getPage(int x, float y);

	/**
	 * 현재 페이지의 Itemref 인덱스 반환
	 *
	 * @return 현재 페이지 Itemref 인덱스
	 */
	public int getItemrefIndex();

	/**
	 * 왼쪽 페이지의 Itemref 인덱스 반환
	 *
	 * @return 왼쪽 페이지 Itemref 인덱스
	 */
	public int getLeftItemrefIndex();

	/**
	 * 오른쪽 페이지의 Itemref 인덱스 반환
	 *
	 * @return 오른쪽 페이지 Itemref 인덱스
	 */
	public int getRightItemrefIndex();

	/**
	 * Itemref 인덱스를 리니어 인덱스로 변경한다.
	 *
	 * @return 변경된 Itemref 리니어 인덱스
	 */
	public int getLinearIndex(int index);
	/**
	 * 백분율 계산
	 */
	public float getPercentage();

	/**
	 * {@link State} 객체 반환
	 *
	 * @return {@link State} 객체
	 *
	 * @see State
	 */
	public State getState();

	/**
	 * {@link RenditionLayout} 반환
	 */
	public RenditionLayout getRenditionLayout();

	/**
	 * {@link PageProgressionDirection} 반환
	 */
	public PageProgressionDirection getPageProgressionDirection();

	/**
	 * 주어진 페이지에 해당하는 {@link NavigationDocument.Nav.Item} 객체 반환
	 *
	 * @param page 페이지 번호
	 * @return {@code page}에 해당하는 {@link NavigationDocument.Nav.Item} 객체
	 */
	public NavigationDocument.Nav.Item getTocItemInPage(int page);

	/**
	 * 주어진 페이지에 해당하는 목차 타이틀 반환
	 *
	 * @param page 페이지 번호
	 * @return {@code page}에 해당하는 목차 타이틀
	 */
	public String getTocTitleInPage(int page);

	/**
	 * EPUB 문서내 미리보기를 위한 스타일 삽입
	 *
	 * @param styleSheet CSS 스타일
	 *
	 */
	public void insertPreviewStyle(String styleSheet);

	/**
	 * EPUB 문서내 스타일 삽입
	 *
	 * @param styleSheet CSS 스타일
	 *
	 */
	public void insertStyle(String styleSheet);

	/**
	 * EPUB 문서내 스타일 업데이트
	 *
	 * @param style 스타일 설정 객체
	 * @return 스타일 적용 가능 및 적용되었을 시 {@code true}, 아니면 {@code false}
	 *
	 * @see EpubSettings
	 * @see EpubSettings.Style
	 */
	public boolean changeStyle(EpubSettings.Style style);

	/**
	 * EPUB 문서내 테마 업데이트
	 *
	 * @param theme 테마 설정 객체
	 * @return 테마 적용 가능 및 적용되었을 시 {@code true}, 아니면 {@code false}
	 *
	 * @see EpubSettings
	 * @see EpubSettings.Theme
	 */
	public boolean changeTheme(EpubSettings.Theme theme);

	/**
	 * 초기 테마 설정
	 *
	 * @param theme 테마 설정 객체
	 *
	 * @see EpubSettings
	 * @see EpubSettings.Theme
	 */
	void setInitialTheme(EpubSettings.Theme theme);

	/**
	 * EPUB 문서내 스타일과 테마 업데이트
	 *
	 * @param style 스타일 설정 객체
	 * @param theme 테마 설정 객체
	 * @return 스타일과 테마가 적용되었을 시 {@code true}, 아니면 {@code false}
	 *
	 * @see EpubSettings
	 * @see EpubSettings.Style
	 * @see EpubSettings.Theme
	 */
	public boolean changeStyleAndTheme(EpubSettings.Style style, EpubSettings.Theme theme);

	/**
	 * 현재 확대/축소 배율 값 반환.
	 *
	 * @return 확대/축소 배율 값
	 */
	public float getScale();

	/**
	 * EPUB 문서의 페이지가 스크린에 맞춰지기 위한 확대/축소 배율 값 반환
	 *
	 * @return 스크린에 맞춘 확대/축소 배율 값
	 */
	public float getFitScale();

	/**
	 * EPUB 문서의 확대/축소 배율 변경
	 *
	 * @param scale        확대/축소 배율값
	 * @param focusX       기준점이 되는 X 좌표
	 * @param focusY       기준점이 되는 Y 좌표
	 *
	 * @see EpubManager#changeScaleToFit(float, float)
	 */
	public void changeScale(float scale, float focusX, float focusY);

	/**
	 * EPUB 문서의 확대/축소 배율 변경.
	 * 페이지가 스크린에 맞춰지기 위한 확대/축소 배율값으로 변경
	 *
	 * @param focusX       기준점이 되는 X 좌표
	 * @param focusY       기준점이 되는 Y 좌표
	 *
	 * @see EpubManager#changeScale(float, float, float)
	 */
	public void changeScaleToFit(float focusX, float focusY);

	/**
	 * EPUB 문서의 미리보기 모드 실행
	 *
	 * @param style 스타일 설정 객체
	 * @param theme 테마 설정 객체
	 * @return 미리보기 모드 실행 가능 시 {@code true}, 아니면 {@code false}
	 *
	 * @see EpubManager#endPreview(boolean)
	 */
	public boolean startPreview(EpubSettings.Style style, EpubSettings.Theme theme);

	/**
	 * EPUB 문서의 미리보기 모드 종료
	 *
	 * @param isCancel 미리보기 모드를 취소할 경우 {@code true}, 아니면 {@code false}
	 *
	 * @see EpubManager#startPreview(EpubSettings.Style, EpubSettings.Theme)
	 */
	public void endPreview(boolean isCancel);

	/**
	 * 비디오가 전체화면으로 표시되고 있는지 확인
	 *
	 * @return 전체화면이면 {@code true}, 아니면 {@code false}
	 */
	public boolean isVideoFullScreen();

	/**
	 * 전체화면 비디오 숨기기
	 */
	public void hideFullScreenVideo();

	/**
	 * EPUB 문서 검색
	 *
	 * @param keyword 검색어
	 *
	 * @see EpubManager#stopSearch()
	 */
	public void startSearch(String keyword);

	/**
	 * EPUB 문서 검색 중단
	 *
	 * @see EpubManager#startSearch(String)
	 */
	public void stopSearch();

	/**
	 * TTS 플레이어 실행
	 *
	 * @see EpubManager#stopTTS()
	 * @see EpubManager#pauseTTS()
	 */
	public void startTTS(String language);

	/**
	 * 다음 TTS 시작
	 *
	 * @see EpubManager#stopTTS()
	 */
	public void nextTTS();

	/**
	 * TTS 플레이어 중지
	 *
	 * @see EpubManager#pauseTTS()
	 * @see EpubManager#startTTS(String)
	 */
	public void stopTTS();

	/**
	 * TTS 플레이어 일시 중지
	 *
	 * @see EpubManager#startTTS(String)
	 * @see EpubManager#stopTTS()
	 */
	public void pauseTTS();

	/**
	 * Supplies the text data for TTS playback; set it before calling startTTS.
	 */
	public void setTTSData(String[] data);

	/**
	 * 선택된 텍스트 지우기
	 *
	 * @see EpubManager.Listener#onSelectionCleared(EpubManager)
	 */
	public void clearSelection();

	/**
	 * 주어진 {@code idref}의 EpubAnnotation 목록 반환
	 *
	 * @param idref
	 * @return 주석 목록
	 */
	public List<EpubAnnotation> getAnnotationList(String idref);

	/**
	 * EPUB 문서에 주석 설정
	 *
	 * @param annotationList 주석 객체 목록
	 */
	public void setAnnotationList(List<EpubAnnotation> annotationList);

	/**
	 * EPUB 문서에 표시되어 있는 주석들을 새로고침한다.
	 */
	public void refreshAnnotations();

	/**
	 * 선택한 영역에 대한 주석 하이라이트 미리보기
	 *
	 * @param highlightColor 주석 하이라이트 색상 정보
	 */
	public void previewAnnotationColor(int highlightColor);

	/**
	 * 미리보기 주석 하이라이트 색상 변경
	 *
	 * @param newHighlightColor 새 주석 하이라이트 색상 정보
	 */
	public void changePreviewAnnotationColor(int newHighlightColor);

	/**
	 * 주석이 선택되었을 때 호출
	 *
	 * @param webView    {@link EpubContentView}
	 * @param annotation 선택된 {@link EpubAnnotation}
	 * @param noteRect   주석 영역 좌표
	 * @param rect       주석 영역 좌표
	 * @param viewDirection EPUB 문서 표시 방향
	 * @see EpubAnnotation
	 */
	public void onAnnotationSelected(final EpubContentView webView, final EpubAnnotation annotation, final Rect noteRect, final Rect rect, final EpubSettings.ViewDirection viewDirection);


	/* Thumbnail Methods */

	/**
	 * EPUB 문서의 해당 페이지 번호에 대한 썸네일 파일 경로를 반환한다.
	 *
	 * @param page 페이지 번호.
	 * @return 썸네일 파일 경로
	 *
	 * @see #generateThumbnail()
	 * @see #stopGeneratingThumbnail()
	 */
	public String getThumbnailPath(int page);

	/**
	 * EPUB 문서에 대한 썸네일 이미지 생성
	 */
	public void generateThumbnail();

	/**
	 * EPUB 문서에 대한 썸네일 이미지 생성 중지.
	 *
	 * @see #generateThumbnail()
	 */
	public void stopGeneratingThumbnail();

	/* Media Overlay Methods */

	/**
	 * EPUB 문서의 미디어 오버레이 재생 여부 확인
	 *
	 * @return 재생 중일 경우 {@code true}, 아니면 {@code false}
	 */
	public boolean isMediaOverlayPlaying();

	/**
	 * EPUB 문서의 미디어 오버레이를 재생 또는 일시정지한다.
	 *
	 * @see EpubManager.MediaOverlayListener
	 */
	public void playPauseMediaOverlay();

	/**
	 * EPUB 문서의 이전 미디어 오버레이 요소로 이동
	 *
	 * @see EpubManager.MediaOverlayListener
	 * @see EpubManager#moveToNextMediaOverlay()
	 * @see EpubManager#playPauseMediaOverlay()
	 */
	public void moveToPreviousMediaOverlay();

	/**
	 * EPUB 문서의 다음 미디어 오버레이 요소로 이동
	 *
	 * @see EpubManager.MediaOverlayListener
	 * @see EpubManager#moveToPreviousMediaOverlay()
	 * @see EpubManager#playPauseMediaOverlay()
	 */
	public void moveToNextMediaOverlay();

	/**
	 * EPUB 문서의 미디어 오버레이 escape
	 *
	 * @see EpubManager.MediaOverlayListener
	 * @see EpubManager#playPauseMediaOverlay()
	 */
	public void escapeMediaOverlay();

	/**
	 * EPUB 문서의 미디어 오버레이 볼륨 반환
	 *
	 * @see EpubManager#setMediaOverlayVolume(float)
	 */
	public float getMediaOverlayVolume();

	/**
	 * EPUB 문서의 미디어 오버레이 볼륨 설정
	 *
	 * @see EpubManager#getMediaOverlayVolume()
	 */
	public void setMediaOverlayVolume(float volume);

	/**
	 * EPUB 문서의 미디어 오버레이 터치 재생 설정 반환
	 *
	 * @return {@code touchToPlay} 값.
	 */
	public boolean getMediaOverlayTouchToPlay();

	/**
	 * EPUB 문서의 미디어 오버레이 터치 재생 설정
	 *
	 * @param touchToPlay 터치로 재생할 경우 {@code true}, 아니면 {@code false}
	 */
	public void setMediaOverlayTouchToPlay(boolean touchToPlay);

	/**
	 * EPUB 문서에 설정된 미디어 오버레이 skippability 반환
	 */
	public String[] getMediaOverlaySkippability();

	/**
	 * EPUB 문서 미디어 오버레이 skippability 설정
	 */
	public void setMediaOverlaySkippability(String[] skippability);


	/**
	 * EPUB 문서의 미디어를 일시중지한다.
	 *
	 * @see EpubManager#pauseVideoMedia()
	 * @see EpubManager#pauseWebView()
	 */
	public void pauseMedia();

	/**
	 * EPUB 문서의 비디오 미디어를 일시중지한다.
	 *
	 * @see EpubManager#pauseWebView()
	 * @see EpubManager#pauseMedia()
	 */
	public void pauseVideoMedia();

	/**
	 * EPUB 문서에 사용된 {@link EpubWebView} 를 일시중지한다.
	 *
	 * @see EpubManager#pauseVideoMedia()
	 * @see EpubManager#pauseMedia()
	 */
	public void pauseWebView();

	/**
	 * EPUB 문서에 스크롤 요소가 있는지 확인
	 *
	 * @return 스크롤 요소가 있을 경우 {@code true}, 아니면 {@code false}
	 */
	public boolean hasScrollItem();

	/**
	 * 페이지 계산 종료 여부 확인
	 *
	 * @return boolean
	 */
	public boolean isCalculationFinished();
}
