/* Stand-in for androidx.media3 (ExoPlayer), which Maven Central does not serve: only what MainActivity.playOnDemand calls. It renders nothing. */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) { this.uri = uri; }

    public static MediaItem fromUri(Uri uri) { return new MediaItem(uri); }
}
