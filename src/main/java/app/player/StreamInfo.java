/*
 * Plain holder for a station's id, its URL and an HLS flag, filled in field by field before
 * RadioPlayer.play; the player reads and changes the same object.
 */
package app.player;

/**
 * A station's stream as RadioPlayer plays it.
 */
public class StreamInfo {
    /**
     * Sent as User-Agent to the live365 hosts.
     */
    public static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    public int id;
    public String url;
    /**
     * Plays the URL through HlsMediaSource; RadioPlayer sets it for its one HLS retry.
     */
    public boolean hls;
}
