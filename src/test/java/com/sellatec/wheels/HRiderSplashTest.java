/*
 * Checks the consent flow of HRiderSplash under Robolectric: which network countries get the
 * consent dialog, what each button stores, how the launch counter "nbStart" decides whether a
 * stored choice is reused or asked again, and what PrivacyPolicyActivity then shows. Each test
 * starts with the static prefs field reset and "myPreferences" cleared, so no state leaks between
 * tests. launch sets the country and builds a fully set-up splash. assertOpensPrivacyPolicy then
 * runs the main looper and checks that the splash finished and started the policy screen.
 */
package com.sellatec.wheels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HRiderSplashTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // Robolectric keeps static fields from test to test; a new process starts without prefs
        Field prefs = HRiderSplash.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // commit writes at once, unlike apply, so the clear is done before the test body reads
        // prefs.
        prefs().edit().clear().commit();
    }

    private SharedPreferences prefs() {
        // This is the same file the splash uses, as the assertSame in
        // sharedPrefsAreNullUntilSplashIsCreated confirms.
        return app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    private HRiderSplash launch(String country) {
        // The country must be set before buildActivity, because the dialog tests show the decision
        // is already made when setup returns.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
        return Robolectric.buildActivity(HRiderSplash.class).setup().get();
    }

    private HRiderSplash.adMobDialogSelect dialog() {
        // getLatestDialog gives null when no dialog was made, which several tests use to show
        // nothing was asked; the cast fails if the latest dialog is another type.
        return (HRiderSplash.adMobDialogSelect) ShadowDialog.getLatestDialog();
    }

    private Intent assertOpensPrivacyPolicy(HRiderSplash splash) {
        // Work posted to the main looper runs here, so isFinishing and the started intent are
        // checked after it has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private List<String> policyTexts(Intent intent) {
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        return HRiderLauncher.texts(HRiderLauncher.textViews(policy.getWindow().getDecorView(), new ArrayList<>()));
    }

    @Test
    public void launcherIntentStartsSplash() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.sellatec.wheels");
        assertEquals(HRiderSplash.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void dialogAsksInListedOrUnknownCountryAndOnlyButtonsCloseIt() {
        // null and "" stand for an unknown network country. "FR" here and "fr" elsewhere both get
        // the dialog, so the country check does not depend on case.
        for (String country : new String[]{"FR", null, ""}) {
            // Clearing in each round keeps one country's launch from seeing the counter and choice
            // left by the round before.
            prefs().edit().clear().commit();
            assertFalse(launch(country).isFinishing());
            HRiderSplash.adMobDialogSelect dialog = dialog();
            assertEquals(Arrays.asList("Data Protection Consent",
                    "We care about your privacy and data security. We keep this app free by using third party services.",
                    "We use ads in this app. This service (including it's partners) collects unique identifiers and other personal data.",
                    "You can change your choice at every three launch of the app",
                    "Can we continue to use your data for these purposes?",
                    "YES, I AGREE", "NO, THANK YOU"),
                    HRiderLauncher.texts(HRiderLauncher.textViews(dialog.root, new ArrayList<>())));
            // The back press and the outside touch go straight to the dialog. It must still be
            // showing afterwards, leaving btn_yes and btn_no as the only ways to close it.
            dialog.onBackPressed();
            dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            assertTrue(dialog.isShowing());
        }
    }

    private void choose(boolean yes, String value) {
        HRiderSplash splash = launch("fr");
        (yes ? dialog().btn_yes : dialog().btn_no).performClick();
        assertOpensPrivacyPolicy(splash);
        // The button's value is expected under two keys: admob_consent for later launches and
        // CONSENT_VALUE for the policy screen.
        assertEquals(value, prefs().getString("admob_consent", null));
        assertEquals(value, prefs().getString("CONSENT_VALUE", null));
    }

    @Test
    public void yesStoresPersonalizedAndOpensPrivacyPolicy() {
        choose(true, "PERSONALIZED");
    }

    @Test
    public void noStoresNonPersonalizedAndOpensPrivacyPolicy() {
        choose(false, "NON_PERSONALIZED");
    }

    @Test
    public void secondAndThirdLaunchReuseStoredChoice() {
        String[] choices = {"PERSONALIZED", "NON_PERSONALIZED"};
        for (int nbStart = 1; nbStart <= 2; nbStart++) {
            String choice = choices[nbStart - 1];
            // nbStart 1 and 2 set up the second and third launch. CONSENT_VALUE is removed, so the
            // assert below proves the splash copies the stored admob_consent into it without
            // asking.
            prefs().edit().putInt("nbStart", nbStart).putString("admob_consent", choice).remove("CONSENT_VALUE").commit();
            HRiderSplash splash = launch("fr");
            assertNull(ShadowDialog.getLatestDialog());
            assertOpensPrivacyPolicy(splash);
            assertEquals(choice, prefs().getString("CONSENT_VALUE", null));
        }
    }

    @Test
    public void everyThirdLaunchAsksAgain() {
        // With nbStart 3, the splash drops admob_consent, shows the dialog again and writes 4. A
        // stored choice is therefore used on launches two and three, and asked again on the
        // fourth.
        prefs().edit().putInt("nbStart", 3).putString("admob_consent", "PERSONALIZED").commit();
        launch("fr");
        assertTrue(dialog().isShowing());
        assertFalse(prefs().contains("admob_consent"));
        assertEquals(4, prefs().getInt("nbStart", 0));
    }

    @Test
    public void unlistedCountryIsNotAsked() {
        // "us" is not a listed country, so no dialog is made and the policy screen opens straight
        // away.
        HRiderSplash splash = launch("us");
        assertNull(ShadowDialog.getLatestDialog());
        assertOpensPrivacyPolicy(splash);
    }

    @Test
    public void privacyPolicyShowsStoredChoiceOrThatNoneWasAsked() {
        Intent intent = assertOpensPrivacyPolicy(launch("us"));
        List<String> texts = policyTexts(intent);
        assertEquals("Privacy Policy", texts.get(0));
        assertTrue(texts.contains("Your consent choice: not asked"));
        // policyTexts builds a new activity from the same intent. It reads prefs in onCreate, so
        // the value written here shows without launching the splash again.
        prefs().edit().putString("CONSENT_VALUE", "NON_PERSONALIZED").commit();
        assertTrue(policyTexts(intent).contains("Your consent choice: NON_PERSONALIZED"));
    }

    @Test
    public void sharedPrefsAreNullUntilSplashIsCreated() {
        // This runs right after newProcess reset the static field, before any splash exists in the
        // test.
        assertNull(HRiderSplash.getSharedPrefs());
        launch("us");
        // assertSame shows the splash keeps the very SharedPreferences instance of
        // "myPreferences", not one for another file.
        assertSame(prefs(), HRiderSplash.getSharedPrefs());
    }
}
