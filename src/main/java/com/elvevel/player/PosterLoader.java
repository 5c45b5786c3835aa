/*
 * Loads remote logos into ImageViews through an 8 MiB LRU bitmap cache and a pool of three
 * workers. The pool's 50-slot queue discards the oldest waiting job when it is full. bind tags the
 * view with its URL and clears it, then serves a cache hit at once or queues a download. The
 * result is posted back only if the view's tag still holds that URL, so a reused view does not
 * show another row's poster. close stops the workers and empties the cache.
 */
package com.elvevel.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Fetches remote logos with hard size and time limits; a broken or missing poster just stays blank. */
final class PosterLoader {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // Entries are weighed by pixel bytes, so the 8 MiB budget bounds bitmap memory rather than
        // entry count.
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private final ThreadPoolExecutor downloads = new ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(50), new ThreadPoolExecutor.DiscardOldestPolicy());

    void bind(ImageView target, String url) {
        target.setTag(url);
        target.setImageDrawable(null);
        // The tag is replaced first, so even a rejected URL stops an older pending download from
        // painting this view.
        if (!url.startsWith("http://") && !url.startsWith("https://") || url.length() > 4096) return;
        Bitmap cached = cache.get(url);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        downloads.execute(() -> {
            Bitmap decoded = download(url);
            if (decoded == null) return;
            cache.put(url, decoded);
            // The tag is compared on the UI thread, just before the bitmap is set.
            target.post(() -> { if (url.equals(target.getTag())) target.setImageBitmap(decoded); });
        });
    }

    void close() {
        downloads.shutdownNow();
        cache.evictAll();
    }

    private Bitmap download(String location) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(location);
            if (url.getUserInfo() != null) return null;
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The body is abandoned once it would exceed 2 MiB.
                    if (bytes.size() + read > 2 * 1024 * 1024) return null;
                    bytes.write(buffer, 0, read);
                }
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels. Images over
            // 8192 pixels per side are refused.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 8192 || bounds.outHeight > 8192) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The sample size doubles until the longest side is at most 480. For a 2000-pixel
            // image, 2000 and 1000 and 500 are too large, so the factor is 8 and the side becomes
            // 250.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 480) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
