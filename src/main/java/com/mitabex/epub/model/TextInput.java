package com.mitabex.epub.model;

/**
 * Text that the reader typed into an input of a page, kept per spine item.
 */
public class TextInput {
	/**
	 * A stored input belongs to one book and one spine item of it, by their DB ids.
	 */
	private long epubDbId;
	private long itemrefDbId;
	/**
	 * The id of the input element in the page; value is the text typed into it.
	 */
	private String id;
	private String value;

	public long getEpubDbId() {
		return epubDbId;
	}

	public void setEpubDbId(long epubDbId) {
		this.epubDbId = epubDbId;
	}

	public long getItemrefDbId() {
		return itemrefDbId;
	}

	public void setItemrefDbId(long itemrefDbId) {
		this.itemrefDbId = itemrefDbId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
