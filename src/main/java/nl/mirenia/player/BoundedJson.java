/*
 * Reads a whole stream into a UTF-8 string while refusing to hold more than a byte cap, and closes
 * the stream whether reading succeeds or fails.
 */
package nl.mirenia.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class BoundedJson {
    static String read(InputStream input, int maxBytes) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output =
                new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = source.read(buffer)) != -1) {
                // The check runs before each write, so input of exactly maxBytes passes, while one
                // byte more throws and no partial text is returned.
                if (output.size() + read > maxBytes)
                    throw new IOException(T.t("JSON-bestand te groot; origineel behouden"));
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
