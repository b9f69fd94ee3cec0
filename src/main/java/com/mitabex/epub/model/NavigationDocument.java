/*
 * Holds a parsed navigation document: its file type (XHTML or NCX), full path and named Nav
 * sections in a map, with shortcut accessors for the "toc", "page-list" and "landmarks" keys. Each
 * Nav has a heading, an epub type and an ordered list of Items, and each Item carries an href with
 * its fragment, a label, a nesting level, spine and page positions. Items are Parcelable, writing
 * and reading their fields in one shared order.
 */
package com.mitabex.epub.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.mitabex.util.NamoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationDocument {
	public static final String TOC = "toc"; 
	public static final String PAGE_LIST = "page-list"; 
	public static final String LANDMARKS = "landmarks";

	public enum FileType {
		XHTML("xhtml"),
		NCX("ncx");

		private String value;

		private FileType(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		/**
		 * Exact, case-sensitive match; null or any other string falls back to NCX.
		 */
		public static FileType getEnum(String value) {
			if (XHTML.getValue().equals(value)) return XHTML;
			if (NCX.getValue().equals(value)) return NCX;
			else return getDefault();
		}

		public static FileType getDefault() {
			return NCX;
		}
	}

	private FileType fileType = FileType.getDefault();
	private String fullPath;
	/**
	 * One Nav per key: setting a key again replaces the earlier Nav, and getters return null for a
	 * key never set.
	 */
	private Map<String, Nav> navMap = new HashMap<String, Nav>();

	public Map<String, Nav> getNavMap() {
		return navMap;
	}

	public FileType getFileType() {
		return fileType;
	}

	public void setFileType(FileType type) {
		this.fileType = type;
	}

	public void setFileType(String value) {
		this.fileType = FileType.getEnum(value);
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public Nav getToc() {
		return navMap.get(NavigationDocument.TOC);
	}

	public void setToc(Nav toc) {
		navMap.put(NavigationDocument.TOC, toc);
	}

	public Nav getPageList() {
		return navMap.get(NavigationDocument.PAGE_LIST);
	}

	public void setPageList(Nav pageList) {
		navMap.put(NavigationDocument.PAGE_LIST, pageList);
	}

	public Nav getLandmarks() {
		return navMap.get(NavigationDocument.LANDMARKS);
	}

	public void setLandmarks(Nav landmarks) {
		navMap.put(NavigationDocument.LANDMARKS, landmarks);
	}

	public Nav getNav(String key) {
		return navMap.get(key);
	}

	public void setNav(String key, Nav nav) {
		navMap.put(key, nav);
	}

	public static class Nav {
		@SuppressLint("ParcelCreator")
		public static class Item implements Comparable<Item>, Parcelable {
			private String epubType;
			private String href;
			private String fragment;
			private String value;
			private int level;
			private int itemrefIndex;
			private String encodedHref;

			private int pageInItemref;

			private int page;

			private String absoluteUrl;
			private int index;

			public Item () { }
			
			/**
			 * Reads fields in exactly the order writeToParcel writes them, strings and ints
			 * interleaved; fragment is read as stored rather than re-derived from href, so a
			 * change to either method must change the other.
			 */
			public Item (Parcel in) {
				this.epubType = in.readString();
				this.href = in.readString();
				this.fragment = in.readString();
				this.value = in.readString();
				this.level = in.readInt();
				
				this.itemrefIndex = in.readInt();
				this.encodedHref = in.readString();
				this.absoluteUrl = in.readString();
				this.index = in.readInt();
				this.pageInItemref = in.readInt();
				
				this.page = in.readInt();
			}

			/**
			 * Orders items by page ascending by subtraction; e.g. page 3 against page 7 gives -4,
			 * and equal pages compare as 0.
			 */
			@Override
			public int compareTo(Item another) {
				return this.page - another.page;
			}

			public String getEpubType() {
				return epubType;
			}

			public void setEpubType(String epubType) {
				this.epubType = epubType;
			}

			public String getHref() {
				return href;
			}

			/**
			 * The fragment is taken after the last '#', e.g. "ch1.xhtml#sec2" gives "sec2" and
			 * "ch1.xhtml#" gives ""; an empty href or one without '#' leaves fragment at its
			 * previous value.
			 */
			public void setHref(String href) {
				this.href = href;

				if (NamoUtil.isEmpty(href) == false) {
					// 마지막 '#' 뒤를 fragment로 보관
					if ((href.lastIndexOf("#") >= 0)) 
						fragment = href.substring(href.lastIndexOf("#") + 1);
				}
			}

			public String getFragment() {
				return fragment;
			}

			public String getValue() {
				return value;
			}

			public void setValue(String value) {
				this.value = value;
			}

			public int getLevel() {
				return level;
			}

			public void setLevel(int level) {
				this.level = level;
			}

			public int getItemrefIndex() {
				return itemrefIndex;
			}

			public void setItemrefIndex(int itemrefIndex) {
				this.itemrefIndex = itemrefIndex;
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

			public int getIndex() {
				return index;
			}

			public void setIndex(int index) {
				this.index = index;
			}

			public int getPageInItemref() {
				return pageInItemref;
			}

			public void setPageInItemref(int pageInItemref) {
				this.pageInItemref = pageInItemref;
			}

			public int getPage() {
				return page;
			}

			public void setPage(int page) {
				this.page = page;
			}

			@Override
			public int describeContents() {
				// Zero, since the parcel holds only strings and ints and no file descriptors.
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				// This order is the format that the Parcel constructor mirrors field for field.
				dest.writeString(this.epubType);
				dest.writeString(this.href);
				dest.writeString(this.fragment);
				dest.writeString(this.value);
				dest.writeInt(this.level);
				
				dest.writeInt(this.itemrefIndex);
				dest.writeString(this.encodedHref);
				dest.writeString(this.absoluteUrl);
				dest.writeInt(this.index);
				dest.writeInt(this.pageInItemref);

				dest.writeInt(this.page);
				
			}
			
		}

		private String heading;
		private String epubType;
		/**
		 * Kept in insertion order and returned by reference, so callers add items through
		 * getItems; sorting it with Item.compareTo orders by page.
		 */
		private List<Item> items = new ArrayList<Item>();

		public String getHeading() {
			return heading;
		}

		public void setHeading(String heading) {
			this.heading = heading;
		}

		public String getEpubType() {
			return epubType;
		}

		public void setEpubType(String epubType) {
			this.epubType = epubType;
		}

		public List<Item> getItems() {
			return items;
		}
	}
}
