/*
 * main runs the nested Host test through JUnitCore, prints the trace of each failure to standard
 * error, and exits with 0 on success and 1 otherwise. Host runs under Robolectric with native
 * graphics, so drawing the decor view produces real pixels for the saved picture.
 */
package nl.mirenia.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, no test: Robolectric plays the Android host. It creates DemoApplication from the
 * manifest, starts the launcher activity, prints the texts on the screen and saves its picture
 * as target/screen.png.
 */
public final class Start {
    public static void main(String[] args) {
        // Running a test class from main lets Robolectric set up the Android host exactly as it
        // would under a test runner.
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Host {
        @org.junit.Test public void run() throws Exception {
            Views.device();
            // Takes the launch intent from the manifest. If no activity is marked as the launcher,
            // this is null and the next line throws.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            ComponentName component = launch.getComponent();
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            System.out.println("Launcher: " + component.getClassName());
            Activity activity = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Drains work posted to the main looper so that the screen's text is final before
            // printing.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            for (TextView view : Views.texts(root)) System.out.println("| " + view.getText());
            // The size comes from the laid-out decor view. If the width or height were 0,
            // createBitmap would throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist; otherwise FileOutputStream throws
            // FileNotFoundException.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved: target/screen.png");
        }
    }
}
