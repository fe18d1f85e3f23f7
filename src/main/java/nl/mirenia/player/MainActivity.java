/*
 * Builds the whole player screen in code, starts and binds PlaybackService, and redraws from the
 * service's Library whenever the service calls its listener. render() throws away and rebuilds the
 * bank bar, the cart grid and the playlist. A 250 ms tick on the main thread only rewrites the
 * state and time texts of the cart cells that render recorded. Buttons and dialogs change the
 * Library or call the service, then save or redraw, and no button acts until the service is bound
 * and ready. Document picker requests carry a request code, and onActivityResult uses it to send
 * the returned URIs to import, export or open.
 */
package nl.mirenia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The player screen: it starts and binds PlaybackService and shows its banks, carts and playlist.
 * Every action goes through the service, whose licence checks stay in force.
 */
public final class MainActivity extends Activity {
    static final int BG = RemoteActivity.BG, PANEL = RemoteActivity.PANEL, ACCENT = RemoteActivity.ACCENT;
    static final int TEXT = RemoteActivity.TEXT, MUTED = RemoteActivity.MUTED;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the three picker results
     * apart by them.
     */
    static final int IMPORT = 1, SAVE = 2, OPEN = 3;

    /**
     * One cart slot of the current grid: render fills it, and times() later rewrites its two
     * texts. track is null for an empty slot.
     */
    static class Cell { Library.Track track; TextView state, time; }

    PlaybackService service;
    LinearLayout bankBar, grid, playlist;
    TextView status;
    Button restart, mute, auto;
    SeekBar master;
    /**
     * Cells of the grid as last built by render, in slot order; cleared on each render so times()
     * never writes to views that were removed.
     */
    final List<Cell> cells = new ArrayList<>();
    /**
     * Ids of ticked playlist rows, kept here rather than in the views so the ticks survive the
     * full rebuild in render.
     */
    final Set<String> checked = new HashSet<>();
    // Where the document picker's audio goes: the playlist, or a bank with the chosen cart first.
    boolean importDirect; int importBank, importCart = -1;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs times() every 250 ms on the main thread; onResume starts it and onPause removes it, so
     * it stops while the screen is hidden.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() { times(); handler.postDelayed(this, 250); }
    };

    final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((PlaybackService.LocalBinder) binder).service();
            // Setting the listener lets the service redraw this screen after its own changes;
            // onDestroy clears it again.
            service.listener = MainActivity.this::render;
            render();
        }
        // With service null, render, times and every button guard stop doing anything.
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    /**
     * Negative times show as 0:00 and seconds are truncated, so 90500 ms gives 90 s and prints
     * 1:30, and 1500 ms prints 0:01.
     */
    static String format(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Converts density-independent pixels to whole pixels, e.g. 8 dp at density 2.0 gives 16.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    LinearLayout line(int orientation) {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(orientation);
        layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }
    GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(8)); drawable.setStroke(dp(1), stroke);
        return drawable;
    }
    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp);
        view.setTextColor(color); view.setPadding(dp(6), dp(3), dp(6), dp(3)); return view;
    }
    Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextSize(12); button.setTextColor(TEXT); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setBackgroundTintList(ColorStateList.valueOf(PANEL));
        // Nothing acts before the service is bound and its library loaded.
        button.setOnClickListener(v -> { if (service != null && service.ready) action.run(); });
        // -2 is WRAP_CONTENT width; every button gets a fixed 48 dp height.
        parent.addView(button, new LinearLayout.LayoutParams(-2, dp(48))); return button;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = line(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        // Keeps content clear of the system bars: the side insets are added to 8 dp of padding,
        // and top and bottom get the insets alone.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(8) + insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                dp(8) + insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout header = line(LinearLayout.HORIZONTAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Imports into the bank shown now, with cart -1 meaning no particular slot is chosen.
        button(header, "+ Audio", () -> pick(false, service.lib.bank, -1));
        button(header, "STOP ALL", () -> service.stopAll())
            .setBackgroundTintList(ColorStateList.valueOf(ACCENT));
        button(header, "\u22ee", this::menu);
        root.addView(header);
        status = text(T.t("Bestanden laden…"), 12, MUTED); root.addView(status);
        HorizontalScrollView banks = new HorizontalScrollView(this);
        bankBar = line(LinearLayout.HORIZONTAL); banks.addView(bankBar); root.addView(banks);
        ScrollView scroll = new ScrollView(this); LinearLayout page = line(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the scroll area take whatever height the header, status line
        // and bank bar leave.
        scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        grid = line(LinearLayout.VERTICAL); page.addView(grid);
        LinearLayout controls = line(LinearLayout.HORIZONTAL); page.addView(controls);
        // Its label is set in render from lib.restart; toggling saves and redraws at once.
        restart = button(controls, "", () -> { service.lib.restart = !service.lib.restart; service.save(); render(); });
        mute = button(controls, T.t("Mute"), () -> service.toggleMute());
        controls.addView(text(T.t("Mastervolume"), 12, MUTED));
        master = new SeekBar(this); master.setMax(100);
        master.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only drags by the user reach the service, so render's own setProgress does not feed
            // the value back into setVolume.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (user && service != null) service.setVolume(value);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            // The library is saved once when the drag ends, not on every step.
            @Override public void onStopTrackingTouch(SeekBar bar) { if (service != null) service.save(); }
        });
        controls.addView(master, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout transport = line(LinearLayout.HORIZONTAL); page.addView(transport);
        button(transport, T.t("Play"), () -> { service.playQueue(); render(); });
        button(transport, T.t("Pause"), () -> service.pauseQueue());
        button(transport, T.t("Stop"), () -> service.stopQueue());
        button(transport, "\u23ee", () -> service.step(-1));
        button(transport, "\u23ed", () -> service.step(1));
        auto = button(transport, T.t("Auto Play"), () -> { service.lib.auto = !service.lib.auto; service.save(); render(); });
        LinearLayout edit = line(LinearLayout.HORIZONTAL); page.addView(edit);
        // Moves the selected row one place up or down; bounds are left to service.move.
        button(edit, "\u25b2", () -> service.move(service.lib.selected, service.lib.selected - 1))
            .setContentDescription(T.t("Geselecteerde regel omhoog"));
        button(edit, "\u25bc", () -> service.move(service.lib.selected, service.lib.selected + 1))
            .setContentDescription(T.t("Geselecteerde regel omlaag"));
        button(edit, T.t("Selectie verwijderen"), this::removeChecked);
        // Clearing passes every playlist id to removeItems, but only after a confirmation dialog.
        button(edit, T.t("Playlist leegmaken"), () -> confirm(T.t("Playlist leegmaken?"), null, () -> {
            Set<String> ids = new HashSet<>();
            for (Library.Track track : service.lib.playlist) ids.add(track.id);
            service.removeItems(ids);
        }));
        playlist = line(LinearLayout.VERTICAL); page.addView(playlist);
        setContentView(root); root.requestApplyInsets();
        UpdateClient.automatic(this);
        // Starting before binding keeps the service running after this activity unbinds in
        // onDestroy.
        Intent intent = new Intent(this, PlaybackService.class);
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override public void onResume() { super.onResume(); handler.post(tick); }
    @Override public void onPause() { handler.removeCallbacks(tick); super.onPause(); }

    /**
     * Redraws the whole screen from service.lib. It runs from the listener, on connect, and after
     * taps that change the library.
     */
    void render() {
        if (service == null) return;
        Library lib = service.lib;
        status.setText(service.message);
        restart.setText(T.t("Tweede klik: ") + T.t(lib.restart ? "herstart" : "stop"));
        mute.setText(T.t(lib.mute ? "Gedempt" : "Mute"));
        auto.setBackgroundTintList(ColorStateList.valueOf(lib.auto ? ACCENT : PANEL));
        master.setProgress(Math.round(lib.master * 100));
        // Header controls are updated even before the library is ready, but the three lists stay
        // empty until it is, so cells stays empty and times() has nothing to do.
        bankBar.removeAllViews(); grid.removeAllViews(); playlist.removeAllViews(); cells.clear();
        if (!service.ready) return;
        for (int i = 0; i < lib.banks.size(); i++) {
            int index = i;
            button(bankBar, lib.banks.get(i).name, () -> {
                // index is a final copy of i for the lambda; choosing a bank saves it, calls
                // prewarm and redraws.
                lib.bank = index; service.save(); service.prewarm(); render();
            }).setBackgroundTintList(ColorStateList.valueOf(i == lib.bank ? ACCENT : PANEL));
        }
        int width = getResources().getConfiguration().screenWidthDp;
        // Columns follow the screen width in dp: 1000 and up gives 6, 720 gives 4, 540 gives 3,
        // and anything narrower gives 2. With 24 carts and 3 columns that makes 8 rows.
        int columns = width >= 1000 ? 6 : width >= 720 ? 4 : width >= 540 ? 3 : 2;
        LinearLayout row = null;
        List<Library.Track> carts = lib.banks.get(lib.bank).carts;
        for (int i = 0; i < carts.size(); i++) {
            // A new row starts at every multiple of columns, beginning with slot 0, so row is
            // never null when a box is added.
            if (i % columns == 0) { row = line(LinearLayout.HORIZONTAL); grid.addView(row); }
            Cell cell = new Cell(); cell.track = carts.get(i); int slot = i;
            LinearLayout box = line(LinearLayout.VERTICAL); box.setBackground(shape(PANEL, 0xff394252));
            LinearLayout top = line(LinearLayout.HORIZONTAL); box.addView(top);
            // Slot numbers are shown from 01, one more than the list index.
            top.addView(text(String.format(Locale.ROOT, "%02d", i + 1), 11, MUTED), new LinearLayout.LayoutParams(0, -2, 1));
            if (cell.track != null) button(top, "+", () -> service.addToQueue(cell.track));
            TextView name = text(cell.track == null ? T.t("Lege cart") : cell.track.title, 14, TEXT);
            name.setMaxLines(2); box.addView(name);
            cell.state = text("", 11, MUTED); cell.state.setTypeface(null, Typeface.BOLD); box.addView(cell.state);
            cell.time = text("", 11, MUTED); box.addView(cell.time);
            // A tap on an empty slot opens the picker aimed at that bank and slot; on a filled
            // slot it triggers the cart and redraws.
            box.setOnClickListener(v -> {
                if (cell.track == null) pick(false, lib.bank, slot);
                else { service.trigger(cell.track); render(); }
            });
            // Long press is only offered on filled slots.
            if (cell.track != null) box.setOnLongClickListener(v -> { cartOptions(cell.track, slot); return true; });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(dp(3), dp(3), dp(3), dp(3));
            row.addView(box, params); cells.add(cell);
        }
        for (int i = 0; i < lib.playlist.size(); i++) {
            Library.Track track = lib.playlist.get(i); int index = i;
            LinearLayout item = line(LinearLayout.HORIZONTAL);
            // Highlights the row at lib.selected; a selection outside the list highlights nothing.
            if (i == lib.selected) item.setBackground(shape(0xff342030, ACCENT));
            // Ticks are restored from checked by track id, so they follow a row when it moves.
            CheckBox box = new CheckBox(this); box.setChecked(checked.contains(track.id));
            box.setButtonTintList(ColorStateList.valueOf(ACCENT));
            box.setOnCheckedChangeListener((b, on) -> { if (on) checked.add(track.id); else checked.remove(track.id); });
            item.addView(box);
            item.addView(text(track.title, 14, TEXT), new LinearLayout.LayoutParams(0, -2, 1));
            item.addView(text(format(track.duration), 12, MUTED));
            // index is the row's position at this render; tapping saves it as the selection.
            item.setOnClickListener(v -> { lib.selected = index; service.save(); render(); });
            playlist.addView(item);
        }
        // Fills the new cells' texts at once instead of waiting for the next tick.
        times();
    }

    /** Updates the status and time of every cart in place, so taps are not lost while audio plays. */
    void times() {
        if (service == null) return;
        for (Cell cell : cells) {
            if (cell.track == null) { cell.state.setText(T.t("EMPTY")); cell.time.setText(""); continue; }
            // The raw state string is what is compared below; only the displayed copy goes through
            // T.t.
            String state = service.status(cell.track);
            PlaybackService.Voice voice = service.carts.get(cell.track.id);
            cell.state.setText(T.t(state));
            // Shows position and length, e.g. 0:12 / 1:30, only when the state is PLAYING and a
            // voice exists for the track; otherwise it shows just the length.
            cell.time.setText((state.equals("PLAYING") && voice != null ? format(voice.position()) + " / " : "")
                + format(cell.track.duration));
        }
    }

    /**
     * The target is kept in fields because the picker answers later, in onActivityResult. direct
     * true sends the audio to the playlist, and cart -1 means no slot.
     */
    void pick(boolean direct, int bank, int cart) {
        importDirect = direct; importBank = bank; importCart = cart;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), IMPORT);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers, empty results and results that arrive while unbound are dropped.
        if (result != RESULT_OK || data == null || service == null) return;
        if (request == SAVE && data.getData() != null) service.exportPlaylist(data.getData());
        else if (request == OPEN && data.getData() != null) {
            Uri uri = data.getData();
            // Opening replaces the active playlist, so it waits for confirmation.
            confirm(T.t("Actieve playlist vervangen?"), null, () -> service.openPlaylist(uri));
        } else if (request == IMPORT) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            // With several documents chosen, the URIs come in ClipData and getData is not used; a
            // single choice may come only in getData.
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            else if (data.getData() != null) uris.add(data.getData());
            // An empty list imports nothing; otherwise the target saved by pick() goes along with
            // the URIs.
            if (!uris.isEmpty()) service.importFiles(uris, importDirect, importBank, importCart);
        }
    }

    /**
     * The positive button runs action; cancelling does nothing.
     */
    void confirm(String title, String message, Runnable action) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(T.t("Doorgaan"), (d, w) -> action.run())
            .setNegativeButton(T.t("Annuleren"), null).show();
    }

    void cartOptions(Library.Track track, int slot) {
        // Item order matters: 0 replaces the slot's audio through the picker, 1 edits the volume,
        // and 2 adds the cart to the playlist.
        new AlertDialog.Builder(this).setTitle(track.title).setItems(new String[] {
            T.t("Audiobestand vervangen"), T.t("Cartvolume (%)"), T.t("Toevoegen aan playlist") }, (d, which) -> {
            if (which == 0) pick(false, service.lib.bank, slot);
            else if (which == 1) {
                EditText percent = new EditText(this); percent.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Shows the current volume as a whole percent, e.g. 0.8 as 80.
                percent.setText(Integer.toString(Math.round(track.volume * 100)));
                new AlertDialog.Builder(this).setTitle(T.t("Cartvolume (%)")).setView(percent)
                    .setPositiveButton(T.t("Opslaan"), (d2, w2) -> {
                        // Input is clamped to 0–100 and then scaled, so 150 gives 1.0 and 50 gives
                        // 0.5. Empty or unparsable text returns early and leaves the volume as it
                        // was.
                        try { track.volume = Math.max(0, Math.min(100, Integer.parseInt(percent.getText().toString()))) / 100f; }
                        catch (NumberFormatException ignored) { return; }
                        // If the cart has a voice, that voice gets the new volume now rather than
                        // on the next trigger.
                        PlaybackService.Voice voice = service.carts.get(track.id);
                        if (voice != null) service.volume(voice);
                        service.save(); render();
                    }).setNegativeButton(T.t("Annuleren"), null).show();
            } else service.addToQueue(track);
        }).show();
    }

    /**
     * Only ids still in the playlist count, so ticks left from rows removed elsewhere are ignored;
     * if none remain, a hint is shown instead.
     */
    void removeChecked() {
        Set<String> ids = new HashSet<>();
        for (Library.Track track : service.lib.playlist) if (checked.contains(track.id)) ids.add(track.id);
        if (ids.isEmpty()) { report(T.t("Vink eerst één of meer regels aan")); return; }
        // The removed ids are dropped from checked as well, so the set does not keep them.
        checked.removeAll(ids); service.removeItems(ids);
    }

    void menu() {
        // The index of each label is its case number below; the last label reaches UpdateActivity
        // through default.
        String[] items = { T.t("Playlist opslaan"), T.t("Playlist openen"), T.t("Toevoegen aan playlist"),
            T.t("Uitgang kiezen (stopt audio)"), T.t("Ongebruikte audio opruimen"), T.t("Profiel opslaan"),
            T.t("Windows bedienen"), T.t("Demo-informatie"), T.t("Privacybeleid"), T.t("Jingle Player DEMO") };
        new AlertDialog.Builder(this).setItems(items, (d, which) -> {
            switch (which) {
                // Asks for a new JSON document named playlist.json; its SAVE result goes to
                // exportPlaylist.
                case 0: startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json").putExtra(Intent.EXTRA_TITLE, "playlist.json"), SAVE); break;
                case 1: startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json"), OPEN); break;
                // Picks audio straight into the playlist; the bank is passed along, but direct
                // makes the playlist the target.
                case 2: pick(true, service.lib.bank, -1); break;
                case 3: output(); break;
                case 4: cleanUp(); break;
                // Stores the message, saves, then calls changed(), the same message-then-changed
                // pair that report() uses.
                case 5: service.message = T.t("Profiel opgeslagen"); service.save(); service.changed(); break;
                case 6: startActivity(new Intent(this, RemoteActivity.class)); break;
                case 7: startActivity(new Intent(this, TrialActivity.class).putExtra("info", true)); break;
                case 8: open(AppLinks.PRIVACY); break;
                default: startActivity(new Intent(this, UpdateActivity.class));
            }
        }).show();
    }

    void output() {
        // The output list has a first entry for the system default, followed by the devices.
        AudioDeviceInfo[] devices = ((AudioManager) getSystemService(AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        String[] names = new String[devices.length + 1];
        names[0] = T.t("Android standaard");
        // Device names start at index 1, so a choice of which maps to devices[which - 1], and 0
        // passes null.
        for (int i = 0; i < devices.length; i++) names[i + 1] = devices[i].getProductName().toString();
        new AlertDialog.Builder(this).setTitle(T.t("Audio-uitgang")).setItems(names,
            (d, which) -> service.setOutput(which == 0 ? null : devices[which - 1])).show();
    }

    /**
     * render shows service.message in the status line, so messages go through the service rather
     * than a toast.
     */
    void report(String message) { service.message = message; service.changed(); }

    void cleanUp() {
        AudioRetention retention = service.retention;
        // Without retention nothing is deleted, and the user is told so.
        if (retention == null) { report(T.t("Opschonen niet beschikbaar; bestanden blijven behouden")); return; }
        try {
            List<File> files = retention.candidates(service.lib);
            if (files.isEmpty()) {
                report(T.t("Geen veilig verwijderbare audio. Bestaande en geëxporteerde bestanden blijven beschermd."));
                return;
            }
            // Sizes are summed for the question, e.g. 5,242,880 bytes show as 5.0 MB.
            long bytes = 0; for (File file : files) bytes += file.length();
            confirm(T.t("Ongebruikte audiokopieën verwijderen?"), files.size() + T.t(" bestand(en), ")
                + String.format(Locale.ROOT, "%.1f", bytes / 1048576.0)
                + T.t(" MB.\nAlleen ongebruikte imports van na deze beveiligingsupdate. Audio in banken, actieve of geëxporteerde playlists en oudere imports blijft bewaard. Originelen worden nooit gewist.\n\n"), () -> {
                // retention.remove returns the count that is shown. Any exception, here or in
                // candidates above, is caught and reported as a stop with the remaining files
                // kept.
                try { report(retention.remove(service.lib, files) + T.t(" ongebruikte kopieën verwijderd")); }
                catch (Exception e) { report(T.t("Opschonen gestopt; resterende bestanden behouden")); }
            });
        } catch (Exception e) { report(T.t("Opschonen gestopt; resterende bestanden behouden")); }
    }

    void open(String url) {
        // Without an app to handle the link, the URL is shown in a toast instead.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, T.t("Geen browser beschikbaar: ") + url, Toast.LENGTH_LONG).show(); }
    }

    @Override public void onDestroy() {
        // Clearing the listener stops the service from calling render on this destroyed activity;
        // the service keeps running because it was also started.
        if (service != null) service.listener = null;
        unbindService(connection);
        super.onDestroy();
    }
}
