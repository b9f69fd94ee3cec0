/*
 * The page script of the EPUB reader library. EpubProviderImpl injects it into every page it
 * serves; the Java side calls namo.executeFunction({functionName: ...}) and hears back through
 * window.namo_bridge.onCallback(JSON string). A reply to a call that carries a checksum echoes it.
 *
 * This file runs before <body> exists and before the provider's inline script sets namo's
 * values, so at the top level it only creates objects; namo's values are read from finishLoad on.
 */
var namo = window.namo || {};
window.namo = namo;
namo.viewport = namo.viewport || {};
namo.bindings = namo.bindings || {};
namo.initialTextInputs = namo.initialTextInputs || [];
namo.mediaOverlay = namo.mediaOverlay || [];
if (!navigator.epubReadingSystem) {
    navigator.epubReadingSystem = {
        name: "NamoEpubLibrary",
        version: "",
        layoutStyle: "paginated",
        hasFeature: function (feature) {
            return ["dom-manipulation", "layout-changes", "touch-events", "mouse-events", "keyboard-events", "spine-scripting"].indexOf(feature) >= 0;
        }
    };
}

(function () {
    "use strict";

    var EPUB_NS = "http://www.idpf.org/2007/ops";
    var functions = {};
    var state = { loaded: false, page: 1, pageCount: 1 };

    function reply(callbackName, params, fields) {
        var result = fields || {};
        result.callbackName = callbackName;
        if (params && params.checksum !== undefined) {
            result.checksum = params.checksum;
        }
        if (window.namo_bridge) {
            window.namo_bridge.onCallback(JSON.stringify(result));
        }
    }

    namo.executeFunction = function (params) {
        var f = functions[params && params.functionName];
        if (f) {
            try {
                f(params);
            } catch (e) {
                if (window.console) console.log("namo." + params.functionName + ": " + e);
            }
        }
    };

    /* ---- layout ---- */

    function isReflowable() {
        return namo.isReflowable === true && !!document.body;
    }

    function columnGap() {
        return Number(namo.columnGap) || 0;
    }

    function stride() {
        return (Number(namo.columnWidth) || window.innerWidth) + columnGap();
    }

    function viewSize() {
        if (!namo.isReflowable && namo.viewport.width > 0 && namo.viewport.height > 0) {
            return { width: namo.viewport.width, height: namo.viewport.height };
        }
        return { width: window.innerWidth, height: window.innerHeight };
    }

    function isRtl() {
        return !!document.body && window.getComputedStyle(document.body).direction === "rtl";
    }

    function viewDirection() {
        var style = window.getComputedStyle(document.body || document.documentElement);
        var mode = style.writingMode || style.webkitWritingMode || "";
        if (mode.indexOf("vertical") === 0 || mode.indexOf("tb") === 0) return 2;
        return style.direction === "rtl" ? 1 : 0;
    }

    /** The distance of a client rect from the start of the first column, in the reading direction. */
    function columnOffset(rect) {
        var bodyRect = document.body.getBoundingClientRect();
        return isRtl() ? bodyRect.right - rect.right : rect.left - bodyRect.left;
    }

    function countPages() {
        if (!isReflowable()) return 1;
        var range = document.createRange();
        range.selectNodeContents(document.body);
        var rects = range.getClientRects(), extent = 0;
        for (var i = 0; i < rects.length; i++) {
            if (rects[i].width > 0 || rects[i].height > 0) {
                extent = Math.max(extent, columnOffset(rects[i]) + rects[i].width);
            }
        }
        return extent <= 0 ? 1 : Math.floor((extent - 1) / stride()) + 1;
    }

    /** The page on which a client rect starts. */
    function pageOfRect(rect) {
        if (!isReflowable() || !rect) return 1;
        var page = Math.floor((columnOffset(rect) + 0.5) / stride()) + 1;
        return Math.max(1, Math.min(page, state.pageCount));
    }

    function firstRect(rects) {
        for (var i = 0; i < rects.length; i++) {
            if (rects[i].width > 0 || rects[i].height > 0) return rects[i];
        }
        return rects.length ? rects[0] : null;
    }

    function rectOfNode(node, offset) {
        var range = document.createRange();
        if (node.nodeType === 3) {
            var length = node.data.length;
            offset = Math.max(0, Math.min(offset || 0, length));
            if (length === 0) {
                range.selectNode(node);
            } else if (offset < length) {
                range.setStart(node, offset);
                range.setEnd(node, offset + 1);
            } else {
                range.setStart(node, offset - 1);
                range.setEnd(node, offset);
            }
        } else {
            var rect = firstRect(node.getClientRects());
            if (rect) return rect;
            range.selectNode(node);
        }
        return firstRect(range.getClientRects()) || range.getBoundingClientRect();
    }

    function pageOfFragment(fragment) {
        var element = fragment ? document.getElementById(fragment) : null;
        return element ? pageOfRect(rectOfNode(element)) : 1;
    }

    function visibleColumns() {
        return Math.max(1, Math.floor((window.innerWidth + columnGap() + 1) / stride()));
    }

    /** Counts the columns again and keeps the current page in view. */
    function relayout() {
        if (!isReflowable()) {
            state.pageCount = 1;
            return;
        }
        document.documentElement.style.width = "";
        void document.body.offsetHeight;
        state.pageCount = countPages();
        showPage(state.page);
    }

    function showPage(page) {
        if (!isReflowable()) {
            state.page = 1;
            return 1;
        }
        page = Math.max(1, page);
        state.page = page;
        // room to bring any requested column into view, a blank one past the end included
        var width = (Math.max(page, state.pageCount) + visibleColumns()) * stride();
        document.documentElement.style.width = width + "px";
        var x = (page - 1) * stride();
        window.scrollTo(isRtl() ? -x : x, 0);
        return page > state.pageCount ? 0 : Math.min(visibleColumns(), state.pageCount - page + 1);
    }

    /* ---- style and theme ---- */

    function readerStyleElement(id) {
        var element = document.getElementById(id);
        if (!element) {
            element = document.createElement("style");
            element.setAttribute("id", id);
            element.setAttribute("type", "text/css");
            (document.head || document.documentElement).appendChild(element);
        }
        return element;
    }

    function cssFontFamily(family) {
        return /[,"']/.test(family) ? family : JSON.stringify(family);
    }

    function applyStyle(style) {
        if (!isReflowable() || !style) return;
        var fontSize = parseFloat(style.fontSize), lineHeight = parseFloat(style.lineHeight), family = style.fontFamily;
        var css = "html { overflow: hidden !important; }\nhtml, body { margin: 0 !important; }\n";
        if (fontSize > 0 && fontSize !== 1) {
            css += "html { font-size: " + (fontSize * 100) + "% !important; }\n";
        }
        if (lineHeight > 0 && lineHeight !== 1) {
            css += "body, body * { line-height: " + (lineHeight * 1.2) + " !important; }\n";
        }
        if (family && family !== "none" && family !== "null") {
            css += "body, body * { font-family: " + cssFontFamily(family) + " !important; }\n";
        }
        readerStyleElement("namo_reader_style").textContent = css;
    }

    function applyTheme(theme) {
        if (!isReflowable() || !theme) return;
        var color = theme.textColor;
        readerStyleElement("namo_reader_theme").textContent =
            color && color !== "none" && color !== "null" ? "body, body * { color: " + color + " !important; }\n" : "";
    }

    /* ---- text inputs ---- */

    function restoreTextInputs() {
        for (var i = 0; i < namo.initialTextInputs.length; i++) {
            var input = namo.initialTextInputs[i];
            var element = input && document.getElementById(input.id);
            if (element && "value" in element) {
                element.value = input.value;
            }
        }
    }

    function onInput(event) {
        var target = event.target;
        if (!target || !target.id || !("value" in target)) return;
        var name = (target.localName || "").toLowerCase();
        if (name === "input" || name === "textarea") {
            reply("onTextChanged", null, { id: target.id, text: target.value });
        }
    }

    /* ---- media overlay fragments ---- */

    function epubType(element) {
        return element.getAttributeNS(EPUB_NS, "type") || element.getAttribute("epub:type") || null;
    }

    function mediaOverlayFragments() {
        var result = [];
        for (var i = 0; i < namo.mediaOverlay.length; i++) {
            var fragment = namo.mediaOverlay[i].fragment;
            var element = document.getElementById(fragment);
            result.push({ fragment: fragment, page: element ? pageOfRect(rectOfNode(element)) : 1, "epub:type": element ? epubType(element) : null });
        }
        return result;
    }

    /* ---- functions the Java side calls ---- */

    functions.finishLoad = function (params) {
        if (!state.loaded) {
            state.loaded = true;
            applyStyle(namo.initialStyle);
            applyTheme(namo.initialTheme);
            restoreTextInputs();
            // media that plays on its own starts when the page is shown (playMedia)
            functions.pauseMedia({ onlyPauseVideo: false });
            document.addEventListener("input", onInput, true);
            document.addEventListener("change", onInput, true);
        }
        relayout();
        reply("onLoaded", params, { pageCount: state.pageCount, viewDirection: viewDirection(), mediaOverlay: mediaOverlayFragments() });
    };

    functions.changePage = function (params) {
        var showing = showPage(parseInt(params.page, 10) || 1);
        reply("onPageChanged", params, { page: isReflowable() ? state.page : 1, pageCountShowing: isReflowable() ? showing : 1, videoRects: videoRects() });
    };

    functions.insertStyle = function (params) {
        var element = document.createElement("style");
        element.setAttribute("type", "text/css");
        element.textContent = params.inlineCssStyle || "";
        (document.head || document.documentElement).appendChild(element);
        relayout();
    };

    functions.changeStyle = function (params) {
        applyStyle(params);
        relayout();
        reply("onStyleChanged", params, { pageCount: state.pageCount });
    };

    functions.changeTheme = function (params) {
        applyTheme(params);
        reply("onThemeChanged", params, {});
    };

    functions.calculateFragmentPages = function (params) {
        var pages = {}, fragments = params.fragments || {};
        for (var key in fragments) {
            if (!fragments.hasOwnProperty(key)) continue;
            pages[key] = [];
            for (var i = 0; i < fragments[key].length; i++) {
                pages[key].push(pageOfFragment(fragments[key][i]));
            }
        }
        reply("onFragmentPagesCalculated", params, { pages: pages });
    };

    functions.calculateCfiPages = function (params) {
        var pages = [], cfis = params.cfis || [];
        for (var i = 0; i < cfis.length; i++) {
            var position = resolveCfi(cfis[i].start);
            pages.push(position ? pageOfRect(rectOfNode(position.node, position.offset)) : 1);
        }
        reply("onCfiPagesCalculated", params, { pages: pages });
    };

    /* ---- points and rects in the fractional space of the WebView ---- */

    function clientPoint(params) {
        var size = viewSize();
        return { x: Number(params.percentageX) * size.width, y: Number(params.percentageY) * size.height };
    }

    function fractionRect(rect) {
        var size = viewSize();
        return { left: rect.left / size.width, top: rect.top / size.height, right: rect.right / size.width, bottom: rect.bottom / size.height };
    }

    function isShown(rect) {
        var size = viewSize();
        return rect.right > 0 && rect.left < size.width && rect.bottom > 0 && rect.top < size.height;
    }

    /** The rects of the text in a range, a line each, that lie in view. */
    function textRects(range) {
        var list = [], root = range.commonAncestorContainer;
        var walker = document.createTreeWalker(root.nodeType === 3 ? root.parentNode : root, NodeFilter.SHOW_TEXT, null, false);
        for (var node = walker.nextNode(); node; node = walker.nextNode()) {
            if (!range.intersectsNode(node)) continue;
            var part = document.createRange();
            part.selectNodeContents(node);
            if (node === range.startContainer) part.setStart(node, range.startOffset);
            if (node === range.endContainer) part.setEnd(node, range.endOffset);
            var rects = part.getClientRects();
            for (var i = 0; i < rects.length; i++) {
                if (rects[i].width > 0 && isShown(rects[i])) list.push(fractionRect(rects[i]));
            }
        }
        return list;
    }

    /* ---- search ---- */

    /** The text of the body, with a map from its characters back to text nodes. */
    function bodyText() {
        var nodes = [], starts = [], text = "";
        var walker = document.createTreeWalker(document.body || document.documentElement, NodeFilter.SHOW_TEXT, {
            acceptNode: function (node) {
                var name = node.parentNode && node.parentNode.localName;
                return name === "script" || name === "style" ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
            }
        }, false);
        for (var node = walker.nextNode(), block = null; node; node = walker.nextNode()) {
            // blocks stay apart by a space, as the reader sees them
            var b = closest(node.parentNode, isBlock);
            if (block && b !== block && /\S$/.test(text)) text += " ";
            block = b;
            nodes.push(node);
            starts.push(text.length);
            text += node.data;
        }
        return {
            text: text,
            position: function (index, end) {
                for (var i = nodes.length - 1; i >= 0; i--) {
                    if (starts[i] < index || (starts[i] === index && !end)) return { node: nodes[i], offset: index - starts[i] };
                }
                return nodes.length ? { node: nodes[0], offset: 0 } : null;
            }
        };
    }

    functions.search = function (params) {
        var results = [], keyword = unescape(params.keyword || "");
        var prevLength = Math.max(0, params.prevTextLength || 0), nextLength = Math.max(0, params.nextTextLength || 0);
        if (keyword.length > 0) {
            var body = bodyText(), lower = body.text.toLowerCase(), key = keyword.toLowerCase();
            for (var i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length)) {
                var start = body.position(i, false), end = body.position(i + key.length, true);
                results.push({
                    keyword: body.text.substr(i, key.length),
                    prevText: body.text.substring(Math.max(0, i - prevLength), i),
                    nextText: body.text.substr(i + key.length, nextLength),
                    startCfi: cfiOf(start.node, start.offset),
                    endCfi: cfiOf(end.node, end.offset),
                    page: pageOfRect(rectOfNode(start.node, start.offset))
                });
            }
        }
        reply("onSearched", params, { results: results });
    };

    /* ---- hit test ---- */

    function closest(element, test) {
        for (var e = element; e && e.nodeType === 1; e = e.parentNode) {
            if (test(e)) return e;
        }
        return null;
    }

    function isLink(e) {
        return (e.localName === "a" || e.localName === "area") && e.hasAttribute("href");
    }

    function isTextInput(e) {
        if (e.localName === "textarea" || e.isContentEditable) return true;
        return e.localName === "input" && /^(text|search|email|number|password|tel|url|)$/.test((e.getAttribute("type") || "").toLowerCase());
    }

    function isClickable(e) {
        return isLink(e) || /^(button|input|select|textarea|label|option|summary)$/.test(e.localName) || e.hasAttribute("onclick")
            || ((e.localName === "video" || e.localName === "audio") && e.hasAttribute("controls")) || e.getAttribute("role") === "button";
    }

    function isScrollable(e) {
        if (e === document.body || e === document.documentElement) return false;
        var style = window.getComputedStyle(e);
        return (/(auto|scroll)/.test(style.overflowY) && e.scrollHeight > e.clientHeight) || (/(auto|scroll)/.test(style.overflowX) && e.scrollWidth > e.clientWidth);
    }

    function isMediaOverlayFragment(e) {
        for (var i = 0; i < namo.mediaOverlay.length; i++) {
            if (e.id && namo.mediaOverlay[i].fragment === e.id) return true;
        }
        return false;
    }

    function attributesOf(e) {
        var result = {};
        for (var i = 0; i < e.attributes.length; i++) {
            result[e.attributes[i].name] = e.attributes[i].value;
        }
        return result;
    }

    functions.hitTest = function (params) {
        var point = clientPoint(params), element = document.elementFromPoint(point.x, point.y);
        var result = { nodeName: null, attributes: {}, hasLink: false, hasClickable: false, hasScroll: false, isTextInput: false, mediaOverlay: null, windowHasClickable: false, windowHasScroll: false };
        if (element) {
            var link = closest(element, isLink), binding = closest(element, function (e) { return e.localName === "object" && !!namo.bindings[e.getAttribute("type")]; });
            var target = link || binding || element, fragment = closest(element, isMediaOverlayFragment);
            result.nodeName = target.localName ? target.localName.toLowerCase() : null;
            if (binding) result.nodeName = "namo_bindings";
            if (link && /(^|\s)noteref(\s|$)/.test(epubType(link) || "")) result.nodeName = "namo_noteref";
            result.attributes = attributesOf(target);
            result.rect = fractionRect(target.getBoundingClientRect());
            result.hasLink = !!link;
            result.hasClickable = !!closest(element, isClickable);
            result.hasScroll = !!closest(element, isScrollable);
            result.isTextInput = isTextInput(element);
            result.mediaOverlay = fragment ? fragment.id : null;
        }
        reply("onHitTested", null, result);
    };

    // The reader follows links itself, from the hit test.
    document.addEventListener("click", function (event) {
        if (event.target && event.target.nodeType === 1 && closest(event.target, isLink)) event.preventDefault();
    }, true);

    /* ---- selection ---- */

    var selection = null;

    function caretAt(x, y) {
        if (document.caretRangeFromPoint) {
            var range = document.caretRangeFromPoint(x, y);
            return range && range.startContainer.nodeType === 3 ? { node: range.startContainer, offset: range.startOffset } : null;
        }
        if (document.caretPositionFromPoint) {
            var position = document.caretPositionFromPoint(x, y);
            return position && position.offsetNode.nodeType === 3 ? { node: position.offsetNode, offset: position.offset } : null;
        }
        return null;
    }

    function isWordCharacter(c) {
        return !!c && !/[\s.,;:!?"'()\[\]{}\u3000-\u303f]/.test(c);
    }

    function replySelection(confirmed) {
        var result = { rects: textRects(selection) };
        if (confirmed) {
            result.startCfi = cfiOf(selection.startContainer, selection.startOffset);
            result.endCfi = cfiOf(selection.endContainer, selection.endOffset);
            result.selectedText = selection.toString();
        }
        reply("onSelectionChanged", null, result);
    }

    /** The word under the point, or null where the point is on no text. */
    function wordAt(point) {
        var caret = caretAt(point.x, point.y);
        if (!caret || !/\S/.test(caret.node.data)) return null;
        var data = caret.node.data, start = Math.min(caret.offset, data.length), end = start;
        if (!isWordCharacter(data.charAt(start)) && isWordCharacter(data.charAt(start - 1))) start--;
        while (start > 0 && isWordCharacter(data.charAt(start - 1))) start--;
        while (end < data.length && isWordCharacter(data.charAt(end))) end++;
        if (end === start) end = Math.min(data.length, start + 1);
        var word = document.createRange();
        word.setStart(caret.node, start);
        word.setEnd(caret.node, end);
        // the caret snaps to the nearest text: keep the word only where the point lies on it
        var rects = word.getClientRects();
        for (var i = 0; i < rects.length; i++) {
            var r = rects[i];
            if (r.width > 0 && point.x >= r.left && point.x <= r.right && point.y >= r.top && point.y <= r.bottom) return word;
        }
        return null;
    }

    functions.startSelection = function (params) {
        selection = isReflowable() ? wordAt(clientPoint(params)) : null;
        if (!selection) {
            reply("onSelectionCleared", null, {});
            return;
        }
        replySelection(true);
    };

    functions.changeSelectionBounds = function (params) {
        if (!selection) return;
        var point = clientPoint(params);
        // the handles sit on the edge of a line: probe just inside it
        var caret = caretAt(point.x, point.y + (params.start ? 2 : -2));
        if (caret) {
            var side = selection.comparePoint(caret.node, caret.offset), range = selection.cloneRange();
            if (params.start && side < 1) range.setStart(caret.node, caret.offset);
            if (!params.start && side > -1) range.setEnd(caret.node, caret.offset);
            if (!range.collapsed) selection = range;
        }
        replySelection(false);
    };

    functions.confirmSelection = function () {
        if (selection) replySelection(true);
    };

    /* ---- annotations ---- */

    functions.calculateAnnotations = function (params) {
        var result = [], annotations = params.annotations || [];
        for (var i = 0; i < annotations.length; i++) {
            var a = annotations[i], start = resolveCfi(a.startCfi), end = a.endCfi ? resolveCfi(a.endCfi) : null;
            var o = { type: a.type, key: a.key, visible: false };
            if (start) {
                var rects;
                if (end) {
                    var range = document.createRange();
                    range.setStart(start.node, Math.min(start.offset, start.node.nodeType === 3 ? start.node.data.length : start.offset));
                    range.setEnd(end.node, Math.min(end.offset, end.node.nodeType === 3 ? end.node.data.length : end.offset));
                    rects = textRects(range);
                } else {
                    var caret = rectOfNode(start.node, start.offset);
                    rects = caret && isShown(caret) ? [fractionRect({ left: caret.left, top: caret.top, right: caret.left, bottom: caret.top })] : [];
                }
                if (rects.length) {
                    o.visible = true;
                    o.rects = rects;
                }
            }
            result.push(o);
        }
        reply("onAnnotationCalculated", params, { annotations: result });
    };

    /* ---- media ---- */

    function mediaElements(videoOnly) {
        var list = [], names = videoOnly ? ["video"] : ["video", "audio"];
        for (var n = 0; n < names.length; n++) {
            var found = document.getElementsByTagName(names[n]);
            for (var i = 0; i < found.length; i++) list.push(found[i]);
        }
        return list;
    }

    function mayAutoplay(media) {
        return media.hasAttribute("autoplay") && (media.localName === "video" ? namo.useVideoAutoplay !== false : namo.useAudioAutoplay !== false);
    }

    /** The rects of the videos on the shown page that start on their own. */
    function videoRects() {
        var rects = [], videos = mediaElements(true);
        for (var i = 0; i < videos.length; i++) {
            var rect = videos[i].getBoundingClientRect();
            if (mayAutoplay(videos[i]) && rect.width > 0 && isShown(rect)) rects.push(fractionRect(rect));
        }
        return rects;
    }

    functions.playMedia = function () {
        var media = mediaElements(false);
        for (var i = 0; i < media.length; i++) {
            if (mayAutoplay(media[i]) && media[i].paused) {
                var played = media[i].play();
                if (played && played["catch"]) played["catch"](function () {});
            }
        }
    };

    functions.pauseMedia = function (params) {
        var media = mediaElements(params && params.onlyPauseVideo === true);
        for (var i = 0; i < media.length; i++) media[i].pause();
    };

    document.addEventListener("play", function (event) {
        if (event.target && event.target.localName === "video") reply("onVideoStateChanged", null, { state: "play" });
    }, true);

    /* ---- media overlay: the Java side plays the audio, the page shows what is read ---- */

    function clearMediaOverlay() {
        if (namo.mediaOverlayActiveClass) {
            var active = document.getElementsByClassName(namo.mediaOverlayActiveClass);
            while (active.length) active[0].classList.remove(namo.mediaOverlayActiveClass);
        }
        if (namo.mediaOverlayPlaybackActiveClass) document.documentElement.classList.remove(namo.mediaOverlayPlaybackActiveClass);
    }

    functions.playMediaOverlay = function (params) {
        clearMediaOverlay();
        var element = params.fragment ? document.getElementById(params.fragment) : null;
        if (element && namo.mediaOverlayActiveClass) element.classList.add(namo.mediaOverlayActiveClass);
        if (namo.mediaOverlayPlaybackActiveClass) document.documentElement.classList.add(namo.mediaOverlayPlaybackActiveClass);
    };

    functions.pauseMediaOverlay = clearMediaOverlay;

    /* ---- text-to-speech: the page hands out the shown text a sentence at a time ---- */

    var tts = { sentences: [], index: -1 };

    function isBlock(element) {
        return !/^inline/.test(window.getComputedStyle(element).display);
    }

    /** The sentences of the text in view, from the given column of the view on. */
    function visibleSentences(fromColumn) {
        var text = "", block = null, left = fromColumn * stride();
        var walker = document.createTreeWalker(document.body || document.documentElement, NodeFilter.SHOW_TEXT, null, false);
        for (var node = walker.nextNode(); node; node = walker.nextNode()) {
            var name = node.parentNode.localName;
            if (name === "script" || name === "style" || !/\S/.test(node.data)) continue;
            var rect = rectOfNode(node, 0);
            if (!rect || !isShown(rect) || rect.left < left) continue;
            var b = closest(node.parentNode, isBlock);
            text += (b !== block ? "\n" : "") + node.data;
            block = b;
        }
        var sentences = text.match(/[^\n.!?\u3002\uff01\uff1f]+([.!?\u3002\uff01\uff1f]+["'\u201d\u2019)\]]*)?/g) || [];
        var result = [];
        for (var i = 0; i < sentences.length; i++) {
            var sentence = sentences[i].replace(/\s+/g, " ").trim();
            if (sentence) result.push(sentence);
        }
        return result;
    }

    function speakNext() {
        tts.index++;
        reply("onTTSChanged", null, { selectedText: tts.index < tts.sentences.length ? tts.sentences[tts.index] : "" });
    }

    functions.startTTS = function (params) {
        tts.sentences = visibleSentences(params.startPage === "right" && visibleColumns() > 1 ? 1 : 0);
        tts.index = -1;
        speakNext();
    };

    functions.nextTTS = speakNext;

    functions.pauseTTS = function () {};

    functions.stopTTS = function () {
        tts.sentences = [];
        tts.index = -1;
    };

    /** Kept as the Java side names them: sentence, sentenceMode, tt_xx, tt_use, tt_now, tt_total, tt_break_* . */
    functions.setTTSData = function (params) {
        var data = {};
        for (var key in params) {
            if (params.hasOwnProperty(key) && key !== "functionName") data[key] = params[key];
        }
        namo.ttsData = data;
    };

    /* ---- page turns for the book's own scripts ---- */

    namo.changePage = function (page) {
        reply("onApiCalled", null, { functionName: "changePage", page: parseInt(page, 10) || 1 });
    };

    namo.changeToPrevPage = function () {
        reply("onApiCalled", null, { functionName: "changeToPrevPage" });
    };

    namo.changeToNextPage = function () {
        reply("onApiCalled", null, { functionName: "changeToNextPage" });
    };

    /** The local CFI path of a character position, counted from the root element. */
    function cfiOf(node, offset) {
        var path = "", count = 0, sibling;
        if (node.nodeType === 3) {
            // a text step counts the characters of the text nodes before it in its run
            for (sibling = node.previousSibling; sibling && sibling.nodeType !== 1; sibling = sibling.previousSibling) {
                if (sibling.nodeType === 3) offset += sibling.data.length;
            }
            for (sibling = node.previousSibling; sibling; sibling = sibling.previousSibling) {
                if (sibling.nodeType === 1) count++;
            }
            path = "/" + (2 * count + 1) + ":" + offset;
            node = node.parentNode;
        }
        for (; node && node !== document.documentElement && node.nodeType === 1; node = node.parentNode) {
            count = 0;
            for (sibling = node.previousSibling; sibling; sibling = sibling.previousSibling) {
                if (sibling.nodeType === 1) count++;
            }
            path = "/" + (2 * (count + 1)) + (node.id ? "[" + node.id.replace(/[\^\[\](),;=]/g, "^$&") + "]" : "") + path;
        }
        return path;
    }

    /* ---- EPUB CFI local paths (/4/2[id]/1:5): even steps are element children, odd ones text ---- */

    function elementChildren(node) {
        var list = [];
        for (var child = node.firstChild; child; child = child.nextSibling) {
            if (child.nodeType === 1) list.push(child);
        }
        return list;
    }

    /** The node and character offset that a local CFI path names, or null. */
    function resolveCfi(path) {
        var node = document.documentElement, offset = 0;
        if (path === undefined || path === null) return null;
        var steps = String(path).match(/\/\d+(\[(\^.|[^\]^])*\])?(:\d+)?/g) || [];
        for (var i = 0; i < steps.length; i++) {
            var m = /^\/(\d+)(?:\[((?:\^.|[^\]^])*)\])?(?::(\d+))?/.exec(steps[i]);
            var index = parseInt(m[1], 10), id = m[2] ? m[2].replace(/\^(.)/g, "$1") : null;
            var children = elementChildren(node);
            if (id && document.getElementById(id) && index % 2 === 0) {
                node = document.getElementById(id);
            } else if (index % 2 === 0) {
                if (!children[index / 2 - 1]) return null;
                node = children[index / 2 - 1];
            } else {
                // the text after element child number (index - 1) / 2
                var before = children[(index - 1) / 2 - 1] || null;
                var text = before ? before.nextSibling : node.firstChild;
                while (text && text.nodeType !== 3 && text.nodeType !== 1) text = text.nextSibling;
                if (!text || text.nodeType !== 3) {
                    return { node: node, offset: 0 };
                }
                node = text;
            }
            if (m[3] !== undefined) offset = parseInt(m[3], 10);
        }
        if (node.nodeType === 3) {
            // the offset may run on through the text nodes that follow
            while (offset > node.data.length && node.nextSibling && node.nextSibling.nodeType === 3) {
                offset -= node.data.length;
                node = node.nextSibling;
            }
        }
        return { node: node, offset: offset };
    }
})();
