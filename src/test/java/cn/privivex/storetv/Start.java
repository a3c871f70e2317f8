/*
 * The app's start on this machine, where Robolectric is the Android host: builds Main from the
 * launcher intent, types the address given as -Daddress into the form and presses 连接门店, then
 * prints what the screen shows. Not a test; the test run leaves it out.
 */
package cn.privivex.storetv;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.privivex.storetv");
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        String address = System.getProperty("address", "");
        if (!address.isEmpty()) {
            ViewGroup form = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) form.getChildAt(2)).setText(address);
            form.getChildAt(3).performClick();
        }
        print(main.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) System.out.println("[WebView] " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof EditText) System.out.println("[" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        else if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
