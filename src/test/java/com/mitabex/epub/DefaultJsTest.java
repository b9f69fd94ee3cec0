/*
 * Runs the page script against the book served by the test's provider: book() adds the harness
 * page, parseBook parses before each test so page() can read the spine, scenario() packs steps,
 * and chromium() hands every scenario to one headless Chromium run and reads the results back.
 * answer() then picks callbacks by name. Each test asserts on answers by position, so a step that
 * records nothing (insertStyle, an expression ending in undefined) shifts the indices of the ones
 * after it.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitabex.epub.model.PackageDocument;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The page script in headless Chromium, on pages that the running provider serves. A harness page
 * of the test's book holds each page in a same-origin iframe of the WebView's size, gives it a
 * namo_bridge that records callbacks, runs the steps (calls, or expressions evaluated in the page)
 * and writes what came back into its own DOM.
 */
public class DefaultJsTest extends ReaderTestBase {
    /**
     * Scenarios run one after another; each gets its own got array, pushed before its frame loads,
     * so results[i] lines up with scenario i even when nothing answers. The bridge is set on the
     * frame's window before the first step, so every callback lands in got. Steps are 50 ms apart;
     * an object goes to namo.executeFunction, a string is evaluated and only a defined value is
     * recorded, and a thrown error becomes {error}. The JSON written into pre#out at the end is
     * what --dump-dom prints.
     */
    static final String HARNESS = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><script>"
            + "var results = [];"
            + "function run(list, i) {"
            + "  if (i >= list.length) { document.getElementById('out').textContent = JSON.stringify(results); return; }"
            + "  var s = list[i], frame = document.createElement('iframe'), got = [];"
            + "  results.push(got);"
            + "  frame.style.cssText = 'border:0;width:' + s.w + 'px;height:' + s.h + 'px';"
            + "  frame.onload = function () {"
            + "    var win = frame.contentWindow, k = 0;"
            + "    win.namo_bridge = { onCallback: function (json) { got.push(JSON.parse(json)); } };"
            + "    (function next() {"
            + "      if (k >= s.steps.length) { document.body.removeChild(frame); run(list, i + 1); return; }"
            + "      var step = s.steps[k++];"
            + "      try { if (typeof step !== 'string') win.namo.executeFunction(step); else { var v = win.eval(step); if (v !== undefined) got.push({ value: v }); } }"
            + "      catch (e) { got.push({ error: String(e) }); }"
            + "      setTimeout(next, 50);"
            + "    })();"
            + "  };"
            + "  frame.src = s.src;"
            + "  document.body.appendChild(frame);"
            + "}"
            + "window.onload = function () { run(JSON.parse(decodeURIComponent(location.hash.substring(1))), 0); };"
            + "</script></head><body><pre id=\"out\"></pre></body></html>";

    /**
     * The harness sits in OEBPS beside the chapters so it shares their origin, which contentWindow
     * and eval across the iframe need; chromium() finds it by the "/OEBPS/" in a page URL.
     */
    @Override
    TestBook book() throws Exception {
        return TestBook.epub3().put("OEBPS/harness.html", HARNESS);
    }

    @Before
    public void parseBook() throws Exception {
        parse(new EpubSettings());
    }

    /** The URL that the reader loads for spine item {@code index}. */
    String page(int index, String query) {
        // Index into the first package document's spine.
        PackageDocument.Spine.Itemref itemref = manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs().get(index);
        // The query must begin with '&'; page(0, reflowable(1f)) gives "<item
        // url>?nel_ii=0&nel_tp=false&nel_cg=0&nel_cw=300&nel_ch=400&nel_fs=1.0...".
        return itemref.getItem().getAbsoluteUrl() + "?nel_ii=" + index + query;
    }

    static String reflowable(float fontSize) {
        // 400 matches the 300 by 400 frames most scenarios use.
        return reflowable(fontSize, 400);
    }

    static String reflowable(float fontSize, int height) {
        // nel_cw is fixed at 300, so the frame width a scenario gives should stay 300 for the
        // columns to fit it.
        return "&nel_tp=false&nel_cg=0&nel_cw=300&nel_ch=" + height + "&nel_fs=" + fontSize + "&nel_ff=none&nel_lh=1.0&nel_tc=none";
    }

    static JSONObject scenario(String src, int w, int h, Object... steps) throws Exception {
        JSONArray list = new JSONArray();
        // A string starting with '{' is parsed, by org.json's lenient reader that takes names
        // unquoted and strings in single quotes, into an object that the harness passes to
        // executeFunction; other strings stay expressions to evaluate, and JSONObject steps go in
        // as they are.
        for (Object step : steps) list.put(step instanceof String && ((String) step).startsWith("{") ? new JSONObject((String) step) : step);
        return new JSONObject().put("src", src).put("w", w).put("h", h).put("steps", list);
    }

    /** Runs the scenarios in Chromium; for each, what the page answered, in order. */
    static JSONArray chromium(JSONObject... scenarios) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject s : scenarios) list.put(s);
        // The harness URL comes from the first scenario's src, cut before "/OEBPS/", so every
        // scenario must be served from that same root.
        String src = scenarios[0].getString("src");
        // URLEncoder writes a space as '+', which decodeURIComponent in the harness would keep, so
        // it becomes %20.
        String harness = src.substring(0, src.indexOf("/OEBPS/")) + "/OEBPS/harness.html#" + URLEncoder.encode(list.toString(), "utf-8").replace("+", "%20");
        // A fresh profile folder for each run keeps one run's browser state from reaching the
        // next.
        File profile = Files.createTempDirectory("chromium").toFile();
        // The virtual time budget lets the harness's timeouts pass without waiting in real time,
        // and --dump-dom prints the DOM once that budget is spent.
        Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--user-data-dir=" + profile, "--virtual-time-budget=20000", "--dump-dom", harness)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The output is read to its end before waitFor, so a full pipe cannot hold Chromium up.
        String dom = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue("chromium did not finish", p.waitFor(60, TimeUnit.SECONDS));
        int start = dom.indexOf("<pre id=\"out\">") + "<pre id=\"out\">".length();
        // textContent was escaped when the DOM was dumped; &amp; is undone last so that "&amp;lt;"
        // becomes the text "&lt;" and not "<".
        String out = dom.substring(start, dom.indexOf("</pre>", start)).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        // When the harness never finishes, the pre is empty and the message carries the whole DOM.
        assertTrue("no results in " + dom, out.startsWith("["));
        return new JSONArray(out);
    }

    /** The first answer with this callback name. */
    static JSONObject answer(JSONArray answers, String callbackName) throws Exception {
        // optString yields "" for recorded values and errors, which carry no callbackName, so
        // those entries are skipped.
        for (int i = 0; i < answers.length(); i++) {
            if (callbackName.equals(answers.getJSONObject(i).optString("callbackName"))) return answers.getJSONObject(i);
        }
        throw new AssertionError("no " + callbackName + " in " + answers);
    }

    @Test
    public void aLongChapterIsLaidOutInColumnsAndPaged() throws Exception {
        // The same chapter twice: at font size 1 with page turns and restyling, and at 1.6 then
        // restyled back to 1.0.
        JSONArray r = chromium(
                scenario(page(0, reflowable(1f)), 300, 400, "{functionName:'finishLoad', checksum:7}", "{functionName:'changePage', page:2, checksum:8}",
                        "window.scrollX", "{functionName:'insertStyle', inlineCssStyle:'p { background-color: blue }'}", "{functionName:'changeTheme', textColor:'#ff0000'}",
                        "getComputedStyle(document.getElementById('p1')).color", "getComputedStyle(document.getElementById('p1')).backgroundColor"),
                scenario(page(0, reflowable(1.6f)), 300, 400, "{functionName:'finishLoad', checksum:1}", "{functionName:'changeStyle', fontSize:1.0, fontFamily:'none', lineHeight:1.0, checksum:2}"));
        // normal holds, in order, onLoaded, onPageChanged, the scrollX value, onThemeChanged and
        // the two colours; insertStyle records nothing.
        JSONArray normal = r.getJSONArray(0), larger = r.getJSONArray(1);
        JSONObject loaded = normal.getJSONObject(0);
        assertEquals("onLoaded", loaded.getString("callbackName"));
        assertEquals(7, loaded.getInt("checksum"));
        assertEquals(0, loaded.getInt("viewDirection"));
        assertEquals("p1", loaded.getJSONArray("mediaOverlay").getJSONObject(0).getString("fragment"));
        int pages = loaded.getInt("pageCount");
        assertTrue("pages: " + pages, pages > 1);
        JSONObject changed = normal.getJSONObject(1);
        assertEquals("onPageChanged", changed.getString("callbackName"));
        assertEquals(2, changed.getInt("page"));
        assertEquals(1, changed.getInt("pageCountShowing"));
        assertEquals(8, changed.getInt("checksum"));
        // Page 2 is one 300-pixel column in, so (2 - 1) * 300 = 300.
        assertEquals(300, normal.getJSONObject(2).getInt("value"));
        assertEquals("onThemeChanged", normal.getJSONObject(3).getString("callbackName"));
        assertEquals("rgb(255, 0, 0)", normal.getJSONObject(4).getString("value"));
        // Blue is the background from the inserted style, red the text colour that changeTheme
        // set.
        assertEquals("rgb(0, 0, 255)", normal.getJSONObject(5).getString("value"));
        assertEquals("insertStyle has no reply", 6, normal.length());

        // A larger font needs more pages, and changeStyle back to 1.0 must give the page count of
        // the first scenario again.
        assertTrue(answer(larger, "onLoaded").getInt("pageCount") > pages);
        JSONObject restyled = answer(larger, "onStyleChanged");
        assertEquals(pages, restyled.getInt("pageCount"));
        assertEquals(2, restyled.getInt("checksum"));
    }

    @Test
    public void fragmentsAndCfisLandOnThePageThatHoldsThem() throws Exception {
        // The null and the unknown fragment and the empty CFI are expected to come back as page 1.
        // The last expression asks for p20's page through a temporary bridge, so that reply never
        // reaches got, puts the harness bridge back, turns to that page and checks that p20's left
        // edge lies in the 300-pixel frame; its boolean is recorded after the turn's callback, so
        // it is the last answer.
        JSONArray r = chromium(scenario(page(0, reflowable(1f)), 300, 400, "{functionName:'finishLoad'}",
                "{functionName:'calculateFragmentPages', fragments:{toc:[null,'p20','nowhere'], nav_search:['p30']}, checksum:3}",
                "{functionName:'calculateCfiPages', cfis:[{start:'/4/42[p20]/1:10'}, {start:'/4/62/1:0', end:'/4/62/1:5'}, {start:''}], checksum:4}",
                // the page that the script gives for p20, shown: p20 is in view
                "(function () { var bridge = window.namo_bridge, page; window.namo_bridge = { onCallback: function (j) { page = JSON.parse(j).pages.x[0]; } };"
                        + " namo.executeFunction({functionName:'calculateFragmentPages', fragments:{x:['p20']}}); window.namo_bridge = bridge;"
                        + " namo.executeFunction({functionName:'changePage', page:page}); var r = document.getElementById('p20').getBoundingClientRect();"
                        + " return r.left >= 0 && r.left < 300; })()"))
                .getJSONArray(0);
        JSONObject fragments = answer(r, "onFragmentPagesCalculated").getJSONObject("pages");
        int p20 = fragments.getJSONArray("toc").getInt(1);
        assertEquals(1, fragments.getJSONArray("toc").getInt(0));
        assertEquals(1, fragments.getJSONArray("toc").getInt(2));
        int p30 = fragments.getJSONArray("nav_search").getInt(0);
        assertTrue(p20 > 1 && p30 >= p20);
        JSONArray cfiPages = answer(r, "onCfiPagesCalculated").getJSONArray("pages");
        assertEquals(p20, cfiPages.getInt(0));
        // The second CFI is expected on the same page as fragment p30.
        assertEquals(p30, cfiPages.getInt(1));
        assertEquals(1, cfiPages.getInt(2));
        assertEquals(4, answer(r, "onCfiPagesCalculated").getInt("checksum"));
        assertTrue(r.getJSONObject(r.length() - 1).getBoolean("value"));
    }

    @Test
    public void fixedLayoutImageAndSvgPagesLoad() throws Exception {
        // Spine items 2 to 4 get only nel_is, with no reflowable column settings; each must load
        // as one page with no media overlay.
        JSONArray r = chromium(
                scenario(page(2, "&nel_is=0.5"), 300, 400, "{functionName:'finishLoad', checksum:1}", "{functionName:'changePage', page:1, checksum:2}"),
                scenario(page(3, "&nel_is=1.0"), 300, 400, "{functionName:'finishLoad', checksum:1}"),
                scenario(page(4, "&nel_is=1.0"), 300, 400, "{functionName:'finishLoad', checksum:1}"));
        for (int i = 0; i < 3; i++) {
            JSONObject loaded = answer(r.getJSONArray(i), "onLoaded");
            assertEquals(1, loaded.getInt("pageCount"));
            assertEquals(0, loaded.getJSONArray("mediaOverlay").length());
        }
        JSONObject changed = answer(r.getJSONArray(0), "onPageChanged");
        assertEquals(1, changed.getInt("page"));
        assertEquals(1, changed.getInt("pageCountShowing"));
    }

    @Test
    public void typingIntoAnInputIsReportedAndRestored() throws Exception {
        // The input event bubbles so that a listener above the field can hear it.
        String typing = "(function () { var e = document.getElementById('answer'); e.value = 'forty-two'; e.dispatchEvent(new Event('input', {bubbles: true})); })()";
        // The push runs before finishLoad so the restored value is in place when the page loads;
        // push returns the new length, recorded as {value: 1} at index 0, so onLoaded is at 1 and
        // the field's value at 2.
        JSONArray r = chromium(scenario(page(1, reflowable(1f)), 300, 400, "namo.initialTextInputs.push({id:'answer', value:'kept'})",
                "{functionName:'finishLoad'}", "document.getElementById('answer').value", typing)).getJSONArray(0);
        assertEquals("kept", r.getJSONObject(2).getString("value"));
        JSONObject text = answer(r, "onTextChanged");
        assertEquals("answer", text.getString("id"));
        assertEquals("forty-two", text.getString("text"));
        // No checksum was sent, so none comes back.
        assertTrue(!text.has("checksum"));
    }

    /** A step that calls a function at the centre of what a script expression selects in the page. */
    static String at(String functionName, String range, String more) {
        // range may be an element or a Range; the point passed is its centre as fractions of the
        // window, so a box at left 100, width 50 in a 300-pixel frame gives percentageX 125 / 300
        // ≈ 0.417. more is spliced into the object literal and so must begin with ", ". The
        // function returns nothing, so only the callback is recorded.
        return "(function () { var r = " + range + ".getBoundingClientRect(); namo.executeFunction({functionName:'" + functionName + "',"
                + " percentageX:(r.left + r.width / 2) / innerWidth, percentageY:(r.top + r.height / 2) / innerHeight" + more + "}); })()";
    }

    static String chars(String id, int start, int end) {
        // The element's first child must be a text node, as the offsets count its characters.
        return "(function () { var t = document.getElementById('" + id + "').firstChild, r = document.createRange(); r.setStart(t, " + start + "); r.setEnd(t, " + end + "); return r; })()";
    }

    @Test
    public void searchFindsEachOccurrenceAndItsCfisComeBack() throws Exception {
        // escape turns the space into %20, giving "fox%20jumps", the form the second search writes
        // out itself.
        String escaped = com.mitabex.util.NamoUtil.escape("fox jumps");
        JSONArray searched = chromium(scenario(page(0, reflowable(1f)), 300, 400, "{functionName:'finishLoad'}",
                "{functionName:'search', keyword:'" + escaped + "', prevTextLength:10, nextTextLength:10, checksum:5}",
                "{functionName:'search', keyword:'is%20here.', prevTextLength:0, nextTextLength:11, checksum:6}")).getJSONArray(0);
        JSONArray found = answer(searched, "onSearched").getJSONArray("results");
        // the text after a block's end is the next block's, a space between
        assertEquals(" Paragraph ", searched.getJSONObject(searched.length() - 1).getJSONArray("results").getJSONObject(0).getString("nextText"));
        // 30 matches; the first has 10 characters each side, and its CFI offsets 44 to 53 span the
        // 9 characters of "fox jumps".
        assertEquals(30, found.length());
        JSONObject first = found.getJSONObject(0), last = found.getJSONObject(29);
        assertEquals("fox jumps", first.getString("keyword"));
        assertEquals("ick brown ", first.getString("prevText"));
        assertEquals(" over the ", first.getString("nextText"));
        assertEquals("/4/4[p1]/1:44", first.getString("startCfi"));
        assertEquals("/4/4[p1]/1:53", first.getString("endCfi"));
        assertEquals(1, first.getInt("page"));
        assertTrue(last.getInt("page") > 1);

        // A second run on a fresh load: the last match's CFI pages, a turn to its page, and three
        // annotations whose answers come back in the order given.
        JSONObject cfis = new JSONObject().put("functionName", "calculateCfiPages").put("checksum", 1)
                .put("cfis", new JSONArray().put(new JSONObject().put("start", last.getString("startCfi")).put("end", last.getString("endCfi"))));
        JSONArray annotations = new JSONArray().put(new JSONObject().put("type", 0).put("key", "last").put("startCfi", last.getString("startCfi")).put("endCfi", last.getString("endCfi")))
                .put(new JSONObject().put("type", 0).put("key", "first").put("startCfi", first.getString("startCfi")).put("endCfi", first.getString("endCfi")))
                .put(new JSONObject().put("type", 2).put("startCfi", last.getString("startCfi")));
        JSONArray r = chromium(scenario(page(0, reflowable(1f)), 300, 400, "{functionName:'finishLoad'}", cfis,
                new JSONObject().put("functionName", "changePage").put("page", last.getInt("page")),
                new JSONObject().put("functionName", "calculateAnnotations").put("annotations", annotations).put("checksum", 9))).getJSONArray(0);
        assertEquals(last.getInt("page"), answer(r, "onCfiPagesCalculated").getJSONArray("pages").getInt(0));
        JSONArray calculated = answer(r, "onAnnotationCalculated").getJSONArray("annotations");
        JSONObject shown = calculated.getJSONObject(0);
        assertEquals("last", shown.getString("key"));
        assertTrue(shown.getBoolean("visible"));
        JSONObject rect = shown.getJSONArray("rects").getJSONObject(0);
        // Rect edges are fractions of the frame width, so a shown highlight lies within 0 to 1.
        assertTrue(rect.toString(), rect.getDouble("left") >= 0 && rect.getDouble("right") <= 1 && rect.getDouble("left") < rect.getDouble("right"));
        // The first match is on page 1, off the shown page, so it is not visible and has no rects.
        assertTrue(!calculated.getJSONObject(1).getBoolean("visible") && !calculated.getJSONObject(1).has("rects"));
        JSONObject marker = calculated.getJSONObject(2).getJSONArray("rects").getJSONObject(0);
        assertEquals(rect.getDouble("left"), marker.getDouble("left"), 0.01);
        // The type 2 annotation, given only a start, gives a zero-width rect at the highlight's
        // left edge.
        assertEquals(marker.getDouble("left"), marker.getDouble("right"), 0);
    }

    @Test
    public void hitTestsAndSelections() throws Exception {
        // a column tall enough for the whole chapter
        JSONArray r = chromium(scenario(page(1, reflowable(1f, 1200)), 300, 1200, "{functionName:'finishLoad'}",
                at("hitTest", "document.querySelector('#links a')", ""),
                at("hitTest", "document.querySelector('#links a[href=\"#note1\"]')", ""),
                at("hitTest", chars("q1", 0, 9), ""),
                at("startSelection", chars("q1", 0, 9), ""),
                at("changeSelectionBounds", chars("q1", 26, 27), ", start:false").replace("(r.left + r.width / 2)", "(r.left + 0.3)")
                        .replace("(r.top + r.height / 2)", "r.bottom"),
                "{functionName:'confirmSelection'}", "{functionName:'startSelection', percentageX:0.5, percentageY:0.99}")).getJSONArray(0);
        JSONObject link = r.getJSONObject(1), note = r.getJSONObject(2), text = r.getJSONObject(3);
        assertEquals("onHitTested", link.getString("callbackName"));
        assertEquals("a", link.getString("nodeName"));
        assertTrue(link.getBoolean("hasLink"));
        assertEquals("c1.xhtml#p20", link.getJSONObject("attributes").getString("href"));
        assertTrue(!link.has("checksum"));
        assertEquals("namo_noteref", note.getString("nodeName"));
        assertEquals("p", text.getString("nodeName"));
        assertTrue(!text.getBoolean("hasClickable") && !text.getBoolean("hasLink") && !text.getBoolean("isTextInput"));

        JSONObject started = r.getJSONObject(4), moved = r.getJSONObject(5), confirmed = r.getJSONObject(6);
        assertEquals("onSelectionChanged", started.getString("callbackName"));
        assertEquals("Paragraph", started.getString("selectedText"));
        assertEquals("/4/4[q1]/1:0", started.getString("startCfi"));
        assertEquals("/4/4[q1]/1:9", started.getString("endCfi"));
        assertEquals(1, started.getJSONArray("rects").length());
        assertTrue(!moved.has("startCfi"));
        assertEquals("Paragraph 1 of the chapter", confirmed.getString("selectedText"));
        // "Paragraph 1 of the chapter" is 26 characters, so the end offset is 26.
        assertEquals("/4/4[q1]/1:26", confirmed.getString("endCfi"));
        assertEquals("a press off the text", "onSelectionCleared", r.getJSONObject(7).getString("callbackName"));
    }

    @Test
    public void readsTheShownTextHighlightsWhatIsReadAndPassesOnPageTurns() throws Exception {
        // The first scenario records onLoaded, two onTTSChanged and the three class values, six in
        // all; the second clicks #next and plays #clip with expressions that end in undefined, so
        // only their callbacks are recorded.
        JSONArray r = chromium(scenario(page(0, reflowable(1f)), 300, 400, "{functionName:'finishLoad'}",
                "{functionName:'startTTS', startPage:'left'}", "{functionName:'nextTTS'}",
                "{functionName:'playMediaOverlay', fragment:'p1'}",
                "document.getElementById('p1').className + '|' + document.documentElement.className",
                "{functionName:'playMediaOverlay', fragment:'p2'}",
                "document.getElementById('p1').className + '|' + document.getElementById('p2').className",
                "{functionName:'pauseMediaOverlay'}",
                "document.getElementById('p2').className + '|' + document.documentElement.className"),
                scenario(page(1, reflowable(1f, 1200)), 300, 1200, "{functionName:'finishLoad'}",
                        "document.getElementById('next').click(), undefined", "document.getElementById('clip').dispatchEvent(new Event('play')), undefined"));
        JSONArray script = r.getJSONArray(1);
        // r now holds the first scenario, script the second.
        r = r.getJSONArray(0);
        assertEquals("onTTSChanged", r.getJSONObject(1).getString("callbackName"));
        assertEquals("Chapter One", r.getJSONObject(1).getString("selectedText"));
        assertEquals("Paragraph 1 of the chapter.", r.getJSONObject(2).getString("selectedText"));
        assertEquals("-epub-media-overlay-active|reading", r.getJSONObject(3).getString("value"));
        // Playing p2 takes the active class off p1 and puts it on p2.
        assertEquals("|-epub-media-overlay-active", r.getJSONObject(4).getString("value"));
        // After the pause, p2 has no class and the root element loses its "reading" class.
        assertEquals("|", r.getJSONObject(5).getString("value"));
        assertEquals("playMediaOverlay and pauseMediaOverlay have no reply", 6, r.length());
        assertEquals("changeToNextPage", answer(script, "onApiCalled").getString("functionName"));
        assertEquals("play", answer(script, "onVideoStateChanged").getString("state"));
    }
}
