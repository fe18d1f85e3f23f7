package nl.mirenia.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** The player screen: it starts and binds PlaybackService and shows what the service holds. */
public final class MainActivity extends Activity {
    static final int BG = RemoteActivity.BG, MUTED = RemoteActivity.MUTED;

    PlaybackService service;
    LinearLayout root;
    TextView status;

    final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((PlaybackService.LocalBinder) binder).service();
            service.listener = MainActivity.this::render;
            render();
        }
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    static String format(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        status = new TextView(this); status.setTextColor(MUTED); status.setText(T.t("Bestanden laden…"));
        root.addView(status);
        setContentView(root); root.requestApplyInsets();
        Intent intent = new Intent(this, PlaybackService.class);
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    void render() {
        if (service == null) return;
        status.setText(service.message);
    }

    @Override public void onDestroy() {
        if (service != null) service.listener = null;
        unbindService(connection);
        super.onDestroy();
    }
}
