/*
 * Shows one alert dialog from onCreate and sets no layout of its own.
 */
package nl.mirenia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/** Shows a notice about demo updates and closes when dismissed. */
public final class UpdateActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The close button and cancelling, such as with the back key, both call finish.
        new AlertDialog.Builder(this)
            .setTitle("Jingle Player DEMO")
            .setMessage(T.t("Nieuwe demoversies ontvang je rechtstreeks van Mirenia.nl. Een update verlengt de testperiode niet."))
            .setPositiveButton(T.t("Sluiten"), (d, w) -> finish())
            .setOnCancelListener(d -> finish())
            .show();
    }
}
