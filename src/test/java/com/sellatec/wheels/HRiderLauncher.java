/*
 * Drives the app in Robolectric the way a home screen would: it resolves the package's launch
 * intent, builds that activity and prints the non-empty texts of the screen. If the latest dialog
 * is showing, it prints the dialog's texts and clicks the Button whose text starts with the tap
 * property. It then runs the main looper, so an activity started from the click or the splash is
 * built and printed too. The loop repeats for the launches count against one application, so
 * SharedPreferences written in one launch are seen by the next. HRiderSplashTest reuses textViews
 * and texts to read screens.
 */
package com.sellatec.wheels;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts HRider as a phone's launcher does, with Robolectric as the phone, and prints its screens.
 * Not a test: the README's start command runs it. System properties: country (the network country),
 * tap (start of the dialog button's text to click), launches (how many starts, default 1).
 */
@RunWith(RobolectricTestRunner.class)
public class HRiderLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String country = System.getProperty("country");
        if (country != null) {
            // The network country is set before any activity is built, so the first launch already
            // sees it; without the property Robolectric's default is left in place.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
        }
        String tap = System.getProperty("tap");
        // Integer.getInteger gives 1 when the property is unset or not a number; -Dlaunches=3
        // gives three rounds.
        int launches = Integer.getInteger("launches", 1);
        System.out.println("package " + app.getPackageName());
        for (int launch = 1; launch <= launches; launch++) {
            System.out.println("== launch " + launch);
            Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // This is the most recent dialog of the run, which can belong to an earlier launch;
            // the isShowing check skips it if it is no longer shown.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                List<TextView> views = textViews(dialog.getWindow().getDecorView(), new ArrayList<>());
                System.out.println("dialog: " + texts(views));
                Button button = null;
                // Matching is by prefix, so tap=YES picks "YES, I AGREE"; if several buttons
                // match, the last one in tree order wins.
                for (TextView view : views) {
                    if (tap != null && view instanceof Button && view.getText().toString().startsWith(tap)) {
                        button = (Button) view;
                    }
                }
                if (button == null) {
                    System.out.println("the dialog stays open: no button starts with tap=" + tap);
                    // Returning ends the whole run, including any launches still left.
                    return;
                }
                System.out.println("tap: " + button.getText());
                button.performClick();
            }
            // Idling runs work posted to the main looper, so a start done after the click shows up
            // in getNextStartedActivity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // At most one follow-up activity is opened per launch; with none, the round ends on
            // the first screen.
            if (next != null) {
                open(next);
            }
        }
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the intent must be explicit; asSubclass
        // throws ClassCastException if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // decor view holds the content to read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println(type.getSimpleName() + ": "
                + texts(textViews(activity.getWindow().getDecorView(), new ArrayList<>())));
        return activity;
    }

    /**
     * Depth-first walk in child order. TextView subclasses such as Button are collected and not
     * descended into. The found list is filled in place and returned.
     */
    static List<TextView> textViews(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static List<String> texts(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            // Empty texts are dropped, so the printed lists hold only strings that have
            // characters.
            if (view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }
}
