package com.elvevel.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import panel.PanelServer;

/**
 * The start: runs the player's MainActivity under Robolectric, its host here, on a TV-sized
 * screen against the panel replacement (or the panel given with -Dpanel=URL), then writes the
 * screen to target/screen.png and prints the status line.
 */
public final class Launcher {
    public static void main(String[] args) throws Exception {
        PanelServer panel = null;
        if (System.getProperty("panel") == null) {
            panel = new PanelServer(0);
            System.setProperty("panel", panel.address());
        }
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        if (panel != null) panel.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    public static final class Start {
        @Test public void start() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Lets the app's background work (registration, the QR ticket) land on the main thread.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            LinearLayout layout = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Screen: target/screen.png");
            System.out.println("Status: " + ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText());
        }
    }
}
