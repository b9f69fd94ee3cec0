package com.mitabex.epub;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.EpubCFI.EpubCFIException;
import com.mitabex.epub.model.MultiMap;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.NavigationDocument.Nav;
import com.mitabex.epub.model.OcfAbstractContainer.Container.Rootfile;
import com.mitabex.epub.model.OcfAbstractContainer.Encryption;
import com.mitabex.epub.model.OcfAbstractContainer.Encryption.FontObfuscation;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.PackageDocument.Bindings;
import com.mitabex.epub.model.PackageDocument.Bindings.MediaType;
import com.mitabex.epub.model.PackageDocument.Manifest;
import com.mitabex.epub.model.PackageDocument.Manifest.Item;
import com.mitabex.epub.model.PackageDocument.Metadata;
import com.mitabex.epub.model.PackageDocument.Metadata.DcmesElement;
import com.mitabex.epub.model.PackageDocument.Metadata.DcmesElement.Name;
import com.mitabex.epub.model.PackageDocument.Metadata.Meta;
import com.mitabex.epub.model.PackageDocument.Spine;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.State;
import com.mitabex.epub.model.TextInput;
import com.mitabex.epub.model.attr.RenditionFlow;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class EpubDBImpl extends SQLiteOpenHelper implements EpubDB
{
    
    /**
     * Autoincrement primary-key column shared by every table except pages, media_overlay_fragments
     * and state. Child tables point back to a parent through columns such as epub_db_id that hold
     * this value.
     */
    private static final String DB_ID = "db_id";
    
    /**
     * Both handles are static, so every instance of this helper shares them. They stay null until
     * checkUpgrade runs, and destroy closes and clears db for all instances.
     */
    private static SQLiteDatabase db;
    private static SharedPreferences sp;
    private Context context;
    private Listener listener;
    /**
     * Set only inside onUpgrade, so checkUpgrade reports true only when opening the database ran
     * the upgrade path.
     */
    private boolean hasUpdate;
    
    /**
     * Root table: one row per publication. Its key column is unique, and the row id is the
     * epub_db_id stored in every child row.
     */
    private static final String TABLE_EPUB = "epub";
    private static final String EPUB_DB_ID = "epub_db_id";
    private static final String EPUB_DB_VERSION = "db_version";
    /**
     * Caller-supplied lookup key for a publication. The schema declares it unique, so a second
     * insert with the same key fails.
     */
    private static final String EPUB_KEY = "epub_key";
    private static final String EPUB_FILE_PATH = "file_path";
    private static final String EPUB_UNZIP_PATH = "unzip_path";
    private static final String EPUB_ENCODED_FILE_PATH = "encoded_file_path";
    
    private static final String TABLE_ROOTFILE = "rootfile";
    private static final String ROOTFILE_FULL_PATH = "full_path";
    /**
     * The _index columns used across tables keep document order. Reads pass them as orderBy so
     * lists come back in their stored order.
     */
    private static final String ROOTFILE_INDEX = "_index";
    
    /**
     * One row per package document of a publication. Its row id is the package_document_db_id that
     * metadata, manifest, spine, media_type, navigation_document and state rows point to.
     */
    private static final String TABLE_PACKAGE_DOCUMENT = "package_document";
    private static final String PACKAGE_DOCUMENT_DB_ID = "package_document_db_id";
    private static final String PACKAGE_DOCUMENT_FULL_PATH = "full_path";
    private static final String PACKAGE_DOCUMENT_VERSION = "version";
    private static final String PACKAGE_DOCUMENT_UNIQUE_IDENTIFIER = "unique_identifier";
    private static final String PACKAGE_DOCUMENT_PREFIX = "prefix";
    private static final String PACKAGE_DOCUMENT_XML_LANG = "xml_lang";
    private static final String PACKAGE_DOCUMENT_DIR = "dir";
    private static final String PACKAGE_DOCUMENT_ID = "id";
    private static final String PACKAGE_DOCUMENT_INDEX = "_index";
    
    /**
     * Holds only link columns. It exists to give dcmes_element and meta rows a metadata_db_id to
     * hang from.
     */
    private static final String TABLE_METADATA = "metadata";
    private static final String METADATA_DB_ID = "metadata_db_id";
    
    /**
     * One row per Dublin Core element, keyed back to its metadata row. The name column is read
     * back as the MultiMap key.
     */
    private static final String TABLE_DCMES_ELEMENT = "dcmes_element";
    private static final String DCMES_ELEMENT_NAME = "name";
    private static final String DCMES_ELEMENT_ID = "id";
    private static final String DCMES_ELEMENT_XML_LANG = "xml_lang";
    private static final String DCMES_ELEMENT_DIR = "dir";
    private static final String DCMES_ELEMENT_VALUE = "value";
    private static final String DCMES_ELEMENT_INDEX = "_index";
    
    /**
     * Meta rows carry no _index column, so reads return them in whatever order the query yields.
     */
    private static final String TABLE_META = "meta";
    private static final String META_PROPERTY = "property";
    private static final String META_REFINES = "refines";
    private static final String META_ID = "id";
    private static final String META_SCHEME = "scheme";
    private static final String META_VALUE = "value";
    
    /**
     * One row per package document. Its row id groups the manifest_item rows.
     */
    private static final String TABLE_MANIFEST = "manifest";
    private static final String MANIFEST_DB_ID = "manifest_db_id";
    private static final String MANIFEST_ID = "id";
    
    /**
     * Manifest item rows. Their own row id keys media_overlay_fragments rows, and the properties
     * column is stored as an integer.
     */
    private static final String TABLE_MANIFEST_ITEM = "manifest_item";
    private static final String MANIFEST_ITEM_DB_ID = "manifest_item_db_id";
    private static final String MANIFEST_ITEM_ID = "id";
    private static final String MANIFEST_ITEM_HREF = "href";
    private static final String MANIFEST_ITEM_MEDIA_TYPE = "media_type";
    private static final String MANIFEST_ITEM_FALLBACK = "fallback";
    private static final String MANIFEST_ITEM_PROPERTIES = "properties";
    private static final String MANIFEST_ITEM_MEDIA_OVERLAY = "media_overlay";
    private static final String MANIFEST_ITEM_ENCODED_HREF = "encoded_href";
    /**
     * Holds the path form of the item's CFI, and is rewritten by fixCfiData during the version 3
     * upgrade.
     */
    private static final String MANIFEST_ITEM_CFI = "cfi";
    private static final String MANIFEST_ITEM_INDEX = "_index";
    
    /**
     * One spine row per package document, parent of the itemref rows through spine_db_id.
     */
    private static final String TABLE_SPINE = "spine";
    private static final String SPINE_DB_ID = "spine_db_id";
    private static final String SPINE_ID = "id";
    private static final String SPINE_TOC = "toc";
    private static final String SPINE_PAGE_PROGRESSION_DIRECTION = "page_progression_direction";
    
    /**
     * Spine entries. Rows carry both spine_db_id and epub_db_id, so they can be looked up per
     * spine or per publication. The viewport width and height live in the columns named with _x
     * and _y.
     */
    private static final String TABLE_ITEMREF = "itemref";
    private static final String ITEMREF_DB_ID = "itemref_db_id";
    private static final String ITEMREF_IDREF = "idref";
    private static final String ITEMREF_LINEAR = "linear";
    private static final String ITEMREF_ID = "id";
    private static final String ITEMREF_RENDITION_LAYOUT = "rendition_layout";
    private static final String ITEMREF_RENDITION_ORIENTATION = "rendition_orientation";
    private static final String ITEMREF_RENDITION_SPREAD = "rendition_spread";
    private static final String ITEMREF_PAGE_SPREAD = "page_spread";
    private static final String ITEMREF_RENDITION_FLOW = "rendition_flow";
    private static final String ITEMREF_RENDITION_VIEWPORT_WIDTH = "rendition_viewport_x";
    private static final String ITEMREF_RENDITION_VIEWPORT_HEIGHT = "rendition_viewport_y";
    private static final String ITEMREF_INDEX = "_index";
    private static final String ITEMREF_CFI = "cfi";
    
    /**
     * Binding entries, one row per media type with its handler, tied directly to a package
     * document.
     */
    private static final String TABLE_MEDIA_TYPE = "media_type";
    private static final String MEDIA_TYPE_MEDIA_TYPE = "media_type";
    private static final String MEDIA_TYPE_HANDLER = "handler";
    
    /**
     * Navigation document row per package document; its row id groups nav rows.
     */
    private static final String TABLE_NAVIGATION_DOCUMENT = "navigation_document";
    private static final String NAVIGATION_DOCUMENT_DB_ID = "navigation_document_db_id";
    private static final String NAVIGATION_DOCUMENT_FILE_TYPE = "file_type";
    private static final String NAVIGATION_DOCUMENT_FULL_PATH = "full_path";
    
    /**
     * Each nav row is one navigation list identified by nav_epub_type, such as toc, page-list or
     * landmarks after the version 3 merge.
     */
    private static final String TABLE_NAV = "nav";
    private static final String NAV_DB_ID = "nav_db_id";
    private static final String NAV_HEADING = "heading";
    private static final String NAV_EPUB_TYPE = "nav_epub_type";
    
    /**
     * Entries of a nav list, ordered by _index, with the spine position they point to in
     * itemref_index.
     */
    private static final String TABLE_NAV_ITEM = "nav_item";
    private static final String NAV_ITEM_EPUB_TYPE = "epub_type";
    private static final String NAV_ITEM_HREF = "href";
    private static final String NAV_ITEM_VALUE = "value";
    private static final String NAV_ITEM_LEVEL = "level";
    private static final String NAV_ITEM_INDEX = "_index";
    private static final String NAV_ITEM_ITEMREF_INDEX = "itemref_index";
    private static final String NAV_ITEM_ENCODED_HREF = "encoded_href";
    
    /**
     * Page-count cache keyed by the string form of a PageLoader.Key. Counts and nav item pages are
     * text columns filled by later updates.
     */
    private static final String TABLE_PAGES = "pages";
    private static final String PAGES_KEY = "_key";
    private static final String PAGES_ITEMREF_PAGE_COUNTS = "itemref_page_counts";
    private static final String PAGES_NAV_ITEM_PAGES = "nav_item_pages";
    
    /**
     * One row per manifest item with a media overlay. The fragments are stored as a single
     * comma-joined string.
     */
    private static final String TABLE_MEDIA_OVERLAY_FRAGMENTS = "media_overlay_fragments";
    private static final String MEDIA_OVERLAY_FRAGMENTS_FRAGMENTS = "fragments";
    
    /**
     * One row per publication holding its thumbnail flags as a comma-joined integer list.
     */
    private static final String TABLE_THUMBNAIL = "thumbnail";
    private static final String THUMBNAIL_FLAGS = "flags";
    
    /**
     * Form field values entered by the reader, one per itemref row id and input id pair.
     */
    private static final String TABLE_TEXT_INPUT = "text_input";
    private static final String TEXT_INPUT_ID = "id";
    private static final String TEXT_INPUT_VALUE = "value";
    private static final String TABLE_FONT_OBFUSCATION = "font_obfuscation";
    private static final String FONT_OBFUSCATION_CIPHER_REFERENCE = "cipher_reference";
    /**
     * Reading position per package document. The table has no primary key; insertOrUpdateState
     * keeps it to one row per package document.
     */
    private static final String TABLE_STATE = "state";
    private static final String STATE_ITEMREF_INDEX = "itemref_index";
    private static final String STATE_FRAGMENT = "fragment";
    private static final String STATE_KEYWORD = "keyword";
    private static final String STATE_CFI = "cfi";
    private static final String STATE_HIGHLIGHT_CFI = "highlight_cfi";
    private static final String STATE_PERCENTAGE = "percentage";
    private static final String STATE_MEDIA_OVERLAY_PLAYING = "media_overlay_playing";
    public String fragment;
    public String keyword;
    public EpubCFI cfi;
    public boolean highlightCfi;
    public float percentage;
    
    /**
     * Shared-preference keys and defaults for media-overlay playback settings; these values are
     * not stored in SQLite.
     */
    private static final String MEDIA_OVERLAY_VOLUME = "namo_mo_volume";
    private static final int DEFAULT_MEDIA_OVERLAY_VOLUME = 5;
    private static final String MEDIA_OVERLAY_TOUCH_TO_PLAY = "namo_mo_touch_to_play";
    private static final boolean DEFAULT_MEDIA_OVERLAY_TOUCH_TO_PLAY = true;
    private static final String MEDIA_OVERLAY_SKIPPABILITY = "namo_mo_skippability";
    private static final String DEFAULT_MEDIA_OVERLAY_SKIPPABILITY = "";
    
    /**
     * Names of the toc, page_list and landmarks tables from older schemas. They are only read by
     * mergeNavigations before those tables are dropped.
     */
    private static final String TABLE_TOC = "toc";
    private static final String TOC_DB_ID = "toc_db_id";
    private static final String TOC_HEADING = "heading";
    
    private static final String TABLE_TOC_ITEM = "toc_item";
    private static final String TOC_ITEM_HREF = "href";
    private static final String TOC_ITEM_VALUE = "value";
    private static final String TOC_ITEM_LEVEL = "level";
    private static final String TOC_ITEM_INDEX = "_index";
    private static final String TOC_ITEM_ITEMREF_INDEX = "itemref_index";
    private static final String TOC_ITEM_ENCODED_HREF = "encoded_href";
    
    private static final String TABLE_PAGE_LIST = "page_list";
    private static final String PAGE_LIST_DB_ID = "page_list_db_id";
    private static final String PAGE_LIST_HEADING = "heading";
    
    private static final String TABLE_PAGE_LIST_ITEM = "page_list_item";
    private static final String PAGE_LIST_ITEM_HREF = "href";
    private static final String PAGE_LIST_ITEM_VALUE = "value";
    private static final String PAGE_LIST_ITEM_INDEX = "_index";
    private static final String PAGE_LIST_ITEM_ENCODED_HREF = "encoded_href";
    
    private static final String TABLE_LANDMARKS = "landmarks";
    private static final String LANDMARKS_DB_ID = "landmarks_db_id";
    private static final String LANDMARKS_HEADING = "heading";
    
    private static final String TABLE_LANDMARKS_ITEM = "landmarks_item";
    private static final String LANDMARKS_ITEM_EPUB_TYPE = "epub_type";
    private static final String LANDMARKS_ITEM_HREF = "href";
    private static final String LANDMARKS_ITEM_VALUE = "value";
    private static final String LANDMARKS_ITEM_INDEX = "_index";
    private static final String LANDMARKS_ITEM_ENCODED_HREF = "encoded_href";
    
    /**
     * Passes the database file name and schema version 6 to SQLiteOpenHelper. Raising that number
     * needs a matching upgrade step in UpgradeTask and the same value in insertEpub.
     */
    public EpubDBImpl(Context context, Listener listener)
    {
        super(context, "namo_epub_library.db", null, 6);
        this.context = context;
        this.listener = listener;
    }
    
    /**
     * Called only when the database file does not exist yet, so a new install gets every current
     * table at once.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createAllTables(db);
    }
    
    /**
     * Opening the writable database triggers onCreate or onUpgrade before this returns, so
     * hasUpdate is already set when read. It must be called before any other database or
     * preference method, since those use the static db and sp it assigns.
     */
    public boolean checkUpgrade()
    {
        db = getWritableDatabase();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        return hasUpdate;
    }
    
    /**
     * hasUpdate is set before the listener is told, so a later checkUpgrade call reports the
     * upgrade. The upgrade works on the database handle supplied here, not the static one, which
     * is not yet assigned.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        hasUpdate = true;
        if (listener != null)
            listener.onUpgradeStart(this);
        new UpgradeTask(db, oldVersion, newVersion).run(false);
    }
    
    /**
     * Drops the context and listener references, then closes the shared static database and the
     * helper. Any later call on this instance or another one will find db null.
     */
    public void destroy()
    {
        context = null;
        listener = null;
        if (db != null) db.close();
        db = null;
        close();
    }
    
    /**
     * Drops and recreates every current table, removing all stored publications, caches and states
     * in one pass. Thumbnail image files on disk are not touched.
     */
    @Override
    public synchronized void clearEpubDB()
    {
        dropAllTables(db);
        createAllTables(db);
    }
    
    /**
     * A row with the key means present. On a query exception the method falls through to the final
     * return.
     */
    @Override
    public synchronized boolean hasEpubKey(String epubKey)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_EPUB, null, EPUB_KEY + " = ?", new String[] { epubKey }, null, null, null);
            boolean hasEpubKey = c.getCount() > 0;
            return hasEpubKey;
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        // Reached only after an exception, and reports the key as present.
        return true;
    }
    
    /**
     * Returns the row id of the publication with this key, or -1 when there is none or the query
     * throws.
     */
    private long getEpubDbId(SQLiteDatabase db, String epubKey)
    {
        long epubDbId = -1;
        Cursor c = null;
        try
        {
            c = db.query(TABLE_EPUB, new String[] { DB_ID }, EPUB_KEY + " = ?", new String[] { epubKey }, null, null, null, "1");
            if (c.moveToFirst()) epubDbId = getLong(c, DB_ID);
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return epubDbId;
    }
    
    private List<Epub> getEpubList(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy, String limit)
    {
        List<Epub> epubList = new ArrayList<Epub>();
        Cursor c = null;
        try
        {
            c = db.query(TABLE_EPUB, null, selection, selectionArgs, null, null, orderBy, limit);
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                Epub epub = new Epub(getString(c, EPUB_KEY));
                epub.setDbVersion(getInt(c, EPUB_DB_VERSION));
                epub.setDbId(getLong(c, DB_ID));
                epub.setFilePath(getString(c, EPUB_FILE_PATH));
                epub.setEncodedFilePath(getString(c, EPUB_ENCODED_FILE_PATH));
                epub.setUnzipPath(getString(c, EPUB_UNZIP_PATH));
                // The child loaders fill the lists already owned by the Epub object, so they rely
                // on the db id being set just above.
                getRootfile(db, epub.getDbId(), epub.getOcfAbstractContainer().getContainer().getRootfiles());
                getPackageDocuments(db, epub.getDbId(), epub.getPackageDocuments());
                getFontObfuscation(db, epub);
                epubList.add(epub);
                c.moveToNext();
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return epubList;
    }
    
    /**
     * Returns the fully loaded publication for the key, or null when no row matches or loading
     * throws.
     */
    @Override
    public synchronized Epub getEpub(String epubKey)
    {
        try
        {
            List<Epub> epubList = getEpubList(db, EPUB_KEY + " = ?", new String[] { epubKey }, null, "1");
            return epubList.size() > 0 ? epubList.get(0) : null;
        } catch (Exception e)
        {
            message(e);
        }
        return null;
    }
    
    /**
     * Writes a publication and its whole tree inside one transaction. The generated ids are pushed
     * back into the model objects as it goes, so after success the Epub, package documents and
     * itemrefs carry their row ids. Returns true when the epub row got a non-negative id.
     */
    synchronized boolean insertEpub(Epub epub)
    {
        long epubDbId = -1;
        try
        {
            // Opening the transaction first lets one endTransaction in finally either commit
            // everything or roll everything back.
            db.beginTransaction();
            ContentValues v = new ContentValues();
            v.put(EPUB_KEY, epub.getKey());
            // New rows are stamped with the current schema version, the same 6 passed to the
            // helper constructor.
            v.put(EPUB_DB_VERSION, 6);
            v.put(EPUB_FILE_PATH, epub.getFilePath());
            v.put(EPUB_ENCODED_FILE_PATH, epub.getEncodedFilePath());
            v.put(EPUB_UNZIP_PATH, epub.getUnzipPath());
            // The key column is unique, so a duplicate key makes insert return -1, which ends as a
            // false result.
            epubDbId = db.insert(TABLE_EPUB, null, v);
            epub.setDbId(epubDbId);
            epub.setDbVersion(6);
            List<Rootfile> rootfiles = epub.getOcfAbstractContainer().getContainer().getRootfiles();
            for (Rootfile rootfile : rootfiles)
                insertRootfile(db, epubDbId, rootfile);
            // Rootfiles are inserted before package documents; both only need epubDbId, so their
            // relative order is not required by the schema.
            insertPackageDocuments(db, epubDbId, epub.getPackageDocuments());
            Encryption encryption = epub.getOcfAbstractContainer().getEncryption();
            if (encryption != null)
            {
                List<FontObfuscation> fontObfuscations = encryption.getFontObfuscations();
                for (FontObfuscation fontObfuscation : fontObfuscations)
                    insertFontObfuscation(db, epubDbId, fontObfuscation);
            }
            // Without this call endTransaction rolls back, so every insert above would be
            // discarded.
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            message(e);
            // the transaction is rolled back, so nothing was stored
            epubDbId = -1;
        } finally
        {
            db.endTransaction();
        }
        return epubDbId >= 0;
    }
    
    /**
     * Writes the Epub object's current db version into its row, matched by row id; an Epub that
     * was never inserted or loaded has no useful id here.
     */
    synchronized void updateEpubDBVersion(Epub epub)
    {
        try
        {
            ContentValues v = new ContentValues();
            v.put(EPUB_DB_VERSION, epub.getDbVersion());
            db.update(TABLE_EPUB, v, DB_ID + " = ?", new String[] { String.valueOf(epub.getDbId()) });
        } catch (Exception e)
        {
            message(e);
        }
    }
    
    /**
     * Removes every row tied to the publication in one transaction, then its thumbnail directory.
     * A key that is not stored counts as already deleted and returns true.
     */
    @Override
    public synchronized boolean deleteEpub(String epubKey)
    {
        long epubDbId = getEpubDbId(db, epubKey);
        if (epubDbId < 0) return true;
        boolean result = false;
        try
        {
            // All child tables carry epub_db_id, so one selection and argument array serve every
            // delete except the root row, which is matched by its own id.
            db.beginTransaction();
            String selection = EPUB_DB_ID + " = ?";
            String[] selectionArgs = new String[] { String.valueOf(epubDbId) };
            db.delete(TABLE_EPUB, DB_ID + " = ?", selectionArgs);
            db.delete(TABLE_ROOTFILE, selection, selectionArgs);
            db.delete(TABLE_PACKAGE_DOCUMENT, selection, selectionArgs);
            db.delete(TABLE_METADATA, selection, selectionArgs);
            db.delete(TABLE_DCMES_ELEMENT, selection, selectionArgs);
            db.delete(TABLE_META, selection, selectionArgs);
            db.delete(TABLE_MANIFEST, selection, selectionArgs);
            db.delete(TABLE_MANIFEST_ITEM, selection, selectionArgs);
            db.delete(TABLE_SPINE, selection, selectionArgs);
            db.delete(TABLE_ITEMREF, selection, selectionArgs);
            db.delete(TABLE_MEDIA_TYPE, selection, selectionArgs);
            db.delete(TABLE_NAVIGATION_DOCUMENT, selection, selectionArgs);
            db.delete(TABLE_NAV, selection, selectionArgs);
            db.delete(TABLE_NAV_ITEM, selection, selectionArgs);
            db.delete(TABLE_PAGES, selection, selectionArgs);
            db.delete(TABLE_THUMBNAIL, selection, selectionArgs);
            db.delete(TABLE_TEXT_INPUT, selection, selectionArgs);
            db.delete(TABLE_FONT_OBFUSCATION, selection, selectionArgs);
            db.delete(TABLE_STATE, selection, selectionArgs);
            // Marking success here means the row deletions commit in endTransaction even if the
            // file cleanup below throws; in that case the method still returns false.
            db.setTransactionSuccessful();
            
            // Thumbnails live in a folder named after the publication's row id under the app's
            // external Pictures directory, for example Pictures/12 for row id 12.
            File epubThumbnailDirectory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile() + "/" + epubDbId);
            if (epubThumbnailDirectory.exists() && epubThumbnailDirectory.isDirectory())
            {
                if (epubThumbnailDirectory.listFiles() != null)
                    for (File file : epubThumbnailDirectory.listFiles())
                        file.delete();
                epubThumbnailDirectory.delete();
            }
            result = true;
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            db.endTransaction();
        }
        return result;
    }
    
    /**
     * Deletes the publication's thumbnail files and folder, then its thumbnail row. Returns true
     * only if a row was removed; any exception yields false.
     */
    @Override
    public synchronized boolean deleteThumbnails(String epubKey)
    {
        try
        {
            // For an unknown key this gives -1, so the folder tried is Pictures/-1 and no
            // thumbnail row matches.
            long epubDbId = getEpubDbId(db, epubKey);
            File epubThumbnailDirectory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile() + "/" + epubDbId);
            if (epubThumbnailDirectory.exists() && epubThumbnailDirectory.isDirectory())
            {
                if (epubThumbnailDirectory.listFiles() != null)
                    for (File file : epubThumbnailDirectory.listFiles())
                        file.delete();
                epubThumbnailDirectory.delete();
            }
            return deleteThumbnail(epubDbId);
        } catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Deletes the whole external Pictures directory of the app, then every thumbnail row. Returns
     * false when the directory is missing or its deletion fails, and otherwise true only if at
     * least one row was removed.
     */
    @Override
    public synchronized boolean deleteAllThumbnails()
    {
        File epubThumbnailDirectory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile().toString());
        if (epubThumbnailDirectory.exists() && epubThumbnailDirectory.isDirectory())
        {
            if (NamoUtil.deleteDirectory(epubThumbnailDirectory))
                return deleteAllThumbnail();
        }
        return false;
    }
    
    /**
     * Appends the stored rootfiles to the given list in _index order.
     */
    private void getRootfile(SQLiteDatabase db, long epubDbId, List<Rootfile> rootfiles)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_ROOTFILE, null, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epubDbId) }, null, null, ROOTFILE_INDEX);
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                Rootfile rootfile = new Rootfile(getString(c, ROOTFILE_FULL_PATH));
                rootfile.setIndex(getInt(c, ROOTFILE_INDEX));
                rootfiles.add(rootfile);
                c.moveToNext();
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Writes one rootfile row; called inside the insertEpub transaction, so failures surface
     * there.
     */
    private void insertRootfile(SQLiteDatabase db, long epubDbId, Rootfile rootfile)
    {
        ContentValues v = new ContentValues();
        v.put(EPUB_DB_ID, epubDbId);
        v.put(ROOTFILE_FULL_PATH, rootfile.getFullPath());
        v.put(ROOTFILE_INDEX, rootfile.getIndex());
        db.insert(TABLE_ROOTFILE, null, v);
    }
    
    /**
     * Rebuilds each package document and then its sub-parts with nested queries keyed by the
     * package document's row id.
     */
    private void getPackageDocuments(SQLiteDatabase db, long epubDbId, List<PackageDocument> packageDocuments)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_PACKAGE_DOCUMENT, null, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epubDbId) }, null, null, PACKAGE_DOCUMENT_INDEX);
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                PackageDocument packageDocument = new PackageDocument(getString(c, PACKAGE_DOCUMENT_FULL_PATH));
                packageDocument.setDbId(getLong(c, DB_ID));
                packageDocument.setEpubDbId(getLong(c, EPUB_DB_ID));
                packageDocument.setVersion(getString(c, PACKAGE_DOCUMENT_VERSION));
                packageDocument.setUniqueIdentifier(getString(c, PACKAGE_DOCUMENT_UNIQUE_IDENTIFIER));
                packageDocument.setPrefix(getString(c, PACKAGE_DOCUMENT_PREFIX));
                packageDocument.setXmlLang(getString(c, PACKAGE_DOCUMENT_XML_LANG));
                packageDocument.setDir(getString(c, PACKAGE_DOCUMENT_DIR));
                packageDocument.setId(getString(c, PACKAGE_DOCUMENT_ID));
                packageDocument.setIndex(getInt(c, PACKAGE_DOCUMENT_INDEX));
                // The row id must be set first, since every sub-loader below selects by it.
                getMetadata(db, packageDocument.getDbId(), packageDocument.getMetadata());
                getManifest(db, packageDocument.getDbId(), packageDocument.getManifest());
                // The spine is read after the manifest because each itemref is linked to its
                // manifest item by idref, using the items map filled just before.
                getSpine(db, packageDocument.getDbId(), packageDocument.getSpine(), packageDocument.getManifest().getItems());
                getBindings(db, packageDocument);
                getNavigationDocument(db, packageDocument.getDbId(), packageDocument.getNavigationDocument());
                packageDocuments.add(packageDocument);
                c.moveToNext();
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * For each package document, inserts its row, records the new id in the model object, and then
     * writes the parts keyed by that id. Bindings and the navigation document are optional and
     * skipped when null.
     */
    private void insertPackageDocuments(SQLiteDatabase db, long epubDbId, List<PackageDocument> packageDocuments)
    {
        for (PackageDocument packageDocument : packageDocuments)
        {
            packageDocument.setEpubDbId(epubDbId);
            ContentValues v = new ContentValues();
            v.put(EPUB_DB_ID, epubDbId);
            v.put(PACKAGE_DOCUMENT_FULL_PATH, packageDocument.getFullPath());
            v.put(PACKAGE_DOCUMENT_VERSION, packageDocument.getVersion().getValue());
            v.put(PACKAGE_DOCUMENT_UNIQUE_IDENTIFIER, packageDocument.getUniqueIdentifier());
            v.put(PACKAGE_DOCUMENT_PREFIX, packageDocument.getPrefix());
            v.put(PACKAGE_DOCUMENT_XML_LANG, packageDocument.getXmlLang());
            v.put(PACKAGE_DOCUMENT_DIR, packageDocument.getDir().getValue());
            v.put(PACKAGE_DOCUMENT_ID, packageDocument.getId());
            v.put(PACKAGE_DOCUMENT_INDEX, packageDocument.getIndex());
            // The generated id ties metadata, manifest, spine, bindings and navigation rows to
            // this package document.
            long packageDocumentDbId = db.insert(TABLE_PACKAGE_DOCUMENT, null, v);
            packageDocument.setDbId(packageDocumentDbId);
            insertMetadata(db, epubDbId, packageDocumentDbId, packageDocument.getMetadata());
            insertManifest(db, epubDbId, packageDocumentDbId, packageDocument.getManifest());
            insertSpine(db, epubDbId, packageDocumentDbId, packageDocument.getSpine());
            if (packageDocument.getBindings() != null)
                insertBindings(db, epubDbId, packageDocumentDbId, packageDocument.getBindings());
            if (packageDocument.getNavigationDocument() != null)
                insertNavigationDocument(db, epubDbId, packageDocumentDbId, packageDocument.getNavigationDocument());
        }
    }
    
    /**
     * Loads at most one metadata row per package document and uses its row id to read the Dublin
     * Core elements and metas. With no metadata row the Metadata object is left as given.
     */
    private void getMetadata(SQLiteDatabase db, long packageDocumentDbId, Metadata metadata)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_METADATA, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) }, null, null, null, "1");
            if (c.moveToFirst())
            {
                long metadataDbId = getLong(c, DB_ID);
                getDcmesElements(db, metadataDbId, metadata.getDcmesElements());
                getMetas(db, metadataDbId, metadata.getMetas());
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Inserts the metadata link row first so its generated id can be stored on each element and
     * meta row.
     */
    private void insertMetadata(SQLiteDatabase db, long epubDbId, long packageDocumentDbId, Metadata metadata)
    {
        ContentValues v = new ContentValues();
        v.put(EPUB_DB_ID, epubDbId);
        v.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
        long metadataDbId = db.insert(TABLE_METADATA, null, v);
        insertDcmesElements(db, epubDbId, metadataDbId, metadata.getDcmesElements());
        insertMetas(db, epubDbId, metadataDbId, metadata.getMetas());
    }
    
    /**
     * Adds stored elements to the MultiMap under their name, in _index order.
     */
    private void getDcmesElements(SQLiteDatabase db, long metadataDbId, MultiMap<Name, DcmesElement> dcmesElements)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_DCMES_ELEMENT, null, METADATA_DB_ID + " = ?", new String[] { String.valueOf(metadataDbId) }, null, null, DCMES_ELEMENT_INDEX);
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                DcmesElement dcmesElement = new DcmesElement(getString(c, DCMES_ELEMENT_NAME));
                dcmesElement.setId(getString(c, DCMES_ELEMENT_ID));
                dcmesElement.setXmlLang(getString(c, DCMES_ELEMENT_XML_LANG));
                dcmesElement.setDir(getString(c, DCMES_ELEMENT_DIR));
                dcmesElement.setValue(getString(c, DCMES_ELEMENT_VALUE));
                dcmesElement.setIndex(getInt(c, DCMES_ELEMENT_INDEX));
                dcmesElements.add(dcmesElement.getName(), dcmesElement);
                c.moveToNext();
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Walks every name key and every element under it; the stored _index, not this iteration
     * order, restores order on reading.
     */
    private void insertDcmesElements(SQLiteDatabase db, long epubDbId, long metadataDbId, MultiMap<Name, DcmesElement> dcmesElements)
    {
        Set<Name> keySet = dcmesElements.keySet();
        for (Name name : keySet)
            for (DcmesElement dcmesElement : dcmesElements.get(name))
            {
                ContentValues v = new ContentValues();
                v.put(EPUB_DB_ID, epubDbId);
                v.put(METADATA_DB_ID, metadataDbId);
                v.put(DCMES_ELEMENT_NAME, dcmesElement.getName().getValue());
                v.put(DCMES_ELEMENT_ID, dcmesElement.getId());
                v.put(DCMES_ELEMENT_XML_LANG, dcmesElement.getXmlLang());
                v.put(DCMES_ELEMENT_DIR, dcmesElement.getDir().getValue());
                v.put(DCMES_ELEMENT_VALUE, dcmesElement.getValue());
                v.put(DCMES_ELEMENT_INDEX, dcmesElement.getIndex());
                db.insert(TABLE_DCMES_ELEMENT, null, v);
            }
    }
    
    /**
     * Adds stored metas to the MultiMap under their property; no orderBy is given.
     */
    private void getMetas(SQLiteDatabase db, long metadataDbId, MultiMap<String, Meta> metas)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_META, null, METADATA_DB_ID + " = ?", new String[] { String.valueOf(metadataDbId) }, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                Meta meta = new Meta(getString(c, META_PROPERTY));
                meta.setRefines(getString(c, META_REFINES));
                meta.setId(getString(c, META_ID));
                meta.setScheme(getString(c, META_SCHEME));
                meta.setValue(getString(c, META_VALUE));
                metas.add(meta.getProperty(), meta);
                c.moveToNext();
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Writes each meta under every property key, with both epub and metadata ids so deleteEpub and
     * getMetas can find them.
     */
    private void insertMetas(SQLiteDatabase db, long epubDbId, long metadataDbId, MultiMap<String, Meta> metas)
    {
        Set<String> keySet = metas.keySet();
        for (String property : keySet)
            for (Meta meta : metas.get(property))
            {
                ContentValues v = new ContentValues();
                v.put(EPUB_DB_ID, epubDbId);
                v.put(METADATA_DB_ID, metadataDbId);
                v.put(META_PROPERTY, meta.getProperty());
                v.put(META_REFINES, meta.getRefines());
                v.put(META_ID, meta.getId());
                v.put(META_SCHEME, meta.getScheme());
                v.put(META_VALUE, meta.getValue());
                db.insert(TABLE_META, null, v);
            }
    }
    
    /**
     * Reads at most one manifest row for the package document, sets its id, and loads the items
     * through the manifest's row id.
     */
    private void getManifest(SQLiteDatabase db, long packageDocumentDbId, Manifest manifest)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_MANIFEST, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) }, null, null, null, "1");
            if (c.moveToFirst())
            {
                manifest.setId(getString(c, MANIFEST_ID));
                getManifestItems(db, getLong(c, DB_ID), manifest.getItems());
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Inserts the manifest row, then its items under the new manifest id.
     */
    private void insertManifest(SQLiteDatabase db, long epubDbId, long packageDocumentDbId, Manifest manifest)
    {
        ContentValues v = new ContentValues();
        v.put(EPUB_DB_ID, epubDbId);
        v.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
        v.put(MANIFEST_ID, manifest.getId());
        long manifestDbId = db.insert(TABLE_MANIFEST, null, v);
        insertManifestItems(db, epubDbId, manifestDbId, manifest.getItems());
    }
    
    /**
     * Rebuilds items in _index order and puts them in the map keyed by item id, so a repeated id
     * keeps the later row. Each item also makes its own fragments query.
     */
    private void getManifestItems(SQLiteDatabase db, long manifestDbId, Map<String, Manifest.Item> items)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_MANIFEST_ITEM, null, MANIFEST_DB_ID + " = ?", new String[] { String.valueOf(manifestDbId) }, null, null, MANIFEST_ITEM_INDEX);
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                Manifest.Item item = new Manifest.Item(getString(c, MANIFEST_ITEM_ID), getString(c, MANIFEST_ITEM_HREF), getString(c, MANIFEST_ITEM_MEDIA_TYPE));
                item.setFallback(getString(c, MANIFEST_ITEM_FALLBACK));
                item.setProperties(getInt(c, MANIFEST_ITEM_PROPERTIES));
                item.setMediaOverlay(getString(c, MANIFEST_ITEM_MEDIA_OVERLAY));
                item.setEncodedHref(getString(c, MANIFEST_ITEM_ENCODED_HREF));
                item.setCfi(getString(c, MANIFEST_ITEM_CFI));
                item.setIndex(getInt(c, MANIFEST_ITEM_INDEX));
                item.setMediaOverlayFragments(getMediaOverlayFragments(db, getLong(c, DB_ID)));
                items.put(item.getId(), item);
                c.moveToNext();
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Writes every map entry; the item's CFI is stored as its path string, or null when it has
     * none.
     */
    private void insertManifestItems(SQLiteDatabase db, long epubDbId, long manifestDbId, Map<String, Item> items)
    {
        Set<String> keySet = items.keySet();
        for (String id : keySet)
        {
            Item item = items.get(id);
            ContentValues v = new ContentValues();
            v.put(EPUB_DB_ID, epubDbId);
            v.put(MANIFEST_DB_ID, manifestDbId);
            v.put(MANIFEST_ITEM_ID, item.getId());
            v.put(MANIFEST_ITEM_HREF, item.getHref());
            v.put(MANIFEST_ITEM_MEDIA_TYPE, item.getMediaType());
            v.put(MANIFEST_ITEM_FALLBACK, item.getFallback());
            v.put(MANIFEST_ITEM_PROPERTIES, item.getProperties());
            v.put(MANIFEST_ITEM_MEDIA_OVERLAY, item.getMediaOverlay());
            v.put(MANIFEST_ITEM_ENCODED_HREF, item.getEncodedHref());
            v.put(MANIFEST_ITEM_CFI, item.getCfi() != null ? item.getCfi().getPath().toString() : null);
            v.put(MANIFEST_ITEM_INDEX, item.getIndex());
            long manifestItemDbid = db.insert(TABLE_MANIFEST_ITEM, null, v);
            // Fragments are stored only for items with a media overlay, keyed by this item's new
            // row id.
            if (item.getMediaOverlay() != null) insertMediaOverlayFragment(db, manifestItemDbid, item.getMediaOverlayFragments());
        }
    }
    
    /**
     * Returns the stored comma-joined fragments for one manifest item row, or null when no row
     * exists or the query throws.
     */
    private String getMediaOverlayFragments(SQLiteDatabase db, long manifestItemDbId)
    {
        String fragments = null;
        Cursor c = null;
        try
        {
            c = db.query(TABLE_MEDIA_OVERLAY_FRAGMENTS, null, MANIFEST_ITEM_DB_ID + " = ?", new String[] { String.valueOf(manifestItemDbId) }, null, null, null, "1");
            if (c.moveToFirst()) fragments = getString(c, MEDIA_OVERLAY_FRAGMENTS_FRAGMENTS);
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return fragments;
    }
    
    /**
     * Stores the fragments joined with commas, for example {"a","b"} as "a,b".
     */
    private void insertMediaOverlayFragment(SQLiteDatabase db, long manifestItemDbId, String[] value)
    {
        ContentValues v = new ContentValues();
        v.put(MANIFEST_ITEM_DB_ID, manifestItemDbId);
        v.put(MEDIA_OVERLAY_FRAGMENTS_FRAGMENTS, NamoUtil.join(value, ","));
        db.insert(TABLE_MEDIA_OVERLAY_FRAGMENTS, null, v);
    }
    
    /**
     * Reads at most one spine row, copies its attributes and loads its itemrefs, linking each to
     * an entry of the manifest items map.
     */
    private void getSpine(SQLiteDatabase db, long packageDocumentDbId, Spine spine, Map<String, Item> manifestItems)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_SPINE, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) }, null, null, null, "1");
            if (c.moveToFirst())
            {
                spine.setId(getString(c, SPINE_ID));
                spine.setToc(getString(c, SPINE_TOC));
                spine.setPageProgressionDirection(getString(c, SPINE_PAGE_PROGRESSION_DIRECTION));
                getItemrefs(db, getLong(c, DB_ID), spine.getItemrefs(), manifestItems);
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Inserts the spine row and then its itemrefs under the new spine id.
     */
    private void insertSpine(SQLiteDatabase db, long epubDbId, long packageDocumentDbId, Spine spine)
    {
        ContentValues v = new ContentValues();
        v.put(EPUB_DB_ID, epubDbId);
        v.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
        v.put(SPINE_ID, spine.getId());
        v.put(SPINE_TOC, spine.getToc());
        v.put(SPINE_PAGE_PROGRESSION_DIRECTION, spine.getPageProgressionDirection().getValue());
        long spineDbId = db.insert(TABLE_SPINE, null, v);
        insertItemrefs(db, epubDbId, spineDbId, spine.getItemrefs());
    }
    
    /**
     * Looks up an itemref's _index by its row id; the projection holds only that column. Returns
     * -1 when no row matches or the query throws.
     */
    synchronized int getItemrefIndex(long itemrefDbId)
    {
        int index = -1;
        Cursor c = null;
        try
        {
            c = db.query(TABLE_ITEMREF, new String[] { ITEMREF_INDEX }, DB_ID + " = ?", new String[] { String.valueOf(itemrefDbId) }, null, null, null, "1");
            if (c.moveToFirst()) index = getInt(c, ITEMREF_INDEX);
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return index;
    }
    
    /**
     * Finds an itemref row id by publication and spine position, returning -1 when none matches.
     * Only one row is returned even if several package documents share the position.
     */
    synchronized long getItemrefDbId(long epubDbId, int itemrefIndex)
    {
        long dbId = -1;
        Cursor c = null;
        try
        {
            c = db.query(TABLE_ITEMREF, new String[] { DB_ID }, EPUB_DB_ID + " = ? and " + ITEMREF_INDEX + " = ?", 
                    new String[] { String.valueOf(epubDbId), String.valueOf(itemrefIndex) }, null, null, null, "1");
            if (c.moveToFirst()) dbId = getLong(c, DB_ID);
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return dbId;
    }
    
    /**
     * Same lookup as above, matched on the stored CFI path string instead of the position.
     */
    synchronized long getItemrefDbId(long epubDbId, String itemrefCfi)
    {
        long dbId = -1;
        Cursor c = null;
        try
        {
            c = db.query(TABLE_ITEMREF, new String[] { DB_ID }, EPUB_DB_ID + " = ? and " + ITEMREF_CFI + " = ?", 
                    new String[] { String.valueOf(epubDbId), itemrefCfi }, null, null, null, "1");
            if (c.moveToFirst()) dbId = getLong(c, DB_ID);
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return dbId;
    }
    
    /**
     * Rebuilds itemrefs in _index order, restoring both row ids so later updates such as
     * updateItemrefViewport can target the row.
     */
    private void getItemrefs(SQLiteDatabase db, long spineDbId, List<Itemref> itemrefs, Map<String, Item> manifestItems)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_ITEMREF, null, SPINE_DB_ID + " = ?", new String[] { String.valueOf(spineDbId) }, null, null, ITEMREF_INDEX);
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                Itemref itemref = new Itemref(getString(c, ITEMREF_IDREF));
                itemref.setDbId(getLong(c, DB_ID));
                itemref.setEpubDbId(getLong(c, EPUB_DB_ID));
                itemref.setLinear(getBoolean(c, ITEMREF_LINEAR));
                itemref.setId(getString(c, ITEMREF_ID));
                itemref.setRenditionLayout(getString(c, ITEMREF_RENDITION_LAYOUT));
                itemref.setRenditionOrientation(getString(c, ITEMREF_RENDITION_ORIENTATION));
                itemref.setRenditionSpread(getString(c, ITEMREF_RENDITION_SPREAD));
                itemref.setPageSpread(getString(c, ITEMREF_PAGE_SPREAD));
                itemref.setRenditionFlow(getString(c, ITEMREF_RENDITION_FLOW));
                itemref.setRenditionViewport(getInt(c, ITEMREF_RENDITION_VIEWPORT_WIDTH), getInt(c, ITEMREF_RENDITION_VIEWPORT_HEIGHT));
                itemref.setIndex(getInt(c, ITEMREF_INDEX));
                itemref.setCfi(getString(c, ITEMREF_CFI));
                // The manifest item is taken from the map filled by getManifestItems; an idref
                // with no entry gets whatever the map returns for an absent key.
                itemref.setItem(manifestItems.get(itemref.getIdref()));
                itemrefs.add(itemref);
                c.moveToNext();
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Writes itemrefs in list order and stores each generated row id back on the itemref.
     */
    private void insertItemrefs(SQLiteDatabase db, long epubDbId, long spineDbId, List<Itemref> itemrefs)
    {
        for (Itemref itemref : itemrefs)
        {
            ContentValues v = new ContentValues();
            v.put(EPUB_DB_ID, epubDbId);
            v.put(SPINE_DB_ID, spineDbId);
            v.put(ITEMREF_IDREF, itemref.getIdref());
            v.put(ITEMREF_LINEAR, itemref.isLinear());
            v.put(ITEMREF_ID, itemref.getId());
            v.put(ITEMREF_RENDITION_LAYOUT, itemref.getRenditionLayout().getValue());
            v.put(ITEMREF_RENDITION_ORIENTATION, itemref.getRenditionOrientation().getValue());
            v.put(ITEMREF_RENDITION_SPREAD, itemref.getRenditionSpread().getValue());
            v.put(ITEMREF_PAGE_SPREAD, itemref.getPageSpread().getValue());
            v.put(ITEMREF_RENDITION_FLOW, itemref.getRenditionFlow().getValue());
            v.put(ITEMREF_RENDITION_VIEWPORT_WIDTH, itemref.getRenditionViewportWidth());
            v.put(ITEMREF_RENDITION_VIEWPORT_HEIGHT, itemref.getRenditionViewportHeight());
            v.put(ITEMREF_INDEX, itemref.getIndex());
            v.put(ITEMREF_CFI, itemref.getCfi() != null ? itemref.getCfi().getPath().toString() : null);
            itemref.setDbId(db.insert(TABLE_ITEMREF, null, v));
        }
    }
    
    /**
     * Updates only the viewport width and height of the itemref row matched by its db id, which
     * must already be set by insert or load.
     */
    synchronized void updateItemrefViewport(Itemref itemref)
    {
        try
        {
            ContentValues v = new ContentValues();
            v.put(ITEMREF_RENDITION_VIEWPORT_WIDTH, itemref.getRenditionViewportWidth());
            v.put(ITEMREF_RENDITION_VIEWPORT_HEIGHT, itemref.getRenditionViewportHeight());
            db.update(TABLE_ITEMREF, v, DB_ID + " = ?", new String[] { String.valueOf(itemref.getDbId()) });
        } catch (Exception e)
        {
            message(e);
        }
    }
    
    /**
     * Bindings are created only when at least one media_type row exists, mirroring
     * insertPackageDocuments, which skips null bindings.
     */
    private void getBindings(SQLiteDatabase db, PackageDocument packageDocument)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_MEDIA_TYPE, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocument.getDbId()) }, null, null, null);
            if (c.moveToFirst())
            {
                Bindings bindings = new Bindings();
                Map<String, MediaType> mediaTypes = bindings.getMediaTypes();
                while (!c.isAfterLast())
                {
                    MediaType mediaType = new MediaType(getString(c, MEDIA_TYPE_MEDIA_TYPE), getString(c, MEDIA_TYPE_HANDLER));
                    mediaTypes.put(mediaType.getMediaType(), mediaType);
                    c.moveToNext();
                }
                // Set after all rows are read, so a package document without rows keeps its
                // existing bindings value.
                packageDocument.setBindings(bindings);
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * One media_type row per map entry, each linked to both the publication and the package
     * document.
     */
    private void insertBindings(SQLiteDatabase db, long epubDbId, long packageDocumentDbId, Bindings bindings)
    {
        Map<String, MediaType> mediaTypes = bindings.getMediaTypes();
        Set<String> keySet = mediaTypes.keySet();
        for (String key : keySet)
        {
            MediaType mediaType = mediaTypes.get(key);
            ContentValues v = new ContentValues();
            v.put(EPUB_DB_ID, epubDbId);
            v.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
            v.put(MEDIA_TYPE_MEDIA_TYPE, mediaType.getMediaType());
            v.put(MEDIA_TYPE_HANDLER, mediaType.getHandler());
            db.insert(TABLE_MEDIA_TYPE, null, v);
        }
    }
    
    /**
     * Reads at most one navigation document row, copies its file type and path, then attaches each
     * stored nav list under its epub type.
     */
    private void getNavigationDocument(SQLiteDatabase db, long packageDocumentDbId, NavigationDocument navigationDocument)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_NAVIGATION_DOCUMENT, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) }, null, null, null, "1");
            if (c.moveToFirst())
            {
                navigationDocument.setFileType(getString(c, NAVIGATION_DOCUMENT_FILE_TYPE));
                navigationDocument.setFullPath(getString(c, NAVIGATION_DOCUMENT_FULL_PATH));
                long navigationDocumentDbId = getLong(c, DB_ID);
                // setNav is keyed by epub type, so two stored lists with the same type leave only
                // the later one.
                for (Nav nav : getNav(db, navigationDocumentDbId))
                    navigationDocument.setNav(nav.getEpubType(), nav);
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Inserts the navigation document row and then each nav list from its map under the new row
     * id.
     */
    private void insertNavigationDocument(SQLiteDatabase db, long epubDbId, long packageDocumentDbId, NavigationDocument navigationDocument)
    {
        ContentValues v = new ContentValues();
        v.put(EPUB_DB_ID, epubDbId);
        v.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
        v.put(NAVIGATION_DOCUMENT_FILE_TYPE, navigationDocument.getFileType().getValue());
        v.put(NAVIGATION_DOCUMENT_FULL_PATH, navigationDocument.getFullPath());
        long navigationDocumentDbId = db.insert(TABLE_NAVIGATION_DOCUMENT, null, v);
        for (String key : navigationDocument.getNavMap().keySet())
        {
            Nav nav = navigationDocument.getNavMap().get(key);
            insertNav(db, epubDbId, navigationDocumentDbId, nav);
        }
    }
    
    /**
     * Returns every nav list of a navigation document with its items loaded; the list is empty
     * when none exist or the query throws.
     */
    private List<Nav> getNav(SQLiteDatabase db, long navigationDocumentDbId)
    {
        List<Nav> navList = new ArrayList<Nav>();
        Cursor c = null;
        try
        {
            c = db.query(TABLE_NAV, null, NAVIGATION_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(navigationDocumentDbId) }, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                Nav nav = new Nav();
                nav.setEpubType(getString(c, NAV_EPUB_TYPE));
                nav.setHeading(getString(c, NAV_HEADING));
                getNavItems(db, getLong(c, DB_ID), nav.getItems());
                navList.add(nav);
                c.moveToNext();
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return navList;
    }
    
    /**
     * Inserts one nav row and then its items. Also used by mergeNavigations to move old toc, page
     * list and landmarks rows.
     */
    private void insertNav(SQLiteDatabase db, long epubDbId, long navigationDocumentDbId, Nav nav)
    {
        ContentValues v = new ContentValues();
        v.put(EPUB_DB_ID, epubDbId);
        v.put(NAVIGATION_DOCUMENT_DB_ID, navigationDocumentDbId);
        v.put(NAV_HEADING, nav.getHeading());
        v.put(NAV_EPUB_TYPE, nav.getEpubType());
        long navDbId = db.insert(TABLE_NAV, null, v);
        insertNavItems(db, epubDbId, navDbId, nav.getItems());
    }
    
    /**
     * Reads the items of one nav row in _index order into the given list.
     */
    private void getNavItems(SQLiteDatabase db, long tocDbId, List<Nav.Item> items)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_NAV_ITEM, null, NAV_DB_ID + " = ?", new String[] { String.valueOf(tocDbId) }, null, null, NAV_ITEM_INDEX);
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                Nav.Item item = new Nav.Item();
                item.setEpubType(getString(c, NAV_ITEM_EPUB_TYPE));
                item.setHref(getString(c, NAV_ITEM_HREF));
                item.setValue(getString(c, NAV_ITEM_VALUE));
                item.setLevel(getInt(c, NAV_ITEM_LEVEL));
                item.setIndex(getInt(c, NAV_ITEM_INDEX));
                item.setItemrefIndex(getInt(c, NAV_ITEM_ITEMREF_INDEX));
                item.setEncodedHref(getString(c, NAV_ITEM_ENCODED_HREF));
                items.add(item);
                c.moveToNext();
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Writes each item of a nav list under the nav's row id.
     */
    private void insertNavItems(SQLiteDatabase db, long epubDbId, long navDbId, List<Nav.Item> items)
    {
        for (Nav.Item item : items)
        {
            ContentValues v = new ContentValues();
            v.put(EPUB_DB_ID, epubDbId);
            v.put(NAV_DB_ID, navDbId);
            v.put(NAV_ITEM_EPUB_TYPE, item.getEpubType());
            v.put(NAV_ITEM_HREF, item.getHref());
            v.put(NAV_ITEM_VALUE, item.getValue());
            v.put(NAV_ITEM_LEVEL, item.getLevel());
            v.put(NAV_ITEM_INDEX, item.getIndex());
            v.put(NAV_ITEM_ITEMREF_INDEX, item.getItemrefIndex());
            v.put(NAV_ITEM_ENCODED_HREF, item.getEncodedHref());
            db.insert(TABLE_NAV_ITEM, null, v);
        }
    }
    
    private void getFontObfuscation(SQLiteDatabase db, Epub epub)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_FONT_OBFUSCATION, null, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epub.getDbId()) }, null, null, null);
            c.moveToFirst();
            if (c.getCount() > 0)
            {
                Encryption encryption = new Encryption();
                List<FontObfuscation> list = encryption.getFontObfuscations();
                while (!c.isAfterLast())
                {
                    FontObfuscation fontObfuscation = new FontObfuscation(getString(c, FONT_OBFUSCATION_CIPHER_REFERENCE));
                    list.add(fontObfuscation);
                    c.moveToNext();
                }
                epub.getOcfAbstractContainer().setEncryption(encryption);
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Writes one cipher reference row for the publication.
     */
    private void insertFontObfuscation(SQLiteDatabase db, long epubDbId, FontObfuscation fontObfuscation)
    {
        ContentValues v = new ContentValues();
        v.put(EPUB_DB_ID, epubDbId);
        v.put(FONT_OBFUSCATION_CIPHER_REFERENCE, fontObfuscation.getCipherReference());
        db.insert(TABLE_FONT_OBFUSCATION, null, v);
    }
    
    /**
     * True when a pages row with this key's string form exists; false when none exists or the
     * query throws.
     */
    synchronized boolean isPagesCreated(PageLoader.Key pagesKey)
    {
        boolean result = false;
        Cursor c = null;
        try
        {
            c = db.query(TABLE_PAGES, new String[] { PAGES_KEY }, PAGES_KEY + " = ?", new String[] { pagesKey.toString() }, null, null, null, "1");
            result = c.moveToFirst();
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return result;
    }
    
    /**
     * Creates the pages row with empty counts. It must precede updateItemrefPageCounts and
     * updateTocItemPages, because an update on a missing key changes no rows. The primary key
     * makes a repeated insert fail, which is logged.
     */
    synchronized void insertPages(PageLoader.Key pagesKey)
    {
        try 
        {
            ContentValues v = new ContentValues();
            v.put(PAGES_KEY, pagesKey.toString());
            v.put(EPUB_DB_ID, pagesKey.getEpubDbId());
            db.insert(TABLE_PAGES, null, v);
        } catch (Exception e)
        {
            message(e);
        }
    }
    
    /**
     * Returns the comma-separated counts split back into integers, or null when no row exists or
     * the query throws.
     */
    synchronized int[] getItemrefPageCounts(PageLoader.Key pagesKey)
    {
        int[] result = null;
        Cursor c = null;
        try
        {
            c = db.query(TABLE_PAGES, new String[] { PAGES_ITEMREF_PAGE_COUNTS }, PAGES_KEY + " = ?",  new String[] { pagesKey.toString() }, null, null, null, "1");
            if (c.moveToFirst()) result = NamoUtil.splitInt(getString(c, PAGES_ITEMREF_PAGE_COUNTS), ",");
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return result;
    }
    
    /**
     * Parses the stored nav item pages as JSON. Returns null when there is no row, the column is
     * empty, or parsing fails.
     */
    synchronized JSONObject getNavItemPages(PageLoader.Key pagesKey)
    {
        JSONObject result = null;
        Cursor c = null;
        try
        {
            c = db.query(TABLE_PAGES, new String[] { PAGES_NAV_ITEM_PAGES }, PAGES_KEY + " = ?",  new String[] { pagesKey.toString() }, null, null, null, "1");
            if (c.moveToFirst() && getString(c, PAGES_NAV_ITEM_PAGES) != null)
                result = new JSONObject(getString(c, PAGES_NAV_ITEM_PAGES));
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return result;
    }
    
    /**
     * Stores the counts joined with commas, for example {3,5,2} as "3,5,2".
     */
    synchronized void updateItemrefPageCounts(PageLoader.Key pagesKey, int[] pageCounts)
    {
        try
        {
            ContentValues v = new ContentValues();
            v.put(PAGES_ITEMREF_PAGE_COUNTS, NamoUtil.join(pageCounts, ","));
            db.update(TABLE_PAGES, v, PAGES_KEY + " = ?", new String[] { pagesKey.toString() });
        } catch (Exception e)
        {
            message(e);
        }
    }
    
    /**
     * Stores the JSON object's text form in the nav item pages column of an existing pages row.
     */
    synchronized void updateTocItemPages(PageLoader.Key pagesKey, JSONObject pages)
    {
        try
        {
            ContentValues v = new ContentValues();
            v.put(PAGES_NAV_ITEM_PAGES, pages.toString());
            db.update(TABLE_PAGES, v, PAGES_KEY + " = ?", new String[] { pagesKey.toString() });
        } catch (Exception e)
        {
            message(e);
        }
    }
    
    /**
     * True when any thumbnail row exists for the publication.
     */
    synchronized boolean isThumbnailsCreated(long epubDbId)
    {
        boolean result = false;
        Cursor c = null;
        try
        {
            c = db.query(TABLE_THUMBNAIL, new String[] { EPUB_DB_ID }, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epubDbId) }, null, null, null, "1");
            result = c.moveToFirst();
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return result;
    }
    
    /**
     * Returns the stored flags split into integers, or null when no row exists or the query
     * throws.
     */
    synchronized int[] getThumbnails(long epubDbId)
    {
        int[] result = null;
        Cursor c = null;
        try
        {
            c = db.query(TABLE_THUMBNAIL, new String[] { THUMBNAIL_FLAGS }, EPUB_DB_ID + " = ?",  new String[] { String.valueOf(epubDbId) }, null, null, null, "1");
            if (c.moveToFirst()) result = NamoUtil.splitInt(getString(c, THUMBNAIL_FLAGS), ",");
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return result;
    }
    
    /**
     * Adds a thumbnail row; nothing prevents a second row for the same publication, so callers
     * check isThumbnailsCreated first.
     */
    synchronized void insertThumbnail(long epubDbId, int[] flags)
    {
        try
        {
            ContentValues v = new ContentValues();
            v.put(EPUB_DB_ID, epubDbId);
            v.put(THUMBNAIL_FLAGS, NamoUtil.join(flags, ","));
            db.insert(TABLE_THUMBNAIL, null, v);
        } catch (Exception e)
        {
            message(e);
        }
    }
    
    /**
     * Rewrites the flags of every thumbnail row of the publication; with no row it changes
     * nothing, so insertThumbnail must come first.
     */
    synchronized void updateThumbnail(long epubDbId, int[] flags)
    {
        try
        {
            ContentValues v = new ContentValues();
            v.put(THUMBNAIL_FLAGS, NamoUtil.join(flags, ","));
            db.update(TABLE_THUMBNAIL, v, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epubDbId) });
        } catch (Exception e)
        {
            message(e);
        }
    }
    
    /**
     * Counts all thumbnail rows across publications.
     */
    synchronized int countThumbnail()
    {
        Cursor c = null;
        try
        {
            // A query failure returns -1.
            c = db.query(TABLE_THUMBNAIL, new String[] { "count(*)" }, null, null, null, null, null);
            c.moveToFirst();
            return c.getInt(0);
        } catch(Exception e)
        {
            e.printStackTrace();
            return -1;
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * True only if at least one thumbnail row of the publication was removed.
     */
    synchronized boolean deleteThumbnail(long epubDbId)
    {
        try
        {
            return db.delete(TABLE_THUMBNAIL, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epubDbId) }) > 0;
        } catch (Exception e)
        {
            message(e);
            return false;
        }
    }
    
    /**
     * Removes every thumbnail row; true only if any existed.
     */
    synchronized boolean deleteAllThumbnail()
    {
        try
        {
            return db.delete(TABLE_THUMBNAIL, null, null) > 0;
        } catch (Exception e)
        {
            message(e);
            return false;
        }
    }
    
    /**
     * Returns every stored text input of one itemref row; the list is empty when there are none or
     * the query throws.
     */
    synchronized List<TextInput> getTextInputs(long itemrefDbId)
    {
        List<TextInput> textInputs = new ArrayList<TextInput>();
        Cursor c = null;
        try
        {
            c = db.query(TABLE_TEXT_INPUT, null, ITEMREF_DB_ID + " = ?", new String[] { String.valueOf(itemrefDbId) }, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) 
            {
                TextInput textInput = new TextInput();
                textInput.setEpubDbId(getLong(c, EPUB_DB_ID));
                textInput.setItemrefDbId(getLong(c, ITEMREF_DB_ID));
                textInput.setId(getString(c, TEXT_INPUT_ID));
                textInput.setValue(getString(c, TEXT_INPUT_VALUE));
                textInputs.add(textInput);
                c.moveToNext();
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
        return textInputs;
    }
    
    /**
     * Upsert: the value of an existing pair is updated, or a new row is inserted with its epub and
     * itemref ids.
     */
    synchronized void insertOrUpdateInputText(TextInput textInput)
    {
        Cursor c = null;
        try
        {
            // A text input is identified by itemref and input id together.
            c = db.query(TABLE_TEXT_INPUT, new String[] { DB_ID }, ITEMREF_DB_ID + " = ? and " + TEXT_INPUT_ID + " = ?",
                    new String[] { String.valueOf(textInput.getItemrefDbId()), textInput.getId() }, null, null, null, "1");
            // A found row means the pair is already stored, so only the value is rewritten; the
            // unique constraint on the pair would reject a second insert.
            boolean inserted = c.moveToFirst();
            ContentValues v = new ContentValues();
            v.put(TEXT_INPUT_VALUE, textInput.getValue());
            if (inserted)
            {
                db.update(TABLE_TEXT_INPUT, v, ITEMREF_DB_ID + " = ? and " + TEXT_INPUT_ID + " = ?",
                        new String[] { String.valueOf(textInput.getItemrefDbId()), textInput.getId() });
            }
            else
            {
                v.put(EPUB_DB_ID, textInput.getEpubDbId());
                v.put(ITEMREF_DB_ID, textInput.getItemrefDbId());
                v.put(TEXT_INPUT_ID, textInput.getId());
                db.insert(TABLE_TEXT_INPUT, null, v);
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Returns the saved state of a package document, a default State when none is saved, or null
     * when the query throws.
     */
    synchronized State getState(long packageDocumentDbId)
    {
        Cursor c = null;
        try
        {
            State state = new State();
            c = db.query(TABLE_STATE, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) }, null, null, null);
            if (c.moveToFirst())
            {
                state.itemrefIndex = getInt(c, STATE_ITEMREF_INDEX);
                state.fragment = getString(c, STATE_FRAGMENT);
                state.keyword = getString(c, STATE_KEYWORD);
                // A stored CFI that does not parse is ignored, leaving the state's cfi at its
                // default.
                try
                {
                    state.cfi = new EpubCFI(getString(c, STATE_CFI));
                } catch (EpubCFIException e) { }
                state.highlightCfi = getBoolean(c, STATE_HIGHLIGHT_CFI);
                state.percentage = getFloat(c, STATE_PERCENTAGE);
                state.mediaOverlayPlaying = getBoolean(c, STATE_MEDIA_OVERLAY_PLAYING);
            }
            return state;
        } catch (Exception e)
        {
            message(e);
            return null;
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * Upsert of one state row per package document: an existing row has every state column
     * rewritten, otherwise a row with both ids is inserted.
     */
    synchronized void insertOrUpdateState(long epubDbId, long packageDocumentDbId, State state)
    {
        Cursor c = null;
        try
        {
            c = db.query(TABLE_STATE, new String[] { EPUB_DB_ID }, PACKAGE_DOCUMENT_DB_ID + " = ?",
                    new String[] { String.valueOf(packageDocumentDbId) }, null, null, null, "1");
            // Only the presence of a row matters here; the projected column is never read.
            boolean inserted = c.moveToFirst();
            ContentValues v = new ContentValues();
            v.put(STATE_ITEMREF_INDEX, state.itemrefIndex);
            v.put(STATE_FRAGMENT, state.fragment);
            v.put(STATE_KEYWORD, state.keyword);
            // Booleans go into integer columns, which getBoolean reads back as non-zero.
            v.put(STATE_CFI, state.cfi == null ? null : state.cfi.toString());
            v.put(STATE_HIGHLIGHT_CFI, state.highlightCfi);
            v.put(STATE_PERCENTAGE, state.percentage);
            v.put(STATE_MEDIA_OVERLAY_PLAYING, state.mediaOverlayPlaying);
            if (inserted)
            {
                db.update(TABLE_STATE, v, PACKAGE_DOCUMENT_DB_ID + " = ?",
                        new String[] { String.valueOf(packageDocumentDbId) });
            }
            else
            {
                v.put(EPUB_DB_ID, epubDbId);
                v.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
                db.insert(TABLE_STATE, null, v);
            }
        } catch (Exception e)
        {
            message(e);
        } finally
        {
            if (c != null) c.close();
        }
    }
    
    /**
     * The column must be in the cursor's projection, since getColumnIndex gives -1 for a missing
     * column. Any non-zero integer reads as true.
     */
    private Boolean getBoolean(Cursor c, String columnName)
    {
        return c.getInt(c.getColumnIndex(columnName)) != 0;
    }
    
    private float getFloat(Cursor c, String columnName)
    {
        return c.getFloat(c.getColumnIndex(columnName));
    }
    
    /**
     * Same projection rule as getBoolean: every column read through these helpers must be in the
     * query's column list.
     */
    private int getInt(Cursor c, String columnName)
    {
        return c.getInt(c.getColumnIndex(columnName));
    }
    
    private Long getLong(Cursor c, String columnName)
    {
        return c.getLong(c.getColumnIndex(columnName));
    }
    
    private String getString(Cursor c, String columnName)
    {
        return c.getString(c.getColumnIndex(columnName));
    }
    
    /**
     * Common failure path: errors are logged, and the calling method goes on to return its
     * fallback value.
     */
    private void message(Throwable e)
    {
        LogUtil.e(e);
    }
    
    /**
     * The schema declares no foreign keys, so tables can be dropped in any order.
     */
    private void dropAllTables(SQLiteDatabase db)
    {
        dropTableEpub(db);
        dropTableRootFile(db);
        dropTablePackageDocument(db);
        dropTableMetadata(db);
        dropTableDcmesElement(db);
        dropTableMeta(db);
        dropTableManifest(db);
        dropTableManifestItem(db);
        dropTableSpine(db);
        dropTableItemref(db);
        dropTableMediaType(db);
        dropTableNavigationDocument(db);
        dropTableNav(db);
        dropTableNavItem(db);
        dropTablePages(db);
        dropTableMediaOverlayFragments(db);
        dropTableThumbnail(db);
        dropTableTextInput(db);
        dropTableFontObfuscation(db);
        dropTableState(db);
    }
    
    /**
     * Creates every current table; shared by onCreate and clearEpubDB so both produce the same
     * schema.
     */
    private void createAllTables(SQLiteDatabase db)
    {
        createTableEpub(db);
        createTableRootFile(db);
        createTablePackageDocument(db);
        createTableMetadata(db);
        createTableDcmesElement(db);
        createTableMeta(db);
        createTableManifest(db);
        createTableManifestItem(db);
        createTableSpine(db);
        createTableItemref(db);
        createTableMediaType(db);
        createTableNavigationDocument(db);
        createTableNav(db);
        createTableNavItem(db);
        createTablePages(db);
        createTableMediaOverlayFragments(db);
        createTableThumbnail(db);
        createTableTextInput(db);
        createTableFontObfuscation(db);
        createTableState(db);
    }
    
    /**
     * Runs the schema migrations on the database handle given by onUpgrade and reports start,
     * progress and end through the listener.
     */
    class UpgradeTask extends EpubTask<Void, Object, Void>
    {
        
        SQLiteDatabase db;
        int oldVersion;
        int newVersion;
        
        UpgradeTask(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            this.db = db;
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
        }
        
        /**
         * Steps run in ascending order and each applies only when the stored version is below its
         * target, so a version 3 database runs the steps to 4, 5 and 6 in turn.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            if (oldVersion < 2) upgradeV1to2(db);
            if (oldVersion < 3) upgradeV2to3(db);
            if (oldVersion < 4) upgradeV3to4(db);
            if (oldVersion < 5) upgradeV4to5(db);
            if (oldVersion < 6) upgradeV5to6(db);
            return null;
        }
        
        /**
         * Tells the listener that all upgrade steps have run, if it is still attached.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            if (listener != null) listener.onUpgradeEnd(EpubDBImpl.this);
        }
        
        /**
         * Passes progress values straight to the listener when one is attached.
         */
        protected void onProgressUpdate(Object... values)
        {
            if (listener != null) listener.onUpgradeProgress(EpubDBImpl.this, values);
        }
        
        /**
         * Version 6 only discards the cached page counts, so they are rebuilt later.
         */
        private void upgradeV5to6(SQLiteDatabase db)
        {
            clearPages(db);
        }
        
        private void upgradeV4to5(SQLiteDatabase db)
        {
            // Existing rows get the old schema version as their db_version, for example 4 after an
            // upgrade from version 4.
            db.execSQL("alter table " + TABLE_EPUB + " add column " + EPUB_DB_VERSION + " integer not null default " + oldVersion);
            // Existing itemrefs get the default rendition flow value and a viewport of 0 by 0,
            // satisfying the not null columns.
            db.execSQL("alter table " + TABLE_ITEMREF + " add column " + ITEMREF_RENDITION_FLOW + " text not null default '" + RenditionFlow.getDefault().getValue() + "'");
            db.execSQL("alter table " + TABLE_ITEMREF + " add column " + ITEMREF_RENDITION_VIEWPORT_WIDTH + " integer not null default 0");
            db.execSQL("alter table " + TABLE_ITEMREF + " add column " + ITEMREF_RENDITION_VIEWPORT_HEIGHT + " integer not null default 0");
        }
        
        private void upgradeV3to4(SQLiteDatabase db)
        {
            // The unzip path column is nullable, so existing rows simply get null.
            db.execSQL("alter table " + TABLE_EPUB + " add column " + EPUB_UNZIP_PATH + " text");
        }
        
        /**
         * Order matters: the index column must be filled before fixCfiData derives CFIs from it,
         * and the nav tables are filled before the old navigation tables are dropped.
         */
        private void upgradeV2to3(SQLiteDatabase db)
        {
            alterTableManifestItemV2to3(db);
            fixCfiData(db);
            clearPages(db);
            mergeNavigations(db);
            createTableMediaOverlayFragments(db);
            createTableFontObfuscation(db);
            createTableState(db);
        }
        
        /**
         * Version 2 only adds the thumbnail table.
         */
        private void upgradeV1to2(SQLiteDatabase db)
        {
            createTableThumbnail(db);
        }
        
    }
    
    /**
     * The key column is unique; a duplicate key insert fails, which insertEpub reports as false.
     */
    private void createTableEpub(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_EPUB + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_VERSION + " integer not null, "
                + EPUB_KEY + " text not null unique, "
                + EPUB_FILE_PATH + " text not null, "
                + EPUB_ENCODED_FILE_PATH + " text, "
                + EPUB_UNZIP_PATH + " text)");
    }
    
    private void createTableRootFile(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_ROOTFILE + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + ROOTFILE_FULL_PATH + " text not null, "
                + ROOTFILE_INDEX + " integer not null)");
    }
    
    private void createTablePackageDocument(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_PACKAGE_DOCUMENT + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + PACKAGE_DOCUMENT_FULL_PATH + " text not null, "
                + PACKAGE_DOCUMENT_VERSION + " text not null, "
                + PACKAGE_DOCUMENT_UNIQUE_IDENTIFIER + " text, "
                + PACKAGE_DOCUMENT_PREFIX + " text, "
                + PACKAGE_DOCUMENT_XML_LANG + " text, "
                + PACKAGE_DOCUMENT_DIR + " text not null, "
                + PACKAGE_DOCUMENT_ID + " text, "
                + PACKAGE_DOCUMENT_INDEX + " integer not null)");
    }
    
    private void createTableMetadata(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_METADATA + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + PACKAGE_DOCUMENT_DB_ID + " integer not null)");
    }
    
    private void createTableDcmesElement(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_DCMES_ELEMENT + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + METADATA_DB_ID + " integer not null, "
                + DCMES_ELEMENT_NAME + " text not null, "
                + DCMES_ELEMENT_ID + " text, "
                + DCMES_ELEMENT_XML_LANG + " text, "
                + DCMES_ELEMENT_DIR + " text not null, "
                + DCMES_ELEMENT_VALUE + " text, "
                + DCMES_ELEMENT_INDEX + " integer not null)");
    }
    
    private void createTableMeta(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_META + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + METADATA_DB_ID + " integer not null, "
                + META_PROPERTY + " text not null, "
                + META_REFINES + " text, "
                + META_ID + " text, "
                + META_SCHEME + " text, "
                + META_VALUE + " text)");
    }
    
    private void createTableManifest(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_MANIFEST + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + PACKAGE_DOCUMENT_DB_ID + " integer not null, "
                + MANIFEST_ID + " text)");
    }
    
    private void createTableManifestItem(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_MANIFEST_ITEM + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + MANIFEST_DB_ID + " integer not null, "
                + MANIFEST_ITEM_ID + " text not null, "
                + MANIFEST_ITEM_HREF + " text not null, "
                + MANIFEST_ITEM_MEDIA_TYPE + " text not null, "
                + MANIFEST_ITEM_FALLBACK + " text, "
                + MANIFEST_ITEM_PROPERTIES + " integer not null, "
                + MANIFEST_ITEM_MEDIA_OVERLAY + " text, "
                + MANIFEST_ITEM_ENCODED_HREF + " text, "
                + MANIFEST_ITEM_CFI + " text, "
                + MANIFEST_ITEM_INDEX + " integer not null default 0)");
    }
    
    private void createTableSpine(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_SPINE + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + PACKAGE_DOCUMENT_DB_ID + " integer not null, "
                + SPINE_ID + " text, "
                + SPINE_TOC + " text, "
                + SPINE_PAGE_PROGRESSION_DIRECTION + " text not null)");
    }
    
    /**
     * Matches the columns written by insertItemrefs; the flow and viewport columns are also added
     * by upgradeV4to5 for older databases.
     */
    private void createTableItemref(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_ITEMREF + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + SPINE_DB_ID + " integer not null, "
                + ITEMREF_IDREF + " text not null, "
                + ITEMREF_LINEAR + " integer not null, "
                + ITEMREF_ID + " text, "
                + ITEMREF_RENDITION_LAYOUT + " text not null, "
                + ITEMREF_RENDITION_ORIENTATION + " text not null, "
                + ITEMREF_RENDITION_SPREAD + " text not null, "
                + ITEMREF_PAGE_SPREAD + " text not null, "
                + ITEMREF_RENDITION_FLOW + " text not null, "
                + ITEMREF_RENDITION_VIEWPORT_WIDTH + " integer not null, "
                + ITEMREF_RENDITION_VIEWPORT_HEIGHT + " integer not null, "
                + ITEMREF_INDEX + " integer not null, "
                + ITEMREF_CFI + " text)");
    }
    
    private void createTableMediaType(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_MEDIA_TYPE + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + PACKAGE_DOCUMENT_DB_ID + " integer not null, "
                + MEDIA_TYPE_MEDIA_TYPE + " text not null, "
                + MEDIA_TYPE_HANDLER + " text not null)");
    }
    
    private void createTableNavigationDocument(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_NAVIGATION_DOCUMENT + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + PACKAGE_DOCUMENT_DB_ID + " integer not null, "
                + NAVIGATION_DOCUMENT_FILE_TYPE + " text not null, "
                + NAVIGATION_DOCUMENT_FULL_PATH + " text)");
    }
    
    private void createTableNav(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_NAV + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + NAVIGATION_DOCUMENT_DB_ID + " integer not null, "
                + NAV_HEADING + " text, "
                + NAV_EPUB_TYPE + " text not null)");
    }
    
    private void createTableNavItem(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_NAV_ITEM + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + NAV_DB_ID + " integer not null, "
                + NAV_ITEM_EPUB_TYPE + " text, "
                + NAV_ITEM_HREF + " text, "
                + NAV_ITEM_VALUE + " text, "
                + NAV_ITEM_LEVEL + " integer not null, "
                + NAV_ITEM_INDEX + " integer not null, "
                + NAV_ITEM_ITEMREF_INDEX + " integer not null, "
                + NAV_ITEM_ENCODED_HREF + " text)");
    }
    
    /**
     * The text key is the primary key, so one row exists per PageLoader.Key string.
     */
    private void createTablePages(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_PAGES + " ("
                + PAGES_KEY + " text primary key, "
                + EPUB_DB_ID + " integer not null, "
                + PAGES_ITEMREF_PAGE_COUNTS + " text, "
                + PAGES_NAV_ITEM_PAGES + " text)");
    }
    
    /**
     * No primary key; rows are found by their manifest item row id.
     */
    private void createTableMediaOverlayFragments(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_MEDIA_OVERLAY_FRAGMENTS + " ("
                + MANIFEST_ITEM_DB_ID + " integer not null, "
                + MEDIA_OVERLAY_FRAGMENTS_FRAGMENTS + " text)");
    }
    
    private void createTableThumbnail(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_THUMBNAIL + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + THUMBNAIL_FLAGS + " text)");
    }
    
    /**
     * The unique pair of itemref row id and input id backs the upsert in insertOrUpdateInputText.
     */
    private void createTableTextInput(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_TEXT_INPUT + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + ITEMREF_DB_ID + " integer not null, "
                + TEXT_INPUT_ID + " text not null, "
                + TEXT_INPUT_VALUE + " text, "
                + "unique (" + ITEMREF_DB_ID + ", " + TEXT_INPUT_ID + "))");
    }
    
    private void createTableFontObfuscation(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_FONT_OBFUSCATION + " ("
                + DB_ID + " integer primary key autoincrement, "
                + EPUB_DB_ID + " integer not null, "
                + FONT_OBFUSCATION_CIPHER_REFERENCE + " text not null)");
    }
    
    /**
     * No primary key or unique constraint; one row per package document is kept by
     * insertOrUpdateState alone.
     */
    private void createTableState(SQLiteDatabase db)
    {
        db.execSQL("create table " + TABLE_STATE + " ("
                + EPUB_DB_ID + " integer not null, "
                + PACKAGE_DOCUMENT_DB_ID + " integer not null, "
                + STATE_ITEMREF_INDEX + " integer not null, "
                + STATE_FRAGMENT + " text, "
                + STATE_KEYWORD + " text, "
                + STATE_CFI + " text, "
                + STATE_HIGHLIGHT_CFI + " integer not null, "
                + STATE_PERCENTAGE + " float not null, "
                + STATE_MEDIA_OVERLAY_PLAYING + " integer not null)");
    }
    
    /**
     * Drop helpers use "if exists" so clearing works even if a table is missing.
     */
    private void dropTableEpub(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_EPUB);
    }
    
    private void dropTableRootFile(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_ROOTFILE);
    }
    
    private void dropTablePackageDocument(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_PACKAGE_DOCUMENT);
    }
    
    private void dropTableMetadata(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_METADATA);
    }
    
    private void dropTableDcmesElement(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_DCMES_ELEMENT);
    }
    
    private void dropTableMeta(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_META);
    }
    
    private void dropTableManifest(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_MANIFEST);
    }
    
    private void dropTableManifestItem(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_MANIFEST_ITEM);
    }
    
    private void dropTableSpine(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_SPINE);
    }
    
    private void dropTableItemref(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_ITEMREF);
    }
    
    private void dropTableMediaType(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_MEDIA_TYPE);
    }
    
    private void dropTableNavigationDocument(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_NAVIGATION_DOCUMENT);
    }
    
    private void dropTableNav(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_NAV);
    }
    
    private void dropTableNavItem(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_NAV_ITEM);
    }
    
    private void dropTablePages(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_PAGES);
    }
    
    private void dropTableMediaOverlayFragments(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_MEDIA_OVERLAY_FRAGMENTS);
    }
    
    private void dropTableThumbnail(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_THUMBNAIL);
    }
    
    private void dropTableTextInput(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_TEXT_INPUT);
    }
    
    private void dropTableFontObfuscation(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_FONT_OBFUSCATION);
    }
    
    private void dropTableState(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists " + TABLE_STATE);
    }
    
    /**
     * Removes the older navigation tables after mergeNavigations has copied their rows.
     */
    private void dropTableToc(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists toc");
    }
    
    private void dropTableTocItem(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists toc_item");
    }
    
    private void dropTablePageList(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists page_list");
    }
    
    private void dropTablePageListItem(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists page_list_item");
    }
    
    private void dropTableLandmarks(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists landmarks");
    }
    
    private void dropTableLandmarksItem(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists landmarks_item");
    }
    
    // Fills the new index column from the second step of each manifest item's stored CFI path
    private void alterTableManifestItemV2to3(SQLiteDatabase db)
    {
        // Existing rows get index 0 before the loop below sets each one.
        db.execSQL("alter table " + TABLE_MANIFEST_ITEM + " add column " + MANIFEST_ITEM_INDEX + " integer not null default 0");
        // Captures the second step number of a CFI path, for example 8 from "/4/8!".
        String regex = "^/\\d+/(\\d+).*$";
        Cursor c = db.query(TABLE_MANIFEST_ITEM, new String[] { DB_ID, MANIFEST_ITEM_CFI }, null, null, null, null, null);
        for (c.moveToFirst() ; !c.isAfterLast() ; c.moveToNext())
        {
            try
            {
                String cfi = getString(c, MANIFEST_ITEM_CFI);
                ContentValues v = new ContentValues();
                // The captured step becomes (step - 2) / 3 with integer division, for example step
                // 8 gives (8 - 2) / 3 = 2. Rows whose CFI is null or does not parse are skipped
                // and keep index 0.
                v.put(MANIFEST_ITEM_INDEX, (Integer.parseInt(cfi.replaceAll(regex, "$1")) - 2) / 3);
                db.update(TABLE_MANIFEST_ITEM, v, DB_ID + " = ?", 
                        new String[] { String.valueOf(getLong(c, DB_ID)) });
            } catch (Exception e) { }
        }
        // The cursor is closed only after the loop; an exception from the query itself leaves the
        // upgrade without this step.
        if (c != null) c.close();
    }
    
    /**
     * Rebuilds every CFI from its stored index: a manifest item with index 2 gets "/4/" + (2 + 1)
     * * 2 + "!" = "/4/6!", and an itemref with index 0 gets "/6/2!".
     */
    private void fixCfiData(SQLiteDatabase db)
    {
        db.execSQL("update " + TABLE_MANIFEST_ITEM + " set " + MANIFEST_ITEM_CFI + " = '/4/' || ((" + MANIFEST_ITEM_INDEX + " + 1) * 2) || '!'");
        db.execSQL("update " + TABLE_ITEMREF + " set " + ITEMREF_CFI + " = '/6/' || ((" + ITEMREF_INDEX + " + 1) * 2) || '!'");
    }
    
    // Moves the old toc, page-list and landmarks tables into the nav and nav_item tables
    private void mergeNavigations(SQLiteDatabase db)
    {
        // The nav tables are created here because version 2 databases do not have them yet.
        createTableNav(db);
        createTableNavItem(db);
        Cursor c = db.query(TABLE_TOC, null, null, null, null, null, null);
        for (c.moveToFirst() ; !c.isAfterLast() ; c.moveToNext())
        {
            Nav toc = new Nav();
            toc.setEpubType("toc");
            toc.setHeading(getString(c, TOC_HEADING));
            getTocItems(db, getLong(c, DB_ID), toc.getItems());
            // Each old list keeps its publication and navigation document ids, so it is attached
            // to the same navigation document after the merge.
            insertNav(db, getLong(c, EPUB_DB_ID), getLong(c, NAVIGATION_DOCUMENT_DB_ID), toc);
        }
        c.close();
        c = db.query(TABLE_PAGE_LIST, null, null, null, null, null, null);
        for (c.moveToFirst() ; !c.isAfterLast() ; c.moveToNext())
        {
            Nav pageList = new Nav();
            pageList.setEpubType("page-list");
            pageList.setHeading(getString(c, PAGE_LIST_HEADING));
            getPageListItems(db, getLong(c, DB_ID), pageList.getItems());
            insertNav(db, getLong(c, EPUB_DB_ID), getLong(c, NAVIGATION_DOCUMENT_DB_ID), pageList);
        }
        c.close();
        c = db.query(TABLE_LANDMARKS, null, null, null, null, null, null);
        for (c.moveToFirst() ; !c.isAfterLast() ; c.moveToNext())
        {
            Nav landmarks = new Nav();
            landmarks.setEpubType("landmarks");
            landmarks.setHeading(getString(c, LANDMARKS_HEADING));
            getLandmarksItems(db, getLong(c, DB_ID), landmarks.getItems());
            insertNav(db, getLong(c, EPUB_DB_ID), getLong(c, NAVIGATION_DOCUMENT_DB_ID), landmarks);
        }
        c.close();
        // The old tables are dropped only after all three lists have been copied into nav and
        // nav_item.
        dropTableToc(db);
        dropTableTocItem(db);
        dropTablePageList(db);
        dropTablePageListItem(db);
        dropTableLandmarks(db);
        dropTableLandmarksItem(db);
    }
    
    /**
     * Dropping and recreating the table empties the page cache in one step.
     */
    private void clearPages(SQLiteDatabase db)
    {
        dropTablePages(db);
        createTablePages(db);
    }
    
    /**
     * Default volume 5 is returned as 5.0 when nothing is saved.
     */
    float getMediaOverlayVolume()
    {
        return sp.getFloat(MEDIA_OVERLAY_VOLUME, DEFAULT_MEDIA_OVERLAY_VOLUME);
    }
    
    void setMediaOverlayVolume(float volume)
    {
        // commit writes the preference synchronously before returning.
        sp.edit().putFloat(MEDIA_OVERLAY_VOLUME, volume).commit();
    }
    
    boolean getMediaOverlayTouchToPlay()
    {
        return sp.getBoolean(MEDIA_OVERLAY_TOUCH_TO_PLAY, DEFAULT_MEDIA_OVERLAY_TOUCH_TO_PLAY);
    }
    
    void setMediaOverlayTouchToPlay(boolean touchToPlay)
    {
        sp.edit().putBoolean(MEDIA_OVERLAY_TOUCH_TO_PLAY, touchToPlay).commit();
    }
    
    /**
     * Splits the saved comma list; the empty default gives an empty array.
     */
    String[] getMediaOverlaySkippability()
    {
        return TextUtils.split(sp.getString(MEDIA_OVERLAY_SKIPPABILITY, DEFAULT_MEDIA_OVERLAY_SKIPPABILITY), ",");
    }
    
    void setMediaOverlaySkippability(String[] skippability)
    {
        // Saved as one comma-joined string, for example {"a","b"} as "a,b".
        sp.edit().putString(MEDIA_OVERLAY_SKIPPABILITY, NamoUtil.join(skippability, ",")).commit();
    }
    
    /**
     * Reads old toc items of one toc row in index order into Nav items for mergeNavigations.
     */
    private void getTocItems(SQLiteDatabase db, long tocDbId, List<Nav.Item> items)
    {
        Cursor c = db.query(TABLE_TOC_ITEM, null, TOC_DB_ID + " = ?", new String[] { String.valueOf(tocDbId) }, null, null, TOC_ITEM_INDEX);
        for (c.moveToFirst() ; !c.isAfterLast() ; c.moveToNext())
        {
            Nav.Item item = new Nav.Item();
            item.setHref(getString(c, TOC_ITEM_HREF));
            item.setValue(getString(c, TOC_ITEM_VALUE));
            item.setLevel(getInt(c, TOC_ITEM_LEVEL));
            item.setIndex(getInt(c, TOC_ITEM_INDEX));
            item.setItemrefIndex(getInt(c, TOC_ITEM_ITEMREF_INDEX));
            item.setEncodedHref(getString(c, TOC_ITEM_ENCODED_HREF));
            items.add(item);
        }
        c.close();
    }
    
    /**
     * Reads old page list items; they have no level or itemref index, so those stay at the
     * Nav.Item defaults.
     */
    private void getPageListItems(SQLiteDatabase db, long pageListDbId, List<Nav.Item> items)
    {
        Cursor c = db.query(TABLE_PAGE_LIST_ITEM, null, PAGE_LIST_DB_ID + " = ?", new String[] { String.valueOf(pageListDbId) }, null, null, PAGE_LIST_ITEM_INDEX);
        for (c.moveToFirst() ; !c.isAfterLast() ; c.moveToNext())
        {
            Nav.Item item = new Nav.Item();
            item.setHref(getString(c, PAGE_LIST_ITEM_HREF));
            item.setValue(getString(c, PAGE_LIST_ITEM_VALUE));
            item.setIndex(getInt(c, PAGE_LIST_ITEM_INDEX));
            item.setEncodedHref(getString(c, PAGE_LIST_ITEM_ENCODED_HREF));
            items.add(item);
        }
        c.close();
    }
    
    /**
     * Reads old landmark items, keeping each item's epub type, in index order.
     */
    private void getLandmarksItems(SQLiteDatabase db, long landmarksDbId, List<Nav.Item> items)
    {
        Cursor c = db.query(TABLE_LANDMARKS_ITEM, null, LANDMARKS_DB_ID + " = ?", new String[] { String.valueOf(landmarksDbId) }, null, null, LANDMARKS_ITEM_INDEX);
        for (c.moveToFirst() ; !c.isAfterLast() ; c.moveToNext())
        {
            Nav.Item item = new Nav.Item();
            item.setEpubType(getString(c, LANDMARKS_ITEM_EPUB_TYPE));
            item.setHref(getString(c, LANDMARKS_ITEM_HREF));
            item.setValue(getString(c, LANDMARKS_ITEM_VALUE));
            item.setIndex(getInt(c, LANDMARKS_ITEM_INDEX));
            item.setEncodedHref(getString(c, LANDMARKS_ITEM_ENCODED_HREF));
            items.add(item);
        }
        c.close();
    }
    
}
