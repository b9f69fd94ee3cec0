/*
 * Renders a thumbnail image for each linear, pre-paginated spine item, one item at a time, and
 * records in the database which items are done. A per-item flag array drives the work. The array
 * is loaded from the database, or built and inserted on first use. generatePrePaginatedThumbnails
 * attaches a research view and starts the scan. The view's load callback triggers image capture,
 * and the capture callback marks the flag, saves the array, copies every flag onto the itemrefs
 * and moves on to the next pending item. The manager is told when the run starts, after each image
 * and at the end.
 */
package com.mitabex.epub;

import android.os.Environment;

import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.attr.RenditionLayout;

import java.io.File;
import java.util.List;

class ThumbnailLoader {
    /**
     * Per-item flag values: pending (-1), done (1), and not needed (-2) for items that get no
     * thumbnail.
     */
    static final int THUMBNAIL_NOT_GENERATED = -1;
    static final int THUMBNAIL_GENERATED = 1;
    static final int THUMBNAIL_NOT_REQUIRED = -2;
    private EpubManagerImpl manager;
    private EpubResearchView thumbnailResearchView;
    /**
     * Spine index of the item being loaded or captured; the scan sets it, and the listener
     * callbacks read and advance it.
     */
    private int itemrefsIndex = 0;
    private long epubDbId;
    private List<PackageDocument.Spine.Itemref> itemrefs;
    private int[] thumbnailFlags;
    private EpubManagerImpl.Params params;
    private InnerListener innerListener;
    /**
     * Checked only before the next item is started, so a capture already under way still finishes
     * and is saved.
     */
    private boolean stopped = false;
    private boolean destroyed;

    public ThumbnailLoader(EpubManagerImpl manager) {
        this.manager = manager;
        innerListener = new InnerListener();
        epubDbId = manager.getPackageDocument().getEpubDbId();

        itemrefs = manager.getPackageDocument().getSpine().getItemrefs();

        // Flags are created only once per book; later runs reuse the stored array, which is
        // indexed the same way as the spine itemrefs.
        if (!manager.getDB().isThumbnailsCreated(epubDbId)) {

            insertThumbnailRecord();
        } else {

            thumbnailFlags = manager.getDB().getThumbnails(epubDbId);
        }


        for (int index = 0, length = thumbnailFlags.length; index < length; ++index) {
            itemrefs.get(index).setThumbnailFlag(thumbnailFlags[index]);
        }
    }

    void destroy() {
        // Views are torn down before destroyed is set, because destroyAllViews returns at once
        // afterwards and needs manager.
        destroyAllViews();
        manager = null;
        destroyed = true;
    }

    /**
     * For epub id 42 and index 3, this gives 42/3 under the pictures folder of the app's external
     * files directory.
     */
    String generateThumbnailPath(int index) {
        return new File(manager.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                , epubDbId + File.separator + index).getAbsolutePath();
    }

    void generatePrePaginatedThumbnails(EpubManagerImpl.Params params) {
        if (destroyed) {
            return;
        }

        if (manager.getPackageDocument() == null) {
            return;
        }

        if (itemrefs == null) {
            return;
        }

        stopped = false;
        // the scan starts over: the flags skip the items that are done
        itemrefsIndex = 0;

        this.params = params;

        // Removes the view of any earlier run; the listener then drops that view's late callbacks.
        destroyAllViews();

        thumbnailResearchView = new EpubResearchView(manager, innerListener);
        thumbnailResearchView.setThumbnailListener(innerListener);
        // Index 0 makes the view the first child, which is drawn beneath its siblings.
        manager.getEpubView().addView(thumbnailResearchView, 0);

        // lastIndex ends on the last item of the leading run with no pending flag; for [-2, 1, -1,
        // 1] it is 1, and it is -1 if the first item is pending.
        int lastIndex = -1;
        for (int index = 0; index < thumbnailFlags.length; ++index) {
            if (thumbnailFlags[index] == THUMBNAIL_NOT_GENERATED) {
                break;
            }

            lastIndex = index;
        }

        manager.onGeneratingThumbnailStart(thumbnailFlags, lastIndex);

        generateNextPrePatinatedThumbnailimage();
    }

    void generateNextPrePatinatedThumbnailimage() {
        if (destroyed) {
            return;
        }

        if (stopped) {
            return;
        }

        // Loads the first pending item from itemrefsIndex onward; if the scan reaches the last
        // item without finding one, it removes the view and reports the end with that last index.
        for (int index = itemrefsIndex; index < thumbnailFlags.length; ++index) {
            if (thumbnailFlags[index] == THUMBNAIL_NOT_GENERATED) {
                itemrefsIndex = index;
                thumbnailResearchView.load(itemrefs.get(index), params);
                break;
            }

            if (index == thumbnailFlags.length - 1) {
                destroyAllViews();
                manager.onGeneratingThumbnailEnd(thumbnailFlags, index);
            }
        }
    }

    void insertThumbnailRecord() {
        thumbnailFlags = new int[itemrefs.size()];

        for (int index = 0; index < itemrefs.size(); ++index) {
            // Only linear pre-paginated items need thumbnails; for example, [linear pre-paginated,
            // non-linear pre-paginated, linear reflowable] gives [-1, -2, -2].
            if (itemrefs.get(index).isLinear() && itemrefs.get(index).getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
                thumbnailFlags[index] = THUMBNAIL_NOT_GENERATED;
            } else {
                thumbnailFlags[index] = THUMBNAIL_NOT_REQUIRED;
            }
        }
        manager.getDB().insertThumbnail(epubDbId, thumbnailFlags);
    }

    private void destroyAllViews() {
        if (destroyed) {
            return;
        }

        if (thumbnailResearchView != null) {
            manager.getEpubView().removeView(thumbnailResearchView);
            thumbnailResearchView.destroy();
            thumbnailResearchView = null;
        }
    }

    void stopGeneratingthumbnail(){
        stopped = true;
    }

    private class InnerListener implements EpubResearchView.Listener, EpubResearchView.ThumbnailListener {
        @Override
        public void onLoaded(EpubResearchView researchView) {
            // A callback from any view other than the current one belongs to a replaced run and is
            // dropped.
            if (researchView != thumbnailResearchView) {
                return;
            }

            if (destroyed) {
                return;
            }

            researchView.generateThumbnail(generateThumbnailPath(itemrefsIndex), false);
        }

        @Override
        public void onThumbnailGenerated(EpubResearchView researchView) {
            if (researchView != thumbnailResearchView) {
                return;
            }

            if (destroyed) {
                return;
            }

            thumbnailFlags[itemrefsIndex] = THUMBNAIL_GENERATED;

            // The whole array is saved after each image, so a later run resumes from the stored
            // state.
            manager.getDB().updateThumbnail(epubDbId, thumbnailFlags);

            for (int index = 0, length = thumbnailFlags.length; index < length; ++index) {
                itemrefs.get(index).setThumbnailFlag(thumbnailFlags[index]);
            }

            manager.onGeneratingThumbnailProgress(thumbnailFlags, itemrefsIndex);
            ++itemrefsIndex;

            // After the last spine item, the end is reported with the item count as the index;
            // otherwise the scan resumes at the next index.
            if (itemrefsIndex == itemrefs.size()) {
                destroyAllViews();
                manager.onGeneratingThumbnailEnd(thumbnailFlags, itemrefsIndex);
            } else {
                generateNextPrePatinatedThumbnailimage();
            }

        }
    }

    /**
     * Each callback gets the full flag array and a spine index: the last done item of the leading
     * run at start, the item just captured on progress, and at the end either the last scanned
     * index or the item count.
     */
    interface Listener {
        void onGeneratingThumbnailStart(int[] thumbnailFlags, int index);

        void onGeneratingThumbnailProgress(int[] thumbnailFlags, int index);

        void onGeneratingThumbnailEnd(int[] thumbnailFlags, int index);
    }
}
