/*
 * SAX handler that reads an NCX file into the given NavigationDocument. navMap becomes the toc Nav
 * and pageList becomes the page-list Nav, and each is stored on the document when its element
 * closes. Every item is put together from a text label and a content src in either order:
 * whichever comes first creates a pending navItem, and the other completes it, gives it the next
 * index and appends it. Toc items also carry their navPoint nesting depth, and hrefs are resolved
 * against the document's full path and stored encoded as well.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.util.NamoUtil;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NavigationDocumentNcxHandler extends EpubSAXHandler {
	private NavigationDocument navigationDocument;
	private NavigationDocument.Nav nav;
	private List<NavigationDocument.Nav.Item> navItems;
	private NavigationDocument.Nav.Item navItem;
	/**
	 * Records which list is being filled and decides whether items get a level; it is not cleared
	 * when a Nav closes.
	 */
	private String currentEpubType;
	private int level;

	public NavigationDocumentNcxHandler(EpubParser.ParseMode mode,
			NavigationDocument navigationDocument) {
		super(mode);

		this.navigationDocument = navigationDocument;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Starting at -1 means the first navPoint raises it to 0, so top-level entries are level 0
		// and a navPoint nested one deep is level 1.
		level = -1;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if ("navMap".equals(localName)) {
			currentEpubType = "toc";
			nav = new NavigationDocument.Nav();
			nav.setEpubType(currentEpubType);
			navItems = nav.getItems();
		} else if ("pageList".equals(localName)) {
			currentEpubType = "page-list";
			nav = new NavigationDocument.Nav();
			nav.setEpubType(currentEpubType);
			navItems = nav.getItems();
		} else if (nav != null && "toc".equals(nav.getEpubType())
				&& "navPoint".equals(localName)) {
			level++;
		} else if ("text".equals(localName)) {
			this.builder = new StringBuilder();
		} else if ("content".equals(localName)) {
			// A missing or empty src leaves both href and encodedHref null, and the item is still
			// built.
			String href = trim(attributes, "src");
			String encodedHref = null;
			if (!NamoUtil.isEmpty(href)) {
				href = NamoUtil.resolve(navigationDocument.getFullPath(),
						trim(attributes, "src"));
				encodedHref = NamoUtil.encode(href);
			} else {
				href = null;
			}
			if (nav != null) {
				if (navItem != null) {
					navItem.setHref(href);
					// Completes an item whose label came first; the index is the list size before
					// adding, so indexes start at 0 and run in order.
					navItem.setIndex(navItems.size());
					navItem.setEncodedHref(encodedHref);
					if ("toc".equals(currentEpubType)) {
						navItem.setLevel(level);
					}
					navItems.add(navItem);
					navItem = null;
				} else {
					// The src came before the label, so the item waits for the closing text
					// element.
					navItem = new NavigationDocument.Nav.Item();
					navItem.setHref(href);
					navItem.setEncodedHref(encodedHref);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if (nav != null && "text".equals(qName)) {
			if (navItem != null) {
				navItem.setValue(builder.toString());
				navItem.setIndex(navItems.size());
				if ("toc".equals(currentEpubType)) {
					navItem.setLevel(level);
				}
				navItems.add(navItem);
				navItem = null;
			} else {
				navItem = new NavigationDocument.Nav.Item();
				navItem.setValue(builder.toString());
			}

			// Setting builder to null stops character collection until the next text element
			// opens.
			builder = null;
		} else if (nav != null && "toc".equals(nav.getEpubType())
				&& "navPoint".equals(qName)) {
			level--;
		} else if ("pageList".equals(qName) || "navMap".equals(qName)) {
			if (nav != null) {
				if ("toc".equals(nav.getEpubType())) {
					navigationDocument.setToc(nav);
				} else if ("page-list".equals(nav.getEpubType())) {
					navigationDocument.setPageList(nav);
				}
				nav = null;
				navItems = null;
			}
		}
	}

	@Override
	void buildCharacters(char[] ch, int start, int length) {
		// Each chunk is trimmed and non-empty chunks are joined with one space, so chunks "Chapter
		// " and "\n 1" give "Chapter 1".
		String s = new String(ch, start, length);
		s = s.trim();
		if (s.length() > 0) {
			if (builder.length() > 0) {
				builder.append(" ");
			}

			builder.append(s);
		}
	}
}
