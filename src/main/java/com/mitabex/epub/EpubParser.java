/*
 * Contract for parsing one epub: parse reports start, results and errors to a Listener, destroy
 * releases the parser, and ParseMode selects strict or normal handling.
 */
package com.mitabex.epub;

import com.mitabex.epub.model.Epub;

public interface EpubParser {

	static enum ParseMode {

		STRICT, NORMAL;

	}

	interface Listener {

		void onParseStart(EpubParser parser);

		void onParseCompleteInBackground(EpubParser parser, Epub epub);

		void onParseComplete(EpubParser parser, Epub epub);

		void onParseError(EpubParser parser, EpubException e);

	}

	void parse(Listener listener);

	void destroy();

}
