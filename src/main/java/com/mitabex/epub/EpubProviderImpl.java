/*
 * Serves one EPUB's files to the reader's web view through an HTTP server that listens on
 * localhost. run() claims the first free port from a fixed range and starts a SimpleFramework
 * container with this object as its handler. setEpub() then loads the package document's spine,
 * manifest lookups, font key and bindings, and rebuilds the base URLs around the book id. handle()
 * routes each request by its leading path segments to book content read through the DRM entry, app
 * assets, an SD-card listener, or system fonts. A spine item requested with nel_ii is rewritten on
 * the fly to add viewport, CSS and a script that carries reader state from the query parameters.
 */
package com.mitabex.epub;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.mitabex.epub.EpubSettings.DrmType;
import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.OcfAbstractContainer.Encryption.FontObfuscation;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.PackageDocument.Bindings.MediaType;
import com.mitabex.epub.model.PackageDocument.Manifest.Item;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.TextInput;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.Version;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;
import com.mitabex.util.PermissionUtil;
import com.namoletter.drm.EpubDRM;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;
import org.simpleframework.util.buffer.Allocator;
import org.simpleframework.util.buffer.ArrayAllocator;

/**
 * Implements both the provider API and the server's Container callback, so each instance owns its
 * own server, port and book state; destroy() must be called to give the port back.
 */
class EpubProviderImpl implements EpubProvider, Container {

	public static final String TAG = "ContentsProvider";

	public static final String UNZIP_BASE_PATH = ".NamoEpubLibrary/epub/";

	/**
	 * Maps a lowercase extension to a MIME type. It is the last lookup in getContentType, and
	 * handleContent uses its values to decide whether a manifest fallback is consulted.
	 */
	private static final Map<String, String> CORE_MEDIA_TYPES = new HashMap<String, String>();

	/**
	 * Font extensions only. A key hit here is one of the conditions for XOR-unmasking a font in
	 * handleContent.
	 */
	private static final Map<String, String> FONT_MEDIA_TYPES = new HashMap<String, String>();

	private static final String CONTENT_TYPE_TEXT_HTML = "text/html";

	private static final String HOST = "http://localhost";

	/**
	 * Compared with the first two path segments of each request; a match sends the request to
	 * handleContent.
	 */
	private static final String URI_PREFIX_CONTENT = "/d3o6n7g" + VERSION_PREFIX;

	private static final String URI_PREFIX_ASSET = "/m0i4n1" + VERSION_PREFIX;

	/**
	 * Requests under this prefix are read from the device font directory, not from the book.
	 */
	private static final String URI_PREFIX_SYSTEM_FONT = "/system/fonts";

	/**
	 * Asset path of the script that every injected page loads ahead of its inline prelude.
	 */
	private static final String JAVASCRIPT_DEFAULT = "/namoepubviewer/javascript/default.js";

	/**
	 * Worker thread count handed to ContainerServer, so up to this many requests can run handle()
	 * at once.
	 */
	private static final int THREADS = 15;

	/**
	 * Per-instance size of the read buffer, the allocator and the block size that NAMO_DRM range
	 * skips are aligned to; the constructor lowers it to 4096 for that DRM type.
	 */
	private int BUFFER_SIZE = 8192;

	/**
	 * Candidate ports run from 49152 to 49251, that is DEFAULT_PORT plus 0 through
	 * MAXIMUM_INSTANCE - 1.
	 */
	private static final int DEFAULT_PORT = 49152;

	private static final int MAXIMUM_INSTANCE = 100;

	/**
	 * Ports claimed by providers in this process. It is shared by all instances and locked on
	 * itself in run() and destroy(), so two providers never take the same port.
	 */
	public static final Set<Integer> portSet = new HashSet<Integer>();

	/**
	 * Stays 0 until run() finds a port; 0 after the scan means no port was free.
	 */
	private int port;

	private Allocator contentAllocator;

	private Server contentServer;

	private Connection contentConn;

	private Context context;

	private EpubDRM drm;

	private EpubSettings settings;

	private SDCardReferenceListener sdCardReferenceListener;

	private EpubDBImpl db;

	private String contentBaseUrl;

	private String assetBaseUrl;

	private String defaultJsPath;

	private String customCssPath;

	/**
	 * Script prelude built once in the constructor and copied into every injected page, so later
	 * changes to settings do not reach it.
	 */
	private String baseJsString;
	// the book's media overlay classes, as the manager sets them
	String mediaOverlayActiveClass;
	String mediaOverlayPlaybackActiveClass;

	/**
	 * JavaScript lines that register bindings handlers; it stays null when no binding names a
	 * manifest item.
	 */
	private String bindingsString;

	/**
	 * Spine entries in reading order; the nel_ii query parameter is an index into this list.
	 */
	private List<Itemref> itemrefs = new ArrayList<Itemref>();

	/**
	 * Manifest items keyed by id, used to follow an item's fallback id.
	 */
	private Map<String, Item> idItems = new HashMap<String, Item>();

	/**
	 * Manifest items keyed by href, which is how request paths are matched to items.
	 */
	private Map<String, Item> hrefItems = new HashMap<String, Item>();

	/**
	 * 20-byte SHA-1 of the package unique identifier, used as the repeating XOR key for masked
	 * fonts; null when the book has no identifier.
	 */
	private byte[] uniqueIdentifier;

	/**
	 * Cipher-reference paths of fonts listed in the container's encryption data; only these are
	 * unmasked.
	 */
	private Set<String> fontObfuscations = new HashSet<String>();

	/**
	 * Package version; EPUB 2.0 changes how .html files are typed.
	 */
	private Version epubVersion;

	/**
	 * Book language, written as xml:lang on pages whose html tag has none.
	 */
	private String epubLanguage;

	static {
		FONT_MEDIA_TYPES.put("ttf", "application/vnd.ms-opentype");
		FONT_MEDIA_TYPES.put("otf", "application/vnd.ms-opentype");
		FONT_MEDIA_TYPES.put("woff", "application/font-woff");

		// Copied after the font entries are added, so the core table also resolves ttf, otf and
		// woff.
		CORE_MEDIA_TYPES.putAll(FONT_MEDIA_TYPES);

		CORE_MEDIA_TYPES.put("gif", "image/gif");
		CORE_MEDIA_TYPES.put("jpg", "image/jpeg");
		CORE_MEDIA_TYPES.put("png", "image/png");
		CORE_MEDIA_TYPES.put("svg", "image/svg+xml");
		CORE_MEDIA_TYPES.put("xhtml", "application/xhtml+xml");
		CORE_MEDIA_TYPES.put("ncx", "application/x-dtbncx+xml");
		CORE_MEDIA_TYPES.put("smil", "application/smil+xml");
		CORE_MEDIA_TYPES.put("pls", "application/pls+xml");
		CORE_MEDIA_TYPES.put("mp3", "audio/mpeg");
		CORE_MEDIA_TYPES.put("mp4", "audio/mp4");
		CORE_MEDIA_TYPES.put("css", "text/css");
		CORE_MEDIA_TYPES.put("js", "text/javascript");
	}

	/**
	 * Requires a non-null settings object, which is read before any check. It throws
	 * EpubNoPermissionException when the permission check fails and EpubProviderException when drm
	 * is null or db is not an EpubDBImpl.
	 */
	public EpubProviderImpl(Context context, EpubDRM drm, EpubDB db,
			EpubSettings settings) throws EpubException {
		if (!PermissionUtil.hasPermission(context)) {
			throw new EpubException.EpubNoPermissionException();
		}

		this.context = context;
		this.drm = drm;
		this.settings = settings;

		if (settings.drmType == DrmType.NAMO_DRM) {
			BUFFER_SIZE = 4096;
		}

		if (drm == null) {
			throw new EpubException.EpubProviderException("EpubDRM is null");
		}

		// Only the EpubDBImpl implementation is accepted; setScript later reads saved text inputs
		// through it.
		if (db instanceof EpubDBImpl) {
			this.db = (EpubDBImpl) db;
		} else {
			throw new EpubException.EpubProviderException("invalid db instance.");
		}

		// Reading-system prelude for every page. For example, on API 18 with debug off and both
		// autoplay flags false, it holds the version line, namo.sdkInt = 18, three false flags and
		// the webkitRequestFileSystem line.
		String str = "navigator.epubReadingSystem.version = \""
				+ "2.4.4" + "\";\n";
		str += "namo.sdkInt = " + Build.VERSION.SDK_INT + ";\n";
		str += "namo.debug = " + LogUtil.DEBUG + ";\n";
		str += "namo.useAudioAutoplay = " + settings.useAudioAutoplay + ";\n";
		str += "namo.useVideoAutoplay = " + settings.useVideoAutoplay + ";\n";
		mediaOverlayActiveClass = settings.customMediaOverlayActiveClass;
		mediaOverlayPlaybackActiveClass = settings.customMediaOverlayPlaybackActiveClass;

		// Below API 19 the page script clears window.webkitRequestFileSystem.
		if (Build.VERSION.SDK_INT < 19) {
			str += "window.webkitRequestFileSystem = undefined;\n";
		}

		baseJsString = str;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitabex.epub.EpubProvider#run()
	 */
	public void run() throws EpubException {

		// Each port not yet in portSet is probed by opening and closing a ServerSocket, and the
		// first one that opens is claimed. For example, if 49152 is claimed and 49153 fails to
		// bind, the result is 49154. The scan holds the portSet lock, so a concurrent run() cannot
		// claim the same port.
		synchronized (portSet) {
			for (int i = 0; i < MAXIMUM_INSTANCE; i++) {
				int p = DEFAULT_PORT + i;
				if (!portSet.contains(p)) {
					boolean isAvailable = true;
					ServerSocket s = null;
					try {
						s = new ServerSocket(p);
					} catch (IOException e) {
						isAvailable = false;
					} finally {
						// The probe socket is closed in every case, so the real connection below
						// can bind the port.
						if (s != null) {
							try {
								s.close();
							} catch (IOException e) {
							}
						}
					}

					if (isAvailable) {
						port = p;
						portSet.add(p);
						break;
					}
				}
			}
		}

		// No port was free among the MAXIMUM_INSTANCE candidates.
		if (port == 0) {
			throw new EpubException.EpubProviderException(
					"available port not found");
		}

		// Temporary bases ending in /p; setEpub() replaces /p with the book's database id.
		contentBaseUrl = HOST + ":" + port + URI_PREFIX_CONTENT + "/p";
		assetBaseUrl = HOST + ":" + port + URI_PREFIX_ASSET + "/p";

		contentAllocator = new ArrayAllocator(BUFFER_SIZE);

		try {
			// The container calls back into handle() on its worker threads; the allocator sizes
			// its buffers to BUFFER_SIZE.
			contentServer = new ContainerServer(this, contentAllocator, THREADS);
			contentConn = new SocketConnection(contentServer);
			// only this device reaches the server: the URLs that it hands out name localhost
			contentConn.connect(new InetSocketAddress("localhost", port));
		} catch (Exception e) {
			// Any startup failure becomes EpubProviderException; the port stays in portSet until
			// destroy() removes it.
			throw new EpubException.EpubProviderException();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitabex.epub.EpubProvider#destroy()
	 */
	public void destroy() {
		// References are dropped first, so a request still in flight finds drm null in handle()
		// and gets a 500.
		context = null;
		drm = null;
		db = null;
		settings = null;

		idItems.clear();
		hrefItems.clear();

		// Connection, then server, then allocator are closed inside one try, so an exception stops
		// the remaining steps but is swallowed.
		try {
			if (contentConn != null) {
				contentConn.close();
				contentConn = null;
			}

			if (contentServer != null) {
				contentServer.stop();
				contentServer = null;
			}

			if (contentAllocator != null) {
				contentAllocator.close();
				contentAllocator = null;
			}
		} catch (Exception e) {
		}

		// Returns the port to the shared set so a later run() in this process can use it again.
		synchronized (portSet) {
			if (portSet.contains(port)) {
				portSet.remove(port);
			}
		}
	}

	@Override
	public EpubDB getDB() {
		return db;
	}

	@Override
	public void handle(Request request, Response response) {
		OutputStream os = null;

		try {
			// Response
			os = response.getOutputStream();
			long time = System.currentTimeMillis();
			// Date and, further down, Last-Modified are both the time the request was handled.
			response.setDate("Date", time);

			// Request
			Path path = request.getPath();
			// The ETag depends only on the request path, not on the bytes served.
			response.setValue("ETag", NamoUtil.etag(path.getPath()));

			String path1 = null; // /m0i4n1-#/p
			String path2 = null;
			if (drm == null) {
				LogUtil.d("provider-handle", "drm is null");
				throw new Exception("drm is null");
			}

			try {
				// path1 holds the first two segments and is compared with the prefixes. path2 is
				// everything from the fourth segment on, URL-decoded as UTF-8 with a leading slash
				// removed, which gives the file path inside the book.
				path1 = path.getPath(0, 2);
				path2 = URLDecoder.decode(path.getPath(3), "utf-8");
				if (path2.startsWith("/")) {
					path2 = path2.substring(1);
				}
			} catch (Exception e) {
				e.printStackTrace();

				// A system-font URL has too few segments for getPath(3), which throws; in that
				// case only the last segment, the font file name, is used as path2.
				if ((path1 != null) && (path1.equals(URI_PREFIX_SYSTEM_FONT))) {
					// okay handle system font later
					path2 = URLDecoder.decode(path.getName(), "utf-8");
				} else {
					throw e;
				}
			}

			// The page built for a spine item carries state that changes, so it is always built again.
			if (settings.useCache && request.getDate("If-Modified-Since") > 0 && TextUtils.isEmpty(request.getParameter("nel_ii"))) {
				// Any request that carries an If-Modified-Since date gets a 304 while caching is
				// on, because Last-Modified is always the time of an earlier answer.
				response.setCode(Status.NOT_MODIFIED.code);
				response.setDescription(Status.NOT_MODIFIED.description);

				try {
					os.write("\r\n\r\n".getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning here still runs the finally block, which flushes and closes the
				// stream.
				return;
			}

			if (settings.drmType != DrmType.NAMO_DRM) {
				response.setValue("Accept-Ranges", "bytes");
			}

			response.setValue("Accept-Ranges", "bytes");
			response.setDate("Last-Modified", time);
			response.setCode(Status.OK.code);

			// With synchronizeProvider set, content requests run one at a time on this instance;
			// asset, SD-card and font requests are never serialized.
			if (URI_PREFIX_CONTENT.equals(path1)) {
				if (settings.synchronizeProvider) {
					synchronized (this) {
						handleContent(request, response, os, path2);
					}
				} else {
					handleContent(request, response, os, path2);
				}

			} else if (URI_PREFIX_ASSET.equals(path1)) {
				handleAsset(request, response, os, path2);

			} else if (URI_PREFIX_SDCARD.equals(path1)) {
				handleSDCard(request, response, os, path2);

			} else if (URI_PREFIX_SYSTEM_FONT.equals(path1)) {
				handleSystemFont(request, response, os, path2);

			} else {
				// Throwing with an unknown prefix sends the request to the generic catch, which
				// answers 500.
				LogUtil.d("provider-handle", "prefixPath is not match");
				throw new Exception();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			response.setCode(Status.NOT_FOUND.code);
			response.setDescription(Status.NOT_FOUND.description);

			try {
				os.write("\r\n\r\n".getBytes());
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.setCode(Status.INTERNAL_SERVER_ERROR.code);
			response.setDescription(Status.INTERNAL_SERVER_ERROR.description);

			try {
				os.write("\r\n\r\n".getBytes());
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} finally {
			// The output stream is closed on every path; an exception from flush or close is
			// printed and dropped.
			if (os != null) {
				try {
					os.flush();
					os.close();
					os = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * A null book leaves all state unchanged. Otherwise the base URLs move to this book's id, so
	 * URLs built for an earlier book no longer pass isContentUrl or isAssetUrl.
	 */
	public void setEpub(Epub epub) {
		if (epub == null) {
			return;
		}

		contentBaseUrl = HOST + ":" + port + URI_PREFIX_CONTENT + "/"
				+ epub.getDbId();
		assetBaseUrl = HOST + ":" + port + URI_PREFIX_ASSET + "/"
				+ epub.getDbId();

		// Must come after assetBaseUrl is rebuilt, because the script URL is built on top of it.
		defaultJsPath = toAssetUrl(JAVASCRIPT_DEFAULT);
		if (!NamoUtil.isEmpty(settings.customCssPath)) {
			customCssPath = toAssetUrl("/namoepubviewer/css/"
					+ settings.customCssPath);
		}

		// Per-book state is reset before it is reloaded. If the package document is missing, the
		// maps stay empty, while epubVersion and epubLanguage keep their earlier values.
		hrefItems.clear();
		idItems.clear();
		itemrefs.clear();
		fontObfuscations.clear();
		uniqueIdentifier = null;

		if (epub.getOcfAbstractContainer().getEncryption() != null) {
			List<FontObfuscation> list = epub.getOcfAbstractContainer()
					.getEncryption().getFontObfuscations();
			// Collects the paths of the masked fonts; handleContent compares them with the request
			// path as written.
			for (FontObfuscation fo : list) {
				fontObfuscations.add(fo.getCipherReference());
			}
		}

		PackageDocument packageDocument = epub.getFirstPackageDocument();
		if (packageDocument == null) {
			return;
		}

		epubVersion = packageDocument.getVersion();
		epubLanguage = epub.getLangauge();

		itemrefs.addAll(packageDocument.getSpine().getItemrefs());
		Map<String, Item> temp = packageDocument.getManifest().getItems();
		Set<String> keySet = temp.keySet();

		// Each manifest item is indexed under both its id and its href; when two items share an
		// href, the one visited last wins.
		for (String key : keySet) {
			Item item = temp.get(key);
			idItems.put(item.getId(), item);
			hrefItems.put(item.getHref(), item);
		}

		String ui = packageDocument.getUniqueIdentifierValue();

		if (!TextUtils.isEmpty(ui)) {
			// All whitespace is removed before hashing, so " urn:a b " and "urn:ab" give the same
			// 20-byte key.
			ui = ui.replaceAll("\\s", "");
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
				uniqueIdentifier = messageDigest.digest(ui.getBytes());
			} catch (NoSuchAlgorithmException e) {
				// ignore
				e.printStackTrace();
			}
		}

		// One JavaScript assignment per media type whose handler id is a manifest key. For
		// example, type "application/x-demo" with handler "h1" adds
		// namo.bindings["application/x-demo"] = "h1";.
		bindingsString = null;
		if (packageDocument.getBindings() != null) {
			Map<String, MediaType> mediaTypes = packageDocument.getBindings()
					.getMediaTypes();
			keySet = mediaTypes.keySet();

			for (String key : keySet) {
				MediaType mediaType = mediaTypes.get(key);
				if (packageDocument.getManifest().getItems()
						.containsKey(mediaType.getHandler())) {
					bindingsString = (bindingsString == null ? "" : bindingsString) + "namo.bindings[\"" + mediaType
							.getMediaType() + "\"]" + " = \"" + mediaType
							.getHandler() + "\";\n";
				}
			}
		}
	}

	@Override
	public String getContentBaseUrl() {
		return contentBaseUrl;
	}

	@Override
	public boolean isContentUrl(String url) {

		// Simple prefix test against the current content base; an empty or null URL gives false.
		return (!TextUtils.isEmpty(url) && url.startsWith(contentBaseUrl));
	}

	@Override
	public String toContentUrl(String path) {
		if (TextUtils.isEmpty(path)) {
			return path;
		}

		// Adds a slash only when the path lacks one. With base ".../7", "a.xhtml" and "/a.xhtml"
		// both become ".../7/a.xhtml".
		return contentBaseUrl + ((path.startsWith("/")) ? "" : "/") + path;
	}

	@Override
	public String removeContentUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}

		// replaceFirst reads the base URL as a regular expression, so the dots in it match any
		// character.
		return url.replaceFirst(contentBaseUrl, "");
	}

	@Override
	public boolean isAssetUrl(String url) {
		return (!TextUtils.isEmpty(url) && url.startsWith(assetBaseUrl));
	}

	@Override
	public String getAssetBaseUrl() {
		return assetBaseUrl;
	}

	@Override
	public String toAssetUrl(String path) {
		if (TextUtils.isEmpty(path)) {
			return path;
		}

		// Same joining rule as toContentUrl, applied to the asset base.
		return assetBaseUrl + ((path.startsWith("/")) ? "" : "/") + path;
	}

	@Override
	public String removeAssetUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}

		// Like removeContentUrl, the asset base is used as a regular-expression pattern.
		return url.replaceFirst(assetBaseUrl, "");
	}

	@Override
	public void setSDCardReferenceListener(
			SDCardReferenceListener sdCardReferenceListener) {
		this.sdCardReferenceListener = sdCardReferenceListener;
	}

	private void handleContent(Request request, Response response,
			OutputStream os, String path2) throws Exception {
		String fileName = null;
		EpubDRM.Entry entry = null;
		BufferedInputStream bis = null;

		try {
			fileName = path2;
			// A type outside the core table sends the lookup to the manifest fallback. For
			// example, an item "a.xyz" whose fallback id is "f" is served from f's href with f's
			// type. Only one fallback step is taken.
			String contentType = getContentType(fileName);
			if (!CORE_MEDIA_TYPES.containsValue(contentType)) {
				Item item = hrefItems.get(fileName);
				if (item != null && !TextUtils.isEmpty(item.getFallback())) {
					item = idItems.get(item.getFallback());

					if (item != null) {
						fileName = item.getHref();
						contentType = getContentType(fileName);
					}
				}
			}

			if (drm != null) {
				// The DRM layer opens the entry's stream; null means the book has no such file,
				// which is answered with a 404.
				entry = drm.getEntry(fileName);
			}

			if (entry == null) {
				throw new FileNotFoundException(fileName);
			}

			if (settings.drmType == DrmType.NAMO_DRM) {
				bis = new BufferedInputStream(entry, BUFFER_SIZE);
			} else {
				bis = new BufferedInputStream(entry);
			}

			response.setContentType(contentType);

			String ii = request.getParameter("nel_ii");
			Itemref itemref = null;
			if (!TextUtils.isEmpty(ii)) {
				// nel_ii indexes the spine list. An index out of range throws and ends in a 500; a
				// non-linear item, or one without a manifest item, is served as plain content.
				itemref = itemrefs.get(NamoUtil.parseInt(ii));
				if ((itemref == null) || !itemref.isLinear()
						|| (itemref.getItem() == null)) {
					itemref = null;
				}
			}

			// The item's media type picks the page builder: images are wrapped in a generated
			// page, SVG gets a script after its opening tag, and everything else gets its head
			// rewritten. isHTML selects the CDATA form suited to text/html.
			if (itemref != null) {
				String mediaType = itemref.getItem().getMediaType()
						.toLowerCase(Locale.ENGLISH);
				if (NamoUtil.isImageType(mediaType)) {
					handleItemrefImage(request, response, os, itemref);
					return;
				} else if ("image/svg+xml".equals(mediaType)) {
					handleItemrefSvg(request, response, bis, os, itemref);
					return;
				} else {
					handleItemrefXhtml(request, response, bis, os, itemref,
							CONTENT_TYPE_TEXT_HTML.equals(contentType));
					return;
				}
			}

			// Parses a single "bytes=" range. With length 1000, "bytes=100-199" gives 100..199 and
			// a length of 100, "bytes=-200" gives 800..999, and "bytes=500-" gives 500..999.
			long contentLength = entry.getSize();
			String rangeValue = request.getValue("Range");
			long startPos = 0;
			long endPos = 0;

			if (rangeValue != null) {
				response.setCode(Status.PARTIAL_CONTENT.code);
				response.setDescription(Status.PARTIAL_CONTENT.description);

				StringTokenizer stEqual = new StringTokenizer(rangeValue, "=");
				if (stEqual.countTokens() == 2) {

					if (stEqual.nextToken().equals("bytes")) {

						String range = stEqual.nextToken();
						StringTokenizer stMinus = new StringTokenizer(range, "-");
						int countRange = stMinus.countTokens();
						if (countRange == 1) {
							if (range.startsWith("-")) {
								// the last N bytes
								startPos = Math.max(0, contentLength - Long.parseLong(stMinus.nextToken()));
								endPos = contentLength - 1;
							} else if (range.endsWith("-")) {
								startPos = Long.parseLong(stMinus.nextToken());
								endPos = contentLength - 1;
							} else {
								startPos = Long.parseLong(stMinus.nextToken());
								endPos = 0;
							}
						} else if (countRange == 2) {
							startPos = Long.parseLong(stMinus.nextToken());
							endPos = Long.parseLong(stMinus.nextToken());
						}
					}

					// Content-Range uses the total entry size, and contentLength then becomes the
					// size of the slice.
					rangeValue = new String("bytes " + startPos + "-" + endPos + "/" + contentLength);
					response.setValue("Content-Range", rangeValue);

					contentLength = endPos - startPos + 1;
				}
			}

			response.setContentLength(contentLength);

			byte[] readBuffer = new byte[BUFFER_SIZE];
			int readLength = 0;

			if (rangeValue != null) {
				long skippedBytes = 0;
				long totalReadLength = 0;

				if (settings.drmType == DrmType.NAMO_DRM) {
					// For NAMO_DRM the skip is rounded down to a whole block. With BUFFER_SIZE
					// 4096 and startPos 10000, it skips 8192, reads one block and writes it from
					// offset 1808.
					long skip = ((int) (startPos / BUFFER_SIZE) * BUFFER_SIZE);
					long remainSkip = startPos - skip;
					long startTime = System.currentTimeMillis();

					bis.skip(skip);
					LogUtil.d("createall", "skip elapsed time(miliseconds) = " + (System.currentTimeMillis() - startTime));

					if (remainSkip > 0) {
						readLength = bis.read(readBuffer, 0, BUFFER_SIZE);
						// The first block must reach past the offset inside it; otherwise the read
						// fails with IOException.
						if (readLength <= remainSkip) {
							throw new IOException("no data to read after skip");
						}
						// the rest of the first block counts toward the content length
						totalReadLength = Math.min(readLength - remainSkip, contentLength);
						os.write(readBuffer, (int) remainSkip, (int) totalReadLength);
					}

					LogUtil.d("createall", "read first elapsed time(miliseconds) = " + (System.currentTimeMillis() - startTime));

					startTime = System.currentTimeMillis();

					// Copies whole blocks until the running total passes the slice length, then
					// writes only the part that fits. For example, with 100 bytes left and a
					// 4096-byte read, the final write is 100 bytes.
					while ((readLength = bis.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
						totalReadLength += readLength;
						long diffLength = (totalReadLength - contentLength);
						if (diffLength > 0) {
							os.write(readBuffer, 0, (int) (readLength - diffLength));
							break;
						} else {
							os.write(readBuffer, 0, readLength);
						}
					}

					LogUtil.d("createall", "read all elapsed time(miliseconds) = " + (System.currentTimeMillis() - startTime));

				} else {
					long skip = startPos;

					// Keeps calling skip until it returns 0, taking away each amount skipped.
					while ((skippedBytes = bis.skip(skip)) != 0) {
						if (skippedBytes > 0) {
							skip -= skippedBytes;
						}
					}

					while ((readLength = bis.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
						totalReadLength += readLength;
						long diffLength = (totalReadLength - contentLength);

						if (diffLength > 0) {
							os.write(readBuffer, 0, (int) (readLength - diffLength));
							break;
						} else {
							os.write(readBuffer, 0, readLength);
						}
					}
				}

			} else {
				// Fonts named in the encryption data are unmasked when a key exists. The first
				// 1040 bytes, or fewer when the file is shorter, are XORed with the 20-byte key
				// cycled; for example, byte 25 uses key byte 5. The rest of the file is copied
				// unchanged.
				if (FONT_MEDIA_TYPES.containsKey(getExtension(fileName)) && fontObfuscations.contains(fileName) && uniqueIdentifier != null) {
					int i = 0;
					byte[] singleBuffer = new byte[1];
					while (i < 1040 && i < contentLength) {
						// Reads one byte at a time so each byte can be paired with its key
						// position.
						bis.read(singleBuffer, 0, singleBuffer.length);
						os.write(singleBuffer[0] ^ uniqueIdentifier[i++ % uniqueIdentifier.length]);
					}
				}

				while ((readLength = bis.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
					os.write(readBuffer, 0, readLength);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The entry stream is closed through its buffer whether the copy succeeds or fails.
			try {
				if (bis != null) {
					bis.close();
					bis = null;
				}
				entry = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleAsset(Request request, Response response,
			OutputStream os, String path2) throws Exception {
		// The body is written before the content length is set; path2 is relative to the app's
		// assets root.
		response.setContentType(getContentType(path2));

		AssetManager assetManager = context.getAssets();
		BufferedInputStream bis = null;

		try {
			bis = new BufferedInputStream(assetManager.open(path2));
			byte[] readBuffer = new byte[BUFFER_SIZE];
			int readLength = 0;
			long contentLength = 0;

			while ((readLength = bis.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
				contentLength += readLength;
				os.write(readBuffer, 0, readLength);
			}

			response.setContentLength(contentLength);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (bis != null) {
					bis.close();
					bis = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleSDCard(Request request, Response response,
			OutputStream os, String path2) throws Exception {
		// With no listener registered, nothing is written and the response closes as a 200 with an
		// empty body.
		if (sdCardReferenceListener != null) {
			sdCardReferenceListener.handleSDCardReference(
					request, response, os, path2);
		}
	}

	private void handleSystemFont(Request request, Response response,
			OutputStream os, String path2) throws Exception {
		response.setContentType(getContentType(path2));

		// path2 is joined onto the font directory, and the result must stay inside it.
		File systemFontFile = new File("/system/fonts/" + path2);
		BufferedInputStream bis = null;

		try {
			// Normalizing resolves "." and ".." segments. For example, "../etc/x" becomes
			// "/system/etc/x", which fails the prefix test and is answered with a 404.
			String normalizedPath = systemFontFile.toURI().normalize().getPath();
			if (normalizedPath == null || !normalizedPath.startsWith("/system/fonts/")) {
				throw new FileNotFoundException(path2);
			}

			bis = new BufferedInputStream(new FileInputStream(systemFontFile));

			byte[] readBuffer = new byte[BUFFER_SIZE];
			int readLength = 0;
			long contentLength = 0;

			while ((readLength = bis.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
				contentLength += readLength;
				os.write(readBuffer, 0, readLength);
			}

			response.setContentLength(contentLength);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (bis != null) {
					bis.close();
					bis = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void handleItemrefImage(Request request, Response response,
			OutputStream os, Itemref itemref) throws Exception {
		// Builds a complete XHTML page around the spine image, with the viewport, CSS and script
		// injected in XML form (isHTML false).
		response.setContentType("application/xhtml+xml");
		StringBuilder writeBuffer = new StringBuilder();
		writeBuffer
				.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xml=\"http://www.w3.org/XML/1998/namespace\"")
				.append(" xmlns:epub=\"http://www.idpf.org/2007/ops\">")
				.append("<head>").append("<meta charset=\"utf-8\" />")
				.append("<title></title>");
		setViewport(request, writeBuffer, itemref, false);
		setCss(request, writeBuffer, itemref, false, false);
		setScript(request, writeBuffer, itemref, false, false);
		writeBuffer.append("</head>")
				.append("<body style=\"margin:0px;padding:0px\">")
				.append("<img id=\"image\" src=\"" + itemref.getItem().getAbsoluteUrl() + "\" />")
				.append("</body>").append("</html>");

		byte[] b = writeBuffer.toString().getBytes("utf-8");
		int readLength = 0;
		int remain = 0;

		// Writes the UTF-8 bytes in BUFFER_SIZE chunks; for example, 10000 bytes with 4096 give
		// writes of 4096, 4096 and 1808.
		for (int i = 0; (remain = b.length - i) > 0; i += readLength) {
			readLength = (remain > BUFFER_SIZE) ? BUFFER_SIZE : remain;
			os.write(b, i, readLength);
		}

		response.setContentLength(b.length);
	}

	private void handleItemrefSvg(Request request, Response response,
			BufferedInputStream bis, OutputStream os, Itemref itemref) throws Exception {
		InputStreamReader isr = null;
		try {
			StringBuilder readBuffer = new StringBuilder();
			StringBuilder writeBuffer = new StringBuilder();
			char[] buf = new char[BUFFER_SIZE];

			int readLength = 0;
			long contentLength = 0;
			// Decodes the entry as UTF-8 and buffers the text until an opening svg tag carrying
			// viewBox or width appears. Nothing is written before that, so a file without such a
			// tag produces an empty body.
			isr = new InputStreamReader(new BufferedInputStream(bis), "utf-8");

			boolean found = false;

			while ((readLength = isr.read(buf, 0, BUFFER_SIZE)) != -1) {
				byte[] b = null;
				if (!found) {
					readBuffer.append(buf, 0, readLength);
					String expression = "<svg[^>]*(viewBox|width)[^>]*>";
					Pattern p = Pattern.compile(expression, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
					Matcher m = p.matcher(readBuffer);
					if (m.find()) {
						found = true;

						writeBuffer.append(readBuffer, 0, m.start());
						writeBuffer.append(m.group(0));
						// The script is placed right after the matched opening tag, using the
						// xlink:href form that SVG needs.
						setScript(request, writeBuffer, itemref, true, false);
						writeBuffer.append(readBuffer, m.end(), readBuffer.length());

						b = writeBuffer.toString().getBytes("utf-8");
					} else {
						continue;
					}
				} else {
					// After the tag is found, each decoded chunk is encoded back to UTF-8 and
					// passed through unchanged.
					b = new StringBuilder().append(buf, 0, readLength).toString().getBytes("utf-8");
				}

				int remain = 0;
				for (int i = 0; (remain = b.length - i) > 0; i += readLength) {
					readLength = (remain > BUFFER_SIZE) ? BUFFER_SIZE : remain;
					os.write(b, i, readLength);
				}

				contentLength += b.length;
			}

			response.setContentLength(contentLength);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if(isr != null){
					isr.close();
				}
				isr = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void handleItemrefXhtml(Request request, Response response,
			BufferedInputStream bis, OutputStream os, Itemref itemref, boolean isHTML) throws Exception {
		long contentLength = 0;

		try {

			// the bytes read so far: a character split between two reads is decoded whole
			ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
			StringBuilder writeBuffer = new StringBuilder();

			byte[] buf = new byte[BUFFER_SIZE];
			int readLength = 0;
			int appendLength = 0;

			boolean found = false;

			while ((readLength = bis.read(buf, 0, BUFFER_SIZE)) != -1) {

				if (!found) {
					rawBuffer.write(buf, 0, readLength);
					String readBuffer = rawBuffer.toString("utf-8");
					appendLength += readLength;

					// Groups are: 1 "<html", 2 its attributes, 3 ">", 4 text before the head, 5
					// the head start tag, 6 the head contents, 7 the head end tag.
					String expression = "(<html)(|\\s.*?)(>)(.*?)(<hEaD[^>]*>)(.*?)(</HeAd\\s*>)";
					Pattern p = Pattern.compile(expression, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
					Matcher m = p.matcher(readBuffer);

					if (m.find()) {
						found = true;
						String prefix = readBuffer.substring(0, m.start());

						writeBuffer.append(prefix);
						// Counts the UTF-8 bytes of the prefix and of every group, which for valid
						// UTF-8 input is the byte offset just past </head>. For example, if 5000
						// bytes are buffered and the match ends at byte 1200, bytes 1200 to 4999
						// follow the rewritten head unchanged.
						int length = prefix.getBytes("utf-8").length;
						for (int i = 1; i <= m.groupCount(); i++) {
							length += m.group(i).getBytes("utf-8").length;
						}

						writeBuffer.append(m.group(1));
						writeBuffer.append(m.group(2));

						// Adds the book language only when the html tag has no xml:lang of its
						// own.
						if (!m.group(2).contains("xml:lang")) {
							writeBuffer.append(" xml:lang=\"" + epubLanguage + "\"");
						}

						writeBuffer.append(m.group(3));
						writeBuffer.append(m.group(4));
						writeBuffer.append(m.group(5));

						// Order inside the head: injected CSS, then the viewport, then the
						// original head contents, then the script just before </head>.
						setCss(request, writeBuffer, itemref, false, isHTML);
						setViewport(request, writeBuffer, itemref, false);

						// Removes self-closing viewport meta tags from the original head, so only
						// the injected viewport is left.
						writeBuffer.append(m.group(6).replaceAll("(?ims)<meta[^>]*name=(\"|')viewport(\"|')[^/]*/(meta)?>", ""));
						setScript(request, writeBuffer, itemref, false, isHTML);
						writeBuffer.append(m.group(7));

						byte[] b = writeBuffer.toString().getBytes("utf-8");
						os.write(b, 0, b.length);

						byte[] temp = rawBuffer.toByteArray();
						os.write(temp, length, appendLength - length);
						contentLength += b.length + (appendLength - length);
					}
				} else {
					// After the match, the remaining bytes are copied straight through.
					os.write(buf, 0, readLength);
					contentLength += readLength;
				}
			}

			response.setContentLength(contentLength);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void setViewport(Request request, StringBuilder sb,
			Itemref itemref, boolean isSvg) {
		// Reflowable items get the device width. Fixed-layout items get their rendition width and
		// height and a fixed scale of nel_is divided by display density; for example, nel_is 3.0
		// with density 2.0 gives 1.5, and a result of 0 becomes 1.
		if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			sb.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>");
		} else {
			sb.append("<meta name=\"viewport\" content=\"width=" + itemref.getRenditionViewportWidth() + ", height=" + itemref.getRenditionViewportHeight());

			float initialScale = NamoUtil.parseFloat(request.getParameter("nel_is"));
			float scale = initialScale / context.getResources().getDisplayMetrics().density;
			scale = (scale == 0) ? 1 : scale;
			sb.append(", initial-scale=" + scale + ", maximum-scale=" + scale + ", minimum-scale=" + scale);

			sb.append("\" />");
		}
	}

	private void setCss(Request request, StringBuilder sb, Itemref itemref,
			boolean isSvg, boolean isHTML) {
		// SVG pages get no injected CSS.
		if (isSvg) {
			return;
		}

		if (!TextUtils.isEmpty(settings.customCssPath)) {
			sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + customCssPath + "\"></link>\n");
		}

		sb.append("<style type=\"text/css\">\n");

		// In text/html the CDATA markers sit inside CSS comments so the HTML parser ignores them;
		// XHTML gets bare CDATA markers.
		if (isHTML) {
			sb.append("/*<![CDATA[*/\n");
		} else {
			sb.append("<![CDATA[\n");
		}

		if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			float density = context
					.getResources().getDisplayMetrics().density;
			// The nel_cg, nel_cw and nel_ch parameters are device pixels turned into CSS pixels
			// and rounded up; for example, nel_cw 1080 at density 3 gives 360px.
			int columnGap = (int) Math.ceil(
					NamoUtil.parseInt(request.getParameter("nel_cg")) / density);
			int columnWidth = (int) Math.ceil(
					NamoUtil.parseInt(request.getParameter("nel_cw")) / density);
			int columnHeight = (int) Math.ceil(
					NamoUtil.parseInt(request.getParameter("nel_ch")) / density);

			String pxImportantString = "px !important;\n";
			sb.append("img, video {\n");
			sb.append("max-width: 95% !important;\n");
			sb.append("max-height: 95% !important;\n");
			sb.append("}\n");

			sb.append("img {\n");
			sb.append("width: auto;\n");
			sb.append("height: auto;\n");
			sb.append("}\n");

			sb.append("html{margin:0px;padding:0px;}");

			sb.append("body{\n");
			sb.append("background-color: transparent !important;\n");
			sb.append("max-width: none !important;\n");
			sb.append("max-height: none !important;\n");
			sb.append("padding: 0px !important;\n");
			sb.append("width: ").append(columnWidth).append(pxImportantString);
			sb.append("height: ").append(columnHeight).append(pxImportantString);
			sb.append("-webkit-column-gap: ").append(columnGap).append(pxImportantString);
			// Column width equals the body width, so each page of the reflowed text fills one
			// column and the gap separates pages.
			sb.append("-webkit-column-width: ").append(columnWidth).append(pxImportantString);
			sb.append("}\n");

		} else {
			sb.append(
					"input[type=\"text\"] { border-width: 1px; border-color: rgba(169, 169,169,0.8); border-style: solid; }\n");
		}

		if (!TextUtils.isEmpty(settings.customInlineCss)) {
			sb.append(settings.customInlineCss);
			sb.append("\n");
		}

		// Marks the active class in red on every injected page, after any custom inline CSS.
		sb.append(".namoepublibrary_active_class")
				.append(" {")
				.append("color:red !important;")
				.append("}\n");

		if (isHTML) {
			sb.append("/*]]>*/\n");
		} else {
			sb.append("]]>\n");
		}
		sb.append("</style>\n");
	}

	private void setScript(Request request, StringBuilder sb,
			Itemref itemref, boolean isSvg, boolean isHTML) {
		// SVG pages load the shared script through xlink:href with an ECMAScript type; HTML and
		// XHTML pages use src.
		if (isSvg) {
			sb.append("<script type=\"application/ecmascript\" xlink:href=\"" + defaultJsPath + "\"></script>\n");
			sb.append("<script type=\"application/ecmascript\">\n");
		} else {
			sb.append("<script type=\"text/javascript\" src=\"" + defaultJsPath + "\"></script>\n");
			sb.append("<script type=\"text/javascript\">\n");
		}

		if (isHTML) {
			sb.append("/*<![CDATA[*/\n");
		} else {
			sb.append("<![CDATA[\n");
		}

		// The constructor's prelude comes first, then the media overlay classes and bindings, then
		// the per-request layout values.
		sb.append(baseJsString);
		sb.append("namo.mediaOverlayActiveClass = "
				+ (mediaOverlayActiveClass == null ? "null"
						: ("\"" + mediaOverlayActiveClass + "\""))
				+ ";\n");
		sb.append("namo.mediaOverlayPlaybackActiveClass = "
				+ (mediaOverlayPlaybackActiveClass == null ? "null"
						: ("\"" + mediaOverlayPlaybackActiveClass + "\""))
				+ ";\n");

		if (bindingsString != null) {
			sb.append(bindingsString);
		}

		sb.append("namo.isReflowable = " + (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) + ";\n");
		sb.append("namo.viewport.width = " + itemref.getRenditionViewportWidth() + ";\n");
		sb.append("namo.viewport.height = " + itemref.getRenditionViewportHeight() + ";\n");

		// JSONObject.quote makes a JavaScript string literal; a missing referer becomes the string
		// "null".
		sb.append("namo.referer = " + JSONObject.quote(String.valueOf(request.getParameter("nel_referer"))) + ";\n");

		// isLeftSpread is written only when nel_ls is present in the request.
		if (request.getParameter("nel_ls") != null) {
			sb.append("namo.isLeftSpread = " + NamoUtil.parseBoolean(request.getParameter("nel_ls")) + ";\n");
		}

		if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			sb.append("namo.isTwoPageMode = " + NamoUtil.parseBoolean(request.getParameter("nel_tp")) + ";\n");
			// The page repeats the pixel conversion with devicePixelRatio, matching the CSS that
			// setCss wrote on the Java side.
			sb.append("namo.columnGap = Math.ceil(" + NamoUtil.parseInt(request.getParameter("nel_cg")) + " /  window.devicePixelRatio);\n");
			sb.append("namo.columnWidth = Math.ceil(" + NamoUtil.parseInt(request.getParameter("nel_cw")) + " / window.devicePixelRatio);\n");
			sb.append("namo.columnHeight = Math.ceil(" + NamoUtil.parseInt(request.getParameter("nel_ch")) + " / window.devicePixelRatio);\n");
			sb.append("namo.initialStyle = {");
			sb.append("fontSize : \"").append(NamoUtil.parseFloat(request.getParameter("nel_fs"))).append("\", ");
			sb.append("fontFamily : ").append(JSONObject.quote(String.valueOf(NamoUtil.decode(request.getParameter("nel_ff"))))).append(", ");
			sb.append("lineHeight : \"").append(NamoUtil.parseFloat(request.getParameter("nel_lh"))).append("\"");
			sb.append("};\n");
			sb.append("namo.initialTheme = {");
			sb.append("textColor : ").append(JSONObject.quote(String.valueOf(NamoUtil.decode(request.getParameter("nel_tc")))));
			sb.append("};\n");

			// True only when extension-based typing is on and the book is EPUB 2.0, the same case
			// in which getContentType serves .html files as text/html.
			sb.append("namo.htmlContentTypeByFileExtension = " + (settings.getHtmlContentTypeByFileExtension && (epubVersion == Version.V_2_0)) + ";\n");
		}

		JSONArray jsonArray = new JSONArray();

		// Each media overlay fragment becomes an object in a JSON array, for example
		// [{"fragment":"p1"}].
		String[] mediaOverlayFragments = itemref.getItem().getMediaOverlayFragments();
		if (mediaOverlayFragments != null) {
			for (String fragment : mediaOverlayFragments) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("fragment", fragment);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(jsonObject);
			}
		}

		// Text inputs saved in the database for this spine item are pushed into the page so their
		// values can be restored.
		List<TextInput> textInputs = db.getTextInputs(itemref.getDbId());
		for (TextInput textInput : textInputs) {
			sb.append("namo.initialTextInputs.push({\"id\":" + JSONObject.quote(String.valueOf(textInput.getId())) + ",\"value\":" + JSONObject.quote(String.valueOf(textInput.getValue())) + "});");
		}

		sb.append("namo.mediaOverlay = " + jsonArray.toString() + ";\n");

		if (isHTML) {
			sb.append("/*]]>*/\n");
		} else {
			sb.append("]]>\n");
		}
		sb.append("</script>\n");
	}

	/**
	 * Two modes. With extension typing on, .html is text/html in EPUB 2.0 and XHTML otherwise, and
	 * .xhtml and .xml are always XHTML. With it off, the manifest type is used only when it is one
	 * of those two; otherwise the type is guessed from the name. Anything still unresolved falls
	 * back to the core table, and then to text/html.
	 */
	private String getContentType(String fileName) {
		Item item = hrefItems.get(fileName);
		String contentType = null;

		if (settings.getHtmlContentTypeByFileExtension) {
			String ext = getExtension(fileName);
			if (ext != null) {
				ext = ext.toLowerCase();
			}

			if ("html".equals(ext)) {
				if (epubVersion == Version.V_2_0) {
					contentType = "text/html";
				} else {
					contentType = "application/xhtml+xml";
				}
			} else if ("xhtml".equals(ext) || "xml".equals(ext)) {
				contentType = "application/xhtml+xml";
			}

		} else {
			// Only the two HTML types are taken from the manifest; other manifest media types are
			// ignored here.
			if ((item != null) && (CONTENT_TYPE_TEXT_HTML.equals(item.getMediaType())
					|| "application/xhtml+xml".equals(item.getMediaType()))) {
				contentType = item.getMediaType();
			} else {
				contentType = URLConnection.guessContentTypeFromName(fileName);
			}
		}

		if (contentType == null) {
			String ext = getExtension(fileName);
			if ((ext != null) && CORE_MEDIA_TYPES.containsKey(ext)) {
				contentType = CORE_MEDIA_TYPES.get(ext);
			}
		}

		return TextUtils.isEmpty(contentType) ? CONTENT_TYPE_TEXT_HTML : contentType;
	}

	/**
	 * Returns the text after the last dot, lowercased in the default locale; for example,
	 * "OEBPS/Font.OTF" gives "otf". A dot in a folder name counts too, so "dir.v1/file" gives
	 * "v1/file". A name with no dot, or a null name, gives null.
	 */
	private String getExtension(String fileName) {
		try {

			if (!fileName.contains(".")) {
				return null;
			}

			return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
