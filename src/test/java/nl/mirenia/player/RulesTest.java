/*
 * Checks the rules behind the player's work, with Robolectric supplying the app's files directory.
 * The tests cover loading the library profile with clamping and rejection, rescue of an unreadable
 * profile, the playlist format, the cleanup of imported audio, queue index arithmetic, capped JSON
 * reading and the limits on imports. Tests that touch the profile first write the file they need,
 * then load it through a new Library or a started PlaybackService.
 */
package nl.mirenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the player's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context app = RuntimeEnvironment.getApplication();
    final File profile = new File(app.getFilesDir(), "library.json");

    void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String track(String file) {
        // Duration -5 and volume 3 are deliberately out of range, so that loading must clamp them.
        // The id "x" lets a test see whether a fresh id was given.
        return "{\"id\":\"x\",\"file\":\"" + file + "\",\"title\":\"T\",\"duration\":-5,\"volume\":3}";
    }

    @Test public void libraryLoadClampsAndRejectsBadProfiles() throws Exception {
        Library none = new Library(app);
        // With no profile file written yet, load returns false instead of throwing.
        assertFalse(none.load());
        // With one bank, bank 7 and selected 4 are out of range and both fall back to 0, and
        // master 2 clamps to 1. The null cart stays as an empty slot.
        write(profile, "{\"banks\":[{\"name\":\"A\",\"carts\":[" + track("a.WAV") + ",null]}],"
            + "\"playlist\":{\"format\":\"mirenia-android-playlist\",\"version\":1,\"auto\":true,\"items\":[]},"
            + "\"bank\":7,\"selected\":4,\"master\":2}");
        Library lib = new Library(app);
        assertTrue(lib.load());
        assertEquals(0, lib.bank); assertEquals(0, lib.selected);
        assertEquals(1f, lib.master, 0); assertTrue(lib.auto);
        Library.Track t = lib.banks.get(0).carts.get(0);
        assertEquals(0, t.duration); assertEquals(1f, t.volume, 0);
        assertEquals(null, lib.banks.get(0).carts.get(1));
        lib.save();
        Library again = new Library(app); again.load();
        // A save and reload keeps the file name's case exactly as written.
        assertEquals("a.WAV", again.banks.get(0).carts.get(0).file);
        write(profile, "{\"banks\":[{\"name\":\"A\",\"carts\":[" + track("../x.wav") + "]}]}");
        // A file path that climbs out with .. makes loading fail.
        assertThrows(JSONException.class, () -> new Library(app).load());
        write(profile, "{\"banks\":[]}");
        assertEquals("Geen banken in profiel", assertThrows(IOException.class, () -> new Library(app).load()).getMessage());
        // Pads the profile to one byte over 8 MiB, which is 8,388,609 bytes. The content does not
        // matter, because the size alone is refused.
        try (RandomAccessFile big = new RandomAccessFile(profile, "rw")) { big.setLength(8 * 1024 * 1024 + 1); }
        assertEquals("Profiel groter dan 8 MB", assertThrows(IOException.class, () -> new Library(app).load()).getMessage());
    }

    @Test public void unreadableProfileIsKeptAsRecoveryCopyBesideOneBank() throws Exception {
        // Text that is not JSON forces the service to rebuild with one bank and to keep the
        // original bytes in exactly one recovery copy.
        write(profile, "not json");
        PlaybackService service = Host.service();
        Host.await(() -> service.ready);
        assertEquals("Profiel hersteld met lege bank; origineel bewaard als library-recovery-bestand", service.message);
        assertEquals(1, service.lib.banks.size());
        File[] copies = app.getFilesDir().listFiles((d, n) -> n.startsWith("library-recovery-"));
        assertEquals(1, copies.length);
        assertEquals("not json", new String(Files.readAllBytes(copies[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test public void readPlaylistChecksFormatAndGivesFreshIds() throws Exception {
        JSONObject raw = new JSONObject("{\"format\":\"mirenia-android-playlist\",\"version\":1,\"items\":[" + track("a.mp3") + "]}");
        // Loading an item must not keep its id "x", so a fresh id replaces it.
        assertTrue(!"x".equals(Library.readPlaylist(raw).get(0).id));
        raw.put("version", 2);
        assertThrows(JSONException.class, () -> Library.readPlaylist(raw));
        assertThrows(JSONException.class, () -> Library.readPlaylist(new JSONObject("{\"format\":\"other\",\"version\":1,\"items\":[]}")));
    }

    @Test public void retentionProtectsExportsRechecksReferencesAndRejectsBadRegistry() throws Exception {
        Library lib = new Library(app);
        lib.banks.add(new Library.Bank("A"));
        AudioRetention retention = new AudioRetention(app.getFilesDir());
        List<Library.Track> tracks = new ArrayList<>();
        for (String name : new String[] {"a.wav", "b.wav", "c.wav"}) {
            Library.Track t = new Library.Track(); t.file = name; tracks.add(t);
            write(lib.file(t), "x"); retention.imported(name);
        }
        // Of the three imported files, a is marked as exported, so only b and c are offered for
        // removal.
        retention.protectExport(Collections.singletonList(tracks.get(0)));
        List<File> candidates = retention.candidates(lib);
        assertEquals(2, candidates.size());
        // b is put into a bank after the candidates were listed. remove must check references
        // again and delete only c, so it returns 1.
        lib.banks.get(0).carts.set(0, tracks.get(1));
        assertEquals(1, retention.remove(lib, candidates));
        assertTrue(lib.file(tracks.get(0)).exists()); assertTrue(lib.file(tracks.get(1)).exists());
        assertFalse(lib.file(tracks.get(2)).exists());
        // A registry that names a path with .. makes the constructor refuse it.
        write(new File(app.getFilesDir(), "audio-retention.json"), "{\"managed\":[\"../x.wav\"],\"exported\":[]}");
        assertEquals("Ongeldig opschoonregister", assertThrows(IOException.class, () -> new AudioRetention(app.getFilesDir())).getMessage());
    }

    @Test public void queueRules() {
        // previous on an empty queue gives -1, and on the first item it stays at 0. next gives -1
        // from the last index.
        assertEquals(-1, QueueRules.previous(0, 0));
        assertEquals(0, QueueRules.previous(0, 3));
        assertEquals(2, QueueRules.next(1, 3));
        assertEquals(-1, QueueRules.next(2, 3));
        // All four afterMove cases fit reading the arguments as current index, from, to. Moving
        // the current item follows it (1 to 5 gives 5). Moving an item from before the current one
        // to after it shifts the current index down (3 gives 2). Moving one the other way shifts
        // it up (3 gives 4). A move entirely after the current item leaves it unchanged.
        assertEquals(5, QueueRules.afterMove(1, 1, 5));
        assertEquals(2, QueueRules.afterMove(3, 1, 5));
        assertEquals(4, QueueRules.afterMove(3, 5, 1));
        assertEquals(3, QueueRules.afterMove(3, 4, 6));
    }

    @Test public void boundedJsonRefusesPastItsCap() throws Exception {
        // A cap equal to the length is allowed; one more byte throws.
        assertEquals("abc", BoundedJson.read(new ByteArrayInputStream("abc".getBytes()), 3));
        assertThrows(IOException.class, () -> BoundedJson.read(new ByteArrayInputStream("abcd".getBytes()), 3));
    }

    @Test public void importRefusesTooManyFilesAndASecondImport() throws Exception {
        PlaybackService service = Host.service();
        Host.await(() -> service.ready);
        // 1001 URIs is one over the file cap, and the refusal comes before any of the fake URIs is
        // read.
        service.importFiles(Collections.nCopies(1001, Uri.parse("content://none/a.wav")), false, 0, -1);
        assertEquals("Import te groot: maximaal 1000 bestanden per keer en 10000 playlistregels", service.message);
        // Setting the flag by hand imitates an import in progress, so the second call must be
        // turned away.
        service.importing = true;
        service.importFiles(Collections.singletonList(Uri.parse("content://none/a.wav")), false, 0, -1);
        assertEquals("Wacht tot import klaar is", service.message);
    }
}
