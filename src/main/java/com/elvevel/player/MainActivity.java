package com.elvevel.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Minimal Elvevel player for TV. */
public final class MainActivity extends Activity {
    private static final String PANEL = System.getProperty("panel", "https://panel.example");
    private static final int GOLD = 0xffffdf59;
    private static final int BACKGROUND = 0xff08070f;
    private static final int MUTED = 0xffd4c5d3;
    private JSONArray channels = new JSONArray();
    private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();
    private JSONArray playlists = new JSONArray();
    private String selectedPlaylist = "";
    private SharedPreferences settings;
    private LinearLayout layout;
    private String screen = "dashboard";
    private String category = "";
    private TextView status;
    private TextView macValue;
    private TextView pinValue;
    private TextView dashboardClock;
    private EditText search;
    private ListView list;
    private LinearLayout playlistTiles;
    private ListView groups;
    private GridView grid;
    private FrameLayout previewFrame;
    private TextView previewTitle;
    private Button favoriteButton;
    private Button fullscreenButton;
    private VideoView previewVideo;
    private JSONObject previewChannel;
    private VideoView video;
    private ExoPlayer onDemandPlayer;
    private MediaController onDemandControls;
    private static final String FAVORITES = "\u0001favorites";
    private static final String RECENT = "\u0001recent";
    private String groupFilter = "";
    private boolean alphabetical;
    private final PosterLoader posters = new PosterLoader();
    private String statusMessage = "";
    private boolean destroyed;
    private final Handler clockTimer = new Handler();
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            if (dashboardClock == null || destroyed) return;
            dashboardClock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date()));
            clockTimer.postDelayed(this, 1000);
        }
    };
    private ImageView pairingQr;
    private Button pairingButton;
    private String pairingUrl = "";
    private Bitmap pairingImage;
    private long pairingExpires;
    private boolean pairingBusy;
    private final Handler pairingTimer = new Handler();
    private final Handler playbackTimer = new Handler();
    private final Runnable pairingExpired = this::showPairingQr;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        settings = getSharedPreferences("elvevel_customer", MODE_PRIVATE);
        dashboard();
        refresh();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(dp(6), dp(8), dp(6), dp(8));
        return view;
    }

    private Button button(String value, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(14);
        button.setPadding(dp(10), dp(7), dp(10), dp(7));
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        StateListDrawable style = new StateListDrawable();
        style.addState(new int[]{android.R.attr.state_focused}, shape(0xff735c95, GOLD));
        style.addState(new int[]{android.R.attr.state_pressed}, shape(0xff735c95, GOLD));
        style.addState(new int[]{}, shape(0xff493758, 0xff725788));
        button.setBackground(style);
        button.setOnClickListener(action);
        return button;
    }

    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(12));
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    private void surface() {
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(PlayerThemes.background(
                settings.getInt("backgroundTheme", 0)));
        layout.setPadding(dp(16), dp(16), dp(16), dp(16));
        setContentView(layout);
    }

    private String language() {
        return settings.getString("uiLanguage", "de");
    }

    private String label(String de, String tr, String en) {
        switch (language()) {
            case "tr": return tr;
            case "en": return en;
            default: return de;
        }
    }

    private String kindLabel(String value) {
        if ("movies".equals(value)) return label("Filme", "Filmler", "Movies");
        return "series".equals(value) ? label("Serien", "Diziler", "Series")
                : label("Live Fernsehen", "Canlı TV", "Live TV");
    }

    private void updateStatus(String value) {
        statusMessage = value;
        if (status != null) status.setText(value);
    }


    private void prepareScreen(String target) {
        stopPreview();
        screen = target;
        // Dashboard and catalogue rebuild the entire view tree and use
        // different column sets. Views captured by asynchronous tasks or
        // remote-control listeners must therefore be cleared here.
        dashboardClock = null;
        clockTimer.removeCallbacks(clockTick);
        status = null;
        search = null;
        list = null;
        playlistTiles = null;
        groups = null;
        grid = null;
        previewFrame = null;
        previewTitle = null;
        favoriteButton = null;
        fullscreenButton = null;
        surface();
    }

    private void dashboard() {
        prepareScreen("dashboard");
        FrameLayout top = new FrameLayout(this);
        ImageView logo = new ImageView(this);
        logo.setImageResource(getResources().getIdentifier(
                "elvevel_logo", "drawable", getPackageName()));
        logo.setContentDescription("Elvevel");
        top.addView(logo, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL));

        dashboardClock = text("", 34, 0xffe8e0e8);
        dashboardClock.setGravity(Gravity.CENTER);
        top.addView(dashboardClock, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout actions = new LinearLayout(this);
        actions.addView(headerAction("◎", label("Wiedergabelisten", "Oynatma listeleri", "Playlists"),
                v -> playlistScreen()));
        actions.addView(headerAction("↻", label("Aktualisieren", "Yenile", "Refresh"),
                v -> refresh()));
        actions.addView(headerAction("×", label("Beenden", "Çık", "Exit"),
                v -> finish()));
        top.addView(actions, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        layout.addView(top, new LinearLayout.LayoutParams(-1, dp(55)));
        clockTick.run();

        LinearLayout cardsRow = new LinearLayout(this);
        cardsRow.setGravity(Gravity.CENTER);
        cardsRow.addView(mainCard(kindLabel("live").toUpperCase(Locale.ROOT), "dashboard_live", v -> browse("live")), cardParams(1f));
        cardsRow.addView(mainCard(kindLabel("movies").toUpperCase(Locale.ROOT), "dashboard_movies", v -> browse("movies")), cardParams(1f));
        cardsRow.addView(mainCard(kindLabel("series").toUpperCase(Locale.ROOT), "dashboard_series", v -> browse("series")), cardParams(1f));
        layout.addView(cardsRow, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout tools = new LinearLayout(this);
        tools.addView(dashboardCard(label("WIEDERGABELISTEN", "OYNATMA LİSTELERİ",
                "PLAYLISTS"), null, v -> playlistScreen()), cardParams(1f));
        tools.addView(dashboardCard(label("EINSTELLUNGEN", "AYARLAR", "SETTINGS"), null,
                v -> settingsDialog()), cardParams(1f));
        layout.addView(tools, new LinearLayout.LayoutParams(-1, dp(48)));

        addMisatraTools();

        status = text(statusMessage, 12, MUTED);
        status.setGravity(Gravity.CENTER);
        status.setSingleLine();
        status.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(status, new LinearLayout.LayoutParams(-1, dp(30)));
    }

    private Button headerAction(String symbol, String accessibilityLabel, View.OnClickListener action) {
        Button control = dashboardCard(symbol, null, action);
        control.setTextSize(20);
        control.setContentDescription(accessibilityLabel);
        control.setMinWidth(dp(42));
        control.setMinimumWidth(dp(42));
        return control;
    }

    private LinearLayout.LayoutParams cardParams(float weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, weight);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        return params;
    }

    private Button dashboardCard(String value, String icon, View.OnClickListener action) {
        Button button = button(value, action);
        StateListDrawable style = new StateListDrawable();
        style.addState(new int[]{android.R.attr.state_focused}, shape(0xff493858, 0xfff7e9f7));
        style.addState(new int[]{android.R.attr.state_pressed}, shape(0xff493858, 0xfff7e9f7));
        style.addState(new int[]{}, shape(0x332f2837, 0xff685c70));
        button.setBackground(style);
        if (icon != null) {
            button.setCompoundDrawablesWithIntrinsicBounds(0, getResources().getIdentifier(
                    icon, "drawable", getPackageName()), 0, 0);
            button.setCompoundDrawablePadding(dp(9));
        }
        return button;
    }

    private View mainCard(String value, String icon, View.OnClickListener action) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(6), dp(6), dp(6), dp(6));
        card.setFocusable(true);
        card.setClickable(true);
        card.setContentDescription(value);
        StateListDrawable style = new StateListDrawable();
        style.addState(new int[]{android.R.attr.state_focused}, shape(0xff493858, 0xfff7e9f7));
        style.addState(new int[]{android.R.attr.state_pressed}, shape(0xff493858, 0xfff7e9f7));
        style.addState(new int[]{}, shape(0x332f2837, 0xff685c70));
        card.setBackground(style);
        ImageView symbol = new ImageView(this);
        symbol.setImageResource(getResources().getIdentifier(
                icon, "drawable", getPackageName()));
        symbol.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(symbol, new LinearLayout.LayoutParams(dp(53), dp(53)));
        TextView title = text(value, 14, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0, dp(9), 0, 0);
        card.addView(title, new LinearLayout.LayoutParams(-1, -2));
        card.setOnClickListener(action);
        return card;
    }

    private void themed(AlertDialog dialog) {
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(shape(0xff20182b, 0xff6d5b80));
        }
    }

    private void settingsDialog() {
        themed(new AlertDialog.Builder(this)
                .setTitle(label("Einstellungen", "Ayarlar", "Settings"))
                .setItems(new String[]{
                        label("Sprache", "Dil", "Language"),
                        label("Hintergrund", "Arka plan", "Background")},
                        (dialog, which) -> {
                            if (which == 0) languageDialog();
                            else themeDialog();
                        })
                .setNegativeButton(label("Schließen", "Kapat", "Close"), null).create());
    }

    private void themeDialog() {
        String[] names = {
                label("Elvevel · Grün & Violett", "Elvevel · Yeşil ve Mor", "Elvevel · Green & Violet"),
                label("Schlicht · Dunkel", "Sade · Koyu", "Plain · Dark"),
                label("Nachtblau", "Gece Mavisi", "Midnight Blue"),
                label("Bernstein", "Kehribar", "Amber"),
                label("Meereswellen · Muster", "Deniz Dalgası · Desenli", "Ocean Waves · Pattern"),
                label("Sternenhimmel · Muster", "Yıldızlı Gökyüzü · Desenli", "Starry Sky · Pattern")};
        themed(new AlertDialog.Builder(this)
                .setTitle(label("Hintergrund auswählen", "Arka plan seç", "Choose background"))
                .setSingleChoiceItems(names, settings.getInt("backgroundTheme", 0), (dialog, which) -> {
                    settings.edit().putInt("backgroundTheme", which).apply();
                    dialog.dismiss();
                    dashboard();
                })
                .setNegativeButton(label("Schließen", "Kapat", "Close"), null).create());
    }

    private void languageDialog() {
        String[] codes = {"tr", "de", "en"};
        int selected = "tr".equals(language()) ? 0 : "en".equals(language()) ? 2 : 1;
        themed(new AlertDialog.Builder(this)
                .setTitle(label("Sprache", "Dil", "Language"))
                .setSingleChoiceItems(new String[]{"Türkçe", "Deutsch", "English"}, selected,
                        (dialog, which) -> {
                                settings.edit().putString("uiLanguage", codes[which]).apply();
                                dialog.dismiss();
                                // Only a plain item count is said again; an error, hint or progress stays.
                                if (statusMessage.matches("\\d+ \\S+"))
                                    statusMessage = channels.length() + " " + label("Einträge", "içerik", "items");
                                dashboard();
                            })
                .setNegativeButton(label("Schließen", "Kapat", "Close"), null).create());
    }

    private void browse(String target) {
        if (!category.equals(target)) groupFilter = "";
        prepareScreen("browse");
        category = target;
        boolean isLive = "live".equals(target);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(tab(label("Heim", "Ana Sayfa", "Home"), false, v -> dashboard()));
        for (String type : new String[]{"live", "movies", "series"}) {
            header.addView(tab(kindLabel(type), target.equals(type), v -> browse(type)));
        }
        search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setHint(label("Suche", "Ara", "Search"));
        header.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        layout.addView(header, new LinearLayout.LayoutParams(-1, -2));

        status = text(statusMessage, 12, MUTED);
        status.setPadding(dp(5), 0, dp(5), dp(3));
        layout.addView(status);
        LinearLayout content = new LinearLayout(this);
        layout.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        groups = new ListView(this);
        content.addView(groups, new LinearLayout.LayoutParams(0, -1, isLive ? 1f : 1.05f));
        View divider = new View(this);
        divider.setBackgroundColor(0xff71687e);
        content.addView(divider, new LinearLayout.LayoutParams(dp(1), -1));

        if (isLive) {
            list = new ListView(this);
            content.addView(list, new LinearLayout.LayoutParams(0, -1, 1.15f));
            LinearLayout playerSide = new LinearLayout(this);
            playerSide.setOrientation(LinearLayout.VERTICAL);
            playerSide.setPadding(dp(7), 0, 0, 0);
            content.addView(playerSide, new LinearLayout.LayoutParams(0, -1, 1.9f));
            previewFrame = new FrameLayout(this);
            previewFrame.setBackgroundColor(0xff100e15);
            playerSide.addView(previewFrame, new LinearLayout.LayoutParams(-1, 0, 1));
            previewTitle = text(label("Sender auswählen", "Bir kanal seç", "Select a channel"), 15, Color.WHITE);
            playerSide.addView(previewTitle);
            LinearLayout actions = new LinearLayout(this);
            fullscreenButton = button(label("Vollbild", "Tam ekran", "Full screen"), v -> {
                JSONObject selected = previewChannel;
                if (selected != null) {
                    stopPreview();
                    play(selected);
                }
            });
            favoriteButton = button(label("Favorit", "Favori", "Favorite"), v -> {
                if (previewChannel != null) {
                    toggleFavorite(previewChannel);
                    showChannels();
                }
            });
            fullscreenButton.setEnabled(false);
            favoriteButton.setEnabled(false);
            actions.addView(fullscreenButton, new LinearLayout.LayoutParams(0, -2, 1));
            actions.addView(favoriteButton, new LinearLayout.LayoutParams(0, -2, 1));
            playerSide.addView(actions);
        } else {
            LinearLayout posterSide = new LinearLayout(this);
            posterSide.setOrientation(LinearLayout.VERTICAL);
            posterSide.setPadding(dp(7), 0, 0, 0);
            content.addView(posterSide, new LinearLayout.LayoutParams(0, -1, 3.3f));
            posterSide.addView(button(alphabetical
                            ? label("A–Z", "A–Z", "A–Z")
                            : label("Listenreihenfolge", "Liste sırası", "Playlist order"),
                    v -> {
                        alphabetical = !alphabetical;
                        ((Button) v).setText(alphabetical
                                ? "A–Z"
                                : label("Listenreihenfolge", "Liste sırası", "Playlist order"));
                        showChannels();
                    }), new LinearLayout.LayoutParams(-2, -2));
            grid = new GridView(this);
            grid.setNumColumns(GridView.AUTO_FIT);
            grid.setColumnWidth(dp(88));
            grid.setHorizontalSpacing(dp(6));
            grid.setVerticalSpacing(dp(7));
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            posterSide.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                showChannels();
            }
            @Override public void afterTextChanged(Editable value) {}
            });
        showChannels();
    }

    private Button tab(String value, boolean active, View.OnClickListener action) {
        Button tab = dashboardCard(value, null, action);
        if (active) tab.setTextColor(GOLD);
        tab.setTextSize(13);
        return tab;
    }

    private void playlistScreen() {
        prepareScreen("playlists");
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(dp(12), dp(7), dp(12), dp(7));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, dp(10), 0);
        layout.addView(content, new LinearLayout.LayoutParams(0, -1, 2.15f));
        View divider = new View(this);
        divider.setBackgroundColor(0xffe7dbea);
        layout.addView(divider, new LinearLayout.LayoutParams(dp(1), -1));
        ScrollView support = new ScrollView(this);
        support.setFillViewport(true);
        layout.addView(support, new LinearLayout.LayoutParams(0, -1, 1f));
        LinearLayout supportColumn = new LinearLayout(this);
        supportColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        supportColumn.setOrientation(LinearLayout.VERTICAL);
        supportColumn.setPadding(dp(9), 0, 0, 0);
        support.addView(supportColumn);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView title = new ImageView(this);
        title.setImageResource(getResources().getIdentifier(
                "elvevel_logo", "drawable", getPackageName()));
        title.setScaleType(ImageView.ScaleType.FIT_CENTER);
        title.setContentDescription("Elvevel");
        header.addView(title, new LinearLayout.LayoutParams(dp(38), dp(38)));
        TextView playlistTitle = text(label("Playlist", "Oynatma listesi", "Playlist"), 22, Color.WHITE);
        playlistTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(playlistTitle);
        header.addView(button(label("‹ Startseite", "‹ Ana sayfa", "‹ Home"), v -> dashboard()),
                new LinearLayout.LayoutParams(-2, -2));
        header.addView(button(label("↻ Aktualisieren", "↻ Yenile", "↻ Refresh"), v -> refresh()),
                new LinearLayout.LayoutParams(-2, -2));
        content.addView(header);
        ScrollView playlistScroll = new ScrollView(this);
        playlistScroll.setFillViewport(true);
        playlistTiles = new LinearLayout(this);
        playlistTiles.setOrientation(LinearLayout.VERTICAL);
        playlistScroll.addView(playlistTiles);
        content.addView(playlistScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        renderPlaylists();
        status = text(label("Verbindung wird aufgebaut…", "Bağlanıyor…", "Connecting…"), 13, MUTED);
        status.setPadding(dp(4), dp(2), dp(4), dp(2));
        content.addView(status);

        supportColumn.addView(button(label("Webseite öffnen", "Siteyi aç", "Open website"),
                v -> openPortal()), new LinearLayout.LayoutParams(-1, -2));
        TextView hint = text(label("Wiedergabelisten auf panel.example verwalten",
                "Listelerini panel.example’de yönet", "Manage playlists at panel.example"),
                12, Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(3), 0, dp(3));
        supportColumn.addView(hint);
        pairingQr = new ImageView(this);
        pairingQr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        supportColumn.addView(pairingQr, new LinearLayout.LayoutParams(dp(108), dp(108)));
        pairingButton = button(label("QR aktualisieren", "QR yenile", "Refresh QR"),
                v -> refreshPairingQr());
        LinearLayout.LayoutParams pairingButtonParams = new LinearLayout.LayoutParams(-1, -2);
        pairingButtonParams.topMargin = dp(5);
        supportColumn.addView(pairingButton, pairingButtonParams);
        showPairingQr();
        macValue = identityLabel(supportColumn);
        pinValue = identityLabel(supportColumn);
        showIdentity();
        TextView legal = text(label(
                "Elvevel Player ist ein allgemeiner Media Player und enthält keine Inhalte oder Wiedergabelisten. In der App werden keine Wiedergabelisten oder Abonnements verkauft.",
                "Elvevel Player bir medya oynatıcısıdır. İçerik ve liste içermez. Uygulama içinden abonelik veya liste satılmaz.",
                "Elvevel Player is a media player. It contains no content or playlists and sells no subscriptions or playlists in the app."),
                11, Color.WHITE);
        legal.setPadding(dp(4), dp(4), dp(4), 0);
        content.addView(legal);
        if (status != null) status.setText(statusMessage);
    }

    private TextView identityLabel(LinearLayout parent) {
        TextView value = text("", 14, GOLD);
        value.setTextIsSelectable(true);
        value.setGravity(Gravity.CENTER);
        value.setPadding(0, dp(4), 0, dp(3));
        parent.addView(value, new LinearLayout.LayoutParams(-1, -2));
        return value;
    }

    private void renderPlaylists() {
        if (playlistTiles == null) return;
        playlistTiles.removeAllViews();
        LinearLayout row = null;
        int index = 0;
        for (int position = 0; position < playlists.length(); position++) {
            JSONObject playlist = playlists.optJSONObject(position);
            if (playlist == null) continue;
            String id = playlist.optString("id");
            String name = playlist.optString("name");
            if (index++ % 3 == 0) {
                row = addPlaylistRow();
            }
            addTile(row, (id.equals(selectedPlaylist) ? "✓  " : "") + name,
                    v -> {
                        if (busy) return;
                        settings.edit().putString("selectedPlaylist", id).apply();
                        refresh();
                    });
        }
        // The add entry is always appended after the playlists.
        addTile(index % 3 == 0 ? addPlaylistRow() : row,
                label("+  Wiedergabeliste hinzufügen", "+  Liste ekle", "+  Add playlist"),
                v -> openPortal());
    }

    private LinearLayout addPlaylistRow() {
        LinearLayout row = new LinearLayout(this);
        playlistTiles.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    private void addTile(LinearLayout playlistRow, String title, View.OnClickListener action) {
        Button control = button(title, action);
        control.setTextSize(13);
        control.setMaxLines(2);
        control.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(59), 1f);
        params.setMargins(0, dp(4), dp(8), 0);
        playlistRow.addView(control, params);
    }

    private void openPortal() {
        try {
            String destination = pairingExpires > SystemClock.elapsedRealtime() ? pairingUrl
                    : "https://panel.example/playlist";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination)));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "Tarayıcıda panel.example/playlist adresini aç.", Toast.LENGTH_LONG).show();
        }
    }

    private static Bitmap encodePairingQr(String content) throws Exception {
        BitMatrix matrix = new QRCodeWriter()
                .encode(content, BarcodeFormat.QR_CODE, 320, 320);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private void showPairingQr() {
        if (pairingQr == null || pairingButton == null) return;
        boolean active = pairingImage != null
                && pairingExpires > SystemClock.elapsedRealtime();
        if (active) {
            pairingQr.setImageBitmap(pairingImage);
        } else {
            // Show the bundled website QR immediately so the first visible view
            // is never an empty square. A successful panel request replaces it
            // with a one-time QR that expires with its ticket.
            pairingQr.setImageResource(getResources().getIdentifier(
                    "playlist_qr", "drawable", getPackageName()));
        }
        pairingQr.setContentDescription(active
                ? "Einmaliger QR-Code für automatische Anmeldung"
                : "QR-Code zur Anmeldeseite");
        pairingButton.setEnabled(!pairingBusy);
        pairingButton.setText(pairingBusy
                ? label("QR wird erstellt…", "QR hazırlanıyor…", "Creating QR…")
                : label("QR aktualisieren", "QR yenile", "Refresh QR"));
    }

    private void refreshPairingQr() {
        String token = settings.getString("token", "");
        if (pairingBusy || token.isEmpty()) return;
        pairingBusy = true;
        showPairingQr();
        new Thread(() -> {
            try {
                JSONObject response = request(PANEL, "/api/player/qr", token, true);
                String ticket = response.getString("ticket");
                int ttl = response.getInt("ttl");
                if (!ticket.matches("[0-9a-f]{64}") || ttl < 1 || ttl > 300) {
                    throw new IOException("Invalid QR ticket");
                }
                String url = "https://panel.example/playlist/qr/" + ticket;
                Bitmap image = encodePairingQr(url);
                runOnUiThread(() -> {
                    if (isFinishing() || destroyed) return;
                    pairingBusy = false;
                    // The ticket is bound to the device token. If a concurrent
                    // registration has already changed the stored token, this
                    // QR is stale and a replacement is requested.
                    if (!token.equals(settings.getString("token", ""))) {
                        refreshPairingQr();
                        return;
                    }
                    pairingUrl = url;
                    pairingImage = image;
                    // Keep a small buffer so a ticket that expires while the
                    // television displays it is replaced before it is scanned.
                    pairingExpires = SystemClock.elapsedRealtime()
                            + ttl * 1000L - 2000L;
                    pairingTimer.removeCallbacks(pairingExpired);
                    pairingTimer.postDelayed(pairingExpired,
                            Math.max(0, pairingExpires - SystemClock.elapsedRealtime()));
                    showPairingQr();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isFinishing() || destroyed) return;
                    pairingBusy = false;
                    showPairingQr();
                    Toast.makeText(this,
                            label("QR-Anmeldung nicht verfügbar. Bitte erneut versuchen.",
                                    "QR girişi açılamadı. Tekrar dene.",
                                    "QR sign-in unavailable. Please try again."),
                            Toast.LENGTH_SHORT).show();
                });
            }
        }, "Elvevel QR").start();
    }

    private void showIdentity() {
        if (macValue == null || pinValue == null) return;
        String code = settings.getString("code", "");
        String fallback = settings.getString("key", "");
        String mac = settings.getString("mac", "");
        String pin = settings.getString("pin", "");
        macValue.setText(mac.isEmpty()
                ? "Cihaz kodu  " + (code.isEmpty() ? "—" : code)
                : label("MAC-Adresse", "MAC adresi", "MAC address") + "  " + mac);
        pinValue.setText(label("Geräteschlüssel", "Cihaz anahtarı", "Device key") + "  "
                + (pin.isEmpty() ? (fallback.isEmpty() ? "—" : fallback) : pin));
    }

    private static JSONObject request(String base, String path, String token, boolean post) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        if (post) connection.setRequestMethod("POST");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            int code = connection.getResponseCode();
            if (code == 404 && !post) return new JSONObject().put("status", "expired");
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] data = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    if (output.size() + count > 6 * 1024 * 1024) {
                        throw new IOException("Liste çok büyük");
                    }
                    output.write(data, 0, count);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    private boolean busy;
    private int catalogRevision;
    private Future<?> catalogTask;

    private void refresh() {
        if (busy) return;
        // The device may briefly render its waiting state while the
        // QR ticket is issued in the background. Provisioning does not
        // depend on that request.
        busy = true;
        updateStatus(label("Verbindung wird aufgebaut…", "Bağlanıyor…", "Connecting…"));
        new Thread(() -> {
            try {
                String token = settings.getString("token", "");
                String selection = settings.getString("selectedPlaylist", "");
                String playlistPath = "/api/player/playlist"
                        + (selection.isEmpty() ? "" : "?list=" + Uri.encode(selection));
                JSONObject data = token.isEmpty()
                        ? new JSONObject().put("status", "expired")
                        : request(PANEL, playlistPath, token, false);
                if ("expired".equals(data.optString("status"))) {
                    // Lazy self-heal: a cleared app/device gets a fresh waiting identity.
                    JSONObject created = request(PANEL, "/api/player/register", "", true);
                    settings.edit()
                            .putString("token", created.getString("token"))
                            .putString("code", created.getString("code"))
                            .putString("key", created.getString("key"))
                            .remove("mac").remove("pin").apply();
                    data = created.put("status", "waiting");
                }
                // Start the independent QR ticket only after provisioning
                // work has been handed off.
                runOnUiThread(() -> {
                    if (isFinishing() || destroyed || pairingExpires > SystemClock.elapsedRealtime()) return;
                    refreshPairingQr();
                });
                String assignedMac = data.optString("mac");
                String assignedPin = data.optString("pin");
                if (!assignedMac.isEmpty() && assignedPin.matches("[0-9]{6}")) {
                    settings.edit()
                            .putString("mac", assignedMac)
                            .putString("pin", assignedPin).apply();
                }
                String portalUrl = data.optString("playlist_url");
                if (!portalUrl.isEmpty()) {
                    // Show the first batch while the rest of the playlist is
                    // still loading.
                    runOnUiThread(() -> {
                        if (!isFinishing() && !destroyed) {
                            channels = new JSONArray();
                            showChannels();
                            updateStatus(label("Wiedergabeliste wird geladen…", "Oynatma listesi yükleniyor…", "Loading playlist…"));
                        }
                    });
                    try {
                        PlaylistLoader.Result result = PlaylistLoader.load(portalUrl, partial -> {
                            tagChannels(partial);
                            runOnUiThread(() -> {
                                if (isFinishing() || destroyed) return;
                                channels = partial;
                                // Avoid interrupting an active player when
                                // background parsing delivers its next batch.
                                if (video == null && onDemandPlayer == null) {
                                    showChannels();
                                    updateStatus(label("Erste Sender bereit. Weitere werden geladen…",
                                            "İlk kanallar hazır. Diğerleri yükleniyor…",
                                            "First channels ready. Loading more…"));
                                }
                            });
                        });
                        data.put("channels", result.channels).put("limited", result.limited);
                    } catch (PlaylistLoader.PlaylistError error) {
                        data.put("status", "playlist_error").put("message", error.getMessage());
                    } catch (IOException ignored) {
                        data.put("status", "playlist_error").put("message",
                                "Yayın sağlayıcısına bağlanılamadı. Bağlantıyı kontrol et.");
                    } catch (Exception ignored) {
                        data.put("status", "playlist_error").put("message",
                                "M3U listesi okunamadı. Bağlantı biçimini kontrol et.");
                    }
                }
                tagChannels(data.optJSONArray("channels"));
                JSONObject response = data;
                runOnUiThread(() -> {
                    if (isFinishing() || destroyed) return;
                    busy = false;
                    showIdentity();
                    JSONArray incomingPlaylists = response.optJSONArray("playlists");
                    playlists = incomingPlaylists == null ? new JSONArray() : incomingPlaylists;
                    selectedPlaylist = response.optString("selected");
                    if (!settings.getString("selectedPlaylist", "").isEmpty()
                            && !settings.getString("selectedPlaylist", "").equals(selectedPlaylist)) {
                        settings.edit().remove("selectedPlaylist").apply();
                    }
                    renderPlaylists();
                    JSONArray loaded = response.optJSONArray("channels"); channels = loaded == null ? new JSONArray() : loaded;
                    if ("waiting".equals(response.optString("status"))) updateStatus(label("Noch keine Wiedergabeliste. Über Wiedergabelisten hinzufügen.", "Liste yok. Oynatma Listeleri bölümünden ekle.", "No playlist yet. Add one in Playlists."));
                    else if ("ready".equals(response.optString("status"))) {
                        updateStatus(channels.length() + " " + label("Einträge", "içerik", "items")
                                + (response.optBoolean("limited") ? label(" · Teilweise geladen", " · Kısmen yüklendi", " · Partially loaded") : ""));
                    }
                    else if ("playlist_error".equals(response.optString("status"))) updateStatus(response.optString("message", "M3U bağlantısı açılamadı."));
                    else updateStatus("Panel beklenmeyen bir yanıt verdi.");
                    showChannels();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isFinishing() || destroyed) return;
                    busy = false;
                    updateStatus("Panele ulaşılamadı. Adresi ve internet bağlantısını kontrol et.");
                });
            }
        }, "Elvevel panel").start();
    }

    /** Idempotently tags catalogue entries with their kind and a local id. */
    private static void tagChannels(JSONArray entries) {
        if (entries == null) return;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null || entry.has("kind")) continue;
            try {
                entry.put("kind", ChannelKind.of(entry.optString("url"),
                        entry.optString("group"), entry.optString("name")));
                // A UUID derived from the source address stays stable across
                // app restarts and keys the locally stored favorites.
                entry.put("localId", UUID.nameUUIDFromBytes(
                        entry.optString("url").getBytes(StandardCharsets.UTF_8)).toString());
            } catch (JSONException ignored) {}
        }
    }

    private String channelId(JSONObject entry) {
        return entry.optString("localId");
    }

    private boolean favorite(JSONObject entry) {
        return settings.getBoolean("favorite:" + channelId(entry), false);
    }

    private boolean recent(JSONObject entry) {
        return settings.getBoolean("recent:" + channelId(entry), false);
    }

    private void watched(JSONObject entry) {
        settings.edit().putBoolean("recent:" + channelId(entry), true).apply();
    }

    private void toggleFavorite(JSONObject entry) {
        String key = "favorite:" + channelId(entry);
        settings.edit().putBoolean(key, !settings.getBoolean(key, false)).apply();
        if (favoriteButton != null) {
            favoriteButton.setText((favorite(entry) ? "★ " : "☆ ")
                    + label("Favorit", "Favori", "Favorite"));
        }
    }

    private void showChannels() {
        // Nothing to render until a browse screen is shown.
        if (search == null || groups == null || (list == null && grid == null)) return;
        String filter = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        String kind = category;
        String selectedGroup = groupFilter;
        boolean sorted = alphabetical;
        // Snapshot UI state before leaving the main thread. The task can be
        // replaced immediately if the user presses another key on a slow box.
        JSONArray source = channels;
        ListView requestGroups = groups;
        int revision = ++catalogRevision;
        if (catalogTask != null) catalogTask.cancel(true);
        catalogTask = catalogWorker.submit(() -> {
            boolean isLive = "live".equals(kind);
            LinkedHashMap<String, Integer> groupCounts = new LinkedHashMap<>();
            ArrayList<JSONObject> visible = new ArrayList<>();
            int all = 0;
            int favorites = 0;
            int recents = 0;
            for (int index = 0; index < source.length(); index++) {
                // Interruption is cooperative: stop promptly once a newer
                // request has cancelled this one.
                if (Thread.currentThread().isInterrupted()) return;
                JSONObject entry = source.optJSONObject(index);
                if (entry == null || !kind.equals(entry.optString("kind", "live"))) continue;
                String name = entry.optString("name");
                String groupName = entry.optString("group");
                all++;
                if (!groupName.isEmpty()) groupCounts.put(groupName,
                        groupCounts.containsKey(groupName) ? groupCounts.get(groupName) + 1 : 1);
                boolean liked = favorite(entry);
                boolean wasSeen = recent(entry);
                if (liked) favorites++;
                if (wasSeen) recents++;
                if (FAVORITES.equals(selectedGroup) && !liked) continue;
                if (RECENT.equals(selectedGroup) && !wasSeen) continue;
                // Ordinary provider categories remain local filters. Virtual
                // categories intentionally query their own saved identifiers.
                if (!selectedGroup.isEmpty() && !FAVORITES.equals(selectedGroup)
                        && !RECENT.equals(selectedGroup) && !selectedGroup.equals(groupName)) continue;
                if (!filter.isEmpty() && !(name + " " + groupName).toLowerCase(Locale.ROOT).contains(filter)) continue;
                visible.add(entry);
            }
            if (sorted && !isLive) {
                Collections.sort(visible, (left, right) -> left.optString("name")
                        .compareToIgnoreCase(right.optString("name")));
            }
            ArrayList<String> groupKeys = new ArrayList<>();
            ArrayList<String> groupLabels = new ArrayList<>();
            groupKeys.add("");
            groupLabels.add(label("Alle", "Tümü", "All") + "  ·  " + all);
            groupKeys.add(RECENT);
            groupLabels.add(label("Zuletzt gesehen", "Son izlenenler", "Recently watched")
                    + "  ·  " + recents);
            groupKeys.add(FAVORITES);
            groupLabels.add(label("Favoriten", "Favoriler", "Favorites") + "  ·  " + favorites);
            ArrayList<String> groupNames = new ArrayList<>(groupCounts.keySet());
            Collections.sort(groupNames, (left, right) -> {
                int leftPriority = countryPriority(left);
                int rightPriority = countryPriority(right);
                return leftPriority == rightPriority ? left.compareToIgnoreCase(right)
                        : Integer.compare(leftPriority, rightPriority);
            });
            for (String groupName : groupNames) {
                groupKeys.add(groupName);
                groupLabels.add(groupName + "  ·  " + groupCounts.get(groupName));
            }
            final SeriesCatalog seriesCatalog =
                    "series".equals(kind) && !FAVORITES.equals(selectedGroup)
                            && !RECENT.equals(selectedGroup)
                            ? SeriesCatalog.group(visible) : null;
            // Replace the overview with one card per show. Seasons and
            // episodes are shown after the user selects a card.
            if (seriesCatalog != null) {
                visible.clear();
                visible.addAll(seriesCatalog.cards.keySet());
            }

            runOnUiThread(() -> {
                if (destroyed || revision != catalogRevision || groups != requestGroups) return;
                renderChannels(isLive, groupKeys, groupLabels, visible, seriesCatalog);
            });
        });
    }

    private void renderChannels(boolean isLive,
            ArrayList<String> groupKeys,
            ArrayList<String> groupLabels,
            ArrayList<JSONObject> visible,
            SeriesCatalog seriesCatalog) {

        int groupPosition = groups.getFirstVisiblePosition();
        groups.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, groupLabels) {
            @Override public View getView(int position, View view, ViewGroup parent) {
                TextView label = (TextView) super.getView(position, view, parent);
                label.setTextSize(13);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setTextColor(groupKeys.get(position).equals(groupFilter) ? GOLD : Color.WHITE);
                label.setBackgroundColor(0x55493b55);
                return label;
            }
        });
        groups.setSelection(groupPosition);
        groups.setOnItemClickListener((parent, view, position, id) -> {
            groupFilter = groupKeys.get(position);
            showChannels();
        });

        if (isLive) {
            int channelPosition = list.getFirstVisiblePosition();
            list.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return visible.size(); }
                @Override public JSONObject getItem(int position) { return visible.get(position); }
                @Override public long getItemId(int position) { return position; }
                @Override public View getView(int position, View view, ViewGroup parent) {
                    TextView row = view instanceof TextView ? (TextView) view : text("", 14, Color.WHITE);
                    row.setSingleLine(true);
                    row.setEllipsize(TextUtils.TruncateAt.END);
                    row.setText((position + 1) + "   " + getItem(position).optString("name"));
                    row.setTextColor(getItem(position) == previewChannel ? GOLD : Color.WHITE);
                    row.setBackgroundColor(0x55493b55);
                    return row;
                }
            });
            list.setSelection(channelPosition);
            list.setOnItemClickListener((parent, view, position, id) -> preview(visible.get(position)));
            return;
        }

        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public JSONObject getItem(int position) { return visible.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View view, ViewGroup parent) {
                LinearLayout card;
                if (view instanceof LinearLayout) {
                    card = (LinearLayout) view;
                } else {
                    card = new LinearLayout(MainActivity.this);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setBackground(shape(0xff342638, 0xff625169));
                    ImageView poster = new ImageView(MainActivity.this);
                    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    poster.setBackgroundColor(0xff463453);
                    card.addView(poster, new LinearLayout.LayoutParams(-1, dp(110)));
                    TextView caption = text("", 12, Color.WHITE);
                    caption.setMaxLines(2);
                    caption.setEllipsize(TextUtils.TruncateAt.END);
                    card.addView(caption, new LinearLayout.LayoutParams(-1, dp(39)));
                }
                JSONObject entry = getItem(position);
                posters.bind((ImageView) card.getChildAt(0), entry.optString("logo"));
                SeriesCatalog.Series show = seriesCatalog == null
                        ? null : seriesCatalog.cards.get(entry);
                ((TextView) card.getChildAt(1)).setText(
                        show == null ? entry.optString("name") : show.title);
                return card;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject entry = visible.get(position);
            SeriesCatalog.Series show = seriesCatalog == null
                    ? null : seriesCatalog.cards.get(entry);
            if (show == null) play(entry);
            else showSeasons(show);
        });
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            JSONObject entry = visible.get(position);
            if (seriesCatalog != null && seriesCatalog.cards.get(entry) != null) return false;
            toggleFavorite(entry);
            showChannels();
            Toast.makeText(this,
                    favorite(entry)
                            ? label("Favorit gespeichert", "Favoriye eklendi", "Favorite saved")
                            : label("Favorit entfernt", "Favoriden çıkarıldı", "Favorite removed"),
                    Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    private void showSeasons(SeriesCatalog.Series show) {
        ArrayList<Integer> numbers = new ArrayList<>(show.seasons.keySet());
        String[] names = new String[numbers.size()];
        for (int index = 0; index < names.length; index++) {
            names[index] = label("Staffel", "Sezon", "Season") + " " + numbers.get(index);
        }
        themed(new AlertDialog.Builder(this)
                .setTitle(show.title)
                .setItems(names, (dialog, selected) -> showEpisodes(
                        show, names[selected], numbers.get(selected)))
                .create());
    }

    private void showEpisodes(
            SeriesCatalog.Series show, String seasonName, int seasonNumber) {
        List<SeriesCatalog.Episode> episodes = show.seasons.get(seasonNumber);
        String[] names = new String[episodes.size()];
        for (int index = 0; index < names.length; index++) {
            SeriesCatalog.Episode episode = episodes.get(index);
            names[index] = label("Folge", "Bölüm", "Episode") + " " + episode.number
                    + " · " + episode.entry.optString("name");
        }
        themed(new AlertDialog.Builder(this)
                .setTitle(show.title + " · " + seasonName)
                .setItems(names, (dialog, selected) -> play(episodes.get(selected).entry))
                .setNegativeButton(label("‹ Staffeln", "‹ Sezonlar", "‹ Seasons"),
                        (dialog, selected) -> showSeasons(show))
                .create());
    }

    private static int countryPriority(String value) {
        if (value.matches("(?i)^TR(?:[^\\p{L}\\p{N}].*)?$")) return 0;
        if (value.matches("(?i)^DE(?:[^\\p{L}\\p{N}].*)?$")) return 1;
        if (value.matches("(?i)^IT(?:[^\\p{L}\\p{N}].*)?$")) return 2;
        return 3;
    }

    private void stopPreview() {
        if (previewVideo != null) previewVideo.stopPlayback();
        previewVideo = null;
        previewChannel = null;
        if (previewFrame != null) previewFrame.removeAllViews();
    }

    private void preview(JSONObject entry) {
        if (previewFrame == null) return;
        stopPreview();
        previewChannel = entry;
        watched(entry);
        previewTitle.setText(entry.optString("name"));
        favoriteButton.setEnabled(true);
        fullscreenButton.setEnabled(true);
        favoriteButton.setText((favorite(entry) ? "★ " : "☆ ")
                + label("Favorit", "Favori", "Favorite"));
        final VideoView current = new VideoView(this);
        previewVideo = current;
        previewFrame.addView(current, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        startStream(current, entry, () -> {
            if (previewVideo == current) {
                previewTitle.setText(label("Vorschau nicht verfügbar", "Önizleme açılamadı", "Preview unavailable"));
            }
        });
        // The list must retain D-pad focus so arrow keys can continue to
        // select channels. Preview playback is intentionally kept noninteractive.
        showChannels();
    }

    private void play(JSONObject entry) {
        Uri uri = Uri.parse(entry.optString("url"));
        if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
            Toast.makeText(this, "Bu yayın adresi desteklenmiyor.", Toast.LENGTH_LONG).show();
            return;
        }
        stopPreview();
        watched(entry);
        surface();
        layout.addView(button(label("‹ Zurück", "‹ Geri", "‹ Back"), v -> backToList()));
        layout.addView(text(entry.optString("name"), 22, Color.WHITE));
        FrameLayout videoFrame = new FrameLayout(this);
        videoFrame.setBackgroundColor(Color.BLACK);
        layout.addView(videoFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        // Movies and series have no live edge. Choose the player before
        // touching the Live-oriented VideoView path.
        if (!"live".equals(entry.optString("kind", "live"))) {
            playOnDemand(entry, uri, videoFrame);
            return;
        }
        videoFrame.addView(video = new VideoView(this), new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        MediaController controls = new MediaController(this);
        controls.setAnchorView(video);
        video.setMediaController(controls);
        final VideoView current = video;
        startStream(current, entry, () -> {
            if (video == current && !destroyed) {
                current.stopPlayback();
                showPlaybackError(entry);
            }
        });
        current.requestFocus();
    }

    private void playOnDemand(JSONObject entry, Uri uri, FrameLayout videoFrame) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("ElvevelPlayer/0.8");
        ExoPlayer player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                .build();
        onDemandPlayer = player;
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        TextureView surface = new TextureView(this);
        videoFrame.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        player.setVideoTextureView(surface);

        TextView loading = text(label("Video wird geladen…", "Video yükleniyor…", "Loading video…"), 16, Color.WHITE);
        videoFrame.addView(loading, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        MediaController controls = new MediaController(this);
        onDemandControls = controls;
        controls.setAnchorView(videoFrame);
        controls.setMediaPlayer(new MediaController.MediaPlayerControl() {
            @Override public void start() { player.play(); }
            @Override public void pause() { player.pause(); }
            @Override public int getDuration() { return mediaTime(player.getDuration()); }
            @Override public int getCurrentPosition() { return mediaTime(player.getCurrentPosition()); }
            @Override public void seekTo(int position) { player.seekTo(position); }
            @Override public boolean isPlaying() { return player.isPlaying(); }
            @Override public int getBufferPercentage() { return player.getBufferedPercentage(); }
            @Override public boolean canPause() { return true; }
            @Override public boolean canSeekBackward() { return player.isCurrentMediaItemSeekable(); }
            @Override public boolean canSeekForward() { return player.isCurrentMediaItemSeekable(); }
            @Override public int getAudioSessionId() { return player.getAudioSessionId(); }
        });
        videoFrame.setFocusable(true);
        videoFrame.setOnClickListener(clicked -> controls.show());
        videoFrame.requestFocus();

        layout.addView(button(label("Externer Player", "Harici oynatıcı", "External player"), clicked -> {
            if (openExternal(entry) && onDemandPlayer == player) {
                playbackTimer.removeCallbacksAndMessages(null);
                controls.hide();
                player.stop();
                loading.setVisibility(View.GONE);
            }
        }));
        Runnable failed = () -> {
            if (onDemandPlayer != player || destroyed) return;
            playbackTimer.removeCallbacksAndMessages(null);
            loading.setVisibility(View.GONE);
            controls.hide();
            player.stop();
            showPlaybackError(entry);
        };
        // Resize whenever either the video size or the measured frame changes.
        videoFrame.addOnLayoutChangeListener((view, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> {
            if (onDemandPlayer == player) resizeVideo(videoFrame, surface, player.getVideoSize());
        });
        player.addListener(new Player.Listener() {
            @Override public void onVideoSizeChanged(VideoSize videoSize) {
                resizeVideo(videoFrame, surface, videoSize);
            }
            @Override public void onRenderedFirstFrame() {
                playbackTimer.removeCallbacks(failed);
                loading.setVisibility(View.GONE);
            }
            @Override public void onPlayerError(PlaybackException error) {
                failed.run();
            }
        });
        playbackTimer.postDelayed(failed, 30_000);
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
        player.play();
    }

    private static int mediaTime(long milliseconds) {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, milliseconds));
    }

    private static void resizeVideo(FrameLayout container, View surface, VideoSize videoSize) {
        if (videoSize.width == 0 || videoSize.height == 0
                || container.getWidth() == 0 || container.getHeight() == 0) return;
        float videoAspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
        int width = Math.min(container.getWidth(), Math.round(container.getHeight() * videoAspect));
        int height = Math.min(container.getHeight(), Math.round(container.getWidth() / videoAspect));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        if (params.width == width && params.height == height) return;
        params.width = width;
        params.height = height;
        surface.setLayoutParams(params);
    }

    private void showPlaybackError(JSONObject entry) {
        themed(new AlertDialog.Builder(this)
                .setTitle(label("Wiedergabe nicht verfügbar", "Yayın açılamadı", "Playback unavailable"))
                .setMessage(label("Prüfe Stream-Adresse, Abo und Videoformat.",
                        "Yayın adresini, aboneliği ve video biçimini kontrol et.",
                        "Check the stream address, subscription and video format."))
                .setNeutralButton(label("Externer Player", "Harici oynatıcı", "External player"),
                        (dialog, which) -> openExternal(entry))
                .setPositiveButton(label("Zur Liste", "Listeye dön", "Back to list"),
                        (dialog, which) -> backToList())
                .create());
    }

    private void releaseOnDemandPlayer() {
        if (onDemandControls != null) onDemandControls.hide();
        onDemandControls = null;
        if (onDemandPlayer != null) onDemandPlayer.release();
        onDemandPlayer = null;
    }

    private void startStream(VideoView player, JSONObject entry, Runnable failed) {
        String url = entry.optString("url");
        String hlsVariant = PlaybackSource.hlsFallback(url, entry.optString("kind"));
        final boolean[] retried = new boolean[1];
        player.setOnErrorListener((mediaPlayer, errorType, detail) -> {
            if (player != video && player != previewVideo) return true;
            if (!retried[0] && hlsVariant != null) {
                retried[0] = true;
                // Defer the restart instead of changing the player from
                // inside its own error callback.
                player.post(() -> {
                    if (player != video && player != previewVideo) return;
                    player.setVideoURI(Uri.parse(hlsVariant),
                            Collections.singletonMap("User-Agent", "ElvevelPlayer/0.8"));
                    player.start();
                });
            }
            else failed.run();
            // Always consume the callback. Returning false makes Android
            // invoke OnCompletionListener afterwards.
            return true;
        });
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "ElvevelPlayer/0.8");
        player.setVideoURI(Uri.parse(url), headers); player.start();
    }

    private boolean openExternal(JSONObject entry) {
        try {
            Intent external = new Intent(Intent.ACTION_VIEW);
            external.setDataAndType(Uri.parse(entry.optString("url")), "video/*");
            startActivity(Intent.createChooser(external, label(
                    "Player auswählen", "Oynatıcı seç", "Choose player")));
            return true;
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, label("Kein externer Player verfügbar",
                            "Harici oynatıcı bulunamadı", "No external player available"),
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void backToList() {
        playbackTimer.removeCallbacksAndMessages(null);
        if (video != null) video.stopPlayback();
        video = null;
        releaseOnDemandPlayer();
        // Rebuild the browser so list focus and back navigation are restored.
        browse(category);
    }

    @Override public void onBackPressed() {
        // An active stream always returns to the current list before the
        // dashboard.
        if (video != null || onDemandPlayer != null) backToList();
        else if (!"dashboard".equals(screen)) dashboard();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        destroyed = true;
        catalogWorker.shutdownNow();
        posters.close();
        stopPreview();
        pairingTimer.removeCallbacks(pairingExpired);
        playbackTimer.removeCallbacksAndMessages(null);
        clockTimer.removeCallbacks(clockTick);
        if (video != null) video.stopPlayback();
        releaseOnDemandPlayer();
        super.onDestroy();
    }

    @Override protected void onStop() {
        if (previewVideo != null) previewVideo.pause();
        if (video != null) video.pause();
        if (onDemandPlayer != null) onDemandPlayer.pause();
        if (onDemandControls != null) onDemandControls.hide();
        super.onStop();
    }

    private void addMisatraTool(LinearLayout parent, String title, String route) {
        parent.addView(dashboardCard(title, null, new MisatraAction(this, route)), cardParams(1f));
    }

    private void addMisatraTools() {
        LinearLayout tools = new LinearLayout(this);
        addMisatraTool(tools, label("Gratis-TV", "Ücretsiz TV", "Free TV"), "tv");
        addMisatraTool(tools, label("Okey", "Okey", "Okey"), "okey");
        addMisatraTool(tools, label("Autorennen", "Araba Yarışı", "Car Race"), "race");
        addMisatraTool(tools, label("Solitär", "Solitär", "Solitaire"), "solitaire");
        addMisatraTool(tools, label("Match 3", "Şeker Eşleştir", "Match 3"), "match");
        addMisatraTool(tools, label("Lokale IPTV", "Yerel IPTV", "Local IPTV"), "playlist");
        layout.addView(tools, -1, dp(56));
    }

}
