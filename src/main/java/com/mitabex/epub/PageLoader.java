/*
 * Computes and caches page counts for every spine item of an EPUB, so that positions can be turned
 * into book-wide page numbers. load builds a Key from the book id, view size, spread settings,
 * text style, padding and frame paddings. It then either restores counts and navigation item pages
 * from the database, or posts a calculation to the EPUB view. Pre-paginated items get one page
 * directly. Reflowable items are measured by two research views, each taking the next pending item
 * and reporting back through InnerListener, which saves progress and requests another. When no
 * negative count is left, onPageCalculationEnd fills the running page sums, the total and the
 * sorted toc list that the page lookups read.
 */
package com.mitabex.epub;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.mitabex.epub.EpubSettings.FrameType;
import com.mitabex.epub.EpubSettings.Padding;
import com.mitabex.epub.EpubSettings.Style;
import com.mitabex.epub.model.MultiMap;
import com.mitabex.epub.model.NavigationDocument.Nav;
import com.mitabex.epub.model.NavigationDocument.Nav.Item;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PageLoader {
	private static String TAG = PageLoader.class.getSimpleName();

	/**
	 * Page count sentinels: 0 for non-linear items that get no pages, -1 for pending, -2 for being
	 * measured now; any negative count means the item is not finished.
	 */
	static int PAGE_NOT_REQUIERED = 0;
	static int PAGE_NOT_CALCULATED = -1;
	static int PAGE_CALCULATING = -2;
	
	/**
	 * Number of research views that measure reflowable items in parallel.
	 */
	private static int RESEARCH_VIEW_COUNT = 2;
	
	private EpubManagerImpl manager;
	private InnerListener innerListener;
	private EpubManagerImpl.Params params = new EpubManagerImpl.Params();

    private Key key;
    private int totalPage;
    private boolean needCalculation;
    private boolean calculated = false;
    private boolean calculating = false;
    
    private List<Itemref> itemrefs;
    /**
     * Navigation items per nav id in document order, including items without href; the JSON arrays
     * saved to the database use this same order.
     */
    private MultiMap<String, Item> navItemMap = new MultiMap<String, Item>();
    /**
     * Per nav id, the items that have an href, grouped by spine index, so an item's pages can be
     * set as soon as its spine item is measured.
     */
    private Map<String, MultiMap<Integer, Item>> navItemrefMap = new HashMap<String, MultiMap<Integer, Item>>();
    /**
     * Toc items whose page is known, sorted for getTocItemInPage.
     */
    private List<Item> sortedTocItems = new ArrayList<Item>();
    private EpubResearchView[] researchViews;
    /**
     * Spine index below which every item already has a non-negative count, so the next-item scan
     * can start there.
     */
    private int minIndex;
    
    private boolean destroyed;
    private long time;
    
	/**
	 * If the package document is null, itemrefs stays null and every later load returns false.
	 */
	PageLoader(EpubManagerImpl manager) {
		this.manager = manager;
		this.researchViews = new EpubResearchView[RESEARCH_VIEW_COUNT];
		
		PackageDocument packageDoc = manager.getPackageDocument();
		if (packageDoc == null) return;
		
		this.itemrefs = packageDoc.getSpine().getItemrefs();

		if (packageDoc.getNavigationDocument() != null
				&& packageDoc.getNavigationDocument().getNavMap() != null) {
			for (String key : packageDoc.getNavigationDocument().getNavMap()
					.keySet()) {
				Nav nav = packageDoc.getNavigationDocument().getNavMap()
						.get(key);

				MultiMap<Integer, Item> navItemrefMap = new MultiMap<Integer, Item>();
				for (Item navItem : nav.getItems()) {
					this.navItemMap.add(key, navItem);

					// Items without an href stay in navItemMap so saved arrays line up, but are
					// not indexed by spine item.
					if (!NamoUtil.isEmpty(navItem.getHref()))
						navItemrefMap.add(navItem.getItemrefIndex(), navItem);
				}
				this.navItemrefMap.put(key, navItemrefMap);
			}
		}
	}
	
	void destroy() {
		destroyAllViews();
		
		this.manager = null;
		this.destroyed = true;
	}
	
	/**
	 * Maps a 0..1 fraction to a 1-based page: 0.5 of 7 pages gives round(3.5) = 4, and 0.01 of 10
	 * pages gives round(0.1) = 0, which is raised to 1.
	 */
	public static int multiplyPercentage(float percentage, int maxPage) {
		if (percentage <= 0) return 1;
		if (percentage >= 1) return maxPage;
		
		int multiplied = Math.round(percentage * maxPage);
		return multiplied == 0 ? 1 : multiplied;
	}
	
	/**
	 * With spreads, pages pair as 1-2, 3-4, and the odd page is returned: page 4 gives 2 * (3 / 2)
	 * + 1 = 3, and page 3 also gives 3.
	 */
	public static int getPrecedingPage(int page, boolean pageSpread) {
		if (pageSpread)    // if page spread, find left side
			return 2 * ((page - 1) / 2) + 1;
		return page;
	}
	
	/**
	 * Example: 0.5 of 10 pages with offset 1 gives (5 + 1) / 10 = 0.6.
	 */
	public static float getOffsetPercentage(float percentage, int maxPage, int offset) {
		return (float)(multiplyPercentage(percentage, maxPage) + offset) / maxPage;
	}

	@SuppressWarnings("unchecked")
	boolean load(EpubManagerImpl.Params params) {
		if (destroyed || manager.getPackageDocument() == null || this.itemrefs == null)
			return false;

		this.params.set(params);
		this.minIndex = 0;
		
		// make key
		Key key = new Key(manager.getPackageDocument().getEpubDbId(), params, manager.getSettings());
		// An equal key means the current counts already fit this layout, so nothing is reset.
		if (this.key != null && this.key.equals(key))
			return false;
		
		// reset
		this.calculated = false;
		// A fresh listener makes callbacks from views of an earlier load fail their identity check
		// and be ignored.
		this.innerListener = new InnerListener();
		destroyAllViews();
		this.calculating = false;
		
		this.key = key;

		EpubDBImpl db = manager.getDB();
		
		// Ensures a row exists for this key before counts are read from it and later updated.
		boolean isPagesCreated = db.isPagesCreated(this.key);
		if (!isPagesCreated)
			db.insertPages(this.key);
		
		// load saved pages
		int[] itemrefPageCounts = db.getItemrefPageCounts(this.key);
		JSONObject navItemPages = db.getNavItemPages(this.key);
		
		// set itemref page counts
		if (itemrefPageCounts != null) {
			this.needCalculation = false;
			for (int i = 0, l = this.itemrefs.size(); i < l; i++) {
				// Assumes the saved array has an entry for every spine item.
				int pageCount = itemrefPageCounts[i];
				// An item left in the calculating state by an interrupted run is measured again.
				if (pageCount == PAGE_CALCULATING)
					pageCount = PAGE_NOT_CALCULATED;
				
				if (!this.needCalculation && pageCount == PAGE_NOT_CALCULATED)
					this.needCalculation = true;
				
				this.itemrefs.get(i).setPageCount(pageCount);
			}
		} else {
			this.needCalculation = true;
			
			for (int i = 0, l = this.itemrefs.size(); i < l; i++) {
				this.itemrefs.get(i).setPageCount(PAGE_NOT_CALCULATED);
			}
		}
		LogUtil.i(TAG, "need to calculate : " + this.needCalculation);
		
		// set toc item page
		for (String id : this.navItemMap.keySet()) {
			if (navItemPages != null) {
				// Saved arrays are indexed in navItemMap order; optInt yields 0 for a missing
				// index.
				JSONArray arr = navItemPages.optJSONArray(id);
				
				for (int i = 0, l = this.navItemMap.get(id).size(); i < l; i++)
					this.navItemMap.get(id).get(i).setPageInItemref(arr.optInt(i));
			} else {
				for (int i = 0, l = this.navItemMap.get(id).size(); i < l; i++)
					this.navItemMap.get(id).get(i).setPageInItemref(PAGE_NOT_CALCULATED);
			}
		}
		
		// start calculation
		if (this.needCalculation) {
			// The calculation is posted to run later on the EPUB view's thread; the destroyed
			// check covers a destroy that happens before it runs.
			manager.getEpubView().post(new Runnable() {
				@Override
				public void run() {
					if (destroyed)
            			return;
					
					calculatePrePaginated();
				}
			});
		} else {
			// All counts were restored, so the end is reported at once with isSavedData true.
			this.calculated = true;
			onPageCalculationEnd(true);
		}
		
		return true;
	}
	
	boolean needCalculation() {
		return this.needCalculation;
	}
	
	boolean isCalculationFinished() {
		return this.calculated;
	}
	
	int getTotalPage() {
		return this.totalPage;
	}
	
	Key getKey() {
		return this.key;
	}
	
	/**
	 * Adds the item's 1-based page to the pages before it: sum 20, count 10, 0.35 gives round(3.5)
	 * = 4, so page 24.
	 */
	int getPage(int itemrefIndex, float percentage) {
		if (itemrefIndex < 0 || itemrefIndex >= this.itemrefs.size())
			return 0;
		
		Itemref itemref = this.itemrefs.get(itemrefIndex);
		return itemref.getPageCountSum() + multiplyPercentage(percentage, itemref.getPageCount());
	}
	
	/**
	 * Example: sum 20 and page 3 in the item give page 23; an index out of range gives 0.
	 */
	int getPage(int itemrefIndex, int pageInItemref) {
		if (itemrefIndex < 0 || itemrefIndex >= this.itemrefs.size())
			return 0;
		
		Itemref itemref = this.itemrefs.get(itemrefIndex);
		return itemref.getPageCountSum() + pageInItemref;
	}
	
	int getPage(Item tocItem) {
		// No range check here; the toc item's spine index must be valid.
		return this.itemrefs.get(tocItem.getItemrefIndex()).getPageCountSum() + tocItem.getPageInItemref();
	}
	
	// get spine item at page.
	Itemref getItemrefAtPage(int page) {
		// Returns the last linear item whose page sum is below page, stopping at a negative sum.
		// With sums 0, 10, 25, page 10 gives the first item and page 11 the second; a page of 0 or
		// less gives null.
		Itemref temp = null;
		for (Itemref itemref : this.itemrefs) {
			if (!itemref.isLinear())
				continue;
			
			if (itemref.getPageCountSum() < 0 || itemref.getPageCountSum() >= page)
				break;
			
			temp = itemref;
		}
		return temp;
	}
	
	// get toc item in page.
	Item getTocItemInPage(int page) {
		// Returns the last toc item whose page is at or before page, relying on the ascending
		// sort; null if none is that early.
		if (this.sortedTocItems.size() <= 0)
			return null;
		
		Item temp = null;
		for (Item tocItem : this.sortedTocItems) {
			if (tocItem.getPage() > page)
				break;

			temp = tocItem;
		}
		return temp;
	}
	
	private void destroyAllViews() {
		// After destroy the manager is null, so this returns early; destroy calls it before
		// setting destroyed.
		if (destroyed || this.researchViews == null)
			return;

		for (int i = 0; i < RESEARCH_VIEW_COUNT; i++) {
			EpubResearchView view = this.researchViews[i];
			if (view == null)
				continue;
			
			manager.getEpubView().removeView(view);

			view.destroy();
			this.researchViews[i] = null;
		}
	}
	
	private void calculatePrePaginated() {
		// Skips re-entry while a calculation is running.
		if (this.calculating)
			return;

		this.calculating = true;
		this.calculated = false;

		onPageCalculationStart();
		
		for (Itemref itemref : this.itemrefs) {
			// Non-linear items get 0 pages and are never measured.
			if (!itemref.isLinear()) {
				itemref.setPageCount(PAGE_NOT_REQUIERED);
				continue;
			}

			if (itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED
					&& itemref.getPageCount() == PAGE_NOT_CALCULATED) {
				// Pre-paginated items always count as one page, so their nav items sit on page 1
				// of the item.
				itemref.setPageCount(1);

				for (String id : this.navItemrefMap.keySet()) {
					for (Item navItem : this.navItemrefMap.get(id).get(itemref.getIndex()))
						navItem.setPageInItemref(1);
				}
				LogUtil.i(TAG, "[" + itemref.getIndex() + "] pre_paginated");
			}
		}
		// Saves these counts before the reflowable items are measured.
		onPageCalculationProgress();
		
		calculateReflowable();
	}
	
	private void calculateReflowable() {
		// Creates every research view, lets each start one item, and leaves all later items to the
		// listener callbacks.
		if (destroyed)
			return;
		
		this.minIndex = 0;
		
		int count = 0;
		for (int i = 0;i < RESEARCH_VIEW_COUNT;i++) {
			EpubResearchView view = new EpubResearchView(manager, this.innerListener);
			view.setPageCalculationListener(this.innerListener);

			manager.getEpubView().addView(view, 0);
			this.researchViews[i] = view;
			
			count++;
		}

		for (int i = 0;i < count;i++)
			calculateNextReflowableItem();
	}
	
	private synchronized void calculateNextReflowableItem() { 
		// Scans from minIndex and takes the first pending item, advancing minIndex while counts
		// are still non-negative. With counts 5, 3, -2, -1 from index 0, minIndex becomes 1 and
		// item 3 is chosen. When no count is negative the calculation ends; when the only
		// negatives are being measured, it returns and waits for that view's callback.
		if (destroyed || this.calculated)
			return;
		
		boolean notFound = true;
		Itemref nextItemref = null;
		for (int i = this.minIndex;i < this.itemrefs.size();i++) {
			Itemref itemref = this.itemrefs.get(i);
			
			if (itemref.getPageCount() < 0)
				notFound = false;
			
			if (notFound) {
				if (i > this.minIndex)
					this.minIndex = i;
			}
			
			if (itemref.getPageCount() == PAGE_NOT_CALCULATED) {
				nextItemref = itemref;
				break;
			}
		}
		
		if (notFound) {
			this.calculated = true;
			destroyAllViews();
			onPageCalculationEnd(false);
			return;
		}
		
		if (nextItemref == null)
			return;
		
		EpubResearchView view = null;
		// A view that is not valid is idle; a view is marked invalid again after its item is
		// finished.
		for (int i = 0; i < RESEARCH_VIEW_COUNT; i++) {
			if (!this.researchViews[i].isValid()) {
				view = this.researchViews[i];
				break;
			}
		}

		// Marked before loading so the other view's scan skips this item.
		nextItemref.setPageCount(PAGE_CALCULATING);
		view.load(nextItemref, this.params);
    }
	
	private void onPageCalculationStart() {
		manager.onPageCalculationStart();

		this.time = System.currentTimeMillis();
		LogUtil.i(TAG, "calculation start");
	}
	
	private void onPageCalculationProgress() {
		// Writes the whole count array and, per nav id, the item pages in navItemMap order, which
		// is the order load reads them back. Non-linear items count as calculated since their
		// count is 0.
		if (destroyed)
			return;
		
		int calculatedItemrefsCount = 0;
		
		int[] itemrefPageCounts = new int[this.itemrefs.size()];
		for (Itemref itemref : this.itemrefs) {
			itemrefPageCounts[itemref.getIndex()] = itemref.getPageCount();

			if (itemref.getPageCount() >= 0)
				calculatedItemrefsCount++;
		}
		manager.getDB().updateItemrefPageCounts(this.key, itemrefPageCounts);
		
		JSONObject navItemPages = new JSONObject();
		for (String id : this.navItemMap.keySet()) {
			JSONArray arr = new JSONArray();
			
			for (Item navItem : this.navItemMap.get(id))
				arr.put(navItem.getPageInItemref());
			
			try {
				navItemPages.put(id, arr);
			} catch (JSONException e) {
			}
		}
		manager.getDB().updateTocItemPages(this.key, navItemPages);
		
		manager.onPageCalculationProgress(calculatedItemrefsCount, this.itemrefs.size());
	}
	
	private void onPageCalculationEnd(boolean isSavedData) {
		// The previous total is kept to report whether the total changed.
		int totalPage = this.totalPage;
		
		this.totalPage = 0;
		// Each item's sum is the total of the counts before it: counts 3, 0, 5 give sums 0, 3, 3
		// and a total of 8.
		for (Itemref itemref : this.itemrefs) {
			itemref.setPageCountSum(this.totalPage);
			this.totalPage += itemref.getPageCount();
		}
		
		this.sortedTocItems.clear();
		// Only the "toc" nav is used; items still pending or without a spine index are left out.
		for (Item tocItem : this.navItemMap.get("toc")) {
			if (tocItem.getPageInItemref() == PAGE_NOT_CALCULATED || tocItem.getItemrefIndex() < 0)
				continue;
			
			tocItem.setPage(getPage(tocItem));
			this.sortedTocItems.add(tocItem);
		}
		// getTocItemInPage expects this list in ascending page order.
		Collections.sort(this.sortedTocItems);
		
		this.calculating = false;
		
		manager.onPageCalculationEnd(isSavedData, totalPage != this.totalPage);
		
		LogUtil.i(TAG, "onPageCalculationEnd : " + (isSavedData ? "already calculated." : "" + (System.currentTimeMillis() - this.time) + "ms"));
	}
	
	/**
	 * 캐시키
	 *  - 버전|EPUB ID|EPUB width, height|rendition spread reflowable, pre-paginated|스타일(폰트껑, 폰트, 라인간격)|패딩(outer, top, inner, bottom)|full,left,right frame([left,top,right,bottom][left,top,right,bottom][left,top,right,bottom])
	 */
	class Key {
		/**
		 * VERSION leads the key string, so changing it makes every stored key differ.
		 */
		private static final int VERSION = 1;
		private static final String SEPARATOR = "|";
		private static final String SUB_SEPARATOR = ",";
		
		private long epubDbId;
		private String key;

		/**
		 * A missing frame drawable leaves its padding at zero. Any change to a part of the string
		 * yields a new key and so a separate database row.
		 */
		public Key(long epubDbId, EpubManagerImpl.Params params, EpubSettings settings) {
			this.epubDbId = epubDbId;
			
			Rect fullFramePadding = new Rect();
			Drawable fullFrame = params.theme.getFrameDrawable(FrameType.FULL);
			if (fullFrame != null)
				fullFrame.getPadding(fullFramePadding);
			
			Rect leftFramePadding = new Rect();
			Drawable leftFrame = params.theme.getFrameDrawable(FrameType.LEFT);
			if (leftFrame != null)
				leftFrame.getPadding(leftFramePadding);
			
			Rect rightFramePadding = new Rect();
			Drawable rightFrame = params.theme.getFrameDrawable(FrameType.RIGHT);
			if (rightFrame != null)
				rightFrame.getPadding(rightFramePadding);
			
			this.key = "" + VERSION +
					SEPARATOR + epubDbId +
					SEPARATOR + "" + params.width + SUB_SEPARATOR + params.height +
					SEPARATOR + settings.defaultReflowableRenditionSpread.getValue() + SUB_SEPARATOR + settings.defaultPrePaginatedRenditionSpread.getValue() + 
					SEPARATOR + toStyleString(params.style) +
					SEPARATOR + toPaddingString(settings.padding) +
					SEPARATOR + toRectString(fullFramePadding) + toRectString(leftFramePadding) + toRectString(rightFramePadding);
		}
		
		@Override
		public String toString() {
			return this.key;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof Key))
				return false;

			// Keys are equal only when their composed strings match.
			return toString() != null && toString().equals(((Key)obj).toString());
		}
		
		public long getEpubDbId() {
			return this.epubDbId;
		}
		
		private String toStyleString(Style style) {
			return style.fontFamily
					+ SUB_SEPARATOR + style.fontSize
					+ SUB_SEPARATOR + style.lineHeight;
		}
		
		private String toRectString(Rect rect) {
			return "[" + rect.left + SUB_SEPARATOR + rect.top + SUB_SEPARATOR + rect.right + SUB_SEPARATOR + rect.bottom + "]";
		}
		
		private String toPaddingString(Padding padding) {
			return padding.getOuter() + SUB_SEPARATOR + padding.getTop() + SUB_SEPARATOR + padding.getInner() + SUB_SEPARATOR + padding.getBottom();
		}
	}

	private class InnerListener implements EpubResearchView.Listener,
			EpubResearchView.PageCalculationListener {
		
		@Override
		public void onLoaded(EpubResearchView researchView) {
			// Nothing beyond the guard; results arrive through onPageCalculated.
			if (destroyed || this != innerListener)
            	return;

		}
		
		@Override
	    public void onPageCalculated(EpubResearchView researchView, int totalPage) {
			// Stores the count, then collects per nav id the fragments of nav items in this spine
			// item. Items without a fragment start the item, so they get page 1. If any fragment
			// exists, the view computes the fragment pages and the item finishes in
			// onFragmentPageCalculated; otherwise it finishes here.
			if (destroyed || this != innerListener || calculated)
            	return;
			
			final Itemref itemref = researchView.getItemref();
			itemref.setPageCount(totalPage);
			
			JSONObject json = new JSONObject();
			boolean hasFragment = false;
			for (String id : navItemrefMap.keySet()) {
				JSONArray array = new JSONArray();
				
				for (int i = 0, l = navItemrefMap.get(id).get(itemref.getIndex()).size();i < l;i++) {
					Item navItem = navItemrefMap.get(id).get(itemref.getIndex()).get(i);
					
					try {
						array.put(i, navItem.getFragment());
					} catch (JSONException e) {
					}

					// A missing fragment reads back as null from the array.
					if ((array.isNull(i) ? null : array.optString(i)) == null) {
						navItem.setPageInItemref(1);
					} else {
						hasFragment = true;
					}
				}
				
				try {
					json.put(id, array);
				} catch (JSONException e) {
				}
			}
			
			if (hasFragment) {
				researchView.calculateFragmentPages(json);
			} else {
				LogUtil.d(TAG, "[" + itemref.getIndex() + "] reflowable : pageCount = " + totalPage);

				onPageCalculationProgress();
	            // Marks the view idle so calculateNextReflowableItem can give it the next item.
	            researchView.invalid();
	            
	            calculateNextReflowableItem();
			}
	    }
		
		@Override
		public void onFragmentPageCalculated(EpubResearchView researchView, JSONObject json) {
			// Reads json "pages", one array per nav id, in the same index order as the request; a
			// missing entry leaves that item's page unchanged.
			if (destroyed || this != innerListener || calculated)
            	return;

			final Itemref itemref = researchView.getItemref();
			
			for (String id : navItemrefMap.keySet()) {
				for (int i = 0, l = navItemrefMap.get(id).get(itemref.getIndex()).size();i < l;i++) {
					Item navItem = navItemrefMap.get(id).get(itemref.getIndex()).get(i);
					
					try {
						navItem.setPageInItemref(json.getJSONObject("pages").getJSONArray(id).getInt(i));
					} catch (JSONException e) {
					}
				}
			}

			LogUtil.d(TAG, "[" + itemref.getIndex() + "] reflowable : pageCount = " + itemref.getPageCount());

			onPageCalculationProgress();
            researchView.invalid();

            calculateNextReflowableItem();
		}
	}
	
	interface Listener {
		void onPageCalculationStart();
		/**
		 * The counts passed are the spine items with a non-negative page count and all spine
		 * items.
		 */
		void onPageCalculationProgress(int calcuatedItemrefsCount, int totalItemrefsCount);
		void onPageCalculationEnd(boolean isSavedData, boolean isPageChanged);
	}
}
