/*
 * Opens the three-page fixed-layout book with thumbnail settings and checks generation through
 * recorded events, saved PNG files and database state. With ON, a page change leads to three
 * thumbnails with encrypted copies, and a view still loading is drawn with its page's thumbnail.
 * With ON_DEMAND nothing starts until generateThumbnail, stopGeneratingThumbnail leaves the rest
 * undone, and the delete calls clear files and flags.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics let the tests decode PNGs and read real pixels from bitmaps and drawn views.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailTest extends ReaderTestBase {

    @Override
    TestBook book() {
        return TestBook.fixedLayout();
    }

    /**
     * Expected opaque color for a page index; << binds tighter than |, so red steps by 0x30 from
     * 0x20 while green and blue stay 0x60 and 0x80: index 2 gives 0xFF806080.
     */
    static int colorOf(int index) {
        return 0xFF000000 | (0x20 + 0x30 * index) << 16 | 0x6080;
    }

    /**
     * Caps both sides at 100 pixels and sets SHOW_THUMBNAIL loading; callers adjust fields
     * afterwards.
     */
    EpubSettings settings(EpubSettings.ThumbnailMode mode) {
        EpubSettings settings = new EpubSettings();
        settings.thumbnailMode = mode;
        settings.loadingMode = EpubSettings.LoadingMode.SHOW_THUMBNAIL;
        settings.thumbnailMaxWidth = 100;
        settings.thumbnailMaxHeight = 100;
        return settings;
    }

    @Test
    public void generatesThumbnailsOfFixedLayoutPagesAndShowsThemWhilePagesLoad() throws Exception {
        EpubSettings settings = settings(EpubSettings.ThumbnailMode.ON);
        settings.useEncryptedThumbnail = true;
        open(settings);
        step(() -> manager.changePage(), "thumbnailEnd");
        assertTrue(app.has("thumbnailStart"));
        // One progress event per page of the three-page book.
        assertEquals(3, app.count("thumbnailProgress"));
        for (int i = 0; i < 3; i++) {
            String path = manager.getThumbnailPath(i);
            byte[] png = java.nio.file.Files.readAllBytes(new File(path).toPath());
            Bitmap thumbnail = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertTrue(path, thumbnail.getWidth() <= 100 && thumbnail.getHeight() <= 100 && thumbnail.getWidth() > 0);
            // The center pixel must match that index's color, and an .enc file must sit beside
            // each PNG because useEncryptedThumbnail is set.
            assertEquals(colorOf(i), thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
            assertTrue(new File(path + ".enc").exists());
        }

        // the next page shows its thumbnail, decrypted, before it has loaded
        manager.changePage(2);
        // Keeps the last EpubContentView child that is not the showing view; if none exists,
        // loading stays null and the test fails at getWidth.
        EpubContentView loading = null;
        for (int i = 0; i < app.content.getChildCount(); i++) {
            if (app.content.getChildAt(i) instanceof EpubContentView && app.content.getChildAt(i) != ((EpubManagerImpl) manager).getShowingView()) {
                loading = (EpubContentView) app.content.getChildAt(i);
            }
        }
        Bitmap screen = Bitmap.createBitmap(loading.getWidth(), loading.getHeight(), Bitmap.Config.ARGB_8888);
        loading.draw(new Canvas(screen));
        // Expects index 1's color, the second page's thumbnail drawn over the unloaded view.
        assertEquals(colorOf(1), screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
    }

    @Test
    public void onDemandWaitsAndStoppingStops() throws Exception {
        EpubSettings settings = settings(EpubSettings.ThumbnailMode.ON_DEMAND);
        // no limit on the width: the height alone limits the size
        settings.thumbnailMaxWidth = 0;
        open(settings);
        step(() -> manager.changePage(), "calculationEnd");
        // Waits long enough that an automatic start would have been recorded; in ON_DEMAND mode
        // none may be.
        idle(1500);
        assertFalse(app.has("thumbnailStart"));
        step(() -> manager.generateThumbnail(), "thumbnailEnd");
        assertEquals(3, app.count("thumbnailProgress"));
        byte[] png = java.nio.file.Files.readAllBytes(new File(manager.getThumbnailPath(0)).toPath());
        assertEquals(100, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());

        EpubDB db = EpubFactory.getDBInstance(app, null);
        long id = manager.getEpub().getDbId();
        // Deleting with the key "book" must remove the Pictures folder named by the book's db id,
        // clear its created flag and make getThumbnailPath return null.
        assertTrue(db.deleteThumbnails("book"));
        assertFalse(new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), id + "").exists());
        assertFalse(((EpubDBImpl) db).isThumbnailsCreated(id));
        assertNull(manager.getThumbnailPath(0));
    }

    @Test
    public void stoppingLeavesTheRestUndone() throws Exception {
        open(settings(EpubSettings.ThumbnailMode.ON_DEMAND));
        step(() -> manager.changePage(), "calculationEnd");
        // Stopping right after starting still lets the first page finish; the idle that follows
        // shows no second one arrives.
        step(() -> {
            manager.generateThumbnail();
            manager.stopGeneratingThumbnail();
        }, "thumbnailProgress");
        idle(3000);
        assertEquals(1, app.count("thumbnailProgress"));
        assertFalse(app.has("thumbnailEnd"));
        File pictures = app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        // Pictures holds one entry, and deleteAllThumbnails removes the Pictures directory itself.
        assertEquals(1, pictures.list().length);
        assertTrue(EpubFactory.getDBInstance(app, null).deleteAllThumbnails());
        assertFalse(pictures.exists());
        assertFalse(((EpubDBImpl) EpubFactory.getDBInstance(app, null)).isThumbnailsCreated(manager.getEpub().getDbId()));
    }
}
