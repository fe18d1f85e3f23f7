/*
 * device writes a fixed Android id into the host's secure settings. texts collects TextViews depth
 * first, and find returns the first one whose whole text matches.
 */
package nl.mirenia.player;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: the device id that the host gives, and the texts and views of a screen. */
final class Views {
    static final String ANDROID_ID = "0123456789abcdef";

    static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    static List<TextView> texts(View view) {
        List<TextView> out = new ArrayList<>();
        // Buttons are TextViews too, so find can return a view the tests then click.
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static TextView find(View root, String text) {
        for (TextView view : texts(root)) if (view.getText().toString().equals(text)) return view;
        // An AssertionError fails the test and names the missing text.
        throw new AssertionError("no view shows " + text);
    }
}
