/*
 * Builds a code-only, scrollable trial screen whose texts follow the DemoLicense state: allowed
 * with days left, expired, or not yet activated. When the demo is allowed, onResume forwards to
 * MainActivity and closes this screen unless the starting intent has the "info" extra set. The
 * activation button calls DemoLicense.activate on a worker thread, then back on the UI thread
 * opens the player, rebuilds the page with show, or reports the failure.
 */
package nl.mirenia.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class TrialActivity extends Activity {
    /**
     * Kept as fields so the activation callback can change the status text and re-enable the
     * button; every call to show replaces both with new views.
     */
    TextView message;
    Button activate;

    @Override public void onCreate(Bundle saved) { super.onCreate(saved); show(); }
    @Override public void onResume() {
        super.onResume();
        // Once the demo is active, this screen enters the player directly,
        // unless it was opened explicitly for information.
        if (DemoLicense.allowed()
                && !getIntent().getBooleanExtra("info", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    void show() {
        ScrollView root = new ScrollView(this);
        root.setFillViewport(true);
        root.setBackgroundColor(0xFF101319);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        // 24 dp in pixels; at density 2.0 this gives 48 px of padding and a 144 px tall logo
        // below.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        root.addView(page);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("audio-vendor.example");
        page.addView(logo, new LinearLayout.LayoutParams(-1, pad * 3));
        add(page, T.t("Jingle Player DEMO"), 26);
        add(page, T.t(T.t(DemoLicense.expired()
                ? "Bedankt voor het testen!"
                : "Welkom bij Jingle Player")), 22);
        // The status line shows the remaining days only while the demo is allowed, otherwise it
        // explains an expired or not yet activated trial.
        message = add(page, DemoLicense.allowed()
                ? DemoLicense.days() + " " + T.t("dagen resterend")
                : T.t(DemoLicense.expired()
                ? "Je testperiode is afgelopen. Koop de volledige versie om verder te spelen."
                : "Verbind met internet om je testperiode te activeren. De toegekende testdagen verschijnen na activatie. Daarna kun je offline spelen."), 17);
        // Any exception here, such as substring failing on a code shorter than 12 characters, just
        // leaves the reference line out.
        try {
            TextView ref = add(page, T.t("Tabletreferentie: ")
                + DemoLicense.device().substring(0, 12).toUpperCase(Locale.ROOT), 16);
            ref.setTextIsSelectable(true);
        } catch (Exception ignored) {}
        add(page,
            T.t("Voor activatie verzenden we een afgeleide apparaatcode. We bewaren de eerste activatiedatum om opnieuw starten van de proefperiode te voorkomen. Geen account en geen audiobestanden worden verstuurd."), 13);
        activate = button(page, T.t("Demo activeren / controleren"), () -> {
            // Disabling first keeps further taps from starting another activation thread while one
            // is running.
            activate.setEnabled(false); message.setText(T.t("Activatie controleren…"));
            new Thread(() -> {
                boolean reached = false;
                // reached only means activate returned without throwing; whether play is allowed
                // is checked afterwards.
                try { DemoLicense.activate(); reached = true; }
                catch (Exception ignored) {}
                final boolean ok = reached;
                runOnUiThread(() -> {
                    // UI updates are skipped when the activity is already finishing or destroyed
                    // by the time the thread ends.
                    if (!isFinishing() && !isDestroyed()) { if (ok) {
                    if (DemoLicense.allowed()) {
                        startActivity(new Intent(this, MainActivity.class)); finish();
                    } else {
                        // Activation succeeded but play is not allowed, so the page is rebuilt to
                        // show the current state, such as the expired text, with a new enabled
                        // button.
                        show();
                    }
                } else {
                    message.setText(T.t("Activatie niet bereikbaar. Controleer je internetverbinding en probeer opnieuw. Je bestaande testperiode wordt niet opnieuw gestart."));
                    activate.setEnabled(true);
                }}
                });
            }, "demo-activation").start();
        });
        if (DemoLicense.allowed()) button(page, T.t("Terug naar speler"), this::finish);
        button(page, T.t("Volledige versie in Google Play"),
            () -> open("https://play.google.com/store/apps/details?id=nl.mirenia.player"));
        button(page, "audio-vendor.example · " + T.t("Contact"), () -> open("https://audio-vendor.example"));
        button(page, T.t("Privacybeleid"), () -> open("https://audio-vendor.example/privacy-jingle-player/"));
        setContentView(root);
        // System bar insets become padding on the scroll view, and requestApplyInsets asks for
        // them to be delivered.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(), in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
            return in;
        });
        root.requestApplyInsets();
    }
    TextView add(LinearLayout p, String text, int sp) {
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(sp);
        tv.setGravity(Gravity.CENTER); tv.setPadding(0, 14, 0, 14);
        p.addView(tv, new LinearLayout.LayoutParams(-1, -2)); return tv;
    }
    Button button(LinearLayout p, String text, Runnable r) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackgroundTintList(ColorStateList.valueOf(0xFFB21F57)); b.setOnClickListener(v -> r.run());
        p.addView(b, new LinearLayout.LayoutParams(-1, -2)); return b;
    }
    /**
     * Without an app to open the link, the URL is shown in a toast instead.
     */
    void open(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) { Toast.makeText(this, url, Toast.LENGTH_LONG).show(); } }
}
