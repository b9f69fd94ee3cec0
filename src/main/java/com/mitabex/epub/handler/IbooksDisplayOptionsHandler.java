/*
 * Builds display options from a display_options document. Seeing display_options creates the
 * options object; after that, each option element starts a fresh text buffer and records its name
 * attribute. When an option ends with text exactly "true", fixed-layout sets a pre-paginated
 * layout and open-to-spread sets a spread on both sides; other names and values are ignored.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.OcfAbstractContainer;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionSpread;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IbooksDisplayOptionsHandler extends EpubSAXHandler {
	private OcfAbstractContainer.IbooksDisplayOptions ibooksDisplayOptions;
	/**
	 * Becomes IN once display_options is seen; nothing here sets it back.
	 */
	private Status displayOptionsStatus = Status.NONE;
	private String optionName;

	public IbooksDisplayOptionsHandler(EpubParser.ParseMode mode) {
		super(mode);
	}

	/**
	 * Null until a display_options element has been parsed.
	 */
	public OcfAbstractContainer.IbooksDisplayOptions getIbooksDisplayOptions() {
		return ibooksDisplayOptions;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if ("display_options".equals(localName)) {
			this.ibooksDisplayOptions = new OcfAbstractContainer.IbooksDisplayOptions();
			this.displayOptionsStatus = Status.IN;
		} else if (displayOptionsStatus == Status.IN) {
			if ("option".equals(localName)) {
				this.builder = new StringBuilder();
				optionName = trim(attributes, "name");
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// A non-null optionName marks an open option; clearing it below makes the end tags of
		// other elements do nothing.
		if (optionName != null) {
			String value = builder.toString();
			// The buffer is not trimmed, so " true" or "TRUE" does not count.
			if ("true".equals(value)) {
				if ("fixed-layout".equals(optionName)) {
					this.ibooksDisplayOptions
							.setRenditionLayout(RenditionLayout.PRE_PAGINATED);
				} else if ("open-to-spread".equals(optionName)) {
					this.ibooksDisplayOptions
							.setRenditionSpread(RenditionSpread.BOTH);
				}
			}
			optionName = null;
		}
	}
}
