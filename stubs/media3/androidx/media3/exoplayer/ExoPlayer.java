/* Stand-in for androidx.media3 (ExoPlayer), which Maven Central does not serve: only what MainActivity.playOnDemand calls. It renders nothing. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** prepare() opens the item's URL and reports the answer; position and duration are its own clock. */
public final class ExoPlayer {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final DefaultMediaSourceFactory sources;
    private MediaItem item;
    private int generation;
    private boolean playing, ready;
    private long position, startedAt;

    private ExoPlayer(DefaultMediaSourceFactory sources) { this.sources = sources; }

    public static final class Builder {
        private DefaultMediaSourceFactory sources;

        public Builder(Context context) {}

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory sources) {
            this.sources = sources;
            return this;
        }

        public ExoPlayer build() { return new ExoPlayer(sources); }
    }

    /**
     * Both setters ignore their arguments here, whereas ExoPlayer applies the audio attributes and
     * renders video into the given view.
     */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {}
    public void setVideoTextureView(TextureView view) {}
    public void addListener(Player.Listener listener) { listeners.add(listener); }
    public void setMediaItem(MediaItem item) { this.item = item; }

    /**
     * Instead of loading and decoding the media as ExoPlayer does, this makes one HTTP request to
     * the item's URL and, on a 2xx status, calls onRenderedFirstFrame without drawing anything.
     */
    public void prepare() {
        int current = ++generation;
        String agent = sources == null ? "" : sources.dataSourceFactory.userAgent();
        String address = item.uri.toString();
        new Thread(() -> {
            int status;
            IOException failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                if (!agent.isEmpty()) connection.setRequestProperty("User-Agent", agent);
                try { status = connection.getResponseCode(); } finally { connection.disconnect(); }
            } catch (IOException error) {
                status = -1;
                failure = error;
            }
            int answer = status;
            IOException cause = failure;
            main.post(() -> {
                if (current != generation) return;
                ready = answer >= 200 && answer < 300;
                // The clock runs from the first frame, not from play() while the server answered.
                if (ready) startedAt = SystemClock.elapsedRealtime();
                for (Player.Listener listener : new ArrayList<>(listeners)) {
                    if (ready) listener.onRenderedFirstFrame();
                    else listener.onPlayerError(new PlaybackException(cause == null ? "HTTP " + answer : cause.getMessage(), cause,
                            cause == null ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                                    : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
                }
            });
        }, "media3 stand-in").start();
    }

    public void play() {
        if (!playing) startedAt = SystemClock.elapsedRealtime();
        playing = true;
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
    }

    public void stop() {
        pause();
        generation++;
        ready = false;
    }

    public void release() {
        stop();
        listeners.clear();
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, positionMs);
        startedAt = SystemClock.elapsedRealtime();
    }

    public long getCurrentPosition() {
        return playing && ready ? position + SystemClock.elapsedRealtime() - startedAt : position;
    }

    /**
     * Duration always stays TIME_UNSET, buffered percentage and audio session id stay 0 and the
     * video size stays UNKNOWN, unlike ExoPlayer, which reports real values once media loads.
     */
    public long getDuration() { return TIME_UNSET; }
    public boolean isPlaying() { return playing && ready; }
    public int getBufferedPercentage() { return 0; }
    public boolean isCurrentMediaItemSeekable() { return ready; }
    public int getAudioSessionId() { return 0; }
    public VideoSize getVideoSize() { return VideoSize.UNKNOWN; }
}
