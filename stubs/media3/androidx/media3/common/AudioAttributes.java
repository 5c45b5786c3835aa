/* Stand-in for androidx.media3 (ExoPlayer), which Maven Central does not serve: only what MainActivity.playOnDemand calls. It renders nothing. */
package androidx.media3.common;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();

    private AudioAttributes() {}
}
