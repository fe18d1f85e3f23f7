/*
 * Drives MainActivity end to end under Robolectric. Tests find views by their shown text, click
 * them, answer dialogs and pickers, and then check both the screen and the PlaybackService's
 * Library. Host supplies the documents, the WAV durations and the service binding. Every test
 * begins with start(), which waits until the activity is bound and the library is ready.
 * Background work such as imports and playlist files is awaited through the status text or
 * service.importing, and playback is only checked as far as the refusal while no demo period is
 * active.
 */
package nl.mirenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs WavRetriever so that imported test files get their header durations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.WavRetriever.class)
public class PlayerTest {
    MainActivity activity;
    PlaybackService service;
    View root;

    @Before public void start() throws Exception {
        Views.device();
        Host.documents(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked"));
        // The service must exist before the activity is built, so that the activity's bindService
        // gets it.
        service = Host.service();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // Waits for both the binding and the library load, since every button ignores taps before
        // then.
        Host.await(() -> activity.service != null && service.ready);
    }

    void click(String text) { Views.find(root, text).performClick(); }
    /**
     * Opens the ⋮ menu and taps the item at that index, matching the case numbers in
     * MainActivity.menu.
     */
    void menu(int item) { click("\u22ee"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); }
    void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so that work posted by the dialog action runs before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    /**
     * The title TextView sits directly in the cart box, so its parent is the tappable cart.
     */
    View cart(String title) { return (View) Views.find(root, title).getParent(); }
    String status() { return activity.status.getText().toString(); }
    void awaitStatus(String prefix) throws Exception { Host.await(() -> status().startsWith(prefix)); }

    void pickResult(Uri... uris) {
        // The first URI always goes in getData. With several, all of them also go in ClipData,
        // which MainActivity reads instead, so none is imported twice.
        Intent data = new Intent().setData(uris[0]);
        if (uris.length > 1) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        // Takes the pending picker intent, so a picker must have been started first.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
    }

    void importIntoBank(Uri... uris) throws Exception {
        click("+ Audio");
        pickResult(uris);
        // The import status starts with the count and a space, e.g. "1 " for one file; the helper
        // then waits for importing to end.
        awaitStatus(uris.length + " ");
        Host.await(() -> !service.importing);
    }

    /**
     * On a fresh start the service makes three default banks and saves the library to
     * library.json.
     */
    @Test public void firstStartMakesThreeBanksAndSaysGereed() throws Exception {
        assertEquals("Gereed", status());
        assertEquals(3, service.lib.banks.size());
        assertEquals("Station IDs", service.lib.banks.get(0).name);
        assertTrue(new File(activity.getFilesDir(), "library.json").isFile());
        Views.find(root, "Sweepers"); Views.find(root, "FX");
    }

    @Test public void bankBarSelectsAndSavesTheBankAndShows24Carts() throws Exception {
        // Bank index 1 is chosen; a newly loaded Library reads the saved choice, and its 24 empty
        // slots show both the empty label and EMPTY from times().
        click("Sweepers");
        assertEquals(1, service.lib.bank);
        Library saved = new Library(activity); saved.load();
        assertEquals(1, saved.bank);
        assertEquals(24, Views.texts(root).stream().filter(v -> v.getText().toString().equals("Lege cart")).count());
        assertEquals(24, Views.texts(root).stream().filter(v -> v.getText().toString().equals("EMPTY")).count());
    }

    @Test public void importTwoWavsAndATextFileIntoTheBank() throws Exception {
        Intent picker;
        click("+ Audio");
        picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        // notes.txt is not audio, so only two files are added and it is named in the status; 90500
        // ms shows as 1:30.
        pickResult(Host.wav("Intro.wav", 1500), Host.wav("Outro.wav", 90500),
            Host.document("notes.txt", new byte[] {1}));
        Host.await(() -> !service.importing);
        assertEquals("2 bestand(en) toegevoegd; niet geladen: notes.txt", status());
        Library.Bank bank = service.lib.banks.get(0);
        assertEquals("Intro", bank.carts.get(0).title);
        assertEquals(1500, bank.carts.get(0).duration);
        assertEquals("Outro", bank.carts.get(1).title);
        Views.find(root, "1:30");
        Views.find(root, "READY");
    }

    @Test public void tapOnCartEndsAtTheLicenceAndSecondTapToggles() throws Exception {
        importIntoBank(Host.wav("Jingle.wav", 1000));
        // The restart option starts on, so one click turns it off.
        click("Tweede klik: herstart");
        assertFalse(service.lib.restart);
        Views.find(root, "Tweede klik: stop");
        // With no active demo period, the tap ends at the licence check and no voice is playing or
        // pending.
        cart("Jingle").performClick();
        assertEquals("De demoperiode is niet actief", status());
        assertTrue(service.carts.values().stream().noneMatch(v -> v.playing || v.pending));
        click("STOP ALL");
        assertTrue(service.carts.isEmpty());
        // A STOP command sent to the service also leaves no voices.
        service.onStartCommand(new Intent("STOP"), 0, 1);
        assertTrue(service.carts.isEmpty());
    }

    @Test public void cartOptionsSetVolumeAndAddToPlaylist() throws Exception {
        importIntoBank(Host.wav("Bed.wav", 1000));
        cart("Bed").performLongClick();
        // Item 1 opens the volume dialog; 50 percent becomes 0.5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(volume).getView()).setText("50");
        confirm();
        assertEquals(0.5f, service.lib.banks.get(0).carts.get(0).volume, 0.001);
        cart("Bed").performLongClick();
        // Item 2 and the cart's + button each add the cart, giving two playlist rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click("+");
        cart("Bed").performLongClick();
        // Item 0 reopens the picker aimed at slot 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(0, activity.importCart);
        assertEquals(2, service.lib.playlist.size());
        assertEquals("Bed", service.lib.playlist.get(1).title);
    }

    @Test public void playlistSelectMoveRemoveCheckedAndClear() throws Exception {
        for (String name : new String[] {"A", "B", "C"}) {
            // Tracks are queued straight on the service, without importing audio.
            Library.Track track = new Library.Track(); track.title = name; track.file = name + ".wav";
            service.addToQueue(track);
        }
        // With nothing ticked, removal only shows the hint.
        click("Selectie verwijderen");
        assertEquals("Vink eerst één of meer regels aan", status());
        ((View) Views.find(root, "B").getParent()).performClick();
        // Tapping the row, which is the title's parent, selects index 1.
        assertEquals(1, service.lib.selected);
        click("\u25b2");
        assertEquals("B", service.lib.playlist.get(0).title);
        assertEquals(0, service.lib.selected);
        // ⏭ moves the selection from 0 to 1.
        click("\u23ed");
        assertEquals(1, service.lib.selected);
        click("Auto Play");
        assertTrue(service.lib.auto);
        // Play with Auto Play on still stops at the licence check.
        click("Play");
        assertEquals("De demoperiode is niet actief", status());
        // The checkbox is the first child of the row.
        CheckBox box = (CheckBox) ((android.view.ViewGroup) Views.find(root, "C").getParent()).getChildAt(0);
        box.setChecked(true);
        click("Selectie verwijderen");
        // Only C was ticked, so B and A remain in their moved order.
        assertEquals(Arrays.asList("B", "A"), service.lib.playlist.stream().map(t -> t.title).collect(java.util.stream.Collectors.toList()));
        click("Playlist leegmaken");
        confirm();
        assertTrue(service.lib.playlist.isEmpty());
    }

    @Test public void exportThenOpenPlaylistAndABadFileKeepsTheList() throws Exception {
        importIntoBank(Host.wav("Spot.wav", 1000));
        service.addToQueue(service.lib.banks.get(0).carts.get(0));
        menu(0);
        // The SAVE result points at an empty list.json, which the export then fills with the
        // playlist format marker.
        pickResult(Host.document("list.json", new byte[0]));
        awaitStatus("Playlist opgeslagen");
        File list = new File(Host.Documents.dir, "list.json");
        assertTrue(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8).contains("mirenia-android-playlist"));
        // Emptying the list first shows that opening the file brings Spot back.
        service.removeItems(java.util.Collections.singleton(service.lib.playlist.get(0).id));
        menu(1);
        pickResult(Uri.parse("content://" + Host.AUTHORITY + "/list.json"));
        confirm();
        awaitStatus("Playlist geopend");
        assertEquals("Spot", service.lib.playlist.get(0).title);
        menu(1);
        // An object without the playlist marker is refused, and the single entry stays.
        pickResult(Host.document("bad.json", "{}".getBytes(StandardCharsets.UTF_8)));
        confirm();
        awaitStatus("Geen geldige Android-playlist; huidige lijst behouden");
        assertEquals(1, service.lib.playlist.size());
    }

    @Test public void masterVolumeAndMute() {
        // A setProgress from code is not a user change, so the test calls the service directly.
        activity.master.setProgress(40);
        service.setVolume(40);
        assertEquals(0.4f, service.lib.master, 0.001);
        click("Mute");
        assertTrue(service.lib.mute);
        Views.find(root, "Gedempt");
    }

    @Test public void outputChoiceGoesToTheService() {
        menu(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Android standaard", dialog.getListView().getAdapter().getItem(0));
        // Choosing index 0 passes null to setOutput, the system default.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("Uitgang: Android standaard", status());
    }

    @Test public void cleanUpRemovesAnUnusedCopyOnly() throws Exception {
        // Item 2 imports straight into the playlist, making a copy that nothing uses once the row
        // is removed.
        click("\u22ee"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        pickResult(Host.wav("Once.wav", 1000));
        Host.await(() -> !service.importing);
        File copy = service.lib.file(service.lib.playlist.get(0));
        service.removeItems(java.util.Collections.singleton(service.lib.playlist.get(0).id));
        menu(4);
        // The confirmation counts exactly one file.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("1 bestand(en), "));
        confirm();
        assertEquals("1 ongebruikte kopieën verwijderd", status());
        assertFalse(copy.exists());
        // A second run finds nothing, and with retention set to null the clean-up refuses.
        menu(4);
        assertTrue(status().startsWith("Geen veilig verwijderbare audio."));
        service.retention = null;
        menu(4);
        assertEquals("Opschonen niet beschikbaar; bestanden blijven behouden", status());
    }

    @Test public void profileSave() {
        menu(5);
        assertEquals("Profiel opgeslagen", status());
    }

    @Test public void menuLinks() {
        menu(6);
        // Items 6 to 9 start RemoteActivity, TrialActivity with the info flag, the privacy link
        // and UpdateActivity.
        assertEquals(RemoteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(7);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrialActivity.class.getName(), info.getComponent().getClassName());
        assertTrue(info.getBooleanExtra("info", false));
        menu(8);
        assertEquals(AppLinks.PRIVACY, shadowOf(activity).getNextStartedActivity().getDataString());
        menu(9);
        assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // checkActivities makes an unresolvable intent throw, so the privacy link now falls back
        // to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(8);
        assertEquals("Geen browser beschikbaar: " + AppLinks.PRIVACY, ShadowToast.getTextOfLatestToast());
    }
}
