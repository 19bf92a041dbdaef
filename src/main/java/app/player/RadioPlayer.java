/*
 * Wraps a Media3 ExoPlayer for streams and reports its state to the PlayerListener held by
 * PlayerBase. play() stops any previous session and calls startPlayback, which releases the old
 * player, builds a new one through createPlayer, picks a media source from the URL and HLS flag,
 * and starts a 250 ms progress poll. Player callbacks feed handleFailure, which first retries a
 * never-played non-HLS stream as HLS, then either tells the listener or opens a two-minute
 * ReconnectTimer that restarts playback about every five seconds. Listener calls are mostly posted
 * to the Handler of the constructing thread.
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.text.StringEscapeUtils;
import org.mozilla.universalchardet.UniversalDetector;

public class RadioPlayer extends PlayerBase{
    public ExoPlayer player;
    public StreamInfo stream = new StreamInfo();
    /**
     * Title re-encoding code read by handleIcyMetadata; 0 and any code not handled there leave
     * titles as received.
     */
    public int encoding = 0;
    /**
     * Position in ms that the next startPlayback seeks to when positive; play() clears it when the
     * stream id changes, errors set it from errorPosition and the end of playback resets it to 0.
     */
    public long resumePosition = 0;
    public boolean isPlaying = false;
    /**
     * True while the user wants playback: set by startPlayback, cleared by stop(). When false,
     * handleFailure neither retries nor notifies and each reconnect tick cancels the timer.
     */
    boolean askForPlayingUser = false;
    boolean autoPlay = false;
    /**
     * One-shot flag: the next buffering stall skips scheduleRetry and clears it again.
     */
    public boolean suppressRetry = false;
    /**
     * Last positive position in ms seen by the progress timer for the current stream id.
     */
    private long errorPosition = 0;


    private Timer progressTimer;
    private final Context context;
    private final Handler handler;
    private CountDownTimer reconnectTimer = null;
    /**
     * True once the current stream reached STATE_READY or started playing; play() and the end of a
     * reconnect window clear it. It decides whether a failure counts as a first failure or as a
     * dropout to reconnect.
     */
    private boolean hasWorkedForRetry = false;
    private float playbackSpeed = 1.0f;

    /**
     * Reconnects only a stream that has played before and is still wanted, and only when no window
     * is running; the timer is created on the handler thread, so its ticks run there too.
     */
    private void scheduleRetry(){
        Log.i("MD_PLAYER", "askForPlayingUser=" + askForPlayingUser
                + " && hasWorkedForRetry=" + hasWorkedForRetry + " && cdtRetry=" + reconnectTimer);
        if (askForPlayingUser && hasWorkedForRetry && reconnectTimer == null) {
            handler.post(this::startReconnectTimer) ;
        }
    }

    /**
     * Example: a plain URL that fails before ever playing is retried once as HLS; if HLS also
     * fails before playing, the listener gets onReconnect; a stream that had played and then fails
     * enters the reconnect window instead.
     */
    private void handleFailure(String error, boolean reset) {
        final boolean allowHlsRetry =
                askForPlayingUser && !hasWorkedForRetry && !stream.hls;
        if (allowHlsRetry){
            // Set on the shared stream object, so later restarts of this stream keep using HLS.
            stream.hls = true;
            startPlayback(autoPlay, stream, false, encoding);
            return;
        }
        if (askForPlayingUser && !hasWorkedForRetry) {
            handler.post(() -> notifyFailure(error, reset));
        }
        scheduleRetry();
    }

    private void startPlayback(boolean autoPlay, StreamInfo newStream, boolean suppressUserNotifications, int newEncoding){
        stream = newStream;
        Log.i("MD_PLAYER", "MyPlayer.play(final String url, boolean reconnectMode)" +
                " url=" + newStream.url +
                " isHls=" + newStream.hls
        );
        // Reconnect ticks pass true here, which keeps their own timer alive and skips
        // onBuffering(0).
        if (!suppressUserNotifications) stopReconnectTimer();
        // The previous player is freed first; release() posts its last position to the listener as
        // onStopped.
        release();

        this.autoPlay = autoPlay;
        // Restores the user's intent, so a stop() before this call does not disable retries for
        // the new session.
        this.askForPlayingUser = true;

        this.encoding = newEncoding;
        createPlayer();

        // Either URL marker selects a progressive source with a custom user agent, ignoring the
        // HLS flag.
        final boolean isLiveProvider = stream.url.contains(".live365.")
                || stream.url.contains("-live365-");

        if (isLiveProvider) {
            final Uri uri = Uri.parse(newStream.url);
            DefaultHttpDataSource.Factory httpDataSourceFactory =
                    new DefaultHttpDataSource.Factory()
                            .setAllowCrossProtocolRedirects(true)
                            .setUserAgent(StreamInfo.USER_AGENT);
            ProgressiveMediaSource mediaSource =
                    new ProgressiveMediaSource.Factory(httpDataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(uri));
            player.setMediaSource(mediaSource);
        } else if (newStream.hls) {
            final Uri uri = Uri.parse(newStream.url);
            DefaultHttpDataSource.Factory dataSourceFactory;
            // One host gets a fixed Referer header on every HLS request.
            if(stream.url.contains("cdn-globecast.akamaized.net")){
                dataSourceFactory =  new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true)
                        .setDefaultRequestProperties(
                                Collections.singletonMap
                                        (
                                                "Referer", "http://www.radio2m.ma/"
                                        )
                        );
            }else{
                dataSourceFactory =  new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true);
            }

            HlsMediaSource hlsMediaSource = new HlsMediaSource
                    .Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
            player.setMediaSource(hlsMediaSource);
        } else {
            // Any other URL goes through the DefaultMediaSourceFactory set up in createPlayer,
            // which infers the format from the URI.
            MediaItem mediaItem  = MediaItem.fromUri(Uri.parse(stream.url));
            player.setMediaItem(mediaItem);
        }


        // Second listener on the same player: errors reach handleFailure from here with reset
        // false and from the createPlayer listener with reset true.
        player.addListener(new Player.Listener() {
            @Override
            public void onMetadata(Metadata metadata) {
                for (int i = 0; i < metadata.length(); i++) {
                    Metadata.Entry entry = metadata.get(i);
                    if (entry instanceof IcyInfo) {
                        IcyInfo icyInfo = (IcyInfo) entry;
                        RadioPlayer.this.handleIcyMetadata(icyInfo);
                    }
                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                RadioPlayer.this.handleFailure(error.getMessage(), false);
            }
        });
        player.prepare();
        // Seeking right after prepare resumes at the saved position; zero keeps the default start
        // position.
        if (resumePosition > 0) {
            player.seekTo(resumePosition);
        }
        player.setPlayWhenReady(true);
        if (!suppressUserNotifications){
            handler.post(RadioPlayer.this::notifyStarted) ;
        }

        // Restarting replaces any previous timer, so only one progress poll runs at a time.
        startProgressTimer();
    }

    private void handleIcyMetadata(IcyInfo icyInfo){
        // The title is cleaned on the handler thread, so the listener receives it there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener!=null) {
                    String title = icyInfo != null ? icyInfo.title : "";
                    if(title ==  null ) title = "";
                    // encoding codes: 2 ISO-8859-1, 3 US-ASCII, 4 UTF-16, 5 UTF-16BE, 6 UTF-16LE, 7 UTF-8
                    if(  encoding == 2  ){
                        title = reencode(title, StandardCharsets.ISO_8859_1);
                    }else if(  encoding == 3  ){
                        title = reencode(title, StandardCharsets.US_ASCII);
                    }else if(  encoding == 4  ){
                        title = reencode(title, StandardCharsets.UTF_16);
                    }else if(  encoding == 5  ){
                        title = reencode(title, StandardCharsets.UTF_16BE);
                    }else if(  encoding == 6  ){
                        title = reencode(title, StandardCharsets.UTF_16LE);
                    }else if(  encoding == 7  ){
                        title = reencode(title, StandardCharsets.UTF_8);
                    }
                    // Example: 'Artist+-+Song &amp; <b>Live</b>' unescapes to 'Artist+-+Song &
                    // <b>Live</b>', loses its tags, and after the '+' replacement becomes 'Artist
                    // - Song & Live'.
                    title = unescape(title).replaceAll("<.*?>", "").trim().replace("+", " ").replace("&uid=", " ");
                    // Titles made only of digits, spaces and the characters & # ' - are reported
                    // as empty; for example '0 - 0' or '12#34' give onTitle("").
                    if (title.replaceAll("\\d","").replaceAll(" ","").replaceAll("&","").replaceAll("#","").replaceAll("'","").replaceAll("-","").isEmpty()  ){
                        listener.onTitle("");
                    } else {
                        listener.onTitle(title);
                    }
                }
            }});
    }

    /**
     * The stream is captured along with the position, so the posted onStopped carries the matching
     * id even if stream is replaced before the runnable runs.
     */
    private void postPositionUpdate(){
        if (player == null) return;
        final long currentPosition = player.getCurrentPosition();
        final StreamInfo currentStream = stream;
        if(currentPosition >= 0) {
            RadioPlayer.this.handler.post(() ->
                    notifyStreamPosition(currentPosition, currentStream)
            );
        }
    }

    /**
     * The Timer fires every 250 ms from time zero on its own thread; each tick only posts
     * updateProgress, so the player is read on the handler's thread.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        progressTimer = new Timer();
        progressTimer.schedule(
            new TimerTask() {
                private void updateProgress() {
                    // Only positive positions are kept; onPlayerError copies this value into
                    // resumePosition so a restart seeks back there.
                    if (player != null && player.getCurrentPosition() > 0) {
                        errorPosition = player.getCurrentPosition();
                    }
                    if (listener != null && player != null) {
                        listener.onProgress(player.getDuration(), player.getCurrentPosition());
                    }
                }
                @Override
                public void run() {
                    try {
                        RadioPlayer.this.handler.post(this::updateProgress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },
            0,250
        );
    }
    /**
     * Log-only label for a playback state; unknown values fall back to their number.
     */
    private String stateName(final int state){
        if (state == Player.STATE_READY){
            return "STATE_READY";
        }
        if (state == Player.STATE_IDLE){
            return "STATE_IDLE";
        }
        if (state == Player.STATE_BUFFERING){
            return "STATE_BUFFERING";
        }
        if (state == Player.STATE_ENDED){
            return "STATE_ENDED";
        }
        return String.valueOf(state);
    }
    /**
     * Nulling matters because reconnectTimer != null is what withholds notifyFailure, position
     * syncs and end notifications during a reconnect window.
     */
    private void stopReconnectTimer() {
        if (reconnectTimer != null){
            Log.i("MD_PLAYER", "MyPlayer.stopCdtReconnect()");
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }
    private void stopProgressTimer(){
        if (progressTimer != null) {
            progressTimer.cancel();
            // purge drops the cancelled task from the queue; nulling lets this method and
            // startProgressTimer run repeatedly.
            progressTimer.purge();
            progressTimer = null;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be created on a thread with a Looper, and every posted listener call runs there.
     */
    public RadioPlayer(Context context) {
        this.context = context;
        this.handler = new Handler();
    }

    public void play(
        boolean autoPlay,
        StreamInfo newStream,
        int newEncoding
    ) {
        // A different stream id discards saved positions; replaying the same id keeps
        // resumePosition so playback continues where it stopped.
        if (stream.id != newStream.id) {
            resumePosition = 0;
            errorPosition = 0;
        }
        encoding = newEncoding;

        // stop() runs before stream is replaced, so the position posted by release() is tagged
        // with the old stream id.
        stop();
        stream = newStream;
        startPlayback(autoPlay, stream, false, encoding);
        // Cleared after startPlayback, so until the new stream reaches READY or playing, failures
        // are handled as first failures.
        hasWorkedForRetry = false;
    }

    /**
     * A running reconnect timer is not cancelled here; with askForPlayingUser false it cancels
     * itself on its next tick.
     */
    public void stop() {
        stopProgressTimer();
        askForPlayingUser = false;
        release();
        isPlaying = false;
    }

    public void release() {
        postPositionUpdate();
        Log.i("MD_PLAYER", "MyPlayer.stopNotByUser");
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    private String reencode(String raw, Charset destinationCharset) {
        try {
            // The title is turned into bytes in the given charset. If the detector yields a name,
            // those bytes are decoded again under that name; otherwise the title is returned
            // unchanged.
            byte[] bytes = raw.getBytes(destinationCharset);
            UniversalDetector detector = new UniversalDetector(null);
            detector.handleData(bytes, 0, bytes.length);
            detector.dataEnd();
            String name = detector.getDetectedCharset();
            if (name != null) {
                raw = new String(bytes, name);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return raw;
    }

    private String unescape(String s) {
        return StringEscapeUtils.unescapeHtml4(s);
    }

    /**
     * Reconnect window of 120000 ms with 5000 ms ticks: playback is restarted about every five
     * seconds until READY or playing cancels the timer or the window ends.
     */
    private class ReconnectTimer extends CountDownTimer {
        ReconnectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            try {
                if (askForPlayingUser) {
                    Log.i("MD_PLAYER", "reconnecting ...");
                    if (listener != null) {
                        handler.post(this::showToast);
                    }
                    startPlayback(
                            autoPlay,
                            stream,
                            true,
                            encoding
                    );

                } else {
                    stopReconnectTimer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        private void showToast() {
            try {
                Toast.makeText(context, "trying to reconnect ...", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onFinish() {
            Log.i("MD_PLAYER", "CountDownTimer reconnecting onFinish");
            // After a window ends without success, the next failure notifies the listener instead
            // of opening another window.
            hasWorkedForRetry = false;
            stopReconnectTimer();
        }
    }

    private void createPlayer(){
        DefaultHttpDataSource.Factory httpDataSourceFactory =
                new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(context, httpDataSourceFactory);
        // Buffer settings in ms: keep at least 15000 and at most 30000 buffered, start after 4000,
        // and need 8000 after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        15000,
                        30000,
                        4000,
                        8000
                ).build();

        player = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();

        // Holds wake and Wi-Fi locks during playback so streaming goes on with the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.addListener(new Player.Listener() {
            private void syncPosition() {
                // Position syncs and end notifications are withheld while a reconnect window runs;
                // a released player reports position 0.
                if (listener == null || reconnectTimer != null) return;
                listener.onPositionSync(player == null ? 0 : player.getCurrentPosition());
            }
            private void syncPositionOnReady() {
                if (listener == null || reconnectTimer != null) return;
                listener.onPositionSync(player == null ? 0 : player.getCurrentPosition());
            }
            private void endPlayback(final long duration) {
                if (listener == null || reconnectTimer != null) return;
                listener.onPaused();
                listener.onEnded(duration);
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                Log.i("MD_PLAYER", "onLoadingChanged isLoading=" + isLoading);
                if(resumePosition == 0){
                    listener.onProgress(player.getDuration(), player.getCurrentPosition());
                }
            }
            @Override
            public void onIsPlayingChanged(boolean playing) {
                Log.i("MD_PLAYER", "onIsPlayingChanged isPlaying=" + playing + " playbackState=" + stateName(player.getPlaybackState()));

                // A pause while buffering is treated as a stall: it may open a reconnect window
                // and leaves isPlaying and onPaused untouched.
                if(player.getPlaybackState() == Player.STATE_BUFFERING && !playing ){
                    if (!suppressRetry) {
                        scheduleRetry();
                    }
                    suppressRetry = false;
                    return;
                }

                RadioPlayer.this.isPlaying = playing;
                if (RadioPlayer.this.isPlaying){
                    // Playing proves the stream works, so later failures take the reconnect path
                    // and any running window is cancelled.
                    hasWorkedForRetry = true;
                    stopReconnectTimer();
                    if (listener!=null) listener.onPrepared();
                    RadioPlayer.this.handler.post(this::syncPosition);
                } else {
                    if (listener!=null) listener.onPaused();
                }
            }
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.i("MD_PLAYER", "onPlayerStateChanged playbackState=" + stateName(playbackState));
                if(playbackState == Player.STATE_READY){
                    hasWorkedForRetry = true;
                    stopReconnectTimer();
                    if (listener!=null) listener.onPrepared();
                    Log.e("MD_PLAYER", "event onPlayerStateChanged STATE_READY");
                    RadioPlayer.this.handler.post(this::syncPositionOnReady);
                }else if(playbackState == Player.STATE_BUFFERING){
                    // Buffering is always reported as 50 percent; notifyStarted sends 0 when
                    // playback starts.
                    listener.onBuffering(50);
                }else if(playbackState == Player.STATE_ENDED){
                    isPlaying = false;
                    resumePosition = 0;
                    player.seekTo(0);
                    // The duration is read before stop() releases the player; endPlayback then
                    // reports onPaused and onEnded on the handler thread.
                    long duration = player.getDuration();
                    stop();
                    RadioPlayer.this.handler.post(() -> endPlayback(duration));
                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                isPlaying = false;
                // Restores the last position seen by the progress poll, so the restart in
                // handleFailure resumes near the failure point.
                resumePosition = errorPosition;
                try{
                    Log.e("MD_PLAYER", "onPlayerError error=" + error);
                }catch (Exception e){
                    e.printStackTrace();
                }
                RadioPlayer.this.handleFailure(error.getMessage(), true);
            }
        });
        // Pauses playback when audio output becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
    }

    private void startReconnectTimer() {
        // Creates at most one window; a call while one runs does nothing.
        if (reconnectTimer == null) {
            reconnectTimer = new ReconnectTimer(
                    120000L,
                    5000L
            ).start();
        }
    }
    private void notifyFailure(String error, boolean reset){
        // onReconnect is skipped while a reconnect window runs.
        if (listener!=null && reconnectTimer == null){
            listener.onReconnect(error, stream, reset);
        }
    }
    private void notifyStarted(){
        if (listener!=null){
            listener.onBuffering(0);
        }
    }
    private void notifyStreamPosition(long currentPosition, StreamInfo currentStream){
        Log.i("MY_DEBUG", "stopNotByUser onPlayerServiceListener=" + listener + " currentPosition=" + currentPosition);

        if (listener!=null){
            listener.onStopped(currentStream.id, currentPosition);
        }
    }
}
