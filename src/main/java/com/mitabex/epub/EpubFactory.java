package com.mitabex.epub;

import android.content.Context;

import com.namoletter.drm.EpubDRM;

/**
 * {@link EpubManager}, {@link EpubProvider}, {@link EpubParser}, {@link EpubDB} 를 생성하고 관리한다.
 */
public class EpubFactory {
	private EpubFactory() {
	}

	/**
	 * {@link EpubProvider} 인스턴스 생성
	 *
	 * @see EpubProvider
	 * @see EpubSettings
	 */
	public static EpubProvider createProvider(Context context, EpubDRM drm, EpubSettings settings) throws EpubException {
		return new EpubProviderImpl(context, drm, getDBInstance(context, null), settings);
	}

	/**
	 * {@link EpubParser} 인스턴스 생성.
	 *
	 * @see EpubParser
	 */
	public static EpubParser createParser(Context context, String epubKey, String filePath, EpubProvider provider, EpubParser.ParseMode mode)
			throws EpubException {
		return new EpubParserImpl(context, epubKey, filePath, provider, mode);
	}

	/**
	 * {@link EpubManager} 인스턴스 생성.
	 *
	 * @see EpubManager
	 */
	public static EpubManager createManager(Context context, String epubKey, String filePath, EpubProvider provider, EpubSettings settings)
			throws EpubException {
		return new EpubManagerImpl(context, epubKey, filePath, provider, settings);
	}

	/**
	 * Process-wide instance, created lazily and not guarded by a lock, so first use should come
	 * from one thread.
	 */
	private static EpubDBImpl db;

	/**
	 * {@link EpubDB} 인스턴스를 생성한다.
	 * 이미 생성된 인스턴스가 있으면 그 인스턴스를 반환한다.
	 *
	 * @see EpubDB
	 */
	public static EpubDB getDBInstance(Context context, EpubDB.Listener listener) {
		if (db == null) {
			db = new EpubDBImpl(context, listener);
			db.checkUpgrade();
		}
		return db;
	}

	/**
	 * {@link EpubFactory#getDBInstance(Context, EpubDB.Listener)} 로 생성된 인스턴스 삭제.
	 */
	public static void destroyDBInstance() {
		if (db != null) {
			db.destroy();
		}
		db = null;
	}
}
