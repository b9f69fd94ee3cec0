/*
 * Reads an XHTML navigation document into the given NavigationDocument with a DOM parser. Each nav
 * element becomes a Nav stored under its epub:type. The first direct h1–h6 child of a nav supplies
 * the heading, and each direct ol child is walked by parseOl, which turns every direct span or a
 * child of each li into an item numbered in document order. Only in a toc does the walk go into
 * nested lists, raising the level by one per depth. Any exception while parsing becomes an
 * EpubParseException.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.util.NamoUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NavigationDocumentXhtmlHandler extends EpubDOMHandler {
	private NavigationDocument navigationDocument;
	/**
	 * The Nav being filled for the current nav element; parseOl reads it and navItems, so both
	 * must be set before parseOl runs.
	 */
	private NavigationDocument.Nav nav;
	private List<NavigationDocument.Nav.Item> navItems;

	public NavigationDocumentXhtmlHandler(EpubParser.ParseMode mode,
			NavigationDocument navigationDocument) {
		super(mode);

		this.navigationDocument = navigationDocument;
	}

	public void parse(InputStream is) throws EpubException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			setFeature(dbf, "http://xml.org/sax/features/external-general-entities", false);
			setFeature(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);

			NodeList navs = doc.getElementsByTagName("nav");

			Element element;
			List<Element> childs;
			String nodeName;
			String epubType;
			boolean headingInserted;

			for (int i = 0; i < navs.getLength(); i++) {
				element = (Element) navs.item(i);

				// The attribute is looked up by its literal qualified name, and a nav without it
				// gets a null epubType.
				epubType = trim(element, "epub:type");

				// For landmarks, the Nav already held by the document is reused; if it is null, a
				// new one is made below.
				if ("landmarks".equals(epubType)) {
					nav = navigationDocument.getLandmarks();
				}

				if (nav == null) {
					nav = new NavigationDocument.Nav();
				}

				nav.setEpubType(epubType);

				navItems = nav.getItems();

				childs = getDirectElementChildsByTagNames(element, "h1", "h2",
						"h3", "h4", "h5", "h6", "ol");

				headingInserted = false;
				for (Element child : childs) {
					if (child.getNodeName() == null) {
						continue;
					}
					nodeName = child.getNodeName().toLowerCase(Locale.ENGLISH);
					// A substring test that works because childs holds only h1–h6 and ol, and "ol"
					// does not occur in the string; for example "h3" matches. Only the first
					// heading is kept.
					if (!headingInserted && "h1 h2 h3 h4 h5 h6".contains(nodeName)) {
						nav.setHeading(trim(child));
						headingInserted = true;
					} else if ("ol".equals(nodeName)) {
						parseOl(child, 0);
					}
				}

				navigationDocument.setNav(epubType, nav);
				// Must be reset, because the null check above only creates a fresh Nav when none
				// is held; without it, every nav would fill the same object.
				nav = null;
			}
		} catch (Exception e) {
			throw new EpubException.EpubParseException(
					"An Error has occurred when parsing Navigation Document.");
		}
	}

	/**
	 * Each li can add several items, one for each direct span or a child; a li holding both a span
	 * and an a adds two items at the same level.
	 */
	private void parseOl(Element ol, int level) {
		List<Element> lis = getDirectElementChildsByTagNames(ol, "li");

		NavigationDocument.Nav.Item navItem;
		String nodeName;
		String value;
		List<Element> childs;
		List<Element> ols;

		for (Element li : lis) {
			childs = getDirectElementChildsByTagNames(li, "span", "a");

			for (Element child : childs) {
				nodeName = child.getNodeName().toLowerCase(Locale.ENGLISH);
				if ("span".equals(nodeName) || "a".equals(nodeName)) {
					String href = null;
					String encodedHref = null;
					value = trim(child);

					// An empty or blank href counts as none, so the item gets no href.
					if ("a".equals(nodeName) && child.hasAttribute("href")) {
						href = trim(child, "href");
						if (!NamoUtil.isEmpty(href)) {
							href = NamoUtil.resolve(
									navigationDocument.getFullPath(), href);
							encodedHref = NamoUtil.encode(href);
						} else {
							href = null;
						}
					}

					navItem = new NavigationDocument.Nav.Item();

					navItem.setEpubType(trim(child, "epub:type"));
					navItem.setLevel(level);
					navItem.setValue(value);

					navItem.setIndex(navItems.size());

					if (!NamoUtil.isEmpty(href)) {
						navItem.setHref(href);
						navItem.setEncodedHref(encodedHref);
					}

					navItems.add(navItem);
				}
			}

			// Nested lists under landmarks, page-list or any other type are not read.
			if ("toc".equals(nav.getEpubType())) {
				ols = getDirectElementChildsByTagNames(li, "ol");

				for (Element childOl : ols) {
					parseOl(childOl, level + 1);
				}
			}
		}
	}

	/**
	 * Compares lowercased node names with the given names, so callers must pass lowercase names; a
	 * prefixed name such as html:li would not match. Only immediate element children are returned,
	 * in document order.
	 */
	private List<Element> getDirectElementChildsByTagNames(Node n,
			String... tagNames) {
		List<Element> list = new ArrayList<Element>();

		NodeList childs = n.getChildNodes();
		Node child;
		for (int i = 0; i < childs.getLength(); i++) {
			child = childs.item(i);
			if (child instanceof Element && child.getNodeName() != null) {
				String nodeName = child.getNodeName().toLowerCase(
						Locale.ENGLISH);
				for (String s : tagNames) {
					if (nodeName.equals(s)) {
						list.add((Element) child);
						break;
					}
				}
			}
		}
		return list;
	}
}
