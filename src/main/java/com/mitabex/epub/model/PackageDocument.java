/*
 * Models a parsed EPUB package document in memory. It holds the package attributes, database ids
 * and four parts created up front: metadata, manifest, spine and navigation document, plus
 * optional bindings. Those four parts have no setters, so a loader fills them through their
 * getters. Metadata sits in MultiMaps keyed by element name or meta property, manifest items sit
 * in an insertion-ordered map, and spine itemrefs sit in a list that can link each entry to a
 * manifest item. The query methods read across these parts: getUniqueIdentifierValue joins the
 * unique-identifier attribute to identifier element ids, hasReflowable and hasPrePaginated scan
 * spine layouts, and getCoverHref tries manifest properties, landmarks and cover metas in priority
 * order.
 */
package com.mitabex.epub.model;

import android.text.TextUtils;

import com.mitabex.epub.model.attr.Dir;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.PageSpread;
import com.mitabex.epub.model.attr.RenditionFlow;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionOrientation;
import com.mitabex.epub.model.attr.RenditionSpread;
import com.mitabex.epub.model.attr.RenditionViewport;
import com.mitabex.epub.model.attr.Version;
import com.mitabex.util.NamoUtil;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PackageDocument {
	private long dbId;
	private long epubDbId;
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String fullPath;
	private Version version;
	private String uniqueIdentifier;
	private String prefix;
	private String xmlLang;
	/**
	 * Defaults to left-to-right until setDir is called.
	 */
	private Dir dir = Dir.LTR;
	private String id;
	private Metadata metadata = new Metadata();
	private Manifest manifest = new Manifest();
	private Spine spine = new Spine();
	/**
	 * Unlike metadata, manifest and spine, this starts null, so getBindings returns null until
	 * setBindings is called.
	 */
	private Bindings bindings;
	private int index;

	/**
	 * Created up front; getCoverHref reads its landmarks, which it checks for null.
	 */
	private NavigationDocument navigationDocument = new NavigationDocument();

	public PackageDocument(String fullPath) {
		this.fullPath = fullPath;
	}

	public long getDbId() {
		return dbId;
	}

	public void setDbId(long dbId) {
		this.dbId = dbId;
	}

	public long getEpubDbId() {
		return epubDbId;
	}

	public void setEpubDbId(long epubDbId) {
		this.epubDbId = epubDbId;
	}

	public String getFullPath() {
		return fullPath;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public void setVersion(String version) {
		this.version = Version.getEnum(version);
	}

	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public void setUniqueIdentifier(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}

	/**
	 * Returns the value of the first identifier element whose id equals uniqueIdentifier. It
	 * returns null when uniqueIdentifier is null or empty, or when no identifier element has that
	 * id. For example, with uniqueIdentifier "pub-id" and identifier elements with ids "isbn" then
	 * "pub-id", the second element's value is returned.
	 */
	public String getUniqueIdentifierValue() {
		String uid = null;

		if (!TextUtils.isEmpty(this.uniqueIdentifier)) {
			// The loop iterates the result directly, so it relies on get yielding a list rather
			// than null when no identifier element was stored.
			List<Metadata.DcmesElement> list = this.metadata.getDcmesElements().get(Metadata.DcmesElement.Name.IDENTIFIER);

			for (Metadata.DcmesElement de : list) {
				if (this.uniqueIdentifier.equals(de.getId())) {
					uid = de.getValue();
					// Stops at the first match, so any later element with the same id is ignored.
					break;
				}
			}
		}

		return uid;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getXmlLang() {
		return xmlLang;
	}

	public void setXmlLang(String xmlLang) {
		this.xmlLang = xmlLang;
	}

	public Dir getDir() {
		return dir;
	}

	public void setDir(Dir dir) {
		this.dir = dir;
	}

	public void setDir(String dir) {
		this.dir = Dir.getEnum(dir);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public Spine getSpine() {
		return spine;
	}

	public Bindings getBindings() {
		return bindings;
	}

	public void setBindings(Bindings bindings) {
		this.bindings = bindings;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public NavigationDocument getNavigationDocument() {
		return navigationDocument;
	}

	/**
	 * Returns true as soon as one itemref's layout is REFLOWABLE; an empty spine yields false. A
	 * spine that mixes layouts makes both this and hasPrePaginated true.
	 */
	public boolean hasReflowable() {
		boolean hasReflowable = false;

		List<Spine.Itemref> itemrefs = this.spine.getItemrefs();

		for (Spine.Itemref itemref : itemrefs) {
			if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
				hasReflowable = true;
				break;
			}
		}

		return hasReflowable;
	}

	/**
	 * Same scan as hasReflowable but for PRE_PAGINATED; the two results are computed
	 * independently, and an empty spine makes both false.
	 */
	public boolean hasPrePaginated() {
		boolean hasPrePaginated = false;

		List<Spine.Itemref> itemrefs = this.spine.getItemrefs();

		for (Spine.Itemref itemref : itemrefs) {
			if (itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
				hasPrePaginated = true;
				break;
			}
		}

		return hasPrePaginated;
	}

	/**
	 * Returns the value at position 0 of the list stored for name, or null when that list is
	 * empty; an element that has no value also yields null. Like getUniqueIdentifierValue, it
	 * relies on get returning a list for names with no entries.
	 */
	public String getDcmesFirstValue(Metadata.DcmesElement.Name name) {
		MultiMap<Metadata.DcmesElement.Name, Metadata.DcmesElement> dcmesElements = this.metadata.dcmesElements;
		List<Metadata.DcmesElement> temp = dcmesElements.get(name);
		return temp.isEmpty() ? null : temp.get(0).getValue();
	}

	/**
	 * Picks a cover image href from four sources in priority order. First a manifest item flagged
	 * cover-image, then a landmarks entry of type cover whose href looks like a raster image, then
	 * a meta named cover whose value keys a raster-image manifest item, and last an image item
	 * whose id contains "cover". Returns null if none applies. For example, with items "cover-jpg"
	 * (image/jpeg, no flag) then "pic" (image/png, cover-image flag), "pic" wins in the first loop
	 * even though "cover-jpg" came earlier.
	 */
	public String getCoverHref() {
		String href = null;

		// The manifest map is a LinkedHashMap, so iteration follows insertion order and the
		// fallback keeps the last matching item inserted.
		Map<String, Manifest.Item> items = this.manifest.getItems();

		// An item marked cover-image wins; otherwise remember the last image whose id mentions "cover"
		for (String key : items.keySet()) {
			Manifest.Item item = items.get(key);

			// Both branches go through isImage, so an SVG item (image/svg+xml) is never chosen
			// here.
			if (item.isCoverImage() && isImage(item.getMediaType())) {
				return item.getHref();
			} else if (item.getId().toLowerCase(Locale.ENGLISH).contains("cover")) {
				if (isImage(item.getMediaType())) {
					href = item.getHref();
				}
			}
		}

		NavigationDocument.Nav landmarks = this.navigationDocument.getLandmarks();
		if (landmarks != null) {
			List<NavigationDocument.Nav.Item> landmarksItems = landmarks.getItems();

			// The first matching landmark returns at once; later ones are not checked.
			for (NavigationDocument.Nav.Item item : landmarksItems) {
				if ("cover".equals(item.getEpubType())) {
					// The content type is guessed from the href's file name, so a landmark
					// pointing at an XHTML cover page gets a non-image type or null and is
					// skipped. Only a link straight to an image file such as "images/cover.jpg"
					// passes.
					if (isImage(URLConnection.guessContentTypeFromName(item.getHref()))) {
						return item.getHref();
					}
				}
			}
		}

		// Each meta value is used as a key into the manifest map, not as a path. An empty value, a
		// key with no item, or a key whose item is not a raster image is skipped.
		List<Metadata.Meta> metas = this.metadata.metas.get("cover");
		for (Metadata.Meta meta : metas) {
			if (!NamoUtil.isEmpty(meta.getValue())) {
				Manifest.Item item = items.get(meta.getValue());
				if (item != null && isImage(item.getMediaType())) {
					return item.getHref();
				}
			}
		}

		// At this point href can only come from the id-based fallback in the first loop, reached
		// when no flagged item, landmark or cover meta matched.
		if (!NamoUtil.isEmpty(href)) {
			return href;
		}

		return null;
	}

	/**
	 * True for any media type starting with "image/" except SVG: "image/png" and "image/jpeg"
	 * pass, while "image/svg+xml", "application/xhtml+xml" and null fail.
	 */
	private boolean isImage(String mediaType) {
		return mediaType != null && mediaType.startsWith("image/") && !mediaType.equals("image/svg+xml");
	}

	/**
	 * Groups the package metadata; the getters hand out the maps themselves, so callers add
	 * entries through them.
	 */
	public static class Metadata {
		/**
		 * Keyed by element name, so several elements of one name, such as multiple identifiers or
		 * creators, share a key.
		 */
		private MultiMap<DcmesElement.Name, DcmesElement> dcmesElements = new MultiMap<DcmesElement.Name, DcmesElement>();
		/**
		 * Keyed by a property string; getCoverHref looks up the key "cover".
		 */
		private MultiMap<String, Meta> metas = new MultiMap<String, Meta>();

		public MultiMap<Metadata.DcmesElement.Name, DcmesElement> getDcmesElements() {
			return dcmesElements;
		}

		public MultiMap<String, Meta> getMetas() {
			return metas;
		}

		public static class DcmesElement {
			/**
			 * Each constant carries the lowercase element name it is matched against.
			 */
			public enum Name {
				IDENTIFIER("identifier"), TITLE("title"), LANGUAGE("language"), CONTRIBUTOR("contributor"), COVERAGE("coverage"), CREATOR("creator"), DATE("date"), DESCRIPTION("description"), FORMAT(
						"format"), PUBLISHER("publisher"), RELATION("relation"), RIGHTS("rights"), SOURCE("source"), SUBJECT("subject"), TYPE("type");

				private String value;

				private Name(String v) {
					this.value = v;
				}

				public String getValue() {
					return value;
				}

				/**
				 * Makes an exact, case-sensitive match against each constant's value: "title" maps
				 * to TITLE, but "Title" or an unknown name returns null.
				 */
				public static Name getEnum(String value) {
					Name rtn = null;

					if (IDENTIFIER.getValue().equals(value))
						rtn = IDENTIFIER;
					else if (TITLE.getValue().equals(value))
						rtn = TITLE;
					else if (LANGUAGE.getValue().equals(value))
						rtn = LANGUAGE;
					else if (CONTRIBUTOR.getValue().equals(value))
						rtn = CONTRIBUTOR;
					else if (COVERAGE.getValue().equals(value))
						rtn = COVERAGE;
					else if (CREATOR.getValue().equals(value))
						rtn = CREATOR;
					else if (DATE.getValue().equals(value))
						rtn = DATE;
					else if (DESCRIPTION.getValue().equals(value))
						rtn = DESCRIPTION;
					else if (FORMAT.getValue().equals(value))
						rtn = FORMAT;
					else if (PUBLISHER.getValue().equals(value))
						rtn = PUBLISHER;
					else if (RELATION.getValue().equals(value))
						rtn = RELATION;
					else if (RIGHTS.getValue().equals(value))
						rtn = RIGHTS;
					else if (SOURCE.getValue().equals(value))
						rtn = SOURCE;
					else if (SUBJECT.getValue().equals(value))
						rtn = SUBJECT;
					else if (TYPE.getValue().equals(value))
						rtn = TYPE;

					return rtn;
				}
			}

			private Name name;
			private String id;
			private String xmlLang;
			private Dir dir;
			private String value;
			private int index;

			public DcmesElement(Name name) {
				this.name = name;
			}

			/**
			 * Converts through Name.getEnum, so an unrecognised name leaves the element with a
			 * null name.
			 */
			public DcmesElement(String name) {
				this.name = Name.getEnum(name);
			}

			public Name getName() {
				return name;
			}

			public String getId() {
				return id;
			}

			public void setId(String id) {
				this.id = id;
			}

			public String getXmlLang() {
				return xmlLang;
			}

			public void setXmlLang(String xmlLang) {
				this.xmlLang = xmlLang;
			}

			public Dir getDir() {
				return dir;
			}

			public void setDir(Dir dir) {
				this.dir = dir;
			}

			public void setDir(String dir) {
				this.dir = Dir.getEnum(dir);
			}

			public String getValue() {
				return value;
			}

			public void setValue(String value) {
				this.value = value;
			}

			public int getIndex() {
				return index;
			}

			public void setIndex(int index) {
				this.index = index;
			}
		}

		/**
		 * The property is fixed at construction; the other attributes stay null until set.
		 */
		public static class Meta {
			private String property;
			private String refines;
			private String id;
			private String scheme;
			private String value;

			public Meta(String property) {
				this.property = property;
			}

			public String getProperty() {
				return property;
			}

			public String getRefines() {
				return refines;
			}

			public void setRefines(String refines) {
				this.refines = refines;
			}

			public String getId() {
				return id;
			}

			public void setId(String id) {
				this.id = id;
			}

			public String getScheme() {
				return scheme;
			}

			public void setScheme(String scheme) {
				this.scheme = scheme;
			}

			public String getValue() {
				return value;
			}

			public void setValue(String value) {
				this.value = value;
			}
		}
	}

	/**
	 * Items are keyed by a caller-chosen string and kept in insertion order, which getCoverHref's
	 * fallback relies on.
	 */
	public static class Manifest {
		private String id;
		private Map<String, Item> items = new LinkedHashMap<String, Item>();

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Map<String, Item> getItems() {
			return items;
		}

		public static class Item {
			/**
			 * Each property is a distinct bit, so one int holds any combination. For example, an
			 * item with cover-image and svg has properties 1 | 32 = 33, and isCoverImage and isSvg
			 * both return true.
			 */
			public static final int PROPERTY_COVER_IMAGE = 1 << 0;
			public static final int PROPERTY_MATHML = 1 << 1;
			public static final int PROPERTY_NAV = 1 << 2;
			public static final int PROPERTY_REMOTE_RESOURCES = 1 << 3;
			public static final int PROPERTY_SCRIPTED = 1 << 4;
			public static final int PROPERTY_SVG = 1 << 5;
			public static final int PROPERTY_SWITCH = 1 << 6;

			private String id;
			private String href;
			private String mediaType;
			private String fallback;

			/**
			 * Starts at 0, so every is-check returns false until setProperties is called.
			 */
			private int properties;

			private String mediaOverlay;
			private EpubCFI cfi;
			private int index;
			private String encodedHref;
			private String absoluteUrl;
			private String[] mediaOverlayFragments;

			public Item(String id, String href, String mediaType) {
				this.id = id;
				this.href = href;
				this.mediaType = mediaType;
			}

			public String getId() {
				return id;
			}

			public String getHref() {
				return href;
			}

			public String getMediaType() {
				return mediaType;
			}

			public String getFallback() {
				return fallback;
			}

			public void setFallback(String fallback) {
				this.fallback = fallback;
			}

			public int getProperties() {
				return properties;
			}

			public void setProperties(int properties) {
				this.properties = properties;
			}

			public boolean isCoverImage() {
				return (properties & PROPERTY_COVER_IMAGE) == PROPERTY_COVER_IMAGE;
			}

			public boolean isMathml() {
				return (properties & PROPERTY_MATHML) == PROPERTY_MATHML;
			}

			public boolean isNav() {
				return (properties & PROPERTY_NAV) == PROPERTY_NAV;
			}

			public boolean isRemoteResources() {
				return (properties & PROPERTY_REMOTE_RESOURCES) == PROPERTY_REMOTE_RESOURCES;
			}

			public boolean isScripted() {
				return (properties & PROPERTY_SCRIPTED) == PROPERTY_SCRIPTED;
			}

			public boolean isSvg() {
				return (properties & PROPERTY_SVG) == PROPERTY_SVG;
			}

			public boolean isSwitch() {
				return (properties & PROPERTY_SWITCH) == PROPERTY_SWITCH;
			}

			public String getMediaOverlay() {
				return mediaOverlay;
			}

			public void setMediaOverlay(String mediaOverlay) {
				this.mediaOverlay = mediaOverlay;
			}

			public EpubCFI getCfi() {
				return cfi;
			}

			/**
			 * A null string or one that fails to parse leaves any earlier cfi unchanged, because
			 * the parse exception is swallowed.
			 */
			public void setCfi(String cfiString) {
				try {
					if (cfiString != null) {
						this.cfi = new EpubCFI(cfiString);
					}
				} catch (EpubCFI.EpubCFIException ignored) {
				}
			}

			public int getIndex() {
				return index;
			}

			public void setIndex(int index) {
				this.index = index;
			}

			public String getEncodedHref() {
				return encodedHref;
			}

			public void setEncodedHref(String encodedHref) {
				this.encodedHref = encodedHref;
			}

			public String getAbsoluteUrl() {
				return absoluteUrl;
			}

			public void setAbsoluteUrl(String absoluteUrl) {
				this.absoluteUrl = absoluteUrl;
			}

			public String[] getMediaOverlayFragments() {
				return mediaOverlayFragments;
			}

			/**
			 * Splits on commas without trimming, so "a,b" gives ["a", "b"] but "a, b" gives ["a",
			 * " b"]. A null argument leaves the current array unchanged.
			 */
			public void setMediaOverlayFragments(String mediaOverlayFragments) {
				if (mediaOverlayFragments != null) {
					this.mediaOverlayFragments = mediaOverlayFragments.split(",");
				}
			}

			public void setMediaOverlayFragments(String[] mediaOverlayFragments) {
				this.mediaOverlayFragments = mediaOverlayFragments;
			}
		}
	}

	/**
	 * Itemrefs are kept in the order added, the order hasReflowable and hasPrePaginated scan.
	 */
	public static class Spine {
		private String id;
		private String toc;
		private PageProgressionDirection pageProgressionDirection;
		private List<Itemref> itemrefs = new ArrayList<Itemref>();

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getToc() {
			return toc;
		}

		public void setToc(String toc) {
			this.toc = toc;
		}

		public PageProgressionDirection getPageProgressionDirection() {
			return pageProgressionDirection;
		}

		public void setPageProgressionDirection(PageProgressionDirection pageProgressionDirection) {
			this.pageProgressionDirection = pageProgressionDirection;
		}

		public void setPageProgressionDirection(String pageProgressionDirection) {
			this.pageProgressionDirection = PageProgressionDirection.getEnum(pageProgressionDirection);
		}

		public List<Itemref> getItemrefs() {
			return itemrefs;
		}

		/**
		 * The rendition settings start at their enum defaults, and contentIndex, pageCount,
		 * pageCountSum and thumbnailFlag start at -1 until a setter assigns them.
		 */
		public static class Itemref {
			private long dbId;
			private long epubDbId;

			private String idref;
			private boolean linear;

			private String id;
			private EpubCFI cfi;

			private Manifest.Item item;

			private RenditionLayout renditionLayout = RenditionLayout.getDefault();
			private RenditionOrientation renditionOrientation = RenditionOrientation.getDefault();
			private RenditionSpread renditionSpread = RenditionSpread.getDefault();
			private PageSpread pageSpread = PageSpread.getDefault();
			private RenditionFlow renditionFlow = RenditionFlow.getDefault();
			/**
			 * One viewport object is created here, and both setRenditionViewport overloads write
			 * into it rather than replacing it, so the width and height getters never dereference
			 * null.
			 */
			private RenditionViewport renditionViewport = new RenditionViewport();

			private int index;
			private int contentIndex = -1;

			private boolean syntheticSpreaded;

			private boolean notSpreaded;
			private int pageCount = -1;
			private int pageCountSum = -1;

			private int thumbnailFlag = -1;

			public Itemref(String idref) {
				this.idref = idref;
			}

			public long getDbId() {
				return dbId;
			}

			public void setDbId(long dbId) {
				this.dbId = dbId;
			}

			public long getEpubDbId() {
				return epubDbId;
			}

			public void setEpubDbId(long epubDbId) {
				this.epubDbId = epubDbId;
			}

			public String getIdref() {
				return idref;
			}

			public boolean isLinear() {
				return linear;
			}

			public void setLinear(boolean linear) {
				this.linear = linear;
			}

			public String getId() {
				return id;
			}

			public void setId(String id) {
				this.id = id;
			}

			public EpubCFI getCfi() {
				return cfi;
			}

			public void setCfi(String cfiString) {
				try {
					if (cfiString != null) {
						cfi = new EpubCFI(cfiString);
					}
				} catch (EpubCFI.EpubCFIException ignored) {
				}
			}

			public Manifest.Item getItem() {
				return item;
			}

			public void setItem(Manifest.Item item) {
				this.item = item;
			}

			public RenditionLayout getRenditionLayout() {
				return renditionLayout;
			}

			public void setRenditionLayout(String renditionLayout) {
				this.renditionLayout = RenditionLayout.getEnum(renditionLayout);
			}

			public void setRenditionLayout(RenditionLayout renditionLayout) {
				this.renditionLayout = renditionLayout;
			}

			public boolean isReflowableLayout() {
				return renditionLayout == RenditionLayout.REFLOWABLE;
			}

			public boolean isPrePaginatedLayout() {
				return renditionLayout == RenditionLayout.PRE_PAGINATED;
			}

			public RenditionOrientation getRenditionOrientation() {
				return renditionOrientation;
			}

			public void setRenditionOrientation(RenditionOrientation renditionOrientation) {
				this.renditionOrientation = renditionOrientation;
			}

			public void setRenditionOrientation(String renditionOrientation) {
				this.renditionOrientation = RenditionOrientation.getEnum(renditionOrientation);
			}

			public RenditionSpread getRenditionSpread() {
				return this.renditionSpread;
			}

			public void setRenditionSpread(RenditionSpread renditionSpread) {
				this.renditionSpread = renditionSpread;
			}

			public void setRenditionSpread(String renditionSpread) {
				this.renditionSpread = RenditionSpread.getEnum(renditionSpread);
			}

			public PageSpread getPageSpread() {
				return pageSpread;
			}

			public void setPageSpread(PageSpread pageSpread) {
				this.pageSpread = pageSpread;
			}

			public void setPageSpread(String pageSpread) {
				this.pageSpread = PageSpread.getEnum(pageSpread);
			}

			public RenditionFlow getRenditionFlow() {
				return renditionFlow;
			}

			public void setRenditionFlow(RenditionFlow renditionFlow) {
				this.renditionFlow = renditionFlow;
			}

			public void setRenditionFlow(String renditionFlow) {
				this.renditionFlow = RenditionFlow.getEnum(renditionFlow);
			}

			public int getRenditionViewportWidth() {
				return renditionViewport.width;
			}

			public int getRenditionViewportHeight() {
				return renditionViewport.height;
			}

			public void setRenditionViewport(int width, int height) {
				this.renditionViewport.width = width;
				this.renditionViewport.height = height;
			}

			public void setRenditionViewport(RenditionViewport rv) {
				this.renditionViewport.set(rv);
			}

			public int getIndex() {
				return index;
			}

			public void setIndex(int index) {
				this.index = index;
			}

			public int getContentIndex() {
				return contentIndex;
			}

			public void setContentIndex(int contentIndex) {
				this.contentIndex = contentIndex;
			}

			public boolean isSyntheticSpreaded() {
				return syntheticSpreaded;
			}

			/**
			 * Decides whether this itemref shows as a two-page spread for the given orientation,
			 * and whether it is marked notSpreaded. notSpreaded is reset first so a true from an
			 * earlier call does not survive. A CENTER page spread or a rendition spread of NONE
			 * forces a single page. LANDSCAPE, PORTRAIT and BOTH ask the itemref's own spread via
			 * needSpread, and any other value falls back to defaultSpread. For example, a
			 * non-center itemref whose spread is none of the listed values ends with notSpreaded
			 * true only when defaultSpread is NONE.
			 */
			public void setSyntheticSpreaded(int orientation, RenditionSpread defaultSpread) {
				notSpreaded = false;

				if (pageSpread.equals(PageSpread.CENTER)) {
					syntheticSpreaded = false;
					notSpreaded = true;
				} else {
					switch (renditionSpread) {
						case NONE:
							syntheticSpreaded = false;
							notSpreaded = true;
							break;
						case LANDSCAPE:
						case PORTRAIT:
						case BOTH:
							// notSpreaded stays false on this path even when needSpread returns
							// false, so a later call with another orientation can still turn the
							// spread on.
							syntheticSpreaded = renditionSpread.needSpread(orientation);
							break;
						default:
							syntheticSpreaded = defaultSpread.needSpread(orientation);

							if (defaultSpread == RenditionSpread.NONE) {
								notSpreaded = true;
							}
					}
				}
			}

			/**
			 * Sets the flag directly and leaves notSpreaded as it was.
			 */
			public void setSyntheticSpreaded(boolean syntheticSpreaded) {
				this.syntheticSpreaded = syntheticSpreaded;
			}

			/**
			 * True only for a reflowable layout whose last spread decision was true; a
			 * pre-paginated itemref returns false even when syntheticSpreaded is set.
			 */
			public boolean isTwoPageMode(PageProgressionDirection pageProgressionDirection) {
				return renditionLayout == RenditionLayout.REFLOWABLE && syntheticSpreaded;
			}

			public boolean isNotSpreaded() {
				return notSpreaded;
			}

			public void setNotSpreaded(boolean notSpreaded) {
				this.notSpreaded = notSpreaded;
			}

			public int getPageCount() {
				return pageCount;
			}

			public void setPageCount(int pageCount) {
				this.pageCount = pageCount;
			}

			public int getPageCountSum() {
				return pageCountSum;
			}

			public void setPageCountSum(int pageCountSum) {
				this.pageCountSum = pageCountSum;
			}

			public int getThumbnailFlag() {
				return thumbnailFlag;
			}

			public void setThumbnailFlag(int thumbnailFlag) {
				this.thumbnailFlag = thumbnailFlag;
			}
		}
	}

	/**
	 * Maps a string key to a media type and handler pair; the HashMap keeps no iteration order.
	 */
	public static class Bindings {
		private Map<String, MediaType> mediaTypes = new HashMap<String, MediaType>();

		public static class MediaType {
			private String mediaType;
			private String handler;

			public MediaType(String mediaType, String handler) {
				this.mediaType = mediaType;
				this.handler = handler;
			}

			public String getMediaType() {
				return mediaType;
			}

			public String getHandler() {
				return handler;
			}
		}

		public Map<String, MediaType> getMediaTypes() {
			return mediaTypes;
		}
	}
}
