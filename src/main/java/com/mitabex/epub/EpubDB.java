package com.mitabex.epub;

import com.mitabex.epub.model.Epub;

/**
 * EPUB 정보를 저장하는 DB.
 *
 * <p>
 * {@link EpubFactory}에서 인스턴스 생성한다.
 * </p>
 *
 * @see EpubFactory
 */
public interface EpubDB {
	/**
	 * Raising VERSION triggers an upgrade pass on the next open, reported through Listener.
	 */
	public static final String NAME = "namo_epub_library.db";
	public static final int VERSION = 6;

	public boolean hasEpubKey(String epubKey);
	public boolean deleteEpub(String epubKey);
	public Epub getEpub(String epubKey);
	public boolean deleteThumbnails(String epubKey);
	public boolean deleteAllThumbnails();
	public void clearEpubDB();

	/**
	 * DB 업그레이드 이벤트 리스너
	 *
	 * @see EpubDBImpl#checkUpgrade()
	 */
	public static interface Listener {
		/**
		 * DB 업그레이드 작업 시작 시 호출
		 */
		public void onUpgradeStart(EpubDB epubDB);

		/**
		 * DB 업그레이드 작업 진행 시 호출
		 */
		public void onUpgradeProgress(EpubDB epubDB, Object... progress);

		/**
		 * DB 업그레이드 작업 종료 시 호출
		 */
		public void onUpgradeEnd(EpubDB epubDB);
	}
}
