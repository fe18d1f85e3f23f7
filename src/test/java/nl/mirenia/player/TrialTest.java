/*
 * Checks the trial and update screens and the clock and licence rules behind them, all under the
 * fixed device id from Views.device. The screen tests find views by their exact text and click
 * them. The clock tests pin TrialClock's arithmetic with small worked numbers, and the licence
 * test shows that without a lease nothing is allowed.
 */
package nl.mirenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    @Before public void device() { Views.device(); }

    /**
     * Builds and sets up TrialActivity and returns its decor view. A one-slot array passed as out
     * also hands back the activity; null skips that.
     */
    View trialScreen(TrialActivity[] out) {
        TrialActivity activity = Robolectric.buildActivity(TrialActivity.class).setup().get();
        if (out != null) out[0] = activity;
        return activity.getWindow().getDecorView();
    }

    @Test public void trialScreenWithoutLeaseShowsActivationAndDeviceReference() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DemoApplication);
        View root = trialScreen(null);
        Views.find(root, "Jingle Player DEMO");
        Views.find(root, "Welkom bij Jingle Player");
        Views.find(root, "Verbind met internet om je testperiode te activeren. De toegekende testdagen verschijnen na activatie. Daarna kun je offline spelen.");
        // The reference shown is the first 12 of the 64 characters of the device string,
        // uppercased with Locale.ROOT so that the result does not depend on the default locale.
        String reference = DemoLicense.device().substring(0, 12).toUpperCase(Locale.ROOT);
        assertEquals(64, DemoLicense.device().length());
        Views.find(root, "Tabletreferentie: " + reference);
        Views.find(root, "Demo activeren / controleren");
        Views.find(root, "Privacybeleid");
        // Without a lease there is no way back to the player.
        for (TextView view : Views.texts(root)) assertFalse(view.getText().toString().equals("Terug naar speler"));
    }

    @Test public void refusedActivationSaysUnreachableAndEnablesTheButtonAgain() throws Exception {
        TrialActivity[] activity = new TrialActivity[1];
        View root = trialScreen(activity);
        Views.find(root, "Demo activeren / controleren").performClick();
        // The button is disabled right after the click and stays so until the check ends.
        assertFalse(activity[0].activate.isEnabled());
        assertEquals("Activatie controleren…", activity[0].message.getText().toString());
        // Idles the main looper every 50 ms for up to 20 s, until the result re-enables the
        // button. The test expects activation to be out of reach here.
        for (long end = System.currentTimeMillis() + 20_000; !activity[0].activate.isEnabled()
                && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity[0].activate.isEnabled());
        assertTrue(activity[0].message.getText().toString().startsWith("Activatie niet bereikbaar."));
        assertFalse(DemoLicense.allowed());
    }

    @Test public void linksOpenViewIntentOrToastTheUrl() {
        View root = trialScreen(null);
        Views.find(root, "Volledige versie in Google Play").performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(DemoLicense.PLAY, intent.getDataString());
        // From now on, Robolectric throws ActivityNotFoundException for intents that no activity
        // handles. The privacy link's click then falls back to a toast that shows its address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Views.find(root, "Privacybeleid").performClick();
        assertEquals("https://audio-vendor.example/privacy-jingle-player/", ShadowToast.getTextOfLatestToast());
    }

    @Test public void trialClockRules() {
        long week = TrialClock.WEEK;
        assertEquals(-1, TrialClock.estimate(0, 1000, 0, 1, 2000, 10, 1));
        // Same boot: elapsed time counts, a wall clock jump does not.
        assertEquals(1500, TrialClock.estimate(1000, 5000, 100, 1, 999_999, 600, 1));
        // Other boot: wall time counts; set back past the tolerance it is refused.
        assertEquals(3000, TrialClock.estimate(1000, 5000, 100, 1, 7000, 50, 2));
        // A wall clock set back 60 s, still within the tolerance, counts as no gain, so the result
        // stays 1000.
        assertEquals(1000, TrialClock.estimate(1000, 5000, 100, 1, 5000 - 60_000, 50, 2));
        assertEquals(-1, TrialClock.estimate(1000, 5000, 100, 1, 5000 - TrialClock.TOLERANCE - 1, 50, 2));
        // The days left round up. After 1 ms, week − 1 ms remain, which gives 7. After week − 1, 1
        // ms remains, which gives 1. Once a full week has passed, or for a negative value, the
        // result is 0.
        assertEquals(7, TrialClock.days(1, week));
        assertEquals(1, TrialClock.days(week - 1, week));
        assertEquals(0, TrialClock.days(week, week));
        assertEquals(0, TrialClock.days(-1, week));
    }

    @Test public void licenceWithoutValidLeaseAllowsNothing() {
        DemoLicense.init(RuntimeEnvironment.getApplication());
        assertFalse(DemoLicense.allowed());
        assertFalse(DemoLicense.expired());
        // Without a lease, days is 0 and now is -1, the same -1 that estimate gives for refusal.
        assertEquals(0, DemoLicense.days());
        assertEquals(-1, DemoLicense.now());
    }

    @Test public void updateNoticeClosesOnSluitenAndOnBack() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nieuwe demoversies ontvang je rechtstreeks van Mirenia.nl. Een update verlengt de testperiode niet.",
            shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        UpdateActivity back = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // cancel stands in for the back key; the notice must close the activity that way too.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(back.isFinishing());
    }
}
