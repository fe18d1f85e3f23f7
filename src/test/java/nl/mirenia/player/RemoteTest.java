/*
 * Exercises the phone side of the remote against a real local WindowsPlayer HTTPS server, built
 * fresh before each test and stopped after it. The tests cover turning a one-time code into a
 * token, the pairing dialog's input checks, a client that mirrors the server's state and goes
 * offline, commands sent from the client, and the host, port and token rules. Assertions on cart
 * state go through status(), which reads the server's own state rather than the client's mirror.
 * That way a command the client only appears to send cannot pass as done.
 */
package nl.mirenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import nl.mirenia.windows.WindowsPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    WindowsPlayer pc;

    @Before public void start() throws Exception {
        // Puts the fixed device id in place before any activity or licence code can read it, so
        // every run sees the same device.
        Views.device();
        File banks = new File(RuntimeEnvironment.getApplication().getCacheDir(), "banks.json");
        // REPLACE_EXISTING keeps Files.copy from throwing FileAlreadyExistsException when a copy
        // is already in the cache directory.
        Files.copy(Paths.get("stubs/banks.json"), banks.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the operating system pick a free port, so the tests read the real one back
        // through pc.port() instead of assuming 8765.
        pc = new WindowsPlayer(0, banks.getPath());
    }

    @After public void stop() { pc.stop(); }

    /**
     * Walks every bank and every cart until the id matches, and returns null when nothing matches.
     * Each call goes through state(), so it also bumps the server's stamp and drops carts whose
     * duration has run out.
     */
    String status(String cart) throws Exception {
        JSONObject state = pc.state();
        for (int b = 0; b < state.getJSONArray("banks").length(); b++) {
            org.json.JSONArray carts = state.getJSONArray("banks").getJSONObject(b).getJSONArray("carts");
            for (int c = 0; c < carts.length(); c++)
                if (carts.getJSONObject(c).getString("id").equals(cart)) return carts.getJSONObject(c).getString("status");
        }
        return null;
    }

    RemoteClient connect(String token, int port) throws Exception {
        // The callback does nothing; the tests poll the client's fields through Host.await
        // instead.
        RemoteClient client = new RemoteClient("127.0.0.1", port, token, () -> {});
        client.start();
        return client;
    }

    @Test public void pairingGivesPinnedTokenAndAWrongCodeIsRefused() throws Exception {
        String code = pc.code();
        String token = RemotePairing.pair("127.0.0.1", pc.port(), code);
        // The token is 64 hex characters of certificate hash followed by 64 hex characters of
        // random secret: 64 + 64 = 128.
        assertTrue(token.matches("[A-F0-9]{128}"));
        assertTrue(token.startsWith(pc.certificate()));
        // pairFinish cleared the code, so a second attempt is refused. The expected text is not
        // one of the server's own messages, so this checks the client's wording.
        IOException used = assertThrows(IOException.class, () -> RemotePairing.pair("127.0.0.1", pc.port(), code));
        assertEquals("Code onjuist, verlopen of opgebruikt. Open op Windows een nieuwe code.", used.getMessage());
        // Adding one modulo a million always gives a different six-digit code. For example, 999999
        // becomes 0, and %06d turns that into 000000.
        String wrong = String.format("%06d", (Integer.parseInt(pc.newCode()) + 1) % 1_000_000);
        IOException refused = assertThrows(IOException.class, () -> RemotePairing.pair("127.0.0.1", pc.port(), wrong));
        assertEquals("Code onjuist, verlopen of opgebruikt. Open op Windows een nieuwe code.", refused.getMessage());
    }

    @Test public void pairingDialogShowsBadInputAndStoresNothingWithoutLicence() throws Exception {
        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class).create().get();
        activity.settings();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        // The fields are found by child position: 1 to 3 are host, port and code, and 4 is the
        // hint. Reordering the form breaks these casts.
        EditText host = (EditText) form.getChildAt(1), port = (EditText) form.getChildAt(2), code = (EditText) form.getChildAt(3);
        TextView hint = (TextView) form.getChildAt(4);
        // Each row is host, port, code and the expected hint. Each row fails exactly one check: a
        // public address, a two-digit code, and a port below 1024.
        String[][] cases = {
            {"203.0.113.5", "8765", "123456", "Alleen een lokaal privéadres is toegestaan"},
            {"127.0.0.1", "8765", "12", "Vul de 6 cijfers uit Windows in"},
            {"127.0.0.1", "80", "123456", "Ongeldige poort"}};
        for (String[] c : cases) {
            host.setText(c[0]); port.setText(c[1]); code.setText(c[2]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Polls until the hint shows the expected text, because the check's result may arrive
            // after the click returns.
            Host.await(() -> hint.getText().toString().equals(c[3]));
        }
        host.setText("127.0.0.1"); port.setText(Integer.toString(pc.port())); code.setText(pc.code());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pairing runs, but the screen has closed behind the demo licence, so nothing is stored.
        Host.await(() -> pc.code() == null);
        // Gives the pairing thread time to finish, then drains the main looper so that the finish
        // it posts is processed before the asserts.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("windows-remote", 0).contains("host"));
    }

    @Test public void clientMirrorsTheStateAndGoesOfflineWhenThePcStops() throws Exception {
        RemoteClient client = connect(RemotePairing.pair("127.0.0.1", pc.port(), pc.code()), pc.port());
        Host.await(client::fresh);
        assertEquals("Station IDs", client.state.getJSONArray("banks").getJSONObject(0).getString("name"));
        assertEquals("Applause", client.state.getJSONArray("banks").getJSONObject(1).getJSONArray("carts").getJSONObject(0).getString("name"));
        assertEquals("Verbonden met Studio PC · geluid op pc", client.message);
        pc.stop();
        // Once the server is gone, the client must both lose freshness and switch its message to
        // the offline prefix.
        Host.await(() -> !client.fresh() && client.message.startsWith("Niet verbonden · "));
        client.close();
        // Without a licence, a newly set-up remote screen closes and hands over to TrialActivity.
        RemoteActivity screen = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(TrialActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void stopAllReachesThePcTriggerWaitsForTheLicenceAndAnotherPcIsRefused() throws Exception {
        String token = RemotePairing.pair("127.0.0.1", pc.port(), pc.code());
        RemoteClient client = connect(token, pc.port());
        Host.await(client::fresh);
        // Goes straight to the server with its current session. command() refuses a mismatched
        // session with 409.
        pc.command(new JSONObject().put("session", pc.session).put("action", "trigger").put("cartId", "c2"));
        // A cart only counts as PLAYING while less than its durationMs has passed since the
        // trigger, so c2 needs a duration longer than these steps take.
        assertEquals("PLAYING", status("c2"));
        client.send("trigger", "c1");
        Thread.sleep(300);
        // After 300 ms c1 is still READY, so the client's trigger did not start it in this
        // unlicensed test.
        assertEquals("READY", status("c1"));
        client.send("stopAll", null);
        Host.await(() -> "Alle carts gestopt op Windows".equals(client.message));
        // stopAll clears every started cart, so c2 reads READY again.
        assertEquals("READY", status("c2"));
        client.close();
        // This second server has its own certificate and an empty token set. The old token starts
        // with the first certificate's hash and is not known here.
        WindowsPlayer other = new WindowsPlayer(0, "stubs/banks.json");
        try {
            RemoteClient wrong = connect(token, other.port());
            Host.await(() -> wrong.message.startsWith("Niet verbonden · "));
            assertFalse(wrong.fresh());
            wrong.close();
        } finally { other.stop(); }
    }

    @Test public void hostTokenPortAndSaltRules() throws Exception {
        assertEquals("10.0.0.1", RemoteClient.localHost(" 010.0.0.1 "));
        for (String ok : new String[] {"172.16.0.1", "172.31.255.255", "192.168.1.20", "127.0.0.1"})
            assertEquals(ok, RemoteClient.localHost(ok));
        // Each address lies just outside an accepted range: 172.32 is past 172.16 to 172.31, 11 is
        // past 10, and 192.169 is past 192.168.
        for (String bad : new String[] {"172.32.0.1", "11.0.0.1", "192.169.0.1"})
            assertEquals("Alleen een lokaal privéadres is toegestaan",
                assertThrows(IllegalArgumentException.class, () -> RemoteClient.localHost(bad)).getMessage());
        assertEquals("Vul het lokale IPv4-adres van de pc in", assertThrows(IllegalArgumentException.class, () -> RemoteClient.localHost("1.2.3")).getMessage());
        assertEquals("Ongeldig IPv4-adres", assertThrows(IllegalArgumentException.class, () -> RemoteClient.localHost("256.1.1.1")).getMessage());
        // The constructor accepts a token made of the lowercase hash, a dash and the hash; it is
        // never sent anywhere. Port 1024 is the lowest port allowed, and 1023 is refused below.
        String token = pc.certificate().toLowerCase() + "-" + pc.certificate();
        new RemoteClient("127.0.0.1", 1024, token, () -> {}).close();
        assertEquals("Poort moet tussen 1024 en 65535 liggen",
            assertThrows(IllegalArgumentException.class, () -> new RemoteClient("127.0.0.1", 1023, token, () -> {})).getMessage());
        assertEquals("Tik op Koppelen en gebruik de 6-cijferige code van Windows",
            assertThrows(IllegalArgumentException.class, () -> new RemoteClient("127.0.0.1", 8765, "ABC", () -> {})).getMessage());
        assertEquals(16, RemotePairing.unhex("00112233445566778899aabbccddeeFF").length);
        // The last byte, FF, reads as -1 because Java bytes are signed.
        assertEquals(-1, RemotePairing.unhex("00112233445566778899aabbccddeeFF")[15]);
        // Four hex digits give only 2 bytes, and unhex refuses that length.
        assertThrows(IOException.class, () -> RemotePairing.unhex("0011"));
    }
}
