/*
 * Checks that EpubCFI parses ranges, points, assertions, escapes and offsets, that malformed
 * strings throw EpubCFIException, and that sorting orders CFIs by steps, then offset, placing a
 * range by its start.
 */
package com.mitabex.epub.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EpubCFITest {

    @Test
    public void aRangeWithAssertionsAndEscapesParsesAndWritesBack() throws Exception {
        // Caret escapes keep ^[ ^] and ^, inside assertions; toString reproduces the input, while
        // the start and end strings join the shared path after the indirection, /4[body01], with
        // each range part.
        String s = "epubcfi(/6/4[chap^[1^],x]!/4[body01],/10[para^]05]/3:10,/16/1:3)";
        EpubCFI cfi = new EpubCFI(s);
        assertEquals(s, cfi.toString());
        assertEquals("/4[body01]/10[para^]05]/3:10", cfi.getStartString());
        assertEquals("/4[body01]/16/1:3", cfi.getEndString());
        EpubCFI.Step spine = cfi.getPath().getStepList().get(1);
        assertEquals(4, spine.getIndex());
        assertEquals("chap^[1^],x", spine.getAssertion());
        assertTrue(spine.isIndirection());
        EpubCFI.Step text = cfi.getStartSubPath().getStepList().getLast();
        assertEquals(3, text.getIndex());
        assertEquals(10, text.getCharacterOffset());
        assertEquals("epubcfi(/6/4!/4,/10/3:10,/16/1:3)", cfi.toNoAssertionString());
        // A differing assertion still matches, but /6/6 does not, so the step index decides.
        assertTrue(cfi.isSameIndirection(new EpubCFI("epubcfi(/6/4[other]!)")));
        assertFalse(cfi.isSameIndirection(new EpubCFI("epubcfi(/6/6!)")));
    }

    @Test
    public void aPointCfiHasNoEndAndOffsetsInOrder() throws Exception {
        // Single quotes inside the wrapper are accepted; ~2.5 is the temporal offset and @10:20 a
        // spatial x:y pair, so y is 20.
        EpubCFI cfi = new EpubCFI("epubcfi('/6/2!/4/2/1:5~2.5@10:20')");
        assertEquals("/4/2/1:5~2.5@10:20", cfi.getStartString());
        assertNull(cfi.getEndString());
        EpubCFI.Step last = cfi.getPath().getStepList().getLast();
        assertEquals(5, last.getCharacterOffset());
        assertEquals(2.5f, last.getTemporalOffset(), 0f);
        assertEquals(20f, last.getSpatialOffsetY(), 0f);
        assertEquals("epubcfi(/6/8!)", new EpubCFI("/6/8!").toString());
    }

    @Test
    public void malformedCfisThrow() {
        // Each must throw EpubCFIException; any other exception also fails the test.
        for (String bad : new String[] { null, "", "epubcfi(/6/!)", "epubcfi(/6/x!)", "epubcfi(/6/4!,/x/2:1,/4)" }) {
            try {
                new EpubCFI(bad);
                throw new AssertionError("accepted " + bad);
            } catch (EpubCFI.EpubCFIException expected) {
            }
        }
    }

    @Test
    public void cfisOrderByStepsThenOffsetAndARangeByItsStart() throws Exception {
        java.util.List<EpubCFI> list = new java.util.ArrayList<EpubCFI>();
        for (String c : new String[] { "epubcfi(/6/6!/4/2/1:0)", "epubcfi(/6/4!/4/10/3:12)", "epubcfi(/6/4!/4/10,/3:11,/5:2)",
                "epubcfi(/6/4!/4/10/3:10)", "epubcfi(/6/4!/4/8)", "epubcfi(/6/4!/4/10)" })
            list.add(new EpubCFI(c));
        // Step indexes compare numerically, so /4/8 precedes /4/10; a path that prefixes another
        // sorts first, and the range sorts by its start /3:11, between 3:10 and 3:12.
        java.util.Collections.sort(list);
        assertEquals("[epubcfi(/6/4!/4/8), epubcfi(/6/4!/4/10), epubcfi(/6/4!/4/10/3:10), epubcfi(/6/4!/4/10,/3:11,/5:2), "
                + "epubcfi(/6/4!/4/10/3:12), epubcfi(/6/6!/4/2/1:0)]", list.toString());
    }
}
