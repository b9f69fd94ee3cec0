package com.mitabex.util;

import com.mitabex.epub.model.attr.RenditionViewport;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Helpers shared by the parser, the provider, the DB and the views.
 */
public class NamoUtil {

	private static final Pattern URL_ROOT = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*");

	/**
	 * Any "name:" start marks an href that resolve leaves as it is.
	 */
	private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

	/**
	 * Group 1 hours, 2 minutes, 3 seconds with an optional fraction, 4 the unit.
	 */
	private static final Pattern CLOCK = Pattern.compile("^(?:(?:(\\d+):)?(\\d+):)?(\\d+(?:\\.\\d+)?)(h|min|s|ms)?$");

	private NamoUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The trimmed value of an attribute, or null when the element does not have it.
	 */
	public static String trim(Element element, String attributeName) {
		return element.hasAttribute(attributeName) ? element.getAttribute(attributeName).trim() : null;
	}

	public static String getTrimmedValue(Attributes attributes, String qName) {
		String value = attributes.getValue(qName);
		return value == null ? null : value.trim();
	}

	/**
	 * Resolves href against the folder of base, a path inside the book or an absolute URL, and
	 * removes "." and ".." steps. A path inside the book comes back without a leading '/'.
	 */
	public static String resolve(String base, String href) {
		if (href == null || SCHEME.matcher(href).find()) {
			return href;
		}
		String root = "";
		// The query and fragment of base are not part of its folder.
		String folder = base == null ? "" : base.replaceFirst("[?#].*$", "");
		Matcher m = URL_ROOT.matcher(folder);
		if (m.find()) {
			root = m.group();
			folder = folder.substring(root.length());
		}
		// A fragment-only href points into base's own file: "#n" on "OEBPS/c1.xhtml" becomes
		// "c1.xhtml#n", then gets the folder prefixed.
		if (href.startsWith("#")) {
			href = folder.substring(folder.lastIndexOf('/') + 1) + href;
		}
		// An href starting with '/' goes from the top of the book, or of the URL root.
		String path = href.startsWith("/") ? href : folder.substring(0, folder.lastIndexOf('/') + 1) + href;

		// Only the part before the first '?' or '#' is cleaned; the rest is kept as it is.
		int end = path.length();
		for (char c : new char[] { '?', '#' }) {
			int i = path.indexOf(c);
			if (i >= 0 && i < end) end = i;
		}
		List<String> steps = new ArrayList<String>();
		for (String step : path.substring(0, end).split("/")) {
			if (step.length() == 0 || ".".equals(step)) continue;
			if ("..".equals(step)) {
				// A ".." above the top is dropped: "OEBPS/text/c1.xhtml" with "../img/a.png" gives
				// "OEBPS/img/a.png", and "../../../a" gives "a".
				if (!steps.isEmpty()) steps.remove(steps.size() - 1);
			} else {
				steps.add(step);
			}
		}
		String resolved = join(steps.toArray(new String[0]), "/") + path.substring(end);
		return root.length() > 0 ? root + "/" + resolved : resolved;
	}

	/**
	 * The href without its fragment.
	 */
	public static String getPath(String href) {
		if (href == null) return null;
		int i = href.indexOf('#');
		return i < 0 ? href : href.substring(0, i);
	}

	/**
	 * Percent-encodes a path or a value in UTF-8. Letters, digits, "-_.~", '/', ':' and '#' stay,
	 * so that an encoded path or URL still reads as one, with its fragment.
	 */
	public static String encode(String s) {
		if (s == null) return null;
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : s.getBytes("utf-8")) {
				// Each UTF-8 byte is handled alone, masked to 0-255: "é" becomes "%C3%A9", a space
				// "%20".
				char c = (char) (b & 0xff);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~/:#".indexOf(c) >= 0) {
					sb.append(c);
				} else {
					sb.append('%').append(String.format(Locale.ENGLISH, "%02X", (int) c));
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			// The platform always has UTF-8.
			return s;
		}
	}

	/**
	 * Reverses {@link #encode(String)}; a value that is not encoded comes back as it is.
	 */
	public static String decode(String s) {
		if (s == null) return null;
		try {
			// URLDecoder reads '+' as a space, so a literal '+' is kept as one; a malformed escape
			// such as a lone '%' falls to the catch.
			return URLDecoder.decode(s.replace("+", "%2B"), "utf-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Text put into a page-script call, escaped as JavaScript's escape() does; the page takes it
	 * back with unescape().
	 */
	public static String escape(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Characters up to 255 become %XX, e.g. "é" "%E9"; higher ones %uXXXX, e.g. "€"
			// "%u20AC".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "@*_+-./".indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				sb.append(String.format(Locale.ENGLISH, "%%%02X", (int) c));
			} else {
				sb.append(String.format(Locale.ENGLISH, "%%u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	public static String join(String[] values, String separator) {
		if (values == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String join(int[] values, String separator) {
		if (values == null) return null;
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = String.valueOf(values[i]);
		}
		return join(strings, separator);
	}

	public static int[] splitInt(String s, String separator) {
		if (s == null) return null;
		// "" gives no values, where split would give one 0.
		if (s.length() == 0) return new int[0];
		// The separator is taken literally, so "." or "|" work.
		String[] strings = s.split(Pattern.quote(separator));
		int[] values = new int[strings.length];
		for (int i = 0; i < strings.length; i++) {
			values[i] = parseInt(strings[i]);
		}
		return values;
	}

	/**
	 * Null, blank or unreadable input gives 0.
	 */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float parseFloat(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return 0f;
		}
	}

	public static boolean parseBoolean(String s) {
		return s != null && Boolean.parseBoolean(s.trim());
	}

	/**
	 * A SMIL clock value ("0:01:02.5", "01:02.5", "62.5s", "1.5min", "500ms", "62.5") in
	 * milliseconds, or -1 when it is absent or not a clock value.
	 */
	public static int parseClockValue(String s) {
		if (isEmpty(s)) return -1;
		Matcher m = CLOCK.matcher(s.trim());
		if (!m.matches()) return -1;
		// "1:02.5" gives 2 = "1", 3 = "02.5": 62.5 s, 62500 ms; "1.5min" gives 90000.
		double value = Double.parseDouble(m.group(3));
		if (m.group(2) != null) {
			// With colons the value is h:m:s and the unit is not read.
			value += Integer.parseInt(m.group(2)) * 60 + (m.group(1) != null ? Integer.parseInt(m.group(1)) * 3600 : 0);
		} else if ("h".equals(m.group(4))) {
			value *= 3600;
		} else if ("min".equals(m.group(4))) {
			value *= 60;
		} else if ("ms".equals(m.group(4))) {
			value /= 1000;
		}
		// Rounded to the nearest millisecond.
		return (int) Math.round(value * 1000);
	}

	/**
	 * Milliseconds as an SRT time, HH:MM:SS,mmm.
	 */
	public static String timeIntToSrtString(int ms) {
		// 3723004 ms gives "01:02:03,004".
		return String.format(Locale.ENGLISH, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	/**
	 * "width=1200, height=1600" as a viewport; a missing or unreadable size stays 0.
	 */
	public static RenditionViewport parseRenditionViewport(String s) {
		RenditionViewport viewport = new RenditionViewport();
		if (s == null) return viewport;
		// Pairs may be separated by ',' or ';'; unknown names and pairs without '=' are skipped.
		for (String pair : s.split("[,;]")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length < 2) continue;
			String name = nameValue[0].trim().toLowerCase(Locale.ENGLISH);
			if ("width".equals(name)) {
				// Only the leading digits count: "1200px" gives 1200.
				viewport.width = parseInt(nameValue[1].trim().replaceFirst("[^0-9].*$", ""));
			} else if ("height".equals(name)) {
				viewport.height = parseInt(nameValue[1].trim().replaceFirst("[^0-9].*$", ""));
			}
		}
		return viewport;
	}

	/**
	 * Raster images only: SVG, although "image/", is a document.
	 */
	public static boolean isImageType(String mediaType) {
		return mediaType != null && mediaType.startsWith("image/") && !mediaType.startsWith("image/svg");
	}

	public static String etag(String path) {
		// The same path always gives the same tag; a null path is hashed as "null".
		return "\"" + Integer.toHexString(String.valueOf(path).hashCode()) + "\"";
	}

	/**
	 * Deletes a folder with all it holds; true when it is gone.
	 */
	public static boolean deleteDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				// Folders are emptied first, since a folder with files in it is not deleted.
				if (file.isDirectory()) deleteDirectory(file);
				else file.delete();
			}
		}
		// Also true when the folder did not exist.
		return directory.delete() || !directory.exists();
	}
}
