/*
 * Holds one search hit: the keyword, the text before and after it, its CFI location, the itemref
 * index and a page number. It can be written to a Parcel and rebuilt through the Parcel
 * constructor.
 */
package com.mitabex.epub.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public class SearchResult implements Parcelable {
	private String keyword;
	private String prevText;
	private String nextText;
	private EpubCFI cfi;
	private int itemrefIndex;
	private int page;

	public SearchResult() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other misaligns every later field.
	 */
	public SearchResult(Parcel in) {
		this.keyword = in.readString();
		this.prevText = in.readString();
		this.nextText = in.readString();

		try {
			// If the stored string fails to parse, cfi stays null.
			this.cfi = new EpubCFI(in.readString());
		} catch (EpubCFI.EpubCFIException ignored) {
		}

		this.itemrefIndex = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.keyword);
		dest.writeString(this.prevText);
		dest.writeString(this.nextText);
		dest.writeString(this.cfi == null ? null : this.cfi.toString());
		dest.writeInt(this.itemrefIndex);
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getPrevText() {
		return prevText;
	}

	public void setPrevText(String prevText) {
		this.prevText = prevText;
	}

	public String getNextText() {
		return nextText;
	}

	public void setNextText(String nextText) {
		this.nextText = nextText;
	}

	public EpubCFI getCfi() {
		return cfi;
	}

	/**
	 * A null string or one that fails to parse leaves the current cfi unchanged.
	 */
	public void setCfi(String cfiString) {
		try {
			if (cfiString != null) {
				this.cfi = new EpubCFI(cfiString);
			}
		} catch (EpubCFI.EpubCFIException ignored) {
		}
	}

	public int getItemrefIndex() {
		return itemrefIndex;
	}

	public void setItemrefIndex(int itemrefIndex) {
		this.itemrefIndex = itemrefIndex;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
