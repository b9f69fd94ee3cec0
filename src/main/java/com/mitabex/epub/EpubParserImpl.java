/*
 * Parses an unpacked epub into an Epub model and stores it through the database object taken from
 * the provider. parse rejects keys the database already holds, calls onParseStart and starts the
 * task. doInBackground then runs the steps in a fixed order, and opens every resource through
 * getFullURL, which turns an archive path into a provider content URL. ParseMode decides whether a
 * failing encryption, navigation or media overlay step aborts the parse (STRICT) or is logged and
 * skipped; mimetype, container and package document failures abort in both modes, and display
 * options never do. A failure is returned from doInBackground rather than thrown, and
 * onPostExecute passes it to the listener.
 */
package com.mitabex.epub;

import android.content.Context;

import com.mitabex.epub.handler.ContainerHandler;
import com.mitabex.epub.handler.EncryptionHandler;
import com.mitabex.epub.handler.EpubSAXHandler;
import com.mitabex.epub.handler.IbooksDisplayOptionsHandler;
import com.mitabex.epub.handler.NavigationDocumentNcxHandler;
import com.mitabex.epub.handler.NavigationDocumentXhtmlHandler;
import com.mitabex.epub.handler.PackageDocumentHandler;
import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.OcfAbstractContainer;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;
import com.mitabex.util.PermissionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class EpubParserImpl extends EpubTask<Void, Void, EpubException> implements EpubParser {

    /**
     * Tag for LogUtil.e calls; it takes the interface's simple name, so these log lines read
     * EpubParser.
     */
    private static final String TAG = EpubParser.class.getSimpleName();

    /**
     * Supplies content URLs for getFullURL and is handed to each ViewportParser; the constructor
     * accepts only an EpubProviderImpl here.
     */
    private EpubProviderImpl      provider;
    /**
     * Set by parse; while it is null no callback is delivered, which is also the state after
     * destroy.
     */
    private Listener listener;

    /**
     * Passed to every handler; STRICT turns failures in the encryption, navigation and media
     * overlay steps into fatal errors, while NORMAL logs them and continues.
     */
    private EpubParser.ParseMode mode;
    /**
     * Used by parse to refuse a key that is already stored and by doInBackground to store the
     * finished Epub.
     */
    private EpubDBImpl         db;

    /**
     * Created in the constructor with key and paths, then filled in place by each parse step.
     */
    private Epub epub;

    /**
     * Once destroy sets it, parse returns at once; nothing resets it.
     */
    private boolean destroyed;

    /**
     * Checks the permission before anything else, then prepares the Epub with its file path,
     * encoded path and an unzip directory named after epubKey under the app's external files dir.
     * mode and db are assigned only when the provider is an EpubProviderImpl; any other provider
     * type throws EpubProviderException.
     */
    EpubParserImpl(Context context, String epubKey, String filePath, EpubProvider provider, EpubParser.ParseMode mode)
            throws EpubException {
        if (!PermissionUtil.hasPermission(context)) {
            throw new EpubException.EpubNoPermissionException();
        }

        this.epub = new Epub(epubKey);
        this.epub.setFilePath(filePath);
        this.epub.setEncodedFilePath(NamoUtil.encode(filePath));

        this.epub.setUnzipPath(new File(context.getExternalFilesDir(null), ".NamoEpubLibrary/epub/" + epubKey).getAbsolutePath());

        if (provider instanceof EpubProviderImpl) {
            this.provider = (EpubProviderImpl) provider;
            this.mode = mode;
            this.db = (EpubDBImpl) provider.getDB();
        } else {
            throw new EpubException.EpubProviderException("invalid provider instance.");
        }
    }

    /**
     * Clears every reference and marks the parser destroyed; a later parse call does nothing, and
     * a task already running delivers no callback from onPostExecute because the listener is null.
     */
    @Override
    public void destroy() {
        destroyed = true;
        provider = null;
        listener = null;
        epub = null;
        db = null;
    }

    @Override
    public void parse(EpubParser.Listener listener) {
        if (destroyed) return;

        this.listener = listener;

        // A key the database already holds is reported through onParseError right away, without
        // onParseStart and without starting the task.
        if (db.hasEpubKey(this.epub.getKey())) {
            if (listener != null) {
                listener.onParseError(this, new EpubException.EpubParseException("Already parsed. (" + epub.getFilePath() + ")"));
            }
            return;
        }

        // onParseStart runs on the caller's thread before run(false) starts the work.
        if (listener != null) {
            listener.onParseStart(this);
        }

        run(false);
    }

    /**
     * Returns null on success or the exception to deliver; an EpubException passes through
     * unchanged and any other exception is wrapped in EpubParseException.
     */
    @Override
    protected EpubException doInBackground(Void... params) {
        try {
            // Order matters: parsePackageDocument reads the rootfiles parseContainer stores, and
            // the navigation, media overlay and viewport steps walk the package documents it adds.
            checkMimeType();
            parseContainer();
            parseEncryption();
            parseIbooksDisplayOptions();
            parsePackageDocument();
            parseNavigationDocument();
            parseMediaOverlay();

            // parse viewport
            for (PackageDocument pd : epub.getPackageDocuments()) {
                // Runs over each package document's spine itemrefs once manifest, navigation and
                // overlay data are in place.
                ViewportParser parser = new ViewportParser(provider, pd.getSpine().getItemrefs());
                parser.parse();
                parser.destroy();
            }

            // update db
            if (!db.insertEpub(epub)) {
                throw new EpubException.EpubDBException("An Error has occurred when storing the epub.");
            }

            if (listener != null) {
                listener.onParseCompleteInBackground(this, epub);
            }
        } catch (EpubException e) {
            LogUtil.d(" :: EpubParser :: doInBackground() :: EpubException e : " + e.toString());
            return e;
        } catch (Exception e) {
            LogUtil.d(" :: EpubParser :: doInBackground() :: Exception e : " + e.toString());
            return new EpubException.EpubParseException(e);
        }

        return null;
    }

    /**
     * Receives doInBackground's return value: null means success and the parsed epub goes to
     * onParseComplete; otherwise the exception goes to onParseError.
     */
    @Override
    protected void onPostExecute(EpubException e) {
        if (listener != null) {
            if (e == null) {
                listener.onParseComplete(this, epub);
            } else {
                listener.onParseError(this, e);
            }
        }
    }

    /**
     * Reads only the first line of the mimetype entry, trims it and compares it ignoring case, so
     * " APPLICATION/EPUB+ZIP " passes. An empty entry makes readLine return null and passes too.
     * An EpubException is rethrown as is so its message survives; any other failure, including a
     * stream that cannot be opened, becomes EpubParseException in both modes.
     */
    private void checkMimeType() throws EpubException {
        LogUtil.d(" :: EpubParser :: checkMimeType() :: ");
        BufferedReader br = null;

        try {
            URL url = getFullURL("mimetype");
            br = new BufferedReader(new InputStreamReader(url.openStream()));
            String mimeType = br.readLine();
            if (mimeType != null) {
                mimeType = mimeType.trim();
                if (!mimeType.equalsIgnoreCase("application/epub+zip")) {
                    throw new EpubException.EpubParseException("mimetype is not 'application/epub+zip'.");
                }
            }
        } catch (EpubException ee) {
            LogUtil.d(" :: EpubParser :: checkMimeType() :: EpubException ee : " + ee.toString());
            throw ee;
        } catch (Exception e) {
            LogUtil.d(" :: EpubParser :: checkMimeType() :: Exception e : " + e.toString());
            throw new EpubException.EpubParseException("An Error has occurred when checking mimetype.", e);
        } finally {
            try {
                if (br != null) br.close();
            } catch (Exception e) {
                LogUtil.d(" :: EpubParser :: checkMimeType() :: finally Exception e : " + e.toString());
            }
        }
    }

    /**
     * Fills the Container owned by the epub's OcfAbstractContainer in place, because the handler
     * is given that object, and its rootfiles later drive parsePackageDocument. Failures are fatal
     * in both modes.
     */
    private void parseContainer() throws EpubException {
        LogUtil.d(" :: EpubParser :: parseContainer() :: ");
        InputStream is = null;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            ContainerHandler handler = new ContainerHandler(mode, epub.getOcfAbstractContainer().getContainer());
            reader.setContentHandler(handler);

            is = getFullURL(OcfAbstractContainer.Container.PATH).openStream();
            reader.parse(new InputSource(is));
        } catch (EpubException.EpubRuntimeException ere) {
            LogUtil.d(" :: EpubParser :: parseContainer() :: EpubRuntimeException ere : " + ere.toString());
            if (ere.getCause() instanceof EpubException) {
                throw (EpubException) ere.getCause();
            } else {
                throw ere;
            }
        } catch (Exception e) {
            LogUtil.d(" :: EpubParser :: parseContainer() :: Exception e : " + e.toString());
            throw new EpubException.EpubParseException("An Error has occurred when parsing container.", e);
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                LogUtil.d(" :: EpubParser :: parseContainer() :: finally Exception e : " + e.toString());
            }
        }
    }

    /**
     * Parses into a fresh Encryption and attaches it only after the parse succeeds, so a failed
     * parse leaves the container's encryption as it was. In NORMAL mode any failure, such as an
     * entry that cannot be opened, is logged with its cause when there is one and parsing goes on;
     * STRICT aborts.
     */
    private void parseEncryption() throws EpubException {
        LogUtil.d(" :: EpubParser :: parseEncryption() :: ");
        InputStream is = null;

        try {
            OcfAbstractContainer.Encryption encryption = new OcfAbstractContainer.Encryption();

            is = getFullURL(OcfAbstractContainer.Encryption.PATH).openStream();
            new EncryptionHandler(mode, encryption).parse(is);

            epub.getOcfAbstractContainer().setEncryption(encryption);
        } catch (EpubException ee) {
            LogUtil.d(" :: EpubParser :: parseEncryption() :: EpubException ee : " + ee.toString());
            if (mode == ParseMode.STRICT) {
                throw ee;
            }

            if (ee.getCause() != null)
                LogUtil.e(TAG, ee.getCause());
            else
                LogUtil.e(TAG, ee);
        } catch (Exception e) {
            LogUtil.d(" :: EpubParser :: parseEncryption() :: Exception e : " + e.toString());
            if (mode == ParseMode.STRICT) {
                throw new EpubException.EpubParseException("An Error has occurred when parsing encryption.", e);
            }

            LogUtil.e(TAG, e);
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                LogUtil.d(" :: EpubParser :: parseEncryption() :: finally Exception e : " + e.toString());
            }
        }
    }

    /**
     * Failures here never stop parsing in either mode and are logged only at debug level; the
     * display options are set only when the whole document parsed, and no exception leaves this
     * method.
     */
    private void parseIbooksDisplayOptions() throws EpubException {
        LogUtil.d(" :: EpubParser :: parseIbooksDisplayOptions() :: ");
        InputStream is = null;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            IbooksDisplayOptionsHandler handler = new IbooksDisplayOptionsHandler(mode);
            reader.setContentHandler(handler);

            is = getFullURL(OcfAbstractContainer.IbooksDisplayOptions.PATH).openStream();
            reader.parse(new InputSource(is));

            epub.getOcfAbstractContainer().setIbooksDisplayOptions(handler.getIbooksDisplayOptions());
        } catch (Exception e) { // display option.. ( continue)
            LogUtil.d(" :: EpubParser :: parseIbooksDisplayOptions() :: Exception e : " + e.toString());
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                LogUtil.d(" :: EpubParser :: parseIbooksDisplayOptions() :: finally Exception e : " + e.toString());
            }
        }
    }

    /**
     * Creates one PackageDocument per rootfile, in container order and carrying the rootfile's
     * index, and adds it to the epub's own list only after its handler finishes. The previous
     * stream is closed before the next one opens, and the finally block closes the last. Any
     * failure is fatal in both modes, and EpubRuntimeException is unwrapped as in parseContainer.
     */
    private void parsePackageDocument() throws EpubException {
        LogUtil.d(" :: EpubParser :: parsePackageDocument() :: ");
        InputStream is = null;
        List<OcfAbstractContainer.Container.Rootfile> rootfiles = epub.getOcfAbstractContainer().getContainer()
                .getRootfiles();

        try {
            List<PackageDocument> packageDocuments = epub.getPackageDocuments();
            for (OcfAbstractContainer.Container.Rootfile rootfile : rootfiles) {
                PackageDocument packageDocument = new PackageDocument(rootfile.getFullPath());
                packageDocument.setIndex(rootfile.getIndex());

                if (is != null) is.close();
                is = getFullURL(rootfile.getFullPath()).openStream();
                new PackageDocumentHandler(mode, epub, packageDocument).parse(is);
                packageDocuments.add(packageDocument);
            }
        } catch (EpubException.EpubRuntimeException ere) {
            LogUtil.d(" :: EpubParser :: parsePackageDocument() :: EpubRuntimeException ere : " + ere.toString());
            if (ere.getCause() instanceof EpubException) {
                throw (EpubException) ere.getCause();
            } else {
                throw ere;
            }
        } catch (Exception e) {
            LogUtil.d(" :: EpubParser :: parsePackageDocument() :: Exception e : " + e.toString());
            throw new EpubException.EpubParseException("An Error has occurred when parsing package document.", e);
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                LogUtil.d(" :: EpubParser :: parsePackageDocument() :: finally Exception e : " + e.toString());
            }
        }
    }

    /**
     * For each package document, parses its navigation document with the handler its file type
     * picks: XHTML through its own handler, anything else as NCX through the shared SAX reader.
     * Then it gives every nav item the spine index it points to, or -1. A missing navigation path
     * aborts in STRICT and skips that package document in NORMAL. Because the loop sits inside the
     * try, any other failure in NORMAL mode ends the method and leaves later package documents
     * unprocessed.
     */
    private void parseNavigationDocument() throws EpubException {
        LogUtil.d(" :: EpubParser :: parseNavigationDocument() :: ");
        InputStream is = null;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();

            for (PackageDocument packageDocument : epub.getPackageDocuments()) {
                NavigationDocument navigationDocument = packageDocument.getNavigationDocument();
                if (navigationDocument.getFullPath() == null) {
                    if (mode == ParseMode.STRICT) {
                        throw new EpubException.EpubParseException("toc path must not be null");
                    } else {
                        continue;
                    }
                }

                if (is != null) is.close();
                is = getFullURL(navigationDocument.getFullPath()).openStream();
                EpubSAXHandler handler = null;

                if (navigationDocument.getFileType() == NavigationDocument.FileType.XHTML) {
                    new NavigationDocumentXhtmlHandler(mode, navigationDocument).parse(is);
                } else {
                    handler = new NavigationDocumentNcxHandler(mode, navigationDocument);
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(is));
                }

                // Maps each spine entry's manifest href to its spine index; if two itemrefs share
                // an href, the later index wins.
                Map<String, Integer> temp = new HashMap<String, Integer>();
                List<PackageDocument.Spine.Itemref> itemrefs = packageDocument.getSpine().getItemrefs();
                for (PackageDocument.Spine.Itemref itemref : itemrefs) {
                    temp.put(itemref.getItem().getHref(), itemref.getIndex());
                }

                for (String key : navigationDocument.getNavMap().keySet()) {
                    NavigationDocument.Nav nav = navigationDocument.getNavMap().get(key);

                    for (NavigationDocument.Nav.Item item : nav.getItems()) {
                        Integer index = null;

                        // An epubcfi(...) fragment is matched by comparing its indirection with
                        // each itemref's CFI; a CFI that fails to parse leaves index null, and
                        // with several matches the last itemref wins because the loop does not
                        // stop.
                        if (!NamoUtil.isEmpty(item.getFragment()) && item.getFragment().startsWith("epubcfi(")) {
                            EpubCFI cfi = null;

                            try {
                                cfi = new EpubCFI(item.getFragment());
                            } catch (EpubCFI.EpubCFIException e) {
                            }

                            if (cfi != null) {
                                for (PackageDocument.Spine.Itemref itemref : itemrefs) {
                                    if (cfi.isSameIndirection(itemref.getCfi())) {
                                        index = itemref.getIndex();
                                    }
                                }
                            }
                        } else if (!NamoUtil.isEmpty(item.getHref())) {
                            // Otherwise the href as reduced by NamoUtil.getPath is looked up in
                            // the map above; if that path is the href of the spine entry with
                            // index 3, the item gets 3.
                            index = temp.get(NamoUtil.getPath(item.getHref()));
                        }

                        // -1 marks an item that points to no spine entry.
                        item.setItemrefIndex(index != null ? index : -1);
                    }
                }
            }
        } catch (EpubException.EpubRuntimeException ere) {
            // In NORMAL mode each caught exception is logged and the method returns normally;
            // STRICT rethrows, unwrapping EpubRuntimeException first, and a plain Exception in
            // NORMAL mode is logged only at debug level.
            LogUtil.d(" :: EpubParser :: parseNavigationDocument() :: EpubRuntimeException ere : " + ere.toString());
            if (mode == ParseMode.STRICT) {
                if (ere.getCause() instanceof EpubException) {
                    throw (EpubException) ere.getCause();
                } else {
                    throw ere;
                }
            }

            if (ere.getCause() != null)
                LogUtil.e(TAG, ere.getCause());
            else
                LogUtil.e(TAG, ere);
        } catch (EpubException.EpubParseException ee) {
            LogUtil.d(" :: EpubParser :: parseNavigationDocument() :: EpubParseException ee : " + ee.toString());
            if (mode == ParseMode.STRICT) {
                throw ee;
            }

            if (ee.getCause() != null)
                LogUtil.e(TAG, ee.getCause());
            else
                LogUtil.e(TAG, ee);
        } catch (Exception e) {
            LogUtil.d(" :: EpubParser :: parseNavigationDocument() :: Exception e : " + e.toString());
            if (mode == ParseMode.STRICT) {
                throw new EpubException.EpubParseException("An Error has occurred when parsing navigation document.", e);
            }
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                LogUtil.d(" :: EpubParser :: parseNavigationDocument() :: finally Exception e : " + e.toString());
            }
        }
    }

    /**
     * For every manifest item with a media overlay, loads the manifest entry whose key equals that
     * overlay value, parses it as a DOM, and collects a fragment from the first text element of
     * each par whose resolved src contains the item's href. The fragments are joined with commas,
     * so srcs ending in #p1 and #p2 give p1,p2. The containment test is a substring check, and a
     * par with no text child adds nothing.
     */
    private void parseMediaOverlay() throws EpubException {
        LogUtil.d(" :: EpubParser :: parseMediaOverlay() :: ");

        for (PackageDocument packageDocument : epub.getPackageDocuments()) {
            Map<String, PackageDocument.Manifest.Item> items = packageDocument.getManifest().getItems();

            for (String key : items.keySet()) {
                PackageDocument.Manifest.Item item = items.get(key);

                if (item.getMediaOverlay() != null) {
                    // If no manifest entry has that key, smilItem is null and the next call fails,
                    // which the catch below treats like any other error.
                    PackageDocument.Manifest.Item smilItem = items.get(item.getMediaOverlay());
                    List<String> fragmentList = new ArrayList<String>();
                    InputStream is = null;

                    try {
                        URL url = getFullURL(smilItem.getHref());

                        is = url.openStream();
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document smilDoc = db.parse(is);
                        NodeList parList = smilDoc.getElementsByTagName("par");

                        for (int i = 0; i < parList.getLength(); i++) {
                            NodeList elementList = ((Element) parList.item(i)).getElementsByTagName("text");

                            if (0 < elementList.getLength()) {
                                Element element = (Element) elementList.item(0);

                                if (NamoUtil.resolve(smilItem.getHref(), NamoUtil.trim(element, "src")).contains(item.getHref())) {
                                    // Everything after the last '#' is the fragment; a src without
                                    // '#' adds nothing.
                                    int sharpLastIndex = NamoUtil.trim(element, "src").lastIndexOf("#");

                                    if (sharpLastIndex >= 0) {
                                        fragmentList.add(NamoUtil.trim(element, "src").substring(sharpLastIndex + 1));
                                    }
                                }
                            }
                        }

                        // Set even when fragmentList is empty.
                        item.setMediaOverlayFragments(NamoUtil.join(fragmentList.toArray(new String[0]), ","));
                    } catch (Exception e) {
                        LogUtil.d(" :: EpubParser :: parseMediaOverlay() :: Exception e : " + e.toString());
                        if (mode == ParseMode.STRICT) {
                            throw new EpubException.EpubParseException("An Error has occurred when parsing media overlay.", e);
                        }
                    } finally {
                        try {
                            if (is != null) is.close();
                        } catch (Exception e) {
                            LogUtil.d(" :: EpubParser :: parseMediaOverlay() :: finally Exception e : " + e.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * URL-encodes the whole archive path, slashes included, before passing it to
     * provider.toContentUrl, so "META-INF/container.xml" becomes "META-INF%2Fcontainer.xml" and a
     * space becomes "+". Returns null when the result is not a valid URL; the caller then fails
     * when it opens the stream and handles that in its catch block.
     */
    private URL getFullURL(String path) {
        try {
            return new URL(provider.toContentUrl(URLEncoder.encode(path, "utf-8")));
        } catch (MalformedURLException mue) {
            return null;
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

}
