/*
 * Takes an http(s) M3U address that is typed, scanned with PlaylistQrButton or sent through
 * PhonePairing, saves it, loads it on a background thread and lists the entries with their logos.
 * A tapped entry plays full screen through HubActivity.play. generation ties each load to the form
 * that started it: form() raises it, save captures it, and show drops any result whose number no
 * longer matches. Back steps from player to list to form, then leaves. While nothing plays, a null
 * entries field means the form is on screen.
 */
package pro.misatra.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local IPTV: an M3U address typed, scanned or sent from a phone, then listed and played. */
public final class MainActivity extends Activity {
    /**
     * Key in the "misatra_pro" store for the last saved address, which is both prefilled and
     * loaded at start.
     */
    private static final String PLAYLIST = "playlist";
    /**
     * Fills row icons from logo addresses; closed in onDestroy.
     */
    private final PosterLoader posters = new PosterLoader();
    private SharedPreferences hub;
    /**
     * The loaded channels; null while the form is on screen.
     */
    private JSONArray entries;
    /**
     * Non-null only while an entry plays full screen.
     */
    private VideoView video;
    /** Counts forms and loads, so a load that the user has left no longer changes the screen. */
    private int generation;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        hub = getSharedPreferences("misatra_pro", MODE_PRIVATE);
        // The form is built first so that its generation is the one the saved address loads under;
        // a successful load then replaces the form with the list without a tap.
        form();
        String saved = hub.getString(PLAYLIST, "");
        if (!saved.isEmpty()) save(saved);
    }

    private LinearLayout screen() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(24, 16, 24, 16);
        // The theme comes from the "elvevel_customer" store that HubActivity also uses, not from
        // "misatra_pro".
        content.setBackground(PlayerThemes.background(
                getSharedPreferences("elvevel_customer", MODE_PRIVATE).getInt("backgroundTheme", 0)));
        return content;
    }

    private void form() {
        // Stops playback and drops the list; raising generation makes show ignore every load
        // started before this form.
        stop();
        entries = null;
        generation++;
        LinearLayout content = screen();
        LinearLayout title = new LinearLayout(this);
        title.addView(HubActivity.text(this, "Yerel IPTV", 24));
        content.addView(title);
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint("M3U bağlantısı (http:// veya https://)");
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(0xffb8b0c8);
        // Prefilled with the saved address, or left empty when there is none.
        field.setText(hub.getString(PLAYLIST, ""));
        content.addView(field);
        Button save = new Button(this);
        save.setText("Kaydet ve yükle");
        save.setAllCaps(false);
        // Trimmed first, so spaces around a pasted address do not fail the pattern check.
        save.setOnClickListener(v -> save(field.getText().toString().trim()));
        content.addView(save);
        // Given the field so that a scanned address can be written into it.
        PlaylistQrButton.attach(this, content, field);
        PhonePairing.markSave(save);
        setContentView(content);
        // Only once the form is in the window: the panel drops its updates while it is not.
        content.post(() -> PhonePairing.attach(this, content));
    }

    private void save(String address) {
        if (!address.matches("(?i)https?://\\S+")) {
            Toast.makeText(this, "Geçerli bir http(s) M3U bağlantısı gir.", Toast.LENGTH_LONG).show();
            return;
        }
        // Saved before loading, so even an address that fails to load is prefilled next time.
        hub.edit().putString(PLAYLIST, address).apply();
        Toast.makeText(this, "Liste yükleniyor…", Toast.LENGTH_SHORT).show();
        // The generation at the moment the load starts; show compares it with the current one.
        int load = generation;
        new Thread(() -> {
            String failure;
            try {
                // Anything PlaylistLoader hands to the callback is shown the same way as the final
                // channels, on the UI thread and under the same load number.
                PlaylistLoader.Result result = PlaylistLoader.load(address,
                        first -> runOnUiThread(() -> show(load, first)));
                runOnUiThread(() -> show(load, result.channels));
                // Returning here skips the failure message below.
                return;
            } catch (PlaylistLoader.PlaylistError error) {
                // The loader's own message is shown as it is; any other exception gets the generic
                // text.
                failure = error.getMessage();
            } catch (Exception error) {
                failure = "Liste açılamadı. Bağlantıyı kontrol et.";
            }
            // An unchanging copy, so the UI-thread lambda can capture it.
            String message = failure;
            runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        }, "Misatra playlist").start();
    }

    /** Lists the entries unless the user left this load's form or is watching one of them. */
    private void show(int load, JSONArray channels) {
        // Example: a load starts under generation 3, the user goes back to the form, which raises
        // it to 4, and the late result is dropped.
        if (load != generation || isFinishing()) return;
        // Stored even while a video plays, so back from the player shows the newest list.
        entries = channels;
        if (video == null) showEntries();
    }

    private void showEntries() {
        stop();
        LinearLayout content = screen();
        content.addView(HubActivity.text(this, entries.length() + " kanal", 18));
        ListView list = new ListView(this);
        // The adapter and the click handler keep this array even if entries is later replaced.
        JSONArray shown = entries;
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return shown.length(); }
            @Override public JSONObject getItem(int position) { return shown.optJSONObject(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View view, ViewGroup parent) {
                // A recycled row is reused; a new row gets the icon as child 0 and the text as
                // child 1, the order the two lines below rely on.
                LinearLayout row = (LinearLayout) view;
                if (row == null) {
                    row = new LinearLayout(MainActivity.this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.addView(new ImageView(MainActivity.this), new LinearLayout.LayoutParams(72, 72));
                    row.addView(HubActivity.text(MainActivity.this, "", 16));
                }
                // Bound on every call, so a recycled row swaps the previous entry's logo for this
                // one's.
                posters.bind((ImageView) row.getChildAt(0), getItem(position).optString("logo"));
                ((TextView) row.getChildAt(1)).setText(getItem(position).optString("name"));
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> play(shown.optJSONObject(position)));
        content.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(content);
    }

    private void play(JSONObject entry) {
        // No stop() is needed, because the list is shown only after showEntries has stopped
        // playback.
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        String url = entry.optString("url");
        video = HubActivity.play(this, frame, url,
                ChannelKind.of(url, entry.optString("group"), entry.optString("name")));
        setContentView(frame);
    }

    private void stop() {
        if (video != null) video.stopPlayback();
        video = null;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner's result is passed to PlaylistQrButton, which started it.
        PlaylistQrButton.receive(this, requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        if (video != null) showEntries();
        else if (entries != null) form();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Playback is stopped and the poster loader closed before the activity goes away.
        stop();
        posters.close();
        super.onDestroy();
    }
}
