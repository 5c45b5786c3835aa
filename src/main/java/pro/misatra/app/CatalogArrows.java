/*
 * Places two arrow buttons at the sides of the player container that switch to the channel before
 * or after the current one in the language-filtered local catalogue. attach loads the list through
 * channels, finds the playing entry and fixes its two neighbours once. It then wires both clicks
 * and DPAD left/right to HubActivity.playCatalogChannel, and any failure leaves the player without
 * arrows.
 */
package pro.misatra.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adds previous/next channel arrows, also reachable with the DPAD, to the player. */
public final class CatalogArrows {
    public static void attach(HubActivity activity, FrameLayout container,
                              String currentName, String currentStream, String preferredLang) {
        try {
            final List<JSONObject> channels = channels(activity, preferredLang);
            int current = -1;
            for (int i = 0; i < channels.size(); i++) {
                JSONObject item = channels.get(i);
                // An entry must match on both name and stream; when several entries match, the
                // last one wins.
                if (currentName.equals(item.optString("name")) && currentStream.equals(item.optString("stream")))
                    current = i;
            }
            // Nothing is added when the current channel is not in the filtered list or when there
            // is no other channel to switch to.
            if (current < 0 || channels.size() < 2) return;
            // Both neighbours wrap around: with three channels and current 0, previous is (0 - 1 +
            // 3) % 3 = 2 and next is 1.
            final JSONObject previous = channels.get((current - 1 + channels.size()) % channels.size());
            final JSONObject next = channels.get((current + 1) % channels.size());
            final Runnable back = () -> play(activity, previous);
            final Runnable forward = () -> play(activity, next);
            TextView previousButton = arrow(activity, container, "‹", "Önceki kanal", Gravity.LEFT, back);
            TextView nextButton = arrow(activity, container, "›", "Sonraki kanal", Gravity.RIGHT, forward);
            // One listener is shared by both buttons, so the DPAD works whichever arrow has focus.
            View.OnKeyListener keys = (view, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                // Only the first key-down acts, so a held key does not keep switching channels.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) back.run(); else forward.run();
                }
                // Left and right are consumed for every action, including key-up and repeats, so
                // focus does not move between the arrows.
                return true;
            };
            previousButton.setOnKeyListener(keys);
            nextButton.setOnKeyListener(keys);
            // Focus goes to an arrow so that DPAD events reach the listener.
            previousButton.requestFocus();
        } catch (Exception ignored) {
            // Missing optional local catalog must never prevent playback.
        }
    }

    /** The catalogue's channels that have a stream, in preferredLang. */
    static List<JSONObject> channels(Context context, String preferredLang) throws Exception {
        List<JSONObject> channels = new ArrayList<>();
        try (InputStream input = ChannelCatalog.open(context)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads the whole stream before parsing, since JSONArray needs the complete text.
            for (int read; (read = input.read(chunk)) != -1; ) buffer.write(chunk, 0, read);
            JSONArray array = new JSONArray(buffer.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // An empty preferredLang keeps every language.
                if (!(preferredLang.isEmpty() || preferredLang.equals(item.optString("lang")))) continue;
                if (item.optString("stream").isEmpty()) continue;
                channels.add(item);
            }
        }
        return channels;
    }

    private static void play(HubActivity activity, JSONObject channel) {
        activity.playCatalogChannel(channel.optString("name"), channel.optString("stream"));
    }

    private static TextView arrow(HubActivity activity, FrameLayout root, String label,
                                  String description, int gravity, Runnable action) {
        TextView button = new TextView(activity);
        button.setText(label);
        button.setContentDescription(description);
        button.setTextColor(Color.WHITE);
        button.setTextSize(36);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        StateListDrawable frame = new StateListDrawable();
        GradientDrawable active = new GradientDrawable();
        active.setColor(0x88000000); active.setStroke(2, 0xff35e6d1);
        // The focused state is added first because a StateListDrawable uses the first state set
        // that matches, and the empty set matches every state.
        frame.addState(new int[] { android.R.attr.state_focused }, active);
        frame.addState(new int[0], new ColorDrawable(0x66000000));
        button.setBackground(frame);
        // Converts 48 dp to pixels, for example 96 at density 2.0; the label size set above is in
        // sp.
        int size = Math.round(48 * activity.getResources().getDisplayMetrics().density);
        root.addView(button, new FrameLayout.LayoutParams(size, size,
                gravity | Gravity.CENTER_VERTICAL));
        button.setOnClickListener(view -> action.run());
        return button;
    }
}
