/*
 * Answers a reader's page-script traffic from static state that every test shares. load fetches
 * the page served for a URL, splits its body's child elements into blocks with running character
 * offsets, stores the result as a Page keyed by the view and posts onPageFinished. evaluate then
 * answers either the check script or a namo.executeFunction call: it logs each call and posts a
 * reply built from that Page's geometry, or a canned reply taken from answers. Tests read what was
 * sent through calls, and must call reset between runs because log, pages and answers outlive any
 * one test.
 */
package com.mitabex.epub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Plays default.js for Robolectric's WebViews, which run no JavaScript: it reads the page that the
 * provider serves for each loaded URL and answers the reader's calls through the view's bridge as
 * page-script-contract.md says. A reflowable page holds CHARS_PER_PAGE characters at font size 1.
 */
class PageScript {
    /**
     * Characters one screen holds at font size 1. pageCount and pageOfOffset scale this by the
     * font size, so at size 2 a page holds 400.
     */
    static final int CHARS_PER_PAGE = 800;
    /**
     * Holds one line per loaded URL, as "load url", and one per executed function, as "call name
     * json". calls parses the JSON back out of the second kind.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps the last page loaded into each view, and a later load replaces it. evaluate drops
     * function calls from a view with no entry.
     */
    static final Map<EpubWebView, Page> pages = Collections.synchronizedMap(new HashMap<>());
    /** What the page answers to these calls: the test's values, for what needs a page's geometry. */
    static final Map<String, JSONObject> answers = Collections.synchronizedMap(new HashMap<>());

    /**
     * Captures the number sent with the check call, which may be negative, and hands it back
     * unchanged to onCheckScript.
     */
    private static final Pattern CHECK = Pattern.compile("onCheckScript\\(!!window\\.namo,(-?\\d+)\\)");
    /**
     * The match is non-greedy, so it stops at the first "];" after the assignment. The captured
     * JSON array lists the fragment objects of the page's media overlay.
     */
    private static final Pattern MEDIA_OVERLAY = Pattern.compile("namo\\.mediaOverlay = (\\[.*?\\]);");
    /**
     * Replies and onPageFinished are posted here rather than called in place, so they reach the
     * view on a later turn of the main looper.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Geometry of one loaded page. blocks and offsets are parallel lists: offsets[i] is the total
     * text length of all blocks before block i, and length is the text length of the whole body.
     */
    static class Page {
        String url, html;
        boolean reflowable, twoPage;
        /** What a fixed-layout page draws: a colour of its own. */
        int color;
        /**
         * Read from nel_fs in the URL and later replaced by changeStyle. Page counts and page
         * numbers scale with it.
         */
        float fontSize = 1f;
        /**
         * Set only by changePage, clamped to 1..pageCount. It is zero until the first changePage,
         * so no annotation counts as visible before then.
         */
        int page;
        final List<Element> blocks = new ArrayList<>();
        final List<Integer> offsets = new ArrayList<>();
        int length;

        /**
         * Rounds up and never returns less than 1, so an empty body still has one page. For
         * example, 2000 characters at font size 1.5 give ceil(2000*1.5/800) = ceil(3.75) = 4. A
         * fixed-layout page always counts as one page.
         */
        int pageCount() {
            return reflowable ? Math.max(1, (int) Math.ceil(length * fontSize / CHARS_PER_PAGE)) : 1;
        }

        /** The page where the body's child element number {@code ordinal} (1-based) starts. */
        int pageOfBlock(int ordinal) {
            // Ordinals outside the list fall back to page 1 instead of failing.
            return ordinal < 1 || ordinal > blocks.size() ? 1 : pageOfOffset(offsets.get(ordinal - 1));
        }

        int pageOfOffset(int offset) {
            // Offset 900 at font size 1 gives 1 + 900/800 = page 2. The min stops an offset at the
            // very end from naming a page past pageCount: offset 800 in an 800-character body
            // gives 2, clamped to 1.
            return reflowable ? Math.min(pageCount(), 1 + (int) (offset * fontSize / CHARS_PER_PAGE)) : 1;
        }

        /**
         * Finds the first block that carries the id, either itself or on any descendant, and gives
         * the page where that block starts. A null or unknown id gives page 1, and a match deep
         * inside a block still reports where the block begins.
         */
        int pageOfId(String id) {
            for (int i = 0; i < blocks.size(); i++) {
                Element b = blocks.get(i);
                if (id != null && (id.equals(b.getAttribute("id")) || contains(b, id))) return pageOfBlock(i + 1);
            }
            return 1;
        }

        /** A local CFI path such as /4/6/1:3: its second step names the body's child. */
        int pageOfCfi(String path) {
            // The optional bracket lets an id assertion follow the first step. For /4/6/1:3 the
            // captured step is 6, and 6/2 picks the third child element, since CFI steps count
            // elements with even numbers. A null path is matched as empty and falls to page 1.
            Matcher m = Pattern.compile("^/4(?:\\[[^\\]]*\\])?/(\\d+)").matcher(path == null ? "" : path);
            return m.find() ? pageOfBlock(Integer.parseInt(m.group(1)) / 2) : 1;
        }

        /**
         * Searches the descendants depth first; the element's own id is not checked here.
         */
        private static boolean contains(Element e, String id) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && (id.equals(((Element) n).getAttribute("id")) || contains((Element) n, id))) return true;
            }
            return false;
        }
    }

    /**
     * Clears every shared collection, so views loaded before the call no longer answer function
     * calls.
     */
    static void reset() {
        log.clear();
        pages.clear();
        answers.clear();
    }

    /**
     * Returns the logged arguments of each call to functionName, oldest first, parsed from the
     * first brace of its line. The loop holds the list's lock because iterating a synchronized
     * list is not synchronized by itself.
     */
    static List<JSONObject> calls(String functionName) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        synchronized (log) {
            for (String line : log) {
                if (line.startsWith("call " + functionName + " ")) list.add(new JSONObject(line.substring(line.indexOf('{'))));
            }
        }
        return list;
    }

    static void load(EpubWebView view, String url) {
        // Only HTTP URLs are read. Any other URL is not logged, gets no page and gets no
        // onPageFinished.
        if (!url.startsWith("http")) return;
        log.add("load " + url);
        Page p = new Page();
        p.url = url;
        // Reads from the running provider over a real connection, so the page is exactly what the
        // server sends.
        try (InputStream in = new URL(url).openStream()) {
            p.html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // Parsed as namespace-aware XML. If the fetch or the parse fails, the catch sets html
            // to empty, so the check script reports default.js as absent and finishLoad finds no
            // media overlay.
            Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(p.html.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            // Detected from the flag the provider writes into the page's script.
            p.reflowable = p.html.contains("namo.isReflowable = true;");
            p.twoPage = url.contains("nel_tp=true");
            Matcher ii = Pattern.compile("nel_ii=(\\d+)").matcher(url);
            // Fixed-layout pages get a colour from the spine index in nel_ii. The shift binds
            // after the addition, so nel_ii=2 gives red 0x20+0x60 = 0x80 and the colour
            // 0xFF806080.
            if (!p.reflowable && ii.find()) p.color = 0xFF000000 | (0x20 + 0x30 * Integer.parseInt(ii.group(1))) << 16 | 0x6080;
            Matcher fs = Pattern.compile("nel_fs=([0-9.]+)").matcher(url);
            if (fs.find()) p.fontSize = Float.parseFloat(fs.group(1));
            // The namespace wildcard finds the body whatever its namespace. A page without a body
            // leaves the block lists empty and length at zero.
            Node body = root.getElementsByTagNameNS("*", "body").item(0);
            for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                p.blocks.add((Element) n);
                // Recorded before this block's length is added, so each offset is where its block
                // starts.
                p.offsets.add(p.length);
                p.length += n.getTextContent().length();
            }
        } catch (Exception e) {
            p.html = "";
        }
        pages.put(view, p);
        // The page is stored even after a failed fetch, so every HTTP load is followed by
        // onPageFinished.
        main.post(() -> shadowOf(view).getWebViewClient().onPageFinished(view, url));
    }

    static void evaluate(EpubWebView view, String script) {
        try {
            answer(view, script);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Handles two kinds of script and ignores anything else. The check script is answered
     * synchronously. namo.executeFunction calls are parsed, logged and answered according to their
     * functionName.
     */
    private static void answer(EpubWebView view, String script) throws JSONException {
        Page p = pages.get(view);
        Matcher check = CHECK.matcher(script);
        if (check.find()) {
            // the script tag that the provider put into the page
            view.onCheckScript(p != null && p.html.contains("/namoepubviewer/javascript/default.js"), Long.parseLong(check.group(1)));
            return;
        }
        // Function calls need a loaded page; without one they get no reply at all.
        if (!script.startsWith("namo.executeFunction(") || p == null) return;
        // Drops the prefix and the last two characters that close the call, leaving the JSON
        // argument.
        JSONObject call = new JSONObject(script.substring("namo.executeFunction(".length(), script.length() - 2));
        String f = call.getString("functionName");
        log.add("call " + f + " " + call);
        JSONObject reply = new JSONObject();
        switch (f) {
            case "finishLoad": {
                JSONArray mo = new JSONArray();
                Matcher m = MEDIA_OVERLAY.matcher(p.html);
                // With no overlay in the page, the reply carries an empty array.
                JSONArray fragments = m.find() ? new JSONArray(m.group(1)) : new JSONArray();
                for (int i = 0; i < fragments.length(); i++) {
                    String fragment = fragments.getJSONObject(i).getString("fragment");
                    // epub:type comes only from a block whose own id matches. A fragment nested
                    // deeper gets JSON null.
                    mo.put(new JSONObject().put("fragment", fragment).put("page", p.pageOfId(fragment)).put("epub:type", epubType(p, fragment)));
                }
                reply.put("callbackName", "onLoaded").put("pageCount", p.pageCount()).put("viewDirection", 0).put("mediaOverlay", mo);
                break;
            }
            case "changePage": {
                // Requests outside the chapter are clamped: page 0 becomes 1, and page 9 of a
                // 4-page chapter becomes 4.
                p.page = Math.max(1, Math.min(call.getInt("page"), p.pageCount()));
                // In two-page mode the last page shows alone. With 4 pages, page 3 shows 2 and
                // page 4 shows 1.
                int showing = p.twoPage && p.page < p.pageCount() ? 2 : 1;
                reply.put("callbackName", "onPageChanged").put("page", p.page).put("pageCountShowing", showing).put("videoRects", new JSONArray());
                break;
            }
            case "changeStyle":
                // The new size changes pageCount at once, while the current page number stays as
                // it was.
                p.fontSize = (float) call.getDouble("fontSize");
                reply.put("callbackName", "onStyleChanged").put("pageCount", p.pageCount());
                break;
            case "changeTheme":
                reply.put("callbackName", "onThemeChanged");
                break;
            case "calculateFragmentPages": {
                JSONObject fragments = call.getJSONObject("fragments"), result = new JSONObject();
                for (java.util.Iterator<String> keys = fragments.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONArray list = fragments.getJSONArray(key), found = new JSONArray();
                    // Keeps each key's list in order. A null entry maps to page 1, like an unknown
                    // id.
                    for (int i = 0; i < list.length(); i++) found.put(p.pageOfId(list.isNull(i) ? null : list.getString(i)));
                    result.put(key, found);
                }
                reply.put("callbackName", "onFragmentPagesCalculated").put("pages", result);
                break;
            }
            case "calculateCfiPages": {
                JSONArray cfis = call.getJSONArray("cfis"), found = new JSONArray();
                // Only the start of each range is used. A missing start reads as an empty string
                // and gives page 1.
                for (int i = 0; i < cfis.length(); i++) found.put(p.pageOfCfi(cfis.getJSONObject(i).optString("start")));
                reply.put("callbackName", "onCfiPagesCalculated").put("pages", found);
                break;
            }
            case "search": {
                // The keyword arrives escaped, so it is unescaped first. Matching ignores case,
                // but the reported keyword keeps the text's own case.
                String keyword = unescape(call.getString("keyword")).toLowerCase();
                JSONArray results = new JSONArray();
                for (int e = 1; e <= p.blocks.size(); e++) {
                    String text = p.blocks.get(e - 1).getTextContent();
                    // Restarts one past each hit, so overlapping matches are each reported: "aa"
                    // in "aaa" is found at 0 and at 1.
                    for (int i = text.toLowerCase().indexOf(keyword); i >= 0; i = text.toLowerCase().indexOf(keyword, i + 1)) {
                        int end = i + keyword.length();
                        // CFIs use the even step 2e for block e so that pageOfCfi maps them back
                        // to the same block. The page comes from the block's offset plus the hit's
                        // index inside it.
                        results.put(new JSONObject().put("keyword", text.substring(i, end))
                                .put("prevText", text.substring(Math.max(0, i - call.getInt("prevTextLength")), i))
                                .put("nextText", text.substring(end, Math.min(text.length(), end + call.getInt("nextTextLength"))))
                                .put("startCfi", "/4/" + 2 * e + "/1:" + i).put("endCfi", "/4/" + 2 * e + "/1:" + end)
                                .put("page", p.pageOfOffset(p.offsets.get(e - 1) + i)));
                    }
                }
                reply.put("callbackName", "onSearched").put("results", results);
                break;
            }
            case "calculateAnnotations": {
                // each annotation that starts on the shown page gets a line of its own
                JSONArray annotations = call.getJSONArray("annotations"), result = new JSONArray();
                for (int i = 0; i < annotations.length(); i++) {
                    JSONObject a = annotations.getJSONObject(i);
                    boolean visible = p.pageOfCfi(a.optString("startCfi")) == p.page;
                    JSONObject o = new JSONObject().put("type", a.getInt("type")).put("key", a.opt("key")).put("visible", visible);
                    if (visible) {
                        // Placed by the annotation's position in the request, not among the
                        // visible ones. The third annotation (i=2) spans 0.3 to 0.35 from the top.
                        double top = 0.1 + 0.1 * i;
                        o.put("rects", new JSONArray().put(new JSONObject().put("left", 0.1).put("top", top).put("right", 0.9).put("bottom", top + 0.05)));
                    }
                    result.put(o);
                }
                reply.put("callbackName", "onAnnotationCalculated").put("annotations", result);
                break;
            }
            default:
                // Other functions are answered only when a test stored a reply. That reply is
                // delivered at once rather than posted, and it gets no checksum.
                JSONObject answer = answers.get(f);
                if (answer != null) view.onCallback(answer.toString());
                return;
        }
        // The request's checksum, if any, is copied into the reply unchanged.
        if (call.has("checksum")) reply.put("checksum", call.get("checksum"));
        String json = reply.toString();
        main.post(() -> view.onCallback(json));
    }

    /** JavaScript's unescape(), the reverse of NamoUtil.escape. */
    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // %uXXXX takes four hex digits and %XX takes two. A % too close to the end to hold
            // them is kept as it is. For example, "%u00E9t%E9" gives "été".
            if (c == '%' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (c == '%' && i + 2 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the epub:type of a block whose own id equals the fragment. Otherwise it returns JSON
     * null, so the key is still present in the reply.
     */
    private static Object epubType(Page p, String id) {
        for (Element b : p.blocks) {
            if (id.equals(b.getAttribute("id")) && b.hasAttribute("epub:type")) return b.getAttribute("epub:type");
        }
        return JSONObject.NULL;
    }
}
