/*
 * Reads an EPUB package document with a namespace-aware DOM parser and fills the PackageDocument
 * passed to the constructor: package attributes, metadata, manifest items, spine itemrefs, a guide
 * rebuilt as landmarks, and bindings. Rendition defaults come first from the container's iBooks
 * display options, are then replaced by rendition meta elements, and are finally copied into each
 * spine itemref, whose own properties can override them. Spine handling reads the items map filled
 * by parseManifest and the globals set by parseMetadata, so it sees them only when those elements
 * come first in the file. Every rule failure goes through message, which throws and stops the
 * parse. After the walk, parse picks the navigation document path and type from the package
 * version.
 */
package com.mitabex.epub.handler;

import android.text.TextUtils;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.MultiMap;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.OcfAbstractContainer;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.attr.RenditionFlow;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionOrientation;
import com.mitabex.epub.model.attr.RenditionSpread;
import com.mitabex.epub.model.attr.RenditionViewport;
import com.mitabex.epub.model.attr.Version;
import com.mitabex.util.NamoUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PackageDocumentHandler extends EpubDOMHandler {
    private PackageDocument packageDocument;

    /**
     * Rendition defaults handed to every spine itemref; the constructor and rendition meta
     * elements may replace them before the spine is read.
     */
    private RenditionLayout globalRenditionLayout = RenditionLayout.getDefault();
    private RenditionOrientation globalRenditionOrientation = RenditionOrientation.getDefault();
    private RenditionSpread globalRenditionSpread = RenditionSpread.getDefault();
    private RenditionFlow globalRenditionFlow = RenditionFlow.getDefault();
    /**
     * Viewport for itemrefs with no refined viewport of their own. Updated in place by set, so
     * each itemref without a refined entry gets this same instance.
     */
    private RenditionViewport globalRenditionViewport = new RenditionViewport();
    /**
     * Viewports from meta elements that carry refines, keyed by the target id with any leading '#'
     * removed, e.g. "#page1" becomes "page1", so the key matches an itemref id.
     */
    private Map<String, RenditionViewport> renditionViewportMap = new HashMap<>();

    /**
     * Working references into the model's metadata collections, assigned at the start of
     * parseMetadata.
     */
    private MultiMap<PackageDocument.Metadata.DcmesElement.Name, PackageDocument.Metadata.DcmesElement> dcmesElements;
    private PackageDocument.Metadata.DcmesElement dcmesElement;
    private MultiMap<String, PackageDocument.Metadata.Meta> metas;
    private PackageDocument.Metadata.Meta meta;

    private Map<String, PackageDocument.Manifest.Item> items;

    private List<PackageDocument.Spine.Itemref> itemrefs;

    /**
     * Landmarks built from a guide element; both fields are set to null again once the nav is
     * attached to the navigation document.
     */
    private NavigationDocument.Nav landmarks;
    private List<NavigationDocument.Nav.Item> landmarksItems;

    private PackageDocument.Bindings bindings;

    /**
     * Candidate navigation paths: the NCX item (EPUB 2) and the item with the nav property (EPUB
     * 3). When several qualify, the last one in the manifest wins.
     */
    private String navigation2Path;
    private String navigation3Path;

    /**
     * Each stays NONE until its parse method runs, and parse throws afterwards when one is still
     * NONE, meaning the element was absent.
     */
    private EpubSAXHandler.Status metadataStatus = EpubSAXHandler.Status.NONE;
    private EpubSAXHandler.Status manifestStatus = EpubSAXHandler.Status.NONE;
    private EpubSAXHandler.Status spineStatus = EpubSAXHandler.Status.NONE;

    /**
     * Count of spine itemrefs that are not marked linear="no". parseSpine needs at least one.
     */
    private int linearItemrefCount;

    /**
     * iBooks display options, when present, replace only the layout and spread defaults.
     * Orientation, flow and viewport keep their defaults until metadata changes them.
     */
    public PackageDocumentHandler(EpubParser.ParseMode mode, Epub epub, PackageDocument packageDocument) {
        super(mode);

        this.packageDocument = packageDocument;

        OcfAbstractContainer.IbooksDisplayOptions ibooksDisplayOptions = epub.getOcfAbstractContainer().getIbooksDisplayOptions();
        if (ibooksDisplayOptions != null) {
            this.globalRenditionLayout = ibooksDisplayOptions.getRenditionLayout();
            this.globalRenditionSpread = ibooksDisplayOptions.getRenditionSpread();
        }
    }

    @Override
    public void parse(InputStream is) throws EpubException {
        // Reset on each call so the linear check in parseSpine counts only this document's
        // itemrefs.
        linearItemrefCount = 0;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            Element packageElement = null;
            NodeList docChildList = doc.getChildNodes();
            // Scans every top-level node without stopping, so if several elements are named
            // package, the last one is used.
            for(int i = 0; i < docChildList.getLength(); i++) {
                if(docChildList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    if(docChildList.item(i).getLocalName().equals("package")) {
                        packageElement = (Element) docChildList.item(i);
                    }
                }
            }

            // With no package element, nothing is read, and the checks below fail on the first
            // missing section.
            if(packageElement != null) {
                packageDocument.setVersion(trim(packageElement, "version"));
                packageDocument.setUniqueIdentifier(trim(packageElement, "unique-identifier"));
                packageDocument.setPrefix(trim(packageElement, "prefix"));
                packageDocument.setXmlLang(trim(packageElement, "xml:lang"));
                packageDocument.setDir(trim(packageElement, "dir"));
                packageDocument.setId(trim(packageElement, "id"));

                // Each child is dispatched by local name only, so the namespace prefix does not
                // matter. Unknown children are ignored.
                NodeList childNodes = packageElement.getChildNodes();
                for(int i = 0; i < childNodes.getLength(); i++) {
                    if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element packageChild = (Element)childNodes.item(i);
                        if ("metadata".equals(packageChild.getLocalName())) {
                            parseMetadata(packageChild);
                        } else if ("manifest".equals(packageChild.getLocalName())) {
                            parseManifest(packageChild);
                        } else if ("spine".equals(packageChild.getLocalName())) {
                            parseSpine(packageChild);
                        } else if ("guide".equals(packageChild.getLocalName())) {
                            // The EPUB 2 guide is turned into a landmarks nav. Each reference
                            // becomes an item whose index is its position among references, and
                            // whose href is resolved against the package document's path.
                            landmarks = new NavigationDocument.Nav();
                            landmarks.setEpubType("landmarks");
                            landmarksItems = landmarks.getItems();
                            NodeList landmarksNodes = packageChild.getChildNodes();
                            for(int j = 0; j < landmarksNodes.getLength(); j++) {
                                if(landmarksNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                    Element landmarksElement = (Element)landmarksNodes.item(j);
                                    if(landmarksElement.getLocalName().equals("reference")) {
                                        NavigationDocument.Nav.Item landmarksItem = new NavigationDocument.Nav.Item();
                                        landmarksItem.setEpubType(trim(landmarksElement, "type"));
                                        landmarksItem.setHref(NamoUtil.resolve(packageDocument.getFullPath(), trim(landmarksElement, "href")));
                                        landmarksItem.setValue(trim(landmarksElement, "title"));
                                        landmarksItem.setIndex(landmarksItems.size());
                                        landmarksItems.add(landmarksItem);
                                    }
                                }
                            }
                            packageDocument.getNavigationDocument().setLandmarks(landmarks);
                            landmarks = null;
                            landmarksItems = null;
                        } else if ("bindings".equals(packageChild.getLocalName())) {
                            // Bindings are attached to the package before being filled, and each
                            // mediaType entry is keyed by its media-type value.
                            bindings = new PackageDocument.Bindings();
                            packageDocument.setBindings(bindings);
                            NodeList mediaTypeList = packageChild.getChildNodes();
                            for(int j = 0; j < mediaTypeList.getLength(); j++) {
                                if(mediaTypeList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                    Element mediaTypeElement = (Element)mediaTypeList.item(j);
                                    if(mediaTypeElement.getLocalName().equals("mediaType")) {
                                        PackageDocument.Bindings.MediaType mediaType = new PackageDocument.Bindings.MediaType(trim(mediaTypeElement, "media-type"), trim(mediaTypeElement, "handler"));
                                        bindings.getMediaTypes().put(mediaType.getMediaType(), mediaType);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (EpubException.EpubRuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new EpubException.EpubParseException("An Error has occurred when parsing PackageDocument.", e);
        }

        // Reached only when parsing did not throw. These checks run in every mode, unlike the
        // strict-only metadata checks.
        if (metadataStatus == EpubSAXHandler.Status.NONE) {
            message("'package' must have a 'metadata' element.");
        }

        if (manifestStatus == EpubSAXHandler.Status.NONE) {
            message("'package' must have a 'manifest' element.");
        }

        if (spineStatus == EpubSAXHandler.Status.NONE) {
            message("'package' must have a 'spine' element.");
        }

        // If the EPUB 2 navigation document has not been found, use the toc attribute in the spine element to find resources in the manifest.
        String toc2Id = packageDocument.getSpine().getToc();
        // Falls back to the manifest item named by the spine's toc id when no item had the NCX
        // media type. An id with no matching item leaves the path null.
        if (navigation2Path == null && toc2Id != null) {
            PackageDocument.Manifest.Item item = packageDocument.getManifest().getItems().get(toc2Id);
            navigation2Path = (item != null) ? item.getHref() : null;
        }

        String navigationPath = null;
        NavigationDocument.FileType type = NavigationDocument.FileType.NCX;
        // fullPath / fileType
        switch (packageDocument.getVersion()) {
            case V_3_0:
                // EPUB 3
                if (navigation3Path != null) {
                    navigationPath = navigation3Path;
                    type = NavigationDocument.FileType.XHTML;
                } else {
                    navigationPath = navigation2Path;
                    type = NavigationDocument.FileType.NCX;
                }
                break;
            case V_2_0:
                // EPUB 2
                if (navigation2Path != null) {
                    navigationPath = navigation2Path;
                    type = NavigationDocument.FileType.NCX;
                } else {
                    navigationPath = navigation3Path;
                    type = NavigationDocument.FileType.XHTML;
                }
                break;
        }

        // When no candidate was found, the navigation document keeps whatever path and type it
        // already had.
        if (navigationPath != null) {
            NavigationDocument navigationDocument = packageDocument.getNavigationDocument();
            navigationDocument.setFullPath(navigationPath);
            navigationDocument.setFileType(type);
        }
    }

    /**
     * Walks the metadata children in order, so a later rendition meta replaces an earlier one. The
     * strict checks at the end look at everything gathered so far.
     */
    private void parseMetadata(Element metadataElement) {
        PackageDocument.Metadata metadata = packageDocument.getMetadata();
        metadataStatus = EpubSAXHandler.Status.IN;

        dcmesElements = metadata.getDcmesElements();
        metas = metadata.getMetas();

        NodeList metadataNodes = metadataElement.getChildNodes();
        for(int j = 0; j < metadataNodes.getLength(); j++ ) {
            if (metadataNodes.item(j) instanceof Element) {
                Element metadataChildElement = (Element)metadataNodes.item(j);
                // Dublin Core elements are recognised by the literal prefix "dc", not by namespace
                // URI. Elements under another prefix fall through to the last branch.
                if ("dc".equals(metadataChildElement.getPrefix())) {
                    String localName = metadataChildElement.getLocalName();

                    // The model resolves the local name to a Name; when it gives null, the element
                    // is dropped without error.
                    dcmesElement = new PackageDocument.Metadata.DcmesElement(localName);
                    dcmesElement.setId(trim(metadataChildElement, "id"));
                    dcmesElement.setXmlLang(trim(metadataChildElement, "xml:lang"));
                    dcmesElement.setDir(trim(metadataChildElement, "dir"));
                    if (dcmesElement.getName() != null) {
                        dcmesElement.setValue(trim(metadataChildElement));
                        // Index is the position among elements of the same name, e.g. the second
                        // dc:title gets index 1.
                        ArrayList<PackageDocument.Metadata.DcmesElement> list = dcmesElements.get(dcmesElement.getName());
                        dcmesElement.setIndex(list.size());
                        list.add(dcmesElement);
                    }
                    dcmesElement = null;
                } else if (metadataChildElement.getLocalName().equals("meta")) {
                    // An EPUB 3 meta uses property with its text as value; an EPUB 2 meta uses
                    // name with the content attribute as value. Property is tried first.
                    String property = trim(metadataChildElement, "property");

                    // In EPUB 3, meta elements must have a property attribute.
                    if (mode == EpubParser.ParseMode.STRICT && packageDocument.getVersion() == Version.V_3_0 && property == null) {
                        message("'meta' must have 'property' attribute.");
                    }

                    if (property != null) {
                        meta = new PackageDocument.Metadata.Meta(property);
                        meta.setValue(trim(metadataChildElement));
                    } else {
                        String name = trim(metadataChildElement, "name");
                        if (name != null) {
                            meta = new PackageDocument.Metadata.Meta(name);
                            meta.setValue(trim(metadataChildElement, "content"));
                        }
                    }

                    // A meta with neither attribute leaves the field null and is skipped by the
                    // continue below.
                    if (meta != null) {
                        meta.setRefines(trim(metadataChildElement, "refines"));
                        meta.setId(trim(metadataChildElement, "id"));
                        meta.setScheme(trim(metadataChildElement, "scheme"));
                    } else {
                        // a meta with neither a property nor a name is skipped
                        continue;
                    }

                    // Metas are grouped by property (or name), so repeated properties collect in
                    // one list.
                    metas.get(meta.getProperty()).add(meta);

                    // These rendition metas replace the globals whether or not they carry refines,
                    // overriding the iBooks values set in the constructor.
                    if ("rendition:layout".equals(meta.getProperty())) {
                        globalRenditionLayout = RenditionLayout.getEnum(meta.getValue());
                    }

                    if ("rendition:orientation".equals(meta.getProperty())) {
                        globalRenditionOrientation = RenditionOrientation.getEnum(meta.getValue());
                    }

                    if ("rendition:spread".equals(meta.getProperty())) {
                        globalRenditionSpread = RenditionSpread.getEnum(meta.getValue());
                    }

                    if ("rendition:flow".equals(meta.getProperty())) {
                        globalRenditionFlow = RenditionFlow.getEnum(meta.getValue());
                    }

                    if ("rendition:viewport".equals(meta.getProperty())) {
                        // A viewport meta without refines changes the shared global viewport; one
                        // with refines is stored for that single target instead.
                        if(TextUtils.isEmpty(meta.getRefines())) {
                            globalRenditionViewport.set(NamoUtil.parseRenditionViewport(meta.getValue()));
                        } else {
                            renditionViewportMap.put(meta.getRefines().replaceFirst("^#", ""), NamoUtil.parseRenditionViewport(meta.getValue()));
                        }
                    }

                    meta = null;
                } else {
                    // Accepts an element with another prefix, or none, if its local name is a
                    // known Dublin Core name, e.g. an unprefixed title. Unlike the dc branch, id,
                    // xml:lang and dir are not copied.
                    PackageDocument.Metadata.DcmesElement.Name name = PackageDocument.Metadata.DcmesElement.Name.getEnum(metadataChildElement.getLocalName());
                    if (name != null) {
                        dcmesElement = new PackageDocument.Metadata.DcmesElement(metadataChildElement.getLocalName());
                        if (dcmesElement.getName() != null) {
                            dcmesElement.setValue(trim(metadataChildElement));
                            ArrayList<PackageDocument.Metadata.DcmesElement> list = dcmesElements.get(dcmesElement.getName());
                            dcmesElement.setIndex(list.size());
                            list.add(dcmesElement);
                        }
                    }
                }
            }
        }

        // Required metadata is only enforced in strict mode.
        if (mode == EpubParser.ParseMode.STRICT) {
            // The metadata section of the package document must include at least one dc:identifier, dc:title
            // and dc:language element.
            if (dcmesElements.get(PackageDocument.Metadata.DcmesElement.Name.IDENTIFIER).isEmpty()) {
                message("'metadata' must include at least one 'dc:identifier' element.");
            }

            if (dcmesElements.get(PackageDocument.Metadata.DcmesElement.Name.TITLE).isEmpty()) {
                message("'metadata' must include at least one 'dc:title' element.");
            }

            if (dcmesElements.get(PackageDocument.Metadata.DcmesElement.Name.LANGUAGE).isEmpty()) {
                message("'metadata' must include at least one 'dc:language' element.");
            }

            // The metadata section of the package document in an EPUB 3 Publication must include at least one
            // meta element from the EPUB 3, OPF vocabulary.
            if (packageDocument.getVersion() == Version.V_3_0 && metas.isEmpty()) {
                message("'metadata' must include at least one 'meta' element.");
            }
        }
    }

    /**
     * Builds items keyed by id, in document order, and records the navigation candidates used
     * later by parse.
     */
    private void parseManifest(Element manifestElement) {
        PackageDocument.Manifest manifest = packageDocument.getManifest();
        manifestStatus = EpubSAXHandler.Status.IN;

        manifest.setId(trim(manifestElement, "id"));
        items = manifest.getItems();
        NodeList itemChildNodes = manifestElement.getChildNodes();
        for(int i = 0; i < itemChildNodes.getLength(); i++) {
            if(itemChildNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element itemElement = (Element)itemChildNodes.item(i);
                if (itemElement.getLocalName().equals("item")) {
                    // The href is resolved against the package document's path before being stored
                    // and encoded.
                    PackageDocument.Manifest.Item item = new PackageDocument.Manifest.Item(trim(itemElement, "id"), NamoUtil.resolve(packageDocument.getFullPath(), trim(itemElement, "href")), trim(itemElement, "media-type"));
                    item.setFallback(trim(itemElement, "fallback"));
                    item.setMediaOverlay(trim(itemElement, "media-overlay"));
                    item.setEncodedHref(NamoUtil.encode(item.getHref()));
                    // Index is the map size before insertion. A duplicate id replaces the earlier
                    // entry without growing the map, so the next item reuses that index.
                    item.setIndex(items.size());
                    // The CFI uses even child steps under step 4. For example, the third item
                    // (index 2) with id "c1" gives "epubcfi(/4/6[c1]!)".
                    item.setCfi(generateCfi(4, (item.getIndex() + 1) * 2, item.getId()));
                    items.put(item.getId(), item);

                    if("application/x-dtbncx+xml".equals(item.getMediaType())) {
                        navigation2Path = item.getHref();
                    }

                    String properties = trim(itemElement, "properties");
                    if (properties != null) {
                        // Splitting on a single space means repeated spaces produce empty tokens,
                        // which match nothing. Known properties become bit flags and unknown ones
                        // are ignored, e.g. "nav scripted" gives 4 | 0x10 = 20.
                        String[] temp = properties.split(" ");
                        int propertyFlags = 0;
                        for (String property: temp) {
                            if ("cover-image".equals(property)) {
                                propertyFlags |= 1;
                            } else if ("mathml".equals(property)) {
                                propertyFlags |= 2;
                            } else if ("nav".equals(property)) {
                                propertyFlags |= 4;
                                // Setting the nav property also records this item as the EPUB 3
                                // navigation candidate.
                                navigation3Path = item.getHref();
                            } else if ("remote-resources".equals(property)) {
                                propertyFlags |= 8;
                            } else if ("scripted".equals(property)) {
                                propertyFlags |= 0x10;
                            } else if ("svg".equals(property)) {
                                propertyFlags |= 0x20;
                            } else if ("switch".equals(property)) {
                                propertyFlags |= 0x40;
                            }
                        }
                        item.setProperties(propertyFlags);
                    }
                }
            }
        }

        // Checked in every mode, so an empty manifest always aborts the parse.
        if (items.isEmpty()) {
            message("'manifest' must include at least one 'item' element.");
        }
    }

    /**
     * Builds itemrefs in document order from the rendition globals and the manifest items gathered
     * so far.
     */
    private void parseSpine(Element spineElement) {
        PackageDocument.Spine spine = packageDocument.getSpine();
        spineStatus = EpubSAXHandler.Status.IN;

        spine.setId(trim(spineElement, "id"));
        spine.setToc(trim(spineElement, "toc"));
        spine.setPageProgressionDirection(trim(spineElement, "page-progression-direction"));
        itemrefs = spine.getItemrefs();

        NodeList itemrefNodes = spineElement.getChildNodes();
        for (int i = 0; i < itemrefNodes.getLength(); i++) {
            if (itemrefNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element itemrefElement = (Element)itemrefNodes.item(i);
                if(itemrefElement.getLocalName().equals("itemref")) {
                    PackageDocument.Spine.Itemref itemref = new PackageDocument.Spine.Itemref(trim(itemrefElement, "idref"));
                    // Linear unless the attribute is "no" in any letter case, so a missing
                    // attribute or "yes" both count as linear.
                    itemref.setLinear(!"no".equalsIgnoreCase(trim(itemrefElement, "linear")));
                    itemref.setId(trim(itemrefElement, "id"));
                    // Global defaults come first so that the properties parsed below can override
                    // them one by one.
                    itemref.setRenditionLayout(globalRenditionLayout);
                    itemref.setRenditionOrientation(globalRenditionOrientation);
                    itemref.setRenditionSpread(globalRenditionSpread);
                    itemref.setRenditionFlow(globalRenditionFlow);
                    // An idref with no matching manifest item leaves the itemref's item null.
                    itemref.setItem(items.get(itemref.getIdref()));
                    itemref.setIndex(itemrefs.size());
                    // Spine CFIs use step 6 with even child steps, e.g. the first itemref without
                    // an id gives "epubcfi(/6/2!)".
                    itemref.setCfi(generateCfi(6, (itemref.getIndex() + 1) * 2, itemref.getId()));

                    // A viewport refined to this itemref's id takes precedence. Otherwise the
                    // shared global viewport instance is attached.
                    if (!TextUtils.isEmpty(itemref.getId()) && renditionViewportMap.containsKey(itemref.getId())) {
                        itemref.setRenditionViewport(renditionViewportMap.get(itemref.getId()));
                    } else {
                        itemref.setRenditionViewport(globalRenditionViewport);
                    }

                    if (itemref.isLinear()) {
                        linearItemrefCount++;
                    }

                    String properties = trim(itemrefElement, "properties");
                    if (properties != null) {
                        String[] temp = properties.split(" ");
                        for (String property: temp) {
                            // Each substring offset is the prefix length plus one, which skips the
                            // dash, e.g. "rendition:layout-pre-paginated" yields "pre-paginated"
                            // (offset 17) and "rendition:flow-scrolled-doc" yields "scrolled-doc"
                            // (offset 15).
                            if (property.startsWith("rendition:layout")) {
                                itemref.setRenditionLayout(property.substring(17));
                            } else if (property.startsWith("rendition:orientation")) {
                                itemref.setRenditionOrientation(property.substring(22));
                            } else if (property.startsWith("rendition:spread")) {
                                itemref.setRenditionSpread(property.substring(17));
                            } else if ("rendition:page-spread-center".equals(property) || "page-spread-left".equals(property) || "page-spread-right".equals(property)) {
                                // Page-spread values are stored whole, including any "rendition:"
                                // prefix.
                                itemref.setPageSpread(property);
                            } else if (property.startsWith("rendition:flow")) {
                                itemref.setRenditionFlow(property.substring(15));
                            }
                        }
                    }

                    itemrefs.add(itemref);
                }
            }
        }

        // Counts linear itemrefs across every spine element in this parse, so the check fails only
        // if none has been seen yet.
        if (linearItemrefCount == 0) {
            message("'spine' must include at least one 'itemref(linear=yes)' elements.");
        }
    }

    /**
     * Wrapping in a runtime exception lets it pass through the catch blocks in parse unchanged.
     * Every call ends the parse immediately.
     */
    private void message(String msg) {
        throw new EpubException.EpubRuntimeException(new EpubException(msg));
    }

    /**
     * index is the parent's step and elementIndex the child's. When id is null, the bracketed id
     * assertion is left out.
     */
    private String generateCfi(int index, int elementIndex, String id) {
        if (id == null) {
            return "epubcfi(/" + index + "/" + elementIndex + "!)";
        } else {
            return "epubcfi(/" + index + "/" + elementIndex + "[" + cfiCharacterEscape(id) + "]!)";
        }
    }

    private String cfiCharacterEscape(String id) {
        // Carets are doubled first so that the carets added by later replacements are not escaped
        // again, e.g. "a[1]" becomes "a^[1^]".
        String returnValue = id.replace("^", "^^");
        returnValue = returnValue.replace("[", "^[");
        returnValue = returnValue.replace("]", "^]");
        returnValue = returnValue.replace(",", "^,");
        returnValue = returnValue.replace(";", "^;");
        return returnValue;
    }
}
