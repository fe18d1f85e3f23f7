/*
 * Pairs the app with a Windows player using a six-digit code and returns a token in the form
 * RemoteClient's constructor accepts. pair() makes two POST requests through one RemotePairing
 * instance. Its trust manager accepts any currently valid certificate on the first handshake,
 * stores that certificate's SHA-256 fingerprint in pin and rejects a different one afterwards. An
 * SRP-6 exchange over the RFC 5054 2048-bit group with SHA-256 uses the code as the password and
 * the fingerprint inside the identity. The returned token must begin with that same fingerprint.
 */
package nl.mirenia.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.json.JSONObject;

final class RemotePairing {
    private final String endpoint;
    private final SSLSocketFactory tls;
    /**
     * Holds the uppercase hex fingerprint of the first server certificate; it stays null until a
     * handshake completes, which pair() checks after the first request.
     */
    private String pin;

    /**
     * Private, so instances are created only inside this class, and each instance covers one
     * pairing attempt with its own pin.
     */
    private RemotePairing(String rawHost, int port) throws Exception {
        String host = RemoteClient.localHost(rawHost);
        if (port < 1024 || port > 65535) throw new IOException(T.t("Ongeldige poort"));
        endpoint = "https://" + host + ":" + port;
        // The first certificate seen is pinned; it is then bound into the SRP identity below.
        X509TrustManager manager = new X509TrustManager() {
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException(); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                if (chain == null || chain.length == 0) throw new CertificateException(T.t("Certificaat ontbreekt"));
                try {
                    chain[0].checkValidity();
                    String actual = hex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
                    // The first handshake sets pin; the /api/pair/finish connection must present
                    // the same certificate, or its handshake fails.
                    if (pin == null) pin = actual; else if (!pin.equals(actual)) throw new CertificateException(T.t("Server gewijzigd tijdens koppelen"));
                } catch (GeneralSecurityException e) { throw new CertificateException(e); }
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{manager}, new SecureRandom());
        tls = context.getSocketFactory();
    }

    /**
     * Turns {0x0A, (byte) 0xFF} into "0AFF"; & 255 keeps negative bytes from printing
     * sign-extended.
     */
    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02X", value & 255));
        return builder.toString();
    }

    /**
     * Accepts exactly 32 hex digits in either case and returns 16 bytes, so a value starting
     * "0aff" yields 0x0A, 0xFF first; anything else is rejected.
     */
    static byte[] unhex(String value) throws IOException {
        if (!value.matches("[A-Fa-f0-9]{32}")) throw new IOException(T.t("Ongeldige koppeling"));
        byte[] output = new byte[value.length() / 2];
        for (int i = 0; i < output.length; i++) output[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return output;
    }

    /**
     * Always POSTs JSON; every non-200 status maps to one fixed message, and bodies over 4096
     * bytes are refused.
     */
    private JSONObject request(String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint + path).openConnection(Proxy.NO_PROXY);
        connection.setSSLSocketFactory(tls);
        connection.setHostnameVerifier((host, session) -> host.equals(URI.create(endpoint).getHost()));
        connection.setInstanceFollowRedirects(false);
        // The 4000 ms timeouts apply to the two pairing requests, which are longer than
        // RemoteClient's per-poll limits.
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(data.length);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            if (connection.getResponseCode() != 200) throw new IOException(T.t("Code onjuist, verlopen of opgebruikt. Open op Windows een nieuwe code."));
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // read > 0 ends the loop at end of stream (-1); with a non-empty buffer, read
                // never returns 0.
                for (int read; (read = input.read(buffer)) > 0;) {
                    if (output.size() + read > 4096) throw new IOException(T.t("Koppelantwoord te groot"));
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    static String pair(String host, int port, String pairingCode) throws Exception {
        // Exactly six ASCII digits; the code becomes the SRP password below.
        if (!pairingCode.matches("[0-9]{6}")) throw new IOException(T.t("Vul de 6 cijfers van Windows in"));
        RemotePairing session = new RemotePairing(host, port);
        // This first handshake sets pin; an empty JSON body is enough to start the exchange.
        JSONObject start = session.request("/api/pair/start", new JSONObject());
        if (session.pin == null) throw new IOException(T.t("Serveridentiteit ontbreekt"));
        SRP6Client srp = new SRP6Client();
        srp.init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest(), new SecureRandom());
        // The identity is "Mirenia:" plus the pinned fingerprint, so the derived credentials
        // depend on the certificate seen here as well as on the code.
        BigInteger clientValue = srp.generateClientCredentials(unhex(start.getString("salt")), ("Mirenia:" + session.pin).getBytes(StandardCharsets.UTF_8), pairingCode.getBytes(StandardCharsets.US_ASCII));
        String serverText = start.getString("b");
        // B is limited to 512 hex digits, which is 2048 bits and the size of the group, and must
        // then lie strictly between 0 and N.
        if (!serverText.matches("[a-fA-F0-9]{1,512}")) throw new IOException(T.t("Ongeldig koppelantwoord"));
        BigInteger serverValue = new BigInteger(serverText, 16);
        if (serverValue.signum() <= 0 || serverValue.compareTo(SRP6StandardGroups.rfc5054_2048.getN()) >= 0) throw new IOException(T.t("Ongeldig koppelantwoord"));
        srp.calculateSecret(serverValue);
        // toString(16) drops leading zeros, so the proof may be shorter than 64 digits.
        String proof = srp.calculateClientEvidenceMessage().toString(16);
        // A and the client proof go out on a new connection, which must present the pinned
        // certificate.
        JSONObject confirm = session.request("/api/pair/finish", new JSONObject().put("id", start.getString("id")).put("a", clientValue.toString(16)).put("proof", proof));
        String serverProof = confirm.getString("proof");
        // The server proof is at most 64 hex digits, a SHA-256 size; verifyServerEvidenceMessage
        // fails unless the server derived the same shared secret.
        if (!serverProof.matches("[a-fA-F0-9]{1,64}") || !srp.verifyServerEvidenceMessage(new BigInteger(serverProof, 16))) throw new IOException(T.t("Windows-identiteit niet bevestigd"));
        String token = confirm.getString("token");
        // The token must be 128 uppercase hex digits starting with the 64-digit pin, which matches
        // the fingerprint check RemoteClient makes on its first 64 characters.
        if (!token.matches("[A-F0-9]{128}") || !token.startsWith(session.pin)) throw new IOException(T.t("Ongeldig koppelbewijs"));
        return token;
    }
}
