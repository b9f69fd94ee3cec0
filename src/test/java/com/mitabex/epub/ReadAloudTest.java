/*
 * Drives media-overlay playback and text to speech through the manager. It checks, via
 * PageScript's call log and Robolectric's MediaPlayer shadow, which fragment the page is told to
 * highlight and where the audio stands. Each step waits for a reader event, and idle advances the
 * clock so the shadow player moves on. A last test checks that text typed into a page's input is
 * written back into that chapter's page when it is served again.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ReadAloudTest extends ReaderTestBase {

    MediaPlayer player() throws Exception {
        // Reaches the player held by the manager's private overlay field through reflection.
        Field mo = EpubManagerImpl.class.getDeclaredField("mo");
        mo.setAccessible(true);
        return ((MediaOverlay) mo.get(manager)).mediaPlayer;
    }

    static String lastFragment() throws Exception {
        // The fragment of the latest playMediaOverlay call, or null before any such call.
        List<JSONObject> calls = PageScript.calls("playMediaOverlay");
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).getString("fragment");
    }

    /** Waits until the page is told to highlight this fragment, as the clip of its par plays. */
    void playing(String fragment, int clipBegin) throws Exception {
        ReaderActivity.waitFor(() -> {
            try {
                return fragment.equals(lastFragment()) && player().isPlaying();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, fragment + " after " + app.events);
        // The position must lie within 300 ms after the par's clipBegin, which allows for the time
        // spent waiting.
        int position = player().getCurrentPosition();
        assertTrue(fragment + " at " + position, position >= clipBegin && position < clipBegin + 300);
    }

    /** Opens the book with its media overlay and gives the audio that its first chapter plays. */
    DataSource openWithMediaOverlay() throws Exception {
        EpubSettings settings = new EpubSettings();
        settings.useMediaOverlay = true;
        open(settings);
        // The DataSource is built from the content URL of the chapter's audio, so media info
        // registered for it applies when the player is given that URL.
        return DataSource.toDataSource(app, Uri.parse(provider.toContentUrl("OEBPS/audio/c1.mp3")));
    }

    @Test
    public void readsAloudParByPar() throws Exception {
        // the audio device: Robolectric's player, with the length of the book's clip
        ShadowMediaPlayer.addMediaInfo(openWithMediaOverlay(), new ShadowMediaPlayer.MediaInfo(8000, 0));
        step(() -> manager.changePage(), "moReady");
        // its loading is told once, before it is ready
        assertEquals(1, app.count("moLoading"));
        assertTrue(app.events.indexOf("moLoading") < app.events.indexOf("moReady"));

        step(() -> manager.playPauseMediaOverlay(), "moStart");
        playing("p1", 0);
        // Moving past 2000 ms moves the highlight from p1 to p2.
        idle(2100);
        playing("p2", 2000);
        // Escaping goes on to p4 at 5000 ms, leaving out p3.
        step(() -> manager.escapeMediaOverlay(), "moStart");
        playing("p4", 5000);
        // p4 has no clipEnd: it plays on to the end of the audio
        idle(1000);
        assertEquals("p4", lastFragment());
        // 6000 ms is still short of the 8000 ms audio, so no end has been reported.
        assertFalse(app.has("moEnd"));

        step(() -> manager.moveToPreviousMediaOverlay(), "moStart");
        playing("p3", 4000);
        step(() -> manager.moveToNextMediaOverlay(), "moStart");
        playing("p4", 5000);
        // Once pagebreak is skippable, moving back from p3 goes straight to p1, passing over p2.
        manager.setMediaOverlaySkippability(new String[] { "pagebreak" });
        step(() -> manager.moveToPreviousMediaOverlay(), "moStart");
        playing("p3", 4000);
        step(() -> manager.moveToPreviousMediaOverlay(), "moStart");
        playing("p1", 0);

        manager.setMediaOverlayVolume(0.3f);
        assertEquals(0.3f, manager.getMediaOverlayVolume(), 0f);
        step(() -> manager.playPauseMediaOverlay(), "moStop");
        assertFalse(player().isPlaying());
        // Pausing is passed on to the page as well as to the player.
        assertTrue(PageScript.calls("pauseMediaOverlay").size() > 0);

        // touch to play: a tap on a fragment plays its par
        step(() -> tap(160, 200, "{nodeName:'p', attributes:{id:'p3'}, hasClickable:false, mediaOverlay:'p3'}"), "moStart");
        playing("p3", 4000);
        step(() -> manager.moveToNextMediaOverlay(), "moStart");
        playing("p4", 5000);
        // From p4 at about 5000 ms, 3500 ms more passes the 8000 ms end, and moEnd follows.
        step(() -> idle(3500), "moEnd");
    }

    @Test
    public void anAudioFileThatCannotBeReadLeavesTheOverlayUnready() throws Exception {
        // Registering an exception for this source makes the shadow player throw when it is given
        // the source.
        ShadowMediaPlayer.addException(openWithMediaOverlay(), new java.io.IOException("unreadable"));
        step(() -> manager.changePage(), "moLoading");
        ReaderActivity.waitFor(() -> {
            try {
                return player() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, "the player");
        // Half a second more shows that moReady never follows moLoading.
        idle(500);
        assertFalse(app.has("moReady"));
    }

    @Test
    public void textToSpeechFollowsThePage() throws Exception {
        openAtFirstPage();
        // Going by the assertions below, index 1 becomes sentence, 2 sentenceMode, 4 tt_use and 6
        // tt_total.
        String[] data = { "", "1", "sentence", "0", "true", "0", "10", "0", "0", "0", "0", "0" };
        manager.setTTSData(data);
        JSONObject sent = PageScript.calls("setTTSData").get(0);
        assertEquals(1, sent.getInt("sentence"));
        assertEquals("sentence", sent.getString("sentenceMode"));
        assertTrue(sent.getBoolean("tt_use"));
        assertEquals(10, sent.getInt("tt_total"));

        // These replies are stored in advance and delivered synchronously through PageScript's
        // default case.
        PageScript.answers.put("startTTS", new JSONObject().put("callbackName", "onTTSChanged").put("selectedText", "Chapter One"));
        PageScript.answers.put("nextTTS", new JSONObject().put("callbackName", "onTTSChanged").put("selectedText", "Paragraph 1 of the chapter."));
        step(() -> manager.startTTS("left"), "tts Chapter One");
        assertEquals("left", PageScript.calls("startTTS").get(0).getString("startPage"));
        step(() -> manager.nextTTS(), "tts Paragraph 1 of the chapter.");
        manager.pauseTTS();
        manager.stopTTS();
        assertEquals(1, PageScript.calls("pauseTTS").size());
        assertEquals(1, PageScript.calls("stopTTS").size());
    }

    /**
     * Fetches a spine item with If-Modified-Since set to now, so the request looks like a
     * revalidation of a cached copy. The body read back must still carry the current inputs.
     */
    String served(int index) throws Exception {
        String url = manager.getEpub().getFirstPackageDocument().getSpine().getItemrefs().get(index).getItem().getAbsoluteUrl()
                + "?nel_ii=" + index + "&nel_cw=300&nel_ch=374";
        // as the WebView asks again for a page that it keeps in its cache
        java.net.URLConnection c = new URL(url).openConnection();
        c.setIfModifiedSince(System.currentTimeMillis());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void textTypedIntoAPageStaysWithThatPage() throws Exception {
        openAtFirstPage();
        // Page 5 lies in spine item 1, which is why text typed there shows only in served(1).
        step(() -> manager.changePage(5), "pageChanged 5 ");
        // the page reports what the reader typed
        shownWebView().onCallback("{\"callbackName\":\"onTextChanged\",\"id\":\"answer\",\"text\":\"forty-two\"}");
        String pushed = "namo.initialTextInputs.push({\"id\":\"answer\",\"value\":\"forty-two\"});";
        assertTrue(served(1).contains(pushed));
        assertFalse(served(0).contains("namo.initialTextInputs.push"));
        // an input of the same id in another chapter keeps its own text
        step(() -> manager.changePage(1), "pageChanged 1 ");
        shownWebView().onCallback("{\"callbackName\":\"onTextChanged\",\"id\":\"answer\",\"text\":\"seven\"}");
        assertTrue(served(0).contains("namo.initialTextInputs.push({\"id\":\"answer\",\"value\":\"seven\"});"));
        assertTrue(served(1).contains(pushed));
    }
}
