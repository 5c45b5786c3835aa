/*
 * Shows http(s) poster images in ImageViews without blocking the caller. bind tags the view with
 * the URL and clears it, then uses a cached bitmap or queues a download on three worker threads.
 * Downloaded bitmaps are cached and posted to the view only if its tag still holds the same URL,
 * so a reused view does not show an earlier poster. close stops the workers and empties the cache.
 */
package pro.misatra.app;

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

/** Small image cache: bounded download queue, sampled decode. */
final class PosterLoader {
    /**
     * The capacity is in bytes, because sizeOf reports each bitmap's byte count.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * At most 50 tasks wait; when the queue is full the oldest waiting download is dropped,
     * favouring the most recently bound views.
     */
    private final ThreadPoolExecutor downloads = new ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50), new ThreadPoolExecutor.DiscardOldestPolicy());

    void bind(ImageView view, String poster) {
        view.setTag(poster); view.setImageDrawable(null);
        // Non-http(s) or longer than 4096-character URLs leave the view empty.
        if ((!poster.startsWith("http://") && !poster.startsWith("https://")) || poster.length() > 4096) return;
        Bitmap cached = cache.get(poster); if (cached != null) { view.setImageBitmap(cached); return; }
        downloads.execute(() -> {
            Bitmap bitmap = download(poster); if (bitmap == null) return;
            cache.put(poster, bitmap); view.post(() -> { if (poster.equals(view.getTag())) view.setImageBitmap(bitmap); });
        });
    }
    void close() { downloads.shutdownNow(); cache.evictAll(); }

    private Bitmap download(String poster) {
        HttpURLConnection connection = null;
        try { URL url = new URL(poster); if (url.getUserInfo() != null) return null;
            connection = (HttpURLConnection) url.openConnection(); connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(4_000); connection.setReadTimeout(4_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) { byte[] buffer = new byte[8192]; int n;
                // Bodies over 2 MiB are abandoned rather than decoded.
                while ((n = in.read(buffer)) != -1) { if (out.size() + n > 2 * 1024 * 1024) return null; out.write(buffer, 0, n); } }
            byte[] bytes = out.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // The bounds-only decode reads dimensions without allocating pixels, so oversized or
            // unreadable images are rejected cheaply.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 8192 || bounds.outHeight > 8192) return null;
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 480) options.inSampleSize *= 2;
            // Any failure, including timeouts and decode errors, yields null, so bind leaves the
            // view empty.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception ignored) { return null; } finally { if (connection != null) connection.disconnect(); }
    }
}
