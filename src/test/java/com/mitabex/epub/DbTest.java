/*
 * Checks what the reader's database keeps between manager and database instances: a reading
 * position per book key, deleting, clearing and re-adding a book's entry, and upgrading a database
 * stored one version back. Each test destroys the manager, and where needed the database
 * singleton, before reading back, so the values asserted come through a new instance.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.mitabex.epub.model.Epub;
import com.namoletter.drm.EpubDRM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DbTest extends ReaderTestBase {

    /**
     * Opens a book under the given key and waits for parse, for the first layout and, when page >
     * 0, for the turn to that page; page 0 leaves the book where the manager put it, which is the
     * restored position under test.
     */
    void openAt(String key, File book, EpubProvider bookProvider, int page) throws Exception {
        // Without this, a parseCompleted heard during an earlier open would end the wait below at
        // once.
        app.events.clear();
        manager = EpubFactory.createManager(app, key, book.getPath(), bookProvider, new EpubSettings());
        ReaderActivity.waitFor(() -> app.has("parseCompleted"), "parse");
        manager.open(app.content, app.overlay);
        step(() -> manager.changePage(), "calculationEnd");
        if (page > 0) step(() -> manager.changePage(page), "pageChanged " + page + " ");
    }

    @Test
    public void keepsTheReadingPositionOfEachBook() throws Exception {
        // A second book under its own key, with its own provider, which the finally block destroys
        // even when an assertion fails.
        File other = TestBook.epub2().write(app.getCacheDir(), "other.epub");
        EpubProvider otherProvider = EpubFactory.createProvider(app, new EpubDRM(other.getPath()), new EpubSettings());
        otherProvider.run();
        try {
            // Interleaving the two books checks that each key keeps its own page (book 3, other
            // 2), not just the last page turned.
            openAt("book", file, provider, 3);
            manager.destroy();
            openAt("other", other, otherProvider, 2);
            manager.destroy();
            openAt("book", file, provider, 0);
            assertEquals(3, manager.getPage());
            manager.destroy();
            openAt("other", other, otherProvider, 0);
            assertEquals(2, manager.getPage());
        } finally {
            otherProvider.destroy();
        }
    }

    @Test
    public void deletesClearsAndReopensTheDb() throws Exception {
        open(new EpubSettings());
        manager.destroy();
        manager = null;
        // The new instance made by getDBInstance reads the title from what was stored, not from
        // the destroyed manager.
        EpubFactory.destroyDBInstance();
        EpubDB db = EpubFactory.getDBInstance(app, null);
        assertEquals("The Test Book", db.getEpub("book").getTitle());

        assertTrue(db.deleteEpub("book"));
        assertFalse(db.hasEpubKey("book"));
        // One-slot array so that the anonymous listener can hand back either the Epub or the
        // EpubException; the wait ends on either, and instanceof then tells success from failure.
        Object[] parsed = new Object[1];
        EpubFactory.createParser(app, "book", file.getPath(), provider, EpubParser.ParseMode.NORMAL).parse(new EpubParser.Listener() {
            public void onParseStart(EpubParser parser) {}
            public void onParseCompleteInBackground(EpubParser parser, Epub epub) {}
            public void onParseComplete(EpubParser parser, Epub epub) { parsed[0] = epub; }
            public void onParseError(EpubParser parser, EpubException e) { parsed[0] = e; }
        });
        ReaderActivity.waitFor(() -> parsed[0] != null, "parse");
        assertTrue(parsed[0] instanceof Epub);
        assertTrue(db.hasEpubKey("book"));

        db.clearEpubDB();
        assertFalse(db.hasEpubKey("book"));
    }

    @Test
    public void aDbOfThePreviousVersionIsUpgradedOnOpen() throws Exception {
        open(new EpubSettings());
        manager.destroy();
        manager = null;
        EpubFactory.destroyDBInstance();
        // Lowering the stored version by one through plain SQLite makes the next getDBInstance
        // find an older database and run its upgrade.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath(EpubDB.NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.setVersion(EpubDB.VERSION - 1);
        old.close();

        List<String> heard = new ArrayList<>();
        EpubDB db = EpubFactory.getDBInstance(app, new EpubDB.Listener() {
            public void onUpgradeStart(EpubDB epubDB) { heard.add("start"); }
            public void onUpgradeProgress(EpubDB epubDB, Object... progress) {}
            public void onUpgradeEnd(EpubDB epubDB) { heard.add("end"); }
        });
        ReaderActivity.waitFor(() -> heard.contains("end"), "the upgrade");
        // The upgrade must report start before end and each once; the book and its layout must
        // still work afterwards.
        assertEquals("[start, end]", heard.toString());
        assertEquals("The Test Book", db.getEpub("book").getTitle());
        open(new EpubSettings());
        step(() -> manager.changePage(), "calculationEnd");
    }
}
