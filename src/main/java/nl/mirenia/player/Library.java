/*
 * Keeps the cart banks (24 slots each), the playlist and the player settings in memory, and stores
 * them as one JSON document written atomically through AtomicFile in the app's files directory.
 * Tracks refer to audio files in an audio subdirectory by bare file name only. load appends to the
 * lists, so it expects a fresh instance, and save always writes the whole document.
 * preserveUnreadable copies a stored document aside as a recovery file.
 */
package nl.mirenia.player;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Library {
    final ArrayList<Bank> banks = new ArrayList<>();
    final ArrayList<Track> playlist = new ArrayList<>();
    /**
     * Index into banks and into playlist; load clamps both into range.
     */
    int bank = 0, selected = 0;
    float master = 0.8f; boolean auto = false, mute = false, restart = true;
    final File audioDir; private final AtomicFile state;

    static final class Bank {
        String name; ArrayList<Track> carts = new ArrayList<>();
        /**
         * Each bank starts with 24 null slots, and null means an empty cart.
         */
        Bank(String n) { name = n; for(int i = 0; i < 24; i++) carts.add(null); }
    }
    static final class Track {
        /**
         * Every new track gets a random id.
         */
        String id = UUID.randomUUID().toString(), file = "", title = "";
        long duration = 0; float volume = 1f;
        /**
         * The copy keeps file, title, duration and volume but gets its own fresh id.
         */
        Track copy() {
            Track x = new Track(); x.file = file; x.title = title;
            x.duration = duration; x.volume = volume; return x;
        }
        JSONObject json() throws JSONException { return new JSONObject()
            .put("id", id).put("file", file).put("title", title)
            .put("duration", duration).put("volume", volume); }
        static Track read(JSONObject o) throws JSONException {
            Track t = new Track(); t.id = o.getString("id"); t.file = o.getString("file");
            // A negative duration becomes 0, and volume is clamped to 0..1, so 1.7 becomes 1.0 and
            // a missing value gives 1.0.
            t.title = o.getString("title"); t.duration = Math.max(0L, o.optLong("duration"));
            t.volume = (float)Math.max(0.0, Math.min(1.0, o.optDouble("volume", 1.0)));
            // The file name may hold only letters, digits, dot, underscore and hyphen and must end
            // in mp3 or wav in any case, so it cannot contain a path separator.
            if (t.title.length() > 4096 || !t.file.matches("[a-zA-Z0-9_.-]+\\.(?i:mp3|wav)"))
                throw new JSONException(T.t("Ongeldige audioverwijzing"));
            return t;
        }
    }

    Library(Context app) {
        audioDir = new File(app.getFilesDir(), "audio"); audioDir.mkdirs();
        state = new AtomicFile(new File(app.getFilesDir(), "library.json"));
    }

    boolean load() throws Exception {
        // A missing file returns false, while a bad or oversized one throws.
        if (!state.getBaseFile().exists()) return false;
        // The size is checked before reading, and the bounded read enforces the same 8 MB cap
        // while reading.
        if (state.getBaseFile().length() > 8 * 1024 * 1024)
            throw new IOException(T.t("Profiel groter dan 8 MB"));
        JSONObject document = new JSONObject(
            BoundedJson.read(state.openRead(), 8 * 1024 * 1024));
        JSONArray loadedBanks = document.getJSONArray("banks");
        // A profile with 0 banks or more than 1000 banks is rejected.
        if (loadedBanks.length() == 0 || loadedBanks.length() > 1000)
            throw new IOException(T.t("Geen banken in profiel"));
        for(int b = 0; b < loadedBanks.length(); b++) {
            JSONObject raw = loadedBanks.getJSONObject(b);
            Bank bank = new Bank(raw.getString("name"));
            JSONArray carts = raw.getJSONArray("carts");
            // Only the first 24 entries are read, so 30 entries load 24, and slots beyond a
            // shorter array stay empty.
            for(int c = 0; c < Math.min(24, carts.length()); c++)
                if (!carts.isNull(c)) bank.carts.set(c, Track.read(carts.getJSONObject(c)));
            banks.add(bank);
        }
        playlist.addAll(readPlaylist(document.getJSONObject("playlist")));
        // For example, bank 7 with 3 banks becomes 2, and with an empty playlist selected becomes
        // 0.
        bank = Math.max(0, Math.min(banks.size() - 1, document.optInt("bank")));
        selected = Math.max(0, Math.min(Math.max(0, playlist.size() - 1), document.optInt("selected")));
        master = (float)Math.max(0.0, Math.min(1.0, document.optDouble("master", .8)));
        // auto is stored inside the playlist object, not at the top level.
        auto = document.getJSONObject("playlist").optBoolean("auto");
        restart = document.optBoolean("restart", true);
        return true;
    }

    JSONObject playlistJson() throws JSONException {
        JSONArray items = new JSONArray();
        for(Track x : playlist) items.put(x.json());
        // readPlaylist accepts only this format marker with version 1.
        return new JSONObject().put("format", "mirenia-android-playlist").put("version", 1)
            .put("auto", auto).put("items", items);
    }

    static ArrayList<Track> readPlaylist(JSONObject raw) throws JSONException {
        if (!"mirenia-android-playlist".equals(raw.optString("format")) ||
                raw.optInt("version") != 1)
            throw new JSONException(T.t("Geen ondersteunde Android-playlist"));
        JSONArray items = raw.getJSONArray("items");
        if (items.length() > 10_000) throw new JSONException(T.t("Playlist te groot"));
        ArrayList<Track> result = new ArrayList<>();
        for(int i = 0; i < items.length(); i++) {
            // Read items get new ids, so imported tracks never share an id with existing ones.
            Track track = Track.read(items.getJSONObject(i)); track.id = UUID.randomUUID().toString();
            result.add(track);
        }
        return result;
    }

    void preserveUnreadable() throws IOException {
        try (InputStream in = state.openRead(); FileOutputStream out = new
                FileOutputStream(new File(audioDir.getParentFile(), "library-recovery-" +
                System.currentTimeMillis() + ".json"))) {
            byte[] data = new byte[65536]; for(int n; (n = in.read(data)) != -1;)out.write(data, 0, n);
        }
    }

    void save() throws Exception {
        JSONArray b = new JSONArray();
        for(Bank x : banks) {
            JSONArray c = new JSONArray();
            // Empty slots are written as JSON null so that cart positions survive a reload.
            for(Track t : x.carts) c.put(t == null ? JSONObject.NULL : t.json());
            b.put(new JSONObject().put("name", x.name).put("carts", c));
        }
        byte[] bytes = new JSONObject().put("banks", b).put("playlist", playlistJson())
            .put("bank", bank).put("selected", selected).put("master", master)
            .put("restart", restart).toString(2).getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = null;
        // failWrite discards the partial write, leaving the previous document in place.
        try { output = state.startWrite(); output.write(bytes); state.finishWrite(output); }
        catch (Exception failure) { state.failWrite(output); throw failure; }
    }

    /**
     * Resolves the track's bare file name inside the audio directory.
     */
    File file(Track t) { return new File(audioDir, t.file); }
}
