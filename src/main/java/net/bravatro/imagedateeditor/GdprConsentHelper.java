/*
 * Loads a banner ad only after a yes/no choice about personalisation has been made and saved.
 * initConsent loads at once with the saved answer when there is one, and otherwise opens the
 * dialog. Each dialog button saves the answer first and then starts the load. showConsentForm is
 * public, so the same dialog can be opened again later, and a new answer overwrites the old one.
 */
package net.bravatro.imagedateeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Asks once whether ads may be personalised, keeps the answer in the default preferences and
 * loads each ad with it.
 */
public class GdprConsentHelper {
    /**
     * Preference key. Whether it is present, not its value, tells whether a choice was ever made.
     */
    private static final String PREF_PERSONALIZED = "personalized_ads";

    private final Activity activity;

    public GdprConsentHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the view that lets a person change the choice, then asks for a choice when none is
     * stored yet, or else loads the ad with the stored one.
     */
    public void initConsent(View changeView, AdView adView) {
        changeView.setVisibility(View.VISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default of false is never returned here, because the key is known to exist.
        if (prefs.contains(PREF_PERSONALIZED))
            loadAd(adView, prefs.getBoolean(PREF_PERSONALIZED, false));
        else
            showConsentForm(adView);
    }

    public void showConsentForm(final AdView adView) {
        // The dialog cannot be cancelled, so it closes only through a button, and closing it
        // always stores a choice and loads the ad.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_personalized, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        storeChoice(adView, true);
                    }
                })
                .setNegativeButton(R.string.consent_non_personalized, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        storeChoice(adView, false);
                    }
                })
                .show();
    }

    private void storeChoice(AdView adView, boolean personalized) {
        // commit() writes synchronously, so the answer is saved before the ad request starts and
        // the next initConsent finds it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(PREF_PERSONALIZED, personalized)
                .commit();
        loadAd(adView, personalized);
    }

    private void loadAd(AdView adView, boolean personalized) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // A personalised request goes out with no extras at all.
        if (!personalized) {
            // Google's SDK leaves out personalisation for a request whose AdMob extras hold npa=1.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adView.loadAd(builder.build());
    }
}
