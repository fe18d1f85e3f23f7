package nl.mirenia.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What a device gives the player under test: documents with display names, and the decoder's
 * duration worked out from the WAV header of the files the tests write.
 */
final class Host {
    static final String AUTHORITY = "test.documents";

    /** Serves the files of one folder as content://test.documents/NAME. */
    public static final class Documents extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates finds the folder set by
         * documents().
         */
        static File dir;
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row holding only the display name, whatever projection or selection is asked
         * for.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()}); return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file named by the last path segment, in the mode the caller asks for.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The retriever and the player learn a WAV file's length from its header. */
    @Implements(MediaMetadataRetriever.class)
    public static final class WavRetriever extends ShadowMediaMetadataRetriever {
        @Implementation @Override protected void setDataSource(String path) {
            // readFully fails on files shorter than 44 bytes; that IOException is ignored, and the
            // file reaches the default shadow with no duration registered.
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                byte[] header = new byte[44]; file.readFully(header);
                ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                // Only a file whose tag word at offset 8 matches the one wav() writes gets a
                // duration; other files register nothing.
                if (b.getInt(8) == 0x45564157) {
                    // The data size at offset 40 divided by the per-second value at offset 28
                    // gives milliseconds: 24000 bytes at 16000 per second is 1500 ms.
                    long ms = b.getInt(40) * 1000L / b.getInt(28);
                    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(ms));
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
                }
            } catch (IOException ignored) {}
            super.setDataSource(path);
        }
    }

    static void documents(File dir) {
        Documents.dir = dir; dir.mkdirs();
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    }

    static Uri wav(String name, int ms) throws IOException {
        // 16 data bytes per millisecond, so 1500 ms gives 24000. 8000 * 2 * ms is int arithmetic,
        // so ms must stay under 134217.
        int data = 8000 * 2 * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The 16000 written at offset 28 and data written at offset 40 are the two values
        // WavRetriever divides.
        b.putInt(0x46464952).putInt(36 + data).putInt(0x45564157).putInt(0x20746d66).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).putInt(0x61746164).putInt(data);
        return document(name, b.array());
    }

    static Uri document(String name, byte[] bytes) throws IOException {
        // Writes into Documents.dir, so documents() must have set it first; the URI names the file
        // by its last segment.
        try (FileOutputStream out = new FileOutputStream(new File(Documents.dir, name))) { out.write(bytes); }
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /** Creates PlaybackService as the host would and hands its binder to bindService. */
    static PlaybackService service() {
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        // Registers this service's binder for bindService, so the activity built afterwards is
        // connected to this very instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class), service.onBind(null));
        return service;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the main looper first so that posted
        // results are handled; on timeout the test fails.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }
}
