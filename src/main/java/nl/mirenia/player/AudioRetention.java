package nl.mirenia.player;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks which audio files this app imported (managed) and which were exported, persisted as JSON
 * so cleanup decisions survive restarts.
 */
final class AudioRetention {
    private final AtomicFile state;
    private final Set<String> managed = new HashSet<>(), exported = new HashSet<>();

    /**
     * A missing state file is created empty at once; an existing one is read with a 4 MB cap, and
     * any bad entry aborts construction.
     */
    AudioRetention(File dir) throws Exception {
        state = new AtomicFile(new File(dir, "audio-retention.json"));
        if (state.getBaseFile().exists()) {
            JSONObject object = new JSONObject(BoundedJson.read(state.openRead(), 4 * 1024 * 1024));
            read(object.getJSONArray("managed"), managed); read(object.getJSONArray("exported"), exported);
        } else save();
    }

    /**
     * Rejects more than 20,000 names, and any name that is not a bare base name ending in .mp3 or
     * .wav, so no path separator can reach a delete.
     */
    private static void read(JSONArray array, Set<String> target) throws Exception {
        if (array.length() > 20_000) throw new IOException(T.t("Opschoonregister te groot"));
        for (int i = 0; i < array.length(); i++) {
            String name = array.getString(i);
            if (!name.matches("[a-zA-Z0-9_-]+\\.(mp3|wav)"))
                throw new IOException(T.t("Ongeldig opschoonregister"));
            target.add(name);
        }
    }

    private void save() throws Exception {
        // A cap protects library integrity. Delete nothing if it cannot be recorded.
        if (managed.size() > 20_000 || exported.size() > 20_000)
            throw new IOException(T.t("Opschoonregister vol; bestand blijft beschermd"));
        byte[] bytes = new JSONObject().put("managed", new JSONArray(managed))
            .put("exported", new JSONArray(exported)).toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = null;
        // failWrite discards the partial temporary file, so the previous state file stays intact.
        try { output = state.startWrite(); output.write(bytes); state.finishWrite(output); }
        catch (Exception failure) { state.failWrite(output); throw failure; }
    }

    synchronized void imported(String fileName) throws Exception {
        boolean added = managed.add(fileName);
        // Undoes a new in-memory add when saving fails, keeping memory and disk in agreement.
        try { save(); } catch (Exception failure) { if (added) managed.remove(fileName); throw failure; }
    }

    /* Once exported, a file is protected from cleanup even if it is no longer
       assigned to any cart. */
    synchronized void protectExport(List<Library.Track> tracks) throws Exception {
        // Exported names are only ever added here, never removed.
        for (Library.Track track : tracks) exported.add(track.file);
        save();
    }

    /* Only files this app imported are returned. References count from every bank
       and the playlist, so a repeated jingle is never deleted. */
    synchronized List<File> candidates(Library library) throws Exception {
        Set<String> referenced = new HashSet<>(exported);
        for (Library.Bank bank : library.banks) for (Library.Track track : bank.carts)
            if (track != null) referenced.add(track.file);
        for (Library.Track track : library.playlist) referenced.add(track.file);
        List<File> result = new ArrayList<>();
        for (String name : managed) {
            if (referenced.contains(name)) continue;
            File file = new File(library.audioDir, name), canonical = file.getCanonicalFile();
            /* Exact owned files whose parent matches closes normalization and symlink
               paths outside the library without deleting names the app did not create. */
            if (file.isFile() && canonical.getParentFile().equals(library.audioDir.getCanonicalFile())
                    && canonical.getName().equals(name)) result.add(file);
        }
        // Sorting by name gives the approval list a stable order.
        Collections.sort(result, (a, b) -> a.getName().compareTo(b.getName()));
        return result;
    }

    /* Only approved files that are still candidates are deleted. Recomputing live
       references first prevents deleting tracks assigned after the list was made. */
    synchronized int remove(Library library, List<File> approved) throws Exception {
        Set<File> allowed = new HashSet<>(candidates(library));
        int deleted = 0;
        // Counts only files that are still candidates and were actually deleted; a failed delete
        // keeps the name managed.
        for (File file : approved) if (allowed.contains(file) && file.delete()) {
            managed.remove(file.getName()); deleted++;
        }
        // Saves even when nothing was deleted.
        save();
        return deleted;
    }
}
