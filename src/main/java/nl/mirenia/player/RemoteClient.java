/*
 * Keeps an Android app in step with a paired Windows player over HTTPS and forwards taps to it as
 * commands. The constructor checks the host, port and token, then builds a TLS factory that
 * accepts only a server certificate whose SHA-256 fingerprint starts the token. start() polls
 * /api/state on a two-thread executor and stores the latest state, its time and an online flag in
 * volatile fields. send() reads those fields before posting /api/command. Each outcome is written
 * to message and announced on the main thread through notifyUi(), and close() stops polling and
 * drops pending UI callbacks.
 */
package nl.mirenia.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Poll and send tasks run on worker threads, while fresh(), send() and the listener run on the
 * caller or main thread, so the fields they share are volatile or atomic.
 */
final class RemoteClient implements AutoCloseable {
    interface Listener { void changed(); }

    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two threads let a command run while a poll is blocked in its timeouts; scheduled polls and
     * executed sends share this pool.
     */
    final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(2);
    private final String endpoint;
    private final String token;
    private final SSLSocketFactory tls;
    private final Listener listener;
    /**
     * Counts sends that were accepted but have not finished; send() caps it at four.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    volatile JSONObject state;
    /**
     * Holds the elapsedRealtime() of the last valid poll, so fresh() is unaffected by wall-clock
     * changes.
     */
    volatile long lastSeen;
    volatile boolean online;
    volatile boolean closed;
    volatile String message = T.t("Verbinding maken…");

    RemoteClient(String rawHost, int port, String rawToken, Listener listener) {
        String host = localHost(rawHost);
        if (port < 1024 || port > 65535) throw new IllegalArgumentException(T.t("Poort moet tussen 1024 en 65535 liggen"));
        // Spaces and hyphens are removed and letters uppercased, so "ab-cd ef" becomes "ABCDEF"
        // before the format check.
        token = rawToken.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        // Either accepted length, 84 or 128 hex digits, covers the 64-digit fingerprint taken
        // below.
        if (!token.matches("(?:[A-F0-9]{84}|[A-F0-9]{128})"))
            throw new IllegalArgumentException(T.t("Tik op Koppelen en gebruik de 6-cijferige code van Windows"));
        try {
            // The token starts with the SHA-256 fingerprint of the server certificate it was paired with.
            String expected = token.substring(0, 64);
            // Replaces CA-based validation: no issuer is trusted, and the decision rests only on
            // the leaf certificate's validity dates and fingerprint.
            X509TrustManager manager = new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    throw new CertificateException(T.t("Geen clientcertificaten"));
                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    if (chain == null || chain.length == 0) throw new CertificateException(T.t("Servercertificaat ontbreekt"));
                    try {
                        chain[0].checkValidity();
                        // The fingerprint covers only the DER encoding of the leaf; the rest of
                        // the chain is ignored.
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                        StringBuilder actual = new StringBuilder();
                        // b & 255 makes the byte unsigned, so -1 prints as FF; uppercase matches
                        // the normalized token.
                        for (byte b : digest) actual.append(String.format(Locale.ROOT, "%02X", b & 255));
                        // MessageDigest.isEqual compares both 64-character ASCII strings without
                        // stopping at the first differing byte.
                        if (!MessageDigest.isEqual(actual.toString().getBytes(StandardCharsets.US_ASCII), expected.getBytes(StandardCharsets.US_ASCII)))
                            throw new CertificateException(T.t("Verkeerde Windows-server; koppel opnieuw"));
                    } catch (GeneralSecurityException e) {
                        // Catches every GeneralSecurityException from the try, which includes
                        // CertificateException and its expiry subclasses, and rethrows it under
                        // one message with the original as cause.
                        throw new CertificateException(T.t("Windows-identiteit niet bevestigd"), e);
                    }
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // With null key managers, no client certificate is offered.
            context.init(null, new TrustManager[]{manager}, new SecureRandom());
            tls = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(T.t("TLS niet beschikbaar"), e);
        }
        // Built from the normalized address, so the hostname verifier in request() compares
        // against the same text the URL connects to.
        endpoint = "https://" + host + ":" + port;
        this.listener = listener;
        // Cancelled scheduled tasks leave the queue at once instead of waiting for their delay.
        worker.setRemoveOnCancelPolicy(true);
    }

    static String localHost(String raw) {
        String[] p = raw.trim().split("\\.");
        if (p.length != 4) throw new IllegalArgumentException(T.t("Vul het lokale IPv4-adres van de pc in"));
        int[] b = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                if (!p[i].matches("[0-9]{1,3}")) throw new NumberFormatException();
                b[i] = Integer.parseInt(p[i]);
                if (b[i] > 255) throw new NumberFormatException();
            }
        } catch (Exception e) { throw new IllegalArgumentException(T.t("Ongeldig IPv4-adres")); }
        // Only private ranges and loopback are accepted.
        if (!(b[0] == 10 || (b[0] == 172 && b[1] >= 16 && b[1] <= 31) || (b[0] == 192 && b[1] == 168) || b[0] == 127))
            throw new IllegalArgumentException(T.t("Alleen een lokaal privéadres is toegestaan"));
        return b[0] + "." + b[1] + "." + b[2] + "." + b[3];
    }

    /**
     * The delay counts from the end of each poll, so a poll stuck in its 1000 ms connect plus 1200
     * ms read timeouts postpones the next poll instead of overlapping it.
     */
    void start() { worker.scheduleWithFixedDelay(this::poll, 0, 400, TimeUnit.MILLISECONDS); }
    /**
     * 1600 ms is four poll periods; a server that misses about four polls, or any failure that
     * cleared online, makes taps refuse to send.
     */
    boolean fresh() { return !closed && online && state != null && SystemClock.elapsedRealtime() - lastSeen < 1600; }
    /**
     * The closed check runs when the post executes on the main thread, so callbacks queued just
     * before close() stay silent.
     */
    void notifyUi() { ui.post(() -> { if (!closed) listener.changed(); }); }

    private JSONObject request(String path, JSONObject body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(endpoint + path).openConnection(Proxy.NO_PROXY);
        c.setSSLSocketFactory(tls);
        // Trust rests on the fingerprint, so this check only confirms that the host equals the
        // endpoint's host.
        c.setHostnameVerifier((host, session) -> host.equals(URI.create(endpoint).getHost()));
        // Redirects are not followed, so a 3xx status is read as its own response and rejected as
        // not 200 below.
        c.setConnectTimeout(1000); c.setReadTimeout(1200); c.setUseCaches(false); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Connection", "close");
        try {
            // A null body keeps the default GET; a body switches to POST with a fixed length so
            // the JSON is streamed as-is.
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(data.length);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) { out.write(data); }
            }
            int code = c.getResponseCode();
            // Error statuses are read from the error stream so the server's JSON message can be
            // shown; a null stream is handled next.
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                if (in == null) throw new IOException(T.t("Geen antwoord van Windows"));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                // 2 << 20 is 2,097,152 bytes; the check runs before each write, so the buffer
                // never grows past that limit.
                for (int n; (n = in.read(b)) != -1;) { if (bytes.size() + n > (2 << 20)) throw new IOException(T.t("Ongeldig serverantwoord")); bytes.write(b, 0, n); }
                JSONObject response = new JSONObject(bytes.toString("UTF-8"));
                // Any status other than 200, including other 2xx codes, becomes an IOException
                // carrying the server's message, which poll and send display.
                if (code != 200) throw new IOException(response.optString("message", T.t("Windows weigert de opdracht")));
                return response;
            }
        } finally { c.disconnect(); }
    }

    private void poll() {
        if (closed) return;
        try {
            JSONObject response = request("/api/state", null);
            // A response counts only with protocol 1, a banks array and a non-empty session;
            // anything else marks the client offline, like a network failure.
            if (response.optInt("protocol") != 1 || response.optJSONArray("banks") == null || response.optString("session").isEmpty())
                throw new IOException(T.t("Geen ondersteunde Windows-player"));
            // Only a validated response replaces state; on failure the old state stays, but online
            // turns false, so fresh() rejects it.
            state = response;
            lastSeen = SystemClock.elapsedRealtime();
            online = true;
            message = response.optBoolean("busy") ? T.t("Sluit het dialoogvenster op Windows") : T.t("Verbonden met ") + response.optString("name", "Windows") + T.t(" · geluid op pc");
        } catch (Exception e) {
            online = false;
            // Only IOException messages are shown; other exceptions, such as a JSONException from
            // a malformed body, fall back to a fixed hint.
            message = T.t("Niet verbonden · ") + ((e instanceof IOException && e.getMessage() != null) ? e.getMessage() : T.t("controleer pc, wifi en koppelcode"));
        }
        notifyUi();
    }

    void send(String action, String cartId) {
        // stopAll skips the license check; every other action returns silently when
        // DemoLicense.allowed() is false.
        if (!"stopAll".equals(action) && !DemoLicense.allowed()) return;
        if (!fresh()) { message = T.t("Geen actuele verbinding; tik niet uitgevoerd"); notifyUi(); return; }
        // The state seen at tap time supplies the session and stamp that the command is sent
        // against.
        JSONObject snapshot = state;
        long tappedAt = SystemClock.elapsedRealtime();
        // Increment first, then roll back: with four sends pending, a fifth tap reads 5, restores
        // 4 and is rejected, so at most four sends are queued or running.
        if (inFlight.incrementAndGet() > 4) { inFlight.decrementAndGet(); message = T.t("Even wachten: vorige tik wordt verstuurd"); notifyUi(); return; }
        worker.execute(() -> {
            try {
                // Drop the tap if it waited too long or the server session changed meanwhile.
                if (closed || !fresh() || SystemClock.elapsedRealtime() - tappedAt > 500 || !state.optString("session").equals(snapshot.optString("session")))
                    throw new IOException(T.t("Tik vervallen; probeer opnieuw"));
                // The license is rechecked on the worker thread just before sending, mirroring the
                // check in send().
                if (!"stopAll".equals(action) && !DemoLicense.allowed()) return;
                // Each attempt gets a new random requestId; session and stamp come from the
                // tap-time snapshot, not the current state.
                JSONObject r = request("/api/command", new JSONObject()
                    .put("requestId", UUID.randomUUID().toString())
                    .put("session", snapshot.getString("session"))
                    .put("stamp", snapshot.getLong("stamp"))
                    .put("action", action)
                    .put("cartId", cartId == null ? "00000000-0000-0000-0000-000000000000" : cartId));
                message = r.optString("message", T.t("Uitgevoerd op Windows"));
            } catch (Exception e) {
                // A failed command clears online, so fresh() refuses further taps until the next
                // poll succeeds; the command itself is never retried.
                online = false;
                message = T.t("Niet bevestigd; niet opnieuw verstuurd. ") + ((e instanceof IOException && e.getMessage() != null) ? e.getMessage() : T.t("Controleer Windows."));
            } finally { inFlight.decrementAndGet(); notifyUi(); }
        });
    }

    @Override public void close() {
        // closed is set first so tasks still running skip their work; shutdownNow interrupts
        // running tasks and discards queued ones, and removeCallbacksAndMessages(null) clears
        // posts waiting on the main thread.
        closed = true; online = false; worker.shutdownNow(); ui.removeCallbacksAndMessages(null);
    }
}
