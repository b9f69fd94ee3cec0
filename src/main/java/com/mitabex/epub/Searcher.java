/*
 * Searches for a keyword through the linear spine items one at a time with a single research view,
 * turning hits into SearchResult objects with full CFIs and book-wide pages. search resets state
 * and creates the view, and searchNext loads the next linear item. onLoaded runs the search on it,
 * and onSearched reports the results and moves on, until the items run out or the result limit is
 * reached.
 */
package com.mitabex.epub;

import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Searcher {
	private EpubManagerImpl manager;
	private EpubManagerImpl.Params params = new EpubManagerImpl.Params();
	private EpubResearchView researchView;

	private InnerListener innerListener;
	
	private List<Itemref> itemrefs;
	
	private int index;
	private int totalCount;
	
	private boolean destroyed;
	
	Searcher(EpubManagerImpl manager) {
		this.manager = manager;
	}
	
	void destroy() {
		destroyAllViews();
		
		this.manager = null;
		this.destroyed = true;
	}

	void search(EpubManagerImpl.Params params) {
		if (destroyed || manager.getPackageDocument() == null)
			return;
		
		this.itemrefs = manager.getPackageDocument().getSpine().getItemrefs();
		this.params.set(params);
		// Starts at -1 so the first searchNext loads index 0.
		this.index = -1;
		this.innerListener = new InnerListener();
		
		destroyAllViews();

		this.researchView = new EpubResearchView(manager, this.innerListener);
		this.researchView.setSearchListener(this.innerListener);

		manager.getEpubView().addView(researchView, 0);
		manager.onSearchStart();

		this.totalCount = 0;
		
		searchNext();
	}
	
	void stop() {
		// Clearing the listener makes pending callbacks fail their identity check and makes
		// searchNext return, so the search goes no further.
		this.innerListener = null;
	}
	
	private void destroyAllViews() {
		if (destroyed)
			return;
		
		if (this.researchView != null) {
			manager.getEpubView().removeView(this.researchView);

			this.researchView.destroy();
			this.researchView = null;
		}
	}
	
	private void searchNext() {
		// Recurses past non-linear items; after the last item the view is removed and the end is
		// reported.
		if (destroyed || this.innerListener == null)
			return;
		
		this.index++;
		if (this.index >= this.itemrefs.size()) {
			manager.getEpubView().removeView(this.researchView);

			this.researchView.destroy();
			this.researchView = null;
			
			manager.onSearchEnd();
		} else if (this.itemrefs.get(this.index).isLinear()) {
			this.researchView.load(this.itemrefs.get(this.index), this.params);
		} else
			searchNext();
	}

	interface Listener {
		void onSearchStart();
		void onSearchProgress(int position, int totalCount, List<SearchResult> searchResults);
		void onSearchStopped(int position, int totalCount, List<SearchResult> searchResults);
		void onSearchEnd();
	}
	
	private class InnerListener implements EpubResearchView.Listener, EpubResearchView.SearchListener {
		@Override
		public void onLoaded(EpubResearchView researchView) {
			if (destroyed || this != innerListener)
            	return;
			
			Searcher.this.researchView.search(Searcher.this.params.keyword, 
    				manager.getSettings().searchResultPrevTextLength, manager.getSettings().searchResultNextTextLength);
		}
		
		@Override
		public void onSearched(EpubResearchView researchView, Itemref itemref, JSONArray searchResults) {
			if (destroyed || this != innerListener || searchResults == null)
            	return;
			
			List<SearchResult> list = new ArrayList<SearchResult>();
			// The spine path is joined with the hit's start and end offsets into a range CFI of
			// the form epubcfi(path,start,end).
			String partialCfi = itemref.getCfi().getPath().toString();

			for (int i = 0; i < searchResults.length(); i++) {
				JSONObject res = searchResults.optJSONObject(i);
				
				SearchResult result = new SearchResult();
				result.setItemrefIndex(itemref.getIndex());
				result.setKeyword(res.isNull("keyword") ? null : res.optString("keyword"));
				result.setPrevText(res.isNull("prevText") ? null : res.optString("prevText"));
				result.setNextText(res.isNull("nextText") ? null : res.optString("nextText"));
				result.setCfi("epubcfi(" + partialCfi + "," + res.optString("startCfi") + "," + res.optString("endCfi") + ")");
				// Uses the page sums set by page calculation, plus the hit's page within the item.
				result.setPage(itemref.getPageCountSum() + res.optInt("page"));
				list.add(result);

				Searcher.this.totalCount++;

				// At the limit the partial list is reported as stopped and searchNext is not
				// called, so the search ends there.
				if (Searcher.this.totalCount >= manager.getSettings().searchResultLimitCount) {
					manager.onSearchStopped(itemref.getIndex(), itemrefs.size(), list);

					return;
				}
			}
			
			manager.onSearchProgress(itemref.getIndex(), itemrefs.size(), list);
			
			searchNext();
		}
	}
}
