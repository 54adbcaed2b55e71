/*
 * Builds a white, vertical screen in code, with no layout resource. It holds a bold title bar, a
 * fixed notice about ads and third-party data collection, and a line with the consent choice read
 * from HRiderSplash's shared preferences under "CONSENT_VALUE". The preferences are read once in
 * onCreate, so a choice stored later only shows when the activity is created again.
 */
package com.sellatec.wheels;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

// The screen HRiderSplash opens once the consent step is over (getLauncherActivity)
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Children are added to root in code order, so the title, notice and consent line stack
        // top to bottom, each centred horizontally.
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(Color.WHITE);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        // txt_title
        TextView txt_title = new TextView(this);
        txt_title.setBackgroundColor(0xff3f51b5);
        txt_title.setGravity(Gravity.CENTER);
        txt_title.setText("Privacy Policy");
        txt_title.setTextColor(Color.WHITE);
        txt_title.setTextSize(24);
        txt_title.setTypeface(null, Typeface.BOLD);
        root.addView(txt_title);

        // txt_policy
        TextView txt_policy = new TextView(this);
        txt_policy.setTextSize(14);
        txt_policy.setGravity(Gravity.CENTER);
        txt_policy.setTextColor(0xFF404040);
        txt_policy.setText("We keep this app free by using ads and third party services. These services"
                + " (including their partners) collect unique identifiers and other personal data."
                + " You can change your choice at every three launch of the app.");
        root.addView(txt_policy);

        // txt_consent: the choice stored by HRiderSplash under "CONSENT_VALUE"
        SharedPreferences prefs = HRiderSplash.getSharedPrefs();
        // HRiderSplash.getSharedPrefs() is null until a splash has been created in this process. A
        // null prefs object and a missing key both end in the "not asked" text.
        String consent_value = prefs == null ? null : prefs.getString("CONSENT_VALUE", null);
        TextView txt_consent = new TextView(this);
        txt_consent.setTextSize(14);
        txt_consent.setGravity(Gravity.CENTER);
        txt_consent.setTypeface(null, Typeface.BOLD);
        txt_consent.setTextColor(0xff333333);
        txt_consent.setText(consent_value == null ? "Your consent choice: not asked"
                : "Your consent choice: " + consent_value);
        root.addView(txt_consent);

        // The whole view tree is built before setContentView, so it replaces the window content in
        // one step.
        setContentView(root);
    }
}
