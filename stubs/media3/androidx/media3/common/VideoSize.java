/* Stand-in for androidx.media3 (ExoPlayer), which Maven Central does not serve: only what MainActivity.playOnDemand calls. It renders nothing. */
package androidx.media3.common;

public final class VideoSize {
    public static final VideoSize UNKNOWN = new VideoSize(0, 0);
    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio = 1f;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
