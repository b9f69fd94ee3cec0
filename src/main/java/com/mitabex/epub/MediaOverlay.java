/*
 * Drives media overlay playback for the one or two sides on screen. setupSmil parses one SMIL
 * document per side and tags each par with the manifest item and fragment that its text points to.
 * It also collects, for each audio file, the set of its clipEnd values. findParToPlay walks the
 * SMIL DOM from the current par, or from a par picked from the fragments on the visible pages, to
 * the next par that skippability does not exclude. prepareSrt turns the clip ends of
 * currentAudioSrc into a SubRip file and attaches it to mediaPlayer as a timed-text source.
 * cleanUp resets page state, and destroy also releases the player and deletes the file.
 */
package com.mitabex.epub;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;

import com.mitabex.epub.model.PackageDocument.Manifest.Item;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class MediaOverlay {

	EpubProvider provider;
	EpubManagerImpl manager;
	/**
	 * Keyed by resolved href. setParItemAttributes tags only pars whose text href is a key here,
	 * so this map must be filled before setupSmil runs.
	 */
	Map<String, Item> moItemHrefMap = new HashMap<String, Item>();
	boolean turnedOn = false;
	int playerChecksum = 0;
	Itemref leftItemref;
	Itemref rightItemref;
	Item leftSmilItem;
	Item rightSmilItem;
	/**
	 * Node lists from the parsed SMIL of each side. findParToPlay scans them to locate the par it
	 * starts from.
	 */
	NodeList leftParList;
	NodeList rightParList;
	/**
	 * Maps an audio URL to its clipEnd values. The map is null when the side's SMIL has no audio
	 * element, and prepareSrt replaces any -1 entry with the audio's last millisecond.
	 */
	Map<String, HashSet<Integer>> leftSrtMap;
	Map<String, HashSet<Integer>> rightSrtMap;
	Document leftSmil;
	Document rightSmil;
	boolean leftViewHasMO;
	boolean rightViewHasMO;
	boolean isOnLeft;
	boolean isPlaying;
	boolean isSeeking;	
	boolean toNextPage = true;
	Element currentPar;
	Element targetPar;
	String currentFragment;
	/**
	 * Maps a fragment id to JSON data from the showing view. findParToPlay reads "page" and
	 * "epub:type" from it.
	 */
	Map<String, JSONObject> mediaOverlayMap;
	String currentAudioSrc;
	File currentSrtFile;
	Item srtSmilItem;
	/**
	 * Both values are -1 after cleanUp. clipEnd stays -1 for a par without a clip end until
	 * seekToClipBegin fills it in.
	 */
	int clipBegin;
	int clipEnd;
	boolean needReload;
	boolean needSrtReload;
	MediaPlayer mediaPlayer;
	/**
	 * findParToPlay loops over this array without a null check, so it must be assigned before the
	 * first call.
	 */
	String[] skippability;

	MediaOverlay( EpubProvider provider, EpubManagerImpl manager ) {
		this.provider = provider;
		this.manager = manager;
	}

	/**
	 * Clears the page state, releases the player and deletes the temporary SRT file. provider is
	 * dropped last, so the object is not reused after this.
	 */
	void destroy() {
		cleanUp();
		cleanUpMediaPlayer();
		if ( currentSrtFile != null ) currentSrtFile.delete();
		currentSrtFile = null;
		provider = null;
	}

	/**
	 * Resets only the per-page state. mediaPlayer, currentSrtFile, moItemHrefMap, skippability,
	 * currentPar and isOnLeft all survive a page change.
	 */
	void cleanUp() {
		leftSmil = rightSmil = null;
		leftSmilItem = rightSmilItem = null;
		leftItemref = rightItemref = null;
		leftParList = rightParList = null;
		leftViewHasMO = rightViewHasMO = false;
		targetPar = null;
		mediaOverlayMap = null;
		clipBegin = clipEnd = -1;	
	}

	/**
	 * Needs a prepared mediaPlayer. With 60000 ms of audio and no clip end, clipEnd becomes 59999
	 * before the seek to clipBegin.
	 */
	void seekToClipBegin(){
		// A par without clipEnd plays to the end of its audio.
		if ( clipEnd == -1 ) clipEnd = mediaPlayer.getDuration() - 1;
		// isSeeking is raised before the seek starts, and no code in this class lowers it again.
		isSeeking = true;
		mediaPlayer.seekTo( clipBegin );
	}

	/**
	 * Can be called repeatedly: a null player is skipped, and the field is null afterwards in
	 * every case.
	 */
	void cleanUpMediaPlayer() {
		if( mediaPlayer != null ){
			mediaPlayer.release();
		}
		mediaPlayer = null;
	}

	/**
	 * The caller must first set leftSmilItem or rightSmilItem for this side, because both the par
	 * tagging and the audio URL resolution read it. The smil, parList and srtMap are stored for
	 * the chosen side only.
	 */
	void setupSmil( String smilAbsUrl, boolean isLeft ) throws Exception{
		LogUtil.d("mediaOverlay","setupSmil");
		URL url = new URL( smilAbsUrl );
		InputStream is = url.openStream();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// keep external entities out of the parsed document where the parser allows it
		try {
			dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		} catch ( ParserConfigurationException e ) { }
		DocumentBuilder db = dbf.newDocumentBuilder();
		Item smilItem = isLeft ? leftSmilItem : rightSmilItem;
		Document smil;
		// The stream is closed whether or not parsing throws. A parse error still propagates to
		// the caller.
		try {
			smil = db.parse( is );
		} finally {
			is.close();
		}

		//par element 의 속성에 추가적인 데이타 넣기
		NodeList parList = smil.getElementsByTagName( "par" );
		setParItemAttributes( parList, isLeft );

		//clipEnd obtain
		NodeList audioNodeList = smil.getElementsByTagName( "audio" );
		// Clip ends are grouped by the absolute, encoded URL of each audio file. The HashSet drops
		// duplicates, so two audio elements ending at the same time give a single entry.
		Map<String, HashSet<Integer>> srtMap = new HashMap<String, HashSet<Integer>>();
		int l = audioNodeList.getLength();
		for( int i = 0; i < l; i++ ) {
			Element audioElement = (Element)audioNodeList.item( i );
			//src
			String absUrl = NamoUtil.encode( NamoUtil.resolve( smilItem.getAbsoluteUrl(), NamoUtil.trim( audioElement, "src" ) ) );
			if( srtMap.get( absUrl ) == null ) {
				srtMap.put( absUrl, new HashSet<Integer>() );							
			} 
			srtMap.get( absUrl ).add( NamoUtil.parseClockValue( NamoUtil.trim( audioElement, "clipEnd" ) ) );			
		} 
		// An empty map is stored as null, and prepareSrt treats null as having no subtitle data.
		if( srtMap.isEmpty() ){
			srtMap = null;
		}
		if( isLeft ){
			leftSmil = smil;
			leftSrtMap = srtMap;
			leftParList = parList;			
		}else{
			rightSmil = smil;
			rightSrtMap = srtMap;
			rightParList = parList;
		}
	}

	//par 아이템에 리소스 정보와 data-fragement 추가 
	private void setParItemAttributes( NodeList parList, boolean onLeft ) {
		// The text src is split at its last '#'. For example "ch1.xhtml#p3" gives href "ch1.xhtml"
		// and fragment "p3". A src with no '#', or with '#' at index 0, keeps the whole href and
		// leaves the fragment null. The href is then resolved against the side's SMIL item href.
		LogUtil.d("mediaOverlay","setParItemAttributes");
		int l = parList.getLength();
		for( int i = 0; i < l; i++ ) {
			Element par = (Element)parList.item(i);
			NodeList elementList = par.getElementsByTagName( "text" );
			if ( 0 < elementList.getLength() ) {
				Element text = (Element) elementList.item( 0 );
				String href = NamoUtil.trim( text, "src" );
				int fragmentIndex = NamoUtil.trim( text, "src" ).lastIndexOf("#");
				String fragment = null;
				if ( fragmentIndex > 0 ) {
					fragment = href.substring( fragmentIndex + 1 );
					href = href.substring( 0, fragmentIndex );
				}
				href = NamoUtil.resolve( onLeft ? leftSmilItem.getHref() : rightSmilItem.getHref(), href );
				// Pars whose text points outside moItemHrefMap get no namo_mo attributes, so
				// getAttribute in findParToPlay returns an empty string for them.
				if( moItemHrefMap.containsKey( href ) ){
					//smil smil 파일과 fragment 를 넣음
					par.setAttribute( "namo_mo_href", href );
					// id of the item that references this file
					par.setAttribute( "namo_mo_item", moItemHrefMap.get( href ).getId() );
					par.setAttribute( "namo_mo_fragment", fragment );
				}				
			}
		}
	}

	private void printCurrentMOState(){
		LogUtil.d("mediaOverlay","current par : " + currentPar );
		LogUtil.d("mediaOverlay","current fragment : " + currentFragment );
		LogUtil.d("mediaOverlay","target par : " + targetPar );
	}

	/**
	 * Returns the next par to play in the direction given by toNext. It returns null when no
	 * starting par is found or when the walk climbs past the document root. With no currentPar it
	 * first picks a side and a fragment. After a page change it prefers the manager state's
	 * fragment when that itemref is a side that has media overlay. Otherwise it takes the first
	 * key of the map that fits the visible pages when moving forward, or the last such key when
	 * moving back. escape starts the walk from the parent node.
	 */
	Element findParToPlay( Element currentPar, boolean toNext, boolean escape, boolean pageChanged ) {
		LogUtil.d("mediaOverlay","findParToPlay");
		printCurrentMOState();

		// This is false when the start par was looked up, so the first loop pass checks that par
		// itself instead of stepping past it.
		boolean toNextFromCurrentPar = true;
		Node n = currentPar;
		if ( n == null ) {
			toNextFromCurrentPar = false;

			if ( pageChanged ) {
				currentFragment = null;
				if ( manager.getState().fragment != null ) {
					currentFragment = manager.getState().fragment;
					if ( leftViewHasMO && manager.getState().itemrefIndex == manager.getShowingView().getLeftItemref().getIndex() ) {
						isOnLeft = true;
					} else if ( rightViewHasMO && manager.getState().itemrefIndex == manager.getShowingView().getRightItemref().getIndex() ) {
						isOnLeft = false;
					} else {
						currentFragment = null;
					}
					mediaOverlayMap = isOnLeft ? manager.getShowingView().getLeftMediaOverlayMap() : manager.getShowingView().getRightMediaOverlayMap();
					// A fragment missing from the chosen side's map is dropped, so the page-based
					// search below runs instead.
					if ( !mediaOverlayMap.containsKey( currentFragment ) ) {
						currentFragment = null;
					}
				}
			}
			if ( currentFragment == null ) {
				if ( pageChanged ) {
					// On a two-sided spread the starting side follows reading order. In LTR,
					// moving forward starts on the left; in RTL, moving forward starts on the
					// right; moving back reverses both.
					if ( leftViewHasMO && rightViewHasMO ) {
						if ( manager.getParams().pageProgressionDirection == PageProgressionDirection.LTR ) {
							isOnLeft = toNext;
						} else {
							isOnLeft = !toNext;
						}
					} else if ( leftViewHasMO ) {
						isOnLeft = true;
					} else if ( rightViewHasMO ) {
						isOnLeft = false;
					}				
				}
				mediaOverlayMap = isOnLeft ? manager.getShowingView().getLeftMediaOverlayMap() : manager.getShowingView().getRightMediaOverlayMap();
				LogUtil.d("mediaOverlay","isOnLeft : " + isOnLeft );
				// A fixed-layout view shows its whole item, so every fragment key qualifies
				// without a page check.
				if ( manager.getShowingView().getContent().getRenditionLayout() == RenditionLayout.PRE_PAGINATED ) {
					for ( String key : mediaOverlayMap.keySet() ) {
						currentFragment = key;
						if ( toNext ) {
							break;
						}
					}
				} else {
					for ( String key : mediaOverlayMap.keySet() ) {
						int fragmentPage = mediaOverlayMap.get( key ).optInt( "page" );
						// This is the window of visible pages. With percentage 0.5 and 10 pages,
						// minPage is 5; when 2 pages are showing, maxPage is 7, so fragments on
						// pages 5 and 6 qualify.
						int minPage = Math.round( manager.getShowingView().getParams().percentage * manager.getShowingView().getPageCount() );
						int maxPage = minPage + manager.getShowingView().getPageCountShowing();
						if ( fragmentPage >= minPage && fragmentPage < maxPage ) {
							currentFragment = key;
							if ( toNext ) {
								break;
							}
						}
					}
					// In RTL with both sides active, a chosen fragment whose page lies beyond the
					// window's start is moved to the left side.
					if ( leftViewHasMO && rightViewHasMO && manager.getParams().pageProgressionDirection == PageProgressionDirection.RTL ) {
						if ( mediaOverlayMap.get( currentFragment ).optInt( "page" ) > ( manager.getShowingView().getParams().percentage * manager.getShowingView().getPageCount() ) ) {
							isOnLeft = true;
						}
					}
				}				
			}
			// Matches both the fragment and the side's own item id, so pars in a shared SMIL that
			// point at another item are ignored.
			if( isOnLeft ){
				int l = leftParList.getLength();
				for ( int i = 0; i < l; i++ ) {
					Element par = (Element)leftParList.item( i );
					if ( par.getAttribute( "namo_mo_fragment" ).equals( currentFragment ) && par.getAttribute( "namo_mo_item" ).equals( leftItemref.getItem().getId() ) ) {
						n = par;
						break;
					}
				}
			}else{
				int l = rightParList.getLength();
				for ( int i = 0; i < l; i++ ) {
					Element par = (Element)rightParList.item(i);
					if ( par.getAttribute( "namo_mo_fragment" ).equals( currentFragment ) && par.getAttribute( "namo_mo_item" ).equals( rightItemref.getItem().getId() ) ) {
						n = par;
						break;
					}
				}
			}
		}
		// Fills the map when the walk starts from a given par, for example after cleanUp has
		// cleared it.
		if ( mediaOverlayMap == null ) {
			mediaOverlayMap = isOnLeft ? manager.getShowingView().getLeftMediaOverlayMap() : manager.getShowingView().getRightMediaOverlayMap();
		}

		boolean goChild = true;
		// Moving to the parent with descent blocked makes the next step go to the parent's
		// sibling. This skips the rest of the current par's subtree.
		if ( escape ) {
			n = n.getParentNode();
			goChild = false;
		}
		// Walks the tree in pre-order, forward or reversed. It descends into children when
		// allowed, otherwise takes the sibling, and otherwise climbs to the parent with descent
		// blocked so that the parent's children are not visited twice. It stops at the first par
		// that is not skipped.
		while ( n != null ) {			
			if ( toNextFromCurrentPar ) {
				if ( goChild && n.getChildNodes().getLength() > 0 ) {
					n = toNext ? n.getFirstChild() : n.getLastChild();
				} else if ( toNext ) {
					if ( n.getNextSibling() == null ) {
						n = n.getParentNode();
						goChild = false;
						continue;
					} else {
						n = n.getNextSibling();
						goChild = true;
					}
				} else {
					if ( n.getPreviousSibling() == null ) {
						n = n.getParentNode();
						goChild = false;
						continue;
					} else {
						n = n.getPreviousSibling();
						goChild = true;
					}
				}
				// Climbing past the root yields null, which ends the search with a null result.
				if ( n == null ) {
					break;
				}
			}
			toNextFromCurrentPar = true;
			if ( "par".equalsIgnoreCase( n.getNodeName() ) ) { 
				currentFragment = ((Element)n).getAttribute( "namo_mo_fragment" );
				JSONObject currentFragmentObject = mediaOverlayMap.get( currentFragment );
				// A par whose fragment the view's map does not hold stops the walk, and that par
				// is returned.
				if ( currentFragmentObject == null ) {
					break;
				}
				boolean continueFlag = false;
				// A par is skipped when its epub:type equals a non-empty entry of skippability. A
				// missing epub:type is compared as null and never matches.
				for ( int i = 0 ; i < skippability.length ; i ++ ) {
					if ( !NamoUtil.isEmpty( skippability[i] ) && skippability[i].equals( currentFragmentObject.isNull( "epub:type" ) ? null : currentFragmentObject.optString( "epub:type" ) ) ) {
						continueFlag = true; 
						break;
					}
				}	
				if ( !continueFlag ) {				
					break;
				}
			}
		}
		toNextPage = true;

		return (Element)n;
	}

	@SuppressLint("NewApi")
	void prepareSrt(){
		try {
			// The previous temporary file is removed first. currentSrtFile is assigned only in
			// this method, so at most one such file is kept.
			if ( currentSrtFile != null ) {
				currentSrtFile.delete();
				currentSrtFile = null;
			}
			if ( (isOnLeft ? leftSrtMap : rightSrtMap) != null ) {
				// Copies the set into a list so that -1 entries can be replaced and extra end
				// times appended. A URL with no entry throws here and leaves through the outer
				// catch.
				List<Integer> clipEndList = new ArrayList<Integer>( isOnLeft ? leftSrtMap.get( currentAudioSrc ) : rightSrtMap.get( currentAudioSrc ) );
				for ( int i = 0; i < clipEndList.size(); i++ ) {
					if ( clipEndList.get( i ) == -1 ) {
						clipEndList.set( i, mediaPlayer.getDuration() - 1 );
					}
				}
				clipEndList.add( mediaPlayer.getDuration() - 1 );
				clipEndList.add( 212400000 ); // closing cue end time
				Collections.sort( clipEndList );
				StringBuffer sb = new StringBuffer();
				int l = clipEndList.size();
				// One cue is written per neighbouring pair, and each cue's text is its start time.
				// For clip ends {3000, -1} with a duration of 10000, the sorted list is 3000,
				// 9999, 9999, closing. That gives cues 3000→9999, 9999→9999 and 9999→closing.
				for ( int i = 1; i < l; i++ ) {
					sb.append( i );
					sb.append( "\n" );						
					sb.append( NamoUtil.timeIntToSrtString( clipEndList.get( i - 1 ) ) );
					sb.append( " --> " );
					sb.append( NamoUtil.timeIntToSrtString( clipEndList.get( i ) ) );
					sb.append( "\n" );
					sb.append( clipEndList.get( i - 1 ) );
					sb.append( "\n\n" );
				}

				// An IOException leaves currentSrtFile null, so the addTimedTextSource call below
				// throws into the outer catch.
				File dir = manager.getContext().getExternalCacheDir(); 
				try {
					File srtFile = File.createTempFile( "namo_srt_temp", ".tmp", dir );
					FileWriter fileWriter = new FileWriter( srtFile );
					BufferedWriter bw = new BufferedWriter( fileWriter );
					bw.write( sb.toString() );
					bw.close();
					currentSrtFile = srtFile;
					// Records which SMIL item the current file was built from.
					srtSmilItem = isOnLeft ? leftSmilItem : rightSmilItem;
				} catch ( IOException e ) { }
			}
			mediaPlayer.addTimedTextSource( currentSrtFile.getAbsolutePath(), "application/x-subrip" );
			for( int i = 0 ; i < mediaPlayer.getTrackInfo().length ; i ++ ) {
				if ( mediaPlayer.getTrackInfo()[i].getTrackType() == 3 ) {
					mediaPlayer.selectTrack(i);
				}
			}
		} catch (Exception e){ }
	}
}
