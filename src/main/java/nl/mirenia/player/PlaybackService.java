/*
 * Runs the audio engine as a bound service that plays short cart clips and one playlist track at a
 * time through MediaPlayer. All playback state is read and changed on the main looper. File
 * copying, library loading and playlist reading run on a single background thread, and their
 * results are posted back to the main looper before they touch shared state. Playback calls
 * request audio focus and foreground status through gainFocus(), and idle() gives both up once
 * nothing is playing or waiting to play. Changes reach the UI through the single listener run by
 * changed().
 */
package nl.mirenia.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PlaybackService extends Service {
    /**
     * Main-thread handler that runs the demo tick and receives results posted from the io thread,
     * so the library and voices are changed from one thread only.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so background jobs run one after another in the order they were
     * submitted.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    Library lib;
    /**
     * UI callback run by changed(); onDestroy sets it to null.
     */
    Runnable listener;
    /**
     * False until the startup load finishes; until then save() and prewarm() do nothing.
     */
    boolean ready;
    /**
     * Set when an unreadable profile could not be preserved; save() then never writes, so the
     * unreadable file is not overwritten.
     */
    boolean persistenceBlocked;
    String message = T.t("Bestanden laden…");
    // Stops all audio every second while the demo period is not active.
    final Runnable trialTick = new Runnable() {
        @Override public void run() {
            if (!DemoLicense.allowed()
                    && (queue != null || !carts.isEmpty())) stopAll();
            // Re-posts itself every 1000 ms for the life of the service; onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };
    private AudioManager manager;
    AudioRetention retention;
    private AudioFocusRequest focusRequest;
    private AudioDeviceInfo output;
    boolean foreground;
    boolean importing;
    /**
     * Cached result of the last focus request; it is cleared only by idle() or by a focus-loss
     * callback.
     */
    private boolean focus;
    /**
     * Counter behind Voice.stamp, so each new voice gets a larger stamp than the previous one.
     */
    private long serial;
    // Access-ordered, so iteration starts at the least recently used cart.
    final LinkedHashMap<String, Voice> carts =
            new LinkedHashMap<>(16, .75f, true);
    /**
     * The single playlist voice, or null when the playlist is stopped.
     */
    Voice queue;

    /**
     * Wraps one MediaPlayer together with flags for its state: pending means start as soon as it
     * is prepared, paused is set only on the queue voice, and released means the player has been
     * freed and must not be used again.
     */
    final class Voice {
        final Library.Track track;
        final boolean playlist;
        final MediaPlayer player = new MediaPlayer();
        final long stamp;
        boolean prepared;
        boolean playing;
        boolean pending;
        boolean paused;
        boolean failed;
        boolean released;

        Voice(Library.Track track, boolean playlist) {
            this.track = track;
            this.playlist = playlist;
            stamp = ++serial;
        }

        /**
         * Returns 0 before preparation, after release, or when the player throws, so callers never
         * see an exception.
         */
        int position() {
            try {
                return prepared && !released ? player.getCurrentPosition() : 0;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Hands the service instance to clients in the same process that bind to it.
     */
    public final class LocalBinder extends Binder {
        PlaybackService service() {
            return PlaybackService.this;
        }
    }

    /**
     * Receives the becoming-noisy broadcast, for example when headphones are unplugged, and stops
     * all audio so it does not switch to the speaker.
     */
    private final BroadcastReceiver unplugged = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            stopAll();
            message = T.t("Audio gestopt: uitgang losgekoppeld");
            changed();
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        handler.post(trialTick);
        lib = new Library(this);
        manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        NotificationChannel ch = new NotificationChannel("playback",
                "Jingle Player audio",
                NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(change -> {
                    // Focus-loss codes (permanent, transient and can-duck) are negative, so every
                    // kind of loss stops all audio instead of ducking it.
                    if (change < 0) {
                        focus = false;
                        stopAll();
                        message = T.t("Audio gestopt: andere app of telefoongesprek");
                        changed();
                    }
                }).build();
        // The overload that takes RECEIVER_NOT_EXPORTED exists only from API 33; older devices use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(unplugged,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(unplugged,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        io.execute(() -> {
                    String done = T.t("Gereed");
                    try {
                        // A failure here leaves retention null, which makes exportPlaylist refuse
                        // to export and import skip retention calls.
                        retention = new AudioRetention(getFilesDir());
                    } catch (Exception e) {
                        retention = null;
                    }
                    try {
                        if (!lib.load()) {
                            // First start: create default banks and fill the first one with bundled MP3 assets.
                            lib.banks.add(new Library.Bank("Station IDs"));
                            lib.banks.add(new Library.Bank("Sweepers"));
                            lib.banks.add(new Library.Bank("FX"));
                            // i is used both for the copied file's name and for the cart slot in
                            // the first bank, so only .mp3 assets take up slots, in the order they
                            // are listed.
                            int i = 0;
                            for (String asset : getAssets().list("")) {
                                if (!asset.toLowerCase(Locale.ROOT).endsWith(".mp3")) continue;
                                Library.Track t = new Library.Track();
                                t.file = "bundled-" + i + ".mp3";
                                // Removes the four-character ".mp3" extension to form the title.
                                t.title = asset.substring(0, asset.length() - 4);
                                try (InputStream in = getAssets().open(asset);
                                     OutputStream out = new FileOutputStream(lib.file(t))) {
                                    copy(in, out);
                                }
                                t.duration = duration(lib.file(t));
                                lib.banks.get(0).carts.set(i++, t);
                            }
                            lib.save();
                        }
                    } catch (Exception e) {
                        // Any load failure lands here. If the unreadable profile can be preserved,
                        // a fresh single-bank library is used. If it cannot, saving is blocked for
                        // the rest of the session.
                        try {
                            lib.preserveUnreadable();
                            done = T.t("Profiel hersteld met lege bank; origineel bewaard als library-recovery-bestand");
                        } catch (Exception ignored) {
                            persistenceBlocked = true;
                            done = T.t("Profiel onleesbaar; automatisch opslaan geblokkeerd om gegevens te behouden");
                        }
                        lib.banks.clear();
                        lib.playlist.clear();
                        lib.bank = 0;
                        lib.selected = 0;
                        lib.banks.add(new Library.Bank("Station IDs"));
                    }
                    String finalDone = done;
                    // Only after this post does ready become true, so save() and prewarm() can
                    // run; the library is then used only from the main thread.
                    handler.post(() -> {
                        ready = true; message = finalDone; prewarm(); changed();
                    });
                }
        );
    }

    @Override public IBinder onBind(Intent intent) { return new LocalBinder(); }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // The STOP action is sent by the notification's STOP ALL button through a PendingIntent.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        if (intent != null && "STOP".equals(intent.getAction())) stopAll();
        return START_NOT_STICKY;
    }

    void changed() { if (listener != null) listener.run(); }

    void save() {
        if (!ready || persistenceBlocked) return;
        try {
            lib.save();
        }
        catch (Exception e) {
            message = T.t("Opslaan mislukt: ") + e.getMessage();
            changed();
        }
    }

    void foreground() {
        // Called before every focus request; the flag keeps the notification from being posted
        // twice.
        if (foreground) return;
        // Both PendingIntents are immutable, as required on newer API levels. The request codes 0
        // and 1 keep the two intents apart.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, PlaybackService.class).setAction("STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "playback")
                .setSmallIcon(R.drawable.ic_jingle)
                .setContentTitle("Example Audio Jingle Player")
                .setContentText(T.t("Audio actief • STOP ALL stopt alle jingles"))
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "STOP ALL", stop).build())
                .build();
        startForeground(1, n);
        foreground = true;
    }

    /**
     * Returns false, and sets a message, when the demo check fails or focus is denied. On denial
     * idle() drops foreground status straight away if nothing else is active.
     */
    boolean gainFocus() {
        if (!DemoLicense.allowed()) {
            message = T.t("De demoperiode is niet actief");
            return false;
        }
        foreground();
        if (focus) return true;
        focus = manager.requestAudioFocus(focusRequest)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!focus) {
            message = T.t("Geen audiofocus beschikbaar");
            idle(); changed();
        }
        return focus;
    }

    // Releases audio focus and leaves the foreground when nothing is playing or waiting to play.
    void idle() {
        // A paused queue voice still counts as active, so pausing the playlist keeps focus and the
        // notification. Paused carts do not count.
        boolean active = queue != null
                && (queue.playing || queue.pending || queue.paused);
        for (Voice voice : carts.values())
            active |= voice.playing || voice.pending;
        if (!active) {
            if (focus) {
                manager.abandonAudioFocusRequest(focusRequest);
                focus = false;
            }
            if (foreground) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                foreground = false;
            }
        }
    }

    /**
     * Always returns a Voice, even when setup throws. In that case failed is set and the player is
     * released, so status() shows ERROR and trigger() throws the voice away on the next press.
     * With autoplay, pending makes the prepared callback start it.
     */
    Voice prepare(Library.Track track, boolean playlist, boolean autoplay) {
        Voice voice = new Voice(track, playlist);
        voice.pending = autoplay;
        try {
            voice.player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            voice.player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // A voice is bound to the chosen output device when it is created; setOutput therefore
            // stops all voices and recreates them.
            if (output != null) voice.player.setPreferredDevice(output);
            voice.player.setDataSource(lib.file(track).getAbsolutePath());
            voice.player.setOnPreparedListener(p -> {
                if (voice.released) return;
                voice.prepared = true;
                // Takes the duration reported by the prepared player, in milliseconds, and writes
                // it back to the track.
                track.duration = p.getDuration();
                volume(voice);
                if (voice.pending) start(voice);
                changed();
            });
            voice.player.setOnCompletionListener(p -> {
                if (voice.released) return;
                voice.playing = false; voice.pending = false; voice.paused = false;
                // Only playlist voices go on to the next track; a finished cart just gives up
                // focus if nothing else is active.
                if (voice.playlist) completed(voice);
                else {
                    idle();
                    changed();
                }
            });
            voice.player.setOnErrorListener((p, what, extra) -> {
                if (!voice.released) {
                    voice.failed = true; voice.prepared = false; voice.pending = false;
                    voice.playing = false; voice.paused = false;
                    message = T.t("Audiofout: ") + track.title;
                    release(voice); idle(); changed();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            voice.player.prepareAsync();
        } catch (Exception e) {
            voice.failed = true;
            message = T.t("Kan niet laden: ") + track.title;
            release(voice);
        }
        return voice;
    }

    void volume(Voice voice) {
        if (voice.released) return;
        // Playlist voices ignore the per-track gain. For example, master 0.8 and a cart volume of
        // 0.5 give 0.4 on both channels; mute forces 0.
        float v = lib.mute ? 0 : lib.master
                * (voice.playlist ? 1 : voice.track.volume);
        try {
            voice.player.setVolume(v, v);
        }
        catch (Exception ignored) {
        }
    }

    void setVolume(int percent) {
        // Turns a percent into a 0–1 factor (80 becomes 0.8) and applies it at once to every live
        // voice.
        lib.master = percent / 100f;
        for (Voice voice : carts.values()) volume(voice);
        if (queue != null) volume(queue);
    }

    void toggleMute() {
        lib.mute = !lib.mute;
        // Re-applies the unchanged master level so that the new mute state takes effect on all
        // voices.
        setVolume(Math.round(lib.master * 100));
        changed();
    }

    /**
     * Returns true both when playback starts and when it is only deferred: an unprepared voice is
     * marked pending, and the prepared callback starts it later.
     */
    boolean start(Voice voice) {
        if (!DemoLicense.allowed() || voice.released || voice.failed) return false;
        if (!gainFocus()) {
            voice.pending = false;
            idle();
            return false;
        }
        if (!voice.prepared) {
            voice.pending = true;
            return true;
        }
        try {
            volume(voice); voice.player.start();
            voice.playing = true; voice.pending = false; voice.paused = false;
            return true;
        } catch (Exception e) {
            message = T.t("Start mislukt: ") + voice.track.title;
            voice.pending = false;
            idle(); changed(); return false;
        }
    }

    void release(Voice voice) {
        // Safe to call more than once or with null; the released flag makes later listener
        // callbacks for this voice do nothing.
        if (voice == null || voice.released) return;
        voice.released = true;
        voice.pending = false;
        voice.playing = false;
        voice.paused = false;
        voice.player.release();
    }

    // Frees idle carts, least recently used first, until fewer than 8 remain.
    void trim() {
        // Iterating the access-ordered map visits the least recently used carts first. Playing or
        // pending carts are skipped, so more than 8 can stay if they are all busy.
        Iterator<Map.Entry<String, Voice>> i = carts.entrySet().iterator();
        while (carts.size() >= 8 && i.hasNext()) {
            Voice voice = i.next().getValue();
            if (voice.playing || voice.pending) continue;
            release(voice);
            i.remove();
        }
    }

    // Prepares up to four carts of the current bank in advance.
    void prewarm() {
        // Works on at most four tracks per call. The counter also goes up for tracks that were
        // skipped because the map already held 8 busy carts.
        if (!ready) return;
        int loaded = 0;
        for (Library.Track track : lib.banks.get(lib.bank).carts) {
            if (track == null || carts.containsKey(track.id)) continue;
            if (loaded++ >= 4) break;
            trim();
            if (carts.size() < 8) carts.put(track.id, prepare(track, false, false));
        }
    }

    void trigger(Library.Track track) {
        Voice voice = carts.get(track.id);
        // Stale failed or released voices are dropped so that a fresh player is prepared.
        if (voice != null && (voice.failed || voice.released)) {
            carts.remove(track.id);
            voice = null;
        }
        if (voice != null && (voice.playing || voice.pending)) {
            // With restart off, pressing a busy cart works as a stop toggle. With restart on, the
            // old player is dropped and a new one starts from the beginning.
            if (!lib.restart) {
                release(voice);
                carts.remove(track.id);
                idle(); changed(); return;
            }
            release(voice);
            carts.remove(track.id);
            voice = null;
        }
        if (!gainFocus()) return;
        if (voice == null) {
            trim();
            // Eight or more entries can remain only when they are busy, because trim() frees idle
            // carts until fewer than 8 are left; a new cart is refused once 16 are busy.
            if (carts.size() >= 16) {
                message = T.t("Maximaal 16 gelijktijdige carts");
                idle(); changed(); return;
            }
            voice = prepare(track, false, true);
            carts.put(track.id, voice);
        } else {
            // A prewarmed or finished cart is reused: it is rewound to 0 and started without being
            // prepared again.
            try {
                voice.player.seekTo(0);
            }
            catch (Exception ignored) {
            }
            start(voice);
        }
        idle(); changed();
    }

    void stopCart(Library.Track track) {
        // Removes the cart from the map before releasing it; an unknown id gives null, which
        // release() ignores.
        release(carts.remove(track.id));
        idle();
    }

    void stopQueue() {
        release(queue);
        queue = null;
        idle();
        changed();
    }

    void stopAll() {
        // Every cart and the queue are released and the map is cleared, so the next trigger
        // prepares fresh players.
        for (Voice voice : carts.values()) release(voice);
        carts.clear();
        release(queue);
        queue = null;
        idle();
        changed();
    }

    void playQueue() {
        if (lib.playlist.isEmpty()) return;
        // Plays the track at lib.selected. A new voice is prepared when the selection has changed
        // or the old voice failed; otherwise a paused or idle queue voice is resumed.
        Library.Track track = lib.playlist.get(lib.selected);
        if (queue == null || queue.track != track || queue.failed || queue.released) {
            release(queue);
            queue = null;
            if (!gainFocus()) return;
            queue = prepare(track, true, true);
            idle();
        } else if (!queue.playing) start(queue);
        changed();
    }

    void pauseQueue() {
        if (queue == null) return;
        queue.pending = false;
        if (queue.playing) {
            queue.player.pause();
            queue.playing = false;
            queue.paused = true;
        }
        idle();
        changed();
    }

    void step(int delta) {
        // Starts from the playing track's current position in the list when it can be found, and
        // falls back to the selection otherwise.
        int index = queue == null ? lib.selected : lib.playlist.indexOf(queue.track);
        if (index < 0) index = lib.selected;
        index = delta > 0 ? QueueRules.next(index, lib.playlist.size())
                : QueueRules.previous(index, lib.playlist.size());
        // A negative result from QueueRules means there is no further track in that direction, so
        // the queue just stops.
        if (index < 0) {
            stopQueue();
            return;
        }
        // The playing state is read before stopQueue clears it, so that playback continues on the
        // new index only if it was running before.
        boolean playing = queue != null && (queue.playing || queue.pending);
        stopQueue();
        lib.selected = index;
        save();
        if (playing) playQueue();
        changed();
    }

    void completed(Voice voice) {
        // Ignores completions from a voice that is no longer the current queue.
        if (queue != voice) return;
        int finished = lib.playlist.indexOf(voice.track);
        int next = QueueRules.next(finished, lib.playlist.size());
        release(voice);
        queue = null;
        // The selection moves on only when the finished track is still in the list and a next
        // index exists. Without auto-advance, the next track is selected but not played.
        if (finished >= 0 && next >= 0) {
            lib.selected = next;
            if (lib.auto) playQueue();
        }
        save();
        idle();
        changed();
    }

    void addToQueue(Library.Track track) {
        // Adds a copy of the track, so later changes to the playlist entry do not affect the
        // bank's cart.
        lib.playlist.add(track.copy());
        save();
        changed();
    }

    void move(int from, int to) {
        // Indexes out of range are ignored. The selection index is recomputed so that it keeps
        // pointing at the same item after the move.
        if (from < 0 || to < 0 || from >= lib.playlist.size()
                || to >= lib.playlist.size()) return;
        Library.Track track = lib.playlist.remove(from);
        lib.playlist.add(to, track);
        lib.selected = QueueRules.afterMove(lib.selected, from, to);
        save();
        changed();
    }

    void removeItems(Set<String> ids) {
        // Keeps the selected item selected by identity. For example, with [A,B,C], C selected and
        // B removed, C's new index 1 is stored. If the selected item itself was removed, the old
        // index is clamped to the shorter list.
        Library.Track selected = lib.playlist.isEmpty() ? null
                : lib.playlist.get(lib.selected);
        if (queue != null && ids.contains(queue.track.id)) stopQueue();
        lib.playlist.removeIf(track -> ids.contains(track.id));
        int index = lib.playlist.indexOf(selected);
        lib.selected = index >= 0 ? index : Math.max(0,
                Math.min(lib.selected, lib.playlist.size() - 1));
        save();
        changed();
    }

    void setOutput(AudioDeviceInfo selected) {
        // Existing players stay on the old device, so they are all stopped; prewarm then prepares
        // the current bank again for the new output.
        stopAll();
        output = selected;
        message = selected == null
                ? T.t("Uitgang: Android standaard")
                : T.t("Uitgang: ") + selected.getProductName();
        prewarm();
        changed();
    }

    String status(Library.Track track) {
        Voice voice = carts.get(track.id);
        // A missing audio file shows ERROR even when no voice exists for the track.
        if (!lib.file(track).exists() || (voice != null && voice.failed))
            return "ERROR";
        if (voice == null) return "READY";
        if (voice.playing) return "PLAYING";
        if (voice.pending || !voice.prepared) return "LOADING";
        return "READY";
    }

    // Copies a stream, refusing anything larger than 1 GB.
    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks and checks the running total before each write, so at most 1 GiB
        // (1073741824 bytes) is written before the exception.
        byte[] buffer = new byte[65536];
        long bytes = 0; int read;
        while ((read = in.read(buffer)) != -1) {
            if ((bytes += read) > 1073741824L)
                throw new IOException(T.t("Bestand groter dan 1 GB"));
            out.write(buffer, 0, read);
        }
    }

    /**
     * Reads the duration in milliseconds from the file's metadata; a file with no duration tag
     * counts as unsupported audio.
     */
    static long duration(File file) throws Exception {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(file.getAbsolutePath());
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (d == null) throw new IOException(T.t("Geen ondersteunde audio"));
            return Long.parseLong(d);
        } finally {
            r.release();
        }
    }

    void importFiles(List<Uri> uris, boolean direct, int bankIndex, int cart) {
        // Only one import or playlist open can run at a time, because they share the importing
        // flag.
        if (importing) {
            message = T.t("Wacht tot import klaar is");
            changed();
            return;
        }
        // Batch limits are checked on the main thread before any file is copied.
        if (uris.size() > 1000 || lib.playlist.size() + uris.size() > 10000) {
            message = T.t("Import te groot: maximaal 1000 bestanden per keer en 10000 playlistregels");
            changed();
            return;
        }
        importing = true; message = T.t("Audio importeren…"); changed();
        // The target bank is captured now, and the later post checks that it still exists, because
        // banks can change on the main thread while the copy runs.
        Library.Bank target = lib.banks.get(bankIndex);
        io.execute(() -> {
            List<Library.Track> imported = new ArrayList<>();
            List<String> skipped = new ArrayList<>(); long total = 0;
            for (Uri uri : uris) {
                // Stop once 2 GB have been imported in total.
                if (total >= 2147483648L) {
                    skipped.add(T.t("Resterende bestanden: totale importlimiet bereikt"));
                    break;
                }
                String name = T.t("audiobestand"); File file = null;
                try {
                    try (Cursor c = getContentResolver().query(
                            uri, new String[]{OpenableColumns.DISPLAY_NAME},
                            null, null, null)) {
                        // Falls back to the default name when the provider gives no display name.
                        if (c != null && c.moveToFirst()) name = c.getString(0);
                    }
                    if (name.length() > 4096) throw new IOException(T.t("Bestandsnaam te lang"));
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (!lower.endsWith(".mp3") && !lower.endsWith(".wav"))
                        throw new IOException(T.t("Alleen WAV en MP3"));
                    Library.Track track = new Library.Track();
                    track.title = name.substring(0, name.length() - 4);
                    // Stores the file under a random UUID plus its lowercased four-character
                    // extension, so two files with the same display name cannot collide.
                    track.file = UUID.randomUUID() + lower.substring(lower.length() - 4);
                    file = lib.file(track);
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(file)) {
                        if (in == null) throw new IOException(T.t("Niet leesbaar"));
                        copy(in, out);
                    }
                    total += file.length();
                    if (total > 2147483648L) throw new IOException(T.t("Import groter dan 2 GB"));
                    track.duration = duration(file);
                    // If recording the import fails, retention is set to null for the session, and
                    // later exports are then refused.
                    if (retention != null) try {
                        retention.imported(track.file);
                    } catch (Exception ignored) {
                        retention = null;
                    }
                    imported.add(track);
                } catch (Exception e) {
                    // A partly copied or invalid file is removed, and only its display name is
                    // reported.
                    if (file != null) file.delete();
                    skipped.add(name);
                }
            }
            handler.post(() -> {
                int good = 0; int slot = cart;
                for (Library.Track track : imported) {
                    if (direct) lib.playlist.add(track);
                    else if (lib.banks.contains(target)) {
                        // Only the first track goes to the requested cart; the rest take the first free slots.
                        if (slot < 0 || good != 0) {
                            slot = -1;
                            for (int i = 0; i < 24; i++) if (target.carts.get(i) == null) {
                                slot = i;
                                break;
                            }
                        }
                        if (slot < 0) {
                            // With no free slot the copied file is deleted and not counted, which
                            // adds the bank-full note below.
                            lib.file(track).delete();
                            continue;
                        }
                        Library.Track old = target.carts.get(slot);
                        if (old != null) stopCart(old);
                        target.carts.set(slot, track);
                    } else continue;
                    good++;
                }
                importing = false;
                message = good + T.t(" bestand(en) toegevoegd")
                        + (skipped.isEmpty() ? "" : T.t("; niet geladen: ")
                        + String.join(", ", skipped));
                if (good < imported.size())
                    message += T.t("; bank vol");
                save(); prewarm(); changed();
            });
        });
    }

    void exportPlaylist(Uri uri) {
        try {
            if (retention == null) throw new IOException(T.t("Exportbescherming niet beschikbaar; export afgebroken"));
            // The playlist JSON is built on the main thread before the hand-off, so the io thread
            // never reads lib.playlist.
            retention.protectExport(lib.playlist);
            String json = lib.playlistJson().toString(2);
            io.execute(() -> {
                String result;
                // Mode "wt" truncates the destination first, so a shorter playlist does not leave
                // old bytes at the end of the file.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException();
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                    result = T.t("Playlist opgeslagen");
                } catch (Exception e) {
                    result = T.t("Playlist opslaan mislukt");
                }
                String finalResult = result;
                handler.post(() -> {
                    message = finalResult; changed();
                });
            });
        } catch (Exception e) {
            message = T.t("Playlist opslaan mislukt"); changed();
        }
    }

    void openPlaylist(Uri uri) {
        if (importing) return;
        importing = true;
        message = T.t("Playlist openen…");
        changed();
        io.execute(() -> {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    byte[] buffer = new byte[8192]; int size;
                    while ((size = in.read(buffer)) != -1) {
                        // Refuses any file over 8 MiB before writing the chunk that would cross
                        // the limit.
                        if (bytes.size() + size > 8 * 1024 * 1024)
                            throw new IOException(T.t("Playlist te groot"));
                        bytes.write(buffer, 0, size);
                    }
                }
                JSONObject object = new JSONObject(bytes.toString("UTF-8"));
                List<Library.Track> tracks = Library.readPlaylist(object);
                int missing = 0;
                // Tracks whose audio file is missing are still loaded; they are only counted for
                // the message.
                for (Library.Track track : tracks) if (!lib.file(track).exists()) missing++;
                int finalMissing = missing;
                handler.post(() -> {
                    // The current playlist is replaced only here, after parsing has succeeded; on
                    // any error the existing list stays as it is.
                    stopQueue(); lib.playlist.clear(); lib.playlist.addAll(tracks);
                    lib.selected = 0; lib.auto = object.optBoolean("auto");
                    importing = false;
                    message = T.t("Playlist geopend")
                            + (finalMissing == 0 ? "" : "; " + finalMissing
                        + T.t(" ontbrekende audiobestanden"));
                    save(); changed();
                });
            } catch (Exception e) {
                handler.post(() -> {
                    importing = false;
                    message = T.t("Geen geldige Android-playlist; huidige lijst behouden");
                    changed();
                });
            }
        });
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(trialTick);
        // The listener is cleared before stopAll, so the UI is not called back during teardown.
        listener = null; stopAll(); io.shutdown(); unregisterReceiver(unplugged);
        super.onDestroy();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Saves the library and stops the service when the app's task is swiped away, so audio
        // does not keep playing without a UI.
        stopAll(); save(); stopSelf(); super.onTaskRemoved(rootIntent);
    }
}
