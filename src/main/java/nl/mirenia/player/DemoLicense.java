/*
 * Keeps a demo trial lease that a server signs and binds to a hashed device identity, and answers
 * whether the trial is still running. init loads the stored receipt from private preferences,
 * checks its RSA signature against a bundled public key, and restores the clock anchors saved with
 * it. now() asks TrialClock for a trusted time estimate from those anchors and the current wall
 * clock, elapsed clock and boot count, then saves fresh anchors. allowed, expired and days all
 * build on now(). activate posts a nonce, checks the signed reply, and commits it before updating
 * memory. All state is static and guarded by the class lock, and init must run first because every
 * path uses its context.
 */
package nl.mirenia.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class DemoLicense {
    static final String APP = "nl.mirenia.player.demo";
    static final String ENDPOINT = "https://audio-vendor.example/demo/activate.php";
    static final String PLAY = "https://play.google.com/store/apps/details?id=nl.mirenia.player";
    private static Context context;
    private static SharedPreferences prefs;
    /**
     * True only after a receipt verifies and the stored trusted time is not earlier than the
     * lease's issue time.
     */
    private static boolean valid;
    /**
     * expiry is the lease end in epoch milliseconds, trusted is the last trusted time estimate,
     * the anchors record the wall and elapsed clocks at that moment, and lastSave is the elapsed
     * time of the last write to preferences.
     */
    private static long expiry, trusted, wallAnchor, elapsedAnchor, lastSave;
    private static int bootAnchor;

    static synchronized void init(Context app) {
        // A non-null context marks the class as initialised, so repeated calls leave the loaded
        // state unchanged.
        if (context != null) return;
        context = app.getApplicationContext();
        prefs = context.getSharedPreferences("demo-license", Context.MODE_PRIVATE);
        try {
            // A missing receipt defaults to an empty string that fails to parse, so the catch
            // leaves valid false.
            JSONObject payload = verify(prefs.getString("receipt", ""));
            expiry = payload.getLong("expires");
            trusted = prefs.getLong("trusted", 0);
            wallAnchor = prefs.getLong("wall", 0);
            elapsedAnchor = prefs.getLong("elapsed", -1);
            bootAnchor = prefs.getInt("boot", -1);
            // verify requires issued >= start > 0, so with no stored trusted time (default 0) the
            // lease stays invalid.
            valid = trusted >= payload.getLong("issued");
        } catch (Exception ignored) { valid = false; }
    }

    static String device() throws Exception {
        String id = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        // Only a 16-digit hex ANDROID_ID is accepted; anything else stops activation and
        // verification.
        if (id == null || !id.matches("[a-fA-F0-9]{16}"))
            throw new IOException("Device identity unavailable");
        /* Namespace the value so Android ID is never sent directly. */
        StringBuilder out = new StringBuilder();
        // Hashes "APP:id" with SHA-256 and writes each of the 32 bytes as two lowercase hex
        // digits, giving 64 characters; masking with 0xff keeps negative bytes from widening into
        // sign-extended text.
        for (byte b : MessageDigest.getInstance("SHA-256")
                .digest((APP + ':' + id).getBytes(StandardCharsets.UTF_8)))
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Returns -1 when the platform has no boot count setting.
     */
    private static int boot() {
        return Settings.Global.getInt(context.getContentResolver(),
            Settings.Global.BOOT_COUNT, -1);
    }

    static synchronized long now() {
        // An invalid lease gives -1, which allowed() treats as not allowed and expired() treats as
        // not expired.
        if (!valid) return -1;
        long elapsed = SystemClock.elapsedRealtime(), wall = System.currentTimeMillis();
        int boot = boot();
        long estimate = TrialClock.estimate(trusted, wallAnchor,
            elapsedAnchor, bootAnchor, wall, elapsed, boot);
        if (estimate < 0) return -1;
        // Anchors are saved at most once per 10 seconds of elapsed time, or at once when the boot
        // count changed; calls 3 s and 8 s after a save only return the estimate. The asynchronous
        // apply keeps this call from blocking on disk.
        if (elapsed - lastSave > 10_000 || boot != bootAnchor) {
            trusted = estimate; wallAnchor = wall; elapsedAnchor = elapsed;
            bootAnchor = boot; lastSave = elapsed;
            prefs.edit().putLong("trusted", estimate).putLong("wall", wall)
                .putLong("elapsed", elapsed).putInt("boot", boot).apply();
        }
        return estimate;
    }

    static synchronized boolean allowed() { long n = now(); return n >= 0 && n < expiry; }
    /**
     * Requires valid so that a device with no lease is never reported as expired; a -1 estimate
     * cannot reach expiry because expiry is always positive.
     */
    static synchronized boolean expired() { long n = now(); return valid && n >= expiry; }
    static synchronized int days() {
        return TrialClock.days(now(), expiry);
    }


    /**
     * Same capped read as BoundedJson, but it returns raw bytes, which the signature check needs.
     */
    static byte[] read(InputStream input, int maximum) throws IOException {
        try (InputStream source = input; java.io.ByteArrayOutputStream output =
                new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + read > maximum) throw new IOException("Response too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * The envelope carries a base64 payload and a base64 signature; the signature is checked over
     * the raw payload bytes before any field is trusted.
     */
    private static JSONObject verify(String receipt) throws Exception {
        JSONObject envelope = new JSONObject(receipt);
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP),
            signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
        byte[] key = read(context.getAssets().open("demo-public.der"), 8192);
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(key)));
        check.update(payload);
        if (!check.verify(signature)) throw new GeneralSecurityException("Invalid signature");
        JSONObject document = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        long start = document.getLong("start"), expires = document.getLong("expires"),
            issued = document.getLong("issued");
        // The lease must name this app and this device and last no longer than 365 days; 365L
        // keeps 31,536,000,000 ms from overflowing int arithmetic.
        if (!APP.equals(document.getString("app")) || !device().equals(document.getString("device"))
                || start <= 0 || expires <= start || expires - start > 365L * 86_400_000L
                || issued < start)
            throw new GeneralSecurityException("Invalid lease");
        return document;
    }

    static void activate() throws Exception {
        // 24 random bytes encode to a 32-character base64 nonce that ties the reply to this one
        // request.
        byte[] random = new byte[24]; new SecureRandom().nextBytes(random);
        String nonce = Base64.encodeToString(random, Base64.NO_WRAP);
        JSONObject body = new JSONObject().put("app", APP).put("device", device())
            .put("nonce", nonce).put("protocol", 2);
        HttpsURLConnection connection = (HttpsURLConnection)
            new URL(ENDPOINT).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000);
        // Redirects are not followed, so a 3xx reply ends as a non-200 failure.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false); connection.setDoOutput(true);
        /* Certificate validation defaults to the platform trust store; no custom TrustManager. */
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(out.length);
        try {
            try (OutputStream stream = connection.getOutputStream()) { stream.write(out); }
            if (connection.getResponseCode() != 200) throw new IOException("Activation unavailable");
            // Replies over 16 KB are refused before parsing.
            String response = new String(read(connection.getInputStream(), 16_384), StandardCharsets.UTF_8);
            JSONObject payload = verify(response);
            if (!nonce.equals(payload.getString("nonce"))) throw new GeneralSecurityException("Response not fresh");
            // Network work runs outside the lock, and the update takes the same class lock as the
            // synchronized methods, so now() never sees half-updated fields.
            synchronized (DemoLicense.class) {
                long issued = payload.getLong("issued"), elapsed = SystemClock.elapsedRealtime(),
                    wall = System.currentTimeMillis();
                int boot = boot();
                // commit() writes synchronously, and memory is updated only after it succeeds.
                // Storing issued as trusted satisfies the trusted >= issued rule that init applies
                // on the next start.
                if (!prefs.edit().putString("receipt", response).putLong("trusted", issued)
                        .putLong("wall", wall).putLong("elapsed", elapsed).putInt("boot", boot).commit())
                    throw new IOException("Cannot store activation");
                trusted = issued; wallAnchor = wall; elapsedAnchor = elapsed; bootAnchor = boot;
                expiry = payload.getLong("expires"); lastSave = elapsed; valid = true;
            }
        } finally { connection.disconnect(); }
    }
}
