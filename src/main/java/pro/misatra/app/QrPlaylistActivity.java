/*
 * Opens the first camera, shows its preview on a SurfaceView and hands each preview frame to a
 * zxing QRCodeReader until one decodes; that text comes back as the "playlist" extra with
 * RESULT_OK. The camera opens in onResume once permission is granted, asking at most once per
 * instance, and is released in onPause. The preview needs both the camera and the surface, so
 * whichever is ready second calls startPreview. A refused permission or a camera that cannot be
 * opened ends with a message and RESULT_CANCELED.
 */
package pro.misatra.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/** Scans a playlist address from a QR code with the camera and returns it as extra "playlist". */
@SuppressWarnings("deprecation")
public final class QrPlaylistActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION = 842;
    /**
     * One reader for all frames; it is reset after every attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    /**
     * Read when the camera opens; frames are skipped until it is set.
     */
    private Camera.Size size;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed.
     */
    private SurfaceHolder surface;
    /**
     * The permission dialog pauses and resumes the activity, so without this flag onResume would
     * ask again.
     */
    private boolean asked;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout screen = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        screen.addView(preview);
        screen.addView(HubActivity.text(this, "IPTV QR kodunu kameraya göster", 18),
                new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(screen);
    }

    @Override protected void onResume() {
        super.onResume();
        // Also reopens the camera that onPause released.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) open();
        else if (!asked) {
            asked = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != PERMISSION) return;
        // An empty result, as from an interrupted request, counts as a refusal.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) open();
        else cancel("Kamera izni verilmedi.");
    }

    private void open() {
        // Stops a second open, for example from both onResume and the permission result, and any
        // open while finishing.
        if (camera != null || isFinishing()) return;
        try {
            // Thrown so that having no camera takes the same path as a camera that fails to open.
            if (Camera.getNumberOfCameras() == 0) throw new RuntimeException("No camera");
            camera = Camera.open(0);
            size = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            // Without a surface yet, surfaceCreated starts the preview later.
            if (surface != null) startPreview();
        } catch (RuntimeException unavailable) {
            // A partly opened camera is released before the activity finishes.
            release();
            cancel("Kamera açılamadı.");
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException | RuntimeException failed) {
            release();
            cancel("Kamera açılamadı.");
        }
    }

    private void cancel(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Preview frames are NV21: their first width × height bytes are the luminance. */
    @Override public void onPreviewFrame(byte[] data, Camera source) {
        if (isFinishing() || size == null) return;
        try {
            // Only the luminance plane over the full frame is read, unmirrored; a 640 × 480
            // preview gives the first 307200 bytes.
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            // The first text that decodes ends the scan.
            setResult(RESULT_OK, new Intent().putExtra("playlist", text));
            finish();
        } catch (ReaderException noCodeYet) {
            // The next frame is tried.
        } finally {
            // In finally, so every frame starts from a reset reader, the successful one included.
            reader.reset();
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        // Covers the case where the camera opened before the surface existed.
        if (camera != null) startPreview();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        // The camera stays open without a display until onPause releases it.
        if (camera != null) camera.stopPreview();
    }

    private void release() {
        if (camera == null) return;
        // Preview frames stop arriving before the camera is released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        // Cleared so that open() can open the camera again after the next resume.
        camera = null;
    }

    @Override protected void onPause() {
        release();
        super.onPause();
    }
}
