package com.mitabex.epub;

/**
 * 이벤트 발생 메시지 모음
 *
 * @see EpubManager.Listener#onMessage(EpubManager, int)
 */
public class EpubMessage {
	/**
	 * 잘못된 페이지 이동
	 */
	public static final int CHANGE_TO_INVALID_PAGE = 0;

	/**
	 * 첫 페이지
	 */
	public static final int FIRST_PAGE = 1;

	/**
	 * 마지막 페이지
	 */
	public static final int LAST_PAGE = 2;

	/**
	 * EPUB 문서 파싱 에러 발생
	 */
	public static final int PARSE_ERROR = 3;

	/**
	 * 권한 에러 발생
	 */
	public static final int PERMISSION_ERROR = 4;

	/**
	 * {@link EpubProvider} 호출 에러 발생
	 *
	 * @see EpubProvider
	 */
	public static final int PROVIDER_ERROR = 5;
}
