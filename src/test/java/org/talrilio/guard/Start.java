/*
 * Starts the app from its own launcher intent instead of a named activity class, so it follows
 * whatever the manifest declares. It then taps Scan and uses the Scan button's enabled state as
 * the signal that the scan has ended. Finally it walks the view tree and prints every non-empty
 * text.
 */
package org.talrilio.guard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -B -q test -Dtest=Start): opens the app from its launcher
 * intent under Robolectric, presses Scan, waits for the scan to end and prints the screen.
 * Surefire's default patterns do not pick this class up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // asSubclass throws ClassCastException when the launcher component is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById runs.
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        View scan = a.findViewById(R.id.scan);
        scan.performClick();
        // The loop runs while Scan is disabled, at most 600 times 50 ms; after that the screen is
        // printed whether or not the scan has finished.
        for (int i = 0; i < 600 && !scan.isEnabled(); i++) {
            Thread.sleep(50);
            // Work posted to the main looper, such as enabling the button again, only runs when
            // the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(a.getWindow().getDecorView());
    }

    /**
     * Depth first, parent before children, so texts come out in layout order; buttons are
     * TextViews too, so their labels print as well.
     */
    private static void print(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
