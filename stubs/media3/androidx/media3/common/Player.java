/* Stand-in for androidx.media3 (ExoPlayer), which Maven Central does not serve: only what MainActivity.playOnDemand calls. It renders nothing. */
package androidx.media3.common;

public interface Player {
    interface Listener {
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onRenderedFirstFrame() {}
        default void onPlayerError(PlaybackException error) {}
    }
}
