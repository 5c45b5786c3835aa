package pro.misatra.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Optional camera button that returns a provider URL to a specific EditText. */
public final class PlaylistQrButton {
    private static final int REQUEST = 841;
    /**
     * Fixed view id so receive can find the field again; it must not clash with other ids in the
     * activity. PhonePairing finds the field by the same id.
     */
    private static final int FIELD = 0x00aa0081;

    public static void attach(Activity activity, LinearLayout parent, EditText field) {
        field.setId(FIELD);
        Button button = new Button(activity); button.setText("QR ile IPTV ekle"); button.setAllCaps(false);
        button.setOnClickListener(v -> activity.startActivityForResult(new Intent(activity, QrPlaylistActivity.class), REQUEST));
        parent.addView(button);
    }

    /** Call from Activity.onActivityResult. */
    public static void receive(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so this can be called for every result.
        if (requestCode != REQUEST || resultCode != Activity.RESULT_OK || data == null) return;
        String provider = data.getStringExtra("playlist");
        EditText field = activity.findViewById(FIELD);
        if (field != null && provider != null) field.setText(provider);
    }
}
