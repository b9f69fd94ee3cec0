/*
 * Base for handlers that read a whole XML stream into a DOM tree before walking it. It holds the
 * parse mode and offers trimming helpers that return null for absent data, along with a way to set
 * parser features that tolerates unsupported ones.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubParser;
import com.mitabex.util.NamoUtil;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public abstract class EpubDOMHandler {
	protected EpubParser.ParseMode mode;

	public EpubDOMHandler(EpubParser.ParseMode mode) {
		this.mode = mode;
	}

	public abstract void parse(InputStream is) throws EpubException;

	/**
	 * Collapses every run of whitespace to one space, so "  Part\n  One " becomes "Part One"; it
	 * returns null when NamoUtil.isEmpty reports the text as empty.
	 */
	protected String trim(Element n) {
		String s = n.getTextContent();
		if (NamoUtil.isEmpty(s)) {
			return null;
		}
		return s.replaceAll("\\s+", " ").trim();
	}

	/**
	 * A missing attribute gives null, while a present but blank one gives "", so callers must test
	 * for both.
	 */
	protected String trim(Element n, String attributeName) {
		if (n.hasAttribute(attributeName)) {
			return n.getAttribute(attributeName).trim();
		} else {
			return null;
		}
	}

	protected static void setFeature(DocumentBuilderFactory dbf, String name,
			boolean value) {
		try {
			dbf.setFeature(name, value);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser implementation
		}
	}

}
