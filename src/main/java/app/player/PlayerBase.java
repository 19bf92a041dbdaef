/*
 * Base for players that report playback events to one replaceable listener; PlayerListener lists
 * the callbacks for title, progress, buffering, pause, end, stop position, position sync and
 * reconnect requests.
 */
package app.player;

public abstract class PlayerBase {
    PlayerListener listener = null;
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }
    public interface PlayerListener {
        void onReconnect(String error, StreamInfo stream, boolean reset);
        void onStopped(int streamId, long currentPosition);
        void onTitle(String title);
        void onProgress(long duration, long position);
        void onBuffering(int percent);
        void onEnded(long duration);
        void onPrepared();
        void onPaused();
        void onPositionSync(long playerPosition);
    }
}
