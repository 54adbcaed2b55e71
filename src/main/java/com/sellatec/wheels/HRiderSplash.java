/*
 * Runs at app start to decide whether to ask for data-protection consent, then always hands off to
 * the activity from getLauncherActivity once a choice exists. onCreate reads a launch counter from
 * the static prefs and clears the stored consent on every third launch. showConsentDialog then
 * checks the network country code against countries_code: a known, unlisted country goes straight
 * on. Otherwise a missing consent key shows adMobDialogSelect, and an existing one is copied into
 * CONSENT_VALUE before moving on. The dialog's buttons write both keys and dismiss, and the
 * dismiss listener set here performs the hand-off.
 */
package com.sellatec.wheels;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HRiderSplash extends Activity {

    private static final String TAG = HRiderSplash.class.getSimpleName();
    /**
     * Static, so it is shared across instances and read by the dialog's button handlers and
     * getSharedPrefs. It stays null until the first onCreate in the process assigns it.
     */
    private static SharedPreferences prefs = null;
    /**
     * Entries are lowercase because ifCountryExists compares them exactly against the lowercased
     * network country code.
     */
    String[] countries_code = new String[]{
            "cx", "fi", "at", "pt", "be", "bg", "es", "hr", "cy", "cz", "dk", "ee",
            "fi", "fr", "gf", "de", "gi", "gr", "gp", "gg", "hu", "is", "ie", "im",
            "it", "je", "lv", "li", "lt", "lu", "pt", "mt", "mq", "yt", "nl", "no",
            "pl", "re", "ro", "bl", "mf", "pm", "sk", "si", "es", "se", "gb"
    };

    /**
     * Returns null if no HRiderSplash has reached onCreate in this process yet.
     */
    public static SharedPreferences getSharedPrefs() {
        return prefs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (prefs == null) {
            prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
        }
        // The stored count forces the dialog when it is a multiple of 3. For example, 0 shows it
        // and saves 1, 1 and 2 do not, and 3 shows it again, so the first launch and every third
        // launch after it are forced.
        int nbStart = prefs.getInt("nbStart", 0);
        if ((nbStart % 3) == 0) {
            showConsentDialog(true);
        } else {
            showConsentDialog(false);
        }
        nbStart++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nbStart", nbStart);
        // The count is saved after showConsentDialog has run, so the decision above uses the value
        // from before this launch.
        editor.commit();
    }


    private void showConsentDialog(boolean mustShowConsentDialog) {

        // Remove consent key if must see dialog
        if (mustShowConsentDialog) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("admob_consent");
            editor.apply();
        }

        // Check if user's country code exists in our list of countries
        String userCountry = getCountryCode();

        // A null or empty country code (no network ISO available) falls through to the dialog
        // branch, as does a listed country. Only a known, unlisted country skips consent.
        if (userCountry != null && !userCountry.isEmpty() && !ifCountryExists(userCountry.toLowerCase())) {

            // if we don't have found the user's country we do not show the consent dialog

            finish();
            // finish() only marks this activity to close, so it can still start the next one. The
            // splash also drops out of the back stack, so Back does not return to it.
            startActivity(new Intent(this, getLauncherActivity()));

        } else {

            if (!prefs.contains("admob_consent")) {  // no consent choice stored yet

                adMobDialogSelect dialog = new adMobDialogSelect(this);
                // With cancelling disabled, Back and outside taps cannot close the dialog. Only
                // the two buttons dismiss it, and each stores a choice first, so the listener
                // below always runs after a value is saved.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();

                // The listener is attached after show(), but dismissal only comes later from a
                // button click, so it is already in place.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        finish();
                        startActivity(new Intent(HRiderSplash.this, getLauncherActivity()));

                    }
                });

            } else {
                // contains() returned true, so a value exists. The two strings checked are the
                // only ones the dialog buttons write.
                String consent_value = prefs.getString("admob_consent", null);

                SharedPreferences.Editor editor = prefs.edit();
                if (consent_value.equals("PERSONALIZED")) {
                    editor.putString("CONSENT_VALUE", "PERSONALIZED");
                    editor.commit();

                    finish();
                    startActivity(new Intent(this, getLauncherActivity()));

                } else if (consent_value.equals("NON_PERSONALIZED")) {
                    editor.putString("CONSENT_VALUE", "NON_PERSONALIZED");
                    editor.commit();

                    finish();
                    startActivity(new Intent(this, getLauncherActivity()));
                }
            }
        }

    }


    // This Method returns the activity after the consent dialog is closed (adMobDialogSelect)
    private Class getLauncherActivity() {
        // Every path forward from the splash, whether direct or through the dialog, starts this
        // class.
        return PrivacyPolicyActivity.class;
    }


    // This Method get the country code of the user
    private String getCountryCode() {

        // Reads the country of the currently registered mobile network, which can differ from the
        // SIM's or the device locale's country.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }


    // Checks whether a country code is in countries_code
    private boolean ifCountryExists(String country_code) {

        // Linear scan with exact, case-sensitive matching, so callers must lowercase first. For
        // example, "FR" would not match "fr".
        boolean find = false;
        for (int i = 0; i < countries_code.length; i++) {
            if (countries_code[i].equals(country_code)) {
                find = true;
                break;
            }
        }

        return find;
    }


    /**
     * Consent dialog built entirely in code. It records the choice and dismisses itself, leaving
     * navigation to the dismiss listener that HRiderSplash attaches.
     */
    public class adMobDialogSelect extends Dialog {

        /**
         * Used as the context for every view and as the source of screen density in dpToPx.
         */
        public Activity activity;

        public LinearLayout root;
        public Button btn_yes, btn_no;

        public adMobDialogSelect(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because Android rejects window features requested
            // after content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_layout();
            setContentView(root);
        }

        private void dialog_layout() {

            // root layout
            root = new LinearLayout(activity);
            // Root and inner layout are both 350dp wide while texts and buttons are 290dp. Centred
            // horizontally, this leaves about 30dp on each side.
            LinearLayout.LayoutParams params_root = new LinearLayout.LayoutParams(dpToPx(350), ViewGroup.LayoutParams.WRAP_CONTENT);
            root.setBackgroundColor(Color.WHITE);
            root.setLayoutParams(params_root);
            root.setOrientation(LinearLayout.VERTICAL);

            // linearLayout
            LinearLayout layout = new LinearLayout(activity);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(350), ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setOrientation(LinearLayout.VERTICAL);

            // txt_title
            TextView txt_title = new TextView(activity);
            txt_title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60)));
            txt_title.setBackgroundColor(0xff3f51b5);
            txt_title.setGravity(Gravity.CENTER);
            txt_title.setText("Data Protection Consent");
            txt_title.setTextColor(Color.WHITE);
            txt_title.setTextSize(24);
            txt_title.setTypeface(null, Typeface.BOLD);
            layout.addView(txt_title);

            TextView txt_1 = new TextView(activity);
            LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams(dpToPx(290), ViewGroup.LayoutParams.WRAP_CONTENT);
            params_1.setMargins(0, dpToPx(20), 0, 0);
            txt_1.setLayoutParams(params_1);
            txt_1.setTextSize(13);
            txt_1.setGravity(Gravity.CENTER);
            txt_1.setTypeface(null, Typeface.BOLD);
            txt_1.setTextColor(0xff333333);
            txt_1.setText("We care about your privacy and data security. We keep this app free by using third party services.");
            layout.addView(txt_1);

            //text_2
            TextView txt_2 = new TextView(activity);
            LinearLayout.LayoutParams params_2 = new LinearLayout.LayoutParams(dpToPx(290), ViewGroup.LayoutParams.WRAP_CONTENT);
            params_2.setMargins(0, dpToPx(30), 0, 0);
            txt_2.setLayoutParams(params_2);
            txt_2.setTextSize(14);
            txt_2.setGravity(Gravity.CENTER);
            txt_2.setTextColor(0xFF404040);
            txt_2.setText("We use ads in this app. This service (including it's partners) collects unique identifiers and other personal data.");
            layout.addView(txt_2);

            //text_3
            TextView txt_3 = new TextView(activity);
            LinearLayout.LayoutParams params_3 = new LinearLayout.LayoutParams(dpToPx(290), ViewGroup.LayoutParams.WRAP_CONTENT);
            params_3.setMargins(0, dpToPx(20), 0, 0);
            txt_3.setLayoutParams(params_3);
            txt_3.setTextSize(14);
            txt_3.setGravity(Gravity.CENTER);
            txt_3.setTextColor(0xFF404040);
            txt_3.setText("You can change your choice at every three launch of the app");
            layout.addView(txt_3);

            //text_4
            TextView txt_4 = new TextView(activity);
            LinearLayout.LayoutParams params_4 = new LinearLayout.LayoutParams(dpToPx(290), ViewGroup.LayoutParams.WRAP_CONTENT);
            params_4.setMargins(0, dpToPx(20), 0, 0);
            txt_4.setLayoutParams(params_4);
            txt_4.setTextSize(14);
            txt_4.setGravity(Gravity.CENTER);
            txt_4.setTypeface(null, Typeface.BOLD);
            txt_4.setTextColor(0xFF404040);
            txt_4.setText("Can we continue to use your data for these purposes?");
            layout.addView(txt_4);


            // button button_yes
            btn_yes = new Button(activity);
            LinearLayout.LayoutParams params_yes = new LinearLayout.LayoutParams(dpToPx(290), dpToPx(50));
            params_yes.setMargins(0, dpToPx(30), 0, dpToPx(15));
            btn_yes.setLayoutParams(params_yes);
            btn_yes.setTextSize(18);
            btn_yes.setGravity(Gravity.CENTER);
            txt_1.setTypeface(null, Typeface.BOLD);
            btn_yes.setTextColor(0xFF333333);
            btn_yes.setText("YES, I AGREE");
            btn_yes.setTypeface(null, Typeface.BOLD);

            GradientDrawable shape_yes = new GradientDrawable();
            shape_yes.setCornerRadius(dpToPx(5));
            shape_yes.setColor(Color.WHITE);
            // The stroke width of 2 is in raw pixels and is not passed through dpToPx, unlike the
            // corner radius, so the border gets thinner relative to the layout on denser screens.
            shape_yes.setStroke(2, 0xff333333);
            btn_yes.setBackground(shape_yes);
            btn_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes both keys. admob_consent gates whether the dialog appears, and
                    // CONSENT_VALUE holds the choice. commit() finishes writing before dismiss()
                    // triggers the hand-off.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("CONSENT_VALUE", "PERSONALIZED");
                    editor.putString("admob_consent", "PERSONALIZED");
                    editor.commit();


                    dismiss();

                }
            });
            layout.addView(btn_yes);


            // button btn_no
            btn_no = new Button(activity);
            LinearLayout.LayoutParams params_no = new LinearLayout.LayoutParams(dpToPx(290), dpToPx(50));
            params_no.setMargins(0, 0, 0, dpToPx(20));
            btn_no.setLayoutParams(params_no);
            btn_no.setTextSize(18);
            btn_no.setGravity(Gravity.CENTER);
            txt_1.setTypeface(null, Typeface.BOLD);
            btn_no.setTextColor(0xFF333333);
            btn_no.setText("NO, THANK YOU");
            btn_no.setTypeface(null, Typeface.BOLD);

            GradientDrawable shape_no = new GradientDrawable();
            shape_no.setCornerRadius(dpToPx(5));
            shape_no.setColor(Color.WHITE);
            shape_no.setStroke(2, 0xff333333);
            btn_no.setBackground(shape_no);
            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the yes handler with NON_PERSONALIZED, keeping the same
                    // write-then-dismiss order.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("CONSENT_VALUE", "NON_PERSONALIZED");
                    editor.putString("admob_consent", "NON_PERSONALIZED");
                    editor.commit();


                    dismiss();

                }
            });
            layout.addView(btn_no);


            // The filled inner layout goes into root, which onCreate passes to setContentView.
            root.addView(layout);
        }


        // Scales a density-independent size by the screen density into pixels
        public int dpToPx(int dp) {
            float density = activity.getResources().getDisplayMetrics().density;
            // px = round(dp * density), e.g. 5 at density 1.5 gives round(7.5) = 8.
            return Math.round(dp * density);
        }


    }
}
