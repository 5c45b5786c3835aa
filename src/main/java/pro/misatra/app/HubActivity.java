/*
 * Shows the free TV catalogue as a list of channel names and plays a picked channel full screen,
 * unless GameStandIn takes the route first. onCreate loads the player settings, which language()
 * and the background theme read. showList fetches the channels through CatalogArrows, and a click
 * hands that row's name and stream to playCatalogChannel, which then attaches the arrows. The
 * static play, start and text helpers are also used by MainActivity, and play retries a failed
 * stream at most once with a fallback address. The video field marks whether a channel is on
 * screen, so back and destroy stop it and back returns to the list.
 */
package pro.misatra.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import pro.misatra.games.GameStandIn;

/** The hub: the free TV catalogue with channel arrows, and the games. */
public final class HubActivity extends Activity {
    /**
     * Sent as the User-Agent header by start(), both for the first address and for the fallback.
     */
    static final String USER_AGENT = "MisatraPro/1.2";
    /**
     * The same "elvevel_customer" store that MainActivity.screen reads the background theme from.
     */
    private SharedPreferences settings;
    /**
     * Non-null only while a channel plays; onBackPressed uses it to choose between going back to
     * the list and leaving.
     */
    private VideoView video;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must be read before showList, because language() and the background both depend on it.
        settings = getSharedPreferences("elvevel_customer", MODE_PRIVATE);
        // Every route but the games opens the free TV list.
        if (!GameStandIn.show(this, getIntent().getStringExtra("destination"))) showList();
    }

    /** The player's language setting; "en" keeps every language, written as "". */
    private String language() {
        // Defaults to "de" when unset; "tr" is returned as "tr", and only "en" becomes "".
        String value = settings.getString("uiLanguage", "de");
        return "en".equals(value) ? "" : value;
    }

    private void showList() {
        // Ends any channel still playing and clears video, so a back press on the list then
        // leaves.
        stop();
        // Both lists start empty, so a failed fetch still builds the screen, just with no rows.
        List<JSONObject> channels = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            // The arrows' own channels, so they walk this list.
            channels = CatalogArrows.channels(this, language());
            // names keeps the same order as channels, so a clicked position maps back to the same
            // JSONObject.
            for (JSONObject item : channels) names.add(item.optString("name"));
        } catch (Exception unreadable) {
            // Any exception from the fetch ends here; if channels() itself throws, channels stays
            // the empty list.
            Toast.makeText(this, "Kanal listesi açılamadı.", Toast.LENGTH_LONG).show();
        }
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackground(PlayerThemes.background(settings.getInt("backgroundTheme", 0)));
        screen.addView(text(this, "Ücretsiz TV", 24));
        ListView list = new ListView(this);
        // Turns the row text white so it shows on the themed background.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override public View getView(int position, View view, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, view, parent);
                row.setTextColor(Color.WHITE);
                return row;
            }
        });
        // An unchanging copy, because the lambda cannot capture channels once it has been
        // reassigned.
        List<JSONObject> shown = channels;
        list.setOnItemClickListener((parent, view, position, id) -> playCatalogChannel(
                shown.get(position).optString("name"), shown.get(position).optString("stream")));
        // Height 0 with weight 1 makes the list fill the space under the title.
        screen.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(screen);
    }

    /** Plays a catalogue channel full screen with ‹ › to its neighbours. */
    public void playCatalogChannel(String name, String stream) {
        stop();
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        // The LIVE kind lets PlaybackSource choose the fallback used for live streams.
        video = play(this, frame, stream, ChannelKind.LIVE);
        setContentView(frame);
        // Attached after setContentView so the arrows sit over the video; the same language keeps
        // them walking the list that showList showed.
        CatalogArrows.attach(this, frame, name, stream, language());
    }

    /**
     * Plays url in frame with the hub's User-Agent. A failed stream is retried once through its
     * HLS sibling, then a short message shows.
     */
    static VideoView play(Activity activity, FrameLayout frame, String url, String kind) {
        VideoView player = new VideoView(activity);
        frame.addView(player, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Worked out once per player; null means an error goes straight to the message.
        String fallback = PlaybackSource.hlsFallback(url, kind);
        // A one-element array serves as a flag the lambda can change; each player gets its own.
        boolean[] retried = new boolean[1];
        player.setOnErrorListener((media, what, extra) -> {
            if (!retried[0] && fallback != null) {
                retried[0] = true;
                // The fallback is started on a later pass of the main thread, after this error
                // callback has returned.
                player.post(() -> start(player, fallback));
            } else {
                // Reached on a second error, or on the first when there is no fallback.
                player.stopPlayback();
                Toast.makeText(activity, "Yayın açılamadı.", Toast.LENGTH_LONG).show();
            }
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            return true;
        });
        // The listener is set before starting, so an early error already reaches it.
        start(player, url);
        player.requestFocus();
        // Callers keep it in their video field so that their stop() can end it.
        return player;
    }

    private static void start(VideoView player, String url) {
        player.setVideoURI(Uri.parse(url), Collections.singletonMap("User-Agent", USER_AGENT));
        player.start();
    }

    static TextView text(Activity activity, String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(24, 16, 24, 16);
        return view;
    }

    private void stop() {
        // The null check lets stop run when nothing is playing.
        if (video != null) video.stopPlayback();
        video = null;
    }

    @Override public void onBackPressed() {
        // While a channel plays, back returns to the list instead of closing the activity.
        if (video != null) showList();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        stop();
        super.onDestroy();
    }
}
