/*
 * Android screen that remotely triggers carts on a Windows host and shows their state. onResume
 * connects a RemoteClient using the saved host, port and token, and starts a 200 ms self-reposting
 * runnable; both that runnable and the client's callback call refresh. refresh reads the client's
 * JSON state and rebuilds the bank bar and cart grid only when a signature string changes, then
 * updates every cell's status, time and progress. settings closes the connection and shows a
 * pairing dialog whose background thread exchanges a six-digit code for a token, then saves it and
 * reconnects. A failed DemoLicense check sends the user to TrialActivity.
 */
package nl.mirenia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteActivity extends Activity {
    /**
     * ARGB colours shared by the builders below; ACCENT marks the selected bank, a playing cart
     * and the stop button.
     */
    static final int BG = 0xff101319, PANEL = 0xff1b202a, ACCENT = 0xffb21f57;
    static final int TEXT = 0xfff4f5f8, MUTED = 0xffaab3c2;

    /**
     * Views of one cart tile, stored in cells by cart id so refresh can update text and progress
     * without recreating the tile.
     */
    static class Cell {
        LinearLayout box;
        TextView name, state, time;
        ProgressBar progress;
    }

    LinearLayout root, bankBar, grid;
    TextView connectionLabel;
    Button stop;
    RemoteClient client;
    boolean resumed;
    /**
     * Id of the selected bank, kept across recreation through onSaveInstanceState; when it matches
     * no bank, refresh falls back to the first bank.
     */
    String bankId = "";
    /**
     * Last layout signature built in refresh; setting it to "" forces the next refresh to rebuild
     * the bank bar and grid.
     */
    String layoutSignature = "";
    final HashMap<String, Cell> cells = new HashMap<String, Cell>();
    /**
     * Main-looper handler, so the freshness runnable touches views on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable freshness = new Runnable() {
        // Reposts itself every 200 ms so the UI dims as soon as client.fresh() turns false, even
        // when no message arrives; onPause removes it.
        @Override public void run() { refresh(); handler.postDelayed(this, 200); }
    };

    @Override public void onCreate(Bundle saved) {
        // Keeps the display awake while this screen is shown.
        super.onCreate(saved); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (saved != null) bankId = saved.getString("bank", "");
        build();
    }
    @Override public void onResume() {
        super.onResume();
        if (!DemoLicense.allowed()) {
            startActivity(new Intent(this, TrialActivity.class)); finish(); return;
        }
        // resumed is read by the dialog callbacks so they reconnect only while the activity is in
        // the foreground.
        resumed = true; connectSaved(); handler.post(freshness);
    }
    @Override public void onPause() {
        // Polling stops before the client is closed; with client null, later refresh calls show
        // every cell as OFFLINE.
        resumed = false; handler.removeCallbacks(freshness);
        if (client != null) { client.close(); client = null; } super.onPause();
    }
    @Override public void onSaveInstanceState(Bundle out) {
        out.putString("bank", bankId); super.onSaveInstanceState(out);
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        // build replaces every view and empties cells, so the signature is cleared to force the
        // grid to be recreated, picking its column count from the new screen width.
        super.onConfigurationChanged(newConfig); layoutSignature = ""; build(); refresh();
    }

    int dp(float value) {
        // Converts dp to pixels and rounds; at density 2.0, dp(8) gives 16 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
    GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(8));
        drawable.setStroke(dp(1), stroke); return drawable;
    }
    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        // The text is passed through T.t before display.
        view.setText(T.t(value));
        view.setTextSize(sp); view.setTextColor(color); view.setPadding(dp(6), dp(3), dp(6), dp(3));
        return view;
    }
    Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextSize(12); button.setTextColor(TEXT);
        button.setMinimumWidth(0); button.setMinWidth(0); button.setPadding(dp(8), 0, dp(8), 0);
        // Ripple in translucent accent over a rounded panel with a grey outline; the label is used
        // unchanged.
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x55b21f57), shape(PANEL, 0xff354052), null));
        button.setOnClickListener(v -> action.run()); return button;
    }

    void build() {
        cells.clear(); root = column(); root.setBackgroundColor(BG);
        // Pads the root by the system window insets plus 8 dp on the sides so content stays clear
        // of the system bars; requestApplyInsets below triggers the first pass.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(8) + insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                dp(8) + insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root); root.requestApplyInsets();
        LinearLayout header = row();
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, new LinearLayout.LayoutParams(0, dp(48), 1));
        header.addView(button(T.t("Koppelen"), this::settings), new LinearLayout.LayoutParams(dp(88), dp(48)));
        header.addView(button(T.t("Terug"), this::finish), new LinearLayout.LayoutParams(dp(64), dp(48)));
        root.addView(header);
        root.addView(text(T.t("WINDOWS BEDIENEN \u00b7 AUDIO OP DE PC"), 12, 0xffff7da6));
        connectionLabel = text(T.t("Nog niet verbonden"), 12, MUTED);
        connectionLabel.setMaxLines(3); root.addView(connectionLabel);
        HorizontalScrollView banks = new HorizontalScrollView(this);
        bankBar = row(); banks.addView(bankBar);
        // -1 is MATCH_PARENT; the scroll view below gets height 0 with weight 1 so it fills the
        // space between the bank bar and the stop button.
        root.addView(banks, new LinearLayout.LayoutParams(-1, dp(52)));
        ScrollView scroll = new ScrollView(this); grid = column(); scroll.addView(grid);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Sends stopAll only when a client exists; refresh disables this button whenever the
        // connection is not fresh.
        stop = button(T.t("STOP ALL OP WINDOWS"), () -> { if (client != null) client.send("stopAll", null); });
        stop.setBackground(shape(ACCENT, ACCENT)); root.addView(stop, new LinearLayout.LayoutParams(-1, dp(52)));
        root.addView(text(T.t("Je Android-bibliotheek blijft apart. Terug opent de zelfstandige player."), 11, MUTED));
    }

    void connectSaved() {
        // Closes any previous client first so at most one connection is kept; with no saved host,
        // client stays null and only the instruction is shown.
        if (client != null) client.close(); client = null;
        SharedPreferences prefs = getSharedPreferences("windows-remote", MODE_PRIVATE);
        String address = prefs.getString("host", ""); if (address.isEmpty()) {
            connectionLabel.setText(T.t("Tik op Koppelen en neem het pc-adres en de code van Windows over.")); return;
        }
        try {
            // Port defaults to 8765 and "code" holds the token saved after pairing; refresh is the
            // update callback, and a constructor failure puts its message in the label.
            client = new RemoteClient(address, prefs.getInt("port", 8765),
                prefs.getString("code", ""), this::refresh); client.start();
        } catch (Exception exception) { connectionLabel.setText(exception.getMessage()); }
    }

    void settings() {
        // The connection is closed while pairing, and refresh then marks the cells OFFLINE.
        if (client != null) { client.close(); client = null; } refresh();
        SharedPreferences prefs = getSharedPreferences("windows-remote", MODE_PRIVATE);
        LinearLayout form = column(); form.setPadding(dp(18), dp(8), dp(18), dp(8));
        form.addView(text(T.t("Windows: klik Android en schakel de koppeling in. "
            + "Gebruik hetzelfde lokale netwerk."), 14, TEXT));
        EditText host = new EditText(this); host.setHint(T.t("PC-adres, bijvoorbeeld 192.168.1.20"));
        host.setSingleLine(); host.setText(prefs.getString("host", ""));
        host.setInputType(android.text.InputType.TYPE_CLASS_PHONE); form.addView(host);
        EditText port = new EditText(this); port.setHint(T.t("Poort")); port.setInputType(
            android.text.InputType.TYPE_CLASS_NUMBER);
        port.setText(Integer.toString(prefs.getInt("port", 8765))); form.addView(port);
        EditText code = new EditText(this); code.setHint(T.t("Koppelcode uit Windows"));
        code.setSingleLine(); code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        form.addView(code); TextView hint = text(T.t("Vul de 6 cijfers in. De code is 2 minuten geldig. "
            + "Bestaande koppelingen blijven bewaard."), 12, MUTED); form.addView(hint);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(T.t("Koppelen aan Windows")).setView(form)
            .setPositiveButton(T.t("Verbinden"), null)
            .setNegativeButton(T.t("Annuleren"), (dialogInterface, which) -> { if (resumed) connectSaved(); })
            .create();
        // Back or outside-tap cancellation restores the saved connection, as the Annuleren button
        // does; when paused, onResume reconnects instead.
        dialog.setOnCancelListener(dialogInterface -> { if (resumed) connectSaved(); });
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
            try {
                // A non-numeric port throws NumberFormatException, and a code that is not exactly
                // six digits throws here; either message lands in the hint via the outer catch.
                int portNumber = Integer.parseInt(port.getText().toString());
                String address = RemoteClient.localHost(host.getText().toString());
                String pairingCode = code.getText().toString(); if (!pairingCode.matches("[0-9]{6}")) {
                    throw new IllegalArgumentException(T.t("Vul de 6 cijfers uit Windows in"));
                }
                // Disabling the button prevents a second pairing thread while one is still
                // running.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                hint.setText(T.t("Veilig koppelen\u2026"));
                // RemotePairing.pair runs off the main thread; its result is posted back and
                // ignored once the dialog has closed.
                new Thread(() -> {
                    try {
                        String token = RemotePairing.pair(address, portNumber, pairingCode);
                        runOnUiThread(() -> { if (dialog.isShowing() && !isFinishing()) {
                            SharedPreferences.Editor editor = prefs.edit()
                                .putString("host", address).putInt("port", portNumber)
                                .putString("code", token);
                            // commit() writes synchronously, so connectSaved() below (or onResume)
                            // reads the new host, port and token; on failure the dialog stays open with the
                            // button re-enabled.
                            if (!editor.commit()) {
                                hint.setText(T.t("Koppeling kon niet worden opgeslagen"));
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                return;
                            }
                            // Clearing bankId and the signature makes the first refresh from the
                            // new host rebuild the layout and select its first bank.
                            layoutSignature = ""; bankId = ""; dialog.dismiss(); if (resumed) connectSaved(); } });
                    } catch (Exception error) { runOnUiThread(() -> { if (dialog.isShowing()) {
                        // A null exception message falls back to a generic text, and the button is
                        // enabled again for a retry.
                        hint.setText(error.getMessage() == null ? T.t("Koppelen mislukt") : error.getMessage());
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); } }); }
                }, "Mirenia-pairing").start();
            } catch (Exception error) {
                hint.setText(error.getMessage() == null ? T.t("Controleer adres, poort en code") : error.getMessage());
            }
        }));
        dialog.show();
    }

    void refresh() {
        // On a failed license check any playback on the host is stopped before leaving for
        // TrialActivity.
        if (!DemoLicense.allowed()) {
            if (client != null) client.send("stopAll", null);
            startActivity(new Intent(this, TrialActivity.class)); finish(); return;
        }
        // Guards calls that arrive before build has created the views.
        if (connectionLabel == null) return;
        boolean live = client != null && client.fresh(); stop.setEnabled(live); stop.setAlpha(live ? 1f : .4f);
        if (client != null) connectionLabel.setText(live ? client.message
            : client.message + T.t("\nBediening geblokkeerd zolang de verbinding ontbreekt."));
        JSONObject state = client == null ? null : client.state;
        // Without state, the existing tiles are dimmed and marked OFFLINE while the layout is
        // kept.
        if (state == null) { for (Cell cell : cells.values()) { cell.box.setEnabled(false);
            cell.box.setAlpha(.4f); cell.state.setText("OFFLINE"); } return; }
        JSONArray banks = state.optJSONArray("banks"); if (banks == null) return;
        JSONObject selected = null; for (int i = 0; i < banks.length(); i++) {
            // With duplicate ids the last matching bank wins.
            JSONObject bank = banks.optJSONObject(i); if (bank != null && bank.optString("id").equals(bankId)) selected = bank;
        }
        // Fallback: with bankId "" and banks [a, b], bank a is selected and bankId becomes "a".
        if (selected == null && banks.length() > 0) { selected = banks.optJSONObject(0); bankId = selected.optString("id"); }
        // Example: bankId "a", banks a/Intro and b/Jingles, carts c1 and c2 give
        // "aaIntrobJinglesc1c2"; status or position changes leave it equal.
        StringBuilder signature = new StringBuilder(bankId);
        for (int i = 0; i < banks.length(); i++) {
            JSONObject bank = banks.optJSONObject(i);
            signature.append(bank.optString("id")).append(bank.optString("name"));
        }
        JSONArray carts = selected == null ? new JSONArray() : selected.optJSONArray("carts");
        if (carts == null) carts = new JSONArray();
        for (int i = 0; i < carts.length(); i++) signature.append(carts.optJSONObject(i).optString("id"));
        // Rebuild the bank bar and cart grid only when banks or carts changed
        if (!layoutSignature.equals(signature.toString())) {
            layoutSignature = signature.toString(); bankBar.removeAllViews(); grid.removeAllViews(); cells.clear();
            for (int i = 0; i < banks.length(); i++) {
                JSONObject bank = banks.optJSONObject(i); String id = bank.optString("id");
                // Each bank button captures its own id; tapping it clears the signature so the
                // highlight moves on rebuild.
                Button button = button(bank.optString("name"), () -> { bankId = id; layoutSignature = ""; refresh(); });
                if (id.equals(bankId)) button.setBackground(shape(ACCENT, ACCENT));
                bankBar.addView(button, new LinearLayout.LayoutParams(-2, dp(48)));
            }
            int width = getResources().getConfiguration().screenWidthDp;
            // Columns follow the width in dp: 1200 gives 6, 800 gives 4, 600 gives 3, 360 gives 2.
            int columns = width >= 1000 ? 6 : width >= 720 ? 4 : width >= 540 ? 3 : 2; LinearLayout line = null;
            for (int i = 0; i < carts.length(); i++) {
                // A new row starts every columns carts; each tile has weight 1, so tiles in a
                // short last row grow wider.
                if (i % columns == 0) { line = row(); grid.addView(line); }
                String id = carts.optJSONObject(i).optString("id"); Cell cell = new Cell(); cell.box = column();
                cell.box.setPadding(dp(6), dp(5), dp(6), dp(5)); cell.box.setClickable(true); cell.box.setFocusable(true);
                // One-based, two-digit index: the first cart shows "01".
                cell.box.addView(text(String.format(Locale.ROOT, "%02d", i + 1), 11, MUTED));
                cell.name = text("", 14, TEXT); cell.name.setMaxLines(2); cell.name.setEllipsize(TextUtils.TruncateAt.END);
                cell.box.addView(cell.name, new LinearLayout.LayoutParams(-1, 0, 1));
                cell.state = text("", 11, MUTED); cell.state.setTypeface(null, Typeface.BOLD); cell.box.addView(cell.state);
                // Maximum 1000, so progress is set in thousandths of the duration.
                cell.progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); cell.progress.setMax(1000);
                cell.progress.setProgressTintList(ColorStateList.valueOf(ACCENT)); cell.box.addView(cell.progress, new LinearLayout.LayoutParams(-1, dp(4)));
                cell.time = text("", 11, MUTED); cell.box.addView(cell.time);
                // Sends the cart id captured for this tile; a disabled box ignores taps.
                cell.box.setOnClickListener(v -> { if (client != null) client.send("trigger", id); });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(148), 1); params.setMargins(dp(3), dp(3), dp(3), dp(3));
                line.addView(cell.box, params); cells.put(id, cell);
            }
        }
        for (int i = 0; i < carts.length(); i++) {
            // Carts without a tile are skipped.
            JSONObject cart = carts.optJSONObject(i); Cell cell = cells.get(cart.optString("id")); if (cell == null) continue;
            String status = cart.optString("status"); boolean active = status.equals("PLAYING");
            // A tile is playable only when the link is fresh, the host is not busy and the cart is
            // READY or PLAYING.
            boolean playable = live && !state.optBoolean("busy") && (status.equals("READY") || active);
            cell.box.setEnabled(playable); cell.box.setAlpha(playable ? 1f : .45f);
            cell.box.setBackground(shape(active ? 0xff342030 : PANEL, active ? ACCENT : 0xff394252));
            cell.name.setText(cart.optString("name").isEmpty() ? T.t("Lege cart") : cart.optString("name"));
            cell.state.setText(T.t(live ? status : "OFFLINE"));
            long duration = cart.optLong("durationMs"), position = cart.optLong("positionMs");
            cell.time.setText((active ? MainActivity.format(position) + " / " : "") + MainActivity.format(duration));
            // Example: position 30000 ms of 120000 ms gives 250; a zero duration or an idle cart
            // gives 0 and avoids dividing by zero.
            cell.progress.setProgress(active && duration > 0 ? (int) (position * 1000 / duration) : 0);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Escape sends stopAll and consumes the key even when no client exists.
            if (client != null) client.send("stopAll", null); return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
