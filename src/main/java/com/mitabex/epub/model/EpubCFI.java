/*
 * Parses EPUB CFI location strings into a Path plus, for ranges, start and end sub paths, each a
 * list of Step objects carrying an index, an indirection flag, an assertion and optional
 * character, temporal and spatial offsets. The constructor accepts strings with or without the
 * epubcfi(...) wrapper, splits ranges on commas after masking bracketed assertions, builds the
 * Path and moves the part of the path after its first indirection onto the front of each sub path.
 * compareTo orders CFIs by the steps of their start, and isSameIndirection checks whether two
 * paths pass through the same indirection step. Every parse failure reaches callers as
 * EpubCFIException.
 */
package com.mitabex.epub.model;

import com.mitabex.util.NamoUtil;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpubCFI implements Comparable<EpubCFI> {

	public static class EpubCFIException extends Exception {
		private static final long serialVersionUID = 1L;

		public EpubCFIException(Throwable th) {
			super(th);
		}
	}

	public static class Step {
		private String cfiString;
		private String cfiStringNoAssertion;
		private String assertion;
		private boolean indirection;
		private int index;
		private int characterOffset;
		private float temporalOffset;
		private float spatialOffsetX;
		private float spatialOffsetY;

		/**
		 * Parses one step in a fixed order: leading '/', assertion, trailing '!', index, then
		 * optional ':' offset, '~' time and '@' x:y coordinates; text left after these is ignored.
		 * E.g. "/6[chap01ref]!" gives assertion chap01ref, indirection true, index 6, and "/3:10"
		 * gives index 3, character offset 10.
		 */
		public Step(String stepString) throws EpubCFIException {
			try {
				Pattern p;
				Matcher m;

				/*
				 * 
				 * 	index	<number>
				 *  indirection 	"!"
				 *  assertion 	"[" <any characters> "]"
				 *  character offset 	":" <character offset number>
				 *  temporal offset	"~" <time offset number>
				 *  spatial offset 	"@" <coordinates>
				 * 
				 */
				//"/" <index> { ["!"] && ["[" <string> "]"] && [":" <offset>] || ["~" <time offset>] || ["@" <spatial offset>] }

				//check step start with '/'
				if (stepString.indexOf("/") != 0)
					throw (new IllegalArgumentException());

				cfiString = stepString;
				if (stepString.contains("[") && stepString.contains("]"))
					assertion = stepString.substring(stepString.indexOf("[") + 1, stepString.lastIndexOf("]"));

				cfiStringNoAssertion = EpubCFI.removeAssertion(stepString);
				String temp = cfiStringNoAssertion;

				// The '!' is checked before the index so that "/6!" is read as index 6; a '!'
				// anywhere but the end, as in "/6!:3", is not treated as indirection.
				if (temp.charAt(temp.length() - 1) == '!') {
					indirection = true;
					temp = temp.substring(0, temp.length() - 1);
				}

				p = Pattern.compile("^/(\\d+)");
				m = p.matcher(temp);
				if (m.find()) {
					index = Integer.parseInt(m.group(1));
					temp = temp.substring(m.group().length());
				} else 
					throw (new IllegalArgumentException());


				p = Pattern.compile("^:(\\d+)");
				m = p.matcher(temp);
				if (m.find()) {
					characterOffset = Integer.parseInt(m.group(1));
					temp = temp.substring(m.group().length());
				}

				p = Pattern.compile("^~(\\d+\\.?\\d*)");
				m = p.matcher(temp);
				if (m.find()) {
					temporalOffset = Float.parseFloat(m.group(1));
					temp = temp.substring(m.group().length());
				}

				p = Pattern.compile("^@(\\d+\\.?\\d*):(\\d+\\.?\\d*)");
				m = p.matcher(temp);
				if (m.find()) {
					spatialOffsetX = Float.parseFloat(m.group(1));
					spatialOffsetY = Float.parseFloat(m.group(2));
					temp = temp.substring(m.group().length());
				}
			} catch (Exception e) {
				// Any failure, such as a missing index or a number too large for int, is wrapped
				// so callers handle one exception type.
				throw new EpubCFIException(e);
			}

		}

		@Override
		public String toString() {
			return cfiString;
		}

		public String toNoAssertionString() {
			return cfiStringNoAssertion;
		}

		public String info() {
			StringBuilder sb = new StringBuilder();
			sb.append("index = ")
			.append(index)
			.append(", character offset = ")
			.append(characterOffset)
			.append(", temporal offset = ")
			.append(temporalOffset)
			.append(", spatial offset = (")
			.append(spatialOffsetX)
			.append(":")
			.append(spatialOffsetY)
			.append("), indirection = ")
			.append(indirection)
			.append(", assertion = ")
			.append(assertion);
			return sb.toString();
		}

		public String getStep() {
			return cfiString;
		}

		public String getAssertion() {
			return assertion;
		}

		public boolean isIndirection() {
			return indirection;
		}

		public int getIndex() {
			return index;
		}

		public int getCharacterOffset() {
			return characterOffset;
		}

		public float getTemporalOffset() {
			return temporalOffset;
		}

		public float getSpatialOffsetX() {
			return spatialOffsetX;
		}

		public float getSpatialOffsetY() {
			return spatialOffsetY;
		}
	}

	public static class Path {
		private String cfiString;
		private String cfiStringNoAssertion;
		private String cfiStringAfterIndirection;
		private LinkedList<Step> stepList;

		/**
		 * Splitting on '/' yields an empty first piece for the leading slash, which is skipped,
		 * and each remaining piece is re-prefixed with '/' before parsing as a Step.
		 */
		public Path(String pathString) throws EpubCFIException {
			try {
				cfiString = pathString;
				cfiStringNoAssertion = EpubCFI.removeAssertion(pathString);
				stepList = new LinkedList<Step>();

				// /4/2/6[chap01ref]/2[body01]/4[para05]/3:10
				String[] stepStringList = pathString.split("/");

				for (String stepString : stepStringList) {

					if (NamoUtil.isEmpty(stepString)) continue;

					stepList.add(new Step("/" + stepString));
				}

				// Collects the full text of every step after the first indirection step; e.g.
				// "/6/4!/4[body01]/10" gives "/4[body01]/10", and a path with no indirection gives
				// an empty string.
				StringBuilder sb = new StringBuilder();
				boolean find = false;
				for (Step step : stepList) {
					if (find == false) {
						if (step.indirection) {
							find = true;
							continue;
						}
					} else {
						sb.append(step.getStep());
					}
				}

				cfiStringAfterIndirection = sb.toString();
			} catch (EpubCFIException e) {
				throw e;
			} catch (Exception e) {
				throw new EpubCFIException(e);
			}
		}

		public LinkedList<Step> getStepList() {
			return stepList;
		}

		@Override
		public String toString() {
			return cfiString;
		}

		public String toNoAssertionString() {
			return cfiStringNoAssertion;
		}

		public String toAfterIndirectionString() {
			return cfiStringAfterIndirection;
		}

		/**
		 * Cuts the path back to its steps up to and including the first indirection, rebuilds both
		 * strings from those steps, and returns the removed tail text. E.g. "/6/4!/4/10" becomes
		 * "/6/4!" and returns "/4/10". Without any indirection, i ends at the list size,
		 * removeCount is -1, nothing is removed and "" is returned.
		 */
		public String clipIndirection() {
			String temp = cfiStringAfterIndirection;
			cfiString = "";
			cfiStringNoAssertion = "";
			cfiStringAfterIndirection = "";
			int i;
			for (i = 0; i < stepList.size(); i++) {
				Step step = stepList.get(i);
				cfiString += step.getStep();
				cfiStringNoAssertion += step.toNoAssertionString();

				if (step.indirection) {
					break;
				}
			}

			int removeCount = stepList.size() - 1 - i;

			for (i = 0; i < removeCount; i++) {
				stepList.removeLast();
			}

			return temp;
		}

		/**
		 * True only when both paths reach an indirection step at the same position with equal
		 * indexes and every earlier step index matches; assertions and offsets are ignored, and a
		 * path without indirection always gives false.
		 */
		public boolean isSameIndirection(Path other) {
			LinkedList<Step> otherStepList = other.getStepList();

			int i=0;
			for (; i < stepList.size(); i++) {
				if (i >= otherStepList.size()) 
					return false;

				Step step = stepList.get(i);
				Step otherStep = otherStepList.get(i);
				if (step.indirection) {
					if (otherStep.indirection == true) {
						if (step.index == otherStep.index) 
							return true;
						else 
							return false;
					} else {
						return false;
					}
				} else {
					if (step.index == otherStep.index) {
						continue;
					} else {
						return false;
					}
				}
			}

			return false;
		}
	}

	// CFI의 문자열 형태: e.g. epubcfi(/4/2/6[chap01ref]/2[body01],/4[para05]/3:10, /4[para05]/3:30)
	public EpubCFI(String cfiString) throws EpubCFIException {
		try {
			Pattern p;
			Matcher m;

			if (NamoUtil.isEmpty(cfiString)) {
				throw new EpubCFIException(new NullPointerException());
			}

			String pathString = null;
			String startSubPathString = null;
			String endSubPathString = null;

			if (cfiString.startsWith("epubcfi")) {

				// The quoted form epubcfi('...') is rewritten to epubcfi(...) so the fixed offsets
				// below apply; substring(9) skips the nine characters of epubcfi('.
				if (cfiString.startsWith("epubcfi('") && cfiString.endsWith("')")) 
					cfiString = "epubcfi(" + cfiString.substring(9, cfiString.length() - 2) + ")";

				this.cfiString =cfiString;

				String pathTemp = cfiString.substring(8, cfiString.length() - 1);

				// assertion 안의 ','로 잘리지 않도록 escape 문자와 assertion을 같은 길이의 'x'로 치환
				String temp = pathTemp.replaceAll("\\^(\\[|\\])", "xx");

				// Each bracketed assertion becomes the same number of 'x' characters, so a comma
				// inside it is not a split point and piece lengths still index into pathTemp.
				p = Pattern.compile("\\[[^\\]]*\\]");
				m = p.matcher(temp);
				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll(".","x")));
				}
				m.appendTail(sb);
				temp = sb.toString();

				//	','로 path, start sub path, end sub path를 구분
				String[] arr = temp.split(",");

				// Pieces are cut from pathTemp by the masked piece lengths plus one per comma;
				// e.g. "/6/4!/4,/2:1,/2:5" gives path "/6/4!/4", start pathTemp[8,12) "/2:1" and
				// end pathTemp[13,17) "/2:5".
				pathString = pathTemp.substring(0, arr[0].length()).trim();
				if (arr.length > 1)
					startSubPathString = pathTemp.substring(arr[0].length() + 1, arr[0].length() + arr[1].length() + 1);
				if (arr.length > 2)
					endSubPathString = pathTemp.substring(arr[0].length() + arr[1].length() + 2, arr[0].length() + arr[1].length() + arr[2].length() + 2);
			} else {
				// A string without the prefix is taken whole as the path, with no range splitting;
				// only the stored text gets the wrapper.
				pathString = cfiString;
				cfiString = "epubcfi(" + cfiString + ")";
				this.cfiString = cfiString;
			}

			this.cfiStringNoAssertion = removeAssertion(cfiString);

			this.path = new Path(pathString);

			// indirection이 있는 경우 clipping 하고 그 이후 부분을 보관함. 즉, sub path에는 path가 생략될 수 있기 때문
			if (startSubPathString != null) {
				// Sub paths are made full in-document paths: with path "/6/4!/4/2" and start
				// "/2:1", the path becomes "/6/4!" and start "/4/2/2:1". When the path ends in an
				// indirection step nothing is clipped; an empty path throws from getLast and is
				// wrapped below.
				if (path.getStepList().getLast().indirection == false) {
					String pathAfterIndirection = path.clipIndirection();

					startSubPathString = pathAfterIndirection + startSubPathString;
					if (endSubPathString != null) {
						endSubPathString = pathAfterIndirection + endSubPathString;
					}

				}

			}

			if (startSubPathString != null) {
				startSubPath = new Path(startSubPathString);
			}
			if (endSubPathString != null) {
				endSubPath = new Path(endSubPathString);
			}

		} catch (EpubCFIException e) {
			throw e;
		} catch (Exception e) {
			throw new EpubCFIException(e);
		}
	}

	/**
	 * Escaped brackets are removed first so they cannot close an assertion early; e.g.
	 * "/6[chap01ref]!/4" becomes "/6!/4".
	 */
	public static String removeAssertion(String cfiString) {
		return cfiString.replaceAll("\\^(\\[|\\])", "").replaceAll("\\[[^\\]]*\\]", "");
	}

	@Override
	public String toString() {
		return cfiString;
	}

	public String toNoAssertionString() {
		return cfiStringNoAssertion;
	}

	public String getStartString() {
		if (startSubPath != null) {
			return startSubPath.toString();
		} else {
			return path.toAfterIndirectionString();
		}	
	}

	public String getEndString() {
		if (endSubPath != null) {
			return endSubPath.toString();	
		} else {
			return null;
		}
	}

	/**
	 * Orders CFIs by their position in the book: step by step on the indexes, then the character
	 * offset. A range compares by its start.
	 */
	@Override
	public int compareTo(EpubCFI other) {
		// Compares the combined start steps pairwise; at the first depth where index or character
		// offset differs that decides, e.g. /6/4!/4/2:1 sorts before /6/4!/4/2:5. If one list is a
		// prefix of the other the shorter sorts first; temporal and spatial offsets and assertions
		// play no part.
		LinkedList<Step> steps = getStartSteps();
		LinkedList<Step> otherSteps = other.getStartSteps();
		for (int i = 0; i < steps.size() && i < otherSteps.size(); i++) {
			Step step = steps.get(i);
			Step otherStep = otherSteps.get(i);
			if (step.index != otherStep.index)
				return step.index < otherStep.index ? -1 : 1;
			if (step.characterOffset != otherStep.characterOffset)
				return step.characterOffset < otherStep.characterOffset ? -1 : 1;
		}
		return steps.size() - otherSteps.size();
	}

	private LinkedList<Step> getStartSteps() {
		// Copies the path's steps so appending the start sub path does not change the Path's own
		// list.
		LinkedList<Step> steps = new LinkedList<Step>(path.getStepList());
		if (startSubPath != null)
			steps.addAll(startSubPath.getStepList());
		return steps;
	}

	private String cfiString;
	private String cfiStringNoAssertion;
	private Path path;
	private Path startSubPath;
	private Path endSubPath;

	public boolean isSameIndirection(EpubCFI other) {

		if (path == null || other == null || other.getPath() == null) {
			return false;
		}

		return path.isSameIndirection(other.getPath());
	}

	public Path getPath() {
		return path;
	}

	public Path getStartSubPath() {
		return startSubPath;
	}

	public Path getEndSubPath() {
		return endSubPath;
	}
}
