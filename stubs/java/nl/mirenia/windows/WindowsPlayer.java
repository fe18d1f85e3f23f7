/*
 * Stand-in for the Windows jingle player that RemoteActivity, RemotePairing and RemoteClient
 * drive over HTTPS on the local network. That PC program can't be had here; this small server
 * does its part for real: a self-signed certificate made at start, SRP-6a pairing with a 6-digit
 * code, the bank state and the trigger and stopAll commands. It listens on 127.0.0.1 only.
 * Run: mvn -q test-compile exec:exec@windows (port 8765, bank file stubs/banks.json).
 */
package nl.mirenia.windows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WindowsPlayer {
    static final long CODE_LIFETIME = 2 * 60 * 1000;
    final SecureRandom random = new SecureRandom();
    final HttpsServer server;
    final String certificate;
    public final String session = UUID.randomUUID().toString();
    final JSONObject banks;
    final Set<String> tokens = new HashSet<>();
    final Map<String, SRP6Server> pairings = new HashMap<>();
    final Map<String, Long> started = new HashMap<>();
    String code;
    long codeIssued;
    long stamp;

    public WindowsPlayer(int port, String bankFile) throws Exception {
        banks = new JSONObject(new String(Files.readAllBytes(Paths.get(bankFile)), StandardCharsets.UTF_8));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=Windows player stand-in");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 365L * 86_400_000L), name, keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        certificate = hex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[] {cert});
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, random);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", this::handle);
        newCode();
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public String certificate() { return certificate; }
    public synchronized String code() { return code; }
    public void stop() { server.stop(0); }

    public synchronized String newCode() {
        code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codeIssued = System.currentTimeMillis();
        return code;
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02X", b & 255));
        return out.toString();
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readNBytes(65536), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                if (path.equals("/api/pair/start")) answer = pairStart();
                else if (path.equals("/api/pair/finish")) answer = pairFinish(new JSONObject(body));
                else if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                    status = 401; answer = new JSONObject().put("message", "Niet gekoppeld");
                } else if (path.equals("/api/state")) answer = state();
                else if (path.equals("/api/command")) answer = command(new JSONObject(body));
                else { status = 404; answer = new JSONObject().put("message", "Onbekend"); }
            }
        } catch (Refused refused) {
            status = refused.status; answer = new JSONObject(Map.of("message", refused.getMessage()));
        } catch (Exception e) {
            status = 400; answer = new JSONObject(Map.of("message", "Ongeldig verzoek"));
        }
        byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    static final class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    JSONObject pairStart() throws Exception {
        if (code == null || System.currentTimeMillis() - codeIssued > CODE_LIFETIME)
            throw new Refused(403, "Code verlopen");
        byte[] salt = new byte[16]; random.nextBytes(salt);
        BigInteger verifier = new SRP6VerifierGenerator() {{
            init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest());
        }}.generateVerifier(salt, ("Mirenia:" + certificate).getBytes(StandardCharsets.UTF_8),
            code.getBytes(StandardCharsets.US_ASCII));
        SRP6Server srp = new SRP6Server();
        srp.init(SRP6StandardGroups.rfc5054_2048, verifier, new SHA256Digest(), random);
        String id = UUID.randomUUID().toString();
        BigInteger b = srp.generateServerCredentials();
        pairings.put(id, srp);
        return new JSONObject().put("id", id).put("salt", hex(salt)).put("b", b.toString(16));
    }

    JSONObject pairFinish(JSONObject request) throws Exception {
        SRP6Server srp = pairings.remove(request.getString("id"));
        // One attempt a code: whatever the outcome, the code is used up.
        if (srp == null || code == null) throw new Refused(403, "Code onbekend of opgebruikt");
        code = null;
        srp.calculateSecret(new BigInteger(request.getString("a"), 16));
        if (!srp.verifyClientEvidenceMessage(new BigInteger(request.getString("proof"), 16)))
            throw new Refused(403, "Code onjuist");
        byte[] secret = new byte[32]; random.nextBytes(secret);
        String token = certificate + hex(secret);
        tokens.add(token);
        return new JSONObject().put("proof", srp.calculateServerEvidenceMessage().toString(16)).put("token", token);
    }

    public synchronized JSONObject state() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        JSONArray list = banks.getJSONArray("banks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject bank = list.getJSONObject(i);
            JSONArray carts = new JSONArray();
            JSONArray source = bank.getJSONArray("carts");
            for (int c = 0; c < source.length(); c++) {
                JSONObject cart = source.getJSONObject(c);
                long duration = cart.optLong("durationMs");
                Long start = started.get(cart.getString("id"));
                boolean playing = start != null && now - start < duration;
                if (start != null && !playing) started.remove(cart.getString("id"));
                carts.put(new JSONObject().put("id", cart.getString("id")).put("name", cart.optString("name"))
                    .put("status", playing ? "PLAYING" : "READY").put("durationMs", duration)
                    .put("positionMs", playing ? now - start : 0));
            }
            out.put(new JSONObject().put("id", bank.getString("id")).put("name", bank.getString("name")).put("carts", carts));
        }
        return new JSONObject().put("protocol", 1).put("session", session).put("stamp", ++stamp)
            .put("name", banks.optString("name", "Windows")).put("busy", false).put("banks", out);
    }

    public synchronized JSONObject command(JSONObject request) throws Exception {
        if (!session.equals(request.optString("session"))) throw new Refused(409, "Sessie verlopen; ververs de status");
        String action = request.getString("action");
        if (action.equals("stopAll")) {
            started.clear();
            return new JSONObject().put("message", "Alle carts gestopt op Windows");
        }
        if (!action.equals("trigger")) throw new Refused(400, "Onbekende opdracht");
        String id = request.getString("cartId");
        JSONArray list = banks.getJSONArray("banks");
        for (int i = 0; i < list.length(); i++) {
            JSONArray carts = list.getJSONObject(i).getJSONArray("carts");
            for (int c = 0; c < carts.length(); c++) if (carts.getJSONObject(c).getString("id").equals(id)) {
                started.put(id, System.currentTimeMillis());
                return new JSONObject().put("message", "Gestart op Windows: " + carts.getJSONObject(c).optString("name"));
            }
        }
        throw new Refused(404, "Cart niet gevonden");
    }

    public static void main(String[] args) throws Exception {
        WindowsPlayer player = new WindowsPlayer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
            args.length > 1 ? args[1] : "stubs/banks.json");
        System.out.println("Windows player stand-in on https://127.0.0.1:" + player.port());
        System.out.println("Certificate SHA-256: " + player.certificate());
        System.out.println("Pairing code (2 minutes, once): " + player.code());
    }
}
