/*
 * Drives a real RadioPlayer under Robolectric against a local StreamServer and checks the
 * callbacks it makes, each recorded as a short string in events. A test calls play, then pumps the
 * main looper with until or idle while the server and the player's own threads run in real time.
 * It then reads the outcome from events, the server's recorded requests, shown toasts and the
 * player's public fields. Setting server.down makes every later request fail, which is how starts,
 * stalls and reconnects are made to fail.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, event list and
     * player.
     */
    private final StreamServer server = new StreamServer();
    private final List<String> events = new ArrayList<>();
    private final RadioPlayer radio = new RadioPlayer(RuntimeEnvironment.getApplication());

    public RadioPlayerTest() throws Exception {
        // Every callback appends its name and arguments, e.g. onStopped(7, 1234) adds "stopped 7
        // 1234"; assertions compare these exact strings, so a format changed here must be changed
        // there too.
        radio.setListener(new PlayerBase.PlayerListener() {
            public void onReconnect(String error, StreamInfo stream, boolean reset) { events.add("reconnect " + reset); }
            public void onStopped(int streamId, long position) { events.add("stopped " + streamId + " " + position); }
            public void onTitle(String title) { events.add("title " + title); }
            public void onProgress(long duration, long position) { events.add("progress " + duration + " " + position); }
            public void onBuffering(int percent) { events.add("buffering " + percent); }
            public void onEnded(long duration) { events.add("ended " + duration); }
            public void onPrepared() { events.add("prepared"); }
            public void onPaused() { events.add("paused"); }
            public void onPositionSync(long position) { events.add("sync " + position); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The player is stopped before the server closes; closing the server socket ends its
        // accept thread.
        radio.stop();
        server.close();
    }

    /**
     * Builds a fresh StreamInfo on the server's URL; the returned object is the one the player
     * holds, so a test can see fields the player changes, such as hls.
     */
    private StreamInfo play(int id, String path, int encoding) {
        StreamInfo stream = new StreamInfo();
        stream.id = id;
        stream.url = server.url(path);
        radio.play(true, stream, encoding);
        return stream;
    }

    /** Runs the main looper on Robolectric's clock until done, for at most 10 s of real time. */
    private void until(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each step, so this returns at once if it already holds;
        // each pass moves Robolectric's clock 50 ms and runs due main-thread work, then sleeps 5
        // ms of real time so the server and player threads can progress.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out; events: " + events, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper for about that many milliseconds of Robolectric's clock. */
    private void idle(long millis) throws InterruptedException {
        // SystemClock here is Robolectric's clock, which moves only when until idles the looper,
        // so idle(6000) takes about 120 passes of 50 ms.
        long end = SystemClock.uptimeMillis() + millis;
        until(() -> SystemClock.uptimeMillis() >= end);
    }

    private String last(String prefix) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith(prefix)) return events.get(i);
        }
        // An empty string, not null, means no such event yet, which is what the isEmpty waits test
        // for.
        return "";
    }

    private long lastProgress() {
        String progress = last("progress ");
        // Events read "progress <duration> <position>", so index 2 is the position; -1 when there
        // is none lets "> 0" wait for the first nonzero position.
        return progress.isEmpty() ? -1 : Long.parseLong(progress.split(" ")[2]);
    }

    @Test
    public void playsProgressiveStation() throws Exception {
        play(1, "/live", 0);
        until(() -> lastProgress() > 0);
        assertTrue(events.contains("buffering 0"));
        assertTrue(events.contains("buffering 50"));
        assertTrue(events.contains("prepared"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("sync ")));
        assertTrue(radio.isPlaying);
    }

    @Test
    public void playsHlsWithRefererForGlobecast() throws Exception {
        StreamInfo stream = new StreamInfo();
        // The path contains "playlist", so the server answers with its HLS playlist; the host name
        // sits in the path, so it is part of the URL while requests still reach the local server.
        stream.url = server.url("/cdn-globecast.akamaized.net/playlist");
        stream.hls = true;
        radio.play(true, stream, 0);
        until(() -> !last("ended").isEmpty());
        assertTrue(events.contains("prepared"));
        // Two 2 s segments give the reported duration of 4000 ms.
        assertEquals("ended 4000", last("ended"));
        // seg.mp3 is relative to the playlist URL, so segment requests land here too and the
        // referer loop below covers them as well as the playlist.
        assertTrue(server.requests.stream().anyMatch(r -> r.get(":path").endsWith("/seg.mp3")));
        server.requests.forEach(r -> assertEquals("http://www.radio2m.ma/", r.get("referer")));
    }

    @Test
    public void playsLive365WithUserAgent() throws Exception {
        play(3, "/radio.live365.com/a1", 0);
        until(() -> events.contains("prepared"));
        // The first recorded request is the stream request itself, made to the path holding that
        // host name.
        assertEquals(StreamInfo.USER_AGENT, server.requests.get(0).get("user-agent"));
        assertEquals("1", server.requests.get(0).get("icy-metadata"));
    }

    private String title(String title, String charset, int encoding) throws Exception {
        // The title is set as raw bytes in the given charset and the server sends them unchanged,
        // so the decoding under test is the player's.
        server.title = title.getBytes(charset);
        events.clear();
        // Each call starts a new stream under id 4, replacing the one before, and events were
        // cleared so last finds only this stream's title.
        play(4, "/live", encoding);
        until(() -> !last("title ").isEmpty());
        return last("title ");
    }

    @Test
    public void cleansStreamTitles() throws Exception {
        // Expected: leading space dropped, &amp; unescaped, tags removed, '+' made a space and
        // "&uid=" dropped, leaving the 7.
        assertEquals("title Tom & Jerry live now 7",
                title(" Tom &amp; Jerry <b>live</b>+now&uid=7", "UTF-8", 0));
        // Only digits and punctuation must still give a title event, with empty text.
        assertEquals("title ", title("12 - 34 #5", "UTF-8", 0));
        // With encoding 2 the windows-1251 bytes must come back as the same text.
        assertEquals("title Привет мир, новая песня",
                title("Привет мир, новая песня", "windows-1251", 2));
    }

    @Test
    public void stopReportsStreamAndPosition() throws Exception {
        play(7, "/live", 0);
        until(() -> lastProgress() > 0);
        // Read with no looper step before play(8), so Robolectric's clock has not moved and this
        // is the position the stop of stream 7 must report.
        long position = radio.player.getCurrentPosition();
        play(8, "/live", 0);
        until(() -> !last("stopped").isEmpty());
        assertEquals("stopped 7 " + position, last("stopped"));
        until(() -> lastProgress() > 0);
        position = radio.player.getCurrentPosition();
        radio.stop();
        until(() -> last("stopped").startsWith("stopped 8"));
        assertEquals("stopped 8 " + position, last("stopped"));
        assertFalse(radio.isPlaying);
    }

    @Test
    public void failedStartRetriesAsHlsThenReports() throws Exception {
        // Every request, the first included, is answered 404.
        server.down = true;
        StreamInfo stream = play(5, "/live", 0);
        // The first failure is reported with reset true and the player retries as HLS; only the
        // second failure ends in reconnect false.
        until(() -> events.contains("reconnect false"));
        assertTrue(stream.hls);
        assertEquals(List.of("reconnect true", "reconnect false"),
                events.stream().filter(e -> e.startsWith("reconnect")).toList());
        // Six seconds of clock pass with no toast, so a failed start does not start the stall
        // countdown.
        idle(6000);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Robolectric has no MP3 decoder, so a stream never runs dry here; a seek puts the playing
     * player in STATE_BUFFERING, as a stall does.
     */
    private void stall() {
        radio.player.seekTo(0);
    }

    @Test
    public void stallStartsReconnectCountdownUntilPlaybackResumes() throws Exception {
        play(1, "/live", 0);
        until(() -> events.contains("prepared"));
        server.down = true;
        stall();
        until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("trying to reconnect ...", ShadowToast.getTextOfLatestToast());
        // 404 answers are recorded too, so the count grows with each reconnect attempt even though
        // none succeeds.
        int requests = server.requests.size();
        idle(5000);
        // A second toast after 5 s shows the countdown repeats while the stream stays unreachable.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(server.requests.size() > requests);
        server.down = false;
        until(() -> radio.isPlaying);
        int toasts = ShadowToast.shownToastCount();
        // After recovery, 10 s bring no more toasts, and a stall is never reported through
        // onReconnect.
        idle(10000);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(List.of(), events.stream().filter(e -> e.startsWith("reconnect")).toList());
    }

    @Test
    public void suppressRetrySkipsOneStallAndStopEndsCountdown() throws Exception {
        play(1, "/live", 0);
        until(() -> events.contains("prepared"));
        // The flag lets one stall pass with no countdown; the player clears it, as the assert
        // below checks.
        radio.suppressRetry = true;
        stall();
        idle(1000);
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(radio.suppressRetry);
        server.down = true;
        stall();
        until(() -> ShadowToast.shownToastCount() == 1);
        radio.stop();
        // This second lets any request already under way arrive before the count is taken, so the
        // check sees only requests made after stop.
        idle(1000);
        int requests = server.requests.size();
        idle(10000);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void finiteStreamEnds() throws Exception {
        radio.resumePosition = 5000; // the same (default) stream id keeps it
        play(0, "/song.mp3", 0);
        until(() -> !last("ended").isEmpty());
        // 383 frames of 417 bytes at 128 kbit/s: 159711 bytes * 8 / 128 = 9981 ms, the long
        // division dropping the fraction.
        long duration = StreamServer.FILE_FRAMES * StreamServer.FRAME * 8L / 128;
        assertEquals(List.of("stopped 0 0", "paused", "ended " + duration),
                events.subList(events.size() - 3, events.size()));
        assertEquals(0, radio.resumePosition);
        assertNull(radio.player);
        assertFalse(radio.isPlaying);
    }

    @Test
    public void resumesSameStreamAfterError() throws Exception {
        play(9, "/song.mp3", 0);
        // Past 1 s, so a kept resume position can be told apart from 0.
        until(() -> lastProgress() > 1000);
        server.down = true;
        // Replaying the same id fails, yet the position already reached is kept.
        play(9, "/song.mp3", 0);
        until(() -> events.contains("reconnect false"));
        long resume = radio.resumePosition;
        assertTrue(resume > 1000);
        server.down = false;
        events.clear();
        play(9, "/song.mp3", 0);
        until(() -> !last("sync").isEmpty());
        assertEquals("sync " + resume, last("sync"));
        events.clear();
        play(10, "/song.mp3", 0);
        until(() -> !last("sync").isEmpty());
        // A different id starts from 0.
        assertEquals("sync 0", last("sync"));
        // A new station that fails before playing keeps no position from the one before it.
        until(() -> lastProgress() > 0);
        server.down = true;
        events.clear();
        play(11, "/song.mp3", 0);
        until(() -> events.contains("reconnect false"));
        assertEquals(0, radio.resumePosition);
    }
}
